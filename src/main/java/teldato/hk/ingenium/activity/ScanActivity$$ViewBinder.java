/*
 * Binds ScanActivity's reload, clear and next buttons and its recycler view. bind finds each view
 * by id and casts it into the matching target field, and unbind sets all four fields back to null.
 */
package teldato.hk.ingenium.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.ButterKnife;

import teldato.hk.ingenium.R;

public class ScanActivity$$ViewBinder<T extends teldato.hk.ingenium.activity.ScanActivity>
    implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView throws when an id is missing from the source, and the quoted field text is
   * used in that error.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.scan_lamp_reload_btn, "field 'reloadBtn'");
    target.reloadBtn = finder.castView(view, R.id.scan_lamp_reload_btn, "field 'reloadBtn'");
    view = finder.findRequiredView(source, R.id.scan_lamp_clear_btn, "field 'clearBtn'");
    target.clearBtn = finder.castView(view, R.id.scan_lamp_clear_btn, "field 'clearBtn'");
    view = finder.findRequiredView(source, R.id.scan_lamp_next_btn, "field 'nextBtn'");
    target.nextBtn = finder.castView(view, R.id.scan_lamp_next_btn, "field 'nextBtn'");
    view = finder.findRequiredView(source, R.id.scan_lamp_recycle_view, "field 'recyclerView'");
    target.recyclerView = finder.castView(view, R.id.scan_lamp_recycle_view, "field 'recyclerView'");
  }

  /**
   * Nulling the fields drops the activity's references to its views.
   */
  @Override public void unbind(T target) {
    target.reloadBtn = null;
    target.clearBtn = null;
    target.nextBtn = null;
    target.recyclerView = null;
  }
}
