package app.ui.cameraroll;

/**
 * Only keeps the PreviewGifFragment it was created with; it declares no methods.
 */
public class HostBoundListener implements i.a.a.e_2.b_2 {
	public final PreviewGifFragment host;

	public HostBoundListener(PreviewGifFragment host) {
		this.host = host;
	}
}
