package f.a.a.a.a;

import android.opengl.GLES20;

/**
 * Stand-in for the runnable behind GPUImage's GPUImageFilter.setInteger (gpuimage 2.1.0 keeps it
 * private): sets an int uniform of the filter's program on the GL thread.
 */
public class c_2 implements Runnable {
    public final d_2 filter;
    public final int location;
    public final int value;

    public c_2(d_2 filter, int location, int value) {
        this.filter = filter;
        this.location = location;
        this.value = value;
    }

    @Override
    public void run() {
        filter.ifNeedInit();
        GLES20.glUniform1i(location, value);
    }
}
