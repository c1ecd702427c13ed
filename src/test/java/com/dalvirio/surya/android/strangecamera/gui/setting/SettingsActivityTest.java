package com.dalvirio.surya.android.strangecamera.gui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvirio.surya.android.strangecamera.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.settings.list.SettingItem;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private SettingsActivity activity;
    private ListView list;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        list = activity.findViewById(android.R.id.list);
        shadowOf(list).populateItems();
    }

    private int position(int titleRes) {
        String title = activity.getString(titleRes);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((SettingItem) list.getAdapter().getItem(i)).title)) return i;
        }
        throw new AssertionError("no row " + title);
    }

    private Intent chooserTargetOfClick(int titleRes) {
        shadowOf(list).performItemClick(position(titleRes));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The list shows its rows, the version row with the app's version name. */
    @Test
    public void showsRows() {
        assertEquals(13, list.getAdapter().getCount());
        View versionRow = list.getChildAt(position(R.string.setting_app_ver));
        assertEquals("1.0", ((TextView) versionRow.findViewById(R.id.rightDetailTextView)).getText().toString());
    }

    @Test
    public void shareAndFeedbackRowsHandOnToOtherApps() {
        Intent share = chooserTargetOfClick(R.string.setting_share_to_friends);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.msg_share_to_friends), share.getStringExtra(Intent.EXTRA_TEXT));

        Intent mail = chooserTargetOfClick(R.string.setting_feedback1);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@mail.example", mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("app_version : 1.0"));
    }

    @Test
    public void licenceRowOpensItsPage() {
        shadowOf(list).performItemClick(position(R.string.setting_osl1));
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = (WebView) activity.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
        assertEquals("file:///android_asset/library_notices.html", shadowOf(page).getLastLoadedUrl());
    }

    /** The consent row opens the consent form; the status chosen there shows on the row. */
    @Test
    public void consentRowShowsTheChosenStatus() {
        shadowOf(list).performItemClick(position(R.string.setting_consent));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(list).populateItems();
        View consentRow = list.getChildAt(position(R.string.setting_consent));
        assertEquals("Non-personalized", ((TextView) consentRow.findViewById(R.id.rightDetailTextView)).getText().toString());
    }
}
