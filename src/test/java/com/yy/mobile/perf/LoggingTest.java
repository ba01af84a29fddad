/*
 * Checks that once init is given an ILog, the SDK's lines reach it already formatted and none go
 * to android.util.Log under the PerfSDK tag. The logger records each line as its level, tag and
 * message. The test then looks for the init line and the line written for end.
 */
package com.yy.mobile.perf;

import static org.junit.Assert.assertTrue;

import com.yy.mobile.perf.log.ILog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    @Test
    public void linesGoFormattedToTheAppsLogger() {
        // A copy-on-write list, since the logger may be called on the report thread while the test
        // thread reads the list.
        final List<String> lines = new CopyOnWriteArrayList<>();
        ILog log = new ILog() {
            @Override
            public void d(String tag, String msg) {
                lines.add("d " + tag + " " + msg);
            }

            @Override
            public void i(String tag, String msg) {
                lines.add("i " + tag + " " + msg);
            }

            @Override
            public void w(String tag, String msg) {
                lines.add("w " + tag + " " + msg);
            }

            @Override
            public void e(String tag, String msg, Throwable t) {
                lines.add("e " + tag + " " + msg);
            }
        };
        PerfSDK sdk = PerfSDK.instance();
        sdk.init(RuntimeEnvironment.getApplication(), "app", "1.0", log);
        sdk.end(3, "logged", "0", 5L);
        // Lets the report thread run end's job, which writes the "report [logged:5:ms]" line.
        PerfSDKTest.idle();

        assertTrue(lines.toString(), lines.contains("i PerfSDK isReportToHiido：true,Performance report SDK init"));
        assertTrue(lines.toString(), lines.contains("d PerfSDK report [logged:5:ms]"));
        // Nothing under PerfSDK reached android.util.Log, because the app's logger took every
        // line.
        assertTrue(ShadowLog.getLogsForTag("PerfSDK").isEmpty());
    }
}
