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
   * When h() equals g, switch to e; otherwise switch to g, animated. Repeated double taps
   * alternate, and the event is always consumed.
   */
  @Override public boolean onDoubleTap(MotionEvent e) {
    if (host.zoomAttacher.h() == host.zoomAttacher.g) {
      host.zoomAttacher.k(host.zoomAttacher.e, true);
    } else {
      host.zoomAttacher.k(host.zoomAttacher.g, true);
    }
    return true;
  }

  @Override public boolean onDoubleTapEvent(MotionEvent e) {
    return false;
  }
}
