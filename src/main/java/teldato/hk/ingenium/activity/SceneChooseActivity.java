/*
 * Shows a list whose first row offers scene creation and whose other rows show scenes, each with a
 * button that renames its scene through a text dialog. onCreate binds the list view, reads the
 * group from the intent in initData, and only then builds SceneAdapter over the activity's
 * sceneList, so the adapter starts with whatever list initData left in that field. The rename
 * dialog looks up the scene by row index in the adapter's list, saves it, and calls updateListView
 * to hand the activity's list back to the adapter and redraw.
 */
package teldato.hk.ingenium.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import teldato.hk.ingenium.R;
import teldato.hk.ingenium.database.Group;
import teldato.hk.ingenium.database.Scene;

import java.util.ArrayList;

@Deprecated
public class SceneChooseActivity extends Activity{

    /**
     * Injected by ButterKnife.bind in onCreate; it is null before that call and after the binder's
     * unbind.
     */
    @Bind(R.id.scene_list)
    ListView sceneListView;

    /**
     * Adapter position of the create row; scene rows follow it, so scene i is drawn at position i
     * + 1.
     */
    public static final int CREATE_POSITION = 0;

    /**
     * Shared with the adapter by reference; initData may replace it with a new list, which is why
     * the adapter is built after initData.
     */
    ArrayList<Scene> sceneList = new ArrayList<>();
    SceneAdapter adapter;

    /**
     * Set to -1 when the intent carries no groupId extra; group then stays null.
     */
    int groupId;
    /**
     * Null when no id was passed or Group.getGroup found nothing; the rename dialog saves only
     * when this is set.
     */
    Group group;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene_choose);
        ButterKnife.bind(this);
        initData();
        initViews();
        // Built after initData so it receives the list object initData may have assigned; building
        // it earlier would leave the adapter holding the replaced list.
        adapter = new SceneAdapter(this, sceneList);
        sceneListView.setAdapter(adapter);
    }


    /**
     * Reads groupId from the intent and loads its Group, returning early and leaving sceneList as
     * first created when the id is missing or no group is found. Only when a group loads is
     * sceneList replaced with a new empty list.
     */
    private void initData(){
        groupId = getIntent().getIntExtra("groupId", -1);
        if (groupId != -1) {
            group = Group.getGroup(groupId);
        }else{
            return;
        }
        if (group == null) {
            return;
        }
        sceneList = new ArrayList<>();
    }

    private void initViews() {

    }

    /**
     * Passes the activity's current sceneList to the adapter, since the adapter keeps its own
     * reference, then asks the list view to redraw.
     */
    private void updateListView(){
        adapter.setSceneList(sceneList);
        adapter.notifyDataSetChanged();
    }

    /**
     * getCount is the scene count plus one: position 0 is the create row and each later position p
     * shows scene p - 1. Both row kinds inflate the same layout, so recycled views can move
     * between them and each getView resets the child views it uses.
     */
    class SceneAdapter extends BaseAdapter {

        Context mContext;
        LayoutInflater inflater;

        /**
         * The constructor overwrites this initial list with the list it is given.
         */
        ArrayList<Scene> sceneList = new ArrayList<>();

        public SceneAdapter(Context context, ArrayList<Scene> sceneList) {
            this.mContext = context;
            this.sceneList = sceneList;
            inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // The +1 is the create row; with three scenes, positions 0 to 3 are drawn.
            return sceneList.size()+1;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {

            if (position == CREATE_POSITION) {
                return getCreateSceneView(position, convertView, viewGroup);
            }else{
                return getSceneView(position, convertView, viewGroup);
            }

        }

        /**
         * Clearing the click listener matters because a recycled scene row carries a rename
         * listener that would otherwise stay on this row's button; the delete button is hidden and
         * the icon reset for the same reason.
         */
        private View getCreateSceneView(int position, View convertView, ViewGroup viewGroup){
            SpinHolder spinHolder;

            // Child views are looked up once and cached in a SpinHolder tag; recycled views reuse
            // the cached lookups.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.spinner_scene_row, viewGroup, false);
                spinHolder = new SpinHolder();
                spinHolder.addEditBtn = (ImageView) convertView.findViewById(R.id.spinner_add_edit_btn);
                spinHolder.sceneName = (TextView) convertView.findViewById(R.id.spinner_scene_name);
                spinHolder.deleteBtn = (ImageView) convertView.findViewById(R.id.spinner_delete_btn);

                convertView.setTag(spinHolder);
            } else {
                spinHolder = (SpinHolder) convertView.getTag();
            }

            spinHolder.addEditBtn.setImageResource(R.drawable.scene_add_btn);
            spinHolder.addEditBtn.setOnClickListener(null);
            spinHolder.deleteBtn.setVisibility(View.GONE);
            spinHolder.sceneName.setText(getString(R.string.create_scene));
            return convertView;
        }

        private View getSceneView(int position, View convertView, ViewGroup viewGroup){
            // the first row is the "create" row, so scenes start at position 1
            final int pos = position - 1;
            SpinHolder spinHolder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.spinner_scene_row, viewGroup, false);
                spinHolder = new SpinHolder();
                spinHolder.addEditBtn = (ImageView) convertView.findViewById(R.id.spinner_add_edit_btn);
                spinHolder.sceneName = (TextView) convertView.findViewById(R.id.spinner_scene_name);
                spinHolder.deleteBtn = (ImageView) convertView.findViewById(R.id.spinner_delete_btn);

                convertView.setTag(spinHolder);
            } else {
                spinHolder = (SpinHolder) convertView.getTag();
            }

            // A new listener is attached on every call, so a recycled view always renames the
            // scene of the row it now shows. For position 2, pos is 1 and the second scene is
            // renamed.
            spinHolder.addEditBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SceneChooseActivity.this);
                    builder.setTitle(R.string.input_new_mode_name);

                    final EditText input = new EditText(SceneChooseActivity.this);
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    builder.setView(input);

                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Saves only when a group was loaded; the scene is read from the list
                            // at pos when OK is pressed, and updateListView then redraws the rows.
                            if (input.getText() != null && group != null) {
                                String sceneName = input.getText().toString();
                                Scene groupScene = sceneList.get(pos);
                                groupScene.setName(sceneName);
                                groupScene.save();
                                updateListView();
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    });
                    builder.show();
                }
            });
            spinHolder.sceneName.setText(sceneList.get(pos).getName());
            // A recycled view may come from the create row, so its icon and hidden delete button
            // are reset.
            spinHolder.addEditBtn.setImageResource(android.R.drawable.ic_menu_edit);
            spinHolder.deleteBtn.setVisibility(View.VISIBLE);

            return convertView;
        }

        /**
         * Only swaps the reference; callers must follow with notifyDataSetChanged, as
         * updateListView does.
         */
        public void setSceneList(ArrayList<Scene> sceneList) {
            this.sceneList = sceneList;
        }


        /**
         * View holder stored as each row's tag so getView skips repeated findViewById calls.
         */
        class SpinHolder {
            ImageView addEditBtn;
            TextView sceneName;
            ImageView deleteBtn;
        }
    }




}
