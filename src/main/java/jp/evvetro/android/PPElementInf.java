package jp.evvetro.android;

/**
 * A detected element (a Wi-Fi access point, for one) as a tag refers to it through
 * {@link PPTagInf#getElement()}.
 */
public interface PPElementInf {

    /** The element's ID, for example the BSSID of a Wi-Fi. */
    String getId();

    /** The kind of element, for example "wifi". */
    String getKind();
}
