package app.ads.consent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.dalvirio.surya.android.strangecamera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExitAdDialogTest {

    private static Dialog show(FragmentActivity activity) {
        // As ActivityCamera does on Back.
        activity.getSupportFragmentManager().beginTransaction().add(new ExitAdDialog(), "exitad").commitAllowingStateLoss();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void cancelStaysAndFinishLeaves() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);

        Dialog dialog = show(activity);
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.button_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("exitad"));
        assertFalse(activity.isFinishing());

        show(activity).findViewById(R.id.button_finish).performClick();
        assertTrue(activity.isFinishing());
    }
}
