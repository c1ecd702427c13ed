/*
 * Hands out one remote config, created lazily and shared through INSTANCE. The first
 * getRemoteConfig call also starts loading defaults from an XML resource without waiting, so
 * values read at once may lack them.
 */
package app.ads.consent;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.dalvirio.surya.android.strangecamera.R;

public class RemoteConfigHolder {
    public static final RemoteConfigHolder INSTANCE = new RemoteConfigHolder();

    public FirebaseRemoteConfig remoteConfig = null;

    public final FirebaseRemoteConfig getRemoteConfig() {
        if (this.remoteConfig == null) {
            FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
            this.remoteConfig = remoteConfig;
            this.remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        }
        return remoteConfig;
    }
}
