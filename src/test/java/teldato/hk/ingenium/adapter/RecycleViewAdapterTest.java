/*
 * Binds the home grid adapter's cells directly to rows of different kinds and checks that a
 * rebound cell hides the views its new row lacks. It covers a lamp cell moving from a mesh lamp
 * with an update to a gen-1 lamp, and a header cell moving from the mesh header to the gen-1
 * header.
 */
package teldato.hk.ingenium.adapter;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import teldato.hk.ingenium.Host;
import teldato.hk.ingenium.R;
import teldato.hk.ingenium.activity.MainActivity;
import teldato.hk.ingenium.database.Device;

/** The home grid reuses cells across sections: a reused cell shows only what its new row has. */
@RunWith(RobolectricTestRunner.class)
public class RecycleViewAdapterTest {

    @Test
    public void aReusedCellDropsTheIconsOfItsOldRow() throws Exception {
        Device gen1 = Device.newLightBulb("Gen-1 lamp");
        gen1.setIsPaired(true);
        gen1.save();
        Device mesh = Device.newLightBulb("Mesh lamp");
        mesh.generation = 2;
        mesh.setIsPaired(true);
        mesh.save();
        MainActivity home = Host.launch().get();
        RecyclerView grid = (RecyclerView) home.findViewById(R.id.recycle_view);
        RecycleViewAdapter adapter = (RecycleViewAdapter) grid.getAdapter();
        // Set in memory only, after launch. The bind below still shows it, so the adapter reads
        // this same Device object.
        mesh.updateAvailable = true;

        // rows: 0 gen-1 header, 1 gen-1 lamp, 2 mesh header, 3 mesh lamp
        RecycleViewAdapter.CellViewHolder cell = adapter.onCreateViewHolder(grid, 0);
        adapter.onBindViewHolder(cell, 3);
        assertEquals(View.VISIBLE, cell.upgradeView.getVisibility());
        // Rebinding the same cell to the gen-1 lamp hides the upgrade icon shown for the mesh
        // lamp.
        adapter.onBindViewHolder(cell, 1);
        assertEquals(View.GONE, cell.upgradeView.getVisibility());

        RecycleViewAdapter.CellViewHolder header = adapter.onCreateViewHolder(grid, 1);
        adapter.onBindViewHolder(header, 2);
        assertEquals(View.VISIBLE, header.bulbBluetooth.getVisibility());
        // The Bluetooth icon shows on the mesh header and is hidden once the cell is rebound to
        // the gen-1 header.
        adapter.onBindViewHolder(header, 0);
        assertEquals(View.GONE, header.bulbBluetooth.getVisibility());
    }
}
