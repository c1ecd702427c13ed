package jp.evvetro.android.ble.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Advertisement records as the Bluetooth stack hands them to the scan callbacks (62 bytes, zero padded). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScanRecordUtilTest {

    /** Flags, then Apple's iBeacon structure: 0x4C00, 0x02 0x15, UUID, major, minor, power. */
    public static byte[] iBeaconRecord(String uuidHex, int major, int minor) {
        byte[] record = new byte[62];
        byte[] head = {0x02, 0x01, 0x06, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        for (int i = 0; i < 16; i++) {
            record[9 + i] = (byte) Integer.parseInt(uuidHex.substring(i * 2, i * 2 + 2), 16);
        }
        record[25] = (byte) (major >> 8);
        record[26] = (byte) major;
        record[27] = (byte) (minor >> 8);
        record[28] = (byte) minor;
        record[29] = (byte) 0xc5;
        return record;
    }

    /** Flags, the Battery Service UUID 0x180F, then its service data: the 20 bytes given in hex. */
    public static byte[] ppBeaconRecord(String serviceDataHex) {
        byte[] record = new byte[62];
        byte[] head = {0x02, 0x01, 0x06, 0x03, 0x03, 0x0f, 0x18, 0x17, 0x16, 0x0f, 0x18};
        System.arraycopy(head, 0, record, 0, head.length);
        for (int i = 0; i < 20; i++) {
            record[11 + i] = (byte) Integer.parseInt(serviceDataHex.substring(i * 2, i * 2 + 2), 16);
        }
        return record;
    }

    @Test
    public void iBeaconRecordGivesUuidMajorMinorInTheBeaconListsForm() {
        byte[] record = iBeaconRecord("e2c56db5dffb48d2b060d0f5a71096e0", 258, 65535);
        assertEquals(Arrays.asList("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", "258", "65535"),
                ScanRecordUtil.INSTANCE.parseIBeaconValues(record));
    }

    @Test
    public void otherRecordsGiveNoIBeaconAndAPpBeaconIsKeyedByItsServiceData() {
        byte[] pp = ppBeaconRecord("a0a1a2a3a4a5a6a7a8a9aaabacadaeafb0b1b2b3");
        assertTrue(ScanRecordUtil.INSTANCE.parseIBeaconValues(pp).isEmpty());
        assertEquals("A0A1A2A3A4A5A6A7A8A9AAABACADAEAFB0B1B2B3", ScanRecordUtil.INSTANCE.getBeaconKey(pp));

        // Another company's manufacturer data with the same length is no iBeacon either.
        byte[] other = iBeaconRecord("e2c56db5dffb48d2b060d0f5a71096e0", 1, 2);
        other[5] = 0x59;
        assertTrue(ScanRecordUtil.INSTANCE.parseIBeaconValues(other).isEmpty());
    }
}
