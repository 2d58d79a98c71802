/*
 * Robolectric tests that drive MainActivity through its screen. Each test clicks the convert
 * button, reads the picker's list from the latest dialog, clicks an entry and then polls the main
 * looper until the progress text holds an expected message. Helpers build pack zips in the
 * emulated external storage, with one top folder per zip, and waitFor is what lets background
 * results reach the view before assertions run.
 */
package at.dorvitec.resourceconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import at.dorvitec.resourceconverter.util.FileUtils;
import at.dorvitec.resourceconverter.util.ResourcePackUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private TextView progress;
    private File storage;

    @Before
    public void start() {
        storage = Environment.getExternalStorageDirectory();
        // A new activity per test, fully created, started and resumed.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        progress = activity.findViewById(R.id.progress);
    }

    @Test
    public void launcherStartsMainActivityWithItsViews() {
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(activity.findViewById(R.id.convert).isShown() && progress.isShown());
    }

    @Test
    public void pickListsFoldersAndZipsAndConvertsThePickedZip() throws Exception {
        // The fixture mixes a folder, a zip that cannot be opened and plain text files, both at
        // the root and one level down.
        new File(storage, "packs/sub").mkdirs();
        FileUtils.writeToFile(new File(storage, "broken.zip"), "not a zip");
        FileUtils.writeToFile(new File(storage, "notes.txt"), "text");
        FileUtils.writeToFile(new File(storage, "packs/readme.txt"), "text");
        ListView list = openPicker();
        assertTrue(entries(list).contains("packs") && entries(list).contains("broken.zip"));
        assertFalse(entries(list).contains("notes.txt"));
        click(list, "packs");
        // Only the subfolder shows: the text file is hidden, and no entry for going up is listed.
        assertEquals("[sub]", entries(list));
        // The back key returns the picker to the storage root instead of closing it.
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(entries(list).contains("broken.zip"));
        assertFalse(entries(list).contains("notes.txt"));
        click(list, "broken.zip");
        // Picking a file closes the dialog before the conversion starts.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        waitFor("Failed to convert broken.zip");
        // After a failure, the convert button still opens a new picker.
        assertTrue(openPicker().isShown());
    }

    @Test
    public void convertWritesPocketEditionPack() throws Exception {
        File converted = new File(storage, "UTK/converter/MyPack");
        convert(pack());
        assertTrue(new File(converted, "pack_icon.png").isFile());
        // Java-edition paths map to new ones: textures/blocks/stone.png becomes
        // images/blocks/stone.png, and models/armor/iron_layer_1.png becomes
        // images/armor/iron_1.png.
        assertTrue(new File(converted, "images/blocks/stone.png").isFile());
        assertTrue(new File(converted, "images/armor/iron_1.png").isFile());
        assertTrue(new File(converted, "blocks.json").isFile() && new File(converted, "items.json").isFile());
        assertEquals("MyPack", new JSONObject(FileUtils.readFromFile(new File(converted, "resources.json"))).getString("name"));
        // A zip without pack.mcmeta must fail to convert.
        File noMarker = zip("NoMarker", "pack.png");
        click(openPicker(), noMarker.getName());
        waitFor("Failed to convert NoMarker.zip");
    }

    @Test
    public void applyOverwritesOrKeepsAnAppliedPack() throws Exception {
        File zip = pack();
        File packs = ResourcePackUtils.MINECRAFTPE_RESOURCE_PACKS_DIRECTORY;
        // Overwrite, Keep, Overwrite: the second overwrite must replace MyPack rather than add a
        // third pack.
        for (int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_POSITIVE}) {
            // The earlier output is removed so each round converts from scratch.
            FileUtils.deleteRecursive(new File(storage, "UTK/converter/MyPack"));
            convert(zip);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
            waitFor("Applying finished");
        }
        String[] applied = packs.list();
        assertEquals(2, applied.length);
        // File.list has no fixed order, so the copy is whichever name is not MyPack.
        String copy = applied[0].equals("MyPack") ? applied[1] : applied[0];
        assertTrue(new File(packs, copy + "/images/blocks/stone.png").isFile());
        String list = FileUtils.readFromFile(ResourcePackUtils.MINECRAFTPE_RESOURCES_LIST);
        assertEquals(ResourcePackUtils.getProjectId("MyPack") + "\n" + ResourcePackUtils.getProjectId(copy) + "\nMinecraft\n", list);
    }

    private File pack() throws Exception {
        // Every entry holds only its own name as bytes, so the tests check where files land, not
        // their content.
        return zip("MyPack", "pack.mcmeta", "pack.png", "assets/minecraft/textures/blocks/stone.png", "assets/minecraft/textures/models/armor/iron_layer_1.png");
    }

    private File zip(String pack, String... names) throws Exception {
        File zip = new File(storage, pack + ".zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        for (String name : names) {
            // Prefixing the pack name gives the zip a single top-level folder, for example
            // MyPack/pack.mcmeta.
            out.putNextEntry(new ZipEntry(pack + "/" + name));
            out.write(name.getBytes("UTF-8"));
        }
        out.close();
        return zip;
    }

    private void convert(File zip) throws Exception {
        click(openPicker(), zip.getName());
        waitFor("converted successfully");
    }

    private ListView openPicker() {
        activity.findViewById(R.id.convert).performClick();
        // The picker's list is the first child of the dialog's custom view container.
        ViewGroup custom = ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.custom);
        return (ListView) custom.getChildAt(0);
    }

    /**
     * Renders the list like "[a, b]" for assertEquals.
     */
    private static String entries(ListView list) {
        StringBuilder entries = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            entries.append(i == 0 ? "" : ", ").append(list.getItemAtPosition(i));
        }
        return "[" + entries + "]";
    }

    private static void click(ListView list, String entry) {
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).equals(entry)) {
                // Passes a null view with position and id both i; an entry that is not found
                // leaves the picker unchanged, and the following wait then fails.
                list.performItemClick(null, i, i);
                return;
            }
        }
    }

    private void waitFor(String text) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about ten seconds; idling the main looper runs the task
        // callbacks that update the progress view.
        for (int i = 0; i < 200 && !progress.getText().toString().contains(text); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The current text is the failure message, so a timeout shows what was actually displayed.
        assertTrue(progress.getText().toString(), progress.getText().toString().contains(text));
    }
}
