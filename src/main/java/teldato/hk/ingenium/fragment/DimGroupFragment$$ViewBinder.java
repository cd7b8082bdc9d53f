/*
 * Binds the five extra views of the dimmer group screen into a DimGroupFragment's fields, and
 * clears them again on unbind. Both methods call the parent binder first, so anything it manages
 * is set or cleared before these fields.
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

public class DimGroupFragment$$ViewBinder<T extends DimGroupFragment> extends DeviceGroupFragment$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // The parent binder runs first, so a fragment's inherited view fields are ready by the time
    // its own are assigned.
    super.bind(finder, target, source);

    View view;
    // ButterKnife's findRequiredView fails when the id is missing from the layout, and the quoted
    // text names the field in that error. castView converts the view to the field's type.
    view = finder.findRequiredView(source, R.id.group_setting_dimming_round_seek_bar, "field 'seekArc'");
    target.seekArc = finder.castView(view, R.id.group_setting_dimming_round_seek_bar, "field 'seekArc'");
    view = finder.findRequiredView(source, R.id.group_setting_dimming_brightness_seek_bar, "field 'seekBar'");
    target.seekBar = finder.castView(view, R.id.group_setting_dimming_brightness_seek_bar, "field 'seekBar'");
    view = finder.findRequiredView(source, R.id.group_setting_dimming_brightness_text, "field 'progressText'");
    target.progressText = finder.castView(view, R.id.group_setting_dimming_brightness_text, "field 'progressText'");
    view = finder.findRequiredView(source, R.id.group_toggle_btn, "field 'switchBtn'");
    target.switchBtn = finder.castView(view, R.id.group_toggle_btn, "field 'switchBtn'");
    view = finder.findRequiredView(source, R.id.group_setting_dimmimg_bulb_view, "field 'bulbView'");
    target.bulbView = finder.castView(view, R.id.group_setting_dimmimg_bulb_view, "field 'bulbView'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    // Nulling the fields drops the references to views that belong to the old layout, and each
    // field set in bind is cleared here.
    target.seekArc = null;
    target.seekBar = null;
    target.progressText = null;
    target.switchBtn = null;
    target.bulbView = null;
  }
}
