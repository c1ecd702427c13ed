package app.view.motion;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An ImageView whose picture is moved with one finger and zoomed and turned with two, and keeps
 * gliding after the fingers leave (MomentumRunnable, which runs while the view is attached). Every
 * change of the image matrix is reported to the Callback.
 */
public class MotionImageView extends ImageView {

    public interface Callback {
        void onMatrixChanged(MotionImageView view);
    }

    public enum MotionState {
        NONE, DRAG, ZOOM
    }

    public final Matrix matrix = new Matrix();
    public MotionState state = MotionState.NONE;
    /** The last touch point (between the fingers while zooming); the glide turns about it. */
    public final PointF position = new PointF();
    /** Pixels per frame, from the last move of a drag. */
    public final PointF velocity = new PointF();
    /** Degrees per frame, from the last turn of a two-finger gesture. */
    public float rotation = 0f;
    public float damping = 0.9f;
    public float rotationDamping = 0.9f;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** Milliseconds between two glide frames. */
    public long delay = 16L;
    public Callback callback = null;
    public final MomentumRunnable momentum = new MomentumRunnable(this);

    private float lastDistance;
    private float lastAngle;

    public MotionImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * A matrix set from outside (one kept across a pause) becomes the one that gestures and the
     * glide go on from.
     */
    @Override
    public void setImageMatrix(Matrix m) {
        if (m != matrix) {
            matrix.set(m);
        }
        boolean changed = !matrix.equals(getImageMatrix());
        super.setImageMatrix(matrix);
        if (changed && callback != null) {
            callback.onMatrixChanged(this);
        }
    }

    /**
     * On the first layout the picture fills the view, centred and cropped. This is not reported:
     * the host draws its first frame after layout anyway.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Drawable d = getDrawable();
        if (oldw == 0 && oldh == 0 && d != null && matrix.isIdentity()
                && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            float scale = Math.max((float) w / d.getIntrinsicWidth(), (float) h / d.getIntrinsicHeight());
            matrix.setScale(scale, scale);
            matrix.postTranslate((w - d.getIntrinsicWidth() * scale) / 2f, (h - d.getIntrinsicHeight() * scale) / 2f);
            super.setImageMatrix(matrix);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        handler.removeCallbacks(momentum);
        handler.post(momentum);
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(momentum);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                state = MotionState.DRAG;
                velocity.set(0, 0);
                rotation = 0;
                position.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    state = MotionState.ZOOM;
                    velocity.set(0, 0);
                    lastDistance = distance(event);
                    lastAngle = angle(event);
                    position.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (state == MotionState.DRAG) {
                    velocity.set(event.getX() - position.x, event.getY() - position.y);
                    position.set(event.getX(), event.getY());
                    matrix.postTranslate(velocity.x, velocity.y);
                    setImageMatrix(matrix);
                } else if (state == MotionState.ZOOM && event.getPointerCount() >= 2) {
                    float midX = (event.getX(0) + event.getX(1)) / 2;
                    float midY = (event.getY(0) + event.getY(1)) / 2;
                    float distance = distance(event);
                    float angle = angle(event);
                    matrix.postTranslate(midX - position.x, midY - position.y);
                    if (lastDistance > 10f && distance > 10f) {
                        matrix.postScale(distance / lastDistance, distance / lastDistance, midX, midY);
                    }
                    // Turned the short way, so crossing +-180 degrees is no full turn.
                    rotation = (angle - lastAngle + 540f) % 360f - 180f;
                    matrix.postRotate(rotation, midX, midY);
                    lastDistance = distance;
                    lastAngle = angle;
                    position.set(midX, midY);
                    setImageMatrix(matrix);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (event.getPointerCount() == 2) {
                    // The finger that stays goes on dragging.
                    int remaining = event.getActionIndex() == 0 ? 1 : 0;
                    position.set(event.getX(remaining), event.getY(remaining));
                    velocity.set(0, 0);
                    state = MotionState.DRAG;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                state = MotionState.NONE;
                break;
        }
        return true;
    }

    private static float distance(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    private static float angle(MotionEvent event) {
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }
}
