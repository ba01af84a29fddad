/*
 * Checks that a connectivity change throws away the timeouts of started tasks, so a task that
 * outlives its timeout can still be ended and reported.
 */
package com.yy.mobile.perf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NetworkChangeTest {

    @Test
    public void networkChangeDropsPendingTimeouts() throws Exception {
        PerfSDK sdk = PerfSDK.instance();
        sdk.init(RuntimeEnvironment.getApplication(), "app", "1.0");
        sdk.start(1, "waiting", 1000);
        PerfSDKTest.idle();

        NetworkStateTest.broadcastNetworkChange(RuntimeEnvironment.getApplication());
        // Moves the clock past the 1000 ms timeout. Without the broadcast this would drop the
        // task, and end would report nothing, as PerfSDKTest's timeout test shows.
        shadowOf(sdk.handlerThread.getLooper()).idleFor(Duration.ofMillis(1001));
        sdk.end(1, "waiting", "0");
        PerfSDKTest.idle();

        assertEquals(1, PerfSDKTest.reports().size());
        assertTrue(PerfSDKTest.reports().get(0).startsWith("reportReturnCode scode=1 uri=waiting "));
    }
}
