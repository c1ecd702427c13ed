package jp.evvetro.android.beacon.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.evvetro.android.SdkTestServer;
import jp.evvetro.android.entity.NotificationEntity;

// A plain Application: the data layer needs only a Context.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NotificationDataBaseOperatorTest {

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
    public void notificationRowsAreRegisteredUpdatedAndCountOpenings() {
        assertNull(NotificationDataBaseOperator.getNotification(context, "n-1"));
        NotificationEntity sent = new NotificationEntity();
        sent.setNotificationId("n-1");
        sent.setPriority(1);
        sent.setSubject("tag-7");
        sent.setSound("2024-05-01");
        assertTrue(NotificationDataBaseOperator.registerNotificationList(context, Collections.singletonList(sent)));

        NotificationEntity stored = NotificationDataBaseOperator.getNotification(context, "n-1");
        assertEquals(1, stored.getPriority());
        assertEquals("tag-7", stored.getSubject());
        assertEquals("2024-05-01", stored.getSound());

        // A repeated notice rewrites the row, as PPTagNotificationTask does.
        stored.setPriority(2);
        stored.setBody("2024-05-02 09:00:00");
        assertTrue(NotificationDataBaseOperator.deleteNotificationList(context, Collections.singletonList(stored)));
        NotificationDataBaseOperator.addNotificationOpenedCount(context, "n-1");
        NotificationDataBaseOperator.addNotificationOpenedCount(context, "n-1");

        NotificationEntity updated = NotificationDataBaseOperator.getNotification(context, "n-1");
        assertEquals(2, updated.getPriority());
        assertEquals("2024-05-02 09:00:00", updated.getBody());
        assertEquals(2, updated.getSequence());
    }

    @Test
    public void aVersionOneDatabaseIsUpgradedAndKeepsItsRows() {
        File file = new File(context.getFilesDir(), "ppsdk2/db/notification.ppdb");
        assertTrue(file.getParentFile().mkdirs());
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(file, null);
        v1.execSQL("CREATE TABLE notification_data ( _id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "_notification_id TEXT NOT NULL, _notified_count INTEGER NOT NULL, _tag_id TEXT NOT NULL, "
                + "_ng_flag INTEGER NOT NULL DEFAULT '0', _update_class TEXT NOT NULL, _created TEXT NOT NULL, "
                + "_modified TEXT NOT NULL );");
        v1.execSQL("INSERT INTO notification_data (_notification_id, _notified_count, _tag_id, _ng_flag, "
                + "_update_class, _created, _modified) VALUES (?, ?, ?, 1, ?, ?, ?)",
                new Object[] {"n-1", 3, "tag-7", "v1", "2020/01/01 00:00:00.000", "2020/01/01 00:00:00.000"});
        v1.setVersion(1);
        v1.close();

        NotificationEntity old = NotificationDataBaseOperator.getNotification(context, "n-1");
        assertNotNull(old);
        assertEquals(3, old.getPriority());
        assertEquals("tag-7", old.getSubject());
        assertNull(old.getBody());
        assertEquals(0, old.getSequence());

        NotificationDataBaseOperator.addNotificationOpenedCount(context, "n-1");
        assertEquals(1, NotificationDataBaseOperator.getNotification(context, "n-1").getSequence());
    }
}
