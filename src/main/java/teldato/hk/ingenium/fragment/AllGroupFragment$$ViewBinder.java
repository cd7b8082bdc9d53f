/*
 * Binds the grid view from the fragment layout into the fragment's groupGrid field on bind, with
 * ButterKnife failing if that view is absent or of the wrong type, and clears the field again on
 * unbind.
 */
package teldato.hk.ingenium.fragment;

import android.view.View;
import android.widget.GridView;

import butterknife.ButterKnife;

import teldato.hk.ingenium.R;

public class AllGroupFragment$$ViewBinder<T extends teldato.hk.ingenium.fragment.AllGroupFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.fragment_all_group_gridview, "field 'groupGrid'");
    target.groupGrid = (GridView) finder.castView(view, R.id.fragment_all_group_gridview, "field 'groupGrid'");
  }

  @Override public void unbind(T target) {
    target.groupGrid = null;
  }
}
