/*
 * Binds the bulb detail layout to STDBulbFragment. bind looks up each widget by resource id, casts
 * it to the matching field's type and stores it in that package-private field. unbind clears the
 * same seven fields. The quoted string passed with each lookup names the field, so a missing or
 * wrongly typed view produces an error that points to it.
 */
package teldato.hk.ingenium.fragment;

import android.view.View;

import butterknife.ButterKnife;

import teldato.hk.ingenium.R;

public class STDBulbFragment$$ViewBinder<T extends STDBulbFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView throws instead of returning null when the id is absent from the inflated
   * layout, so a layout without one of these widgets fails here and not later on first use.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.toggle_btn, "field 'switchBtn'");
    target.switchBtn = finder.castView(view, R.id.toggle_btn, "field 'switchBtn'");
    view = finder.findRequiredView(source, R.id.detail_bulb_view, "field 'bulbView'");
    target.bulbView = finder.castView(view, R.id.detail_bulb_view, "field 'bulbView'");
    view = finder.findRequiredView(source, R.id.bulb_brightness_text, "field 'progressText'");
    target.progressText = finder.castView(view, R.id.bulb_brightness_text, "field 'progressText'");
    view = finder.findRequiredView(source, R.id.detail_bluetooth_icon, "field 'bluetooth'");
    target.bluetooth = finder.castView(view, R.id.detail_bluetooth_icon, "field 'bluetooth'");
    view = finder.findRequiredView(source, R.id.bulb_brightness_seek_bar, "field 'seekBar'");
    target.seekBar = finder.castView(view, R.id.bulb_brightness_seek_bar, "field 'seekBar'");
    view = finder.findRequiredView(source, R.id.detail_round_seek_bar, "field 'seekArc'");
    target.seekArc = finder.castView(view, R.id.detail_round_seek_bar, "field 'seekArc'");
    view = finder.findRequiredView(source, R.id.set_dimming_curve_btn, "field 'dimmingCurveBtn'");
    target.dimmingCurveBtn = finder.castView(view, R.id.set_dimming_curve_btn, "field 'dimmingCurveBtn'");
  }

  /**
   * Drops all seven references set in bind, so the fragment keeps no views once they are released.
   */
  @Override public void unbind(T target) {
    target.switchBtn = null;
    target.bulbView = null;
    target.progressText = null;
    target.bluetooth = null;
    target.seekBar = null;
    target.seekArc = null;
    target.dimmingCurveBtn = null;
  }
}
