/*
 * Checks NetworkState's type name and availability after each connectivity broadcast, for wifi,
 * three mobile subtypes and no network. broadcastNetworkChange is shared with NetworkChangeTest.
 * It sends the broadcast, runs the receiver on the main looper, waits for the AsyncTask lookup
 * that the receiver starts, then runs the main looper again so the result is delivered.
 */
package com.yy.mobile.perf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** How NetworkState names the active network after a CONNECTIVITY_CHANGE broadcast. */
@RunWith(RobolectricTestRunner.class)
public class NetworkStateTest {

    /** Sends the broadcast and waits until the lookup it starts has called back on the main thread. */
    static void broadcastNetworkChange(Application app) throws Exception {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the broadcast receiver on the main looper, which starts the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        // AsyncTask runs its tasks in turn: once this one has run, the lookup has posted its result.
        FutureTask<Void> lookedUp = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(lookedUp);
        // A bounded wait, so a lookup that never runs fails the test after ten seconds instead of
        // hanging it.
        lookedUp.get(10, TimeUnit.SECONDS);
        // Delivers the result that the lookup posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void looksTheTypeUpAgainOnEachChange() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PerfSDK.instance().init(app, "app", "1.0");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Object[][] cases = {
                {ConnectivityManager.TYPE_WIFI, 0, "wifi"},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, "4g"},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS, "3g"},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, "2g"},
        };
        // Each case sets a new active network and broadcasts again. The expected name changes
        // every time, so the type must be looked up again rather than kept from the first lookup.
        for (Object[] c : cases) {
            // For mobile, the subtype picks the name: LTE gives 4g, UMTS 3g and EDGE 2g.
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    (int) c[0], (int) c[1], true, NetworkInfo.State.CONNECTED));
            broadcastNetworkChange(app);
            assertEquals(c[2], NetworkState.getCurrNetworkType(app));
            assertTrue(NetworkState.isNetworkAvailable());
        }

        // With no active network, the type becomes unknown and the network counts as unavailable.
        shadowOf(cm).setActiveNetworkInfo(null);
        broadcastNetworkChange(app);
        assertEquals("unknown", NetworkState.getCurrNetworkType(app));
        assertFalse(NetworkState.isNetworkAvailable());
    }
}
