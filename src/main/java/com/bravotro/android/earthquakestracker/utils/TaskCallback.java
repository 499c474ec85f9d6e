/*
 * Callback contract for background tasks; ConnectivityChecker calls only onResult.
 */
package com.bravotro.android.earthquakestracker.utils;

public interface TaskCallback<T>
{

    void onTaskCancelled();

    void onResult(T result);

    void onTaskStarted();
}
