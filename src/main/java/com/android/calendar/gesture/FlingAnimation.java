/*
 * Decays a fling velocity frame by frame. Each update turns the current velocity into a
 * displacement for the elapsed time and reports it to the listener. It then shrinks both
 * velocities by a fixed factor. The animation stops once either axis falls to the threshold or
 * below.
 */
package com.android.calendar.gesture;

public class FlingAnimation implements Animation {

    public      float                   velocityX;
    public      float                   velocityY;
    /**
     * Applied once per update whatever deltaMs is, so how fast velocity decays depends on how
     * often update runs.
     */
    private     float                   factor      = 0.95f;
    private     float                   threshold   = 10f;
    private     FlingAnimationListener  listener;

    @Override
    public boolean update(final GestureImageView view, long deltaMs) {

        // Calculate number of seconds.
        float secs = (float) deltaMs / 1000f;

        // Calculate distance travelled along each axis.
        float dx = velocityX * secs;
        float dy = velocityY * secs;

        // Reduce velocity along each axis.
        velocityX *= factor;
        velocityY *= factor;

        // Determine if animation should continue.
        boolean continueAnimation = Math.abs(velocityX) > threshold && Math.abs(velocityY) > threshold;

        if (listener != null) {
            listener.onMove(dx, dy);

            // onComplete fires on the same frame as the last onMove, and only when a listener is
            // set.
            if (!continueAnimation) listener.onComplete();
        }

        return continueAnimation;
    }

    public void setVelocityX(float velocityX) {
        this.velocityX = velocityX;
    }

    public void setVelocityY(float velocityY) {
        this.velocityY = velocityY;
    }

    public void setFactor(float factor) {
        this.factor = factor;
    }

    public void setListener(FlingAnimationListener listener) {
        this.listener = listener;
    }
}
