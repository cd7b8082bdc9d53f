/*
 * Shows and controls a light group that may contain both dimmers and switches. onCreateView
 * inflates the layout, binds its views, then calls initData before initViews, because initViews
 * reads the dimmer list that initData fills. When the group has no dimmers, the brightness and
 * dimming curve controls are hidden. Power commands go to the shared BLE manager for both dimmer
 * and switch types. A context menu sets the dimming curve on the current device, saves it and
 * relabels the curve button.
 */
package teldato.hk.ingenium.fragment;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.Bind;
import butterknife.ButterKnife;

import teldato.hk.ingenium.R;
import teldato.hk.ingenium.database.Device;
import teldato.hk.ingenium.database.LightGroup;
import teldato.hk.ingenium.model.MegamanBleManager;
import teldato.hk.ingenium.view.SeekArc;

import java.util.List;

/**
 * Setting up a group's configs
 */
public class DimGroupFragment extends DeviceGroupFragment {
    @Bind(R.id.group_setting_dimming_round_seek_bar)
    SeekArc seekArc;
    @Bind(R.id.group_setting_dimming_brightness_seek_bar)
    SeekBar seekBar;
    @Bind(R.id.group_setting_dimming_brightness_text)
    TextView progressText;
    @Bind(R.id.group_toggle_btn)
    ToggleButton switchBtn;
    @Bind(R.id.group_setting_dimmimg_bulb_view)
    ImageView bulbView;

    /**
     * These lists stay null when group is null at initData time, and initViews treats null the
     * same as an empty dimmer list.
     */
    List<Device> dimmers;
    List<Device> switches;

    public DimGroupFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View standardView = inflater.inflate(R.layout.fragment_dim_group, container, false);
        // Binding must happen before initData and initViews, since initViews writes to the bound
        // fields.
        ButterKnife.bind(this, standardView);

        initData();
        initViews();

        return standardView;
    }

    @Override
    protected void initData() {
        super.initData();

        // group is inherited, and without it neither list is loaded.
        if (group != null) {
            dimmers = LightGroup.getBulbListInGroupForTypes(group.getgId(), Device.BulbTypeDimmer);
            switches = LightGroup.getBulbListInGroupForTypes(group.getgId(), Device.BulbTypeSwitch);
        }

    }

    @Override
    protected void initViews() {
        super.initViews();

        // Only the dimmer list decides this, so a group of switches alone keeps the toggle and
        // bulb image but loses the brightness widgets.
        if (dimmers == null || dimmers.size() == 0) {
            //no dimmer in group
            seekArc.setVisibility(View.GONE);
            seekBar.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);

            dimmingCurveBtn.setVisibility(View.GONE);
        }

        // Without a dimmer or switch left in the group, device is null and the values set by
        // super stay.
        if (device != null) {
            //now on or off
            switchBtn.setChecked(device.isPowerOn());
            // The icon is always chosen with the dimmer type, whatever kind of bulb device is.
            bulbView.setImageResource(getBulbViewResourceID(device.isPowerOn(), Device.BulbTypeDimmer));

            //brightness level
            int progress = group.getBrightnessInt();
            // Brightness comes from the group rather than the device, and one value feeds all
            // three widgets; a group brightness of 40 sets the arc to 40, the bar to 40 and the
            // text to "40%".
            seekArc.setProgress(progress);
            seekBar.setProgress(progress);
            progressText.setText(progress + "%");
        }
    }

    @Override
    protected void turnOnGroup() {
        if (group != null) {
            // Passing both types means switches in the group turn on together with the dimmers.
            MegamanBleManager.getInstance().turnOnGroup(group, Device.BulbTypeDimmer, Device.BulbTypeSwitch);
        }
    }

    @Override
    protected void turnOffGroup() {
        if (group != null) {
            MegamanBleManager.getInstance().turnOffGroup(group, Device.BulbTypeDimmer, Device.BulbTypeSwitch);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Each of the four curve menu ids sets its matching curve, and any other item goes to the
        // parent handler without saving anything.
        switch (item.getItemId()) {
            case R.id.menu_dimming_curve_1:
                device.dimmingCurve = Device.DimmingCurve.DIMMING_CURVE_1;
                break;
            case R.id.menu_dimming_curve_2:
                device.dimmingCurve = Device.DimmingCurve.DIMMING_CURVE_2;
                break;
            case R.id.menu_dimming_curve_3:
                device.dimmingCurve = Device.DimmingCurve.DIMMING_CURVE_3;
                break;
            case R.id.menu_dimming_curve_4:
                device.dimmingCurve = Device.DimmingCurve.DIMMING_CURVE_4;
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // The curve is saved before the button label is set from its toString, so the label shows
        // the value just stored.
        device.save();
        dimmingCurveBtn.setText(device.dimmingCurve.toString());
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The activity adds its own items first, then the curve options are inflated into the same
        // menu.
        getActivity().onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(R.menu.menu_dimming_curve, menu);
    }
}
