package app.ui.cameraroll;

import android.graphics.RectF;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Only keeps the PreviewGifFragment it was created with; a change of the zoom matrix needs nothing
 * more.
 */
public class HostBoundListener implements PhotoViewAttacher.OnMatrixChangedListener {
	public final PreviewGifFragment host;

	public HostBoundListener(PreviewGifFragment host) {
		this.host = host;
	}

	@Override
	public void onMatrixChanged(RectF rect) {
	}
}
