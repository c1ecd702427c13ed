package jp.evvetro.android.beacon.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.evvetro.android.SdkTestServer;
import jp.evvetro.android.data.dao.S3ListDataDAO;
import jp.evvetro.android.database2.S3ListDatabaseHelper;
import jp.evvetro.android.entity.EndpointEntity;
import jp.evvetro.android.entity.FileEntity;

// A plain Application: the data layer needs only a Context.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class S3ListDataOperatorTest {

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
    public void theListIsStoredReadAndReplaced() {
        assertTrue(S3ListDataOperator.INSTANCE.registerAll(context, Arrays.asList(
                file("beacon/beacon_list.json.gz", "2024-05-01T10:00:00.000Z", "2048"),
                file("geoarea/geoarea_list.json.gz", "2024-05-02T11:00:00.000Z", "512"))));
        List<FileEntity> all = S3ListDataOperator.getAll(context);
        assertEquals(2, all.size());
        assertEquals("beacon/beacon_list.json.gz", all.get(0).getKey());
        assertEquals("2024-05-01T10:00:00.000Z", all.get(0).getLastModified());
        assertEquals("512", all.get(1).getSize());

        // Each row is stamped with its creation time and its writer.
        Cursor cursor = S3ListDatabaseHelper.companion.getInstance(context).getReadableDatabase()
                .rawQuery("SELECT _created, _update_class FROM s3_file_data", null);
        try {
            assertTrue(cursor.moveToFirst());
            assertTrue(cursor.getString(0), cursor.getString(0).matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{3}"));
            assertEquals(S3ListDataDAO.class.getCanonicalName(), cursor.getString(1));
        } finally {
            cursor.close();
        }

        assertTrue(S3ListDataOperator.INSTANCE.isTableExisting(context));
        assertTrue(S3ListDataOperator.INSTANCE.deleteAll(context));
        assertTrue(S3ListDataOperator.getAll(context).isEmpty());
    }

    @Test
    public void localRecordsAreKeptPerFileType() {
        assertNull(S3ListDataOperator.getLocalByType(context, "appconfig"));
        assertTrue(S3ListDataOperator.registerLocal(context, "appconfig",
                file("appconfig/app.json", "2024-05-01T10:00:00.000Z", "10")));
        EndpointEntity local = S3ListDataOperator.getLocalByType(context, "appconfig");
        assertEquals("appconfig/app.json", local.getPath());
        assertEquals("2024-05-01T10:00:00.000Z", local.getHost());

        assertTrue(S3ListDataOperator.updateLocal(context, local.getType(),
                file("appconfig/app.json", "2024-06-01T00:00:00.000Z", "12")));
        assertEquals("2024-06-01T00:00:00.000Z", S3ListDataOperator.getLocalByType(context, "appconfig").getHost());
        assertNull(S3ListDataOperator.getLocalByType(context, "geoarea"));

        assertTrue(S3ListDataOperator.deleteLocalByType(context, "appconfig"));
        assertNull(S3ListDataOperator.getLocalByType(context, "appconfig"));
    }

    private static FileEntity file(String key, String lastModified, String size) {
        FileEntity file = new FileEntity();
        file.setKey(key);
        file.setLastModified(lastModified);
        file.setSize(size);
        return file;
    }
}
