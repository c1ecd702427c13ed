/*
 * Dialog button callback that opens the app registered for a geo URI built from the stored point,
 * and only on the negative button; the positive and neutral buttons do nothing.
 */
package app.gallery.view;

import app.ui.dialog.MessageDialogFragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;

import java.util.Objects;

public class MapLocationAction implements MessageDialogFragment.ButtonCallback {

    public final PhotoViewerFragment owner;
    public final PointF point;

    public MapLocationAction(final PhotoViewerFragment owner, final PointF point) {
        this.owner = owner;
        this.point = point;
    }

    @Override
    public void onNegative() {

        // point.x goes first and point.y second, so a point of (35.5, 139.25) becomes
        // geo:35.5,139.25 in float string form.
        Uri gmmIntentUri = Uri.parse(new StringBuilder().append("geo:").append(point.x).append(",").append(point.y).toString());
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        Activity activity = owner.getLifecycleActivity();
        Objects.requireNonNull(activity);
        // The activity starts only when some app resolves the intent, so a device with no geo
        // handler just does nothing instead of throwing.
        if (mapIntent.resolveActivity(activity.getPackageManager()) != null) {
            owner.startActivity(mapIntent);
        }
    }

    @Override
    public void onPositive() {
        // do nothing
    }

    @Override
    public void onNeutral() {
        // do nothing
    }
}
