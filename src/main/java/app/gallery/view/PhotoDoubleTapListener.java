/*
 * Double-tap handler for a photo page that toggles its zoomable view between minimum and maximum
 * scale; single-tap confirmation and double-tap events are not handled.
 */
package app.gallery.view;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class PhotoDoubleTapListener implements GestureDetector.OnDoubleTapListener {

    public final PhotoViewerFragment.PhotoViewHolder owner;

    public PhotoDoubleTapListener(final PhotoViewerFragment.PhotoViewHolder owner) {
        this.owner = owner;
    }

    @Override
    public boolean onDoubleTap(final MotionEvent e) {
        // The test is exact equality with the minimum, so any partial zoom counts as zoomed in and
        // the next double tap resets the scale to the minimum.
        if (owner.zoomableView.getScale() == owner.zoomableView.getMinimumScale()) {
            // zoom in around the tapped point
            owner.zoomableView.setScale(owner.zoomableView.getMaximumScale(), e.getX(), e.getY(), true);
        } else {
            owner.zoomableView.setScale(owner.zoomableView.getMinimumScale(), true);
        }

        // Returning true marks the double tap as consumed.
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(final MotionEvent e) {
        // not implemented
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(final MotionEvent e) {
        // not implemented
        return false;
    }

}
