/*
 * Base for camera effects: each subclass supplies its identifier, string and icon resources and
 * whether a slider is shown, builds its GPUImage filter and starts or stops its animation.
 */
package app.camera.filter;

import android.content.Context;

import app.settings.PreferenceStore;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public abstract class Filter {
    public String name;
    public int nameRes;
    public int iconRes;
    public boolean showSlider;

    public Filter(String name, int nameRes, int iconRes, boolean showSlider) {
        this.name = name;
        this.nameRes = nameRes;
        this.iconRes = iconRes;
        this.showSlider = showSlider;
    }

    public abstract GPUImageFilter createEffect(int strength);
    public abstract void startAnimation();
    public abstract void stopAnimation();

    /**
     * Unlocked when the "filters" SKU is purchased, otherwise only when a SKU equal to this
     * filter's name, such as "alien", is.
     */
    public boolean isAvailable(Context context) {
        boolean isAvailable = PreferenceStore.isSkuPurchased(context, "filters");
        if (isAvailable == false) {
            isAvailable = PreferenceStore.isSkuPurchased(context, name);
        }

        return isAvailable;
    }
}
