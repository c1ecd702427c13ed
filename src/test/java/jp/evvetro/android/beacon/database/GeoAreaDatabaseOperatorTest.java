package jp.evvetro.android.beacon.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.location.Location;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.evvetro.android.SdkTestServer;
import jp.evvetro.android.entity.BeaconSignal;
import jp.evvetro.android.entity.ZoneEntity;
import jp.evvetro.android.entity.ZonePoint;

// A plain Application: the data layer needs only a Context.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GeoAreaDatabaseOperatorTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        SdkTestServer.forgetSdkSingletons();
        context = RuntimeEnvironment.getApplication();
        // Two circle areas about 400 km apart, as the geo-area list delivers them.
        assertTrue(GeoAreaDatabaseOperator.INSTANCE.registerGeoAreaData(context,
                Arrays.asList(area(1, "Tokyo", 35.681236, 139.767125, "t-1", "Station"),
                        area(2, "Osaka", 34.702485, 135.495951, "t-2", "Umeda"))));
    }

    @After
    public void tearDown() throws Exception {
        SdkTestServer.forgetSdkSingletons();
    }

    @Test
    public void storedAreasAreFoundNearALocationWithTheirTagsAndPoints() {
        Location here = new Location("test");
        here.setLatitude(35.70);
        here.setLongitude(139.75);
        List<ZoneEntity> near = GeoAreaDatabaseOperator.INSTANCE.getGeoAreaRecordsNear(context, here);
        assertEquals(1, near.size());
        ZoneEntity tokyo = near.get(0);
        assertEquals(1, tokyo.getCode());
        assertEquals("Tokyo", tokyo.getLabel());
        ZonePoint point = tokyo.getPoints().get(0);
        assertEquals(35.681236, point.getLatitude(), 1e-9);
        assertEquals(139.767125, point.getLongitude(), 1e-9);
        assertEquals(500, point.getSequence());
        assertEquals("t-1", tokyo.getBeacons().get(0).getUuid());
        assertEquals("Station", tokyo.getBeacons().get(0).getMacAddress());

        // Without a location every circle area comes back.
        assertEquals(2, GeoAreaDatabaseOperator.INSTANCE.getGeoAreaRecordsNear(context, null).size());

        ZoneEntity osaka = GeoAreaDatabaseOperator.INSTANCE.getGeoAreaRecord(context, 2);
        assertNotNull(osaka);
        assertEquals("Umeda", osaka.getBeacons().get(0).getMacAddress());
        assertEquals(34.702485, osaka.getPoints().get(0).getLatitude(), 1e-9);
        assertTrue(GeoAreaDatabaseOperator.INSTANCE.hasGeoArea(context, 2));
    }

    @Test
    public void isDataReadyEmptiesAllThreeTables() {
        assertEquals(Arrays.asList(1, 2), GeoAreaDatabaseOperator.INSTANCE.getGeoAreaIds(context));
        assertTrue(GeoAreaDatabaseOperator.INSTANCE.isDataReady(context));
        assertEquals(Collections.emptyList(), GeoAreaDatabaseOperator.INSTANCE.getGeoAreaIds(context));
        assertEquals(0, GeoAreaDatabaseOperator.INSTANCE.getGeoAreaRecordsNear(context, null).size());
        assertTrue(GeoAreaDatabaseOperator.INSTANCE.hasAnyGeoAreaData(context));
    }

    private static ZoneEntity area(int id, String name, double lat, double lon, String tagId, String tagName) {
        ZoneEntity area = new ZoneEntity();
        area.setCode(id);
        area.setLabel(name);
        // South-west and north-east corners of the outline.
        area.setLatitude(lat - 0.01);
        area.setLongitude(lon - 0.01);
        area.setRadius(lat + 0.01);
        area.setAltitude(lon + 0.01);
        area.setMinRssi(1);
        area.setMaxRssi(0);
        BeaconSignal tag = new BeaconSignal();
        tag.setRssi(id);
        tag.setUuid(tagId);
        tag.setMacAddress(tagName);
        ZonePoint point = new ZonePoint();
        point.setPointId(id);
        point.setFloor(1);
        point.setLatitude(lat);
        point.setLongitude(lon);
        point.setSequence(500);
        area.setBeacons(Collections.singletonList(tag));
        area.setPoints(Collections.singletonList(point));
        return area;
    }
}
