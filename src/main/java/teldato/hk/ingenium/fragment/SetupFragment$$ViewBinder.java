/*
 * Binds the setup layout to SetupFragment. bind looks up seven views by resource id and stores
 * them in the fragment's package-private fields, and unbind nulls the same seven fields. Six views
 * are cast to the field's widget type, and the upgrade block is stored as a plain View.
 */
package teldato.hk.ingenium.fragment;

import android.view.View;

import butterknife.ButterKnife;

import teldato.hk.ingenium.R;

public class SetupFragment$$ViewBinder<T extends SetupFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView throws when an id is missing from the layout, and the quoted field name
   * appears in that error.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.setup_share_set, "field 'shareSet'");
    target.shareSet = finder.castView(view, R.id.setup_share_set, "field 'shareSet'");
    view = finder.findRequiredView(source, R.id.master_slave_text, "field 'masterSlaveText'");
    target.masterSlaveText = finder.castView(view, R.id.master_slave_text, "field 'masterSlaveText'");
    view = finder.findRequiredView(source, R.id.setup_help, "field 'help'");
    target.help = finder.castView(view, R.id.setup_help, "field 'help'");
    view = finder.findRequiredView(source, R.id.version_text, "field 'versionText'");
    target.versionText = finder.castView(view, R.id.version_text, "field 'versionText'");
    view = finder.findRequiredView(source, R.id.setup_upgrade_to_master, "field 'upgradeTv'");
    target.upgradeTv = finder.castView(view, R.id.setup_upgrade_to_master, "field 'upgradeTv'");
    view = finder.findRequiredView(source, R.id.setup_tutorial, "field 'tutorialTv'");
    target.tutorialTv = finder.castView(view, R.id.setup_tutorial, "field 'tutorialTv'");
    view = finder.findRequiredView(source, R.id.upgrade_block, "field 'upgradeBlock'");
    // No castView is needed because the upgradeBlock field is declared as View.
    target.upgradeBlock = view;
  }

  /**
   * Releases all seven references set in bind.
   */
  @Override public void unbind(T target) {
    target.shareSet = null;
    target.masterSlaveText = null;
    target.help = null;
    target.versionText = null;
    target.upgradeTv = null;
    target.tutorialTv = null;
    target.upgradeBlock = null;
  }
}
