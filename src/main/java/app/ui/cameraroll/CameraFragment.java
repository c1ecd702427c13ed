/*
 * Runs the camera screen: it opens an android.hardware.Camera through the inner CameraHolder and
 * feeds its preview into a GLSurfaceView, where the BitmapFilter renderer applies the filter
 * chosen in a 25-page ViewPager. A shutter press becomes either a saved still or a processed frame
 * for a preview activity. The filter index is persisted in PreferenceStore and is the state shared
 * by paging, the arrow buttons and applyFilter. Views, renderer and CameraHolder are built in
 * onActivityCreated, the camera is opened in onResume and released in onPause. A JPG/GIF segmented
 * control decides whether captures go to SaveImageTask or ProcessPictureTask and also starts or
 * stops the filter's animation, while images picked through the system picker are copied, rotated
 * and passed to a camera roll activity.
 */
package app.ui.cameraroll;

import app.ads.consent.CameraFacingChecker;
import app.ads.consent.CameraProvider;
import app.ads.consent.CameraUtil;
import app.ads.consent.LocationTracker;
import app.ads.consent.PermissionHelper;
import app.ads.consent.SaveImageTask;
import app.camera.filter.Filter;
import app.filter.warp.BitmapFilter;
import app.filter.warp.FilterChangeRunnable;
import app.filter.warp.FilterRenderer;
import app.settings.PreferenceStore;
import app.ui.dialog.DebugLog;
import app.ui.dialog.MessageDialogFragment;
import app.ui.dialog.ToastMessageTask;
import app.util.DeviceUtils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.ThumbnailUtils;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.dalvirio.surya.android.strangecamera.R;
import com.dalvirio.surya.android.strangecamera.gui.ActivityCameraRoll;
import com.dalvirio.surya.android.strangecamera.gui.ActivityPreviewGif;
import com.dalvirio.surya.android.strangecamera.gui.CameraActivityListener;
import com.dalvirio.surya.android.strangecamera.gui.IABActivity;
import com.dalvirio.surya.android.strangecamera.gui.gallery.ActivityMyGallery;
import com.dalvirio.surya.android.strangecamera.gui.setting.SettingsActivity;

import androidx.appcompat.app.AppCompatActivity;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * @description カメラ画面のフラグメント。
 * Camera Fragment.
 */
public class CameraFragment extends Fragment implements View.OnClickListener, ViewPager.OnPageChangeListener,SaveImageTask.SaveImageListener {

    public final static String TAG = CameraFragment.class.getSimpleName();
    public ViewPager viewPager;
    /**
     * Both sizes are set together in CameraHolder.openCamera from CameraUtil.chooseBestSizes;
     * previewSize also sets the surface height in resizeSurface.
     */
    public Camera.Size previewSize;
    public Camera.Size pictureSize;
    public ImageButton leftButton;
    public ImageButton rightButton;
    public GLSurfaceView surfaceView;
    /**
     * Wraps the GL filter renderer that draws the preview; it is also handed to SaveImageTask when
     * a JPG is captured.
     */
    public BitmapFilter renderer;
    public ImageButton captureButton;
    public View getImageButton;
    public RadioButton jpgRadioButton;
    public SegmentedGroup modeGroup;
    public TextView filterNameText;
    /**
     * Created in onCreate; its outcome reaches permissionCallback, which opens the image picker
     * once storage access is granted.
     */
    public PermissionHelper permissionHelper = null;
    /**
     * Updates are requested in onResume and removed in onPause; its lastLocation is passed to
     * SaveImageTask.
     */
    public LocationTracker locationTracker = null;
    /**
     * Filter for the current page, replaced in applyFilter; it stays null until the first filter
     * is applied, which modeChangeListener checks.
     */
    public Filter currentFilter = null;
    public View shutterAnimationView;
    /**
     * A visible lockImageView means the current filter is not available, and the capture button
     * then opens another activity instead of shooting; progressContainer is shown while a capture
     * is processed.
     */
    public View lockImageView, progressContainer;
    public View thumbnailContainer;
    public ImageView thumbnailView;
    /**
     * Set in onAttach from the host activity and cast to CameraActivityListener wherever its
     * activity or capture setting is needed.
     */
    public CameraScreenListener host;
    /**
     * Here it is only used for its camera checker in onCreateOptionsMenu.
     */
    public CameraProvider cameraFacade;
    /**
     * Created in onActivityCreated; the null checks on it guard the click and menu handlers that
     * can run before then.
     */
    public CameraHolder cameraHolder;

    /**
     * Ties the segmented control to the filter: GIF mode runs the filter's animation and JPG mode
     * stops it.
     */
    public RadioGroup.OnCheckedChangeListener modeChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // A check change that arrives before any filter exists is ignored.
            if (currentFilter == null)
                return;
            if (checkedId == R.id.radioButton_jpg)
                currentFilter.stopAnimation();
            else if (checkedId == R.id.radioButton_gif)
                currentFilter.startAnimation();
        }
    };

    /**
     * Torch and Off show the flash menu item with the matching icon; None hides the item.
     */
    public enum FlashMode {
        Torch, Off, None
    }

    public FlashMode flashMode = FlashMode.None;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The storage permission is requested only when the gallery button is pressed, and results
        // reach the helper through onRequestPermissionsResult.
        permissionHelper = new PermissionHelper(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 8192, permissionCallback);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.camera, menu);
        // The menu can be built before onActivityCreated creates cameraFacade, so it is created
        // here if absent.
        if (cameraFacade == null)
            cameraFacade = new CameraProvider();
        // Camera switching is offered only when the device reports both a front and a back camera.
        if (((CameraFacingChecker) cameraFacade.cameraChecker).hasCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT) && ((CameraFacingChecker) cameraFacade.cameraChecker).hasCameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK)) {
            menu.findItem(R.id.action_switch_camera).setVisible(true);
        } else {
            menu.findItem(R.id.action_switch_camera).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_switch_camera: {
                // With no holder yet the item does nothing, but it is still reported as handled.
                if (cameraHolder == null)
                    break;
                // The current camera is freed before the next one is opened, because two cameras
                // cannot be opened at once.
                cameraHolder.releaseCamera();
                int numberOfCameras = Camera.getNumberOfCameras();
                if (numberOfCameras == 0) {
                    showCameraError();
                } else {
                    // Cycles through camera ids; with 2 cameras, id 1 becomes (1 + 1) % 2 = 0.
                    cameraHolder.cameraId = (cameraHolder.cameraId + 1) % numberOfCameras;
                    if (!cameraHolder.openCamera(cameraHolder.cameraId)) {
                        showCameraError();
                    }
                }
                break;
            }
            case R.id.action_appinfo: {
                Intent intent = new Intent(getLifecycleActivity(), SettingsActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.action_flash: {
                if (cameraHolder == null)
                    break;
                String mode = cameraHolder.getFlashMode();
                // A null or empty mode means the camera reports no flash, so the item is hidden
                // through None.
                if (TextUtils.isEmpty(mode)) {
                    flashMode = FlashMode.None;
                } else {
                    // Only torch and off are toggled; any other reported mode leaves both the
                    // camera and flashMode unchanged.
                    switch (mode) {
                        case Camera.Parameters.FLASH_MODE_TORCH:
                            cameraHolder.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                            flashMode = FlashMode.Off;
                            break;
                        case Camera.Parameters.FLASH_MODE_OFF:
                            cameraHolder.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                            flashMode = FlashMode.Torch;
                            break;
                    }
                }
                // Rebuilds the menu so onPrepareOptionsMenu shows the icon for the new flashMode.
                getLifecycleActivity().invalidateOptionsMenu();
                break;
            }
            case android.R.id.home:
                getLifecycleActivity().onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        switch (flashMode) {
            case Torch:
                menu.findItem(R.id.action_flash).setVisible(true);
                menu.findItem(R.id.action_flash).setIcon(R.drawable.icons8_light_on);
                break;
            case Off:
                menu.findItem(R.id.action_flash).setVisible(true);
                menu.findItem(R.id.action_flash).setIcon(R.drawable.icons8_light_off);
                break;
            case None:
                menu.findItem(R.id.action_flash).setVisible(false);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_camera, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after the view exists and before onResume, which depends on the surfaceView,
        // cameraHolder, viewPager and locationTracker created here.
        super.onActivityCreated(savedInstanceState);
        View view = getView();
        shutterAnimationView = view.findViewById(R.id.imageView_shutterAnimation);
        rightButton = (ImageButton) view.findViewById(R.id.rightButton);
        leftButton = (ImageButton) view.findViewById(R.id.leftButton);
        rightButton.setOnClickListener(this);
        leftButton.setOnClickListener(this);
        surfaceView = (GLSurfaceView) view.findViewById(R.id.surfaceView);
        surfaceView.setOnClickListener(this);
        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        // 25 pages, one for each filter index from 0 to 24, the same bounds the arrow buttons and
        // applyFilter use.
        viewPager.setAdapter(new AlternatingColorPagerAdapter(this.getContext(), 25));
        renderer = new BitmapFilter(getLifecycleActivity());
        renderer.surfaceView = surfaceView;
        // Requests an OpenGL ES 2 context with an RGBA8888 config and 16-bit depth; these calls
        // must come before setRenderer.
        surfaceView.setEGLContextClientVersion(2);
        renderer.surfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        renderer.surfaceView.getHolder().setFormat(PixelFormat.RGBA_8888);
        renderer.surfaceView.setRenderer(renderer.filterRenderer);
        // Frames are drawn only on requestRender, so each filter change and camera release has to
        // request one.
        renderer.surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        renderer.surfaceView.requestRender();
        cameraFacade = new CameraProvider();
        // CameraHolder reads the saved camera id from the activity when it is constructed, so it
        // can only be built once the fragment is attached.
        cameraHolder = new CameraHolder();
        captureButton = (ImageButton) view.findViewById(R.id.button_capture);
        captureButton.setOnClickListener(this);
        getImageButton = view.findViewById(R.id.button_getimage);
        getImageButton.setOnClickListener(this);
        lockImageView = view.findViewById(R.id.lockImageView);
        jpgRadioButton = (RadioButton) view.findViewById(R.id.radioButton_jpg);
        modeGroup = (SegmentedGroup) view.findViewById(R.id.radioButtonGroup);
        modeGroup.setOnCheckedChangeListener(modeChangeListener);
        modeGroup.setTintColor(Color.WHITE,Color.RED);
        filterNameText = (TextView) view.findViewById(R.id.textView_filterName);
        progressContainer = view.findViewById(R.id.progressContainer);
        thumbnailContainer = view.findViewById(R.id.thumbnailContainer);
        thumbnailView = (ImageView) view.findViewById(R.id.imageView_thumbnail);
        view.findViewById(R.id.button_thumbnail).setOnClickListener(this);
        // Built here and used by onResume and onPause to start and stop GPS updates.
        locationTracker = new LocationTracker(getContext());
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Fades the pager while dragging. With a stored index of 5 and position 4 at offset 0.25,
        // alpha is 1 - 0.25 = 0.75; with position 5 at offset 0.25, alpha is 0.25.
        float targetAlpha;
        int currentPosition = PreferenceStore.getFilterIndex(getContext());
        if (currentPosition > position)
            targetAlpha = 1.0f - positionOffset;
        else
            targetAlpha = positionOffset;
        viewPager.setAlpha(targetAlpha);
    }

    @Override
    public void onPageSelected(int position) {
        // The selected page becomes the persisted filter index before the filter for it is built.
        PreferenceStore.setFilterIndex(getLifecycleActivity().getApplicationContext(), position);
        applyFilter(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Used in GIF mode: it rotates and mirrors the captured frame off the UI thread, stores it in
     * an internal file, and on success opens the preview activity.
     */
    public class ProcessPictureTask extends AsyncTask<Bitmap, Void, Object> {

        public Context context;

        public ProcessPictureTask(Context applicationContext) {
            context = applicationContext;
        }

        @Override
        public Object doInBackground(Bitmap... params) {
            Bitmap bitmap = params[0];
            // Returned as the task result: null on success, otherwise the caught IOException or
            // OutOfMemoryError for onPostExecute to report.
            Throwable throwable = null;
            try {
                final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                // Reads the camera id that openCamera persisted, so the id matches the camera that
                // took the picture.
                Camera.getCameraInfo(CameraUtil.getSavedCameraId(context), cameraInfo);
                int cameraOrientation = cameraInfo.orientation;
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    // For a front camera, a sensor orientation of 270 becomes (270 + 180) % 360 =
                    // 90.
                    cameraOrientation = (cameraOrientation + 180) % 360;
                }
                Matrix matrix = new Matrix();
                matrix.postRotate(cameraOrientation);
                // Rotates the whole decoded frame by the sensor orientation, with filtering
                // enabled.
                Bitmap rotator = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                PreferenceStore.saveCaptureSetting(getContext(), ((CameraActivityListener) host).activity.state.captureSetting);
                DebugLog.debug("size: " + pictureSize.width + " x " + pictureSize.height);
                // Front-camera frames are then mirrored by scaling the y axis by -1.
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    Matrix flippedMatrix = new Matrix();
                    flippedMatrix.postScale(1, -1);
                    rotator = Bitmap.createBitmap(rotator, 0, 0, rotator.getWidth(), rotator.getHeight(), flippedMatrix, true);
                }
                // The frame is written at quality 100 to the app's internal file image_file__temp,
                // and the rotated bitmap is recycled at once because only the file is needed
                // afterwards.
                DeviceUtils.saveBitmap(rotator, context.getFileStreamPath("image_file__temp").getAbsolutePath(), 100);
                rotator.recycle();
            } catch (IOException e) {
                e.printStackTrace();
                throwable = e;
                DebugLog.error(throwable.getMessage());
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                throwable = e;
                DebugLog.error(throwable.getMessage());
            }
            System.gc();
            return throwable;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public void onPostExecute(Object result) {
            Throwable throwable = (Throwable) result;
            super.onPostExecute(result);
            // Hides the progress that takePicture showed, whether processing succeeded or not.
            progressContainer.setVisibility(View.GONE);
            if (result == null) {
                CameraActivityListener listener = (CameraActivityListener) host;
                // The preview activity is started from the host activity, so its result for
                // request code 2 goes to that activity and not to this fragment.
                listener.activity.startActivityForResult(new Intent(listener.activity.getApplicationContext(), ActivityPreviewGif.class), 2);
            } else {
                // An OutOfMemoryError gets a low-memory message; other exceptions show their own
                // message.
                if (throwable instanceof OutOfMemoryError) {
                    DeviceUtils.showErrorDialog(getLifecycleActivity(), getString(R.string.msg_low_memory));
                } else if (throwable instanceof java.lang.Exception) {
                    DebugLog.debug(throwable.getMessage());
                    DeviceUtils.showErrorDialog(getLifecycleActivity(), throwable.getMessage());
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement HostProvider; otherwise attaching fails with
        // ClassCastException.
        if (context instanceof HostProvider) {
            host = ((HostProvider) context).getHost();
        } else {
            throw new ClassCastException("must implements " + HostProvider.class.getSimpleName());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The GL surface resumes before the camera starts, because startCamera hands the camera to
        // the renderer and applies a filter.
        surfaceView.onResume();
        cameraHolder.startCamera();
        try {
            // Asks for GPS updates at most every 3000 ms and 1 m. A missing location permission
            // raises SecurityException, which is only logged so the camera still works.
            locationTracker.locationManager.requestLocationUpdates("gps", 3000L, 1.0f, locationTracker.locationListener);
        } catch (SecurityException e) {
            Log.e("GPS", e.getLocalizedMessage());
        }
        // The listener is added here and removed in onPause, so page events arrive only while the
        // fragment is resumed.
        viewPager.addOnPageChangeListener(this);

        // Restores the persisted filter page.
        viewPager.setCurrentItem(PreferenceStore.getFilterIndex(getContext()));
        // Refreshes the thumbnail because captures or gallery changes may have happened while the
        // fragment was paused.
        refreshThumbnail();
    }

    @Override
    public void onPause() {
        // Mirrors onResume: the surface pauses, the camera is released and GPS updates stop, with
        // super.onPause called last.
        surfaceView.onPause();
        cameraHolder.releaseCamera();
        try {
            locationTracker.locationManager.removeUpdates(locationTracker.locationListener);
        } catch (SecurityException e) {
            Log.e("GPS", e.getLocalizedMessage());
        }
        viewPager.removeOnPageChangeListener(this);
        super.onPause();
    }

    /**
     * Sizes the preview surface to the display width and keeps the preview's aspect ratio, taking
     * previewSize.width as the long side.
     */
    public static void resizeSurface(CameraFragment fragment) {
        // The display width is read from the static_preference store and falls back to 480 if it
        // was never written.
        int displayWidth = fragment.getLifecycleActivity().getApplicationContext().getSharedPreferences("static_preference", Context.MODE_PRIVATE).getInt("display_width", 480);
        // With a display width of 720 and a 1280 x 720 preview, the height is 720 * 1280 / 720 =
        // 1280.
        int previewHeight = (int) ((float) displayWidth * fragment.previewSize.width / fragment.previewSize.height);
        fragment.surfaceView.getLayoutParams().width = displayWidth;
        fragment.surfaceView.getLayoutParams().height = previewHeight;
    }

    @Override
    public void onClick(View view) {
        // Clicks are ignored until a camera is open.
        if (cameraHolder == null || cameraHolder.camera == null)
            return;
        if (view == captureButton) {
            // The filter is available, so the press takes a picture.
            if (lockImageView.getVisibility() == View.GONE) {
                Camera camera = cameraHolder.camera;
                String focusMode = null;
                if (camera != null) {
                    try {
                        focusMode = camera.getParameters().getFocusMode();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                        DebugLog.error(e.getMessage());
                    }
                }
                // A null mode means the parameters could not be read, and the press is ignored.
                if (focusMode == null) {
                    DebugLog.debug("unknown error -> do nothing");
                } else if (focusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    try {
                        // In continuous focus mode the capture is left to AutoFocusHandler's
                        // callback.
                        cameraHolder.camera.autoFocus(new AutoFocusHandler(this));
                    } catch (RuntimeException e) {
                        DebugLog.debug(e.getLocalizedMessage());
                    }
                } else if (focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    focusAndCapture();
                } else {
                    // Fixed or other focus modes shoot without focusing first.
                    takePicture();
                }
            } else {
                // The filter is locked, so the press opens IABActivity instead of shooting.
                startActivity(new Intent(getContext(), IABActivity.class));
            }
        } else if (view == getImageButton) {
            // The picker opens only after the storage permission is granted, through
            // permissionCallback.
            permissionHelper.requestStoragePermission();
        } else if (view == surfaceView) {
            // The surface has a click listener only so that it takes taps instead of letting them
            // fall through to views beneath it.
            DebugLog.debug("do nothing 下の購入ボタンにタッチを渡さないため");
        } else if (view == rightButton) {
            // Clamped to the last page: at 24 a press stays at 24.
            int nextIndex = Math.min(PreferenceStore.getFilterIndex(getContext()) + 1, 24);
            PreferenceStore.setFilterIndex(getContext(), nextIndex);
            viewPager.setCurrentItem(nextIndex, true);
        } else if (view == leftButton) {
            // Clamped to the first page: at 0 a press stays at 0.
            int newIndex = Math.max(PreferenceStore.getFilterIndex(getContext()) - 1, 0);
            PreferenceStore.setFilterIndex(getContext(), newIndex);
            viewPager.setCurrentItem(newIndex, true);
        } else if (view.getId() == R.id.button_thumbnail) {
            Activity activity = getLifecycleActivity();
            startActivity(new Intent(activity.getApplicationContext(), ActivityMyGallery.class));
        }
    }

    /**
     * Shows the camera error in a dialog in the child fragment manager; pressing OK finishes the
     * host activity, and the other buttons do nothing.
     */
    public final void showCameraError() {
        MessageDialogFragment dialog = MessageDialogFragment.newInstance(getString(R.string.msg_camera_error), getString(android.R.string.ok), false);
        dialog.listener = new MessageDialogFragment.ButtonCallback() {
            @Override
            public void onPositive() {
                getLifecycleActivity().finish();
            }

            @Override
            public void onNegative() {

            }

            @Override
            public void onNeutral() {

            }
        };
        dialog.show(getChildFragmentManager());
    }

    /**
     * Shoots one picture and sends the JPEG bytes to the save or process task chosen by the
     * JPG/GIF control.
     */
    public final void takePicture() {
        if (cameraHolder == null)
            return;
        if (cameraHolder.camera == null)
            return;
        // The progress view stays visible until a capture task finishes.
        progressContainer.setVisibility(View.VISIBLE);
        try {
            // Only the JPEG callback is supplied; the shutter and raw callbacks are null.
            cameraHolder.camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    shutterAnimationView.setBackgroundColor(0x9933b5e5);
                    // The tint is cleared in a message posted to the current looper, so the flash
                    // lasts about one pass of the UI message queue.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            shutterAnimationView.setBackgroundColor(0x00000000);
                        }
                    });
                    Vibrator vibrator = (Vibrator) getLifecycleActivity().getSystemService(Context.VIBRATOR_SERVICE);
                    // A 20 ms vibration gives tactile shutter feedback.
                    vibrator.vibrate(20L);
                    surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
                    // Decodes the JPEG bytes into a full bitmap that is handed to whichever task
                    // runs.
                    Bitmap currentBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    System.gc();
                    // In JPG mode the still is saved with location, renderer filter and capture
                    // setting; otherwise the frame goes to ProcessPictureTask.
                    if (modeGroup.getCheckedRadioButtonId() == R.id.radioButton_jpg) {
                        new SaveImageTask(getLifecycleActivity().getApplicationContext(),CameraFragment.this,locationTracker.lastLocation,renderer,((CameraActivityListener) host).activity.state.captureSetting).execute(currentBitmap);
                    } else {
                        new ProcessPictureTask(getLifecycleActivity().getApplicationContext()).execute(currentBitmap);
                    }

                }
            });
        } catch (RuntimeException e) {
            // Camera.takePicture throws RuntimeException when the camera cannot capture, which is
            // reported with the camera error dialog.
            e.printStackTrace();
            DebugLog.error(e.getMessage());
            showCameraError();
        }
    }

    /**
     * Used in auto focus mode: it runs one focus pass, then captures. The success flag is ignored,
     * so a failed focus still takes the picture.
     */
    public final void focusAndCapture() {
        try {
            cameraHolder.camera.autoFocus(new Camera.AutoFocusCallback() {

                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    takePicture();
                }

            });
        } catch (RuntimeException e) {
            // autoFocus can throw if the preview is not running; the capture is then skipped.
            DebugLog.debug(e.getLocalizedMessage());
        }
    }

    /**
     * Shows a thumbnail of the last saved file, or hides the thumbnail area if there is none or
     * its type is not supported.
     */
    public final void refreshThumbnail() {
        ArrayList<File> files = DeviceUtils.listSavedFiles();
        // With no saved files the thumbnail area is hidden and focus moves to the capture button.
        if (files.size() == 0) {
            captureButton.requestFocus();
            thumbnailContainer.setVisibility(View.GONE);
            return;
        }
        thumbnailContainer.setVisibility(View.VISIBLE);
        // The last element of the listed files is the one shown.
        File lastFile = files.get(files.size() - 1);
        String extension = DeviceUtils.getExtension(lastFile.getAbsolutePath());
        if (extension == null) {
            thumbnailContainer.setVisibility(View.GONE);
        } else if (extension.toUpperCase().equals("MP4")) {
            Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(lastFile.getAbsolutePath(), MediaStore.Video.Thumbnails.MICRO_KIND);
            thumbnailView.setImageDrawable(new BitmapDrawable(getContext().getResources(), thumbnail));
        } else if (extension.toUpperCase().equals("JPG") || extension.toUpperCase().equals("GIF")) {
            // Decodes the full image, then crops and scales it to a 56 dp square;
            // OPTIONS_RECYCLE_INPUT frees the full-size bitmap.
            Bitmap thumbnail = BitmapFactory.decodeFile(lastFile.getAbsolutePath());
            int thumbnailSize = DeviceUtils.dpToPx(getLifecycleActivity().getApplicationContext(), 56.0f);
            thumbnail = ThumbnailUtils.extractThumbnail(thumbnail, thumbnailSize, thumbnailSize, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            thumbnailView.setImageDrawable(new BitmapDrawable(getContext().getResources(), thumbnail));
            // Grows from zero to full size around the view's centre over 500 ms and plays once.
            ScaleAnimation anim = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setDuration(500);
            anim.setRepeatCount(0);
            anim.setRepeatMode(Animation.RESTART);
            DeviceUtils.configureAnimation(anim, -1);
            anim.setFillAfter(false);
            anim.setFillEnabled(true);
            anim.setFillBefore(true);
            anim.setStartOffset(0L);
            thumbnailContainer.startAnimation(anim);
        } else {
            thumbnailContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Makes the filter at position current: it persists the index, swaps the filter in the
     * renderer, and updates the mode control, name label, lock icon and arrow buttons.
     */
    public final void applyFilter(final int position) {
        PreferenceStore.setFilterIndex(getLifecycleActivity(), position);
        if (currentFilter != null) {
            // The old filter's animation is stopped before the filter is replaced, so it does not
            // keep running.
            currentFilter.stopAnimation();
        }
        currentFilter = DeviceUtils.createFilter(position);
        int modeVisibility = View.VISIBLE;
        // Filters without a slider hide the JPG/GIF control and are forced into JPG mode.
        if (!currentFilter.showSlider) {
            modeVisibility = View.GONE;
        }
        modeGroup.setVisibility(modeVisibility);
        if (!currentFilter.showSlider) {
            // Checking JPG here can fire modeChangeListener, which then stops the new filter's
            // animation, because currentFilter has already been reassigned.
            jpgRadioButton.setChecked(true);
        }
        // In GIF mode the new filter starts animating at once.
        if (!jpgRadioButton.isChecked()) {
            currentFilter.startAnimation();
        }
        renderer.filter = currentFilter.createEffect(2);
        FilterRenderer filterRenderer = renderer.filterRenderer;
        // The new effect is passed to the filter renderer through runOnDraw, and a render is then
        // requested because the surface only draws when dirty.
        filterRenderer.runOnDraw(new FilterChangeRunnable(filterRenderer, renderer.filter));
        renderer.requestRender();
        filterNameText.setText(currentFilter.nameRes);
        filterNameText.setAlpha(1.0f);
        // The filter name shows fully opaque, then fades out over 1000 ms after a 500 ms delay.
        Animation filterNameAnimation = DeviceUtils.createAlphaAnimation(1000L, 1.0f, 0.0f);
        filterNameAnimation.setStartOffset(500L);
        filterNameText.startAnimation(filterNameAnimation);
        // The lock icon shows when the filter is not available to this activity, which turns the
        // capture button into a link to IABActivity.
        if (currentFilter.isAvailable(getLifecycleActivity())) {
            lockImageView.setVisibility(View.GONE);
        } else {
            lockImageView.setVisibility(View.VISIBLE);
        }
        // The arrows follow the stored index: the left arrow is hidden at 0 and the right arrow at
        // 24.
        if (PreferenceStore.getFilterIndex(getContext()) == 0) {
            leftButton.setVisibility(View.GONE);
            rightButton.setVisibility(View.VISIBLE);
        } else if (PreferenceStore.getFilterIndex(getContext()) == 24) {
            leftButton.setVisibility(View.VISIBLE);
            rightButton.setVisibility(View.GONE);
        } else {
            leftButton.setVisibility(View.VISIBLE);
            rightButton.setVisibility(View.VISIBLE);
        }
    }

    public PermissionHelper.PermissionCallback permissionCallback = new PermissionHelper.PermissionCallback() {

        @Override
        public void onPermissionResult(String permission, boolean allow) {
            if (allow) {
                PermissionHelper.showPermissionDeniedDialog((AppCompatActivity) getLifecycleActivity());
            }
        }

        @Override
        public void onPermissionGranted(String permission) {
            // Opens the system content picker for any image type, with request code 144, the only
            // code onActivityResult handles.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, 144);
        }
    };


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Anything but a successful pick with request code 144 returns here, so only the first
        // branch below runs.
        if (requestCode != 144 || resultCode != Activity.RESULT_OK)
            return;
        Activity activity = getLifecycleActivity();
        File file = null;
        if (requestCode == 144 && resultCode == Activity.RESULT_OK) {
            try {
                File tempFile = activity.getFileStreamPath("temp");
                // Copies the picked content in 1 KB chunks into the internal file temp;
                // try-with-resources closes both streams even when a read fails.
                try (InputStream is = activity.getContentResolver().openInputStream(data.getData());
                     FileOutputStream fout = new FileOutputStream(tempFile)) {
                    byte[] buf = new byte[1024];
                    int size = 0;
                    while ((size = is.read(buf)) != -1)
                        fout.write(buf, 0, size);
                }
                // file stays null if the copy fails, which skips the decoding step below.
                file = tempFile;
            } catch (Exception e) {
                e.printStackTrace();
                DebugLog.error(e.getMessage());
                String message = e.getMessage();
                // A copy failure is reported as a toast on the UI thread.
                if (activity != null) {
                    activity.runOnUiThread(new ToastMessageTask(activity, message));
                }
            }
        } else if (requestCode == 145 && resultCode == Activity.RESULT_OK) {
            StringBuilder path = new StringBuilder(Environment.getExternalStorageDirectory().toString());
            path.append(File.separator).append("Android").append(File.separator).append("data");
            path.append(File.separator).append(activity.getApplicationContext().getPackageName());
            if (!TextUtils.isEmpty("temp")) {
                path.append(File.separator).append("temp");
            }
            File filePath = new File(path.toString());
            if (!filePath.exists()) {
                filePath.mkdirs();
            }
            file = new File(filePath, "temp");
        }
        if (file != null) {
            try {
                File destinationFile = getLifecycleActivity().getFileStreamPath("image_file_");
                // Decodes the copy with 700 x 700 passed to decodeSampledBitmap; a null result
                // means the data is not a decodable image.
                Bitmap source = DeviceUtils.decodeSampledBitmap(file.getAbsolutePath(), 700, 700);
                if (source == null) {
                    DeviceUtils.showToast(getLifecycleActivity(), "No supported filetype.");
                    return;
                }
                // Applies the rotation matrix DeviceUtils derives from the file, then saves the
                // result at quality 100 to the internal file image_file_.
                Matrix matrix = DeviceUtils.getRotationMatrix(file);
                Bitmap rotatedBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
                DeviceUtils.saveBitmap(rotatedBitmap, destinationFile.getAbsolutePath(), 100);
                CameraActivityListener listener = (CameraActivityListener) host;
                // The camera roll activity is started from the host activity with request code 2,
                // so its result goes to that activity.
                listener.activity.startActivityForResult(new Intent(listener.activity.getApplicationContext(), ActivityCameraRoll.class), 2);
            } catch (OutOfMemoryError | IOException e) {
                e.printStackTrace();
                DebugLog.error(e.getMessage());
                DeviceUtils.showErrorDialog(getLifecycleActivity(), e.getMessage());
            }
        }

        // Asks for garbage collection after the large bitmaps above.
        System.gc();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards results so the helper can call permissionCallback.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Owns the open Camera and its settings; openCamera and releaseCamera bracket each use, and
     * the flash and focus helpers return false or null when no camera is open.
     */
    public class CameraHolder {

        /**
         * Starts from the camera id saved by an earlier openCamera.
         */
        public int cameraId = CameraUtil.getSavedCameraId(getLifecycleActivity());
        public Camera camera;

        /**
         * Opens the current camera and reapplies the stored filter, or shows the camera error
         * dialog if opening fails.
         */
        public void startCamera() {
            if (openCamera(cameraId))
                applyFilter(PreferenceStore.getFilterIndex(getLifecycleActivity()));
            else {
                showCameraError();
            }
        }

        /**
         * Does nothing when no camera is held, so it can be called twice, as onOptionsItemSelected
         * and onPause may do.
         */
        public final void releaseCamera() {
            if (camera != null) {
                // Clears the renderer and requests a frame so the last preview image is not left
                // on the surface.
                renderer.filterRenderer.clear();
                renderer.requestRender();
                try {
                    // The preview callback is removed before release so no frame arrives for a
                    // released camera.
                    camera.setPreviewCallback(null);
                    camera.release();
                } catch (RuntimeException e) {
                    // release failures are ignored
                }
                // Set to null even if release threw, so later calls treat the camera as gone.
                camera = null;
            }
        }

        public final boolean supportsFlashMode(String mode) {
            if (camera == null)
                return false;
            try {
                List<String> supportedModes = camera.getParameters().getSupportedFlashModes();

                // getSupportedFlashModes returns null when the camera has no flash.
                if (supportedModes == null)
                    return false;
                return supportedModes.contains(mode);
            } catch (RuntimeException e) {
                return false;
            }
        }

        public final boolean supportsFocusMode(String mode) {
            if (camera == null)
                return false;
            try {
                List<String> supportedFocusModes = camera.getParameters().getSupportedFocusModes();

                if (supportedFocusModes == null)
                    return false;
                return supportedFocusModes.contains(mode);
            } catch (RuntimeException e) {
                e.printStackTrace();
                return false;
            }
        }

        /**
         * Returns true only when the mode is supported and the parameters were applied without
         * error.
         */
        public final boolean setFocusMode(String mode) {
            if (camera == null)
                return false;
            if (supportsFocusMode(mode)) {
                try {
                    Camera.Parameters parameters = camera.getParameters();
                    parameters.setFocusMode(mode);
                    camera.setParameters(parameters);
                    return true;
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    DebugLog.error(e.getMessage());
                }
            }
            return false;
        }

        /**
         * Returns null when no camera is open, when the parameters cannot be read, or when the
         * camera reports no flash mode.
         */
        public String getFlashMode() {
            String mode = null;
            if (camera != null) {
                try {
                    mode = camera.getParameters().getFlashMode();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    DebugLog.error(e.getMessage());
                }
            }
            return mode;
        }

        /**
         * Unsupported modes are ignored silently.
         */
        public void setFlashMode(String mode) {
            if (camera == null)
                return;
            if (supportsFlashMode(mode)) {
                try {
                    Camera.Parameters parameters = camera.getParameters();
                    parameters.setFlashMode(mode);
                    camera.setParameters(parameters);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    DebugLog.error(e.getMessage());
                }
            }
        }

        /**
         * Opens the camera with the given id and configures sizes, focus, orientation and the
         * renderer. Returns false when the camera cannot be opened or configured.
         */
        public final boolean openCamera(int cameraId) {
            Camera camera = null;
            try {
                camera = Camera.open(cameraId);
            } catch (Exception e) {
                // ignore camera error
                e.printStackTrace();
            }
            try {
                // Assigned before configuration, so if a later step fails and false is returned,
                // the opened camera is still held here and releaseCamera frees it.
                this.camera = camera;
                if (camera == null)
                    return false;
                Camera.Parameters parameters = camera.getParameters();
                List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
                if (supportedPreviewSizes == null)
                    return false;
                // previewSize must be set before resizeSurface, which reads it.
                CameraUtil.SizePair bestPair = CameraUtil.chooseBestSizes(parameters);

                previewSize = bestPair.previewSize;
                pictureSize = bestPair.pictureSize;
                resizeSurface(CameraFragment.this);
                parameters.setPreviewSize(previewSize.width, previewSize.height);
                parameters.setPictureSize(pictureSize.width, pictureSize.height);
                camera.setParameters(parameters);
                String focusMode = null;
                // Prefers continuous picture focus, then auto; onClick picks its capture path from
                // whichever mode ends up set.
                if (supportsFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
                    setFocusMode(focusMode);
                } else if (supportsFocusMode(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
                    setFocusMode(focusMode);
                }
                // display rotation in degrees
                int rotation = 0;
                // Converts the display rotation constant to degrees, leaving 0 for ROTATION_0.
                switch (getLifecycleActivity().getWindowManager().getDefaultDisplay().getRotation()) {
                    case Surface.ROTATION_90:
                        rotation = 90;
                        break;
                    case Surface.ROTATION_180:
                        rotation = 180;
                        break;
                    case Surface.ROTATION_270:
                        rotation = 270;
                        break;
                }
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(cameraId, cameraInfo);
                int displayOrientation = 0;
                // A front sensor at 270 with rotation 0 gives (270 + 0) % 360 = 270; a back sensor
                // at 90 with rotation 90 gives (90 - 90 + 360) % 360 = 0.
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    displayOrientation = (cameraInfo.orientation + rotation) % 360;
                } else {
                    displayOrientation = (cameraInfo.orientation - rotation + 360) % 360;
                }
                cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(cameraId, cameraInfo);
                boolean flipHorizontal = false;
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    flipHorizontal = true;
                }
                // Front-camera previews are mirrored horizontally by the renderer.
                renderer.setUpCamera(camera, displayOrientation, flipHorizontal, false);
                // Persisting the id lets ProcessPictureTask and the next CameraHolder use the same
                // camera.
                CameraUtil.saveCameraId(getLifecycleActivity(), cameraId);
                // Updates the flash menu state for the new camera.
                refreshFlashMode(CameraFragment.this);
                return true;
            } catch (RuntimeException e) {
                e.printStackTrace();
                DebugLog.error(e.getMessage());
                return false;
            }
        }
    }

    /**
     * Derives flashMode from the open camera and rebuilds the options menu. It gives None without
     * a holder or without torch support, Torch or Off from the reported mode, and None for any
     * other mode.
     */
    public static void refreshFlashMode(CameraFragment fragment) {
        FlashMode mode = FlashMode.None;

        if (fragment.cameraHolder == null) {
            fragment.flashMode = FlashMode.None;
            fragment.getLifecycleActivity().invalidateOptionsMenu();
        } else if (!fragment.cameraHolder.supportsFlashMode(Camera.Parameters.FLASH_MODE_TORCH)) {
            fragment.flashMode = FlashMode.None;
            fragment.getLifecycleActivity().invalidateOptionsMenu();
        } else {
            String flashMode = fragment.cameraHolder.getFlashMode();
            switch (flashMode) {
                case Camera.Parameters.FLASH_MODE_TORCH:
                    mode = FlashMode.Torch;
                    break;
                case Camera.Parameters.FLASH_MODE_OFF:
                    mode = FlashMode.Off;
                    break;
            }
            fragment.flashMode = mode;
            fragment.getLifecycleActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Marker type for the host; callers cast it to CameraActivityListener.
     */
    public interface CameraScreenListener {
    }

    /**
     * Must be implemented by the activity this fragment attaches to; onAttach reads the host from
     * it.
     */
    public interface HostProvider {
        CameraScreenListener getHost();
    }

    /** The camera activity's side of HostProvider: it hands out its listener as the host. */
    public interface CameraHost extends HostProvider {
        CameraScreenListener getScreenListener();

        @Override
        default CameraScreenListener getHost() {
            return getScreenListener();
        }
    }

    /** The activity the fragment is attached to (androidx names it getActivity). */
    public final FragmentActivity getLifecycleActivity() {
        return getActivity();
    }

}
