/*
 * Binds RenameActivity's done button and grid. bind looks each view up by id and casts it into the
 * target's field, and unbind nulls both fields.
 */
package teldato.hk.ingenium.activity;

import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import butterknife.ButterKnife;

import teldato.hk.ingenium.R;

public class RenameActivity$$ViewBinder<T extends teldato.hk.ingenium.activity.RenameActivity>
    implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView throws when the id is absent, and the quoted field text goes into that error.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.rename_bulb_done_btn, "field 'doneBtn'");
    target.doneBtn = finder.castView(view, R.id.rename_bulb_done_btn, "field 'doneBtn'");
    view = finder.findRequiredView(source, R.id.rename_gridview, "field 'renameGrid'");
    target.renameGrid = finder.castView(view, R.id.rename_gridview, "field 'renameGrid'");
  }

  @Override public void unbind(T target) {
    target.doneBtn = null;
    target.renameGrid = null;
  }
}
