/*
 * Backs a ListView that shows each device with its name, a bulb image chosen by type and a tick
 * image. devices and chosenList are parallel lists matched by position. getView reuses recycled
 * row views and stores the looked-up child views in the view's tag through CellHolder.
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
import teldato.hk.ingenium.database.Device;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class SelectBulbsAdapter extends BaseAdapter {


    Context mContext;
    LayoutInflater inflater;
    List<Device> devices = new ArrayList<>();
    List<Boolean> chosenList = new ArrayList<>();



    /**
     * Both lists are held by reference; chosenList must have at least as many entries as devices,
     * or getView throws for the rows past its end.
     */
    public SelectBulbsAdapter(Context context, List<Device> dataList, List<Boolean> chosenList) {

        devices = dataList;
        this.chosenList = chosenList;
        mContext = context;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    /**
     * Rows expose no item object: getItem always returns null and getItemId always returns 0.
     */
    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        CellHolder cellHolder;


        // The layout is inflated only when there is no recycled view; a reused view gets its
        // CellHolder back from the tag instead of calling findViewById again.
        if (view == null) {

            view = inflater.inflate(R.layout.bulb_cell_group_add, viewGroup, false);
            cellHolder = new CellHolder();

            cellHolder.bulbTick = (ImageView) view.findViewById(R.id.group_add_lamps_tick);
            cellHolder.bulbTitle = (TextView) view.findViewById(R.id.group_add_lamps_name);
            cellHolder.bulbView = (ImageView) view.findViewById(R.id.group_add_lamps_view);



            view.setTag(cellHolder);
        }
        else {
            cellHolder = (CellHolder)view.getTag();
        }

        Device device = devices.get(position);
        cellHolder.bulbTitle.setText(devices.get(position).getName());
        // Any type not listed falls back to the standard-white image.
        switch (device.getType()) {
            case Device.BulbTypeSTDWhite:
                cellHolder.bulbView.setImageResource(R.drawable.detail_bulb_stdw);
                break;
            case Device.BulbTypeDTW:
                cellHolder.bulbView.setImageResource(R.drawable.detail_bulb_dtw);
                break;
            case Device.BulbTypeCCT:
                cellHolder.bulbView.setImageResource(R.drawable.detail_bulb_cct);
                break;
            case Device.BulbTypeRGBW:
                cellHolder.bulbView.setImageResource(R.drawable.detail_bulb_rgbw);
                break;
            default:
                cellHolder.bulbView.setImageResource(R.drawable.detail_bulb_stdw);
                break;
        }

        // A null entry in chosenList would throw NullPointerException when unboxed here.
        if (chosenList.get(position).booleanValue()) {
            cellHolder.bulbTick.setImageResource(R.drawable.scan_lamp_btn_tick);
        }
        else {
            cellHolder.bulbTick.setImageResource(R.drawable.scan_lamp_btn_tick_bg);
        }

        return view;
    }

    /**
     * These setters only swap references; the list shows the change after the caller calls
     * notifyDataSetChanged.
     */
    public void setChosenDevices(ArrayList<Boolean> chosenDevices) {
        chosenList = chosenDevices;
    }

    public void setDevices(ArrayList<Device> devices) {
        this.devices = devices;
    }

    class CellHolder {
        TextView bulbTitle;
        ImageView bulbView, bulbTick;
    }
}
