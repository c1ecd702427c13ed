/*
 * Lists the four session kinds with the integer codes used when sessions are stored, and converts
 * a stored code back to a kind.
 */
package jp.evvetro.android.session;

/**
 * SessionType
 * セッションの種類を定義する。
 */
public enum SessionType {
    IBEACON(1),
    PPBEACON(2),
    GEOAREA(11),
    WIFI(21);

    /**
     * Stored as the interval value of a persisted session, so existing codes must not change.
     */
    private final int code;

    SessionType(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }

    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {

        }

        /**
         * Returns null for any code other than 1, 2, 11 or 21; SessionDefaultDataSource skips such
         * records.
         */
        public final SessionType fromCode(int code) {
            switch (code) {
                case 1  : {
                    return SessionType.IBEACON;
                }
                case 2  : {
                    return SessionType.PPBEACON;
                }
                case 11 : {
                    return SessionType.GEOAREA;
                }
                case 21 : {
                    return SessionType.WIFI;
                }
                default : {
                    return null;
                }
            }
        }
    }
}
