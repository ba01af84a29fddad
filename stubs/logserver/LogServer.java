/*
 * Stand-in for the cloud log server that LogReporter uploads to, which can't be reached here: an
 * HTTP server on a free loopback port that serves POST /api/log/zipPut. It un-gzips the body and
 * parses its JSON; an object with a project, a logStore and a content array is kept and answered
 * {"code":1000,"msg":"ok"}, anything else is answered with code 1001 and a msg that says what
 * was wrong. Point the SDK at it with the system property perfsdk.log.server.url set to url().
 * It is left out of the packaged jar.
 */
package logserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.GZIPInputStream;

public class LogServer {

    private static final String PATH = "/api/log/zipPut";

    private final HttpServer mServer;
    private final BlockingQueue<JsonObject> mKept = new LinkedBlockingQueue<>();

    public LogServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext(PATH, this::handle);
        mServer.start();
    }

    public String url() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + mServer.getAddress().getPort() + PATH;
    }

    /** The uploads kept so far, in the order they arrived. */
    public BlockingQueue<JsonObject> kept() {
        return mKept;
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String error = keep(exchange);
        JsonObject answer = new JsonObject();
        answer.addProperty("code", error == null ? 1000 : 1001);
        answer.addProperty("msg", error == null ? "ok" : error);
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Keeps a well-formed upload and returns null, or returns what is wrong with it. */
    private String keep(HttpExchange exchange) {
        if (!"POST".equals(exchange.getRequestMethod())) {
            return "method must be POST";
        }
        JsonElement request;
        try (Reader reader = new InputStreamReader(
                new GZIPInputStream(exchange.getRequestBody()), StandardCharsets.UTF_8)) {
            request = JsonParser.parseReader(reader);
        } catch (IOException e) {
            return "body is not gzip: " + e.getMessage();
        } catch (JsonParseException e) {
            return "body is not JSON: " + e.getMessage();
        }
        if (!request.isJsonObject()) {
            return "body is not a JSON object";
        }
        JsonObject upload = request.getAsJsonObject();
        for (String key : new String[] {"project", "logStore"}) {
            if (!upload.has(key) || !upload.get(key).isJsonPrimitive()) {
                return key + " is missing";
            }
        }
        if (!upload.has("content") || !upload.get("content").isJsonArray()) {
            return "content is not an array";
        }
        mKept.add(upload);
        return null;
    }
}
