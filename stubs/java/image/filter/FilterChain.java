package image.filter;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;

/**
 * Stand-in for GPUImage's GPUImageFilterGroup under the readable name its callers use (also
 * f.a.a.a.a.e_2). It must be an ImageFilter, which the real group is not, so it hands every step
 * on to a real GPUImageFilterGroup that it holds.
 */
public class FilterChain extends ImageFilter {
    public final GPUImageFilterGroup group = new GPUImageFilterGroup();

    public void add(GPUImageFilter filter) {
        group.addFilter(filter);
    }

    @Override
    public void e() {
        super.e();
        group.ifNeedInit();
    }

    @Override
    public void g(int width, int height) {
        group.onOutputSizeChanged(width, height);
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        runPendingOnDrawTasks();
        group.onDraw(textureId, cubeBuffer, textureBuffer);
    }

    @Override
    public void onDestroy() {
        group.destroy();
        super.onDestroy();
    }
}
