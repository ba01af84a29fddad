/*
 * Tests log uploads against the local LogServer. Each test starts a server, points the SDK at it
 * through the perfsdk.log.server.url property, and reads kept uploads from the server's queue.
 * reportLog and reportCommonLog are checked for the project, logStore, region and record fields
 * they send. postByUrlConn is checked for how each kind of failure reaches the callback, and
 * Result turns that callback into a future that a test can wait on.
 */
package com.yy.mobile.perf.loggable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.yy.mobile.perf.PerfSDK;
import com.yy.mobile.perf.loggable.model.CommonLogData;
import com.yy.mobile.perf.loggable.model.InfoItem;
import com.yy.mobile.perf.loggable.model.LogData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import logserver.LogServer;

/** Log uploads to the stand-in log server, sharing one PerfSDK init in this JVM. */
@RunWith(RobolectricTestRunner.class)
public class LogReporterTest {

    private LogServer server;

    @Before
    public void start() throws Exception {
        server = new LogServer();
        // Set for every test, since each new server listens on a different free port.
        System.setProperty("perfsdk.log.server.url", server.url());
        PerfSDK.instance().init(RuntimeEnvironment.getApplication(), "app", "1.0");
    }

    @After
    public void stop() {
        server.stop();
    }

    /** A callback that completes with null on success, or with the error. */
    private static class Result extends CompletableFuture<Exception> implements LogReporter.Callback {
        @Override
        public void onSuccess() {
            complete(null);
        }

        @Override
        public void onError(Exception e) {
            complete(e);
        }
    }

    private static InfoItem item(String key, String value) {
        InfoItem item = new InfoItem();
        item.key = key;
        item.value = value;
        return item;
    }

    @Test
    public void reportLogUploadsOneErrorLog() throws Exception {
        LogData logData = new LogData();
        logData.devId = "device-7";
        logData.uid = 42;
        logData.addInfoItem(item("k1", "v1"));
        logData.addInfoItem(item("k2", "v2"));
        PerfSDK.instance().reportLog(logData);

        // The upload runs off the test thread, so the test waits up to ten seconds for it.
        JsonObject upload = server.kept().poll(10, TimeUnit.SECONDS);
        assertEquals("client-logs", upload.get("project").getAsString());
        assertEquals("errlog", upload.get("logStore").getAsString());
        assertEquals("cn-shenzhen", upload.get("region").getAsString());
        JsonObject record = upload.getAsJsonArray("content").get(0).getAsJsonObject();
        assertEquals("device-7", record.get("devId").getAsString());
        assertEquals(42, record.get("uid").getAsLong());
        // The info list is sent as a string holding its JSON array, with the items in the order
        // they were added.
        assertEquals("[{\"key\":\"k1\",\"value\":\"v1\"},{\"key\":\"k2\",\"value\":\"v2\"}]",
                record.get("info").getAsString());
        // A second upload within 200 ms would mean the log was sent twice.
        assertNull(server.kept().poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void reportCommonLogUploadsAndCallsBackSuccess() throws Exception {
        CommonLogData commonLogData = new CommonLogData();
        commonLogData.info = new CommonLogData.InfoMap<>();
        commonLogData.info.put("page", "home");
        Result result = new Result();
        PerfSDK.instance().reportCommonLog(commonLogData, result);

        // null means onSuccess was called. The server keeps an upload before it answers, so the
        // following poll needs no wait.
        assertNull(result.get(10, TimeUnit.SECONDS));
        JsonObject upload = server.kept().poll();
        assertEquals("normal_log", upload.get("logStore").getAsString());
        String info = upload.getAsJsonArray("content").get(0).getAsJsonObject().get("info").getAsString();
        // InfoMapTypeAdapter writes the map as a JSON string, so info is parsed a second time to
        // read page.
        assertEquals("home", JsonParser.parseString(info).getAsJsonObject().get("page").getAsString());
    }

    @Test
    public void callbackHearsEachError() throws Exception {
        Result refused = new Result();
        // The body lacks logStore and content, so the server answers 200 with code 1001; the
        // callback gets an error whose message is the whole response body.
        String body = LogReporter.postByUrlConn(server.url(), "{\"project\":\"client-logs\"}", refused);
        assertEquals(body, refused.get().getMessage());
        assertTrue(body, body.contains("\"code\":1001"));

        Result wrongPath = new Result();
        LogReporter.postByUrlConn(server.url().replace("zipPut", "put"), "{}", wrongPath);
        // A path the server does not serve gives HTTP 404, and that status becomes the error
        // message.
        assertEquals("404", wrongPath.get().getMessage());

        int freePort;
        // Binding port 0 and closing the socket at once yields a port that nothing listens on, so
        // the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        Result unreachable = new Result();
        LogReporter.postByUrlConn(server.url().replaceFirst(":\\d+/", ":" + freePort + "/"), "{}", unreachable);
        assertTrue(unreachable.get() instanceof java.net.ConnectException);
        // None of the three posts was well-formed enough to be kept.
        assertTrue(server.kept().isEmpty());
    }
}
