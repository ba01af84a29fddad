/*
 * Main entry point of the SDK. init stores the Application, app id and version, starts a
 * background HandlerThread, and registers a network-change receiver. DevPerf borrows that thread's
 * looper, and NetworkState uses the stored Application. start reads wall-clock time and thread CPU
 * time on the caller's thread, then posts a runnable that puts a TaskInfo into a name-keyed map
 * and arms a timeout message whose what is the task id. Each end overload cancels that timeout,
 * removes the entry, and reports scode, name, elapsed milliseconds and response code through
 * HiidoSDK.reportReturnCode. With isReportToHiido false, start returns -1 and every end and log
 * report call does nothing.
 */
package com.yy.mobile.perf;

import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;

import com.yy.hiidostatis.api.HiidoSDK;
import com.yy.mobile.perf.collect.Collecter;
import com.yy.mobile.perf.encrypt.IEncrypt;
import com.yy.mobile.perf.log.ILog;
import com.yy.mobile.perf.log.Log;
import com.yy.mobile.perf.loggable.LogReporter;
import com.yy.mobile.perf.loggable.model.CommonLogData;
import com.yy.mobile.perf.loggable.model.LogData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * android性能测试SDK
 */
public class PerfSDK {

    private static final String TAG = "PerfSDK";
    /**
     * Default timeout: 60 seconds
     */
    private static final int DEFAULT_TIMEOUT = 60 * 1000;

    /**
     * Set by the first init and never reset, even by destroy. getCollecter refuses to work until
     * it is true.
     */
    private static final AtomicBoolean sInited = new AtomicBoolean(false);
    private static final PerfSDK sApi = new PerfSDK();
    private static Application sApplication;
    private static String sAppId;
    private static String sVersion;
    // 为了支持不上报hiido的场景
    private boolean isReportToHiido = true;
    private int[] scodeArray;

    private PerfSDK() {
    }

    /**
     * 初始化
     *
     * @param application The application usually can be application
     * @param appId       DynaleaseApp appId
     * @param appVersion  DynaleaseApp version
     */
    public void init(Application application, String appId, String appVersion) {
        init(application, appId, appVersion, null, true/* 上报 */);
    }

    /**
     * 初始化
     *
     * @param application The application usually can be application
     * @param appId       DynaleaseApp appId
     * @param appVersion  DynaleaseApp version
     * @param isReport    true:数据上报
     */
    public void init(Application application, String appId, String appVersion, boolean isReport) {
        init(application, appId, appVersion, null, isReport);
    }

    /**
     * 初始化
     *
     * @param application The application usually can be application
     * @param appId       DynaleaseApp appId
     * @param appVersion  DynaleaseApp version
     * @param log         ILog
     */
    public void init(Application application, String appId, String appVersion, ILog log) {
        init(application, appId, appVersion, log, true/* 上报 */);
    }

    /**
     * 初始化
     *
     * @param application The application
     * @param appId       DynaleaseApp appId
     * @param appVersion  DynaleaseApp version
     * @param log         ILog
     * @param isReport    true:数据上报
     */
    public void init(Application application, String appId, String appVersion, ILog log, boolean isReport) {
        // getAndSet makes init one-shot even across threads: only the first caller sees false, and
        // any later call returns without changing anything.
        if (sInited.getAndSet(true)) {
            return;
        }
        sApplication = application;
        sAppId = appId;
        sVersion = appVersion;
        isReportToHiido = isReport;

        Log.setLog(log);
        handlerThread = new HandlerThread("YYPerfSDK-report-thread", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        // Every task-map change and every timeout message runs on this looper, which serialises
        // them.
        handler = new TimeoutHandler(handlerThread.getLooper());
        // Registered after handler is assigned, so networkChangedCallback always finds a handler
        // when it fires.
        NetworkState.registerNetworkChangeBroadcastReceiver(application, networkChangedCallback);
        Log.i(TAG, "isReportToHiido：%s,Performance report SDK init", isReportToHiido);
    }

    public void destroy() {
        // Quitting the thread discards pending runnables and timeouts. sInited stays true, so a
        // later init call still returns at once.
        NetworkState.unregisterNetworkChangeBroadcastReceiver(sApplication, networkChangedCallback);
        handlerThread.quit();
        debugMap.clear();
        taskMap.clear();
    }

    /**
     * Package-private so DevPerf can build its own handler on this looper.
     */
    HandlerThread handlerThread;
    private Handler handler;
    private Map<String, TaskInfo> taskMap = new ConcurrentHashMap<>();
    private LogReporter logReporter;
    /**
     * Records each task name passed to start; a repeated name is only logged.
     */
    private Map<String, String> debugMap = new ConcurrentHashMap<>();

    /**
     * Serialises the put and the timeout arming inside start runnables.
     */
    private static final Object LOCK = new Object();

    private IEncrypt mIEncrypt;
    /**
     * network changed callback.
     */
    private NetworkState.Callback networkChangedCallback = new NetworkState.Callback() {
        @Override
        public void notifyChanged(String currNetworkType) {
            // Drops every pending runnable and timeout message on the report handler, including
            // start and end steps not yet run. Tasks already in the map then no longer expire.
            handler.removeCallbacksAndMessages(null);
        }
    };

    private class TimeoutHandler extends Handler {

        TimeoutHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // msg.what carries the task id and msg.obj the TaskInfo, set when the timeout was
            // armed.
            int taskId = msg.what;
            TaskInfo taskInfo = (TaskInfo) msg.obj;
            if (taskInfo != null) {
                taskMap.remove(taskInfo.taskName);
                Log.w(TAG, "task %s (id:%d) %d millis timeout", taskInfo.taskName, taskId, taskInfo.timeoutMillis);
            } else {
                Log.d(TAG, "handle timeout task, not found, null");
            }
        }
    }

    public static PerfSDK instance() {
        return sApi;
    }

    /**
     * Task start
     *
     * @param scode    Scode
     * @param taskName The task name
     * @return The task Id
     */
    public int start(int scode, String taskName) {
        // Uses the default 60 000 ms timeout.
        return start(scode, taskName, DEFAULT_TIMEOUT);
    }

    /**
     * Task start
     *
     * @param scode         Scode
     * @param taskName      The task name
     * @param timeoutMillis The timeout millis
     * @return The task Id
     */
    public int start(int scode, String taskName, int timeoutMillis) {
        if (isReportToHiido) {
            return startInternal(scode, taskName, timeoutMillis);
        }
        // No id is generated and nothing is queued; -1 can never be a real id because the ids
        // count up from 0.
        return -1;
    }

    /**
     * Task end
     *
     * @param scode    Scode
     * @param taskName The task name
     */
    public void end(final int scode, final String taskName) {
        // "0" is the default response code for every end overload that omits one.
        end(scode, taskName, "0");
    }

    /**
     * Task end
     *
     * @param scode    Scode
     * @param taskName The task name
     * @param respCode The resp code
     */
    public void end(final int scode, final String taskName, final String respCode) {
        if (isReportToHiido) {
            // End values are captured on the caller's thread before posting, so queue delay is
            // excluded.
            final long endSysTime = System.currentTimeMillis();
            // Thread CPU time of the calling thread; only toString uses it.
            final long endThreadTime = SystemClock.currentThreadTimeMillis();
            final String endThreadInfo = Thread.currentThread().toString();

            Log.d(TAG, "end [%s]", taskName);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Lookup by name runs after any start runnable posted earlier, so a start and
                    // end from the same thread always match.
                    TaskInfo info = taskMap.get(taskName);
                    if (info == null) {
                        Log.w(TAG, "task %s never started.", taskName);
                    } else {
                        // Cancel the timeout before reporting so a task cannot both report and
                        // expire.
                        handler.removeMessages(info.id);
                        taskMap.remove(info.taskName);
                        info.endSysTime = endSysTime;
                        info.endThreadTime = endThreadTime;
                        info.scode = scode;
                        info.respCode = respCode;
                        info.endThreadInfo = endThreadInfo;
                        report(info);
                    }
                }
            });
        }
    }

    /**
     * Task end
     *
     * @param scode Scode
     * @param id    Task Id
     */
    public void end(final int scode, final int id) {
        // Ends by the id that start returned, with response code "0".
        end(scode, id, "0");
    }

    /**
     * Task end
     *
     * @param scode    Scode
     * @param id       The task Id
     * @param respCode The resp code
     */
    public void end(final int scode, final int id, final String respCode) {
        if (isReportToHiido) {
            final long endSysTime = System.currentTimeMillis();
            final long endThreadTime = SystemClock.currentThreadTimeMillis();
            final String endThreadInfo = Thread.currentThread().toString();
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Linear scan over running tasks. Ids are unique, so it returns after
                            // the first match. ConcurrentHashMap allows removal during this
                            // iteration.
                            for (TaskInfo info : taskMap.values()) {
                                if (info.id == id) {
                                    handler.removeMessages(info.id);
                                    taskMap.remove(info.taskName);
                                    info.scode = scode;
                                    info.endSysTime = endSysTime;
                                    info.endThreadTime = endThreadTime;
                                    info.respCode = respCode;
                                    info.endThreadInfo = endThreadInfo;
                                    report(info);
                                    return;
                                }
                            }
                            Log.w(TAG, "not found taskId=%d, maybe had ended or timed out", id);
                        }
                    });
        }
    }

    /**
     * Task end
     *
     * @param scode    Scode
     * @param taskName The task name
     * @param costTime The cost time
     */
    public void end(final int scode, final String taskName, long costTime) {
        end(scode, taskName, "0", costTime);
    }

    /**
     * Task end
     *
     * @param scode    Scode
     * @param taskName The task name
     * @param costTime The cost time
     * @param respCode The resp code
     */
    public void end(final int scode, final String taskName, final String respCode, final long costTime) {
        // Reports a duration the caller measured itself. The TaskInfo never enters the map and
        // arms no timeout. Example: costTime 300 at endSysTime 10 000 gives startSysTime 9 700, so
        // 300 is reported. The call still uses up one id.
        if (isReportToHiido) {
            final TaskInfo info = new TaskInfo();
            info.id = generateId();
            info.taskName = taskName;
            info.scode = scode;
            info.endSysTime = System.currentTimeMillis();
            info.startSysTime = info.endSysTime - costTime;
            info.respCode = respCode;
            info.endThreadInfo = Thread.currentThread().toString();
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            report(info);
                        }
                    });
        }
    }

    /**
     * Shared counter from 0. Each id is also the timeout Message.what, so removeMessages(id)
     * targets only that task.
     */
    private static AtomicInteger idGenerator = new AtomicInteger();

    /**
     * Returns false for a name already seen. debugMap keeps every distinct name until destroy
     * clears it.
     */
    private boolean checkTaskName(String taskName) {
        if (debugMap.containsKey(taskName)) {
            Log.d(TAG, "******repeat*******" + taskName);
            return false;
        }
        debugMap.put(taskName, taskName);
        return true;
    }

    private int startInternal(final int scode, final String taskName, final int timeoutMillis) {
        // This call only records the name and logs repeats; the start goes ahead either way.
        checkTaskName(taskName);
        final TaskInfo info = new TaskInfo();

        info.startThreadTime = SystemClock.currentThreadTimeMillis();
        info.startSysTime = System.currentTimeMillis();
        info.scode = scode;
        info.id = generateId();
        info.taskName = taskName;
        info.startThreadInfo = Thread.currentThread().toString();
        info.timeoutMillis = timeoutMillis;

        // A repeated start cancels the earlier timeout. The entry itself is replaced when the
        // runnable below runs, which also cancels the replaced entry's timeout, for an earlier
        // start that was not yet in the map here.
        TaskInfo cacheInfo = taskMap.get(taskName);
        // Reads the map on the caller's thread, so only starts whose runnable has already run are
        // seen here.
        if (null != cacheInfo) {
            Log.w(TAG, String.format("start [%s] again.", taskName));
            handler.removeMessages(cacheInfo.id);
        }
        // 无论如何都重新执行
        handler.post(new Runnable() {
                         @Override
                         public void run() {
                             synchronized (LOCK) {
                                 // put returns an entry only if a same-name start landed between
                                 // the check above and now.
                                 TaskInfo replaced = taskMap.put(taskName, info);
                                 if (null != replaced) {
                                     handler.removeMessages(replaced.id);
                                 }
                                 Message message = handler.obtainMessage(info.id, info);
                                 // The task's own timeout; when it fires, TimeoutHandler removes
                                 // the entry so a later end only logs.
                                 handler.sendMessageDelayed(message, timeoutMillis);
                             }
                         }
                     }
        );

        // The id is returned before the entry exists. An end by id posted afterwards still finds
        // it, because the handler runs runnables in the order they were posted.
        return info.id;
    }

    private void report(TaskInfo taskInfo) {
        // Elapsed time is endSysTime - startSysTime in wall-clock milliseconds; thread CPU time is
        // not reported.
        Log.d(TAG, "report [%s:%s:ms]", taskInfo.taskName, taskInfo.endSysTime - taskInfo.startSysTime);
        HiidoSDK.instance().reportReturnCode(taskInfo.scode, taskInfo.taskName, taskInfo.endSysTime - taskInfo.startSysTime, taskInfo.respCode);
        // Over 60 seconds only adds an error log, whatever the task's timeout; the report above
        // has already been sent.
        if (taskInfo.endSysTime - taskInfo.startSysTime > 60 * 1000) {
            Log.e(TAG, String.format("this task:%s cost more than 60s!!!!", taskInfo.taskName));
        }
    }

    public void setIEncrypt(IEncrypt IEncrypt) {
        mIEncrypt = IEncrypt;
    }

    public IEncrypt getIEncrypt() {
        return mIEncrypt;
    }

    private static class TaskInfo {
        int scode;
        String taskName;
        long startThreadTime;
        long startSysTime;

        long endThreadTime;
        long endSysTime;
        String startThreadInfo;
        String endThreadInfo;

        /**
         * Default used when a TaskInfo is never given an explicit response code.
         */
        String respCode = "0";

        int id;
        int timeoutMillis;

        @Override
        public String toString() {
            return "TaskInfo{" +
                    "taskName='" + taskName + '\'' +
                    ", threadTimeCost=" + (endThreadTime - startThreadTime) +
                    ", sysTimeCost=" + (endSysTime - startSysTime) +
                    ", startThreadInfo=" + startThreadInfo +
                    ", endThreadInfo=" + endThreadInfo +
                    ", respCode='" + respCode + '\'' +
                    ", id=" + id +
                    ", scode=" + scode +
                    ", timeoutMillis=" + timeoutMillis +
                    '}';
        }
    }

    private static int generateId() {
        return idGenerator.getAndIncrement();
    }

    Application getApplication() {
        return sApplication;
    }

    /**
     * collecter单例
     */
    private static volatile Collecter sCollecter;

    /**
     * Throws before init. Otherwise, double-checked locking on the volatile field builds one
     * Collecter from init's Application, app id and version.
     */
    public Collecter getCollecter() {
        if (!sInited.get()) {
            throw new RuntimeException("PerfSdk must init first!");
        }
        if (sCollecter == null) {
            synchronized (Collecter.class) {
                if (sCollecter == null) {
                    sCollecter = new Collecter(sApplication, sAppId, sVersion);
                }
            }
        }
        return sCollecter;
    }

    public void reportLog(LogData logData) {
        if (isReportToHiido) {
            // The reporter is created on first use and reused for later log calls.
            if (logReporter == null) {
                logReporter = new LogReporter();
            }
            logReporter.send(logData);
        }
    }

    public void reportCommonLog(CommonLogData commonLogData, LogReporter.Callback callback) {
        if (isReportToHiido) {
            // Shares the same lazily created reporter as reportLog.
            if (logReporter == null) {
                logReporter = new LogReporter();
            }
            logReporter.sendCommonLog(commonLogData, callback);
        }
    }
}
