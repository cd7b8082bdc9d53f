/*
 * Wires the controller fragment's views to its fields and click handlers. bind looks up each
 * required view in the source, stores the four group-name labels and the firmware button in the
 * target, and attaches click listeners that call the target's handlers. unbind clears the stored
 * fields. bind must run once the fragment's layout exists, before any of those fields are read.
 */
package teldato.hk.ingenium.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import teldato.hk.ingenium.R;

public class ControllerFragment$$ViewBinder<T extends teldato.hk.ingenium.fragment.ControllerFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws when the id is absent from the layout, with the quoted description
    // in its message, so a layout lacking any of these ids cannot be bound.
    view = finder.findRequiredView(source, R.id.group_name_1, "field 'groupName1' and method 'onGroupNameClick'");
    target.groupName1 = finder.<TextView>castView(view, R.id.group_name_1, "field 'groupName1'");
    // The listener goes on the view just found. The shared view variable is reassigned by the next
    // lookup, so each setOnClickListener must follow its own findRequiredView.
    // DebouncingOnClickListener drops clicks that arrive before its re-enable runnable has run on
    // the main thread, so a quick double tap calls onGroupNameClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onGroupNameClick(v);
      }
    });

    view = finder.findRequiredView(source, R.id.group_name_2, "field 'groupName2' and method 'onGroupNameClick'");
    target.groupName2 = finder.<TextView>castView(view, R.id.group_name_2, "field 'groupName2'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onGroupNameClick(v);
      }
    });

    view = finder.findRequiredView(source, R.id.group_name_3, "field 'groupName3' and method 'onGroupNameClick'");
    target.groupName3 = finder.<TextView>castView(view, R.id.group_name_3, "field 'groupName3'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onGroupNameClick(v);
      }
    });

    view = finder.findRequiredView(source, R.id.group_name_4, "field 'groupName4' and method 'onGroupNameClick'");
    target.groupName4 = finder.<TextView>castView(view, R.id.group_name_4, "field 'groupName4'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onGroupNameClick(v);
      }
    });

    // The firmware button is only stored here; the fragment sets its click listener itself.
    view = finder.findRequiredView(source, R.id.controller_firmware_upgrade_btn, "field 'firmwareUpgradeBtn'");
    target.firmwareUpgradeBtn = finder.<Button>castView(view, R.id.controller_firmware_upgrade_btn, "field 'firmwareUpgradeBtn'");
    // The four forget buttons get click handlers but no fields, so unbind has nothing to clear for
    // them.
    view = finder.findRequiredView(source, R.id.forget_btn_1, "method 'onForgetClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // castParam turns the clicked View into the Button that onForgetClick expects, and fails
        // with the named method and parameter position if the view is not one.
        target.onForgetClick(finder.<Button>castParam(v, "doClick", 0, "onForgetClick", 0));
      }
    });

    view = finder.findRequiredView(source, R.id.forget_btn_2, "method 'onForgetClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onForgetClick(finder.<Button>castParam(v, "doClick", 0, "onForgetClick", 0));
      }
    });

    view = finder.findRequiredView(source, R.id.forget_btn_3, "method 'onForgetClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onForgetClick(finder.<Button>castParam(v, "doClick", 0, "onForgetClick", 0));
      }
    });

    view = finder.findRequiredView(source, R.id.forget_btn_4, "method 'onForgetClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onForgetClick(finder.<Button>castParam(v, "doClick", 0, "onForgetClick", 0));
      }
    });

  }

  /**
   * Only the five fields are nulled; listeners already set on the views stay attached.
   */
  @Override
  public void unbind(T target) {
    target.groupName1 = null;
    target.groupName2 = null;
    target.groupName3 = null;
    target.groupName4 = null;
    target.firmwareUpgradeBtn = null;
  }
}
