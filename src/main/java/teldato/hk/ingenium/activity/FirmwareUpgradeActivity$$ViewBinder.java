/*
 * Connects four FirmwareUpgradeActivity fields to their layout ids when ButterKnife.bind runs: the
 * firmware list, start button, scroll view and data text view. Each lookup is required, so a
 * layout missing any of these ids fails at bind time instead of leaving a null field. unbind nulls
 * all four fields.
 */
package teldato.hk.ingenium.activity;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;

import teldato.hk.ingenium.R;

public class FirmwareUpgradeActivity$$ViewBinder<T extends teldato.hk.ingenium.activity.FirmwareUpgradeActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {

        View view;
        // castView converts the found View to the field's declared type; the quoted text names the
        // field in any error message.
        view = finder.findRequiredView(source, R.id.firmware_upgrade_list, "field 'firmwareList'");
        target.firmwareList = finder.castView(view, R.id.firmware_upgrade_list, "field 'firmwareList'");
        view = finder.findRequiredView(source, R.id.firmware_upgrade_start_btn, "field 'startBtn'");
        target.startBtn = finder.castView(view, R.id.firmware_upgrade_start_btn, "field 'startBtn'");
        view = finder.findRequiredView(source, R.id.textview_scrollview, "field 'mScrollView'");
        target.mScrollView = finder.castView(view, R.id.textview_scrollview, "field 'mScrollView'");
        view = finder.findRequiredView(source, R.id.data_value, "field 'mDataField'");
        target.mDataField = finder.castView(view, R.id.data_value, "field 'mDataField'");
    }

    @Override
    public void unbind(T target) {

        target.firmwareList = null;
        target.startBtn = null;
        target.mScrollView = null;
        target.mDataField = null;
    }
}
