/*
 * A text view that fades in over 500 ms when given non-empty text, and fades out and then clears
 * its text when given empty text. The two animator listeners set the state field at the start and
 * end of each fade. setFadeText reads that state to choose between starting a fade, swapping the
 * text in place, or doing nothing. When the tag holds a View, that view's alpha follows this one,
 * scaled to stay between 0.3 and 1.
 */
package kr.pe.designerj.airbudspopup.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

public class FadeTextView extends AppCompatTextView {

    private final static int STATE_FADE_OUT_STARTED = 0;

    private final static int STATE_FADE_OUTED = 1;

    private final static int STATE_FADE_IN_STARTED = 2;

    private final static int STATE_FADE_INED = 3;

    private ValueAnimator animator;

    private int state;

    private final ValueAnimator.AnimatorUpdateListener alphaUpdateListener = new ValueAnimator.AnimatorUpdateListener() {

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            final float f = (Float)animation.getAnimatedValue();
            setAlpha(f);
            if (getTag() != null) {
                final View view = (View)getTag();
                // Maps 0..1 onto 0.3..1, so alpha 0.5 here gives 0.65 on the tagged view, and
                // fully faded text still leaves that view dimmed rather than hidden.
                view.setAlpha(0.7f * f + 0.3f);
            }
        }
    };

    private final Animator.AnimatorListener fadeOutListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // ValueAnimator.cancel also calls onAnimationEnd, so a fade-out cut short by a fade-in
            // still has alpha above 0 and leaves the state and text alone.
            if (getAlpha() == 0f) {
                state = STATE_FADE_OUTED;
                setText(null);
            }
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationStart(Animator animation) {
            state = STATE_FADE_OUT_STARTED;
        }
    };

    private final Animator.AnimatorListener fadeInListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (getAlpha() == 1f) {
                state = STATE_FADE_INED;
            }
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationStart(Animator animation) {
            state = STATE_FADE_IN_STARTED;
        }
    };

    public FadeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The starting state follows the text set in the layout, so an empty view starts hidden
        // and a filled one starts visible.
        if (TextUtils.isEmpty(getText())) {
            setAlpha(0f);
            state = STATE_FADE_OUTED;
        } else {
            setAlpha(1f);
            state = STATE_FADE_INED;
        }
    }

    public void setFadeText(String text) {
        if (!TextUtils.isEmpty(text)) {
            if (state == STATE_FADE_OUT_STARTED || state == STATE_FADE_OUTED) {
                setText(text);
                if (animator != null && animator.isRunning()) {
                    animator.cancel();
                }
                // Starts from the current alpha, so reversing a fade-out that had reached 0.4
                // climbs the remaining 0.6 over the full 500 ms.
                animator = ValueAnimator.ofFloat(getAlpha(), 1f);
                animator.setDuration(500);
                animator.addUpdateListener(alphaUpdateListener);
                animator.addListener(fadeInListener);
                animator.start();
                return;
            }
            // Already visible or fading in: the text is swapped without restarting the animation.
            if (state == STATE_FADE_IN_STARTED || state == STATE_FADE_INED) {
                setText(text);
            }
        } else {
            if (state == STATE_FADE_OUTED) {
                setText(null);
                return;
            }
            // Only a visible or fading-in view needs a fade-out; a view already fading out keeps
            // its running animator.
            if (state != STATE_FADE_IN_STARTED && state != STATE_FADE_INED)
                return;
            if (animator != null && animator.isRunning()) {
                animator.cancel();
            }
            animator = ValueAnimator.ofFloat(getAlpha(), 0f);
            animator.setDuration(500);
            animator.addUpdateListener(alphaUpdateListener);
            animator.addListener(fadeOutListener);
            animator.start();
        }
    }
}
