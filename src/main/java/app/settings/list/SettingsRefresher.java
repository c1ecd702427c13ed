/*
 * Consent form callback that reloads the settings fragment's items and then tells its list adapter
 * to redraw; the list's adapter must be a SettingsAdapter or the cast throws.
 */
package app.settings.list;

import app.ads.consent.ConsentFormHelper;

import com.dalvirio.surya.android.strangecamera.gui.setting.SettingsActivityFragment;

public class SettingsRefresher implements ConsentFormHelper.ConsentFormCallback {

    public final SettingsActivityFragment fragment;

    public SettingsRefresher(final SettingsActivityFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void refreshSettings() {
        fragment.reloadItems();
        ((SettingsAdapter) fragment.getListView().getAdapter()).notifyDataSetChanged();
    }
}
