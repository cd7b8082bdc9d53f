/*
 * Butter Knife binder for SceneChooseActivity: bind finds the required view with id scene_list in
 * the source and stores it, cast to ListView, in the target's sceneListView field.
 */
package teldato.hk.ingenium.activity;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import teldato.hk.ingenium.R;

// Generated code from Butter Knife. Do not modify!
public class SceneChooseActivity$$ViewBinder<T extends teldato.hk.ingenium.activity.SceneChooseActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.scene_list, "field 'sceneListView'");
    target.sceneListView = (ListView) finder.castView(view, R.id.scene_list, "field 'sceneListView'");
  }

  /**
   * Clears the field so the target no longer holds the list view.
   */
  @Override public void unbind(T target) {
    target.sceneListView = null;
  }
}
