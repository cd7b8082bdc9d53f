/*
 * ButterKnife binder for CCTBulbFragment: each of its seven view fields is set from the layout by
 * id, and unbind sets each one back to null.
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
import teldato.hk.ingenium.view.TuneCircle;

public class CCTBulbFragment$$ViewBinder<T extends teldato.hk.ingenium.fragment.CCTBulbFragment> implements ButterKnife.ViewBinder<T> {
    /**
     * Each field is fetched with findRequiredView, which fails when the id is missing from the
     * layout and names the field in its message. castView then converts the view to the field's
     * declared type, such as ToggleButton or the custom SeekArc and TuneCircle.
     */
    @Override public void bind(final ButterKnife.Finder finder, T target, Object source) {
        View view;
        view = (View) finder.findRequiredView(source, R.id.toggle_btn, "field 'switchBtn'");
        target.switchBtn = (ToggleButton) finder.castView(view, R.id.toggle_btn, "field 'switchBtn'");
        view = (View) finder.findRequiredView(source, R.id.detail_bulb_view, "field 'bulbView'");
        target.bulbView = (ImageView) finder.castView(view, R.id.detail_bulb_view, "field 'bulbView'");
        view = (View) finder.findRequiredView(source, R.id.tune_bulb_view, "field 'tuneCircle'");
        target.tuneCircle = (TuneCircle) finder.castView(view, R.id.tune_bulb_view, "field 'tuneCircle'");
        view = (View) finder.findRequiredView(source, R.id.bulb_brightness_text, "field 'progressText'");
        target.progressText = (TextView) finder.castView(view, R.id.bulb_brightness_text, "field 'progressText'");
        view = (View) finder.findRequiredView(source, R.id.bulb_brightness_seek_bar, "field 'seekBar'");
        target.seekBar = (SeekBar) finder.castView(view, R.id.bulb_brightness_seek_bar, "field 'seekBar'");
        view = (View) finder.findRequiredView(source, R.id.detail_round_seek_bar, "field 'seekArc'");
        target.seekArc = (SeekArc) finder.castView(view, R.id.detail_round_seek_bar, "field 'seekArc'");
        view = (View) finder.findRequiredView(source, R.id.color_text, "field 'colorText'");
        target.colorText = (TextView) finder.castView(view, R.id.color_text, "field 'colorText'");
    }

    /**
     * Sets to null the same seven fields that bind assigned, so after unbinding the fragment no
     * longer references the old layout's views.
     */
    @Override public void unbind(T target) {
        target.switchBtn = null;
        target.bulbView = null;
        target.tuneCircle = null;
        target.progressText = null;
        target.seekBar = null;
        target.seekArc = null;
        target.colorText = null;
    }
}
