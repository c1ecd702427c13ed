package jp.evvetro.android.appconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import android.content.Context;

import jp.evvetro.android.config.AppConfig;
import jp.evvetro.android.json.JsonParser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppConfigSharedPreferencesTest {

    private static void save(Context context, String response) throws Exception {
        AppConfig config = new AppConfig(JsonParser.instance.toFlatMap(new JSONObject(response)));
        AppConfigSharedPreferences.INSTANCE.saveAppConfigData(context, config);
    }

    /**
     * The server's app config as the SDK keeps it: valid values are stored (a short S3 interval
     * raised to 900 s), out-of-range and unparsable values keep what was stored, and "null"
     * removes the key so its default applies again.
     */
    @Test
    public void serverValuesKeptByTheirRules() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        save(context, "{\"status_code\":\"2000\",\"config\":{\"s3_list_update_interval\":\"300\","
                + "\"stop\":\"true\",\"permission_request_interval\":\"-5\",\"ppm2_location\":\"false\"}}");
        assertEquals(2000, AppConfigSharedPreferences.getStatusCode(context));
        assertEquals(900_000L, AppConfigSharedPreferences.getS3ListUpdateInterval(context));
        assertTrue(AppConfigSharedPreferences.INSTANCE.isStop(context));
        assertEquals(2_592_000_000L, AppConfigSharedPreferences.getPermissionRequestInterval(context));
        assertFalse(AppConfigSharedPreferences.isPpm2Location(context));

        save(context, "{\"status_code\":\"2000\",\"s3_list_update_interval\":\"30\",\"stop\":\"null\","
                + "\"ppm2_location\":\"TRUE\"}");
        assertEquals(900_000L, AppConfigSharedPreferences.getS3ListUpdateInterval(context));
        assertFalse(AppConfigSharedPreferences.INSTANCE.isStop(context));
        assertFalse(AppConfigSharedPreferences.isPpm2Location(context));
    }
}
