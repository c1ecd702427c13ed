package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import app.camera.filter.Filter;
import app.settings.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void factoryGivesTheTwentyFiveFiltersInPagerOrder() {
        String[] names = {"titan", "mouth", "cheeks", "square", "pentagon", "dinosaur", "alien", "center",
                "witch", "fortwo", "forthree", "longer", "nose", "forehead", "droopy", "strong", "fish", "ugly",
                "water", "mirror_horizontal", "mirror_vertical", "mirror_horizontal_two", "mirror_vertical_two",
                "sixeyes", "kigurumi"};
        List<String> still = Arrays.asList("mirror_horizontal", "mirror_vertical", "mirror_horizontal_two",
                "mirror_vertical_two", "sixeyes");
        for (int i = 0; i < names.length; i++) {
            Filter filter = DeviceUtils.createFilter(i);
            assertEquals(names[i], filter.name);
            assertEquals(names[i], !still.contains(filter.name), filter.showSlider);
            assertFalse(context.getString(filter.nameRes).isEmpty());
            assertNotNull(filter.createEffect(2));
        }
    }

    @Test
    public void filterIsAvailableWithItsOwnPurchaseOrTheWholeSet() {
        Filter longer = DeviceUtils.getFilter(11);
        Filter nose = DeviceUtils.getFilter(12);
        assertFalse(longer.isAvailable(context));

        PreferenceStore.setSkuPurchased(context, "longer", true);
        assertTrue(longer.isAvailable(context));
        assertFalse(nose.isAvailable(context));

        PreferenceStore.setSkuPurchased(context, "filters", true);
        for (int i = 0; i < 25; i++) {
            assertTrue(DeviceUtils.getFilter(i).isAvailable(context));
        }
    }

    @Test
    public void watermarkFillsAQuarterWidthCornerBottomRight() {
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        Bitmap watermark = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        watermark.eraseColor(Color.RED);

        DeviceUtils.drawWatermark(picture, watermark);

        // 100 wide (a quarter of 400) and 50 high (the watermark's 2:1 kept).
        assertEquals(Color.RED, picture.getPixel(399, 299));
        assertEquals(Color.RED, picture.getPixel(301, 251));
        assertEquals(Color.WHITE, picture.getPixel(298, 299));
        assertEquals(Color.WHITE, picture.getPixel(399, 248));
        assertEquals(Color.WHITE, picture.getPixel(200, 150));
    }
}
