package f.a.a.a.a;

import image.filter.FilterChain;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * Stand-in for GPUImage's GPUImageFilterGroup under the short name its callers use (l = addFilter);
 * the same group as image.filter.FilterChain.
 */
public class e_2 extends FilterChain {
    public void l(GPUImageFilter filter) {
        add(filter);
    }
}
