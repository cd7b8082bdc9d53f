/*
 * Shows a list of Bulb objects as grid cells for an AdapterView. getCount reports the size of
 * bulbArrayList, and getView inflates or reuses a cell whose child views are cached in a
 * CellHolder tag, then fills that cell from the Bulb at the same position. The list is replaced as
 * a whole through setBulbArrayList, and the adapter reads it only when cells are counted or drawn.
 */
package teldato.hk.ingenium.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import teldato.hk.ingenium.R;
import teldato.hk.ingenium.model.Bulb;
import teldato.hk.ingenium.view.BulbView;

import java.util.ArrayList;

public class GridImageAdapter extends BaseAdapter {

    private Activity activity;
    private String[] circleColors, circleProgressColors;
    private Integer[] imageIds;
    /**
     * Starts empty, so the adapter reports zero cells until a list is supplied. It is public, so
     * code outside the adapter can also replace it directly.
     */
    public  ArrayList<Bulb> bulbArrayList = new ArrayList<Bulb>();

    public void setBulbArrayList(ArrayList<Bulb> bulbs){
        this.bulbArrayList = bulbs;
    }

    public GridImageAdapter(Activity activity) {
        this.activity = activity;
    }

    public GridImageAdapter(Activity activity, Integer[] imageIds, String[] circleColors, String[] circleProgressColors) {
        this.activity = activity;
        this.imageIds    = imageIds;
        this.circleColors = circleColors;
        this.circleProgressColors = circleProgressColors;
    }

    public int getCount() {
        return bulbArrayList.size();
    }

    public Object getItem(int i) {
        return null;
    }

    public long getItemId(int i) {
        return 0;
    }

    public View getView(int position, View view, ViewGroup viewGroup) {
        CellHolder holder;

        Bulb bulb = bulbArrayList.get(position);

        // Inflation and the three findViewById lookups happen only for a new cell; a recycled cell
        // brings its CellHolder back through the view tag.
        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.bulb_cell_old, viewGroup, false);
            holder = new CellHolder();
            holder.bulbView = (BulbView) view.findViewById(R.id.bulb_view);
            holder.bulbTitle = (TextView) view.findViewById(R.id.bulb_name);
            holder.bulbBluetooth = (ImageView) view.findViewById(R.id.bulb_bluetooth);
            view.setTag(holder);
        } else {
            holder = (CellHolder) view.getTag();
        }

        holder.bulbView.setImageId(bulb.imageId);
        // Color.parseColor throws IllegalArgumentException for a colour string it cannot parse, so
        // each bulb needs valid circleColor and circleProgressColor values.
        holder.bulbView.setCricleColor(Color.parseColor(bulb.circleColor));
        holder.bulbView.setCricleProgressColor(Color.parseColor(bulb.circleProgressColor));
        // Registration is repeated on every bind, so a recycled cell keeps the activity's context
        // menu.
        activity.registerForContextMenu(holder.bulbView);

        holder.bulbTitle.setText(bulb.name);
        // The Bluetooth icon is hidden with GONE, taking no space, unless showBluetooth is set.
        // When it is shown, the bluetooth flag chooses the green or grey image.
        if( bulb.showBluetooth ) {
            holder.bulbBluetooth.setVisibility(View.VISIBLE);
            if( bulb.bluetooth ) {
                holder.bulbBluetooth.setImageResource(R.drawable.home_icon_bluetooth_green);
            }else {
                holder.bulbBluetooth.setImageResource(R.drawable.home_icon_bluetooth_grey);
            }
        }else {
            holder.bulbBluetooth.setVisibility(View.GONE);
        }

        return view;
    }

    class CellHolder {
        BulbView bulbView;
        TextView bulbTitle;
        ImageView bulbBluetooth;
    }

}
