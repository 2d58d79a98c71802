/*
 * Converts a zipped resource pack into a folder in another layout and installs that folder into
 * the external resource-packs directory. convert unpacks the zip into the cache, writes three JSON
 * files from encoded string resources, finds the folder holding pack.mcmeta and copies a fixed set
 * of paths across under new names; apply then copies the result into place and puts it first in
 * the pack list file. Packs are identified by the String hash of their folder name, and
 * setNameInResourcesJson writes that same hash as pack_id, so the id in resources.json and in the
 * list agree as long as the name passed in is the folder's name.
 */
package at.dorvitec.resourceconverter.util;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;
import android.util.Pair;

import at.dorvitec.resourceconverter.MainActivity;
import at.dorvitec.resourceconverter.R;

import hugo.weaving.DebugLog;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.UnzipParameters;

import org.json.JSONException;
import org.json.JSONObject;

public class ResourcePackUtils {
    public static final File MINECRAFTPE_RESOURCE_PACKS_DIRECTORY = new File(Environment.getExternalStorageDirectory(), "games/com.mojang/resource_packs/");
    /**
     * Plain text list, one pack id per line; moveResourceToTop puts a pack first in it.
     */
    public static final File MINECRAFTPE_RESOURCES_LIST = new File(Environment.getExternalStorageDirectory(), "games/com.mojang/minecraftpe/resource_packs.txt");

    /**
     * Throws IOException when resources.json is missing, not a regular file or empty, e.g. after
     * getJson returned an empty string. pack_id becomes the name's String hash, so "ab" gives
     * 97*31+98 = "3105"; negative hashes give ids such as "-42". The file is rewritten with
     * two-space indentation.
     */
    public static void setNameInResourcesJson(File project, String packName) throws IOException, JSONException {
        File resources = new File(project, "resources.json");
        if (!resources.exists() || !resources.isFile() || resources.length() == 0) {
            throw new IOException(String.format("resources.json file in %1$s doesn't exist", resources.getAbsolutePath()));
        }
        JSONObject root = new JSONObject(FileUtils.readFromFile(resources));
        root.put("pack_id", Integer.toString(packName.hashCode()));
        root.put("name", packName);
        root.put("description", "Converted with packtools.example");
        FileUtils.writeToFile(resources, root.toString(2));
    }

    public static void moveResourceToTop(File resourcePackRoot) throws IOException, JSONException {
        String content = "";
        if (MINECRAFTPE_RESOURCES_LIST.exists() && MINECRAFTPE_RESOURCES_LIST.length() > 0) {
            String currentContent = FileUtils.readFromFile(MINECRAFTPE_RESOURCES_LIST);
            // Removing the existing "id\n" line first keeps the pack from appearing twice once it
            // is prepended.
            currentContent = currentContent.replace(getProjectId(resourcePackRoot.getName()) + "\n", "");
            content = getProjectId(resourcePackRoot.getName()) + "\n" + currentContent;
        } else {
            // With no list yet, the pack goes first, followed by one fixed default entry.
            content = getProjectId(resourcePackRoot.getName()) + "\n" + "Minecraft" + "\n";
        }
        MINECRAFTPE_RESOURCES_LIST.delete();
        FileUtils.writeToFile(MINECRAFTPE_RESOURCES_LIST, content);
    }

    /**
     * Copies a converted folder into the resource-packs directory and returns a timing message.
     * Without overwrite, an existing pack of the same name is kept: the copy gets that name plus
     * the current milliseconds, and resources.json in the source folder is renamed to match before
     * copying, so the copy carries the new name and pack_id. Seconds are whole, by integer
     * division: 2500 ms reports 2.
     */
    @DebugLog
    public static String apply(File converted, boolean overwrite) throws IOException, JSONException {
        long started = System.currentTimeMillis();
        File destination = new File(MINECRAFTPE_RESOURCE_PACKS_DIRECTORY, converted.getName());
        LogUtils.log(ResourcePackUtils.class, String.format("Copying texture pack from %1$s to %2$s", converted, destination));
        if (destination.exists() && !overwrite) {
            String packName = destination.getName() + "-" + System.currentTimeMillis();
            setNameInResourcesJson(converted, packName);
            destination = new File(destination.getParentFile(), packName);
        }
        FileUtils.copyDirectory(converted, destination);
        moveResourceToTop(destination);
        return "Applying finished after " + (System.currentTimeMillis() - started) / 1000 + " seconds.";
    }

    /**
     * Same hash as pack_id, so moveResourceToTop lists the id that setNameInResourcesJson wrote.
     */
    public static String getProjectId(String rootName) {
        return Integer.toString(rootName.hashCode());
    }

    /**
     * Reports each stage and each copy through the task's progressUpdate. Returns the result
     * message with the output folder, named after the zip without ".zip", e.g. "my_pack.zip" gives
     * "my_pack", or "my_pack-<millis>" when that folder already exists.
     */
    @DebugLog
    public static Pair<String, File> convert(MainActivity.ConvertResourcePack asyncTask, Context context, File file) throws IOException, JSONException, ZipException {
        long started = System.currentTimeMillis();
        File converted = new File(Environment.getExternalStorageDirectory(), "UTK/converter/" + file.getName().replace(".zip", ""));
        if (converted.exists()) {
            converted = new File(Environment.getExternalStorageDirectory(), "UTK/converter/" + file.getName().replace(".zip", "") + "-" + System.currentTimeMillis());
        }
        converted.mkdirs();
        // The extract folder is wiped first, so leftovers from an earlier run of the same zip
        // cannot be found by the pack.mcmeta search.
        File extracted = new File(context.getExternalCacheDir(), file.getName().replace(".zip", ""));
        if (extracted.exists()) {
            FileUtils.deleteRecursive(extracted);
        }
        extracted.mkdirs();
        asyncTask.progressUpdate("Extracting .zip file");
        ZipFile zipFile = new ZipFile(file);
        UnzipParameters unzipParameters = new UnzipParameters();
        // Attributes stored in the zip, such as read-only or hidden flags, are not applied to the
        // extracted files.
        unzipParameters.setIgnoreAllFileAttributes(true);
        zipFile.extractAll(extracted.getAbsolutePath(), unzipParameters);
        asyncTask.progressUpdate("Creating .json files (blocks.json, items.json, resources.json");
        FileUtils.writeToFile(new File(converted, "blocks.json"), getJson(context, R.string.blocks_json));
        FileUtils.writeToFile(new File(converted, "items.json"), getJson(context, R.string.items_json));
        FileUtils.writeToFile(new File(converted, "resources.json"), getJson(context, R.string.resources_json));
        // Named after the output folder, so the id apply computes from the folder name later
        // matches pack_id.
        setNameInResourcesJson(converted, converted.getName());
        asyncTask.progressUpdate("Looking for resource pack root...");
        File root = getResourcePackRoot(extracted);
        // A zip with no pack.mcmeta at any level stops here, after the output folder and its JSON
        // files were already written.
        if (root == null) throw new IOException("no pack.mcmeta in " + file.getName());
        ArrayList<Pair<File, File>> copyFromTo = getCopyFromTo(root, converted);
        for (Pair<File, File> copy : copyFromTo) {
            File from = copy.first;
            File to = copy.second;
            String msg = String.format("Copying from %1$s to %2$s", from.getAbsolutePath(), to.getAbsolutePath());
            asyncTask.progressUpdate(msg);
            LogUtils.log(ResourcePackUtils.class, msg);
            // Sources absent from the pack are skipped without error, so a partial pack still
            // converts.
            if (from.exists() && from.isDirectory()) {
                FileUtils.copyDirectory(from, to);
            } else if (from.exists() && from.isFile()) {
                FileUtils.copyFile(from, to);
            }
        }

        return new Pair<>(converted.getName() + " converted successfully in " + (System.currentTimeMillis() - started) / 1000 + " seconds. Saved in " + converted.getAbsolutePath(), converted);
    }

    /**
     * Depth-first search in listFiles order, returning the first folder that directly holds
     * pack.mcmeta. Within a level, a subfolder listed before pack.mcmeta is searched first, so a
     * nested pack can win. Empty folders and "__MACOSX" folders are not entered; null means none
     * was found.
     */
    private static File getResourcePackRoot(File extractedFolder) throws IOException {
        if (extractedFolder == null
                || !extractedFolder.exists()
                || !extractedFolder.isDirectory()
                || extractedFolder.listFiles() == null
                || extractedFolder.listFiles().length == 0) return null;

        for (File child : extractedFolder.listFiles()) {
            if (child.isFile() && child.getName().equals("pack.mcmeta")) {
                return child.getParentFile();
            } else {
                if (child.isDirectory() && child.listFiles() != null && child.listFiles().length > 0 && !child.getName().equals("__MACOSX")) {
                    File sub = getResourcePackRoot(child);
                    if (sub != null) return sub;
                }
            }
        }
        return null;
    }

    /**
     * Each pair maps a path under the pack root to its place in the output. convert copies them in
     * this order, folders whole and files singly, skipping sources that do not exist. Several
     * files are renamed on the way, e.g. leather_layer_1.png to cloth_1.png and normal_double.png
     * to double_normal.png.
     */
    private static ArrayList<Pair<File, File>> getCopyFromTo(File extracted, File converted) {
        ArrayList<Pair<File, File>> copyFromTo = new ArrayList<>();

        copyFromTo.add(new Pair<>(new File(extracted, "pack.png"), new File(converted, "pack_icon.png")));

        //blocks & co
        copyFromTo.add(new Pair<>(new File(extracted, "assets/minecraft/textures/blocks/"), new File(converted, "images/blocks/")));
        copyFromTo.add(new Pair<>(new File(extracted, "assets/minecraft/textures/items/"), new File(converted, "images/items/")));
        copyFromTo.add(new Pair<>(new File(extracted, "assets/minecraft/textures/misc/"), new File(converted, "images/misc/")));
        copyFromTo.add(new Pair<>(new File(extracted, "assets/minecraft/textures/map/"), new File(converted, "images/map/")));

        //art & kz
        copyFromTo.add(new Pair<>(new File(extracted, "assets/minecraft/textures/blocks/dirt/.png"), new File(converted, "images/art/kz.png")));

        //armor
        //armor chain
        copyFromTo.add(new Pair<>(new File(extracted, "assets/minecraft/textures/models/armor/chainmail_layer_1.png"), new File(converted, "images/armor/chain_1.png")));
        copyFromTo.add(new Pair<>(new File(extracted, "assets/minecraft/textures/models/armor/chainmail_layer_1.png"), new File(converted, "images/armor/chain_1.png")));
        copyFromTo.add(new Pair<>(new File(extracted, "assets/minecraft/textures/models/armor/chainmail_layer_2.png"), new File(converted, "images/armor/chain_2.png")));

        //armor diamond
        copyFromTo.add(new Pair<>(new File(extracted, "assets/minecraft/textures/models/armor/diamond_layer_1.png"), new File(converted, "images/armor/diamond_1.png")));
        copyFromTo.add(new Pair<>(new File(extracted, "assets/minecraft/textures/models/armor/diamond_layer_2.png"), new File(converted, "images/armor/diamond_2.png")));

        //armor gold
        copyFromTo.add(new Pair<>(new File(extracted, "assets/minecraft/textures/models/armor/gold_layer_1.png"), new File(converted, "images/armor/gold_1.png")));
        copyFromTo.add(new Pair<>(new File(extracted, "assets/minecraft/textures/models/armor/gold_layer_2.png"), new File(converted, "images/armor/gold_2.png")));

        //armor iron
        copyFromTo.add(new Pair<>(new File(extracted, "assets/minecraft/textures/models/armor/iron_layer_1.png"), new File(converted, "images/armor/iron_1.png")));
        copyFromTo.add(new Pair<>(new File(extracted, "assets/minecraft/textures/models/armor/iron_layer_2.png"), new File(converted, "images/armor/iron_2.png")));

        //armor leather
        copyFromTo.add(new Pair<>(new File(extracted, "assets/minecraft/textures/models/armor/leather_layer_1.png"), new File(converted, "images/armor/cloth_1.png")));
        copyFromTo.add(new Pair<>(new File(extracted, "assets/minecraft/textures/models/armor/leather_layer_2.png"), new File(converted, "images/armor/cloth_2.png")));

        //chests
        copyFromTo.add(new Pair<>(new File(extracted, "assets/minecraft/textures/entity/chest/normal.png"), new File(converted, "images/item/chest/normal.png")));
        copyFromTo.add(new Pair<>(new File(extracted, "assets/minecraft/textures/entity/chest/normal_double.png"), new File(converted, "images/item/chest/double_normal.png")));
        copyFromTo.add(new Pair<>(new File(extracted, "assets/minecraft/textures/entity/chest/trapped.png"), new File(converted, "images/item/chest/trapped.png")));
        copyFromTo.add(new Pair<>(new File(extracted, "assets/minecraft/textures/entity/chest/trapped_double.png"), new File(converted, "images/item/chest/trapped_double.png")));

        //environment & mobs
        copyFromTo.add(new Pair<>(new File(extracted, "assets/minecraft/textures/environment/"), new File(converted, "images/environment/")));
        copyFromTo.add(new Pair<>(new File(extracted, "assets/minecraft/textures/entity/"), new File(converted, "images/mob/")));

        return copyFromTo;
    }

    /**
     * Decodes a Base64 string resource into UTF-8 text. If the charset is unsupported it logs and
     * returns an empty string, which setNameInResourcesJson then rejects as an empty
     * resources.json.
     */
    private static String getJson(Context context, int json) {
        String jsonContent = "";
        try {
            jsonContent = new String(Base64.decode(context.getString(json), Base64.DEFAULT), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LogUtils.log(ResourcePackUtils.class, "Failed to decode base64 json", e);
        }
        return jsonContent;
    }
}
