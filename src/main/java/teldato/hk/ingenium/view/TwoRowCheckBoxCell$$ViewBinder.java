/*
 * Binds the six views of a TwoRowCheckBoxCell's layout into the cell's fields: a date label, a
 * time button and a check box for each of its two rows. unbind sets all six back to null. bind
 * runs from ButterKnife.bind(this) in the cell's constructor.
 */
package teldato.hk.ingenium.view;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.ButterKnife;

import teldato.hk.ingenium.R;

public class TwoRowCheckBoxCell$$ViewBinder<T extends TwoRowCheckBoxCell> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Every lookup is required: a missing id makes the finder fail with the quoted field name, so
    // the layout must contain all six ids.
    view = finder.findRequiredView(source, R.id.textview_date, "field 'textview_date'");
    target.textview_date = finder.castView(view, R.id.textview_date, "field 'textview_date'");
    view = finder.findRequiredView(source, R.id.button_time, "field 'button_time'");
    target.button_time = finder.castView(view, R.id.button_time, "field 'button_time'");
    view = finder.findRequiredView(source, R.id.checkbox, "field 'checkBox'");
    target.checkBox = finder.castView(view, R.id.checkbox, "field 'checkBox'");
    // The second row's views carry the same names with a 2 suffix and go into separate fields.
    view = finder.findRequiredView(source, R.id.textview_date2, "field 'textview_date2'");
    target.textview_date2 = finder.castView(view, R.id.textview_date2, "field 'textview_date2'");
    view = finder.findRequiredView(source, R.id.button_time2, "field 'button_time2'");
    target.button_time2 = finder.castView(view, R.id.button_time2, "field 'button_time2'");
    view = finder.findRequiredView(source, R.id.checkbox2, "field 'checkBox2'");
    target.checkBox2 = finder.castView(view, R.id.checkbox2, "field 'checkBox2'");
  }

  /**
   * Clears the references so the cell no longer holds its views after unbinding.
   */
  @Override public void unbind(T target) {
    target.textview_date = null;
    target.button_time = null;
    target.checkBox = null;
    target.textview_date2 = null;
    target.button_time2 = null;
    target.checkBox2 = null;
  }
}
