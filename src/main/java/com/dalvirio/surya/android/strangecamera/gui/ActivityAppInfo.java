/*
 * Shows an app information screen as a plain ListView of title and subtitle rows built from string
 * resources. setupList fills a fixed list of InfoItem rows and hands them to InfoAdapter.
 * InfoAdapter disables rows marked not clickable and binds titles into a two-line layout. A click
 * listener switches on the row's title resource. Depending on the row it opens a store search,
 * shares or emails through EmailSender, or calls openWebPage. openWebPage swaps a WebViewFragment
 * over the whole content area and puts it on the back stack. The action bar home button goes back,
 * which leaves that page again.
 */
package com.dalvirio.surya.android.strangecamera.gui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvirio.surya.android.util.EmailSender;
import com.dalvirio.surya.android.util.VersionHelper;
import com.dalvirio.surya.android.util.fragment.WebViewFragment;
import com.dalvirio.surya.android.strangecamera.R;
import com.dalvirio.surya.android.strangecamera.StrangeCamera;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ActivityAppInfo extends ActionBarActivity {

    private static final String SCREEN_NAME = "AppInfo Screen";

    /* -- Lifecycle -- */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Records a screen view before the UI is built, once per onCreate, so a recreated activity
        // counts again.
        super.onCreate(savedInstanceState);

        // Google Analytics
        StrangeCamera.trackScreen(this, SCREEN_NAME);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setSubtitle(R.string.action_appinfo);

        // The ListView itself is the whole content view. openWebPage can therefore cover it by
        // replacing android.R.id.content.
        ListView list = new ListView(this);
        setContentView(list);

        setupList(list);
    }

    /* -- Lifecycle end -- */

    private void setupList(ListView list) {

        // Final so the anonymous click listener can read it. Insertion order fixes each row's
        // position, and onItemClick maps positions back through this list.
        final ArrayList<InfoItem> items = new ArrayList<InfoItem>();

        // A subtitle id of -1 means the row gets an empty subtitle instead of a string resource.
        items.add(new InfoItem(R.string.setting_share_to_friends, -1, true));

        items.add(new InfoItem(R.string.setting_feedback1, R.string.setting_feedback2, true));
        items.add(new InfoItem(R.string.setting_applist1, R.string.setting_applist2, true));

        items.add(new InfoItem(R.string.setting_osl1, R.string.setting_osl2, true));

        items.add(new InfoItem(R.string.setting_creative1, R.string.setting_creative2, true));

        items.add(new InfoItem(R.string.setting_privacy_policy, -1, true));
        // Not clickable, so the adapter disables the row. Its subtitle is replaced by the version
        // name inside InfoItem.
        items.add(new InfoItem(R.string.setting_app_ver, -1, false));
        items.add(new InfoItem(R.string.setting_developer1, R.string.setting_developer2, true));

        items.add(new InfoItem(R.string.setting_copyright1, R.string.setting_copyright2, false));

        InfoAdapter adapter = new InfoAdapter(
                this, android.R.layout.simple_list_item_2, items);
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                InfoItem item = items.get(position);
                switch (item.titleResId) {
                    case R.string.setting_applist1:
                        // startActivity throws ActivityNotFoundException when no installed app
                        // handles the market scheme. The catch keeps the screen open instead of
                        // crashing.
                        try {
                            // Google PLAY
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://search?q=pub:Sample%20Studio")));
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                            // DO nothing.
                        }
                        break;
                    case R.string.setting_creative1:
                        openWebPage("file:///android_asset/creative_licences.html");
                        break;
                    case R.string.setting_developer1:
                        String mdpiLink = "http://203.0.113.10/";
                        // Locale.equals compares language and country. Only a ja_JP default picks
                        // the Japanese page; a plain "ja" locale gets the default page.
                        if (Locale.getDefault().equals(Locale.JAPAN)) {
                            mdpiLink = "http://203.0.113.10/index_jp.html";
                        }
                        openWebPage(mdpiLink);
                        break;
                    case R.string.setting_feedback1:
                        String version = VersionHelper.getVersionName(ActivityAppInfo.this);
                        String model = android.os.Build.MODEL;
                        // For version "1.0" on model "X1" the body reads
                        // "\napp_version:1.0\ndevice_name:X1\n". The leading newline leaves a
                        // first blank line.
                        String message = "\napp_version:" + version + "\ndevice_name:"
                                + model + "\n";
                        EmailSender.sendEmail(ActivityAppInfo.this, "support@studio.example",
                                "about " + getString(R.string.app_name),
                                message, getString(R.string.msg_choose_client));
                        break;
                    case R.string.setting_osl1:
                        openWebPage("file:///android_asset/library_notices.html");
                        break;
                    case R.string.setting_privacy_policy:
                        openWebPage("http://203.0.113.10/homepage/privacypolicy.html");
                        break;
                    case R.string.setting_share_to_friends:
                        String subject = getString(R.string.app_name);
                        String text = getString(R.string.msg_share_to_friends);
                        EmailSender.share(ActivityAppInfo.this, subject, text,
                                getString(R.string.msg_choose_client));
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Replaces whatever fills android.R.id.content, initially the ListView, with a WebViewFragment
     * for the given URL. The transaction goes on the back stack, so Back or the home button
     * returns to the list.
     */
    private void openWebPage(String url) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        int containerId = android.R.id.content;
        transaction.replace(containerId, WebViewFragment.newInstance(url));
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /* -- Menu -- */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home is handled here and reports true. Every other item is left to the superclass, and
        // its answer is returned.
        boolean ret = true;
        switch (item.getItemId()) {
            // onBackPressed first pops a web page fragment if one is on the back stack. Otherwise
            // it finishes the activity.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /* -- Menu end -- */

    /**
     * AppInfoのためのArrayAdapter
     *
     */
    private class InfoAdapter extends ArrayAdapter<InfoItem> {

        /**
         * Taken from the context once in the constructor and reused for every inflated row.
         */
        private LayoutInflater inflater;

        public InfoAdapter(Context context, int layoutId, List<InfoItem> objects) {
            super(context, layoutId, objects);
            this.inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Returning false for non-clickable rows makes ListView treat them as disabled, so
         * onItemClick is not delivered for them.
         */
        @Override
        public boolean isEnabled(int position) {
            InfoItem item = getItem(position);
            return item.clickable;
        }

        /**
         * Reuses convertView when the list offers one and inflates a new row only when it is null.
         * Both texts are always set, so a recycled row never keeps the previous row's strings.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            InfoItem row = getItem(position);

            View view;
            if (convertView == null) {
                view = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);

            } else {
                view = convertView;
            }
            final TextView text1 = (TextView) view.findViewById(android.R.id.text1);
            final TextView text2 = (TextView) view.findViewById(android.R.id.text2);

            text1.setText(row.title);
            text2.setText(row.subtitle);

            return view;
        }
    }

    /**
     * Non-static inner class, so its constructor can call the activity's getString and pass the
     * activity to VersionHelper.
     */
    private class InfoItem {
        int titleResId;
        String title;
        String subtitle;
        boolean clickable;

        public InfoItem(int mainTextRid, int subTextRid, boolean clickable) {
            titleResId = mainTextRid;
            // -1 is the sentinel for "no string" and resolves to an empty string instead of a
            // resource lookup.
            this.title = (mainTextRid == -1) ? "" : getString(mainTextRid);
            this.subtitle = (subTextRid == -1) ? "" : getString(subTextRid);
            // The version row ignores its given subtitle id and shows the runtime version name
            // instead.
            if (mainTextRid == R.string.setting_app_ver) {
                this.subtitle = VersionHelper.getVersionName(ActivityAppInfo.this);
            }
            this.clickable = clickable;
        }
    }
}
