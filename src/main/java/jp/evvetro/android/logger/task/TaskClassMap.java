/*
 * Maps each task key to the task class that TaskUtil builds reflectively. A key missing here is
 * logged by TaskUtil and skipped, so these strings must match the keys TaskUtil collects.
 */
package jp.evvetro.android.logger.task;

import java.util.HashMap;

public final class TaskClassMap extends HashMap<String, Class<? extends PPLoggerBaseTask>> {

    private final long serialVersionUID = 3997965925582785314L;

    public final TaskUtil taskUtil;

    public TaskClassMap(TaskUtil taskUtil) {
        super();
        this.taskUtil = taskUtil;
        // 実際にdoTaskを実行するタスククラスのマップを作成
        put("vl_user", PPLoggerFetchUserDataTask.class);
        put("vl_area", PPLoggerFetchMeshTask.class);
        put("delete_cache_log", PPLoggerDeleteLogCacheTask.class);
        put("send_log_task", SendLogTask.class);
    }
}
