/*
 * Runs a command through a native routine bound to a stored binary path; execute returns the
 * native result, or -1 if the call throws.
 */
package co.lordevan.android.recorder;

public class FFmpegInvoke {
    private String binaryPath;

    public FFmpegInvoke(String binaryPath){
        this.binaryPath = binaryPath;
    }

    public int execute(String[] cmd) {
        // Starts at -1 so a thrown exception leaves -1 as the result.
        int res = -1;
        try {
            res = run(binaryPath, cmd);
        } catch(Exception e){
            e.printStackTrace();
        }
        return res;
    }

    private native int run(String binaryLocation, String[] command);

    public native void YUVtoRBG(int[] rgb, byte[] yuv, int width, int height);
}
