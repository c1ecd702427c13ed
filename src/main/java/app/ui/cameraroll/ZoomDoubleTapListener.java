package app.ui.cameraroll;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class ZoomDoubleTapListener implements GestureDetector.OnDoubleTapListener {
  public final PreviewGifFragment host;

  public ZoomDoubleTapListener(PreviewGifFragment host) {
    this.host = host;
  }

  @Override public boolean onSingleTapConfirmed(MotionEvent e) {
    return false;
  }

  /**
   * At the maximum scale, zoom out to the minimum; otherwise zoom in to the maximum, animated.
   * Repeated double taps alternate, and the event is always consumed.
   */
  @Override public boolean onDoubleTap(MotionEvent e) {
    if (Math.abs(host.zoomAttacher.getScale() - host.zoomAttacher.getMaximumScale())
        <= host.zoomAttacher.getMaximumScale() * 0.001f) {
      host.zoomAttacher.setScale(host.zoomAttacher.getMinimumScale(), true);
    } else {
      host.zoomAttacher.setScale(host.zoomAttacher.getMaximumScale(), true);
    }
    return true;
  }

  @Override public boolean onDoubleTapEvent(MotionEvent e) {
    return false;
  }
}
