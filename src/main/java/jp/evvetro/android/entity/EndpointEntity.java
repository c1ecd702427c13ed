/*
 * Holds an endpoint's path, host and port as strings, each starting empty, on top of the
 * BaseEntity fields.
 */
package jp.evvetro.android.entity;

/**
 * EndpointEntity
 */
public final class EndpointEntity extends BaseEntity {

//<editor-fold desc="body">

    private String path = "";

    private String host = "";

    /**
     * Port is kept as a string, so no parsing or range check happens here.
     */
    private String port = "";

//</editor-fold>

//<editor-fold desc="getter/setter">

    public final void setPath(String path) {
        this.path = path;
    }

    public final String getPath() {
        return this.path;
    }

    public final void setHost(String host) {
        this.host = host;
    }

    public final String getHost() {
        return this.host;
    }

    public final void setPort(String port) {
        this.port = port;
    }

//</editor-fold>

}
