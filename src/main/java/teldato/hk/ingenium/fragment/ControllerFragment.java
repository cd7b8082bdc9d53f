/*
 * Shows and edits the four group slots of a controller device. The device and its
 * ControllerSettings rows are loaded from the bulbId argument, and each row's controllingGroupId
 * is shown as a group name on one of four labels. Tapping a label opens group selection for that
 * slot. Tapping a forget button resets the slot's group id, saves it, reloads the rows and sends a
 * forget command for that slot. Rows are reloaded on every resume, so rows saved elsewhere show up
 * when the fragment comes back.
 */
package teldato.hk.ingenium.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import teldato.hk.ingenium.R;
import teldato.hk.ingenium.activity.FirmwareUpgradeActivity;
import teldato.hk.ingenium.activity.SelectControllerGroupActivity;
import teldato.hk.ingenium.database.ControllerSettings;
import teldato.hk.ingenium.database.Device;
import teldato.hk.ingenium.database.Group;
import teldato.hk.ingenium.model.ServiceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ControllerFragment extends MegamanBaseFragment {
    Device device;
    /**
     * Empty until initData loads it. updateSettingViews reads indexes 0 to 3, so the list needs at
     * least four rows in slot order, or get throws IndexOutOfBoundsException.
     */
    ArrayList<ControllerSettings> controllerSettings = new ArrayList<>();
    @Bind(R.id.group_name_1)
    TextView groupName1;
    @Bind(R.id.group_name_2)
    TextView groupName2;
    @Bind(R.id.group_name_3)
    TextView groupName3;
    @Bind(R.id.group_name_4)
    TextView groupName4;
    @Bind(R.id.controller_firmware_upgrade_btn)
    Button firmwareUpgradeBtn;

    List<TextView> groupNames;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View standardView = inflater.inflate(R.layout.fragment_controller_detail, container, false);
        // Binding comes before initData and initViews because initViews reads the bound fields.
        ButterKnife.bind(this, standardView);

        initData();
        initViews();

        return standardView;
    }

    @Override
    public void onResume() {
        super.onResume();
        notifyControllerSettingChange();
    }

    private void initData() {
        // Without a bulbId argument, device stays null and the list stays empty, yet the click
        // handlers and notifyControllerSettingChange read device.bulbId.
        int bulbId = getArguments().getInt("bulbId", -1);
        if (bulbId != -1) {
            device = Device.getLightBulbByBulbId(bulbId);
            controllerSettings = ControllerSettings.getControllerSettingByDeviceId(device.bulbId);
        }
    }

    private void initViews() {
        firmwareUpgradeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), FirmwareUpgradeActivity.class);
                intent.putExtra("bulbId", device.bulbId);
                startActivity(intent);
            }
        });

        // List order pairs label i with row i, matching the 1-based tags the click handlers decode
        // into positions.
        groupNames = Arrays.asList(groupName1, groupName2, groupName3, groupName4);
        updateSettingViews();
    }

    private void updateSettingViews() {
        for (int i = 0; i < groupNames.size(); i++) {
            String name = getGroupNameFromControllerSetting(controllerSettings.get(i));
            TextView groupName = groupNames.get(i);
            groupName.setText(name);
        }
    }

    public String getGroupNameFromControllerSetting(ControllerSettings setting) {
        long groupId = setting.controllingGroupId;
        // The long id is narrowed to int for the lookup, and any id with no matching group shows
        // the placeholder text.
        Group group = Group.getGroup((int) groupId);

        if (group != null) {
            return group.getName();
        } else {
            return "Select a Group";
        }
    }

    @OnClick({R.id.forget_btn_1, R.id.forget_btn_2, R.id.forget_btn_3, R.id.forget_btn_4})
    public void onForgetClick(Button view) {
        String tag = (String) view.getTag();
        // The button's tag holds a 1-based slot string: tag "3" gives pos 2, the third row. A tag
        // that is not a number throws NumberFormatException.
        int pos = Integer.parseInt(tag) - 1;
        forgetGroup(controllerSettings.get(pos));
    }

    @OnClick({R.id.group_name_1, R.id.group_name_2, R.id.group_name_3, R.id.group_name_4})
    public void onGroupNameClick(View view) {
        String tag = (String) view.getTag();
        int position = Integer.parseInt(tag) - 1;
        Intent intent = new Intent(getActivity(), SelectControllerGroupActivity.class);
        intent.putExtra("bulbId", device.bulbId);
        // Adding 1 back sends the original 1-based slot number, so tag "2" goes out as position 2.
        intent.putExtra("position", position + 1);
        startActivity(intent);
    }

    public void forgetGroup(ControllerSettings setting) {
        // The save comes before the reload in notifyControllerSettingChange, which reads the rows
        // fresh from the database; reversing them would redraw the old group name.
        setting.controllingGroupId = ControllerSettings.DEFAULT_GROUP_ID;
        setting.save();

        notifyControllerSettingChange();

        int address = device.getMeshDeviceId();
        // The command addresses the device by its mesh id and the slot by the row's own position
        // field, not by the list index used to pick the row.
        ServiceManager.getInstance().sendControllerForgetCmd(address, setting.position);

        Toast.makeText(getActivity(), "forget sent", Toast.LENGTH_SHORT).show();
    }

    public void notifyControllerSettingChange() {
        // Called from onResume and after each forget; the fresh list is what the click handlers
        // index into next.
        controllerSettings = ControllerSettings.getControllerSettingByDeviceId(device.bulbId);
        updateSettingViews();
    }
}
