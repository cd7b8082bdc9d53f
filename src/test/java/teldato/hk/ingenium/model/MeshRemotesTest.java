package teldato.hk.ingenium.model;

import static org.junit.Assert.assertEquals;
import static teldato.hk.ingenium.Host.settle;
import static teldato.hk.ingenium.Host.answer;
import static teldato.hk.ingenium.Host.back;
import static teldato.hk.ingenium.Host.menu;
import static teldato.hk.ingenium.Host.tap;

import android.content.DialogInterface;
import android.widget.TextView;

import com.calterex.mesh.MeshLamp;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import teldato.hk.ingenium.Host;
import teldato.hk.ingenium.MeshHome;
import teldato.hk.ingenium.R;
import teldato.hk.ingenium.activity.DetailControlActivity;
import teldato.hk.ingenium.activity.SelectControllerGroupActivity;
import teldato.hk.ingenium.database.Group;

/** Remote controllers (types 5 and 11): a group bound to a button, forgotten, and unbound when the group is deleted. */
@RunWith(RobolectricTestRunner.class)
public class MeshRemotesTest {

    @Test
    public void aRemotesButtonsAreBoundToGroupsForgottenAndUnboundWhenTheGroupGoes() throws Exception {
        MeshHome f = new MeshHome(0, MeshLamp.Type.STDW, MeshLamp.Type.REMOTE, MeshLamp.Type.REMOTE2);
        MeshGroupsTest.newGroup(f, f.bulb(0)).get().onBackPressed();
        Group group = Group.getAll().get(0);
        f.home.get().findViewById(R.id.tab_all_lamps).performClick();
        settle();
        for (int remote = 1; remote <= 2; remote++) {
            MeshLamp lamp = f.lamps[remote];
            tap(f.homeCell(remote, R.id.bulb_view_new), 2);
            ActivityController<DetailControlActivity> screen = Host.next(DetailControlActivity.class);
            TextView button2 = (TextView) screen.get().findViewById(R.id.group_name_2);
            assertEquals("Select a Group", button2.getText().toString());
            button2.performClick();
            MeshHome.pick(Host.next(SelectControllerGroupActivity.class).get().findViewById(R.id.select_controller_group_gridview), group.getName());
            assertEquals(Arrays.toString(new int[] {0x7FFF, group.getgId(), 0x7FFF, 0x7FFF}), Arrays.toString(lamp.buttons));
            back(screen);
            assertEquals(group.getName(), button2.getText().toString());

            screen.get().findViewById(R.id.forget_btn_2).performClick();
            settle();
            assertEquals(0x7FFF, lamp.buttons[1]);
            assertEquals("Select a Group", button2.getText().toString());

            screen.get().findViewById(R.id.group_name_3).performClick();
            MeshHome.pick(Host.next(SelectControllerGroupActivity.class).get().findViewById(R.id.select_controller_group_gridview), group.getName());
            assertEquals(group.getgId(), lamp.buttons[2]);
            screen.get().onBackPressed();
        }

        f.home.get().findViewById(R.id.tab_groups).performClick();
        settle();
        menu(f.home.get(), MeshGroupsTest.groupView(f, 0), R.id.menu_group_delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        settle();
        for (int remote = 1; remote <= 2; remote++) {
            assertEquals(Arrays.toString(new int[] {0x7FFF, 0x7FFF, 0x7FFF, 0x7FFF}), Arrays.toString(f.lamps[remote].buttons));
        }
    }
}
