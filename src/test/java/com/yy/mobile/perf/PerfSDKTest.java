/*
 * Tests PerfSDK's task timing: start and end by name or by id, a cost given directly, timeouts,
 * logging without an app logger, and holding the encryption. Each test runs init again on the one
 * PerfSDK instance. Reports are made on the report thread, so tests call idle before reading them.
 * The other test classes in this package also use idle and reports.
 */
package com.yy.mobile.perf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.yy.mobile.perf.encrypt.IEncrypt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The task jobs of PerfSDK, sharing one plain init in this JVM. */
@RunWith(RobolectricTestRunner.class)
public class PerfSDKTest {

    private final PerfSDK sdk = PerfSDK.instance();

    @Before
    public void init() {
        sdk.init(RuntimeEnvironment.getApplication(), "app", "1.0");
    }

    /** Runs what the report thread has queued. */
    static void idle() {
        // Runs only the jobs that are already due; delayed jobs such as timeouts need idleFor with
        // a duration.
        shadowOf(PerfSDK.instance().handlerThread.getLooper()).idle();
    }

    /** The statistics SDK's report lines so far. */
    static List<String> reports() {
        List<String> lines = new ArrayList<>();
        // Each report is one android.util.Log line under HiidoSDK, and ShadowLog keeps these lines
        // in order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HiidoSDK")) {
            lines.add(item.msg);
        }
        return lines;
    }

    @Test
    public void timedTaskByNameReportsItsCostOnce() throws Exception {
        // The timestamps bracket start and end, so elapsed is an upper bound on the reported cost.
        long before = System.currentTimeMillis();
        sdk.start(7, "load");
        Thread.sleep(30);
        sdk.end(7, "load", "200");
        long elapsed = System.currentTimeMillis() - before;
        // A name that was never started must add no report.
        sdk.end(7, "never-started", "200");
        idle();

        assertEquals(1, reports().size());
        Matcher m = Pattern.compile("reportReturnCode scode=7 uri=load cost=(\\d+) code=200")
                .matcher(reports().get(0));
        assertTrue(reports().get(0), m.matches());
        long cost = Long.parseLong(m.group(1));
        // For example, with the 30 ms sleep and 32 ms elapsed, any cost from 30 to 32 passes.
        assertTrue("cost " + cost, cost >= 30 && cost <= elapsed);
    }

    @Test
    public void endByIdReportsTheStartedTaskOnly() {
        int id = sdk.start(8, "byId");
        // id + 1000 is not an id that start returned, so this end is ignored and only the code 2
        // report appears.
        sdk.end(8, id + 1000, "1");
        sdk.end(8, id, "2");
        idle();

        assertEquals(1, reports().size());
        assertTrue(reports().get(0), reports().get(0).startsWith("reportReturnCode scode=8 uri=byId cost="));
        assertTrue(reports().get(0).endsWith(" code=2"));
    }

    @Test
    public void costMeasuredElsewhereIsReportedWithoutStart() {
        // The four-argument end takes the cost as given: 250 appears unchanged, with no start
        // needed.
        sdk.end(9, "elsewhere", "3", 250L);
        idle();

        assertEquals(List.of("reportReturnCode scode=9 uri=elsewhere cost=250 code=3"), reports());
    }

    @Test
    public void taskPastItsTimeoutIsDroppedAndItsEndOnlyWarns() {
        sdk.start(10, "slow", 1000);
        idle();
        // Advances the clock past the 1000 ms timeout, so the task is dropped before end is
        // called.
        shadowOf(sdk.handlerThread.getLooper()).idleFor(Duration.ofMillis(1001));
        sdk.end(10, "slow", "0");
        idle();

        assertTrue(reports().isEmpty());
        // Ending a dropped task logs this warning under PerfSDK instead of reporting.
        assertTrue(ShadowLog.getLogsForTag("PerfSDK").stream()
                .anyMatch(item -> item.msg.equals("task slow never started.")));
    }

    @Test
    public void linesGoToAndroidLogWhenTheAppGivesNoLogger() {
        sdk.end(11, "logged", "0", 5L);
        idle();

        assertTrue(ShadowLog.getLogsForTag("PerfSDK").stream()
                .anyMatch(item -> item.msg.equals("report [logged:5:ms]")));
    }

    @Test
    public void holdsTheAppsEncrypt() {
        IEncrypt encrypt = new IEncrypt() {};
        sdk.setIEncrypt(encrypt);
        assertSame(encrypt, sdk.getIEncrypt());
    }
}
