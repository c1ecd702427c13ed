package jp.evvetro.android.beacon.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.evvetro.android.SdkTestServer;
import jp.evvetro.android.entity.LogDataEntity;
import jp.evvetro.android.entity.TextEntity;

/** The send-log and error-log stores that LogCreateHandler, LogSender and DateBatchRunnable use. */
// A plain Application: the data layer needs only a Context.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LogDataOperatorsTest {

    private static final long HOUR = 3600_000L;

    private Context context;

    @Before
    public void setUp() throws Exception {
        SdkTestServer.forgetSdkSingletons();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        SdkTestServer.forgetSdkSingletons();
    }

    @Test
    public void sendLogRowsAreStoredByTypeAndDeletedByIdAndDate() {
        long first = SendLogDataOperator.register(context, log("?ver=1&a=1", "arrive_wifi"));
        long second = SendLogDataOperator.register(context, log("?ver=1&a=2", "arrive_wifi"));
        SendLogDataOperator.register(context, log("?ver=1&b=1", "action"));
        assertTrue(first > 0 && second > first);

        List<TextEntity> wifi = SendLogDataOperator.instance.getByType(context, "arrive_wifi");
        assertEquals(2, wifi.size());
        assertEquals("?ver=1&a=1", wifi.get(0).getBody());
        assertEquals(first, wifi.get(0).getType());

        assertTrue(SendLogDataOperator.instance.deleteById(context, first));
        assertEquals(1, SendLogDataOperator.instance.getByType(context, "arrive_wifi").size());

        // Rows created after the boundary stay; the rest go.
        assertTrue(SendLogDataOperator.instance.deleteByDate(context, stamp(-HOUR)));
        assertEquals(2, SendLogDataOperator.instance.getAll(context).size());
        assertTrue(SendLogDataOperator.instance.deleteByDate(context, stamp(HOUR)));
        assertTrue(SendLogDataOperator.instance.getAll(context).isEmpty());
    }

    @Test
    public void theSameErrorMessageIsFoundAndCountedAsDuplicate() {
        ErrorLogDataBaseOperator operator = ErrorLogDataBaseOperator.instance;
        ErrorLogDataBaseOperator.registerErrorLogData(context, error("can't reach 'host'"));
        assertEquals(1, operator.getErrorLogCount(context));

        int id = operator.getSameErrorLogId(context, "can't reach 'host'");
        assertTrue(id > 0);
        assertEquals(-1, operator.getSameErrorLogId(context, "can't reach host"));
        assertTrue(operator.updateErrorLogDuplicateCount(context, id));

        List<TextEntity> rows = operator.getSendErrorLogList(context);
        assertEquals(1, rows.size());
        LogDataEntity row = (LogDataEntity) rows.get(0);
        assertEquals(id, row.getType());
        assertEquals(1, row.getDuplicateLogCount());
        assertEquals("uuid-1", row.getPpUuid());
        // The body LogSender sends is rebuilt from the stored columns.
        assertTrue(row.getBody(), row.getBody().contains("duplicate_count=1"));
        assertTrue(row.getBody(), row.getBody().contains("ckp=uuid-1"));
    }

    @Test
    public void errorLogsAreTrimmedOldestFirstByIdAndByDate() throws Exception {
        ErrorLogDataBaseOperator operator = ErrorLogDataBaseOperator.instance;
        for (String message : new String[] {"first", "second", "third"}) {
            ErrorLogDataBaseOperator.registerErrorLogData(context, error(message));
            // _created has millisecond resolution.
            Thread.sleep(5);
        }
        // What LogCreateHandler does once the table holds its limit.
        assertTrue(operator.deleteOldestErrorLog(context));
        assertEquals(2, operator.getErrorLogCount(context));
        assertEquals(-1, operator.getSameErrorLogId(context, "first"));

        assertTrue(operator.deleteErrorLogById(context, operator.getSameErrorLogId(context, "second")));
        assertEquals(1, operator.getErrorLogCount(context));

        assertTrue(operator.deleteErrorLogByDate(context, stamp(-HOUR)));
        assertEquals(1, operator.getErrorLogCount(context));
        assertTrue(operator.deleteErrorLogByDate(context, stamp(HOUR)));
        assertEquals(0, operator.getErrorLogCount(context));
    }

    private static TextEntity log(String body, String type) {
        TextEntity entity = new TextEntity();
        entity.setBody(body);
        entity.setCategory(type);
        return entity;
    }

    /** An error row with every column filled, as LogCreateHandler builds it. */
    private static LogDataEntity error(String message) {
        LogDataEntity entity = new LogDataEntity();
        entity.setSdkVersion("2.0.0");
        entity.setRandom("r");
        entity.setAppKey("app");
        entity.setCkp("uuid-1");
        entity.setCampaignApp("com.example");
        entity.setCampaignTime("10:00:00");
        entity.setCampaignDate("2024-05-01");
        entity.setCampaignTccm("app-id");
        entity.setCampaignLocPm("1");
        entity.setCampaignSdkPushPm("1");
        entity.setCampaignBlPm("0");
        entity.setCampaignWfPm("1");
        entity.setNetworkState("1");
        entity.setSdkStarted("1");
        entity.setBeaconStarted("0");
        entity.setGeoareaStarted("1");
        entity.setWifiStarted("0");
        entity.setTotalStorageCapacity("64");
        entity.setFreeStorageCapacity("32");
        entity.setStackTrace("at A.b");
        entity.setErrorCode("E1");
        entity.setErrorName("NETWORK");
        entity.setErrorMessage(message);
        return entity;
    }

    /** A _created-style stamp offset from now, as DateBatchRunnable builds its boundary. */
    private static String stamp(long offset) {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US).format(new Date(System.currentTimeMillis() + offset));
    }
}
