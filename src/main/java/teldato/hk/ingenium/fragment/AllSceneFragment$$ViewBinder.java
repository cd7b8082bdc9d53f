/*
 * ButterKnife binder that fills AllSceneFragment's grid field from the inflated layout, and clears
 * it again on unbind.
 */
package teldato.hk.ingenium.fragment;

import android.view.View;
import android.widget.GridView;

import butterknife.ButterKnife;

import teldato.hk.ingenium.R;

public class AllSceneFragment$$ViewBinder<T extends teldato.hk.ingenium.fragment.AllSceneFragment> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, T target, Object source) {
        View view;
        // The lookup is required, so a layout without this id fails, and the error message names
        // the sceneGrid field.
        view = (View) finder.findRequiredView(source, R.id.fragment_all_scene_gridview, "field 'sceneGrid'");
        target.sceneGrid = (GridView) finder.castView(view, R.id.fragment_all_scene_gridview, "field 'sceneGrid'");
    }

    @Override public void unbind(T target) {
        target.sceneGrid = null;
    }
}
