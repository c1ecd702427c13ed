package app.ui.cameraroll;

import app.camera.filter.Filter;
import app.filter.warp.BitmapFilter;
import app.settings.PreferenceStore;
import app.ui.dialog.DebugLog;
import app.ui.dialog.ProgressDialogFragment;
import app.util.DeviceUtils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.dalvirio.surya.android.strangecamera.R;
import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * GIF mode's preview. The picture captured on the camera screen (the private file
 * "image_file__temp") is rendered through the filter chosen there while the filter's own animation
 * runs, one frame per tick of that animation; the frames play in a loop with double-tap zoom. Save
 * writes them as an animated GIF into the pictures folder, scans it into the media store and
 * closes the screen with RESULT_OK.
 */
public class PreviewGifFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = PreviewGifFragment.class.getSimpleName();

    /** The filters' animations tick 15 times a second; the GIF keeps that rate. */
    public static final int FRAME_DELAY_MS = 1000 / 15;
    public static final int FRAME_COUNT = 30;
    /** The longer side of a frame, in pixels. */
    public static final int FRAME_SIZE = 320;

    public interface PreviewGifProvider {
        PreviewGifHost getPreviewGifHost();
    }

    public interface PreviewGifHost {
    }

    public PreviewGifHost host;
    public ImageView imageView;
    public PhotoViewAttacher zoomAttacher;
    public final ArrayList<Bitmap> frames = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof PreviewGifProvider)) {
            throw new ClassCastException(" must implements " + PreviewGifProvider.class.getSimpleName());
        }
        host = ((PreviewGifProvider) context).getPreviewGifHost();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View view = inflater.inflate(R.layout.fragment_preview_gif, container, false);
        imageView = view.findViewById(R.id.imageView_preview);
        view.findViewById(R.id.button_save).setOnClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);
        if (frames.isEmpty()) {
            new MakeFramesTask(getActivity().getApplicationContext()).execute();
        } else {
            showFrames();
        }
    }

    @Override
    public void onDestroyView() {
        if (zoomAttacher != null) {
            zoomAttacher.cleanup();
            zoomAttacher = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_save && !frames.isEmpty()) {
            new SaveGifTask(getActivity().getApplicationContext()).execute();
        }
    }

    /** Plays the frames in a loop, zoomable. */
    public final void showFrames() {
        AnimationDrawable animation = new AnimationDrawable();
        for (Bitmap frame : frames) {
            animation.addFrame(new BitmapDrawable(getResources(), frame), FRAME_DELAY_MS);
        }
        animation.setOneShot(false);
        imageView.setImageDrawable(animation);
        zoomAttacher = new PhotoViewAttacher(imageView);
        zoomAttacher.setOnDoubleTapListener(new ZoomDoubleTapListener(this));
        zoomAttacher.setOnMatrixChangeListener(new HostBoundListener(this));
        animation.start();
    }

    /**
     * Writes the frames as a GIF that loops forever, FRAME_DELAY_MS apart, with the watermark on
     * each frame when one is given.
     */
    public static void writeGif(List<Bitmap> frames, File file, Bitmap watermark) throws IOException {
        int width = frames.get(0).getWidth();
        int height = frames.get(0).getHeight();
        int[] pixels = new int[width * height];
        OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
        try {
            GifEncoder encoder = new GifEncoder(out, width, height, 0);
            ImageOptions options = new ImageOptions().setDelay(FRAME_DELAY_MS, TimeUnit.MILLISECONDS);
            for (Bitmap frame : frames) {
                Bitmap bmp = frame.copy(Bitmap.Config.ARGB_8888, true);
                if (watermark != null) {
                    DeviceUtils.drawWatermark(bmp, watermark);
                }
                bmp.getPixels(pixels, 0, width, 0, 0, width, height);
                bmp.recycle();
                encoder.addImage(pixels, width, options);
            }
            encoder.finishEncoding();
        } finally {
            out.close();
        }
    }

    /**
     * Renders the frames. Its progress dialog can be cancelled, which closes the screen with nothing
     * saved.
     */
    public class MakeFramesTask extends AsyncTask<Void, Void, ArrayList<Bitmap>> {
        public final Context context;
        public ProgressDialogFragment progressDialog = null;

        public MakeFramesTask(Context context) {
            this.context = context;
        }

        @Override
        public void onPreExecute() {
            progressDialog = ProgressDialogFragment.newInstance(null, getString(R.string.msg_processing), true);
            progressDialog.cancelCallback = new LoadTask(this);
            progressDialog.show(getChildFragmentManager());
        }

        @Override
        public ArrayList<Bitmap> doInBackground(Void... params) {
            ArrayList<Bitmap> result = new ArrayList<>();
            Bitmap picture = BitmapFactory.decodeFile(context.getFileStreamPath("image_file__temp").getAbsolutePath());
            if (picture == null) {
                return result;
            }
            float scale = (float) FRAME_SIZE / Math.max(picture.getWidth(), picture.getHeight());
            picture = Bitmap.createScaledBitmap(picture, Math.round(picture.getWidth() * scale),
                    Math.round(picture.getHeight() * scale), true);

            Filter filter = DeviceUtils.createFilter(PreferenceStore.getFilterIndex(context));
            BitmapFilter renderer = new BitmapFilter(context);
            renderer.filter = filter.createEffect(2);
            filter.startAnimation();
            try {
                for (int i = 0; i < FRAME_COUNT && !isCancelled(); i++) {
                    result.add(renderer.apply(picture));
                    Thread.sleep(FRAME_DELAY_MS);
                }
            } catch (InterruptedException e) {
                DebugLog.debug(e.getMessage());
            } finally {
                filter.stopAnimation();
            }
            return result;
        }

        @Override
        public void onPostExecute(ArrayList<Bitmap> result) {
            progressDialog.dismissAllowingStateLoss();
            if (getView() == null) {
                return;
            }
            if (result.isEmpty()) {
                getActivity().finish();
                return;
            }
            frames.addAll(result);
            showFrames();
        }

        @Override
        public void onCancelled(ArrayList<Bitmap> result) {
            progressDialog.dismissAllowingStateLoss();
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    /** Saves the GIF, with the watermark unless all filters are purchased. */
    public class SaveGifTask extends AsyncTask<Void, Void, Throwable> {
        public final Context context;
        public ProgressDialogFragment progressDialog = null;

        public SaveGifTask(Context context) {
            this.context = context;
        }

        @Override
        public void onPreExecute() {
            progressDialog = ProgressDialogFragment.newInstance(null, getString(R.string.msg_processing), false);
            progressDialog.show(getChildFragmentManager());
        }

        @Override
        public Throwable doInBackground(Void... params) {
            try {
                File dir = new File(Environment.getExternalStorageDirectory() + File.separator + "UglyCamera");
                DeviceUtils.makeDirectories(dir);
                File file = new File(dir, "sc_" + DeviceUtils.formatCurrentTime("yyyyMMddHHmmss") + ".gif");
                Bitmap watermark = null;
                if (!PreferenceStore.isSkuPurchased(context, "filters")) {
                    watermark = BitmapFactory.decodeResource(context.getResources(), R.drawable.watermark);
                }
                writeGif(frames, file, watermark);
                DeviceUtils.scanMediaFile(context, file.getAbsolutePath(), "image/gif");
            } catch (IOException | OutOfMemoryError e) {
                DebugLog.error(e.getMessage());
                return e;
            }
            return null;
        }

        @Override
        public void onPostExecute(Throwable error) {
            progressDialog.dismissAllowingStateLoss();
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            if (error == null) {
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            } else {
                DeviceUtils.showErrorDialog(activity, error.getMessage());
            }
        }
    }
}
