/*
 * Fetches a remote JSON description of the latest build and, when its version_code is above 12,
 * offers a dialog that downloads the APK into the external cache and opens the installer. All
 * network work goes through Ion callbacks, so init returns at once and each step runs only when
 * the previous one completes. The installer is opened only when the downloaded archive has the
 * same signatures as the running app, and removal of the current package is requested only after
 * the installer was started.
 */
package at.dorvitec.resourceconverter.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUtils {

    public static void init(final Context context) {
        // The address comes from the "update.url" system property, with a fixed fallback address.
        Ion.with(context)
                .load(System.getProperty("update.url", "https://pastebin.com/raw/j8b1pRhK"))
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // A failed request or empty body is logged and nothing is shown.
                        if (e != null || TextUtils.isEmpty(result)) {
                            LogUtils.log(UpdateUtils.class, "Failed to get server repsonse. Response: " + result, e);
                            return;
                        }

                        try {
                            // All five keys are required: a missing or mistyped one throws
                            // JSONException, caught at the end, and no dialog appears.
                            JSONObject root = new JSONObject(result);
                            final int versionCode = root.getInt("version_code");
                            final boolean forced = root.getBoolean("forced");
                            final boolean uninstall = root.getBoolean("uninstall_current");
                            final String url = root.getString("url");
                            String message = root.getString("message");

                            // Nothing is offered unless version_code exceeds 12, e.g. 12 returns
                            // here and 13 continues.
                            if (versionCode <= 12) return;

                            new AlertDialog.Builder(context)
                                    .setTitle("Update")
                                    .setMessage(message)
                                    .setCancelable(!forced)
                                    .setPositiveButton("Download & Install", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Toast.makeText(context, "Downloading running in background, don't close the app...", Toast.LENGTH_LONG).show();
                                            Ion.with(context)
                                                    .load(url)
                                                    .write(new File(context.getExternalCacheDir(), "Resource-Pack-Creator-" + versionCode + System.currentTimeMillis() + ".apk"))
                                                    .setCallback(new FutureCallback<File>() {
                                                        @Override
                                                        public void onCompleted(Exception e, File file) {
                                                            if (e != null || !file.exists()) {
                                                                LogUtils.log(UpdateUtils.class, "Failed to download update", e);
                                                                Toast.makeText(context, "Failed to download update, " + (e != null ? e.getLocalizedMessage() : "no file"), Toast.LENGTH_LONG).show();
                                                            } else {
                                                                try {
                                                                    PackageManager packageManager = context.getPackageManager();
                                                                    PackageInfo update = packageManager.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
                                                                    // A null archive info, as for a file that does not
                                                                    // parse, or any difference in the signature arrays
                                                                    // throws SecurityException, which the catch below
                                                                    // reports like any other install failure.
                                                                    if (update == null || !Arrays.equals(update.signatures, packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures))
                                                                        throw new SecurityException("it is not signed like this app");
                                                                    Intent install = new Intent(Intent.ACTION_VIEW);
                                                                    install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                                                                    // NEW_TASK lets the installer start from a Context
                                                                    // that may not be an Activity.
                                                                    install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                    context.startActivity(install);
                                                                } catch (Exception ex) {
                                                                    LogUtils.log(UpdateUtils.class, "Failed to install update", ex);
                                                                    Toast.makeText(context, "Failed to install update, " + ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                                                    // Returning here keeps the uninstall request from
                                                                    // being made when the installer could not be
                                                                    // started.
                                                                    return;
                                                                }

                                                                // The uninstall screen is only opened right after
                                                                // the installer screen; whether either finishes is
                                                                // left to the user.
                                                                if (uninstall) {
                                                                    try {
                                                                        Intent uninstallCurrent = new Intent(Intent.ACTION_DELETE);
                                                                        // Targets this fixed package name, not
                                                                        // context.getPackageName().
                                                                        uninstallCurrent.setData(Uri.parse("package:at.dorvitec.resourceconverter"));
                                                                        context.startActivity(uninstallCurrent);
                                                                    } catch (Exception ex) {
                                                                        LogUtils.log(UpdateUtils.class, "Failed to uninstall current", ex);
                                                                        Toast.makeText(context, "Failed to uninstall current, " + ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    });
                                        }
                                    })
                                    .show();
                        } catch (JSONException ex) {
                            LogUtils.log(UpdateUtils.class, "Failed to parse server repsonse", ex);
                        }
                    }
                });
    }
}
