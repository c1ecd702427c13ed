package f.a.a.a.a;

import image.filter.Exposure;

/**
 * Stand-in for GPUImage's one-float exposure filter under the short name its callers use; the same
 * filter as image.filter.Exposure.
 */
public class b_2 extends Exposure {
    public b_2(float exposure) {
        super(exposure);
    }
}
