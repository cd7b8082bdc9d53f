/*
 * Wires the views of a CheckBoxCell's inflated layout into its fields. bind looks up the
 * container, title and check box by id and casts each one to its field's type, and unbind clears
 * the same three fields. ButterKnife.bind(this) in the cell's constructor drives bind.
 */
package teldato.hk.ingenium.view;

import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import teldato.hk.ingenium.R;

public class CheckBoxCell$$ViewBinder<T extends CheckBoxCell> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // This lookup is required: if the id is not in the layout, the finder fails and names the
    // quoted field.
    view = finder.findRequiredView(source, R.id.container_view, "field 'containerView'");
    target.containerView = finder.castView(view, R.id.container_view, "field 'containerView'");
    view = finder.findRequiredView(source, R.id.textview_title, "field 'title'");
    target.title = finder.castView(view, R.id.textview_title, "field 'title'");
    view = finder.findRequiredView(source, R.id.checkbox, "field 'checkBox'");
    target.checkBox = finder.castView(view, R.id.checkbox, "field 'checkBox'");
  }

  @Override public void unbind(T target) {
    target.containerView = null;
    target.title = null;
    target.checkBox = null;
  }
}
