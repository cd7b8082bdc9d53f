/*
 * A two-row cell with an 'on' row and an 'off' row, each holding a date label, a time button and a
 * check box; the toggles of the two rows go to two separate listeners. Each row pairs a listener
 * field with an internal bridge that sits on its check box only while that field is non-null. Each
 * row also has a setter that changes its box without a callback. setDate writes one date into both
 * rows, while setTime and setOffTime fill the first and second rows' time buttons.
 */
package teldato.hk.ingenium.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import teldato.hk.ingenium.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.joda.time.DateTime;

public class TwoRowCheckBoxCell extends FrameLayout {
    @Bind(R.id.textview_date) TextView textview_date;
    @Bind(R.id.button_time) Button button_time;
    @Bind(R.id.checkbox) CheckBox checkBox;

    @Bind(R.id.textview_date2) TextView textview_date2;
    @Bind(R.id.button_time2) Button button_time2;
    @Bind(R.id.checkbox2) CheckBox checkBox2;

    /**
     * Receives toggles of checkBox, the first row.
     */
    OnSwitchCheckChangedListener onSwitchCheckChangedListener;
    /**
     * Receives toggles of checkBox2, the second row. Its interface type is the same as the first
     * row's.
     */
    OnSwitchCheckChangedListener offSwitchCheckChangedListener;

    public TwoRowCheckBoxCell(Context context) {
        super(context);
        sharedConstructor(context);
    }

    public TwoRowCheckBoxCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        sharedConstructor(context);
    }

    public TwoRowCheckBoxCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        sharedConstructor(context);
    }

    private void sharedConstructor(Context context) {
        // Inflation has to precede bind, which finds all six views among the children it adds.
        inflate(context, R.layout.cell_tworowcheckbox, this);
        ButterKnife.bind(this);
    }

    /**
     * The bridge for the first row reports this cell rather than the check box, so a listener can
     * tell cells apart but not rows.
     */
    CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            onSwitchCheckChangedListener.onSwitchCheckChanged(TwoRowCheckBoxCell.this, isChecked);
        }
    };
    public void setOnSwitchCheckChangedListener(OnSwitchCheckChangedListener onSwitchCheckChangedListener) {
        this.onSwitchCheckChangedListener = onSwitchCheckChangedListener;
        // Attached only for a non-null listener, so the bridge never calls through null.
        checkBox.setOnCheckedChangeListener(onSwitchCheckChangedListener == null ? null : onCheckedChangeListener);
    }

    public OnSwitchCheckChangedListener getOnSwitchCheckChangedListener() {
        return onSwitchCheckChangedListener;
    }

    /**
     * The bridge for the second row, which forwards to the off listener.
     */
    CompoundButton.OnCheckedChangeListener offCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            offSwitchCheckChangedListener.onSwitchCheckChanged(TwoRowCheckBoxCell.this, isChecked);
        }
    };
    /**
     * The parameter shares its name with the first row's setter, but it is stored as the second
     * row's listener.
     */
    public void setOffSwitchCheckChangedListener(OnSwitchCheckChangedListener onSwitchCheckChangedListener) {
        this.offSwitchCheckChangedListener = onSwitchCheckChangedListener;
        checkBox2.setOnCheckedChangeListener(onSwitchCheckChangedListener == null ? null : offCheckedChangeListener);
    }

    public OnSwitchCheckChangedListener getOffSwitchCheckChangedListener() {
        return offSwitchCheckChangedListener;
    }

    public void setOnSwitchChecked(boolean checked) {
        // Removes the bridge, sets the state, then restores it, so a programmatic change makes no
        // callback.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(checked);
        checkBox.setOnCheckedChangeListener(onSwitchCheckChangedListener != null ? onCheckedChangeListener : null);
    }

    public void setOffSwitchChecked(boolean checked) {
        // Same silent-update sequence for the second row, restoring the off bridge only if an off
        // listener is set.
        checkBox2.setOnCheckedChangeListener(null);
        checkBox2.setChecked(checked);
        checkBox2.setOnCheckedChangeListener(offSwitchCheckChangedListener != null ? offCheckedChangeListener : null);
    }

    public void setDate(DateTime date){
        // Both rows show the same date, as a two-digit day, a slash, a two-digit month and the
        // full weekday name.
        textview_date.setText(dateFormat.format(date.toDate()));
        textview_date2.setText(dateFormat.format(date.toDate()));
    }


    public void setTime(DateTime time){
        // Looks the button up by id again; it is the same view as the bound button_time field.
        Button t = ButterKnife.findById(this, R.id.button_time);
        t.setText(timeFormat.format(time.toDate()));
    }

    public void setOffTime(DateTime time){
        // Fills the second row's button, found by id like the first row's.
        Button t = ButterKnife.findById(this, R.id.button_time2);
        t.setText(timeFormat.format(time.toDate()));
    }
    /**
     * Field initializers run before the constructor body, so both formats exist before any setter
     * is called. Both use the default locale.
     */
    DateFormat dateFormat = new SimpleDateFormat("dd/MM EEEE");
    /**
     * 24-hour clock with zero padding: 9:05 in the evening shows as '21:05'.
     */
    DateFormat timeFormat = new SimpleDateFormat("HH:mm");

    public interface OnSwitchCheckChangedListener {
        void onSwitchCheckChanged(TwoRowCheckBoxCell cell, boolean isChecked);
    }
}
