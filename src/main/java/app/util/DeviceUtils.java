package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Toast;

import app.ads.consent.FileNameComparator;
import app.camera.filter.AlienFilter;
import app.camera.filter.CenterFilter;
import app.camera.filter.CheeksFilter;
import app.camera.filter.DinosaurFilter;
import app.camera.filter.DroopyFilter;
import app.camera.filter.Filter;
import app.camera.filter.FishFilter;
import app.camera.filter.ForThreeFilter;
import app.camera.filter.ForTwoFilter;
import app.camera.filter.ForeheadFilter;
import app.camera.filter.KigurumiFilter;
import app.camera.filter.LongerFilter;
import app.camera.filter.MirrorHorizontalFilter;
import app.camera.filter.MirrorHorizontalTwoFilter;
import app.camera.filter.MirrorVerticalFilter;
import app.camera.filter.MirrorVerticalTwoFilter;
import app.camera.filter.MouthFilter;
import app.camera.filter.NoseFilter;
import app.camera.filter.PentagonFilter;
import app.camera.filter.SixEyesFilter;
import app.camera.filter.SquareFilter;
import app.camera.filter.StrongFilter;
import app.camera.filter.TitanFilter;
import app.camera.filter.UglyFilter;
import app.camera.filter.WaterFilter;
import app.camera.filter.WitchFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * The app's helpers for filters, pictures, files, units and messages (also imported as
 * common.util.DeviceUtils and support.util.DeviceUtils).
 */
public class DeviceUtils {

    /** Folder of the saved pictures, on external storage. */
    public static final String SAVE_FOLDER = "UglyCamera";

    /**
     * The filter at a pager position, 0 to 24: first the free filters in the order StrangeCamera
     * unlocks them, then the paid ones in its order, then the rest. Each call makes a new filter.
     */
    public static Filter createFilter(int position) {
        switch (position) {
            case 0: return new TitanFilter();
            case 1: return new MouthFilter();
            case 2: return new CheeksFilter();
            case 3: return new SquareFilter();
            case 4: return new PentagonFilter();
            case 5: return new DinosaurFilter();
            case 6: return new AlienFilter();
            case 7: return new CenterFilter();
            case 8: return new WitchFilter();
            case 9: return new ForTwoFilter();
            case 10: return new ForThreeFilter();
            case 11: return new LongerFilter();
            case 12: return new NoseFilter();
            case 13: return new ForeheadFilter();
            case 14: return new DroopyFilter();
            case 15: return new StrongFilter();
            case 16: return new FishFilter();
            case 17: return new UglyFilter();
            case 18: return new WaterFilter();
            case 19: return new MirrorHorizontalFilter();
            case 20: return new MirrorVerticalFilter();
            case 21: return new MirrorHorizontalTwoFilter();
            case 22: return new MirrorVerticalTwoFilter();
            case 23: return new SixEyesFilter();
            case 24: return new KigurumiFilter();
            default: throw new IllegalArgumentException("no filter at " + position);
        }
    }

    public static Filter getFilter(int position) {
        return createFilter(position);
    }

    /** Writes bitmap as a JPEG file at path. */
    public static void saveBitmap(Bitmap bitmap, String path, int quality) throws IOException {
        OutputStream out = new FileOutputStream(path);
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                throw new IOException("could not encode " + path);
            }
        } finally {
            out.close();
        }
    }

    public static void saveJpeg(Bitmap bitmap, String path, int quality) throws IOException {
        saveBitmap(bitmap, path, quality);
    }

    /**
     * Draws watermark into the bottom right corner of bitmap (which must be mutable), scaled to a
     * quarter of its width with the watermark's proportions kept.
     */
    public static void drawWatermark(Bitmap bitmap, Bitmap watermark) {
        int width = bitmap.getWidth() / 4;
        int height = width * watermark.getHeight() / watermark.getWidth();
        Rect target = new Rect(bitmap.getWidth() - width, bitmap.getHeight() - height, bitmap.getWidth(), bitmap.getHeight());
        new Canvas(bitmap).drawBitmap(watermark, null, target, new Paint(Paint.FILTER_BITMAP_FLAG));
    }

    /** Stores location as the GPS tags of the JPEG at path; without a location nothing is written. */
    public static void writeLocationExif(String path, Location location) throws IOException {
        if (location == null) {
            return;
        }
        ExifInterface exif = new ExifInterface(path);
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toExifRational(location.getLatitude()));
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, location.getLatitude() >= 0 ? "N" : "S");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toExifRational(location.getLongitude()));
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, location.getLongitude() >= 0 ? "E" : "W");
        exif.saveAttributes();
    }

    /** Degrees as EXIF's "degrees/1,minutes/1,milliseconds of arc/1000", sign dropped. */
    public static String toExifRational(double coordinate) {
        coordinate = Math.abs(coordinate);
        int degrees = (int) coordinate;
        coordinate = (coordinate - degrees) * 60;
        int minutes = (int) coordinate;
        long seconds = Math.round((coordinate - minutes) * 60 * 1000);
        return degrees + "/1," + minutes + "/1," + seconds + "/1000";
    }

    /** Asks the media scanner to add the file to the media store. */
    public static void scanMediaFile(Context context, String path, String mimeType) {
        MediaScannerConnection.scanFile(context, new String[]{path}, new String[]{mimeType}, null);
    }

    /** The saved files, oldest name first (names carry the save time). */
    public static ArrayList<File> listSavedFiles() {
        ArrayList<File> files = new ArrayList<>();
        File[] entries = new File(Environment.getExternalStorageDirectory(), SAVE_FOLDER).listFiles();
        if (entries != null) {
            for (File entry : entries) {
                if (entry.isFile()) {
                    files.add(entry);
                }
            }
        }
        Collections.sort(files, new FileNameComparator(1));
        return files;
    }

    public static ArrayList<File> getMediaFiles() {
        return listSavedFiles();
    }

    /** The text after the last dot of the file name, or null when there is none. */
    public static String getExtension(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? null : name.substring(dot + 1);
    }

    public static void makeDirectory(File directory) {
        if (!directory.exists()) {
            directory.mkdirs();
        }
    }

    public static void makeDirectories(File directory) {
        makeDirectory(directory);
    }

    public static String formatNow(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    public static String formatCurrentTime(String pattern) {
        return formatNow(pattern);
    }

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int getScreenWidth(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    /** A fade from one alpha to another that keeps its last alpha when it ends. */
    public static Animation createAlphaAnimation(long duration, float fromAlpha, float toAlpha) {
        AlphaAnimation animation = new AlphaAnimation(fromAlpha, toAlpha);
        animation.setDuration(duration);
        animation.setFillAfter(true);
        return animation;
    }

    /** Sets where the animated view is drawn while it runs: Animation.ZORDER_* (-1 is bottom). */
    public static void configureAnimation(Animation animation, int zAdjustment) {
        animation.setZAdjustment(zAdjustment);
    }

    public static void showToast(final Context context, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** A dialog with the message and an OK button, shown on the main thread. */
    public static void showMessage(final Activity activity, final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
            }
        });
    }

    public static void showErrorDialog(Activity activity, String message) {
        showMessage(activity, message);
    }

    /** Decodes the image at path, sampled down by powers of two while it stays above the size. */
    public static Bitmap decodeSampledBitmap(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /** The turn that shows the picture in file upright, from its EXIF orientation. */
    public static Matrix getRotationMatrix(File file) throws IOException {
        Matrix matrix = new Matrix();
        int orientation = new ExifInterface(file.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                break;
        }
        return matrix;
    }

    /** A new bitmap: bitmap turned clockwise by degrees. */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
