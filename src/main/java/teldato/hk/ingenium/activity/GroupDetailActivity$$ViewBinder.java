/*
 * Copies views from an inflated layout into the fields of a GroupDetailActivity. For each of
 * fourteen resource ids, bind looks the view up in source through the ButterKnife finder and casts
 * it to the field's declared widget type. unbind sets the same fourteen fields back to null. The
 * quoted field names are the labels the finder uses when it reports a lookup or cast failure.
 */
package teldato.hk.ingenium.activity;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import teldato.hk.ingenium.R;

public class GroupDetailActivity$$ViewBinder<T extends GroupDetailActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Each field is filled by a pair of calls. findRequiredView fails if the id is absent from
   * source instead of returning null, and castView fails if the view found is not the field's
   * type. So once bind returns, every field below is non-null.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // One local is reused for every lookup; it only carries each found view into the cast that
    // follows it.
    View view;
    // For example, the view with id group_setting_add_btn must be an ImageView or a subclass of
    // one to land in addBtn. Any other widget type makes castView fail with the label field
    // 'addBtn'.
    view = finder.findRequiredView(source, R.id.group_setting_add_btn, "field 'addBtn'");
    target.addBtn = (ImageView) finder.castView(view, R.id.group_setting_add_btn, "field 'addBtn'");
    view = finder.findRequiredView(source, R.id.save_btn, "field 'saveBtn'");
    target.saveBtn = (Button) finder.castView(view, R.id.save_btn, "field 'saveBtn'");
    view = finder.findRequiredView(source, R.id.group_setting_edit_text, "field 'editText'");
    target.editText = (TextView) finder.castView(view, R.id.group_setting_edit_text, "field 'editText'");
    view = finder.findRequiredView(source, R.id.group_setting_label_box, "field 'buttonContainer'");
    target.buttonContainer = (RelativeLayout) finder.castView(view, R.id.group_setting_label_box, "field 'buttonContainer'");
    view = finder.findRequiredView(source, R.id.group_setting_edit_image, "field 'editImage'");
    target.editImage = (ImageView) finder.castView(view, R.id.group_setting_edit_image, "field 'editImage'");
    view = finder.findRequiredView(source, R.id.group_setting_container, "field 'container'");
    target.container = (RelativeLayout) finder.castView(view, R.id.group_setting_container, "field 'container'");
    view = finder.findRequiredView(source, R.id.group_setting_standard_btn, "field 'standardBtn'");
    target.standardBtn = (Button) finder.castView(view, R.id.group_setting_standard_btn, "field 'standardBtn'");
    view = finder.findRequiredView(source, R.id.group_setting_dtw_btn, "field 'dtwBtn'");
    target.dtwBtn = (Button) finder.castView(view, R.id.group_setting_dtw_btn, "field 'dtwBtn'");
    view = finder.findRequiredView(source, R.id.group_setting_tunable_btn, "field 'tunableBtn'");
    target.tunableBtn = (Button) finder.castView(view, R.id.group_setting_tunable_btn, "field 'tunableBtn'");
    view = finder.findRequiredView(source, R.id.group_setting_rgbw_btn, "field 'rgbwBtn'");
    target.rgbwBtn = (Button) finder.castView(view, R.id.group_setting_rgbw_btn, "field 'rgbwBtn'");
    view = finder.findRequiredView(source, R.id.group_setting_all_btn, "field 'allBtn'");
    target.allBtn = (Button) finder.castView(view, R.id.group_setting_all_btn, "field 'allBtn'");
    view = finder.findRequiredView(source, R.id.group_setting_dimming_btn, "field 'dimmingBtn'");
    target.dimmingBtn = (Button) finder.castView(view, R.id.group_setting_dimming_btn, "field 'dimmingBtn'");
    view = finder.findRequiredView(source, R.id.group_setting_timer_btn, "field 'timerBtn'");
    target.timerBtn = (Button) finder.castView(view, R.id.group_setting_timer_btn, "field 'timerBtn'");
    view = finder.findRequiredView(source, R.id.title_text, "field 'title_text'");
    target.title_text = (TextView) finder.castView(view, R.id.title_text, "field 'title_text'");
  }

  /**
   * Clears exactly the fourteen fields that bind sets, so the target no longer holds these views
   * after unbinding and reading them afterwards gives null.
   */
  @Override public void unbind(T target) {
    target.addBtn = null;
    target.saveBtn = null;
    target.editText = null;
    target.buttonContainer = null;
    target.editImage = null;
    target.container = null;
    target.standardBtn = null;
    target.dtwBtn = null;
    target.tunableBtn = null;
    target.rgbwBtn = null;
    target.allBtn = null;
    target.dimmingBtn = null;
    target.timerBtn = null;
    target.title_text = null;
  }
}
