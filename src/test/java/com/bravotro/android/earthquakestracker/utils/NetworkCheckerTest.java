/*
 * Checks that NetworkChecker.getConnectionType returns 0 for a null context and after every
 * network has been marked disconnected, and 3 in Robolectric's default network state.
 */
package com.bravotro.android.earthquakestracker.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkCheckerTest {

    @Test
    public void connectionTypeFollowsTheNetworkState() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertEquals(0, NetworkChecker.getConnectionType(null));
        assertEquals(3, NetworkChecker.getConnectionType(context));
        // Marks every network the shadowed ConnectivityManager knows as disconnected, so that no
        // connected network remains for the last check.
        for (NetworkInfo info : manager.getAllNetworkInfo())
            shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        assertEquals(0, NetworkChecker.getConnectionType(context));
    }
}
