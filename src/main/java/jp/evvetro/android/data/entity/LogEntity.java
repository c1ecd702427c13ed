package jp.evvetro.android.data.entity;

/**
 * A stored log row that can be read back for sending: the send-log rows ({@code TextEntity}) and
 * the error-log rows ({@code LogDataEntity}) that ErrorLogDao collects. Callers use it only as the
 * element type of such lists.
 */
public interface LogEntity {
}
