/*
 * Static helpers: a checksum test for serial strings, and DeletionHelper, which wipes locally
 * stored app data and then makes the API reload its settings. The wiped data covers preference
 * files, cached JSON files under the external storage's elvafen/json folder, and the items and
 * orders databases. The two bulk deletion methods differ only in whether orders.json is kept.
 */
package cz.elvafen.mobile;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;

public class Utils {
    /**
     * Sums position (from 1) times (character code minus 32) over the upper-cased characters,
     * stopping after the first character whose code exceeds 64. It accepts when that sum modulo 10
     * equals the whole string's last character read as a digit. Example: "11" gives 17 + 2*17 =
     * 51, remainder 1 equals 1, accepted; "12" gives 17 + 36 = 53, remainder 3, rejected. A null
     * serial throws before the try; an empty one throws inside it and yields false.
     */
    public static boolean serialCheck(String serial) {
        boolean ret = false;
        String serialUp = serial.toUpperCase();

        try {
            int sum = 0;
            for (int i = 0; i < serialUp.length(); i++) {
                Log.d("step", serialUp.charAt(i) + ": "
                        + ((i + 1) * (serialUp.charAt(i) - 32)));
                sum = sum + ((i + 1) * (serialUp.charAt(i) - 32));
                if (serialUp.charAt(i) - 32 > 32) {
                    break;
                }
            }

            int remainder = sum % 10;
            // Subtracting 48 turns an ASCII digit into its value; a non-digit last character gives
            // a value that can never equal a remainder in 0..9 unless the sum is negative.
            int last = serialUp.charAt(serialUp.length() - 1) - 48;
            Log.d("serialCheck", sum + "," + remainder + "," + last);

            if (remainder == last) {
                ret = true;
            }
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }

    public static class DeletionHelper {
        protected static void deleteAll() {
            deletePrefs();
            deleteFiles();
            deleteProducts();
            deleteCategories();
            deleteOrders();
            deleteParts();
            deleteVersions();
            deleteOrdersDb();
            deleteItemsDb();
            reloadSettings();
        }

        /**
         * The same sequence as deleteAll without deleteOrders, so orders.json survives while the
         * orders database is still reset.
         */
        protected static void deleteAllExceptOrders() {
            deletePrefs();
            deleteFiles();
            deleteProducts();
            deleteCategories();
            deleteParts();
            deleteVersions();
            deleteOrdersDb();
            deleteItemsDb();
            // Settings are reloaded last, after every preference file has been cleared.
            reloadSettings();
        }

        protected static void reloadSettings() {
            ElvafenManager m = ElvafenManager.getInstance();
            if (m != null) {
                m.api.loadSettings();
            }
        }

        /**
         * Clears the default preferences and six named files. Clearing "global" also resets the
         * installed flag and the stored launch time that ElvafenActivity reads.
         */
        protected static void deletePrefs() {
            Context c = ElvafenManager.getInstance().getContext();
            PreferenceManager.getDefaultSharedPreferences(c).edit().clear()
                    .commit();
            c.getSharedPreferences("API", Context.MODE_PRIVATE).edit().clear().commit();
            c.getSharedPreferences("ElvafenActivity", Context.MODE_PRIVATE).edit().clear()
                    .commit();
            c.getSharedPreferences("LoginActivity", Context.MODE_PRIVATE).edit().clear().commit();
            c.getSharedPreferences("itemsMetadata", Context.MODE_PRIVATE).edit().clear().commit();
            c.getSharedPreferences("ordersMetadata", Context.MODE_PRIVATE).edit().clear().commit();
            c.getSharedPreferences("global", Context.MODE_PRIVATE).edit().clear().commit();
        }

        protected static void deleteFiles() {
            File dir = ElvafenManager.getInstance().storage.externalStorage;
            File f = new File(dir, "/elvafen/json/files.json");
            // The boolean result is ignored, so an absent file is passed over silently; each
            // delete method below works the same way.
            f.delete();
        }

        protected static void deleteProducts() {
            File dir = ElvafenManager.getInstance().storage.externalStorage;
            File f = new File(dir, "/elvafen/json/products.json");
            f.delete();
        }

        protected static void deleteCategories() {
            File dir = ElvafenManager.getInstance().storage.externalStorage;
            File f = new File(dir, "/elvafen/json/categories.json");
            f.delete();
        }

        protected static void deleteOrders() {
            File dir = ElvafenManager.getInstance().storage.externalStorage;
            File f = new File(dir, "/elvafen/json/orders.json");
            f.delete();
        }

        protected static void deleteParts() {
            File dir = ElvafenManager.getInstance().storage.externalStorage;
            File f = new File(dir, "/elvafen/json/parts.json");
            f.delete();
        }

        protected static void deleteVersions() {
            File dir = ElvafenManager.getInstance().storage.externalStorage;
            File f = new File(dir, "/elvafen/json/versions.json");
            f.delete();
        }

        protected static void deleteOrdersDb() {
            ElvafenManager m = ElvafenManager.getInstance();
            // Passes the helper's onUpgrade its writable database with versions -2 and -1, then
            // has the manager set its orders helper again.
            m.getOrdersHelper().onUpgrade(
                    m.getOrdersHelper().getWritableDatabase(), -2, -1);
            m.setOrdersDbHelper();
        }

        protected static void deleteItemsDb() {
            ElvafenManager m = ElvafenManager.getInstance();
            // Same reset as for orders, applied to the items database helper.
            m.getItemsHelper().onUpgrade(
                    m.getItemsHelper().getWritableDatabase(), -2, -1);
            m.setItemsDbHelper();
        }

    }
}
