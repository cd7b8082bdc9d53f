/*
 * Full-screen file browser that lets the user pick one file and returns its path to the caller.
 * onCreate reads a start folder and an optional file-name suffix filter from the launching intent,
 * and browseFolder then refills the shared item list that the adapter renders. A tap on a folder
 * calls browseFolder again. A tap on a file larger than the size limit enables the choose button,
 * which puts the chosen path into the launching intent under RETURN_PATH_RESULT and finishes with
 * RESULT_OK. The list, the adapter and the selected file are shared by these handlers.
 */
package teldato.hk.ingenium.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import teldato.hk.ingenium.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class ChooseImageFileDialog extends Activity {

    private ListView mListView;
    private TextView mFilePathView;
    private ArrayList<FileFolderItem> mFileFolderList;
    /**
     * Folder shown right now; browseFolder overwrites it, and sets it to the root when the
     * requested path does not exist.
     */
    private String mCurrentPath = ROOTPATH;
    private FileListAdapter mAdapter;
    /**
     * Set only by a tap on a file above the size limit. A later folder tap does not clear it, but
     * it disables the choose button.
     */
    private File mSelectedFile;
    private Button mChooseButton;
    /**
     * Suffix taken from the FILTER extra; null means every file is listed.
     */
    private String mFileTypeFilter;

    private static final String ROOTPATH = "/";
    private static final String PARENTPATH = "../";
    /**
     * Files of this many bytes or fewer are refused with a dialog, so a 1024-byte file is rejected
     * and a 1025-byte file can be chosen.
     */
    private static final int MINIMUM_FILESIZE_BYTES = 1024;
    /**
     * Image ids also drive sorting: compareTo puts the folder id 0 before the file id 1.
     */
    private static final int FILE_IMAGE_ID = 1;
    private static final int FOLDER_IMAGE_ID = 0;
    /**
     * Within the same image id a lower level sorts first, so the root entry (0) and the parent
     * entry (1) come before the folder contents (2).
     */
    private static final int ROOT_FOLDER_LEVEL = 0, PARENT_FOLDER_LEVEL = 1, FILES_IN_FOLDER_LEVEL = 2;

    /**
     * Intent extra keys: the start folder in, the chosen path out, and the name suffix filter in.
     */
    public static final String CURRENT_PATH = "CURRENT_PATH";
    public static final String RETURN_PATH_RESULT = "RETURN_PATH_RESULT";
    public static final String FILTER = "FILTERTYPE_FILTER";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_image_file_dialog);

        mListView = (ListView) findViewById(R.id.file_list);
        mFilePathView = (TextView) findViewById(R.id.path);
        mChooseButton = (Button) findViewById(R.id.select_button);
        // Stays disabled until a large enough file is tapped, so the result is never sent without
        // a selection.
        mChooseButton.setEnabled(false);

        mChooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mSelectedFile != null) {
                    // Writes the path into the intent that launched this screen and returns that
                    // same intent as the result.
                    getIntent().putExtra(RETURN_PATH_RESULT, mSelectedFile.getPath());
                    setResult(Activity.RESULT_OK, getIntent());
                    finish();
                }
            }
        });

        mFileFolderList = new ArrayList<FileFolderItem>();
        // The adapter keeps this same list object, so browseFolder clears and refills it in place
        // instead of replacing it.
        mAdapter = new FileListAdapter(this, mFileFolderList);

        String curPath = getIntent().getStringExtra(CURRENT_PATH);
        if (curPath == null) {
            curPath = ROOTPATH;
        }
        // Read before the first browseFolder call because the filter is applied while listing.
        mFileTypeFilter = getIntent().getStringExtra(FILTER);
        browseFolder(curPath);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listview, View view, int position, long id) {
                // Positions map straight into mFileFolderList because the adapter renders that
                // list in order.
                FileFolderItem item = mFileFolderList.get(position);
                if (item != null) {
                    File file = new File(item.getFilePath());

                    // Highlighting happens on every tap, including taps on folders and on files
                    // that are too small.
                    highlightSelectedItem(listview, view);

                    // The "/" and "../" entries are folders too, so they navigate here. An
                    // unreadable folder is not opened, but the choose button is still disabled.
                    if (file.isDirectory()) {
                        mChooseButton.setEnabled(false);
                        if (file.canRead()) {
                            browseFolder(item.getFilePath());
                        }
                    } else if(file.length() <= MINIMUM_FILESIZE_BYTES){
                        // File too small.
                        showDialog(file.getName());
                    } else {
                        // Only files above the size limit get here, and only these taps make a
                        // selection and enable the button.
                        mSelectedFile = file;
                        view.setSelected(true);
                        mChooseButton.setEnabled(true);
                    }
                }
            }
        });

        mListView.setAdapter(mAdapter);
    }

    /**
     * Rebuilds the list for path. A missing path falls back to the unfiltered root listing;
     * otherwise the folder is listed with the optional filter. A non-root folder also gets "/" and
     * "../" entries, then everything is sorted and the adapter is refreshed.
     */
    private void browseFolder(String path)
    {
        mFileFolderList.clear();
        mCurrentPath = path;

        File f = new File(mCurrentPath);
        File[] files = null;

        // The fallback lists the root without the filter, so every file in the root is shown.
        if(!f.exists()) {
            // Path does not exist.
            f = new File(ROOTPATH);
            mCurrentPath = ROOTPATH;
            files = f.listFiles();
        } else {
            if(mFileTypeFilter == null) {
                // No files are filtered.
                files = f.listFiles();
            } else {
                // Apply filter to all files.
                files = f.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        // Folders always pass the filter so the user can still move into them.
                        if (pathname.isDirectory()) {
                            return true;
                        } else {
                            String filename = pathname.getName();
                            // The match is a case-sensitive suffix test: with filter ".png",
                            // "a.png" passes but "a.PNG" does not.
                            return filename.endsWith(mFileTypeFilter);
                        }
                    }
                });
            }
        }

        mFilePathView.setText(getText(R.string.location) + ": " + mCurrentPath);

        // The root has no parent, so the jump entries are added only below it.
        if (!mCurrentPath.equals(ROOTPATH))
        {
            FileFolderItem item = new FileFolderItem(ROOTPATH, ROOTPATH, FOLDER_IMAGE_ID, ROOT_FOLDER_LEVEL);
            mFileFolderList.add(item);

            // The parent entry takes f.getParent(), so in "/sdcard/DCIM" it points to "/sdcard".
            item = new FileFolderItem(PARENTPATH, f.getParent(), FOLDER_IMAGE_ID, PARENT_FOLDER_LEVEL);
            mFileFolderList.add(item);
        }

        // listFiles returns null when the folder cannot be listed; then only the root and parent
        // entries stay in the list, and the adapter is told of the change either way.
        if(files != null)
        {
            for (File file : files) {
                if (file.isDirectory()) {
                    FileFolderItem item = new FileFolderItem(file.getName(), file.getPath(), FOLDER_IMAGE_ID, FILES_IN_FOLDER_LEVEL);
                    mFileFolderList.add(item);
                } else {
                    FileFolderItem item = new FileFolderItem(file.getName(), file.getPath(), FILE_IMAGE_ID, FILES_IN_FOLDER_LEVEL);
                    mFileFolderList.add(item);
                }
            }

            // After sorting, "/" and "../" come first, then other folders by lower-cased name,
            // then files by lower-cased name; e.g. [b.png, Docs, ../, /, a.png] becomes [/, ../,
            // Docs, a.png, b.png].
            Collections.sort(mFileFolderList);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Paints every row currently laid out black and the tapped row blue; getChildCount counts only
     * those on-screen rows.
     */
    private void highlightSelectedItem(AdapterView<?> listview, View view) {
        for(int idx = 0; idx < listview.getChildCount(); idx++) {
            listview.getChildAt(idx).setBackgroundColor(Color.BLACK);
        }

        view.setBackgroundColor(Color.BLUE);
    }

    private void showDialog(String filename)
    {
        // The title puts the file name in brackets before the message text; OK only closes the
        // dialog.
        new AlertDialog.Builder(this)
            .setIcon(R.drawable.icon)
            .setTitle("[" + filename + "] " + getText(R.string.cant_load_selected_file))
            .setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {}
                }
        ).show();
    }

    /**
     * One row of the browser, holding the name shown, the full path opened on tap, the icon/type
     * id and the sort level.
     */
    private class FileFolderItem implements Comparable<FileFolderItem>
    {
        public String fileName = null;
        public String filePath = null;
        public int imageId;
        public int level;

        public FileFolderItem(String filename, String filepath, int imageid, int level)
        {
            this.fileName = filename;
            this.filePath = filepath;
            this.imageId = imageid;
            this.level = level;
        }

        public String getFileName() { return this.fileName; }
        public int getImageid() { return this.imageId; }
        public String getFilePath() { return this.filePath; }

        /**
         * Orders first by image id, then by level, and only within the same level by lower-cased
         * name; e.g. a folder "Zeta" at level 2 still sorts before a file "alpha".
         */
        @Override
        public int compareTo(FileFolderItem another) {
            // Folder before file
            if (this.imageId > another.imageId) return 1;
            if (this.imageId < another.imageId) return -1;

            // Same types:
            if (this.level == another.level) {
                // Use file name to compare:
                return this.fileName.toLowerCase(Locale.getDefault()).compareTo(another.fileName.toLowerCase());
            }

            // Use their levels to compare:
            if (this.level > another.level) return 1;
            if (this.level < another.level) return -1;
            return 0;
        }
    }

    /**
     * Renders the activity's shared list and reflects its contents each time notifyDataSetChanged
     * is called.
     */
    private class FileListAdapter extends BaseAdapter
    {
        private ArrayList<FileFolderItem> mList = null;
        private LayoutInflater mInflater;

        private class ViewHolder
        {
            TextView fileName;
            ImageView imageView;
        }

        public FileListAdapter(Context context, ArrayList<FileFolderItem> list)
        {
            mList = list;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows.
            return mList == null ? 0 : mList.size();
        }

        @Override
        public Object getItem(int index) {
            return mList == null ? null : mList.get(index);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder holder = null;

            // A new row is inflated only when no recycled view is given, and its child views are
            // cached in the tag so later reuse skips the lookups.
            if(view == null) {
                view = mInflater.inflate(R.layout.choose_image_listview_item, viewGroup, false);

                holder = new ViewHolder();
                holder.fileName = (TextView) view.findViewById(R.id.file_folder_name);
                holder.imageView = (ImageView) view.findViewById(R.id.file_folder_image);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            FileFolderItem item = mList.get(position);
            holder.fileName.setText(item.getFileName());

            int imageid = item.getImageid();
            // The icon is chosen from the item's image id; an id other than the two known ones
            // leaves whatever icon the reused row had.
            if (imageid == FILE_IMAGE_ID) {
                holder.imageView.setImageResource(R.drawable.file_image);
            } else if (imageid == FOLDER_IMAGE_ID) {
                holder.imageView.setImageResource(R.drawable.folder_image);
            }

            return view;
        }
    }
}
