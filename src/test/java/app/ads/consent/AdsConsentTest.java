package app.ads.consent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.google.ads.consent.ConsentInformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdsConsentTest {

    @Test
    public void bannerIsBuiltOnce() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        FrameLayout adContainer = new FrameLayout(activity);
        BannerAdController controller = new BannerAdController();

        controller.loadBanner(activity, adContainer);
        controller.loadBanner(activity, adContainer);

        assertEquals(1, adContainer.getChildCount());
        assertEquals(controller.getAdView(), adContainer.getChildAt(0));
    }

    @Test
    public void withoutConsentOrConfigServersTheDefaultsHold() throws Exception {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        // As the camera screen asks for consent and the start fetches the remote config.
        ConsentInformation info = ConsentInformation.getInstance(activity);
        info.requestConsentInfoUpdate(new String[]{"pub-0000000000000000"},
                new ConsentUpdateListener(new ConsentFormHelper(), info, activity));
        RemoteConfigHolder holder = RemoteConfigHolder.INSTANCE;
        holder.getRemoteConfig().fetch().addOnCompleteListener(new ConfigFetchListener(holder));
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(ShadowDialog.getLatestDialog());
        int versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        assertTrue(holder.getRemoteConfig().getLong("force_update_version") < versionCode);
    }
}
