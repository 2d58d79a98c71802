/*
 * Lets the user pick a file from external storage, converts it in the background with
 * ResourcePackUtils and shows each status message in the progress view. A successful conversion
 * yields a message and the converted folder, and the activity then asks whether to apply it.
 * Applying runs on the main thread inside the dialog's click handler, and failures at either step
 * are logged and shown in the same view.
 */
package at.dorvitec.resourceconverter;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import at.dorvitec.resourceconverter.util.FilePicker;
import at.dorvitec.resourceconverter.util.LogUtils;
import at.dorvitec.resourceconverter.util.ResourcePackUtils;
import at.dorvitec.resourceconverter.util.UpdateUtils;

import java.io.File;
import java.io.IOException;

import net.lingala.zip4j.exception.ZipException;

import org.json.JSONException;

public class MainActivity extends AppCompatActivity {
    /**
     * One status line, written by progress updates, by the conversion result and by the apply
     * step; each message replaces the last.
     */
    private TextView progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        progress = findViewById(R.id.progress);
        findViewById(R.id.convert).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new FilePicker().setListener(new FilePicker.PickerListener() {
                    @Override
                    public void filePicked(File file) {
                        // A fresh task is built for every pick, because an AsyncTask instance can
                        // be executed only once.
                        new ConvertResourcePack().execute(file);
                    }
                }).showDialog(MainActivity.this, Environment.getExternalStorageDirectory(), true);
            }
        });
        UpdateUtils.init(this);
    }

    /**
     * Inner class, so its callbacks reach the activity's progress view; the result pairs a message
     * with the converted folder.
     */
    public class ConvertResourcePack extends AsyncTask<File, String, Pair<String, File>> {
        @Override
        protected Pair<String, File> doInBackground(File... files) {
            try {
                // The task itself is passed along, giving the converter access to progressUpdate.
                return ResourcePackUtils.convert(this, MainActivity.this, files[0]);
            } catch (IOException | JSONException | ZipException e) {
                LogUtils.log(MainActivity.class, "Failed to convert " + files[0], e);
                publishProgress("Failed to convert " + files[0].getName() + ": " + e.getMessage());
                // Null tells onPostExecute that the error is already shown, so no apply dialog
                // appears.
                return null;
            }
        }

        /**
         * Public wrapper, because publishProgress is protected in AsyncTask; the message reaches
         * onProgressUpdate on the main thread.
         */
        public void progressUpdate(String msg) {
            publishProgress(msg);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            progress.setText(values[0]);
        }

        @Override
        protected void onPostExecute(final Pair<String, File> result) {
            if (result == null) return;
            progress.setText(result.first);
            DialogInterface.OnClickListener apply = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Overwrite is the positive button and passes true, while Keep is neutral
                        // and passes false.
                        progress.setText(ResourcePackUtils.apply(result.second, which == DialogInterface.BUTTON_POSITIVE));
                    } catch (IOException | JSONException e) {
                        LogUtils.log(MainActivity.class, "Failed to apply " + result.second, e);
                        progress.setText("Failed to apply " + result.second.getName() + ": " + e.getMessage());
                    }
                }
            };
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle("Apply")
                    .setMessage("Apply " + result.second.getName() + " to Pocket Edition? An applied pack of that name can be overwritten or kept.")
                    .setPositiveButton("Overwrite", apply)
                    .setNeutralButton("Keep", apply)
                    .setNegativeButton("Cancel", null)
                    .show();
        }
    }
}
