/*
 * Binds ExportActivity.exportQR to the export_image view during ButterKnife.bind, failing if the
 * layout lacks that id, and sets the field back to null on unbind so the activity drops its
 * reference to the view.
 */
package teldato.hk.ingenium.activity;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import teldato.hk.ingenium.R;

public class ExportActivity$$ViewBinder<T extends teldato.hk.ingenium.activity.ExportActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {

    View view;
    view = finder.findRequiredView(source, R.id.export_image, "field 'exportQR'");
    target.exportQR = finder.castView(view, R.id.export_image, "field 'exportQR'");
  }

  @Override public void unbind(T target) {

    target.exportQR = null;
  }
}
