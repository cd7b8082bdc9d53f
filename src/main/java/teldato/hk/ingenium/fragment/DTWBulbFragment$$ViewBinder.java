/*
 * Binds the bulb detail screen's five views into the fragment's fields: power toggle, bulb image,
 * brightness text, linear seek bar and round SeekArc. unbind clears them again. No listeners are
 * attached here; the fragment sets its own.
 */
package teldato.hk.ingenium.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.ButterKnife;

import teldato.hk.ingenium.R;
import teldato.hk.ingenium.view.SeekArc;

public class DTWBulbFragment$$ViewBinder<T extends teldato.hk.ingenium.fragment.DTWBulbFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, T target, Object source) {
    View view;
    // Each lookup throws if the id is missing from the inflated layout. castView throws if the
    // view is not of the field's type, naming the field in the message.
    view = finder.findRequiredView(source, R.id.toggle_btn, "field 'switchBtn'");
    target.switchBtn = finder.<ToggleButton>castView(view, R.id.toggle_btn, "field 'switchBtn'");
    view = finder.findRequiredView(source, R.id.detail_bulb_view, "field 'bulbView'");
    target.bulbView = finder.<ImageView>castView(view, R.id.detail_bulb_view, "field 'bulbView'");
    view = finder.findRequiredView(source, R.id.bulb_brightness_text, "field 'progressText'");
    target.progressText = finder.<TextView>castView(view, R.id.bulb_brightness_text, "field 'progressText'");
    view = finder.findRequiredView(source, R.id.bulb_brightness_seek_bar, "field 'seekBar'");
    target.seekBar = finder.<SeekBar>castView(view, R.id.bulb_brightness_seek_bar, "field 'seekBar'");
    view = finder.findRequiredView(source, R.id.detail_round_seek_bar, "field 'seekArc'");
    target.seekArc = finder.<SeekArc>castView(view, R.id.detail_round_seek_bar, "field 'seekArc'");
  }

  @Override
  public void unbind(T target) {
    // After unbind, any fragment code still touching these fields gets a NullPointerException.
    target.switchBtn = null;
    target.bulbView = null;
    target.progressText = null;
    target.seekBar = null;
    target.seekArc = null;
  }
}
