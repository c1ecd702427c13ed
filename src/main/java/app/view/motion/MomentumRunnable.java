/*
 * Per-tick fling step for a MotionImageView. While its state is NONE, it shifts the position and
 * matrix by the velocity, rotates the matrix, and decays both. It reposts itself after delay in
 * every state.
 */
package app.view.motion;

public class MomentumRunnable implements Runnable {
    public final MotionImageView target;

    public MomentumRunnable(MotionImageView target) {
        this.target = target;
    }

    @Override
    public void run() {
        if (target.state == MotionImageView.MotionState.NONE) {
            target.position.set(target.position.x + target.velocity.x,
                    target.position.y + target.velocity.y);

            target.matrix.postTranslate(target.velocity.x, target.velocity.y);
            // Pivots on the updated position, so the rotation follows the moved image.
            target.matrix.postRotate(target.rotation, target.position.x, target.position.y);

            // With velocity 10 and damping 0.5, successive ticks move 10, 5, 2.5 and 1.25; the
            // velocity then decays to 0.625 and snaps to 0.
            target.velocity.set(target.velocity.x * target.damping, target.velocity.y * target.damping);

            // Snap small velocities to zero so the motion comes to rest
            if (-1 < target.velocity.x && target.velocity.x < 1) {
                target.velocity.x = 0;
            }
            if(-1 < target.velocity.y && target.velocity.y < 1) {
                target.velocity.y = 0;
            }

            target.rotation *= target.rotationDamping;
            if (-1 < target.rotation && target.rotation < 1) {
                target.rotation = 0;
            }

            target.setImageMatrix(target.matrix);
        }
        // Reschedule to keep the animation running
        target.handler.postDelayed(this, target.delay);
    }
}
