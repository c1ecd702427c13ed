/*
 * Shows a saved photo through a chosen filter and saves the filtered result as a JPEG. The photo
 * sits in a transparent MotionImageView stacked over a FilteredPreviewView, and every matrix
 * change of the zoom view redraws the photo through that matrix into the filter view. Both views
 * are built in onResume and torn down in onPause, which keeps the scroll offset and zoom matrix so
 * they can be reapplied after the next layout. The save button asks for storage permission, and
 * only a grant starts a SaveImageTask that captures the filter view in the background.
 */
package app.ui.cameraroll;

import app.ui.dialog.DebugLog;
import app.ui.dialog.MessageDialogFragment;
import app.ui.dialog.ProgressDialogFragment;
import app.dialog.tutorial.TutorialDialog;
import app.filter.warp.FilteredPreviewView;
import app.settings.PreferenceStore;
import app.view.motion.MotionImageView;
import app.camera.filter.Filter;
import app.ads.consent.PermissionHelper;

import app.util.DeviceUtils;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dalvirio.surya.android.strangecamera.R;
import com.dalvirio.surya.android.strangecamera.gui.ActivityCameraRoll;

import java.io.File;

public class CameraRollFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = CameraRollFragment.class.getSimpleName();

    public interface CameraRollProvider {
        CameraRollHost getHost();
    }

    public interface CameraRollHost {
    }

    // fields
    public CameraRollHost host;

    public PermissionHelper permissionHelper = null;

    // views
    public Bitmap sourceBitmap;
    public FilteredPreviewView filterView;
    public MotionImageView zoomImageView;
    public ViewGroup imageContainer;
    public HorizontalScrollView filterScroll;
    public TextView filterNameView;
    public View[] filterButtons;

    // state
    public Matrix savedMatrix = null;
    /**
     * One-shot layout listener. It unregisters itself first so later layout passes do not keep
     * snapping the strip back. It then scrolls the filter row to the scroll_x offset stored by
     * onPause, or to 0 if none was stored.
     */
    public final ViewTreeObserver.OnGlobalLayoutListener scrollListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    filterScroll.getViewTreeObserver().removeOnGlobalLayoutListener(scrollListener);

                    filterScroll.scrollTo(getLifecycleActivity().getApplicationContext()
                            .getSharedPreferences("static_preference", 0).getInt("scroll_x", 0), 0);
                }
            };
    public Filter currentFilter = null;

    /**
     * One-shot layout listener for the zoom view. It reapplies the matrix kept by onPause, then
     * draws the first preview, which can only happen once layout has given filterView a nonzero
     * size.
     */
    public final ViewTreeObserver.OnGlobalLayoutListener matrixListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    zoomImageView.getViewTreeObserver().removeOnGlobalLayoutListener(matrixListener);
                    if (savedMatrix != null) {
                        zoomImageView.setImageMatrix(savedMatrix);
                    }

                    renderFilteredImage(CameraRollFragment.this);
                }
            };
    /** Each pan, zoom or glide of the (transparent) zoom view redraws the filtered preview. */
    public final MotionImageView.Callback zoomCallback = new MotionImageView.Callback() {
        @Override
        public void onMatrixChanged(MotionImageView view) {
            // Skips the redraw while the filter view is gone (after onPause) or not yet laid out.
            // renderFilteredImage sizes its bitmap from filterView, and Bitmap.createBitmap
            // rejects a width of 0.
            if (filterView != null && filterView.getWidth() > 0) {
                renderFilteredImage(CameraRollFragment.this);
            }
        }
    };
    /**
     * Links the save button to the save itself: only a grant starts SaveImageTask, a permanent
     * denial shows the denied dialog, and an ordinary denial does nothing.
     */
    public final PermissionHelper.PermissionCallback permissionCallback =
            new PermissionHelper.PermissionCallback() {

                @Override
                public void onPermissionResult(String permission, boolean isPermanentlyDenied) {
                    if (isPermanentlyDenied) {
                        PermissionHelper.showPermissionDeniedDialog((AppCompatActivity) getLifecycleActivity());
                    }
                }

                @Override
                public void onPermissionGranted(String permission) {
                    new SaveImageTask().execute();
                }
            };

    /**
     * Draws sourceBitmap through the zoom view's current matrix onto a white bitmap the size of
     * filterView, then hands it to the filter view. The preview therefore shows the pan and zoom
     * of the invisible layer, with white wherever the photo does not reach. Callers need both
     * views present and filterView laid out.
     */
    public static void renderFilteredImage(CameraRollFragment fragment) {
        final Matrix imageMatrix = fragment.zoomImageView.getImageMatrix();
        System.gc();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG
                | Paint.DITHER_FLAG
                | Paint.FILTER_BITMAP_FLAG);
        Bitmap bmp = Bitmap.createBitmap(fragment.filterView.getWidth(), fragment.filterView.getHeight(),
                Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(fragment.sourceBitmap, imageMatrix, paint);
        fragment.filterView.setImage(bmp);
    }

    public FragmentActivity getLifecycleActivity() {
        return getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        super.onCreateView(inflater, container, savedState);
        return inflater.inflate(R.layout.fragment_cameraroll, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        View view = getView();
        assert view != null;
        imageContainer = view.findViewById(R.id.imageContainer);

        ViewGroup filterRow = view.findViewById(R.id.layout_insideScrollView);
        // Builds 25 filter buttons whose array index matches the index given to
        // DeviceUtils.getFilter, so onClick can turn a tapped button back into the filter index
        // for selectFilter.
        filterButtons = new View[25];

        for (int i = 0; i < 25; i++) {

            Filter f = DeviceUtils.getFilter(i);
            filterButtons[i] = new ImageView(getLifecycleActivity());
            ((ImageView) filterButtons[i]).setImageResource(f.iconRes);
            filterButtons[i].setBackgroundResource(R.drawable.selector_row);

            // Enable button to select this filter only if the filter can be used.
            if (f.isAvailable(getLifecycleActivity())) {
                filterButtons[i].setOnClickListener(this);
                filterButtons[i].setEnabled(true);
            } else {
                // A disabled button with no listener never reaches onClick, so an unavailable
                // filter cannot be chosen by tapping.
                filterButtons[i].setOnClickListener(null);
                filterButtons[i].setEnabled(false);
            }

            filterRow.addView(filterButtons[i]);
        }

        filterScroll = view.findViewById(R.id.horizontalScrollView);

        // Width is the screen width minus a 40 dp margin on each side, and height keeps a 480:640
        // portrait ratio. For example, a 1080 px screen at 3 px per dp gives 1080 - 2 * 120 = 840
        // px wide and 840 * 640 / 480 = 1120 px high.
        int containerSize = DeviceUtils.getScreenWidth(getLifecycleActivity())
                - DeviceUtils.dpToPx(getLifecycleActivity(), 40f) * 2;

        int containerWidth = containerSize;
        int containerHeight = containerSize * 640 / 480;

        imageContainer.getLayoutParams().width = containerWidth;
        imageContainer.getLayoutParams().height = containerHeight;

        // The photo is read from the app's private file image_file_. The zoom view, the preview
        // and therefore the saved capture all derive from this one bitmap.
        sourceBitmap = BitmapFactory.decodeFile(getLifecycleActivity().getFileStreamPath("image_file_").getAbsolutePath());
        String flagKey = "flag_" + PreferenceStore.TutorialFlag.DidShowTutorialDialog.toString();
        // The tutorial opens by itself only on the first visit, because the flag is written right
        // after it is shown. The options menu can still reopen it.
        if (!getLifecycleActivity().getApplicationContext().getSharedPreferences("static_preference", 0)
                .getBoolean(flagKey, false)) {
            Bundle args = new Bundle();
            args.putInt("image_rid", R.drawable.tutorial);
            TutorialDialog tutorialDialog = new TutorialDialog();
            tutorialDialog.setArguments(args);
            tutorialDialog.show(getChildFragmentManager());
            Context context = getLifecycleActivity();
            synchronized (PreferenceStore.class) {
                context.getApplicationContext().getSharedPreferences("static_preference", 0).edit()
                        .putBoolean(flagKey, true).apply();
            }
        }

        filterNameView = view.findViewById(R.id.textView_filterName);
        view.findViewById(R.id.button_save).setOnClickListener(this);


    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement CameraRollProvider; any other context fails here with
        // ClassCastException before host is set.
        if (!(context instanceof CameraRollProvider)) {
            throw new ClassCastException(" must implements "
                    + CameraRollProvider.class.getSimpleName());
        }

        this.host = ((CameraRollProvider) context).getHost();
    }

    @Override
    public void onClick(View v) {

        // Save goes through the permission helper, not straight to the task; the task starts only
        // from permissionCallback once storage permission is granted.
        if (v.getId() == R.id.button_save) {
            permissionHelper.requestStoragePermission();
        } else {
            for (int i = 0; i < filterButtons.length; i++) {
                if (v == filterButtons[i]) {
                    selectFilter(i);
                }
            }
        }
    }

    public final void selectFilter(int index) {

        // Between onPause and onResume the preview views are null, so a selection then changes
        // nothing, not even the stored index.
        if (filterView == null) {
            return;
        }
        // The index is stored first so that onResume reselects the same filter next time.
        PreferenceStore.setFilterIndex(getLifecycleActivity(), index);
        currentFilter = DeviceUtils.getFilter(index);
        filterView.setFilter(currentFilter.createEffect(2));

        for (int i = 0; i < filterButtons.length; i++) {
            filterButtons[i].setSelected(i == index);
        }
        filterNameView.setText(currentFilter.nameRes);
        // The filter name appears at full opacity, stays for the 500 ms start offset, then fades
        // from 1 to 0 over 1000 ms.
        filterNameView.setAlpha(1.0f);
        Animation anim = DeviceUtils.createAlphaAnimation(1000L, 1f, 0f);
        anim.setStartOffset(500L);
        filterNameView.startAnimation(anim);
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setHasOptionsMenu(true);

        // The storage permission request uses request code 8192. onRequestPermissionsResult
        // forwards each result to this helper, which reports back through permissionCallback.
        permissionHelper = new PermissionHelper(this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                8192, permissionCallback);
    }

    @Override
    public void onPause() {
        Context context = getLifecycleActivity();
        // Keeps the strip's scroll offset in the same preference file that scrollListener reads on
        // the next resume.
        int scrollX = filterScroll.getScrollX();
        synchronized (PreferenceStore.class) {
            context.getApplicationContext().getSharedPreferences("static_preference", 0).edit()
                    .putInt("scroll_x", scrollX).apply();
        }

        // The matrix is kept for matrixListener to reapply. Both views are then removed and
        // dropped, so the null filterView tells zoomCallback and selectFilter to do nothing until
        // onResume builds fresh views.
        savedMatrix = zoomImageView.getImageMatrix();
        filterView.renderer.suspended = true;
        imageContainer.removeView(filterView);
        imageContainer.removeView(zoomImageView);
        filterView = null;
        zoomImageView = null;
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fresh preview views are built on each resume. filterView is added first and
        // zoomImageView second, so the zoom view lies on top at alpha 0 and takes the pan and zoom
        // while only the filtered copy shows.
        filterView = new FilteredPreviewView(getLifecycleActivity());
        filterView.renderer.suspended = false;
        zoomImageView = new MotionImageView(getLifecycleActivity());
        zoomImageView.setAlpha(0f);
        zoomImageView.setImageBitmap(sourceBitmap);
        zoomImageView.setCallback(zoomCallback);

        imageContainer.addView(filterView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        imageContainer.addView(zoomImageView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // A stored filter that fails its availability check is replaced by index 0 in the
        // preferences before selectFilter reads the index back.
        if (!DeviceUtils.getFilter(PreferenceStore.getFilterIndex(getLifecycleActivity()))
                .isAvailable(getLifecycleActivity())) {
            PreferenceStore.setFilterIndex(getLifecycleActivity(), 0);
        }
        selectFilter(PreferenceStore.getFilterIndex(getLifecycleActivity()));

        // Both listeners are registered on every resume, because each removes itself after its
        // first layout pass and the new views have no size before then.
        zoomImageView.getViewTreeObserver().addOnGlobalLayoutListener(matrixListener);
        filterScroll.getViewTreeObserver().addOnGlobalLayoutListener(scrollListener);

        // host must be ActivityCameraRoll.FragmentHost; any other CameraRollHost throws
        // ClassCastException here.
        ActivityCameraRoll.FragmentHost cameraRollHost = (ActivityCameraRoll.FragmentHost) host;
        ActionBar actionBar = cameraRollHost.activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(cameraRollHost.activity.getString(R.string.app_name));
            actionBar.setBackgroundDrawable(new ColorDrawable(cameraRollHost.activity.getResources().getColor
                    (R.color.actionbar_colorPrimary_alpha)));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.cameraroll, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_tutorial:
                Bundle args = new Bundle();
                args.putInt("image_rid", R.drawable.tutorial);
                TutorialDialog tutorialDialog = new TutorialDialog();
                tutorialDialog.setArguments(args);
                tutorialDialog.show(getChildFragmentManager());
                return true;
            case android.R.id.home:
                getLifecycleActivity().finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the current filtered preview off the UI thread. The progress dialog and preview
     * reference are set up before doInBackground, and the result decides in onPostExecute whether
     * a completion dialog follows.
     */
    public class SaveImageTask extends AsyncTask<Void, Object, Boolean> {
        public final CameraRollFragment fragment = CameraRollFragment.this;
        public ProgressDialogFragment progressDialog = null;
        public FilteredPreviewView captureView = null;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The preview view is captured here because onPause sets filterView to null; the
            // background step uses this reference, not the field.
            captureView = filterView;
            progressDialog = ProgressDialogFragment.newInstance(null, getString(R.string.msg_processing), false);
            progressDialog.show(getChildFragmentManager());
        }

        @Override
        public Boolean doInBackground(Void... params) {
            // create directory
            String path = Environment.getExternalStorageDirectory() + File.separator + "UglyCamera";
            // The file goes in an UglyCamera folder at the root of external storage. It is named
            // sc_ followed by a yyyyMMddHHmmss timestamp and .jpg.
            File tmpFolder = new File(path);
            DeviceUtils.makeDirectory(tmpFolder);

            // save image
            String saveFileName = "sc_" + DeviceUtils.formatNow("yyyyMMddHHmmss") + ".jpg";
            File tmpFile = new File(tmpFolder, saveFileName);
            try {
                // The capture is scaled to 480 x 640, the same portrait ratio as the preview
                // container. It gets the watermark unless the filters SKU is purchased, and is
                // then written and passed to the media scanner as image/jpeg.
                Bitmap bmp = Bitmap.createScaledBitmap(captureView.captureBitmap(), 480, 640, true);
                if (!PreferenceStore.isSkuPurchased(getContext(), "filters")) {
                    DeviceUtils.drawWatermark(bmp,
                            BitmapFactory.decodeResource(getResources(), R.drawable.watermark));
                }
                DeviceUtils.saveBitmap(
                        bmp,
                        tmpFile.getAbsolutePath(), 100);

                // notify gallery
                DeviceUtils.scanMediaFile(getLifecycleActivity().getApplicationContext(), tmpFile.getAbsolutePath(), "image/jpeg");

                Thread.sleep(500);

            } catch (Exception e) {
                // Any exception while capturing, scaling, watermarking, writing or scanning ends
                // the task with false, which skips the completion dialog.
                e.printStackTrace();
                DebugLog.e(e.getMessage());
                return false;
            }
            System.gc();
            return true;
        }

        @Override
        public void onPostExecute(Boolean saveSucceeded) {
            super.onPostExecute(saveSucceeded);
            // dismissAllowingStateLoss lets the dialog close even if the fragment's state was
            // already saved by the time the task finishes.
            if (progressDialog.getShowsDialog()) {
                progressDialog.dismissAllowingStateLoss();
            }
            // Only a successful save shows the completion dialog, whose OK button runs back
            // navigation through SaveCompleteListener. A failed save just closes the progress
            // dialog with no message.
            if (saveSucceeded) {
                MessageDialogFragment msgDialog = MessageDialogFragment.newInstance(getString(R.string.msg_save_complete), "OK", true);
                msgDialog.listener = new SaveCompleteListener(SaveImageTask.this);
                msgDialog.show(getChildFragmentManager());
            }
        }
    }

}
