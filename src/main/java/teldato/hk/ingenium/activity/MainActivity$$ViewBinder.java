/*
 * Fills the eight view fields of a MainActivity from its layout. bind finds each id in source
 * through the ButterKnife finder and casts the result to the field's type, and unbind nulls the
 * same eight fields. A missing id or a view of the wrong type makes the finder fail during bind,
 * naming the field in its message. This lets MainActivity use these fields without null checks
 * once bind has run.
 */
package teldato.hk.ingenium.activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import teldato.hk.ingenium.R;

public class MainActivity$$ViewBinder<T extends MainActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * MainActivity triggers this through ButterKnife.bind(this) right after setContentView, which is
   * what makes these ids findable in source.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.add_bulb_btn, "field 'addBtn'");
    target.addBtn = (ImageView) finder.castView(view, R.id.add_bulb_btn, "field 'addBtn'");
    view = finder.findRequiredView(source, R.id.main_title_image, "field 'titleImage'");
    target.titleImage = (ImageView) finder.castView(view, R.id.main_title_image, "field 'titleImage'");
    view = finder.findRequiredView(source, R.id.main_title_view, "field 'titleText'");
    target.titleText = (TextView) finder.castView(view, R.id.main_title_view, "field 'titleText'");
    view = finder.findRequiredView(source, R.id.tab_all_lamps, "field 'allLampTab'");
    target.allLampTab = (TextView) finder.castView(view, R.id.tab_all_lamps, "field 'allLampTab'");
    view = finder.findRequiredView(source, R.id.tab_groups, "field 'groupTab'");
    target.groupTab = (TextView) finder.castView(view, R.id.tab_groups, "field 'groupTab'");
    view = finder.findRequiredView(source, R.id.tab_scenes, "field 'sceneTab'");
    target.sceneTab = (TextView) finder.castView(view, R.id.tab_scenes, "field 'sceneTab'");
    view = finder.findRequiredView(source, R.id.tab_setup, "field 'setupTab'");
    target.setupTab = (TextView) finder.castView(view, R.id.tab_setup, "field 'setupTab'");
    view = finder.findRequiredView(source, R.id.main_fragment_container, "field 'container'");
    target.container = (FrameLayout) finder.castView(view, R.id.main_fragment_container, "field 'container'");
  }

  /**
   * Undoes bind field by field; the order does not matter, since each line only clears one
   * reference.
   */
  @Override public void unbind(T target) {
    target.addBtn = null;
    target.titleImage = null;
    target.titleText = null;
    target.allLampTab = null;
    target.groupTab = null;
    target.sceneTab = null;
    target.setupTab = null;
    target.container = null;
  }
}
