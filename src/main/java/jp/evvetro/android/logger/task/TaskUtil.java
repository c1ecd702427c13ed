/*
 * Runs the logger's background tasks and keeps the JobScheduler jobs that trigger them registered.
 * Task keys come from the enabled config keys plus fixed cache-deletion and log-sending keys. Each
 * key is turned into a task object through TaskClassMap, initialised with its last successful run
 * time and its configured interval, and then run. A successful run writes its time into the
 * "do_task_time" config map, which is where later runs read it back. Two periodic jobs, one
 * needing network and one not, are registered and cancelled by fixed ids, and are re-registered
 * when their recorded start time is more than eight hours old.
 */
package jp.evvetro.android.logger.task;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import jp.evvetro.android.constants.ViewLogConstants;
import jp.evvetro.android.error.exception.ExceptionConverter;
import jp.evvetro.android.log.LogCreateHandler;
import jp.evvetro.android.logger.PPLoggerCfgManager;
import jp.evvetro.android.logger.PPLoggerJobService;
import jp.evvetro.android.logger.database.ConfigStore;
import jp.evvetro.android.logger.device.prefs.LoggerDebugPrefs;
import jp.evvetro.android.util.Logger;

public final class TaskUtil {

    /**
     * Static fields initialise in textual order, so instance is built before taskClasses receives
     * it; swapping these two lines would hand TaskClassMap a null TaskUtil.
     */
    public static final TaskUtil instance = new TaskUtil();
    private static final TaskClassMap taskClasses = new TaskClassMap(instance);

    /**
     * Private so that the shared instance is the only one and the synchronized methods all lock on
     * the same object.
     */
    private TaskUtil() {
    }

    /**
     * タスクキーに対応するタスククラスのインスタンスを生成する
     */
    private PPLoggerBaseTask createTask(Context context, String taskKey) {
        // Returns null both for a key absent from TaskClassMap and for any failure while
        // constructing the class, logging each case and recording an error log; every caller
        // checks for null before use.
        PPLoggerBaseTask taskObj = null;
        if (!taskClasses.containsKey(taskKey)) {
            Logger.INSTANCE.log("[PPLoggerTaskUtil][getDoTaskClass] [" + taskKey + "] is not contain.");
            return null;
        }
        Class taskClass = taskClasses.get(taskKey);

        try {
            // newInstance needs a public no-argument constructor on each mapped task class;
            // without one an exception is caught below and null is returned.
            taskObj = (PPLoggerBaseTask) taskClass.newInstance();
        } catch (IllegalAccessException e) {
            Logger.INSTANCE.logWithTagAndError("TU", "IllegalAccessException", e);
            LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(e));
        } catch (InstantiationException e) {
            Logger.INSTANCE.logWithTagAndError("TU", "InstantiationException", e);
            LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(e));
        } catch (Exception e) {
            Logger.INSTANCE.logWithTagAndError("TU", "Exception", e);
            LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(e));
        }
        return taskObj;
    }

    /**
     * 指定キーのタスクを実行し、成功時は実行時刻を保存する
     */
    private synchronized void doLoggerTask(Context context, String key, Date nowDate, int interval) {
        // Runs one task without any cap on the count, reading and writing the same "do_task_time"
        // entry that updateNextDoTime uses.
        PPLoggerBaseTask taskObj = createTask(context, key);
        if (taskObj != null) {
            // The pattern and locale must match those used when saving, because the stored string
            // is parsed back with this formatter on the next run.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

            HashMap<String, String> doTaskTimeHash = ConfigStore.INSTANCE.loadConfig(context, "do_task_time");
            String keyName = key;
            Date beforeDate = null;
            //前回実行日付を取得
            String beforeDateStr = doTaskTimeHash.get(keyName);
            // A missing or unparseable stored time leaves beforeDate null, so the task is
            // initialised as if it had never run.
            if (beforeDateStr != null) {
                try {
                    beforeDate = sdf.parse(beforeDateStr);
                } catch (Exception e) {
                    Logger.INSTANCE.logException("[PPLoggerTaskUtil][doLoggerTask]: " + e.getMessage(), e);
                }
            }

            Logger.INSTANCE.log("[PPLoggerTaskUtil][doLoggerTask] key[" + keyName + "] interval: " + interval + ", \u524d\u56de\u5b9f\u884c\u6642\u9593 : " + beforeDate + ", \u5b9f\u884c\u6642\u9593: " + nowDate);

            // init must come before doTask because the task's run decision and its next-time
            // calculation depend on these values.
            taskObj.init(context, beforeDate, nowDate, interval);
            //Taskの実行
            boolean result = taskObj.doTask();
            // Only a successful run records the time, so a failed task keeps its old previous-run
            // time and is tried again on the next call.
            if (result) {
                //実行完了したら、今日の日付を前回実行日付として保存
                Logger.INSTANCE.log("[PPLoggerTaskUtil][doLoggerTask] [" + keyName + "] doTask is Success.");
                String nowStr = sdf.format(nowDate.getTime());
                ConfigStore.INSTANCE.saveConfig(context, "do_task_time", keyName, nowStr);
            } else {
                Logger.INSTANCE.log("[PPLoggerTaskUtil][doLoggerTask] [" + keyName + "] doTask is Failure.");
            }
        } else {
            Logger.INSTANCE.log("[PPLoggerTaskUtil][doLoggerTask] [" + key + "] taskClass is null.");
        }
    }

    /**
     * 次回のタスク実行時刻を更新する。
     * タスクを最大2件まで実行して実行時刻を保存し、各タスクの次回実行時刻のうち一番早いものを返す。
     * @param context コンテキスト
     * @return 次回実行時刻
     */
    public synchronized long updateNextDoTime(Context context) {
        // The loop below initialises every collected task but runs at most two, and returns the
        // earliest next run time reported across all of them, or -1 when no task reports one.
        Logger.INSTANCE.log("[PPLoggerTaskUtil][updateDate]");

        //実行するタスクキーの一覧を取得
        ArrayList<String> taskKeys = new ArrayList<>(getLoggerTaskKeys(context));
        try {
            // The set is copied into a list and shuffled so that which tasks take the two run
            // slots varies from call to call instead of following HashSet iteration order.
            Collections.shuffle(taskKeys);
        } catch (Exception e) {
            LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(e));
        }

        HashMap<String, String> doTaskTimeHash = ConfigStore.INSTANCE.loadConfig(context, "do_task_time");
        Logger.INSTANCE.log("[PPLoggerTaskUtil][updateDate] doTaskTimeHash:" + doTaskTimeHash);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        Logger.INSTANCE.log("[PPLoggerTaskUtil][updateDate] \u30e9\u30f3\u30c0\u30e0\u30bf\u30b9\u30af\u30ea\u30b9\u30c8\u6570:" + taskKeys.size());
        // Counts successful runs only, so a failing task does not use up a slot. Example: shuffled
        // keys A, B, C, D where A fails and B and C succeed leaves D unrun, though its next time
        // is still considered.
        int doTaskNum = 0;
        // -1 means no next time found yet; the comparison below treats it as empty rather than as
        // a real time.
        long nextAlarmTime = -1L;
        PPLoggerCfgManager mgr = PPLoggerCfgManager.Companion.getInstance(context);
        for (String taskKey : taskKeys) {
            //現在日時の取得
            Calendar nowCal = Calendar.getInstance(Locale.ENGLISH);
            Date nowDate = nowCal.getTime();
            String nowStr = sdf.format(nowDate.getTime());

            //データ収取間隔を取得
            int taskInterval = mgr.getCfgInterval(taskKey + "_interval");

            Date beforeDate = null;
            //前回実行日付を取得
            String beforeDateStr = doTaskTimeHash.get(taskKey);
            if (beforeDateStr != null) {
                try {
                    beforeDate = sdf.parse(beforeDateStr);
                } catch (Exception e) {
                    Logger.INSTANCE.logException("[PPLoggerTaskUtil][updateDate]: " + e.getMessage(), e);
                }
            }
            Logger.INSTANCE.log("[PPLoggerTaskUtil][updateDate] key[" + taskKey + "] interval: " + taskInterval + ", \u524d\u56de\u5b9f\u884c\u6642\u9593 : " + beforeDate + ", \u5b9f\u884c\u6642\u9593: " + nowStr);

            //タスククラスの取得
            PPLoggerBaseTask taskObj = createTask(context, taskKey);
            if (taskObj != null) {
                Logger.INSTANCE.log("[PPLoggerTaskUtil][updateDate] taskName: " + taskObj.getClass().getSimpleName());

                // init runs even when the cap blocks doTask, so getNextTime can still work out a
                // next time for tasks skipped this round.
                taskObj.init(context, beforeDate, nowDate, taskInterval);
                if (doTaskNum < 2) {
                    boolean result = taskObj.doTask();
                    if (result) {
                        Logger.INSTANCE.log("[PPLoggerTaskUtil][updateDate] [" + taskKey + "] task\u5b9f\u884c\u5b8c\u4e86.");
                        doTaskNum = doTaskNum + 1;

                        //実行完了したら、今日の日付を前回実行日付として保存
                        ConfigStore.INSTANCE.saveConfig(context, "do_task_time", taskKey, nowStr);
                    } else {
                        Logger.INSTANCE.log("[PPLoggerTaskUtil][updateDate] [" + taskKey + "] \u672a\u5b9f\u884c or \u30bf\u30b9\u30af\u5b9f\u884c\u6570\u4e0a\u9650 , doTaskNum:" + doTaskNum);
                    }
                } else {
                    Logger.INSTANCE.log("[PPLoggerTaskUtil][updateDate] [" + taskKey + "] \u672a\u5b9f\u884c or \u30bf\u30b9\u30af\u5b9f\u884c\u6570\u4e0a\u9650 , doTaskNum:" + doTaskNum);
                }
                Date taskNextTime = PPLoggerBaseTask.Companion.getNextTime(taskObj);
                //次回のタスク実行時刻が早い方のみ保持
                if (taskNextTime != null && (-1L == nextAlarmTime || taskNextTime.getTime() < nextAlarmTime)) {
                    nextAlarmTime = taskNextTime.getTime();
                }
            }
        }
        Logger.INSTANCE.log("[PPLoggerTaskUtil][updateDate] nextDoTime: " + nextAlarmTime + ", \u6b21\u56de\u30a2\u30e9\u30fc\u30e0\u6642\u9593: " + sdf.format(new Date(nextAlarmTime)));

        return nextAlarmTime;
    }

    /**
     * 指定したJobIdのJobをキャンセルする
     */
    @TargetApi(21)
    public void cancelJob(Context context, int jobId) {
        Logger.INSTANCE.log("[PPLoggerTaskUtil][cancelJob] JobId : " + jobId);
        JobScheduler scheduler;
        // getSystemService may return null or an object of another type; the instanceof check
        // covers both, and in either case the method only logs.
        Object object = context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (object instanceof JobScheduler) {
            scheduler = (JobScheduler) object;
        } else {
            scheduler = null;
        }
        if (null != scheduler) {
            scheduler.cancel(jobId);
        } else {
            Logger.INSTANCE.log("[PPLoggerTaskUtil][cancelJob] scheduler is null");
        }
    }

    /**
     * 周期実行されるJobの登録
     */
    @TargetApi(21)
    private int schedulePeriodicJob(Context context, int jobId, long periodMills, boolean isNetwork, PersistableBundle bundle) {

        // Returns the value of JobScheduler.schedule, which is 1 on success and 0 on failure, and
        // also returns 0 when there is no scheduler or an exception is thrown.
        Logger.INSTANCE.log("[PPLoggerTaskUtil][schedulePeriodicJob] ");

        try {
            JobScheduler scheduler;
            Object object = context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (object instanceof JobScheduler) {
                scheduler = (JobScheduler) object;
            } else {
                scheduler = null;
            }

            if (null == scheduler) {
                Logger.INSTANCE.log("[PPLoggerTaskUtil][schedulePeriodicJob] scheduler is null");
                return 0;
            }

            // PPLoggerJobService is the component that the system starts each time this job fires.
            JobInfo.Builder builder = new JobInfo.Builder(jobId,
                    new ComponentName(context, PPLoggerJobService.class.getName()));
            // A persisted job stays registered across device reboots.
            builder.setPersisted(true);
            // Failed runs are retried after 30,000 ms, and the delay grows linearly with each
            // retry.
            builder.setBackoffCriteria(30 * 1000, JobInfo.BACKOFF_POLICY_LINEAR);

            // A flex of 300,000 ms (5 minutes) lets the job run within the last five minutes of
            // each period; the flex overload exists only from API 24, so older devices use the
            // period alone.
            long flexMills = 5 * 60 * 1000;
            if (24 <= Build.VERSION.SDK_INT) {
                builder.setPeriodic(periodMills, flexMills);
            } else {
                builder.setPeriodic(periodMills);
            }
            if (isNetwork) {
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            } else {
                // NETWORK_TYPE_NONE means the job has no network condition, not that it requires
                // being offline.
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE);
            }
            if (null != bundle) {
                builder.setExtras(bundle);
            }

            int result = scheduler.schedule(builder.build());
            return result;
        } catch (Exception e) {
            Logger.INSTANCE.logException("[PPLoggerTaskUtil][schedulePeriodicJob]: " + e.getMessage(), e);
        }
        return 0;
    }

    /**
     * ネットワーク要否に応じたタスク用Jobを登録
     * @param context コンテキスト
     * @param isNetwork ネットワーク要否
     */
    @TargetApi(21)
    private void scheduleTaskJob(Context context, boolean isNetwork) {

        Logger.INSTANCE.log("[PPLoggerTaskUtil][scheduleTaskJob] \u30bf\u30b9\u30af\u7528Job\u3092\u767b\u9332 isNetwork : " + isNetwork);

        // バンドルデータの設定
        PersistableBundle bundle = new PersistableBundle();
        // JobKindをセット(タスク呼び出し用)
        bundle.putInt("BUNDLE_JOB_KIND", 1);
        // ネットワーク接続フラグ
        bundle.putInt("BUNDLE_JOB_TASK_NETWORK_FLAG", isNetwork ? 0 : 1);

        // The bundle's network flag is 0 for the network job and 1 otherwise, and checkLoggerJob
        // decodes it the same way. Ids 2432 (network) and 2433 (non-network), each with a 900,000
        // ms period, must stay the same as in cancelTaskJob, cancelAllJobs and checkLoggerJob.
        int resultId;
        // Jobの登録
        if (isNetwork) {
            // ネットワーク利用する
            resultId = schedulePeriodicJob(context, 2432, 15 * 60 * 1000L, true, bundle);
            Logger.INSTANCE.log("[PPLoggerTaskUtil][scheduleTaskJob] \u30cd\u30c3\u30c8\u30ef\u30fc\u30af\u5fc5\u9808Job\u306escheduler result : " + resultId);
        } else {
            // ネットワーク利用しない
            resultId = schedulePeriodicJob(context, 2433, 15 * 60 * 1000L, false, bundle);
            Logger.INSTANCE.log("[PPLoggerTaskUtil][scheduleTaskJob] \u30cd\u30c3\u30c8\u30ef\u30fc\u30af\u4e0d\u8981Job\u306escheduler result : " + resultId);
        }
    }

    /**
     * タスク呼び出しJobのキャンセル
     * @param context コンテキスト
     * @param isNetwork ネットワーク要否
     */
    private void cancelTaskJob(Context context, boolean isNetwork) {

        // Uses the same id mapping as scheduleTaskJob, so a cancel followed by a schedule replaces
        // the same job.
        Logger.INSTANCE.log("[PPLoggerTaskUtil][cancelTaskJob] isNetwork : " + isNetwork);

        // Jobのキャンセル
        if (isNetwork) {
            // ネットワーク利用する
            cancelJob(context, 2432);
        } else {
            // ネットワーク利用しない
            cancelJob(context, 2433);
        }
    }

    /**
     * 全タスクを実行
     * @param context コンテキスト
     */
    @TargetApi(21)
    public synchronized void scheduleAllTaskJobs(Context context) {

        // Nothing runs if there is no scheduler. Otherwise every collected task is run at once
        // through doLoggerTask, without the two-task cap, and then both periodic jobs are
        // registered.
        Logger.INSTANCE.log("[PPLoggerTaskUtil][scheduleAllTaskJob]");

        // JobSchedulerインスタンスを取得
        JobScheduler scheduler;
        Object object = context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (object instanceof JobScheduler) {
            scheduler = (JobScheduler) object;
        } else {
            scheduler = null;
        }
        if (null == scheduler) {
            Logger.INSTANCE.log("[PPLoggerTaskUtil][scheduleAllTaskJob] scheduler is null");
            return;
        }
        //保存されてる、doTaskのリストを取得。
        HashMap<String, String> doTaskTimeHash = ConfigStore.INSTANCE.loadConfig(context, "do_task_time");
        // This map is loaded here only for the log line; doLoggerTask reloads it for each task.
        Logger.INSTANCE.log("[PPLoggerTaskUtil][scheduleAllTaskJob] doTaskTimeHash: " + doTaskTimeHash);

        //実行するタスクキーの一覧を取得
        Set<String> taskKeys = getLoggerTaskKeys(context);
        int taskInterval;
        PPLoggerCfgManager mgr = PPLoggerCfgManager.Companion.getInstance(context);
        // Each task gets its own current time and its own interval from its "_interval" config
        // key.
        for (String taskKey : taskKeys) {
            //現在日時の取得
            Calendar nowCal = Calendar.getInstance(Locale.ENGLISH);
            Date nowDate = nowCal.getTime();
            //データ収取間隔を取得
            taskInterval = mgr.getCfgInterval(taskKey + "_interval");

            doLoggerTask(context, taskKey, nowDate, taskInterval);
        }

        // ネットワーク利用の有無を問わない、すべてのタスク呼び出しJobの登録を行う
        scheduleTaskJob(context, true);
        scheduleTaskJob(context, false);
    }

    /**
     * ネットワーク要否に応じたタスクの実行
     * @param context コンテキスト
     * @param isNetwork ネットワーク要否
     */
    @TargetApi(21)
    public synchronized void scheduleTaskJobs(Context context, boolean isNetwork) {

        // Runs only the tasks that belong to one job kind and does not reschedule anything.
        // Together the network and non-network key sets make up the same keys that
        // getLoggerTaskKeys returns.
        Logger.INSTANCE.log("[PPLoggerTaskUtil][doScheduleTaskJob] isNetwork:" + isNetwork);
        JobScheduler scheduler;
        Object object = context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (object instanceof JobScheduler) {
            scheduler = (JobScheduler) object;
        } else {
            scheduler = null;
        }

        if (null == scheduler) {
            Logger.INSTANCE.log("[PPLoggerTaskUtil][doScheduleTaskJob] scheduler is null");
            return;
        }
        //保存されてる、doTaskのリストを取得。
        HashMap<String, String> doTaskTimeHash = ConfigStore.INSTANCE.loadConfig(context, "do_task_time");
        Logger.INSTANCE.log("[PPLoggerTaskUtil][doScheduleTaskJob] doTaskTimeHash: " + doTaskTimeHash);

        //実行するタスクキーの一覧を取得
        Set<String> taskKeys = null;
        if (isNetwork) {
            taskKeys = getNetworkTaskKeys(context);
        } else {
            taskKeys = getNonNetworkTaskKeys(context);
        }

        int taskInterval;
        PPLoggerCfgManager mgr = PPLoggerCfgManager.Companion.getInstance(context);
        for (String taskKey : taskKeys) {
            //現在日時の取得
            Calendar nowCal = Calendar.getInstance(Locale.ENGLISH);
            Date nowDate = nowCal.getTime();
            //データ収取間隔を取得
            taskInterval = mgr.getCfgInterval(taskKey + "_interval");

            doLoggerTask(context, taskKey, nowDate, taskInterval);
        }
    }

    /**
     * Collects every key whose config value getSysValue reports as enabled, plus the two fixed
     * keys. The HashSet collapses duplicates and has no set order, and an enabled key absent from
     * TaskClassMap is later logged and skipped by createTask.
     */
    private Set<String> getLoggerTaskKeys(Context context){
        PPLoggerCfgManager mgr = PPLoggerCfgManager.Companion.getInstance(context);
        HashSet<String> ret = new HashSet<>();
        //ViewLogConstants
        for (String str : ViewLogConstants.INSTANCE.getKeys()) {
            if (mgr.getSysValue(str)) {
                try {
                    ret.add(str);
                } catch (Exception e) {
                    LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(e));
                }
            }
        }

        try {
            ret.add("delete_cache_log");
        } catch (Exception e) {
            LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(e));
        }
        try {
            ret.add("send_log_task");
        } catch (Exception e) {
            LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(e));
        }

        return ret;
    }

    /**
     * ネットワーク必要タスクのキーを取得
     * @param context コンテキスト
     * @return ネットワーク必要タスクのキーリスト
     */
    private Set<String> getNetworkTaskKeys(Context context) {

        // Only the log-sending task depends on the network job.
        HashSet<String> ret = new HashSet<>();
        try {
            ret.add("send_log_task");
        } catch (Exception e) {
            LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(e));
        }
        return ret;
    }

    /**
     * ネットワーク不要タスクのキーを取得
     * @param context コンテキスト
     * @return ネットワーク不要タスクのキーリスト
     */
    private Set<String> getNonNetworkTaskKeys(Context context) {
        // Same as getLoggerTaskKeys without the log-sending key, so these tasks run on the job
        // that has no network condition.
        PPLoggerCfgManager mgr = PPLoggerCfgManager.Companion.getInstance(context);
        HashSet<String> ret = new HashSet<>();
        //ViewLogConstants
        for (String str : ViewLogConstants.INSTANCE.getKeys()) {
            if (mgr.getSysValue(str)) {
                try {
                    ret.add(str);
                } catch (Exception e) {
                    LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(e));
                }
            }
        }

        try {
            ret.add("delete_cache_log");
        } catch (Exception e) {
            LogCreateHandler.createErrorLog(context, ExceptionConverter.convert(e));
        }

        return ret;
    }

    /**
     * 起動しているJobが正常に動作しているかチェック
     * 前回のJob実行から8時間以上経過している場合、Jobを再登録する。
     * @param context コンテキスト
     */
    @TargetApi(21)
    public void checkLoggerJob(Context context) {

        // Works as a watchdog: it re-registers either task job that is still pending but whose
        // recorded start is more than eight hours old, and leaves jobs that are not registered at
        // all untouched.
        Logger.INSTANCE.log("[PPLoggerTaskUtil][checkLoggerJob] start.");
        // JobSchedulerが未登録なら処理しない
        JobScheduler scheduler;
        Object object = context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (object instanceof JobScheduler) {
            scheduler = (JobScheduler) object;
        } else {
            scheduler = null;
        }

        if (null == scheduler) {
            Logger.INSTANCE.log("[PPLoggerTaskUtil][checkLoggerJob] scheduler is null");
            return;
        }

        try {
            // 登録されているJobの一覧を取得
            List<JobInfo> jobs = scheduler.getAllPendingJobs();

            LoggerDebugPrefs prefs = new LoggerDebugPrefs(context);
            Logger.INSTANCE.log("[PPLoggerTaskUtil][checkLoggerJob] Pending\u30b8\u30e7\u30d6\u6570: " + jobs.size());
            for (JobInfo jobInfo : jobs) {
                Logger.INSTANCE.log("[PPLoggerTaskUtil][checkLoggerJob] " + jobInfo);
                Logger.INSTANCE.log("[PPLoggerTaskUtil][checkLoggerJob] JobID: " + jobInfo.getId());
                Logger.INSTANCE.log("[PPLoggerTaskUtil][checkLoggerJob] isPeriodic: " + jobInfo.isPeriodic());
                Logger.INSTANCE.log("[PPLoggerTaskUtil][checkLoggerJob] isPersisted: " + jobInfo.isPersisted());
                Logger.INSTANCE.log("[PPLoggerTaskUtil][checkLoggerJob] MinLatencyMillis: " + jobInfo.getMinLatencyMillis());
                Logger.INSTANCE.log("[PPLoggerTaskUtil][checkLoggerJob] MaxExecutionDelayMillis: " + jobInfo.getMaxExecutionDelayMillis());
                Logger.INSTANCE.log("[PPLoggerTaskUtil][checkLoggerJob] IntervalMillis: " + jobInfo.getIntervalMillis());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Logger.INSTANCE.log("[PPLoggerTaskUtil][checkLoggerJob] FlexMillis: " + jobInfo.getFlexMillis());
                }
                PersistableBundle bundle = jobInfo.getExtras();
                Logger.INSTANCE.log("[PPLoggerTaskUtil][checkLoggerJob] bundle:" + bundle);

                // 登録されているJobIDがタスク呼び出し用と一致しているか判定
                int jobId = jobInfo.getId();
                // Only the two task-job ids are checked; any other pending job is just logged.
                if ((2432 == jobId)
                        || (2433 == jobId)) {
                    // Reverses the flag encoding from scheduleTaskJob. PersistableBundle.getInt
                    // returns 0 for a missing key, so a bundle without the flag is treated as the
                    // network job.
                    boolean isNetwork = (0 == bundle.getInt("BUNDLE_JOB_TASK_NETWORK_FLAG")) ? true : false;
                    Logger.INSTANCE.log("[PPLoggerTaskUtil][checkLoggerJob] Logger Task Job network: " + isNetwork);

                    // Each job kind keeps its own start time in LoggerDebugPrefs, so one stalled
                    // job does not cause the other to be re-registered.
                    long lastDate = prefs.getJobStartDate(isNetwork ? "do_task_network_job" : "do_task_not_network_job");
                    // 現在時間が 前回時間+8時間を超えているか判定
                    long nowTime = new Date().getTime();
                    // 8 hours is 28,800,000 ms, which fits in an int. Example: lastDate 1,000,000
                    // gives a threshold of 29,800,000, so a nowTime of 30,000,000 triggers
                    // re-registration.
                    long intervalTime = 1000 * 60 * 60 * 8;
                    Logger.INSTANCE.log("[PPLoggerTaskUtil][checkLoggerJob] \u524d\u56de\u6642\u9593 + \u30a4\u30f3\u30bf\u30fc\u30d0\u30eb: " + (lastDate + intervalTime) + ", \u73fe\u5728\u6642\u9593: " + nowTime);
                    // The job is cancelled before being scheduled again, so the new registration
                    // starts from a fresh period.
                    if ((lastDate + intervalTime) < nowTime) {
                        // Jobをキャンセルし、再登録を行う
                        Logger.INSTANCE.log("[PPLoggerTaskUtil][checkLoggerJob] \u524d\u56de\u306eJob\u5b9f\u884c\u304b\u30898\u6642\u9593\u7d4c\u904e\u306e\u305f\u3081Job\u3092\u518d\u767b\u9332 : " + jobId);
                        // Jobのキャンセル
                        cancelTaskJob(context, isNetwork);
                        // Jobの再登録
                        scheduleTaskJob(context, isNetwork);
                    } else {
                        Logger.INSTANCE.log("[PPLoggerTaskUtil][checkLoggerJob] \u30cd\u30c3\u30c8\u30ef\u30fc\u30af\u5fc5\u9808\u6709\u7121:" + isNetwork + " Job\u306f\u6b63\u5e38\u52d5\u4f5c. \u30bf\u30b9\u30af\u5b9f\u884c/\u518d\u767b\u9332\u306f\u4e0d\u8981.");
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends the loop, so jobs after the failing one are not checked on this
            // call.
            Logger.INSTANCE.log("[PPLoggerTaskUtil][checkLoggerJob] error: " + e.getLocalizedMessage());
        }
        Logger.INSTANCE.log("[PPLoggerTaskUtil][checkLoggerJob] end.");
    }

    /**
     * タスク呼び出し用の全Jobをキャンセルする
     */
    @TargetApi(21)
    public void cancelAllJobs(Context context) {

        // Cancels both task jobs by their fixed ids and leaves the stored task run times in place.
        Logger.INSTANCE.log("[PPLoggerTaskUtil][cancelAllJob]");

        // JobIdを指定してJobのキャンセルを行う
        cancelJob(context, 2432);
        cancelJob(context, 2433);
    }
}
