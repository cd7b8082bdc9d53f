/*
 * Connects DimBulbFragment's seven widget fields to the views of its inflated layout and clears
 * them again. bind finds each id in source, casts the view to the field's type and assigns it;
 * unbind nulls the same fields. The fragment needs bind done before initData, which already writes
 * dimmingCurveBtn.
 */
package teldato.hk.ingenium.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.ButterKnife;

import teldato.hk.ingenium.R;
import teldato.hk.ingenium.view.SeekArc;

public class DimBulbFragment$$ViewBinder<T extends DimBulbFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // A missing id or wrong view type fails here, and the quoted field name appears in the error.
    view = (View) finder.findRequiredView(source, R.id.device_type_text, "field 'deviceTypeText'");
    target.deviceTypeText = (TextView) finder.castView(view, R.id.device_type_text, "field 'deviceTypeText'");
    view = (View) finder.findRequiredView(source, R.id.toggle_btn, "field 'switchBtn'");
    target.switchBtn = (ToggleButton) finder.castView(view, R.id.toggle_btn, "field 'switchBtn'");
    view = (View) finder.findRequiredView(source, R.id.detail_bulb_view, "field 'bulbView'");
    target.bulbView = (ImageView) finder.castView(view, R.id.detail_bulb_view, "field 'bulbView'");
    view = (View) finder.findRequiredView(source, R.id.bulb_brightness_text, "field 'progressText'");
    target.progressText = (TextView) finder.castView(view, R.id.bulb_brightness_text, "field 'progressText'");
    view = (View) finder.findRequiredView(source, R.id.bulb_brightness_seek_bar, "field 'seekBar'");
    target.seekBar = (SeekBar) finder.castView(view, R.id.bulb_brightness_seek_bar, "field 'seekBar'");
    view = (View) finder.findRequiredView(source, R.id.detail_round_seek_bar, "field 'seekArc'");
    target.seekArc = (SeekArc) finder.castView(view, R.id.detail_round_seek_bar, "field 'seekArc'");
    view = (View) finder.findRequiredView(source, R.id.set_dimming_curve_btn, "field 'dimmingCurveBtn'");
    target.dimmingCurveBtn = (Button) finder.castView(view, R.id.set_dimming_curve_btn, "field 'dimmingCurveBtn'");
  }

  @Override public void unbind(T target) {
    // After this the fragment's handlers see null widgets until bind runs again.
    target.deviceTypeText = null;
    target.switchBtn = null;
    target.bulbView = null;
    target.progressText = null;
    target.seekBar = null;
    target.seekArc = null;
    target.dimmingCurveBtn = null;
  }
}
