/*
 * Mutable upload status record with a numeric status, a message and a timestamp. Until a setter
 * runs, these read as 0, null and 0.
 */
package jp.evvetro.android.log;

public final class UploadState {
    private int status;
    private String message;
    private long timestamp;

    public final long getTimestamp() {
        return this.timestamp;
    }

    public final String getMessage() {
        return this.message;
    }

    public final int getStatus() {
        return this.status;
    }

    public final void setStatus(int status) {
        this.status = status;
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public final void setMessage(String message) {
        this.message = message;
    }
}
