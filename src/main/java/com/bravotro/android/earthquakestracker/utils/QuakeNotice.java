/*
 * Pairs an Earthquake with an int index and a public notified flag, which starts false and is set
 * by markNotified; the class is Serializable.
 */
package com.bravotro.android.earthquakestracker.utils;

import com.bravotro.android.earthquakestracker.Earthquake;

import java.io.Serializable;

public class QuakeNotice implements Serializable {
    public final Earthquake quake;
    public final int index;
    public boolean notified = false;
    public QuakeNotice(Earthquake q, int i){ quake = q; index = i; notified = false;};
    public void markNotified(){ notified = true; };
}
