/*
 * Checks that destroy undoes two things init set up: the connectivity receiver and the live report
 * thread.
 */
package com.yy.mobile.perf;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DestroyTest {

    @Test
    public void destroyUnregistersTheReceiverAndEndsTheReportThread() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        PerfSDK sdk = PerfSDK.instance();
        sdk.init(app, "app", "1.0");
        // Confirms that init registered a CONNECTIVITY_ACTION receiver, so the later false result
        // is due to destroy.
        assertTrue(shadowOf(app).hasReceiverForIntent(change));
        assertTrue(sdk.handlerThread.isAlive());

        sdk.destroy();
        // The thread may still be winding down when destroy returns, so the test waits up to five
        // seconds for it to end before checking isAlive.
        sdk.handlerThread.join(5000);

        assertFalse(shadowOf(app).hasReceiverForIntent(change));
        assertFalse(sdk.handlerThread.isAlive());
    }
}
