/*
 * Builds and handles the app's settings list. reloadItems fills the rows list, and the adapter
 * that draws the screen gets the same list. onListItemClick then looks up the tapped row by
 * position and switches on its item id to share, send feedback mail, open a store page, show a web
 * page or load the consent form. Several rows appear only when the build is not premium, so
 * positions can shift, but ids stay fixed.
 */
package com.dalvirio.surya.android.strangecamera.gui.setting;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import app.ads.consent.ConsentFormHelper;
import app.settings.list.SettingItem;
import app.settings.list.SettingsAdapter;
import app.settings.list.SettingsRefresher;

import com.dalvirio.surya.android.common.ShareUtils;
import com.dalvirio.surya.android.common.VersionUtils;
import com.dalvirio.surya.android.common.web.WebPageFragment;
import com.dalvirio.surya.android.strangecamera.DebugFlags;
import com.dalvirio.surya.android.strangecamera.R;
import com.dalvirio.surya.android.strangecamera.util.DeviceInfoUtils;
import com.google.ads.consent.ConsentInformation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SettingsActivityFragment extends ListFragment
    implements SettingsAdapter.RowCallback {

  /**
   * Stays null until reloadItems runs, so clicks before the first load would fail. Each reload
   * replaces it together with the adapter.
   */
  private List<SettingItem> rows = null;

  @Override
  public View onCreateView(LayoutInflater inflater , ViewGroup container , Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_settings, container, false);
    return v;
  }

  /**
   * Items are loaded here because getListView only works once the fragment's view exists.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    reloadItems();
  }

  /**
   * Can be called again to refresh the detail texts. It rebuilds every row and sets a new adapter
   * instead of changing the old one.
   */
  public void reloadItems() {
    rows = new ArrayList<SettingItem>();
    SettingItem r;

    r = new SettingItem(SettingItem.ItemType.Section);
    // The title is only two line breaks, so this section header shows no text.
    r.title = "\n\n";
    rows.add(r);

    if (!DebugFlags.isPremium) {
      // The second argument is the item id that onListItemClick switches on. Ids 1 to 8 each map
      // to one case.
      r = new SettingItem(SettingItem.ItemType.Button, 1);
      r.title = getString(R.string.setting_share_to_friends);
      rows.add(r);
    }

    if (!DebugFlags.isPremium) {
      r = new SettingItem(SettingItem.ItemType.Button, 3);
      r.title = getString(R.string.setting_applist1);
      rows.add(r);
    }

    if (!DebugFlags.isPremium) {
      r = new SettingItem(SettingItem.ItemType.Section);
      r.title = getString(R.string.setting_contact);
      rows.add(r);
    }

    if (!DebugFlags.isPremium) {
      r = new SettingItem(SettingItem.ItemType.Button, 2);
      r.title = getString(R.string.setting_feedback1);
      rows.add(r);
    }

    r = new SettingItem(SettingItem.ItemType.Section);
    r.title = getString(R.string.setting_appinfo);
    rows.add(r);

    r = new SettingItem(SettingItem.ItemType.Label);
    r.title = getString(R.string.setting_app_ver);
    r.detail = VersionUtils.getVersion(getContext());
    rows.add(r);

    if (!DebugFlags.isPremium) {
      r = new SettingItem(SettingItem.ItemType.Button, 4);
      r.title = getString(R.string.setting_osl1);
      rows.add(r);
    }

    r = new SettingItem(SettingItem.ItemType.Button, 5);
    r.title = getString(R.string.setting_tos);
    rows.add(r);

    r = new SettingItem(SettingItem.ItemType.Button, 6);
    r.title = getString(R.string.setting_privacy_policy);
    rows.add(r);

    r = new SettingItem(SettingItem.ItemType.Button, 8);
    r.title = getString(R.string.setting_consent);
    // Uses the consent status's ordinal as the index into the string array. The array must list
    // one label per status in enum order, or the lookup goes out of range.
    r.detail = getResources().getStringArray(R.array.consent_status)[ConsentInformation.getInstance(getContext()).getConsentStatus().ordinal()];
    rows.add(r);

    r = new SettingItem(SettingItem.ItemType.Button, 7);
    r.title = getString(R.string.setting_developer1);
    r.detail = getString(R.string.setting_developer2);
    rows.add(r);

    r = new SettingItem(SettingItem.ItemType.Section);
    r.title = DeviceInfoUtils.getDeviceInfo();
    rows.add(r);

    SettingsAdapter adapter = new SettingsAdapter(getActivity(), rows, this);
    setListAdapter(adapter);
    // Passing null removes the list's separator lines.
    getListView().setDivider(null);
  }

  @Override
  public void onValueChanged(int id, boolean value) {

  }

  /**
   * No row is a toggle, so any id asked about here is rejected.
   */
  @Override
  public boolean isValueEnabled(int id) {
    throw new IllegalArgumentException("unknown id:" + id);
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);

    // Works only because the adapter was built from this same list, so list positions and rows
    // line up.
    SettingItem r = rows.get(position);
    switch (r.itemId) {
      case 1:
        ShareUtils.sendText(getActivity(),
            getString(R.string.app_name),
            getString(R.string.msg_share_to_friends),
            getString(R.string.msg_choose_client));
        break;

      case 2:
        // For example, on API level 30 this adds the line "OS : Android-30" after the mail body
        // text.
        StringBuilder body = new StringBuilder(getString(R.string.mail_body))
            .append("app_version : ").append(VersionUtils.getVersion(getContext())).append("\n")
            .append("OS : Android-").append(Build.VERSION.SDK_INT).append("\n")
            .append("device : ").append(Build.MODEL).append("\n");

        ShareUtils.sendEmail(
            getActivity(),
            "feedback@mail.example",
            getString(R.string.mail_subject),
            body.toString(),
            getString(R.string.msg_choose_client));
        break;

      case 3:
        try {
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID")));
        } catch (ActivityNotFoundException e) {
          e.printStackTrace();
        }
        break;

      case 4:
        openWebPage("file:///android_asset/library_notices.html");
        break;

      case 5:
        openWebPage("file:///android_asset/tos.html");
        break;

      case 6:
        openWebPage("https://app.example/homepage/privacypolicy.html");
        break;

      case 7:
        // Only an exact match with Japanese language and Japan country picks the Japanese page. A
        // plain "ja" locale gets the default page.
        openWebPage(Locale.getDefault().equals(Locale.JAPAN) ? "https://app.example/index_jp.html" : "https://app.example/");
        break;

      case 8:
        // The row shows the chosen status once the form closes.
        new ConsentFormHelper().loadConsentForm(getActivity(), new SettingsRefresher(this));
        break;
    }
  }

  /**
   * Puts the page over the activity's content root and adds the change to the back stack, so Back
   * returns to the settings list. Committing while allowing state loss avoids an exception after
   * the state is saved, but the change may be lost if the activity is recreated.
   */
  private void openWebPage(String url) {
    FragmentTransaction ft = getFragmentManager().beginTransaction();
    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    ft.replace(android.R.id.content, WebPageFragment.newInstance(url));
    ft.addToBackStack(null);
    ft.commitAllowingStateLoss();
  }
}
