/*
 * A TextSwitcher whose two child text views cross-fade in 200 ms, with the faded-out child cleared
 * once its fade ends. setLayout installs the factory that inflates both children, so the children
 * exist only after it is called. Text goes through setTextAnimated, which skips text equal to what
 * is shown. It then either animates to the other child or writes the shown child directly.
 */
package kr.pe.designerj.airbudspopup.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

public class TextFadeSwitcher extends TextSwitcher {

    public TextFadeSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        final Animation in = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        in.setDuration(200);
        setInAnimation(in);
        final Animation out = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        out.setDuration(200);
        out.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clear the child that has just been faded out
                final TextView textView = (TextView)getChildAt(getDisplayedChild() == 0 ? 1 : 0);
                if (textView != null) {
                    textView.setText("");
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        setOutAnimation(out);
    }

    public void setLayout(final int layoutResId) {
        setFactory(new ViewSwitcher.ViewFactory() {

            @Override
            public View makeView() {
                final LayoutInflater inflater =
                        LayoutInflater.from(getContext());
                // The switcher calls this once for each of its two children when the factory is
                // set.
                return inflater.inflate(layoutResId, null);
            }
        });
    }

    public void setText(int resId) {
        setTextResource(resId, true);
    }

    public void setText(String text) {
        setTextAnimated(text, true);
    }

    public void setTextAnimated(String text, boolean animate) {
        final TextView textView = (TextView)getCurrentView();
        // Text equal to what is shown returns early, so repeated calls do not restart the fade;
        // null text skips this check.
        if (text != null && textView != null && text.equals(textView.getText().toString()))
            return;
        if (animate || textView == null) {
            // super.setText writes the next child and switches to it, which runs both fade
            // animations.
            super.setText(text);
        } else {
            textView.setText(text);
        }
    }

    public void setTextResource(int resId, boolean animate) {
        final CharSequence text = getContext().getResources().getText(resId);
        // toString drops any styling in the resource text.
        setTextAnimated(text.toString(), animate);
    }
}
