/*
 * Drives ItemListActivity against the parts data that listParts stores. One test checks the row
 * count, the first row's name, catalogue id and two prices, the add button's toast and cart line,
 * and the item click into ItemDetailActivity. The other recreates the activity while its load is
 * held on a paused executor, then checks that adding still works once the load runs. Each test
 * logs in before loading parts.
 */
package cz.elvafen.mobile.items;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cz.elvafen.mobile.ElvafenManager;
import cz.elvafen.mobile.ElvafenTestCase;
import cz.elvafen.mobile.R;
import cz.elvafen.mobile.items.orders.Order;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Parts tab of the older tab screen (ItemListActivity, started as the tab would). */
public class MainTabPartsTest extends ElvafenTestCase {
    @Test
    public void listsPartsWithPricesAddsOneToCartAndOpensThePart() throws Exception {
        login("novak", "Kotel2024");
        ElvafenManager.getInstance().api.listParts(); // parts/items.json into the parts database
        ItemListActivity parts = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        ListView list = (ListView) parts.findViewById(R.id.item_list);
        // getChildCount counts only laid-out rows, so this waits until the list has rows; the
        // expected seven is then read from the adapter, not from the children.
        waitFor(() -> list.getChildCount() > 0);
        assertEquals(7, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        assertEquals("Anoda hořčíková|EF-115570|590 Kč|710 Kč", text(row, R.id.item_name) + "|"
                + text(row, R.id.item_catalog_id) + "|" + text(row, R.id.item_true_price) + "|" + text(row, R.id.item_display_price));

        // The row's own button adds one piece of that part, so the cart's first line is expected
        // as part 1006 with a count of 1.
        row.findViewById(R.id.item_button).performClick();
        assertEquals("Položka přidána", ShadowToast.getTextOfLatestToast());
        Order.Item inCart = ElvafenManager.getInstance().getOrdersHelper().fetchCartOrder().getItems().get(0);
        assertEquals(1006, inCart.id);
        assertEquals(1, inCart.count);

        shadowOf(list).performItemClick(0);
        ItemDetailActivity detail = next(parts, ItemDetailActivity.class);
        assertEquals("Anoda hořčíková", ((TextView) detail.findViewById(R.id.item_name)).getText().toString());
    }

    @Test
    public void recreatedWhileLoadingStillAddsToCart() throws Exception {
        login("novak", "Kotel2024");
        ElvafenManager.getInstance().api.listParts();
        PausedExecutorService background = new PausedExecutorService(); // the list's load still runs at recreation
        ShadowPausedAsyncTask.overrideExecutor(background);
        // setup() starts the list's load on the held executor, and recreate() replaces the
        // activity before that load could finish; get() returns the new instance.
        ItemListActivity parts = Robolectric.buildActivity(ItemListActivity.class).setup().recreate().get();
        // The held tasks are released only after recreation, so their results reach the list after
        // it was rebuilt, the case this test covers.
        background.runAll();
        ListView list = (ListView) parts.findViewById(R.id.item_list);
        waitFor(() -> list.getChildCount() > 0);
        list.getChildAt(0).findViewById(R.id.item_button).performClick();
        assertEquals("Položka přidána", ShadowToast.getTextOfLatestToast());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
