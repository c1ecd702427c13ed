/*
 * Saves a captured picture in the background and then restores the camera screen. doInBackground
 * turns the bitmap upright for the saved camera, applies the filter, undoes the phone's turn, adds
 * a watermark unless "filters" is purchased, writes a JPEG with location EXIF to a folder on
 * external storage and hands it to DeviceUtils.scanMediaFile, returning true or false.
 * onPostExecute expects listener to be a CameraFragment whose host is a CameraActivityListener; it
 * resumes preview and rendering, refreshes the thumbnail and, without the purchase, counts saves
 * toward an interstitial ad.
 */
package app.ads.consent;

import app.filter.warp.BitmapFilter;
import app.settings.PreferenceStore;
import app.ui.cameraroll.CameraFragment;
import app.ui.dialog.DebugLog;
import app.util.DeviceUtils;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.dalvirio.surya.android.strangecamera.R;
import com.dalvirio.surya.android.strangecamera.gui.ActivityCamera;
import com.dalvirio.surya.android.strangecamera.gui.CameraActivityListener;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.io.IOException;

public class SaveImageTask extends AsyncTask<Bitmap, Object, Object> {

    public interface SaveImageListener {
    }

    public Context context;
    public Location location;
    public BitmapFilter display;
    public SaveImageListener listener;
    public int rotation = 0; // スマホの回転値

    public SaveImageTask(Context context, SaveImageListener l, Location loc, BitmapFilter display, int rotation) {
        this.context = context;
        this.location = loc;
        this.display = display;
        this.listener = l;
        this.rotation = rotation;
    }

    public Object doInBackground(Bitmap... params) {
        Bitmap original = params[0];
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(CameraUtil.getSavedCameraId(this.context), info);
            // Sensor orientation of the camera id stored in settings; a front camera adds 180
            // modulo 360, e.g. 270 becomes 90.
            int rotation = info.orientation;
            // front / back処理
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                rotation += 180;
                rotation %= 360;
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            Bitmap noFilterImage = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);

            Bitmap filteredImage = this.display.apply(noFilterImage);

            // this.rotation is the phone's turn at capture; turning by its negative, e.g. -90 for
            // 90, undoes it, and zero skips the extra bitmap.
            if (this.rotation != 0) {
                // 元へ戻す
                filteredImage = DeviceUtils.rotateBitmap(filteredImage, -this.rotation);
            }

            if (!PreferenceStore.isSkuPurchased(context, "filters")) {
                DeviceUtils.drawWatermark(filteredImage, BitmapFactory.decodeResource(context.getResources(), R.drawable.watermark));
            }

            String storagePath = Environment.getExternalStorageDirectory() + File.separator + "UglyCamera";
            File imgDir = new File(storagePath);

            // ディレクトリ存在保証
            DeviceUtils.makeDirectories(imgDir);
            String now = DeviceUtils.formatCurrentTime("yyyyMMddHHmmss");
            // The name is "sc_" plus the time as yyyyMMddHHmmss, so two saves within the same
            // second share one name.
            String imageFileName = "sc_" + now + ".jpg";
            final File imageFile = new File(imgDir, imageFileName);
            // 保存
            DeviceUtils.saveJpeg(filteredImage, imageFile.getAbsolutePath(), 100);
            DeviceUtils.writeLocationExif(imageFile.getAbsolutePath(), location);

            // The bitmap must not be used after this call.
            filteredImage.recycle();

            DeviceUtils.scanMediaFile(context, imageFile.getAbsolutePath(), "image/jpeg");
        } catch (IOException | OutOfMemoryError e) {
            e.printStackTrace();
            DebugLog.error(e.getMessage());
            return false;
        }
        System.gc();
        return true;
    }

    public void onPostExecute(Object result) {
        // Always a Boolean, since doInBackground returns only true or false.
        Boolean saved = (Boolean) result;
        super.onPostExecute(saved);
        CameraFragment fragment = (CameraFragment) this.listener;
        fragment.progressContainer.setVisibility(View.GONE);
        fragment.surfaceView.onResume();
        fragment.cameraHolder.camera.startPreview(); // takePicture stopped it
        fragment.renderer.requestRender();
        if (saved) {
            DebugLog.debug("success");
        } else {
            DebugLog.debug("failed");
        }
        // Runs whether or not the save succeeded.
        fragment.refreshThumbnail();
        CameraActivityListener cameraListener = (CameraActivityListener) fragment.host;
        if (!PreferenceStore.isSkuPurchased(cameraListener.activity.getApplicationContext(), "filters")) {
            // The manager is created on first need with a null argument and shared through its
            // static instance.
            if (InterstitialManager.instance == null) {
                InterstitialManager.instance = new InterstitialManager(null);
            }
            InterstitialManager manager = InterstitialManager.instance;
            ActivityCamera camera = cameraListener.activity;
            // the interstitial is shown only after the first three saves
            if (manager.showCount < 3) {
                manager.showCount++;
            } else {
                InterstitialAd interstitialAd = manager.interstitialAd;
                if (interstitialAd != null) {
                    interstitialAd.show(camera);
                } else {
                    DebugLog.debug("interstitial Not loaded");
                }
            }
        }
    }

    public void onPreExecute() {
        super.onPreExecute();
    }
}
