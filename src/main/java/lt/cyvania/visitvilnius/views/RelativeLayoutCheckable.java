package lt.cyvania.visitvilnius.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import lt.cyvania.visitvilnius.interfaces.CheckableStateChangeListener;

/**
 * A row that can be checked, by a ListView in a choice mode or by hand. The checked state is part
 * of its drawable state, so backgrounds and children with duplicateParentState follow it.
 */
public class RelativeLayoutCheckable extends RelativeLayout implements Checkable {

    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    private boolean checked;
    private CheckableStateChangeListener listener;

    public RelativeLayoutCheckable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The listener hears every change of the checked state, not repeats of the same state.
     */
    public void setOnStateChangeListener(CheckableStateChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
            if (listener != null) {
                listener.onStateChanged(checked);
            }
        }
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }
}
