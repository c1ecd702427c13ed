package jp.evvetro.android;

import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.lang.reflect.Field;

import jp.evvetro.android.request.BaseRequest;
import standin.server.SdkServer;

/**
 * The network tests' setup: the stand-in server on a free port with the SDK pointed at it, and
 * the SDK's static database helpers and shared network client forgotten, since each Robolectric
 * test has its own application and files.
 */
public final class SdkTestServer {
    private SdkTestServer() {
    }

    public static SdkServer start() throws Exception {
        SdkServer server = SdkServer.start(new File("stubs/server/data"));
        System.setProperty("pp.server.base.url", server.baseUrl());
        return server;
    }

    public static void stop(SdkServer server) {
        System.clearProperty("pp.server.base.url");
        server.stop();
    }

    public static void forgetSdkSingletons() throws Exception {
        for (String name : new String[] {"BeaconDatabaseHelper", "BeaconDatabaseHelper2", "ErrorLogDatabaseHelper",
                "GeoAreaDatabaseHelper", "NotificationDatabaseHelper", "S3ListDatabaseHelper", "SendLogDatabaseHelper",
                "SessionDatabaseHelper", "WifiDatabaseHelper"}) {
            Field field = Class.forName("jp.evvetro.android.database2." + name).getDeclaredField("instance");
            field.setAccessible(true);
            SQLiteOpenHelper helper = (SQLiteOpenHelper) field.get(null);
            if (helper != null) {
                helper.close();
            }
            field.set(null, null);
        }
        Field client = BaseRequest.class.getDeclaredField("apiClient");
        client.setAccessible(true);
        client.set(null, null);
    }
}
