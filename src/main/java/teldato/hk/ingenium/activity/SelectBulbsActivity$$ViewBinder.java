/*
 * Connects the three annotated fields of SelectBulbsActivity to their views. bind looks up each id
 * in source through the finder, which fails when a required view is missing, and casts the view to
 * the field's type.
 */
package teldato.hk.ingenium.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import teldato.hk.ingenium.R;

public class SelectBulbsActivity$$ViewBinder<T extends teldato.hk.ingenium.activity.SelectBulbsActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.group_add_lamps_gridview, "field 'addLampGrid'");
    target.addLampGrid = finder.castView(view, R.id.group_add_lamps_gridview, "field 'addLampGrid'");
    view = finder.findRequiredView(source, R.id.group_add_lamps_add_btn, "field 'addBtn'");
    target.addBtn = finder.castView(view, R.id.group_add_lamps_add_btn, "field 'addBtn'");
    view = finder.findRequiredView(source, R.id.header_text, "field 'header_text'");
    target.header_text = finder.castView(view, R.id.header_text, "field 'header_text'");
  }

  /**
   * Sets every bound field back to null so the activity no longer holds its views.
   */
  @Override public void unbind(T target) {
    target.addLampGrid = null;
    target.addBtn = null;
    target.header_text = null;
  }
}
