/*
 * Connects eight views in the fragment's inflated layout to its fields by id, and releases them
 * again. bind looks up each view in source through the Finder, casts it to the field's declared
 * type and stores it on the target; the quoted field name is used only in error messages. unbind
 * clears the same eight fields.
 */
package teldato.hk.ingenium.fragment;

import android.view.View;

import butterknife.ButterKnife;

import teldato.hk.ingenium.R;

public class RGBGroupFragment$$ViewBinder<T extends teldato.hk.ingenium.fragment.RGBGroupFragment> implements butterknife.ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Every lookup is required, so a layout without one of these ids makes binding fail and names
    // the field in the error, not leave the field null.
    view = finder.findRequiredView(source, R.id.color_circle, "field 'mColorCircle'");
    target.mColorCircle = finder.castView(view, R.id.color_circle, "field 'mColorCircle'");
    view = finder.findRequiredView(source, R.id.group_rgb_brightness_seek_bar, "field 'seekBar'");
    target.seekBar = finder.castView(view, R.id.group_rgb_brightness_seek_bar, "field 'seekBar'");
    view = finder.findRequiredView(source, R.id.color_text, "field 'colorText'");
    target.colorText = finder.castView(view, R.id.color_text, "field 'colorText'");
    view = finder.findRequiredView(source, R.id.group_setting_rgb_round_seek_bar, "field 'seekArc'");
    target.seekArc = finder.castView(view, R.id.group_setting_rgb_round_seek_bar, "field 'seekArc'");
    view = finder.findRequiredView(source, R.id.group_rgb_brightness_text, "field 'progressText'");
    target.progressText = finder.castView(view, R.id.group_rgb_brightness_text, "field 'progressText'");
    view = finder.findRequiredView(source, R.id.detail_bulb_view, "field 'bulbView'");
    target.bulbView = finder.castView(view, R.id.detail_bulb_view, "field 'bulbView'");
    view = finder.findRequiredView(source, R.id.group_rgb_toggle_btn, "field 'switchBtn'");
    target.switchBtn = finder.castView(view, R.id.group_rgb_toggle_btn, "field 'switchBtn'");
    view = finder.findRequiredView(source, R.id.group_rw_toggle_btn, "field 'rwBtn'");
    target.rwBtn = finder.castView(view, R.id.group_rw_toggle_btn, "field 'rwBtn'");
  }

  /**
   * Nulls every field bind set, so the fragment stops holding its views after it drops its layout;
   * the fields must not be used after this until bind runs again.
   */
  @Override public void unbind(T target) {
    target.mColorCircle = null;
    target.seekBar = null;
    target.colorText = null;
    target.seekArc = null;
    target.progressText = null;
    target.bulbView = null;
    target.switchBtn = null;
    target.rwBtn = null;
  }
}
