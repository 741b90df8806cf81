/*
 * An image view that blinks by fading its alpha between 1 and 0 in a loop while it is visible and
 * attached to a window. setFlashVisibility(true) fades the view in from hidden and, once alpha
 * reaches 1, hands over to the flash loop. setFlashVisibility(false) waits 900 ms on the handler,
 * then fades the view out and sets it INVISIBLE. The listeners write the state field, and each new
 * animation in the shared animator field is preceded by cancelAnimator.
 */
package kr.pe.designerj.airbudspopup.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import kr.pe.designerj.airbudspopup.util.AppUtils;

public class FlashImageView extends AppCompatImageView {

    private final static int STATE_HIDE_STARTED = 0;

    private final static int STATE_HIDDEN = 1;

    private final static int STATE_SHOW_STARTED = 2;

    private final static int STATE_SHOWN = 3;

    /**
     * Created with the no-argument constructor, so the delayed hide runs on the looper of the
     * thread that built the view.
     */
    private final Handler handler = new Handler();

    private ValueAnimator animator;

    private int state;

    private final ValueAnimator.AnimatorUpdateListener alphaUpdateListener = new ValueAnimator.AnimatorUpdateListener() {

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            setAlpha((Float)animation.getAnimatedValue());
        }
    };

    private final Runnable hideRunnable = new Runnable() {

        @Override
        public void run() {
            cancelAnimator();
            // Fades to 0 from the current alpha, which may be partway through a flash;
            // createAnimator shortens the time for a shorter distance.
            animator = createAnimator(0, 1f);
            animator.addListener(hideListener);
            animator.start();
        }
    };

    private final Animator.AnimatorListener hideListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            cancelAnimator();
            // A cancelled fade also reaches onAnimationEnd, so only a fade that really reached 0
            // marks the view hidden and invisible.
            if (getAlpha() == 0f) {
                state = STATE_HIDDEN;
                setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationStart(Animator animation) {
            AppUtils.log("mHideListener.start()");
            state = STATE_HIDE_STARTED;
        }
    };

    private final Animator.AnimatorListener showListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            cancelAnimator();
            if (getAlpha() == 1f) {
                state = STATE_SHOWN;
                // Starts the flash loop by fading back to 0, but only while attached; after a
                // detach, onAttachedToWindow restarts the loop instead.
                if (isAttachedToWindow()) {
                    animator = createAnimator(0, 1f);
                    animator.addListener(flashListener);
                    animator.start();
                }
            }
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationStart(Animator animation) {
            AppUtils.log("mShowListener.start()");
            state = STATE_SHOW_STARTED;
            setVisibility(View.VISIBLE);
        }
    };

    private final Animator.AnimatorListener flashListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            cancelAnimator();
            if (getAlpha() == 1f) {
                if (!isAttachedToWindow())
                    return;
                animator = createAnimator(0, 1f);
            } else {
                // A flash cut short by cancelAnimator ends between the two limits and returns
                // here, which stops the loop. The bottom end allows a tolerance of 0.005, while
                // the top end needs exactly 1.
                if (!(getAlpha() <= 0.005f) || !isAttachedToWindow())
                    return;
                animator = createAnimator(1, 1f);
            }
            animator.addListener(flashListener);
            animator.start();
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationStart(Animator animation) {
            AppUtils.log("mFlashListener.start()");
        }
    };

    public FlashImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The initial state follows the visibility set in the layout.
        if (getVisibility() == View.VISIBLE) {
            setAlpha(1f);
            state = STATE_SHOWN;
        } else {
            setAlpha(0f);
            state = STATE_HIDDEN;
        }
    }

    private void cancelAnimator() {
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
        animator = null;
    }

    private ValueAnimator createAnimator(float alpha, float durationFactor) {
        final float currentAlpha = getAlpha();
        // Duration is the alpha distance times durationFactor times 900 ms: from 0.4 to 1 with
        // factor 1 gives 540 ms, and a full 0 to 1 sweep gives 900 ms.
        final float distance = alpha > currentAlpha ? alpha - currentAlpha : currentAlpha - alpha;
        final ValueAnimator animator = ValueAnimator.ofFloat(currentAlpha, alpha);
        animator.setDuration((long)(distance * durationFactor * 900f));
        animator.addUpdateListener(alphaUpdateListener);
        return animator;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts flashing when a visible view is attached again, fading down from its current
        // alpha.
        if (getVisibility() == View.VISIBLE) {
            cancelAnimator();
            animator = createAnimator(0, 1f);
            animator.addListener(flashListener);
            animator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        AppUtils.log("");
        // Drops any pending delayed hide so it cannot run on a detached view.
        handler.removeCallbacksAndMessages(null);
        cancelAnimator();
    }

    public void setFlashVisibility(boolean visible) {
        if (visible) {
            // A pending delayed hide already counts as HIDE_STARTED, so showing again removes it
            // and fades in from the current alpha.
            if (state == STATE_HIDE_STARTED || state == STATE_HIDDEN) {
                handler.removeCallbacksAndMessages(null);
                cancelAnimator();
                animator = createAnimator(1, 1f);
                animator.addListener(showListener);
                animator.start();
            }
        } else if (state == STATE_SHOW_STARTED || state == STATE_SHOWN) {
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(hideRunnable, 900);
            // Set at once so repeated hide calls during the 900 ms delay do not repost the
            // runnable; the flash keeps running until hideRunnable replaces it.
            state = STATE_HIDE_STARTED;
        }
    }
}
