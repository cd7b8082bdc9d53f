/*
 * Turns two device lists into one flat list of rows for a RecyclerView laid out by SuperSLim's
 * GridSLM: the gen1Bulbs devices come first, then the gen2Bulbs devices. A header row goes before
 * each section only when both lists are non-empty. initSingleDeviceData rebuilds bulbArrayList,
 * and getItemViewType, onCreateViewHolder and onBindViewHolder all index that list by adapter
 * position. A device row shows a tick when its bulbId is in chosenBulbIds, and clicks on device
 * rows go to the optional OnItemClickListener with the row position. No notify call is made here,
 * so after setSingleDevices or setChosenBulbIds the caller must tell the RecyclerView that the
 * data changed.
 */
package teldato.hk.ingenium.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tonicartos.superslim.GridSLM;

import teldato.hk.ingenium.R;
import teldato.hk.ingenium.database.Device;
import teldato.hk.ingenium.other.Utils;

import java.util.ArrayList;
import java.util.List;

public class ScanRecycleViewAdapter extends RecyclerView.Adapter<ScanRecycleViewAdapter.CellViewHolder> {
    private Activity mActivity;
    private int columnNumber;
    /**
     * Source lists for the two sections, held by reference; the constructor and setSingleDevices
     * replace them, and only initSingleDeviceData turns them into rows.
     */
    public java.util.List<Device> gen1Bulbs = new ArrayList<>();
    public java.util.List<Device> gen2Bulbs = new ArrayList<>();

    /**
     * Rows derived from the two lists; an index here is an adapter position.
     */
    public ArrayList<LineItem> bulbArrayList = new ArrayList<>();
    /**
     * Holds the ids of ticked bulbs and is read at each bind; it is held by reference, so the
     * caller's later edits show up on the next rebind.
     */
    public ArrayList<Integer> chosenBulbIds = new ArrayList<>();


    /**
     * getItemViewType returns these and onCreateViewHolder checks them; any type other than
     * VIEW_TYPE_CONTENT inflates the header layout.
     */
    private static final int VIEW_TYPE_HEADER = 1;
    private static final int VIEW_TYPE_CONTENT = 0;
    /**
     * Stored on each LineItem (LINEAR for headers, GRID for device rows), but onBindViewHolder
     * sets GridSLM on every row whatever the stored value.
     */
    public static final int SECTION_MANAGER_LINEAR = 0;
    public static final int SECTION_MANAGER_GRID = 1;

    /**
     * Count of headers added by the last initSingleDeviceData; it is 2 when both lists are
     * non-empty and 0 otherwise.
     */
    public int headerCount = 0;
    public OnItemClickListener mItemClickListener;


    /**
     * The rows are built before the column count is read, and onBindViewHolder uses both.
     */
    public ScanRecycleViewAdapter(Activity activity, List<Device> gen1Bulbs, List<Device> gen2Bulbs, ArrayList<Integer> chosenBulbIds) {
        super();
        mActivity = activity;
        this.gen1Bulbs = gen1Bulbs;
        this.gen2Bulbs = gen2Bulbs;
        this.chosenBulbIds = chosenBulbIds;
        initSingleDeviceData();
        columnNumber = Utils.getColumnNumber(mActivity);
    }

    /**
     * Returns null for a header position, because header rows carry no device; an out-of-range
     * position throws IndexOutOfBoundsException.
     */
    public Device getDeviceByPosition(int position) {
        LineItem lineItem = bulbArrayList.get(position);
        return lineItem.device;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int pos);

    }

    //setting thr mItemClickListener
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mItemClickListener = listener;
    }

    /**
     * Example: with 3 gen1 and 2 gen2 devices, row 0 is header 0, rows 1-3 are gen1 with first
     * position 0, row 4 is header 1, and rows 5-6 are gen2 with first position 4, giving 7 rows.
     * With only one list non-empty there are no headers and every row has first position 0. The
     * reset and clear stop repeated calls from adding rows twice.
     */
    public void initSingleDeviceData() {
        headerCount = 0;
        bulbArrayList.clear();
        int count = 0;
        if (gen1Bulbs.size() > 0) {
            if (gen2Bulbs.size() > 0) {
                bulbArrayList.add(new LineItem(0, true, SECTION_MANAGER_LINEAR, count));
                headerCount++;
            }
            for (int i = 0; i < gen1Bulbs.size(); i++) {
                bulbArrayList.add(new LineItem(gen1Bulbs.get(i), false, SECTION_MANAGER_GRID, count));
            }
        }

        if (gen2Bulbs.size() > 0) {
            if (gen1Bulbs.size() > 0) {
                // At this point headerCount is 1, so count becomes gen1 size plus that one header,
                // which is the index the second header takes.
                count = count + headerCount + gen1Bulbs.size();
                bulbArrayList.add(new LineItem(1, true, SECTION_MANAGER_LINEAR, count));
                headerCount++;
            }
            for (int i = 0; i < gen2Bulbs.size(); i++) {
                bulbArrayList.add(new LineItem(gen2Bulbs.get(i), false, SECTION_MANAGER_GRID, count));
            }
        }

    }

    public void setSingleDevices(java.util.List<Device> gen1Devices, java.util.List<Device> gen2Devices) {
        gen1Bulbs = gen1Devices;
        gen2Bulbs = gen2Devices;
        initSingleDeviceData();
    }

    /**
     * Both layouts go into the same CellViewHolder; views that a layout lacks are left null in the
     * holder.
     */
    @Override
    public CellViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CellViewHolder cell;

        if (viewType == VIEW_TYPE_CONTENT) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.bulb_cell_scan, parent, false);
            cell = new CellViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.bulb_header, parent, false);
            cell = new CellViewHolder(v);
        }

        return cell;
    }

    @Override
    public void onBindViewHolder(CellViewHolder cell, final int position) {
        final LineItem lineItem = bulbArrayList.get(position);
        Device device;
        final View itemView = cell.itemView;
        // GridSLM params are derived from the view's current params and applied again at the end
        // of every bind, for headers as well as devices.
        GridSLM.LayoutParams lp = GridSLM.LayoutParams.from(itemView.getLayoutParams());

        // headerPos 0 shows one logo on white and 1 shows another on white smoke, the same
        // background colors used for generation-one and other device rows; any other value leaves
        // the image as it was.
        if (lineItem.isHeader) {
            if (lineItem.headerPos == 0) {
                cell.headerImage.setImageResource(R.drawable.home_logo02);
                cell.headerImage.setBackgroundResource(R.color.white);
            } else if (lineItem.headerPos == 1) {
                cell.headerImage.setImageResource(R.drawable.home_logo03);
                cell.headerImage.setBackgroundResource(R.color.white_smoke);
            }
        } else {
            device = lineItem.device;
            cell.bulbTitle.setText(device.getName());
            if (chosenBulbIds.contains(device.bulbId)) {
                cell.bulbTick.setImageResource(R.drawable.scan_lamp_btn_tick);
            } else {
                cell.bulbTick.setImageResource(R.drawable.scan_lamp_btn_tick_bg);
            }
            // Any generation other than BULB_GENERATION_ONE gets the white-smoke background.
            if (device.generation == Device.BULB_GENERATION_ONE) {
                cell.background.setBackgroundColor(mActivity.getResources().getColor(R.color.white));
            } else {
                cell.background.setBackgroundColor(mActivity.getResources().getColor(R.color.white_smoke));
            }
            cell.bulbView.setImageResource(Utils.getGridBulbDrawable(device));
            // A new listener is set on each bind and captures the position the row had at bind
            // time. Header rows never get one, and since they use a different view type their
            // views are not reused for devices.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mItemClickListener != null) {
                        mItemClickListener.onItemClick(v, position);
                    }
                }
            });
        }

        //SLM lay-out params
        lp.setSlm(GridSLM.ID);
        // The column count comes from Utils.getColumnNumber, read once in the constructor, while
        // the width of 200 and the margins of 2 are fixed. The first position ties each row to the
        // start of its section.
        lp.setNumColumns(columnNumber);
        lp.setColumnWidth(200);
        lp.setMargins(2, 2, 2, 2);
        lp.setFirstPosition(lineItem.sectionFirstPosition);

        itemView.setLayoutParams(lp);
    }

    /**
     * Only swaps the reference; ticks change once the caller triggers a rebind.
     */
    public void setChosenBulbIds(ArrayList<Integer> chosenBulbIds) {
        this.chosenBulbIds = chosenBulbIds;
    }

    @Override
    public int getItemCount() {
        return bulbArrayList.size();
    }

    @Override
    public int getItemViewType(int position) {
        return bulbArrayList.get(position).isHeader ? VIEW_TYPE_HEADER : VIEW_TYPE_CONTENT;
    }


    /**
     * Looks up the views of both layouts; in any one holder the ones its layout lacks stay null,
     * and each branch of onBindViewHolder touches only the views of its own layout.
     */
    public static class CellViewHolder extends RecyclerView.ViewHolder {
        TextView bulbTitle;
        ImageView bulbView, headerImage, bulbTick;
        RelativeLayout background;

        public CellViewHolder(View cell) {
            super(cell);
            bulbTitle = (TextView) cell.findViewById(R.id.add_bulb_name);
            bulbView = (ImageView) cell.findViewById(R.id.add_bulb_view);
            headerImage = (ImageView) cell.findViewById(R.id.header_image);
            bulbTick = (ImageView) cell.findViewById(R.id.add_bulb_tick);
            background = (RelativeLayout) cell.findViewById(R.id.bulb_cell_scan_background);
        }
    }

    /**
     * A single adapter row. The header constructor sets headerPos and leaves device null, while
     * the device constructor leaves headerPos at -1.
     */
    private class LineItem {

        public Device device;
        public boolean isHeader;
        public int headerPos = -1;
        public int sectionManager;
        public int sectionFirstPosition;

        public LineItem(int pos, boolean isHeader, int sectionManager, int sectionFirstPosition) {
            this.isHeader = isHeader;
            headerPos = pos;
            this.sectionManager = sectionManager;
            this.sectionFirstPosition = sectionFirstPosition;
        }

        public LineItem(Device dev, boolean isHeader, int sectionManager, int sectionFirstPosition) {
            device = dev;
            this.isHeader = isHeader;
            this.sectionManager = sectionManager;
            this.sectionFirstPosition = sectionFirstPosition;
        }

        public void setHeaderPos(int pos) {
            headerPos = pos;
        }


    }
}
