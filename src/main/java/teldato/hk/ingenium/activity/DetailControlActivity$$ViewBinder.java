/*
 * Connects the seven views of a DetailControlActivity to its annotated fields and clears them
 * again. bind looks up each view by id in the source and casts it to the field's type;
 * ButterKnife's findRequiredView fails when an id is absent, and the quoted field name ends up in
 * the error. unbind sets every field back to null, so the target no longer holds references to
 * those views.
 */
package teldato.hk.ingenium.activity;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import teldato.hk.ingenium.R;

public class DetailControlActivity$$ViewBinder<T extends teldato.hk.ingenium.activity.DetailControlActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // Scratch variable reused for each lookup before the cast into the typed field.
    View view;
    view = finder.findRequiredView(source, R.id.bulb_name_edit_text, "field 'nameText'");
    target.nameText = finder.castView(view, R.id.bulb_name_edit_text, "field 'nameText'");
    view = finder.findRequiredView(source, R.id.bulb_name_edit_image, "field 'editImage'");
    target.editImage = finder.castView(view, R.id.bulb_name_edit_image, "field 'editImage'");
    view = finder.findRequiredView(source, R.id.delete_btn, "field 'deleteBtn'");
    target.deleteBtn = finder.castView(view, R.id.delete_btn, "field 'deleteBtn'");
    view = finder.findRequiredView(source, R.id.set_group_btn, "field 'setGroupBtn'");
    target.setGroupBtn = finder.castView(view, R.id.set_group_btn, "field 'setGroupBtn'");
    view = finder.findRequiredView(source, R.id.timer_btn, "field 'timerBtn'");
    target.timerBtn = finder.castView(view, R.id.timer_btn, "field 'timerBtn'");
    view = finder.findRequiredView(source, R.id.firmware_upgrade_btn, "field 'firmUpgradeBtn'");
    target.firmUpgradeBtn = finder.castView(view, R.id.firmware_upgrade_btn, "field 'firmUpgradeBtn'");
    view = finder.findRequiredView(source, R.id.bottom_button_box, "field 'bottomBtn'");
    target.bottomBtn = finder.castView(view, R.id.bottom_button_box, "field 'bottomBtn'");
  }

  @Override
  public void unbind(T target) {
    // Clears exactly the fields bind set, in the same order.
    target.nameText = null;
    target.editImage = null;
    target.deleteBtn = null;
    target.setGroupBtn = null;
    target.timerBtn = null;
    target.firmUpgradeBtn = null;
    target.bottomBtn = null;
  }
}
