/*
 * Completion handler for a remote config fetch: on success it activates the fetched values on the
 * shared config from RemoteConfigHolder, on failure it only logs, so the values already active
 * stay in use.
 */
package app.ads.consent;

import app.ui.dialog.DebugLog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class ConfigFetchListener implements OnCompleteListener<Void> {
    public final RemoteConfigHolder remoteConfigHolder;

    public ConfigFetchListener(RemoteConfigHolder remoteConfigHolder) {
        this.remoteConfigHolder = remoteConfigHolder;
    }

    @Override
    public void onComplete(Task<Void> task) {
        if (task.isSuccessful()) {
            DebugLog.debug("fetch success");
            FirebaseRemoteConfig remoteConfig = this.remoteConfigHolder.getRemoteConfig();
            remoteConfig.activate();
        } else {
            DebugLog.debug("fetch failed");
        }
    }
}
