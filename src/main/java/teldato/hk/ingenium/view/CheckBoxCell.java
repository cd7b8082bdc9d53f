/*
 * A row that shows a text title or a caller-supplied view beside a check box, and reports user
 * toggles to one registered listener. Construction inflates the layout and binds the three view
 * fields. The listener setter decides whether the check box gets the internal bridge listener, and
 * setSwitchChecked changes the state without a callback.
 */
package teldato.hk.ingenium.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import teldato.hk.ingenium.R;

public class CheckBoxCell extends FrameLayout {
    @Bind(R.id.container_view) FrameLayout containerView;
    @Bind(R.id.textview_title) TextView title;
    @Bind(R.id.checkbox) CheckBox checkBox;

    /**
     * When this is null, the check box carries no change listener at all.
     */
    OnSwitchCheckChangedListener onSwitchCheckChangedListener;

    public CheckBoxCell(Context context) {
        super(context);
        sharedConstructor(context);
    }

    public CheckBoxCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        sharedConstructor(context);
    }

    public CheckBoxCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        sharedConstructor(context);
    }

    private void sharedConstructor(Context context) {
        // Inflation has to come first, because bind looks the views up among the children it adds.
        inflate(context, R.layout.cell_checkbox, this);
        ButterKnife.bind(this);
    }

    /**
     * Bridges the check box's callback to the cell's own interface and passes this cell, so one
     * listener can serve many cells.
     */
    CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            onSwitchCheckChangedListener.onSwitchCheckChanged(CheckBoxCell.this, isChecked);
        }
    };
    public void setOnSwitchCheckChangedListener(OnSwitchCheckChangedListener onSwitchCheckChangedListener) {
        this.onSwitchCheckChangedListener = onSwitchCheckChangedListener;
        // The bridge is installed only for a non-null listener, so it never calls through a null
        // field.
        checkBox.setOnCheckedChangeListener(onSwitchCheckChangedListener == null ? null : onCheckedChangeListener);
    }

    public OnSwitchCheckChangedListener getOnSwitchCheckChangedListener() {
        return onSwitchCheckChangedListener;
    }

    public void setTitle(String title) {
        // Drops any view put in by setTitleView, so the text title is the only one shown.
        containerView.removeAllViews();
        this.title.setVisibility(VISIBLE);
        this.title.setText(title);
    }

    public void setTitleView(View view) {
        // Hides the text title and makes the given view the container's sole child.
        this.title.setVisibility(GONE);
        containerView.removeAllViews();
        containerView.addView(view);
    }

    public void setSwitchChecked(boolean checked) {
        // Detaching the bridge first makes this a silent update with no onSwitchCheckChanged call;
        // afterwards it is restored exactly as the listener setter left it.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(checked);
        checkBox.setOnCheckedChangeListener(onSwitchCheckChangedListener != null ? onCheckedChangeListener : null);
    }

    public interface OnSwitchCheckChangedListener {
        void onSwitchCheckChanged(CheckBoxCell cell, boolean isChecked);
    }
}
