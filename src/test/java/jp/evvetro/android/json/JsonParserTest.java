package jp.evvetro.android.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JsonParserTest {

    /** Nested objects land at the top level under their own keys; arrays and numbers stay text. */
    @Test
    public void flattensNestedObjects() throws Exception {
        JSONObject json = new JSONObject(
                "{\"status_code\":2000,\"credentials\":{\"access_key_id\":\"AK\",\"inner\":{\"expiration\":\"2030\"}},\"ids\":[1,2]}");

        HashMap<String, String> map = JsonParser.instance.toFlatMap(json);

        assertEquals("2000", map.get("status_code"));
        assertEquals("AK", map.get("access_key_id"));
        assertEquals("2030", map.get("expiration"));
        assertEquals("[1,2]", map.get("ids"));
        assertFalse(map.containsKey("credentials"));
        assertEquals(4, map.size());
    }
}
