/*
 * Query for a notification click. It is always typed call_notification and carries a fixed cp_act
 * of CLICK_APP plus the app id and the given content id.
 */
package jp.evvetro.android.log;

import android.content.Context;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class CallNotificationLogEntity extends QueryBuilder {
    public static final Companion Companion = new Companion(null);
    private final String contentId;

    public CallNotificationLogEntity(Context context, String contentId) {
        super(context);
        this.contentId = contentId;
    }

    @Override
    public String getTypeName() {
        return "call_notification";
    }

    @Override
    public void appendParams() {
        // Unlike ActionLogEntity, nothing here is optional, so contentId is passed without a null
        // check.
        getUriBuilder().appendQueryParameter("cp_tccm", getAppId());
        getUriBuilder().appendQueryParameter("cp_act", "CLICK_APP");
        getUriBuilder().appendQueryParameter("cp_nid", this.contentId);
    }

    public final String getContentId() {
        return this.contentId;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
