/*
 * Builds the query for an action log row. The constructor stores the content and detection fields
 * and, only when started is true, creates a new Uri.Builder and calls appendDefaultParams. The
 * same flag switches the type name between call_notification and ibeacon_act. appendParams adds
 * the app id, action and content id every time, adds each remaining field only when it is
 * non-null, and then logs the built URL at debug level.
 */
package jp.evvetro.android.log;

import android.content.Context;
import android.net.Uri;

import jp.evvetro.android.util.Logger;
import kotlin.jvm.internal.DefaultConstructorMarker;
import common.util.text.log.LogHelper;

public final class ActionLogEntity extends QueryBuilder {
    public static final Companion Companion = new Companion(null);
    private final String actionType;
    private final String contentId;
    private final String detectId;
    private final String detectKind;
    private final String detectTagId;
    private final String message;
    private final String pushType;
    private boolean started;
    private final String title;

    public ActionLogEntity(Context context, String contentId, String title, String message, String actionType, boolean started, String pushType, String detectKind, String detectTagId, String detectId) {
        super(context);
        this.contentId = contentId;
        this.title = title;
        this.message = message;
        this.actionType = actionType;
        this.pushType = pushType;
        this.detectKind = detectKind;
        this.detectTagId = detectTagId;
        this.detectId = detectId;
        // When started is false, no builder is created here and started keeps its default of
        // false. The flag is assigned before appendDefaultParams, so any call to getTypeName from
        // there already sees call_notification.
        if (started) {
            this.started = started;
            setUriBuilder(new Uri.Builder());
            appendDefaultParams();
        }
    }

    @Override
    public String getTypeName() {
        if (this.started) {
            return "call_notification";
        }
        return "ibeacon_act";
    }

    @Override
    public void appendParams() {
        getUriBuilder().appendQueryParameter("cp_tccm", getAppId());
        getUriBuilder().appendQueryParameter("cp_act", this.actionType);
        getUriBuilder().appendQueryParameter("cp_nid", this.contentId);
        // Optional fields are left out of the query rather than sent empty. For example, a null
        // title and message leave no cp_title or cp_msg key.
        String title = this.title;
        if (title != null) {
            getUriBuilder().appendQueryParameter("cp_title", title);
        }
        String message = this.message;
        if (message != null) {
            getUriBuilder().appendQueryParameter("cp_msg", message);
        }
        String pushType = this.pushType;
        if (pushType != null) {
            getUriBuilder().appendQueryParameter("cp_push_type", pushType);
        }
        String detectKind = this.detectKind;
        if (detectKind != null) {
            getUriBuilder().appendQueryParameter("detect_kind", detectKind);
        }
        String detectTagId = this.detectTagId;
        if (detectTagId != null) {
            getUriBuilder().appendQueryParameter("detect_tag_id", detectTagId);
        }
        String detectId = this.detectId;
        if (detectId != null) {
            getUriBuilder().appendQueryParameter("detect_id", detectId);
        }
        // Building the URI here only feeds the debug log; the builder keeps its parameters.
        Logger logger = Logger.instance;
        StringBuilder sb = LogHelper.newStringBuilder("[PPActionLogEntity][build] urlStr : ");
        sb.append(getUriBuilder().build().toString());
        logger.logDebug(sb.toString());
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
