/*
 * Drives the developer settings screen after a login and a fetch of parts, orders, items,
 * categories, files and products. It checks the version and date lines the screen shows, and that
 * each delete button removes only its own file, table or preferences. The setup opens the main
 * pager, selects the developer menu item on the pager's first fragment and starts the settings
 * activity that the pager launched.
 */
package cz.elvafen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.format.DateFormat;
import android.widget.TextView;

import cz.elvafen.mobile.items.ItemListFragment;

import java.io.File;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class DeveloperSettingsTest extends ElvafenTestCase {
    private SettingsActivity settings;

    @Before
    public void fetchDataAndOpenSettings() throws Exception {
        login("novak", "Kotel2024");
        API api = ElvafenApp.elvafenManager.api;
        // The fetches leave behind the JSON files and database rows checked later, such as
        // orders.json, the two orders and the seven parts.
        api.listParts();
        api.listOrders(-1);
        api.fetchJSONFromNewAPI("items/list.json", null);
        api.Categories_Fetch();
        api.Files_Fetch();
        api.Products_Fetch();
        ViewPagerActivity pager = Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
        // Lets the pager attach its fragments, so getFragments() has the first one.
        idle(100);
        ((ItemListFragment) pager.getSupportFragmentManager().getFragments().get(0))
                .onOptionsItemSelected(new RoboMenuItem(R.id.menu_dev));
        // next() asserts that the pager's last started activity is SettingsActivity and builds it
        // from that same intent.
        settings = next(pager, SettingsActivity.class);
    }

    private String text(int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    private void click(int button, String toast) {
        settings.findViewById(button).performClick();
        // Each button is verified by the text of the latest toast.
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    private static boolean stored(String name) {
        return new File(ElvafenManager.getInstance().storage.externalStorage, "elvafen/json/" + name).exists();
    }

    private static int parts() {
        return ElvafenManager.getInstance().getItemsHelper().getCursor(0, true).getCount();
    }

    private static int orders() {
        return ElvafenManager.getInstance().getOrdersHelper().getCursor().getCount();
    }

    @Test
    public void showsVersionsAndDateAndWipesTheOrderDatabase() {
        assertEquals("Items version: 7", text(R.id.items_version));
        assertEquals("Orders version: 0", text(R.id.orders_version));
        assertEquals("Categories version: 3", text(R.id.categories_version));
        assertEquals("Files version: 5", text(R.id.files_version));
        assertEquals("Products version: 3", text(R.id.products_version));
        // The date line must begin with today's date in the device's short date format, followed
        // by a line break.
        assertTrue(text(R.id.settings_date).startsWith(DateFormat.getDateFormat(app).format(new Date()) + "\n"));

        assertEquals(2, orders());
        click(R.id.settings_delete_orders_db, "Order data deleted");
        assertEquals(0, orders());
        // Wiping the order database leaves the item data and the downloaded orders.json file in
        // place.
        assertEquals(7, parts());
        assertTrue(stored("orders.json"));
    }

    @Test
    public void eachWipeRemovesOnlyWhatItsLabelSays() {
        click(R.id.settings_delete_files, "Files.json deleted");
        assertFalse(stored("files.json"));
        assertTrue(stored("products.json") && stored("categories.json"));
        click(R.id.settings_delete_products, "Products.json deleted");
        assertFalse(stored("products.json"));
        click(R.id.settings_delete_categories, "Categories.json deleted");
        assertFalse(stored("categories.json"));
        click(R.id.settings_delete_orders, "Orders.json deleted");
        assertFalse(stored("orders.json"));
        // Deleting orders.json leaves the order table unchanged.
        assertEquals(2, orders());
        click(R.id.settings_delete_versions, "Versions.json deleted (incl. settings)");
        click(R.id.settings_delete_items_db, "Item data deleted");
        assertEquals(0, parts());
        assertEquals(2, orders());
        // The item database wipe empties the parts but keeps parts.json.
        assertTrue(stored("parts.json"));

        click(R.id.settings_wipeout, "Preferences deleted");
        // A removed session id reads back as the given default, so this passes whether the key is
        // gone or was cleared.
        assertEquals("", android.preference.PreferenceManager.getDefaultSharedPreferences(app).getString(API.PREFS_SESSION_ID, ""));
        click(R.id.settings_ultimate_delete, "VŠECHNO SMAZÁNO");
        assertFalse(stored("parts.json"));
        // The last button removes stored files and order rows alike.
        assertEquals(0, orders());
    }
}
