package jp.evvetro.android;

import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.lang.reflect.Field;

import jp.evvetro.android.config.PPSDKConfig;
import jp.evvetro.android.request.BaseRequest;
import standin.server.SdkServer;

/**
 * The network tests' setup: the stand-in server on a free port with the SDK pointed at it, and
 * the SDK's static database helpers, shared network client and config forgotten, since each
 * Robolectric test has its own application and files.
 */
public final class SdkTestServer {
    private SdkTestServer() {
    }

    /** The base URL every test starts with (the pom's closed local port). */
    private static final String CLOSED = System.getProperty("pp.server.base.url");

    public static SdkServer start() throws Exception {
        return start(new File("stubs/server/data"));
    }

    public static SdkServer start(File data) throws Exception {
        SdkServer server = SdkServer.start(data);
        System.setProperty("pp.server.base.url", server.baseUrl());
        return server;
    }

    public static void stop(SdkServer server) {
        System.setProperty("pp.server.base.url", CLOSED);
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
        // The credentials of an earlier test's server.
        Field config = PPSDKConfig.class.getDeclaredField("instance");
        config.setAccessible(true);
        config.set(null, null);
    }
}
