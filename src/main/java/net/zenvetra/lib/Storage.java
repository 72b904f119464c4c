package net.zenvetra.lib;

import android.content.Context;
import android.util.Log;

import cz.elvafen.mobile.API;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Files of the app under one root directory; paths such as "elvafen/json/parts.json" are
 * relative to it.
 */
public class Storage {

    public File externalStorage;

    public Storage(Context context) {
        externalStorage = getStorageDirectory(context);
    }

    /**
     * The root shared with API.storage: external storage when mounted, else the app's files
     * directory.
     */
    public static File getStorageDirectory(Context context) {
        return API.getItemsStorageDirectory(context);
    }

    /**
     * Returns null when the file is missing or is not a JSON object.
     */
    public JSONObject parseJSONFile(String relPath) {
        File f = new File(externalStorage, relPath);
        if (!f.isFile()) {
            return null;
        }
        try {
            InputStream input = new FileInputStream(f);
            try {
                return new JSONObject(new String(ReadText.getStreamContentAsBytes(input), "UTF-8"));
            } finally {
                input.close();
            }
        } catch (Exception e) {
            Log.e("Storage", "parseJSONFile " + relPath, e);
            return null;
        }
    }

    /**
     * Overwrites the file, creating missing directories.
     */
    public void saveFile(String relPath, String data) throws IOException {
        ReadText.dataToFile(data.getBytes("UTF-8"), new File(externalStorage, relPath));
    }

    /**
     * For example 512 gives "512 B" and 1536 gives "1.5 kB" (decimal mark of the default locale).
     */
    public static String humanReadableFilesize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"kB", "MB", "GB", "TB"};
        double size = bytes / 1024.0;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format("%.1f %s", size, units[unit]);
    }
}
