/*
 * A row with a text title or a custom title view next to a Switch, which forwards user toggles to
 * one registered listener. The layout is inflated and its three views bound at construction. The
 * listener setter installs or removes an internal bridge on the switch, setSwitchChecked updates
 * the state without a callback, and two more setters change the switch's on/off labels and its
 * thumb drawable.
 */
package teldato.hk.ingenium.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import teldato.hk.ingenium.R;

public class SwitchCell extends FrameLayout {
    @Bind(R.id.container_view) FrameLayout containerView;
    @Bind(R.id.textview_title) TextView title;
    @Bind(R.id.sswitch) Switch sSwitch;

    /**
     * Null leaves the switch with no change listener, so toggles go nowhere.
     */
    OnSwitchCheckChangedListener onSwitchCheckChangedListener;

    public SwitchCell(Context context) {
        super(context);
        sharedConstructor(context);
    }

    public SwitchCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        sharedConstructor(context);
    }

    public SwitchCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        sharedConstructor(context);
    }

    private void sharedConstructor(Context context) {
        // This has to precede the bind call, which finds the views among the children it adds.
        inflate(context, R.layout.cell_switch, this);
        ButterKnife.bind(this);
    }

    /**
     * Hands this cell, not the Switch, to the listener, so a listener shared by many rows can tell
     * which cell changed.
     */
    CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            onSwitchCheckChangedListener.onSwitchCheckChanged(SwitchCell.this, isChecked);
        }
    };
    public void setOnSwitchCheckChangedListener(OnSwitchCheckChangedListener onSwitchCheckChangedListener) {
        this.onSwitchCheckChangedListener = onSwitchCheckChangedListener;
        // The bridge is attached only for a non-null listener, so it never dereferences a null
        // field.
        sSwitch.setOnCheckedChangeListener(onSwitchCheckChangedListener == null ? null : onCheckedChangeListener);
    }

    public OnSwitchCheckChangedListener getOnSwitchCheckChangedListener() {
        return onSwitchCheckChangedListener;
    }

    public void setTitle(String title) {
        // Removes any custom title view so it does not sit next to the text.
        containerView.removeAllViews();
        this.title.setVisibility(VISIBLE);
        this.title.setText(title);
    }

    public void setTitleView(View view) {
        // Hides the text title and swaps in the given view as the container's only child.
        this.title.setVisibility(GONE);
        containerView.removeAllViews();
        containerView.addView(view);
    }

    public void setSwitchText(String textOn, String textOff) {
        // These are the labels the Switch shows for its on and off states.
        sSwitch.setTextOn(textOn);
        sSwitch.setTextOff(textOff);
    }

    public void setSwitchChecked(boolean checked) {
        // Silent update: with the bridge detached, setChecked fires no callback. The bridge is
        // reattached only if a listener is set.
        sSwitch.setOnCheckedChangeListener(null);
        sSwitch.setChecked(checked);
        sSwitch.setOnCheckedChangeListener(onSwitchCheckChangedListener != null ? onCheckedChangeListener : null);
    }

    public void setSwitchThumbResource(int resid) {
        sSwitch.setThumbResource(resid);
    }

    public interface OnSwitchCheckChangedListener {
        void onSwitchCheckChanged(SwitchCell cell, boolean isChecked);
    }
}
