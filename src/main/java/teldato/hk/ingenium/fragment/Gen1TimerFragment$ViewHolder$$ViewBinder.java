/*
 * Binds the views a Gen1TimerFragment.ViewHolder needs from an inflated layout and releases them
 * again. bind looks up six views by id and assigns them to the holder's fields, casting four of
 * them to their declared field types; unbind sets those same six fields back to null.
 */
package teldato.hk.ingenium.fragment;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import teldato.hk.ingenium.R;
import teldato.hk.ingenium.view.CheckBoxCell;
import teldato.hk.ingenium.view.SwitchCell;

public class Gen1TimerFragment$ViewHolder$$ViewBinder<T extends Gen1TimerFragment.ViewHolder> implements ButterKnife.ViewBinder<T> {
  /**
   * Each findRequiredView call fails with the quoted field description when the id is absent, so a
   * layout missing any of these six ids stops binding at that view. castView then converts the
   * found view to the target field's type.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.image_disabled_large, "field 'imageDisabledLarge'");
    target.imageDisabledLarge = view;
    view = finder.findRequiredView(source, R.id.image_disabled_small, "field 'imageDisabledSmall'");
    target.imageDisabledSmall = view;
    view = finder.findRequiredView(source, R.id.switchcell_speed, "field 'switchCellSpeed'");
    target.switchCellSpeed = finder.castView(view, R.id.switchcell_speed, "field 'switchCellSpeed'");
    view = finder.findRequiredView(source, R.id.switchcell_enable, "field 'switchCellEnabled'");
    target.switchCellEnabled = finder.castView(view, R.id.switchcell_enable, "field 'switchCellEnabled'");
    view = finder.findRequiredView(source, R.id.schedules, "field 'schedules'");
    target.schedules = finder.castView(view, R.id.schedules, "field 'schedules'");
    view = finder.findRequiredView(source, R.id.gen1_timer_save_btn, "field 'saveBtn'");
    target.saveBtn = finder.castView(view, R.id.gen1_timer_save_btn, "field 'saveBtn'");
  }

  /**
   * Clears exactly the fields bind assigned, so the holder stops referencing the view tree.
   */
  @Override public void unbind(T target) {
    target.imageDisabledLarge = null;
    target.imageDisabledSmall = null;
    target.switchCellSpeed = null;
    target.switchCellEnabled = null;
    target.schedules = null;
    target.saveBtn = null;
  }
}
