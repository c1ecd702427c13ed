/*
 * Records one received beacon reading: its RSSI as an int, its UUID, and the sender's MAC address.
 */
package jp.evvetro.android.entity;

public final class BeaconSignal extends BaseEntity {

    private static final long serialVersionUID = -4122945524397081980L;

    public static final Companion Companion = new Companion();

    public static final class Companion {

        private Companion() {
        }

    }

    // RSSI
    private int rssi;
    // UUID
    private String uuid;
    /**
     * Starts empty, unlike uuid, which has no initial value and stays null until setUuid runs, so
     * readers of getUuid must allow for null.
     */
    private String macAddress = "";

    /**
     * @return the RSSI
     */
    public final int getRssi() {
        return rssi;
    }

    public final void setRssi(int r) {
        this.rssi = r;
    }

    /**
     * @return the UUID
     */
    public final String getUuid() {
        return uuid;
    }

    public final void setUuid(String u) {
        this.uuid = u;
    }

    public final void setMacAddress(String s) {
        this.macAddress = s;
    }

    /**
     * @return the macAddress String
     */
    public final String getMacAddress() {
        return macAddress;
    }

}
