/*
 * Checks that init with false turns reporting off. start returns -1, and neither form of end nor
 * reportLog produces a statistics line or an upload.
 */
package com.yy.mobile.perf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.yy.mobile.perf.loggable.model.LogData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import logserver.LogServer;

@RunWith(RobolectricTestRunner.class)
public class ReportingOffTest {

    @Test
    public void nothingIsReportedOrUploaded() throws Exception {
        LogServer server = new LogServer();
        // Points uploads at the local server, so that any upload would be seen.
        System.setProperty("perfsdk.log.server.url", server.url());
        PerfSDK sdk = PerfSDK.instance();
        sdk.init(RuntimeEnvironment.getApplication(), "app", "1.0", false);

        assertEquals(-1, sdk.start(1, "off"));
        sdk.end(1, "off", "0");
        sdk.end(1, "off", "0", 5L);
        sdk.reportLog(new LogData());
        PerfSDKTest.idle();

        assertTrue(PerfSDKTest.reports().isEmpty());
        // No upload arriving within half a second counts as none sent.
        assertNull(server.kept().poll(500, TimeUnit.MILLISECONDS));
        server.stop();
    }
}
