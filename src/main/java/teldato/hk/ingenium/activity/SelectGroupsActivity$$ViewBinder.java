/*
 * ButterKnife binder that finds the group grid and the save button in the source view, casts them
 * into the activity's fields, and clears both fields again on unbind.
 */
package teldato.hk.ingenium.activity;

import android.view.View;

import butterknife.ButterKnife;

import teldato.hk.ingenium.R;

public class SelectGroupsActivity$$ViewBinder<T extends SelectGroupsActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.set_group_gridview, "field 'setGroupGrid'");
    target.setGroupGrid = finder.castView(view, R.id.set_group_gridview, "field 'setGroupGrid'");
    view = finder.findRequiredView(source, R.id.set_group_save_btn, "field 'saveBtn'");
    target.saveBtn = finder.castView(view, R.id.set_group_save_btn, "field 'saveBtn'");
  }

  /**
   * Nulling the fields lets the views be released once the activity is unbound.
   */
  @Override public void unbind(T target) {
    target.setGroupGrid = null;
    target.saveBtn = null;
  }
}
