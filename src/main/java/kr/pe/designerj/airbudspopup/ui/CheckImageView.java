/*
 * An image view with a checked flag that shows up in its drawable state, so a state-list drawable
 * can pick a different image when checked. setChecked and toggle change the flag and call
 * refreshDrawableState, which makes the framework rebuild the state through onCreateDrawableState,
 * where state_checked is merged in.
 */
package kr.pe.designerj.airbudspopup.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

public class CheckImageView extends AppCompatImageView implements Checkable {

    private static final int[] checkedState = { android.R.attr.state_checked };

    private boolean checked;

    public CheckImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @return the checked
     */
    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot so mergeDrawableStates has room to add state_checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            ImageView.mergeDrawableStates(drawableState, checkedState);
        }
        return drawableState;
    }

    /**
     * @param checked the checked to set
     */
    @Override
    public void setChecked(boolean checked) {
        if (this.checked == checked)
            return;
        this.checked = checked;
        refreshDrawableState();
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
