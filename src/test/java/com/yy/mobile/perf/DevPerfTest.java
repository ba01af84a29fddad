/*
 * Tests DevPerf's timing and reporting by reading the statistics SDK's HiidoSDK log lines that
 * PerfSDKTest.reports collects. Setup runs PerfSDK's init, then DevPerf's init with a version, a
 * build number and the enabled flag. Timed reports are made on the report thread, so tests call
 * PerfSDKTest.idle before reading them. send's line is read without idling.
 */
package com.yy.mobile.perf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** DevPerf's jobs, after one PerfSDK init shared in this JVM. */
@RunWith(RobolectricTestRunner.class)
public class DevPerfTest {

    private final DevPerf devPerf = DevPerf.instance();

    @Before
    public void init() {
        Application app = RuntimeEnvironment.getApplication();
        PerfSDK.instance().init(app, "app", "1.0");
        // Sets ANDROID_ID so that the report's imei field reads device-7.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
        devPerf.init("2.1", "77", true);
    }

    @Test
    public void startAndEndGiveOneDevperfReport() throws Exception {
        devPerf.start("open");
        Thread.sleep(20);
        devPerf.end("open");
        // Runs the queued report job; without it, no line would have been written yet.
        PerfSDKTest.idle();

        assertEquals(1, PerfSDKTest.reports().size());
        Matcher m = Pattern.compile("reportStatisticContent act=devperf \\{task_name=open, timecost=(\\d+), "
                + "cur_time=\\d+, imei=device-7, uid=0, sid=0, subsid=0, hostid=0, yyver=2.1, build_number=77}")
                .matcher(PerfSDKTest.reports().get(0));
        assertTrue(PerfSDKTest.reports().get(0), m.matches());
        // timecost must cover the 20 ms sleep between start and end, so it is counted in
        // milliseconds.
        assertTrue(Long.parseLong(m.group(1)) >= 20);
    }

    @Test
    public void sendReportsAKeyLogAtOnce() {
        devPerf.send("key-log");

        // The line is present without idling, so send writes its report on the calling thread.
        assertEquals(1, PerfSDKTest.reports().size());
        assertTrue(PerfSDKTest.reports().get(0), PerfSDKTest.reports().get(0).matches(
                "reportStatisticContent act=devperf \\{task_name=key-log, timecost=0, .*yyver=2.1, build_number=77}"));
    }

    @Test
    public void nothingWhileDisabledNeverStartedOrTimedOut() {
        // While disabled, start, end and send must each add no line.
        devPerf.setEnable(false);
        devPerf.start("off");
        devPerf.end("off");
        devPerf.send("off");
        devPerf.setEnable(true);
        // An end with no matching start must add no line.
        devPerf.end("never-started");
        devPerf.start("slow");
        PerfSDKTest.idle();
        // Moves the report thread's clock just past 60 seconds, so slow is dropped and its later
        // end finds no task.
        shadowOf(PerfSDK.instance().handlerThread.getLooper()).idleFor(Duration.ofMillis(60 * 1000 + 1));
        devPerf.end("slow");
        PerfSDKTest.idle();

        assertTrue(PerfSDKTest.reports().isEmpty());
    }
}
