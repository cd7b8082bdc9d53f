/*
 * Connects SelectControllerGroupActivity's grid field to the view with id
 * select_controller_group_gridview, failing when it is absent. unbind sets the field back to null
 * so the activity drops the reference.
 */
package teldato.hk.ingenium.activity;

import android.view.View;
import android.widget.GridView;

import butterknife.ButterKnife;

import teldato.hk.ingenium.R;

public class SelectControllerGroupActivity$$ViewBinder<T extends teldato.hk.ingenium.activity.SelectControllerGroupActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.select_controller_group_gridview, "field 'setGroupGrid'");
    target.setGroupGrid = finder.castView(view, R.id.select_controller_group_gridview, "field 'setGroupGrid'");
  }

  @Override public void unbind(T target) {
    target.setGroupGrid = null;
  }
}
