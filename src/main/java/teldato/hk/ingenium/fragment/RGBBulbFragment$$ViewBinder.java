/*
 * Assigns each view field of RGBBulbFragment from the inflated layout and clears them again. bind
 * looks up every view by id in source, casts it to the field's type and stores it. unbind sets the
 * same eight fields to null.
 */
package teldato.hk.ingenium.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.ButterKnife;

import teldato.hk.ingenium.R;
import teldato.hk.ingenium.view.RGBCircle;
import teldato.hk.ingenium.view.SeekArc;

public class RGBBulbFragment$$ViewBinder<T extends RGBBulbFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws if the id is absent from source. The quoted field name only labels
    // that error and the cast error from castView.
    view = finder.findRequiredView(source, R.id.toggle_btn, "field 'switchBtn'");
    target.switchBtn = finder.castView(view, R.id.toggle_btn, "field 'switchBtn'");
    view = finder.findRequiredView(source, R.id.rw_toogle_btn, "field 'rwBtn'");
    target.rwBtn = finder.castView(view, R.id.rw_toogle_btn, "field 'rwBtn'");
    view = finder.findRequiredView(source, R.id.detail_bulb_view, "field 'bulbView'");
    target.bulbView = finder.castView(view, R.id.detail_bulb_view, "field 'bulbView'");
    view = finder.findRequiredView(source, R.id.detail_rgb_bulb_view, "field 'rgbCircle'");
    target.rgbCircle = finder.castView(view, R.id.detail_rgb_bulb_view, "field 'rgbCircle'");
    view = finder.findRequiredView(source, R.id.bulb_brightness_text, "field 'progressText'");
    target.progressText = finder.castView(view, R.id.bulb_brightness_text, "field 'progressText'");
    view = finder.findRequiredView(source, R.id.bulb_brightness_seek_bar, "field 'seekBar'");
    target.seekBar = finder.castView(view, R.id.bulb_brightness_seek_bar, "field 'seekBar'");
    view = finder.findRequiredView(source, R.id.detail_round_seek_bar, "field 'seekArc'");
    target.seekArc = finder.castView(view, R.id.detail_round_seek_bar, "field 'seekArc'");
    view = finder.findRequiredView(source, R.id.bulb_color_text, "field 'colorText'");
    target.colorText = finder.castView(view, R.id.bulb_color_text, "field 'colorText'");
  }

  /**
   * After this the fields are null, so fragment code that reads them must not run until bind is
   * called again.
   */
  @Override public void unbind(T target) {
    target.switchBtn = null;
    target.rwBtn = null;
    target.bulbView = null;
    target.rgbCircle = null;
    target.progressText = null;
    target.seekBar = null;
    target.seekArc = null;
    target.colorText = null;
  }
}
