package jp.evvetro.android.entity;

/**
 * EndpointEntity
 */
public final class EndpointEntity extends BaseEntity {

//<editor-fold desc="body">

    private String path = "";

    /**
     * host, path and port start empty and are stored separately.
     */
    private String host = "";

    /**
     * port is a string, so no numeric range check is applied.
     */
    private String port = "";

//</editor-fold>

//<editor-fold desc="getter/setter">

    public final void setPath(String str) {
        this.path = str;
    }

    public final String getPath() {
        return this.path;
    }

    public final void setHost(String str) {
        this.host = str;
    }

    public final String getHost() {
        return this.host;
    }

    public final void setPort(String str) {
        this.port = str;
    }

//</editor-fold>

}
