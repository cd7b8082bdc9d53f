/*
 * Lists scanned bulbs as grid cells. Each ScanInfo in bulbData supplies a title, taken from its
 * appearance's short name or else from its uuidHash, and a tick image that reflects isTick. Cells
 * are reused through a CellHolder stored as the view tag, and setBulbData swaps the list without
 * notifying the view.
 */
package teldato.hk.ingenium.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import teldato.hk.ingenium.R;
import teldato.hk.ingenium.other.Appearance;
import teldato.hk.ingenium.other.ScanInfo;

import java.util.ArrayList;

public class ScanLampGridAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<ScanInfo> bulbData;

    public ScanLampGridAdapter(Context context, ArrayList<ScanInfo> bulbData) {
        this.context = context;
        this.bulbData = bulbData;
        // The inflater is fetched once from the context's system service and reused for every new
        // cell.
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    class CellHolder {
        TextView bulbTitle;
        ImageView bulbTick;
    }

    public int getCount() {
        return bulbData.size();
    }

    public Object getItem(int i) {
        return null;
    }

    public long getItemId(int i) {
        return 0;
    }

    public View getView(int position, View view, ViewGroup viewGroup) {
        CellHolder holder;

        // Only a new cell is inflated and searched; a recycled cell returns its holder from the
        // tag.
        if (view == null) {

            view = inflater.inflate(R.layout.bulb_cell_scan, viewGroup, false);
            holder = new CellHolder();
            holder.bulbTitle = (TextView) view.findViewById(R.id.add_bulb_name);
            holder.bulbTick = (ImageView) view.findViewById(R.id.add_bulb_tick);

            view.setTag(holder);
        } else {
            holder = (CellHolder) view.getTag();
        }

        Appearance appearance = bulbData.get(position).getAppearance();
        // Writes uuidHash in base 16. For example, 0x1a2b3c gives "1a2b3c" and the title "Bulb
        // 1a2b". A negative hash keeps its minus sign, as in "-ff", and a string shorter than four
        // characters is used whole.
        String uuidHash = Integer.toString(bulbData.get(position).uuidHash, 16);
        if (appearance != null) {
            if (appearance.mShortName != null) {
                holder.bulbTitle.setText(appearance.mShortName);
            } else {
                // Uses the same fallback as the outer else, here for an appearance that has no
                // short name.
                holder.bulbTitle.setText("Bulb " + uuidHash.substring(0, Math.min(4, uuidHash.length())));
            }
        } else {
            holder.bulbTitle.setText("Bulb " + uuidHash.substring(0, Math.min(4, uuidHash.length())));
        }
        // isTick chooses between the ticked image and its empty background.
        if(bulbData.get(position).isTick){
            holder.bulbTick.setImageResource(R.drawable.scan_lamp_btn_tick);
        }else{
            holder.bulbTick.setImageResource(R.drawable.scan_lamp_btn_tick_bg);
        }
        return view;
    }

    /**
     * Replaces the list reference only; the grid shows the new data once the adapter is notified.
     */
    public void setBulbData(ArrayList<ScanInfo> bulbData){
        this.bulbData = bulbData;
    }
}
