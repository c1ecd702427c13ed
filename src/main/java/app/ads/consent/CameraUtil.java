/*
 * Picks camera sizes and a camera id for the legacy android.hardware.Camera API. chooseBestSizes
 * sorts the supported preview and picture sizes from largest area to smallest with SizeComparator,
 * pairs matching ones into SizePair objects and returns one pair. getSavedCameraId reads the id
 * that saveCameraId stores in shared preferences and, when none is stored, finds one with
 * findCameraId and stores it.
 */
package app.ads.consent;

import android.content.Context;
import android.hardware.Camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraUtil {

    /**
     * Holds a matched preview and picture size; ratio is the preview width divided by its height
     * as a float, e.g. 1280x960 gives 1.333.
     */
    public static class SizePair {
        public Camera.Size previewSize;
        public Camera.Size pictureSize;
        public float ratio;

        public SizePair(Camera.Size previewSize, Camera.Size pictureSize) {
            this.previewSize = previewSize;
            this.pictureSize = pictureSize;
            this.ratio = (float)previewSize.width / previewSize.height;
        }

        @Override
        public String toString() {
            return " preview w:"+previewSize.width+" h:"+previewSize.height+" picture w:"+pictureSize.width+" h:"+pictureSize.height+" ratio:"+ratio;
        }
    }

    /**
     * Orders Camera.Size objects by pixel area, larger first: 1920x1080 (2073600) comes before
     * 1280x960 (1228800). The constructor throws IllegalArgumentException for any sort type other
     * than 1 or -1.
     */
    public static class SizeComparator implements Comparator {
        public SizeComparator(int sortType) {
            if (sortType != 1 && sortType != -1) {
                throw new IllegalArgumentException("unknown sort type");
            }
        }

        @Override
        public int compare(Object first, Object second) {
            Camera.Size size1 = (Camera.Size) first;
            Camera.Size size2 = (Camera.Size) second;
            int area1 = size1.width * size1.height;
            int area2 = size2.width * size2.height;
            return (area1 > area2) ? -1 : ((area1 < area2) ? 1 : 0);
        }
    }

    public static SizePair chooseBestSizes(Camera.Parameters parameters) {
        int i = -1;

        List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
        // Both lists are sorted in place, so the pairs built below come out largest area first and
        // the selection loop meets big sizes first.
        Collections.sort(previewSizes, new SizeComparator(i));

        List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
        Collections.sort(pictureSizes, new SizeComparator(i));

        ArrayList<SizePair> sizePairs = new ArrayList<>();
        for (Camera.Size prevSize : previewSizes) {
            for (Camera.Size picSize : pictureSizes) {
                if (prevSize.width == picSize.width && prevSize.height == picSize.height) {
                    sizePairs.add(new SizePair(prevSize, picSize));
                }
            }
        }
        // No identical sizes: pair sizes with the same aspect ratio instead
        if (sizePairs.size() == 0) {
            for (Camera.Size prevSize : previewSizes) {
                for (Camera.Size picSize : pictureSizes) {
                    // The ratio is scaled by 10000 and truncated to an int so that nearby float
                    // results compare equal: 1280x720 and 1920x1080 both give 17777.
                    int prevRatio = (int)((float)prevSize.width / prevSize.height * 10000f);
                    int picRatio = (int)((float)picSize.width / picSize.height * 10000f);
                    if (prevRatio == picRatio) {
                        sizePairs.add(new SizePair(prevSize, picSize));
                    }
                }
            }
        }

        // Take the first pair up to 960 high with a ratio of at most 1.34, else the last wider one
        SizePair bestPair = sizePairs.get(0);
        // bestPair starts as the largest pair, which is returned when every picture height exceeds
        // 960; with no pairs at all, get(0) throws IndexOutOfBoundsException. Example: 1920x1080
        // is skipped for its height, then 1280x960 with ratio 1.333 is taken and the loop stops.
        for (SizePair pair : sizePairs) {
            if (pair.pictureSize.height > 960) {
                continue;
            }

            if (pair.ratio > 1.34f) {
                bestPair = pair;
            } else {
                bestPair = pair;
                break;
            }
        }

        return bestPair;
    }

    /**
     * Returns the first camera index whose facing matches, or -1 when none does; one CameraInfo is
     * reused for each query.
     */
    public static int findCameraId(int facing) {
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int cameraId = 0; cameraId < numberOfCameras; cameraId++) {
            Camera.getCameraInfo(cameraId, cameraInfo);
            if (cameraInfo.facing == facing) {
                return cameraId;
            }
        }
        return -1;
    }

    public static int getSavedCameraId(Context context) {
        int id = context.getApplicationContext()
                .getSharedPreferences("strange_camera_util", Context.MODE_PRIVATE)
                .getInt("camera_id", -1);
        // With nothing stored, the front camera is preferred, then the back one; the result is
        // stored even when it is still -1, so a device with neither repeats this search on each
        // call.
        if (id == -1) {
            if (findCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT) != -1) {
                id = findCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
            } else if (findCameraId(Camera.CameraInfo.CAMERA_FACING_BACK) != -1) {
                id = findCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);
            }
            saveCameraId(context, id);
        }
        return id;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background;
     * synchronized on the class makes concurrent saves take turns.
     */
    public static synchronized void saveCameraId(Context context, int id) {
        context.getApplicationContext()
                .getSharedPreferences("strange_camera_util", Context.MODE_PRIVATE)
                .edit()
                .putInt("camera_id", id)
                .apply();
    }
}
