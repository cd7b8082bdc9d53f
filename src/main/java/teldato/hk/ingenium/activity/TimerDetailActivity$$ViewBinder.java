/*
 * Fills the view fields of a TimerDetailActivity from its inflated layout, and clears them again.
 * bind looks up each view by resource id through the ButterKnife Finder and casts it to the widget
 * type of the matching field. The quoted field description is what the Finder reports if a lookup
 * or cast fails. unbind nulls the same sixteen fields so the activity no longer holds its views.
 */
package teldato.hk.ingenium.activity;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.ButterKnife;

import teldato.hk.ingenium.R;

public class TimerDetailActivity$$ViewBinder<T extends TimerDetailActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Assigns the fields in the order they are declared in the activity; every view is required, so
   * a layout without one of these ids fails here rather than leaving a null field.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // One local is reused for every lookup, holding the found view only until it is cast and
    // stored.
    View view;
    view = (View) finder.findRequiredView(source, R.id.timer_detail_on_time, "field 'onTime'");
    target.onTime = (TextView) finder.castView(view, R.id.timer_detail_on_time, "field 'onTime'");
    view = (View) finder.findRequiredView(source, R.id.timer_detail_off_time, "field 'offTime'");
    target.offTime = (TextView) finder.castView(view, R.id.timer_detail_off_time, "field 'offTime'");
    view = (View) finder.findRequiredView(source, R.id.timer_detail_toggle_btn, "field 'timerBtn'");
    // The timer on/off control is cast to Switch, so the layout must declare a Switch (or a
    // subclass) under this id.
    target.timerBtn = (Switch) finder.castView(view, R.id.timer_detail_toggle_btn, "field 'timerBtn'");
    view = (View) finder.findRequiredView(source, R.id.timer_detail_on, "field 'timerOnLayout'");
    // The start-time row is a RelativeLayout because the activity makes the whole row clickable to
    // open the time picker.
    target.timerOnLayout = (RelativeLayout) finder.castView(view, R.id.timer_detail_on, "field 'timerOnLayout'");
    view = (View) finder.findRequiredView(source, R.id.timer_detail_on_toggle_btn, "field 'onBtn'");
    target.onBtn = (Switch) finder.castView(view, R.id.timer_detail_on_toggle_btn, "field 'onBtn'");
    view = (View) finder.findRequiredView(source, R.id.timer_detail_off, "field 'timerOffLayout'");
    target.timerOffLayout = (RelativeLayout) finder.castView(view, R.id.timer_detail_off, "field 'timerOffLayout'");
    view = (View) finder.findRequiredView(source, R.id.timer_detail_off_toggle_btn, "field 'offBtn'");
    target.offBtn = (Switch) finder.castView(view, R.id.timer_detail_off_toggle_btn, "field 'offBtn'");
    view = (View) finder.findRequiredView(source, R.id.timer_detail_repeat_toggle_btn, "field 'repeatBtn'");
    target.repeatBtn = (Switch) finder.castView(view, R.id.timer_detail_repeat_toggle_btn, "field 'repeatBtn'");
    // The seven day buttons are ToggleButtons; the activity later tags each with a day index and
    // shares one listener between them.
    view = (View) finder.findRequiredView(source, R.id.sunday_btn, "field 'sunBtn'");
    target.sunBtn = (ToggleButton) finder.castView(view, R.id.sunday_btn, "field 'sunBtn'");
    view = (View) finder.findRequiredView(source, R.id.monday_btn, "field 'monBtn'");
    target.monBtn = (ToggleButton) finder.castView(view, R.id.monday_btn, "field 'monBtn'");
    view = (View) finder.findRequiredView(source, R.id.tuesday_btn, "field 'tuesBtn'");
    target.tuesBtn = (ToggleButton) finder.castView(view, R.id.tuesday_btn, "field 'tuesBtn'");
    view = (View) finder.findRequiredView(source, R.id.wednesday_btn, "field 'wedBtn'");
    target.wedBtn = (ToggleButton) finder.castView(view, R.id.wednesday_btn, "field 'wedBtn'");
    view = (View) finder.findRequiredView(source, R.id.thursday_btn, "field 'thurBtn'");
    target.thurBtn = (ToggleButton) finder.castView(view, R.id.thursday_btn, "field 'thurBtn'");
    view = (View) finder.findRequiredView(source, R.id.friday_btn, "field 'friBtn'");
    target.friBtn = (ToggleButton) finder.castView(view, R.id.friday_btn, "field 'friBtn'");
    view = (View) finder.findRequiredView(source, R.id.saturday_btn, "field 'satBtn'");
    target.satBtn = (ToggleButton) finder.castView(view, R.id.saturday_btn, "field 'satBtn'");
    // The save control is a plain TextView that the activity gives a click listener.
    view = (View) finder.findRequiredView(source, R.id.timer_save_btn, "field 'saveBtn'");
    target.saveBtn = (TextView) finder.castView(view, R.id.timer_save_btn, "field 'saveBtn'");
  }

  /**
   * Must list the same fields that bind sets; a field added to bind but left out here keeps its
   * view after unbinding.
   */
  @Override public void unbind(T target) {
    target.onTime = null;
    target.offTime = null;
    target.timerBtn = null;
    target.timerOnLayout = null;
    target.onBtn = null;
    target.timerOffLayout = null;
    target.offBtn = null;
    target.repeatBtn = null;
    target.sunBtn = null;
    target.monBtn = null;
    target.tuesBtn = null;
    target.wedBtn = null;
    target.thurBtn = null;
    target.friBtn = null;
    target.satBtn = null;
    target.saveBtn = null;
  }
}
