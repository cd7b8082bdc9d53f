/*
 * ButterKnife binder that finds the timer list view in the source, casts it into the activity's
 * field, and clears that field on unbind so the view can be released.
 */
package teldato.hk.ingenium.activity;

import android.view.View;

import butterknife.ButterKnife;

import teldato.hk.ingenium.R;

public class TimerActivity$$ViewBinder<T extends TimerActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.timer_list, "field 'timerListView'");
    target.timerListView = finder.castView(view, R.id.timer_list, "field 'timerListView'");
  }

  @Override public void unbind(T target) {
    target.timerListView = null;
  }
}
