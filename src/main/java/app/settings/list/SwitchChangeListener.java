/*
 * Checked-state listener for switches that ignores every change.
 */
package app.settings.list;

import android.widget.CompoundButton;

public class SwitchChangeListener implements CompoundButton.OnCheckedChangeListener {

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
    }

}
