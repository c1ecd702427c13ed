package app.camera.filter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class KigurumiFilterTest {

    @Test
    public void levelSetsTheStartAnimationBouncesInRangeAndStopResets() throws Exception {
        KigurumiFilter filter = new KigurumiFilter();
        filter.createEffect(0);
        assertEquals(0.75f, filter.warp.scale, 0f);

        // Stopping a filter that never ran keeps the level's strength.
        filter.stopAnimation();
        assertEquals(0.75f, filter.warp.scale, 0f);

        filter.startAnimation();
        long deadline = System.currentTimeMillis() + 2000;
        while (filter.warp.scale == 0.75f && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        float running = filter.warp.scale;
        assertNotEquals(0.75f, running, 0.001f);
        assertTrue(running >= 0.75f && running <= 1.0f);

        filter.stopAnimation();
        assertEquals(1.0f, filter.strength, 0f);
        assertEquals(1.0f, filter.warp.scale, 0f);
    }
}
