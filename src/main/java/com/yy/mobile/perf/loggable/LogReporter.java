/*
 * Uploads performance log records to a remote log service on a background executor. send and
 * sendCommonLog each wrap one record in a RequestEntity tagged with a fixed project, a per-kind
 * log store and a region. Each then serializes it with a Gson that carries a custom adapter for
 * the record's nested collection and hands the JSON to postByUrlConn. That method gzips the body,
 * POSTs it, reads the reply and reports the outcome through an optional Callback. The SSL socket
 * factory is built lazily and cached in a static field shared by every upload.
 */
package com.yy.mobile.perf.loggable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.yy.mobile.perf.executor.PerfTaskExecutor;
import com.yy.mobile.perf.log.Log;
import com.yy.mobile.perf.loggable.model.CommonLogData;
import com.yy.mobile.perf.loggable.model.InfoItem;
import com.yy.mobile.perf.loggable.model.LogData;
import com.yy.mobile.perf.loggable.model.RequestEntity;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

public class LogReporter {
    private static final String TAG = "LogReporter";
    private static final String LOG_SERVER_URL = "https://cloud-log.vendor.example/api/log/zipPut";
    /** System property that points uploads at another log server; LOG_SERVER_URL by default. */
    private static final String LOG_SERVER_URL_PROPERTY = "perfsdk.log.server.url";

    /**
     * Project and store names written into every request; error records go to errLogStoreName and
     * common records go to commonLogStoreName.
     */
    private static final String logProjectName = "client-logs";
    private static final String errLogStoreName = "errlog";
    private static final String commonLogStoreName = "normal_log";

    /**
     * Queues the upload of one error record and returns at once. Serialization, the network call
     * and logging of the outcome all run on the executor thread with no callback, so the caller
     * never learns the result.
     */
    public void send(final LogData logData) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    RequestEntity requestEntity = new RequestEntity();
                    requestEntity.project = logProjectName;
                    requestEntity.logStore = errLogStoreName;
                    requestEntity.region = "cn-shenzhen";
                    requestEntity.addContentItem(logData);
                    // Registered for the exact generic type of LogData.infoItemList, so that field
                    // is written as a JSON string instead of a nested array. Because
                    // RequestEntity.content is a List<Object>, Gson picks each item's adapter from
                    // its runtime class, which lets this registration reach the LogData inside.
                    Gson gson = new GsonBuilder().registerTypeAdapter(
                            new TypeToken<LogData.InfoList<InfoItem>>() {
                            }.getType(),
                            new LogData.InfoListTypeAdapter()
                    ).create();
                    String reqJsonString = gson.toJson(requestEntity);
                    // The property is read on each upload, so changing it affects the next queued
                    // request.
                    String result = postByUrlConn(System.getProperty(LOG_SERVER_URL_PROPERTY, LOG_SERVER_URL), reqJsonString, null);
                    Log.i(TAG, "Log post result:%s", result);
                } catch (IOException exception) {
                    Log.e(TAG, exception, "Log post error:%s", exception.getMessage());
                }
            }
        };
        PerfTaskExecutor.instance().execute(runnable, 0);
    }

    /**
     * Same flow as send, but it targets the common-log store, uses the adapter for CommonLogData's
     * map field, and forwards callback to postByUrlConn. The callback is therefore invoked on the
     * executor thread, not the caller's.
     */
    public void sendCommonLog(final CommonLogData commonLogData, final Callback callback) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    RequestEntity requestEntity = new RequestEntity();
                    requestEntity.project = logProjectName;
                    requestEntity.logStore = commonLogStoreName;
                    requestEntity.region = "cn-shenzhen";
                    requestEntity.addContentItem(commonLogData);

                    Gson gson = new GsonBuilder().registerTypeAdapter(
                            new TypeToken<CommonLogData.InfoMap<String, String>>() {
                            }.getType(),
                            new CommonLogData.InfoMapTypeAdapter()
                    ).create();
                    String reqJsonString = gson.toJson(requestEntity);
                    String result = postByUrlConn(System.getProperty(LOG_SERVER_URL_PROPERTY, LOG_SERVER_URL), reqJsonString, callback);
                    Log.i(TAG, "CommonLog post result:%s", result);
                } catch (IOException exception) {
                    Log.e(TAG, exception, "CommonLog post error:%s", exception.getMessage());
                }
            }
        };
        PerfTaskExecutor.instance().execute(runnable, 0);
    }

    /**
     * Built by getSocketFactory on first use and then reused. It stays null if building failed, so
     * the next call tries again.
     */
    private static SSLSocketFactory sSocketFactory;
    private static HostnameVerifier sHostnameVerifier = new TrustHostnameVerifier();

    /**
     * Returns the cached factory or builds one from a TLS context with default key and trust
     * managers. On NoSuchAlgorithmException or KeyManagementException it logs the error and
     * returns null.
     */
    private static SSLSocketFactory getSocketFactory() {
        if (sSocketFactory != null) return sSocketFactory;
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            // default trust managers: server certificates are validated
            sc.init(null, null, new java.security.SecureRandom());

            sSocketFactory = sc.getSocketFactory();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            Log.e(TAG, "create SSLSocketFactory NoSuchAlgorithmException ", e);
        } catch (KeyManagementException e) {
            e.printStackTrace();
            Log.e(TAG, "create SSLSocketFactory KeyManagementException ", e);
        }

        return sSocketFactory;
    }

    /**
     * Returns the last value stored in respMsg: null if the request failed before a response, the
     * reason phrase for a non-200 status, or the body text once it has been read. Exceptions
     * inside are caught, logged and passed to callback.onError instead of being thrown; callback
     * may be null.
     */
    public static String postByUrlConn(String urlAddr, String content, Callback callback) throws IOException {
        HttpURLConnection urlConn = null;
        OutputStream dos = null;
        InputStream is = null;
        String respMsg = null;
        int respCode = 0;
        URL url = null;

        try {
            url = new URL(urlAddr);

            // Only addresses with this prefix get the cached TLS factory and hostname verifier;
            // any other address gets a plain connection.
            if (urlAddr.startsWith("https")) {
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setSSLSocketFactory(getSocketFactory());
                conn.setHostnameVerifier(sHostnameVerifier);
                urlConn = conn;
            } else {
                urlConn = (HttpURLConnection) url.openConnection();
            }

            // 30 s to connect and 60 s per read; exceeding either throws SocketTimeoutException,
            // which the catch below reports.
            urlConn.setConnectTimeout(30 * 1000);
            urlConn.setReadTimeout(60 * 1000);

            urlConn.setDoOutput(true);
            urlConn.setUseCaches(false);
            urlConn.setRequestMethod("POST");
            urlConn.setInstanceFollowRedirects(true);
            urlConn.setRequestProperty("Accept-Charset", "text/html;charset=UTF-8");
            urlConn.setRequestProperty("Content-Type", "application/json");
            // zip压缩上传
            urlConn.setRequestProperty("Content-Encoding",  "gzip");
            // 固定referer头
            urlConn.setRequestProperty("referer", ".vendor.example");

            urlConn.connect();

            // The JSON is encoded as UTF-8 and gzipped in the stream. close() writes the gzip
            // trailer, so the body is complete before the response is requested.
            dos = new GZIPOutputStream(new DataOutputStream(urlConn.getOutputStream()));
            dos.write(content.getBytes("UTF-8"));
            dos.flush();
            dos.close();

            // respMsg holds the reason phrase, for example "Not Found" for a 404, until a 200 body
            // replaces it.
            respMsg = urlConn.getResponseMessage();
            respCode = urlConn.getResponseCode();

            Log.d(TAG, "getResponseMessage is %s", respMsg);

            if (respCode == HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "post url=[%s] is ok", url);
                is = urlConn.getInputStream();
                // Collects the whole body in 1 KB chunks before decoding it as UTF-8, so a
                // multi-byte character split across chunks still decodes intact.
                ByteArrayOutputStream bao = new ByteArrayOutputStream();
                byte[] b = new byte[1024];
                for (int len = 0; (len = is.read(b)) != -1;) {
                    bao.write(b, 0, len);
                }
                bao.close();

                respMsg =  new String(bao.toByteArray(), "UTF-8");
                Log.d(TAG, "the result is %s", respMsg);

                // The body must be a JSON object, and application code 1000 means success. A
                // missing or non-numeric code becomes -1 and goes to onError with the whole body
                // as the message. A non-JSON body makes JSONObject throw into the catch below,
                // while respMsg already holds the body.
                JSONObject respJson = new JSONObject(respMsg);
                int rcode = respJson.optInt("code",-1);
                respJson.optString("msg", "N/A");

                if(rcode == 1000){
                    if(callback != null){
                        callback.onSuccess();
                    }
                }else {
                    if(callback != null){
                        callback.onError(new Exception(""+respMsg));
                    }
                }

            } else {
                // A 500 status, for example, calls onError with the message "500" and returns the
                // reason phrase.
                if(callback != null){
                    callback.onError(new Exception(String.valueOf(respCode)));
                }
                Log.w(TAG, "http post [%s] error! status:%d", url, respCode);
            }
        } catch (Exception e) {
            // Covers malformed URLs, connection and timeout failures and JSON parse errors alike.
            // url is still null in the log if the URL constructor threw.
            if(callback != null){
                callback.onError(e);
            }
            Log.e(TAG, "http post [%s] error: %s", url, e.getMessage());
        } finally {
            // Cleanup failures are only logged and never change the returned value.
            try {
                if (urlConn != null) {
                    urlConn.disconnect();
                }
                if (dos != null) {
                    dos.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                Log.e(TAG, "http post [%s] close exception: %s", url, e.getMessage());
            }
        }

        return respMsg;
    }


    /**
     * onSuccess is called only for a 200 response whose code is 1000, and onError for other
     * outcomes, both on the thread running postByUrlConn.
     */
    public static interface Callback{

        void onSuccess();

        void onError(Exception e);

    }
}
