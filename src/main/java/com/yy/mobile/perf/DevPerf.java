/*
 * Times named tasks between start and end and reports the elapsed milliseconds, along with device,
 * user and version fields, as a statistics event through HiidoSDK under one fixed act name. start
 * and end only read wall-clock time on the caller's thread; the map changes run in runnables
 * posted to a handler on PerfSDK's background looper, so they apply in the order they were posted.
 * Each start also arms a delayed message keyed by the task id. If end does not arrive within 60
 * seconds, that message drops the task, and a later end only logs a warning. init must follow
 * PerfSDK.init, whose handler thread it borrows, and must come before any enabled start or end.
 */
package com.yy.mobile.perf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.yy.hiidostatis.api.HiidoSDK;
import com.yy.hiidostatis.api.StatisContent;
import com.yy.mobile.perf.log.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 用于android开发中性能测试
 *
 * <pre>
 *     启动任务后超过{@link DevPerf#DEFAULT_TIMEOUT}时间未结束任务，会移除该任务
 *     未执行start()，则调用end()不会上报结果
 * </pre>
 */
public class DevPerf {

    /**
     * Eagerly created singleton; the private constructor leaves instance() as the only way to
     * reach it.
     */
    private static final DevPerf instance = new DevPerf();

    private DevPerf() {}

    public static DevPerf instance() {
        return instance;
    }

    private static final String TAG = "DevPerf";
    /** 固定批次用于获取统计数据 */
    private static final String ACT = "devperf";

    /** 默认任务超时时间:60秒 */
    private static final int DEFAULT_TIMEOUT = 60 * 1000;

    /**
     * While false, send, start and end return at once, so they never build stat content or touch
     * the handler.
     */
    private boolean enable;
    private String appVer;
    private String buildNum;

    /**
     * Keyed by task name, so each name has at most one running entry. It is a concurrent map
     * because start reads it on the caller's thread while the handler thread writes it.
     */
    private Map<String, TaskInfo> taskMap = new ConcurrentHashMap<>();
    private TimeoutHandler handler;

    /**
     * Shared counter starting at 0. Each id doubles as the timeout Message.what, so
     * removeMessages(id) cancels only that task's timeout.
     */
    private static AtomicInteger idGenerator = new AtomicInteger();

    /**
     * @param enable 开关，可以通过来做版本上只上报开发版的数据
     * @param appVer 版本
     * @param buildNum 内部版本
     */
    public void init(String appVer, String buildNum, boolean enable) {
        this.appVer = appVer;
        this.buildNum = buildNum;
        this.enable = enable;
        // handlerThread is assigned only in PerfSDK.init, so that must have run before this line.
        handler = new TimeoutHandler(PerfSDK.instance().handlerThread.getLooper());
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setAppVer(String appVer) {
        this.appVer = appVer;
    }

    public void setBuildNum(String buildNum) {
        this.buildNum = buildNum;
    }

    public void send(String keyLog) {
        // Plain key-log event: timecost and every id field are sent as 0, with the current appVer
        // and buildNum.
        send(keyLog, 0, 0, 0, 0, 0, appVer, buildNum);
    }

    public void send(
            String taskNameOrKeyLog,
            long timecost,
            long uid,
            long sid,
            long subsid,
            long hostid,
            String appVer,
            String buildNum) {
        if (enable) {
            StatisContent statContent = new StatisContent();
            statContent.put("task_name", taskNameOrKeyLog);
            statContent.put("timecost", timecost);
            statContent.put("cur_time", System.currentTimeMillis());
            // The device id comes from HiidoSDK for the Application that PerfSDK.init stored.
            statContent.put(
                    "imei", HiidoSDK.instance().getDeviceId(PerfSDK.instance().getApplication()));
            statContent.put("uid", uid);
            statContent.put("sid", sid);
            statContent.put("subsid", subsid);
            statContent.put("hostid", hostid);
            statContent.put("yyver", appVer);
            statContent.put("build_number", buildNum);
            HiidoSDK.instance().reportStatisticContent(ACT, statContent);
        }
    }

    public void start(final String taskName) {

        if (!enable) {
            return;
        }

        final TaskInfo info = new TaskInfo();
        info.startSysTime = System.currentTimeMillis();
        info.id = generateId();
        info.taskName = taskName;

        // On a repeated start the earlier timeout is cancelled and the new entry replaces the old
        // one, so the earlier start time is lost. Example: start "load" at 1000 and again at 3000,
        // then end at 3500, reports 500.
        TaskInfo cacheInfo = taskMap.get(taskName);
        if (null != cacheInfo) {
            Log.w(TAG, String.format("start [%s] again.", taskName));
            handler.removeMessages(cacheInfo.id);
        } else {
            Log.i(TAG, "start [%s]", taskName);
        }
        // 无论如何都重新执行
        handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        taskMap.put(taskName, info);
                        // what = task id and obj = the TaskInfo; TimeoutHandler reads both back.
                        Message message = handler.obtainMessage(info.id, info);
                        handler.sendMessageDelayed(message, DEFAULT_TIMEOUT);
                    }
                });
    }

    public void end(final String taskName) {

        if (!enable) {
            return;
        }
        // The end time is taken before posting, so time spent waiting in the handler queue is not
        // counted.
        final long endSysTime = System.currentTimeMillis();

        Log.i(TAG, "end [%s]", taskName);

        handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the handler thread after any earlier posted start runnable, so a
                        // start and end from the same thread always see the entry.
                        TaskInfo info = taskMap.get(taskName);
                        if (info == null) {
                            Log.w(TAG, "task %s never started or timeout.", taskName);
                        } else {
                            // The timeout is cancelled before reporting, so TimeoutHandler cannot
                            // later remove a task that has already ended.
                            handler.removeMessages(info.id);
                            taskMap.remove(info.taskName);
                            info.endSysTime = endSysTime;
                            report(info);
                        }
                    }
                });
    }

    private void report(TaskInfo info) {
        Log.i(TAG, "report:%s", info);
        // timecost is end minus start, for example 1250 - 1000 = 250 ms. uid, sid, subsid and
        // hostid are always 0 on this path.
        send(info.taskName, info.endSysTime - info.startSysTime, 0, 0, 0, 0, appVer, buildNum);
    }

    private class TimeoutHandler extends Handler {

        TimeoutHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // msg.what carries the task id set in start.
            int taskId = msg.what;
            TaskInfo taskInfo = (TaskInfo) msg.obj;
            if (taskInfo != null) {
                taskMap.remove(taskInfo.taskName);
                Log.w(
                        TAG,
                        "task %s (id:%d) %d millis timeout",
                        taskInfo.taskName,
                        taskId,
                        DEFAULT_TIMEOUT);
            } else {
                Log.i(TAG, "handle timeout task, not found taskId:%d", taskId);
            }
        }
    }

    private static class TaskInfo {
        String taskName;
        int id;
        long endSysTime;
        long startSysTime;

        @Override
        public String toString() {
            return "TaskInfo{"
                    + "taskName='"
                    + taskName
                    + '\''
                    + ", id="
                    + id
                    + ", startSysTime="
                    + startSysTime
                    + ", endSysTime="
                    + endSysTime
                    + ", timecost="
                    + (endSysTime - startSysTime)
                    + '}';
        }
    }

    private static int generateId() {
        return idGenerator.getAndIncrement();
    }
}
