package jp.evvetro.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import android.content.Context;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileStorageTest {

    /** The session file's line operations: append, find, replace, delete by word and by number. */
    @Test
    public void sessionFileLineOperations() {
        Context context = RuntimeEnvironment.getApplication();
        FileStorage storage = FileStorage.INSTANCE;
        String dir = storage.getAppDirPath(context, "/files/ppsdk2/session/");

        assertTrue(storage.writeFile("pp_session.txt", dir, "{\"id\":\"a\",\"rssi\":1}", true));
        storage.writeFile("pp_session.txt", dir, "{\"id\":\"b\",\"rssi\":2}", true);
        storage.writeFile("pp_session.txt", dir, "{\"id\":\"c\",\"rssi\":3}", true);

        assertEquals("{\"id\":\"b\",\"rssi\":2}\n", storage.grepWordFromFile("pp_session.txt", dir, "\"id\":\"b\""));
        assertNull(storage.grepWordFromFile("pp_session.txt", dir, "\"id\":\"z\""));

        assertTrue(storage.updateFileRowData("pp_session.txt", dir, "\"id\":\"b\"", "{\"id\":\"b\",\"rssi\":9}"));
        assertTrue(storage.deleteFileRow("pp_session.txt", dir, "\"id\":\"a\""));
        assertEquals(Arrays.asList("{\"id\":\"b\",\"rssi\":9}", "{\"id\":\"c\",\"rssi\":3}"),
                storage.loadAllFileData("pp_session.txt", dir));

        assertTrue(storage.deleteFileRowWithLineNumber("pp_session.txt", dir, Arrays.asList(0)));
        assertEquals(Arrays.asList("{\"id\":\"c\",\"rssi\":3}"), storage.loadAllFileData("pp_session.txt", dir));

        assertTrue(storage.deleteFile("pp_session.txt", dir));
        assertNull(storage.loadAllFileData("pp_session.txt", dir));
    }
}
