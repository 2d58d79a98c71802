/*
 * Shows a modal list dialog for browsing the file system from a start folder and hands a picked
 * file to a PickerListener. Tapping a folder or pressing back refills the same adapter in place
 * from the shared currentDir field, so the dialog never reopens while navigating. With zipOnly
 * set, folders stay visible so the user can move through them, but files are kept only when their
 * names end in ".zip". Call setListener before the user can tap a file, because the tap handler
 * calls the listener directly.
 */
package at.dorvitec.resourceconverter.util;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import hugo.weaving.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class FilePicker {
    /**
     * Assigned only once show() returns; the tap handler reads it later to close the dialog after
     * a file is chosen.
     */
    private AlertDialog dialog;
    private PickerListener listener;
    /**
     * Folder being listed; the tap and back handlers both read and replace it, so it stays in step
     * with the adapter's contents.
     */
    private File currentDir;

    /**
     * Orders folders before files and each group by lower-cased name, e.g. folder "b" before file
     * "A.zip", and "a.txt" before "B.txt".
     */
    Comparator<? super File> fileComparator = new Comparator<File>() {
        public int compare(File file1, File file2) {
            if (file1.isDirectory()) {
                if (file2.isDirectory()) {
                    return file1.getName().toLowerCase()
                            .compareTo(file2.getName().toLowerCase());
                } else {
                    return -1;
                }
            } else {
                if (file2.isDirectory()) {
                    return 1;
                } else {
                    return file1.getName().toLowerCase()
                            .compareTo(file2.getName().toLowerCase());
                }
            }
        }
    };

    public FilePicker showDialog(Context context, File initial, final boolean zipOnly) {
        currentDir = initial;

        // A null listing, as for an unreadable path or a non-folder, becomes an empty list instead
        // of failing. Arrays.sort uses plain String order, so "Z" sorts before "a".
        String[] children = currentDir.list() == null ? new String[0] : currentDir.list();
        Arrays.sort(children);

        final ArrayList<String> fileList = new ArrayList<>();

        // The ".zip" match is case-sensitive, so "pack.ZIP" is hidden.
        if (zipOnly) {
            for (String child : children) {
                if (new File(currentDir, child).isDirectory()) fileList.add(child);
                else if (child.endsWith(".zip"))
                    fileList.add(child);
            }
        } else {
            fileList.addAll(Arrays.asList(children));
        }

        final ArrayAdapter<String> fileAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, fileList);
        ListView listView = new ListView(context);
        listView.setAdapter(fileAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes fileList, which is the adapter's backing list, so clearing and
                // refilling the adapter keeps both in step.
                File file = new File(currentDir, fileList.get(position));
                LogUtils.log(FilePicker.class, "Picked " + file.getAbsolutePath());
                // An entry that is neither a file nor a folder, e.g. one deleted since it was
                // listed, is ignored.
                if (file.isFile()) {
                    dialog.cancel();
                    listener.filePicked(file);
                } else if (file.isDirectory()) {
                    currentDir = file;
                    String[] children = currentDir.list() == null ? new String[0] : currentDir.list();
                    Arrays.sort(children);
                    fileAdapter.clear();
                    for (String child : children) {
                        // Same filter as the first listing: folders always, files only with
                        // ".zip".
                        if (!zipOnly || new File(currentDir, child).isDirectory() || child.endsWith(".zip")) fileAdapter.add(child);
                    }
                    fileAdapter.notifyDataSetChanged();
                }
            }
        });

        dialog = new AlertDialog.Builder(context)
                .setTitle("Pick a File")
                .setCancelable(true)
                .setView(listView)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent keyEvent) {
                        boolean handled = false;
                        // Acting only on ACTION_UP makes one back press climb one level. At the
                        // file-system root the parent is null, false is returned, and the
                        // cancelable dialog handles back itself by closing.
                        if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP && currentDir.getParentFile() != null) {
                            currentDir = currentDir.getParentFile();
                            String[] children = currentDir.list() == null ? new String[0] : currentDir.list();
                            Arrays.sort(children);
                            fileAdapter.clear();
                            for (String child : children) {
                                if (!zipOnly || new File(currentDir, child).isDirectory() || child.endsWith(".zip")) fileAdapter.add(child);
                            }
                            fileAdapter.notifyDataSetChanged();
                            handled = true;
                        }
                        return handled;
                    }
                })
                .show();
        // Returned for chaining, e.g. showDialog(...).setListener(...), which attaches the
        // listener while the dialog is already visible.
        return this;
    }

    public FilePicker setListener(PickerListener listener) {
        this.listener = listener;
        return this;
    }

    public interface PickerListener {

        @DebugLog
        void filePicked(File file);
    }
}
