/*
 * Checks the parts price list in the first fragment of ViewPagerActivity and the
 * ItemDetailActivity it opens. Before each test, openPriceList logs in, stores the parts and opens
 * the pager. The helpers find rows by shown name, collect names in display order, read the cart
 * from OrdersDbHelper and open a part by clicking its row. The tests cover prices and text in
 * place of prices, the two sort entries, search that ignores accents and case, the detail's count
 * picker, recreation while loads are held, and a detail started straight from an Intent.
 */
package cz.elvafen.mobile.items;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cz.elvafen.mobile.C;
import cz.elvafen.mobile.ElvafenApp;
import cz.elvafen.mobile.ElvafenManager;
import cz.elvafen.mobile.ElvafenTestCase;
import cz.elvafen.mobile.R;
import cz.elvafen.mobile.ViewPagerActivity;
import cz.elvafen.mobile.items.orders.Order;
import cz.elvafen.mobile.items.orders.OrdersDbHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * A tall screen lets the ListView lay out all seven rows as children; the helpers search only
 * children, so a shorter screen would hide rows from them.
 */
@Config(qualifiers = "h1600dp")
public class PartsTest extends ElvafenTestCase {
    private ViewPagerActivity pager;
    private ListView list;

    @Before
    public void openPriceList() throws Exception {
        login("novak", "Kotel2024");
        ElvafenApp.elvafenManager.api.listParts(); // as the update job fills the parts database
        pager = Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
        idle(300);
        list = (ListView) pager.findViewById(R.id.item_list);
    }

    /**
     * Searches laid-out children by their shown name; a missing row fails the test with that name
     * instead of returning null.
     */
    private View row(String name) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (name.equals(text(list.getChildAt(i), R.id.item_name))) return list.getChildAt(i);
        throw new AssertionError("no row " + name);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Idles first so that a new sort or filter has reached the rows, then returns the names in
     * display order for the sort and search checks.
     */
    private List<String> names() {
        idle(100);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) names.add(text(list.getChildAt(i), R.id.item_name));
        return names;
    }

    /**
     * Reads the cart from the database, not the screen; the loop reads before any move, so it
     * relies on getOrderItemsCursor returning the cursor on its first row.
     */
    private static List<Order.Item> cart() {
        OrdersDbHelper orders = ElvafenManager.getInstance().getOrdersHelper();
        List<Order.Item> items = new ArrayList<>();
        for (Cursor c = orders.getOrderItemsCursor(orders.fetchCartOrder().dbId); !c.isAfterLast(); c.moveToNext())
            items.add(new Order.Item(c));
        return items;
    }

    private ItemDetailActivity openPart(String name) {
        View r = row(name);
        // Sends the row view and its child index as an item click, then takes the activity that
        // the click started.
        list.performItemClick(r, list.indexOfChild(r), 0);
        return next(pager, ItemDetailActivity.class);
    }

    @Test
    public void priceListShowsSortsAndAddsToCart() {
        assertEquals(7, list.getChildCount());
        View pump = row("Čerpadlo oběhové 15-60");
        assertEquals("4.250 Kč", text(pump, R.id.item_true_price));
        assertEquals("5.100 Kč", text(pump, R.id.item_display_price));
        // Rows can show text instead of figures: this one has text in the first price field and a
        // percentage in the second, and the next row shows a dash.
        assertEquals("Na dotaz", text(row("Deska řídicí elektroniky"), R.id.item_true_price));
        assertEquals("+4%", text(row("Deska řídicí elektroniky"), R.id.item_display_price));
        assertEquals("-", text(row("Těsnění hořáku (sada)"), R.id.item_true_price));

        // The menu items go to the fragment directly, the same call a menu tap ends in, so the
        // toolbar menu need not be opened.
        ItemListFragment f = (ItemListFragment) pager.getSupportFragmentManager().getFragments().get(0);
        f.onOptionsItemSelected(new RoboMenuItem(R.id.menu_order_code));
        assertEquals("Ventilátor spalin", names().get(0));
        f.onOptionsItemSelected(new RoboMenuItem(R.id.menu_order_price));
        assertEquals("Elektroda zapalovací", names().get(2));

        // One tap gives a single cart line, part 1002 with count 1; cart() reads the database anew
        // for each assertion.
        row("Elektroda zapalovací").findViewById(R.id.item_button).performClick();
        assertEquals("Položka přidána", ShadowToast.getTextOfLatestToast());
        assertEquals(1, cart().size());
        assertEquals(1002, cart().get(0).id);
        assertEquals(1, cart().get(0).count);

        ItemDetailActivity detail = openPart("Anoda hořčíková");
        // The detail shows the same figure as the row's item_true_price, 590 Kč for this part.
        assertEquals("590 Kč", ((TextView) detail.findViewById(R.id.item_price)).getText().toString());
    }

    @Test
    public void searchIgnoresAccentsAndCaseAndEmptyingOrClosingShowsAll() {
        Toolbar bar = (Toolbar) pager.findViewById(android.support.v7.appcompat.R.id.action_bar);
        MenuItem search = bar.getMenu().findItem(R.id.menu_search);
        // Expanding the action view attaches the SearchView; setQuery with false changes the
        // filter without submitting it.
        MenuItemCompat.expandActionView(search);
        SearchView view = (SearchView) MenuItemCompat.getActionView(search);
        // Upper-case text without accents still matches a name with accented letters, so TESNENI
        // finds Těsnění.
        view.setQuery("TESNENI", false);
        assertEquals(List.of("Těsnění hořáku (sada)"), names());
        view.setQuery("čerpadlo", false);
        assertEquals(List.of("Čerpadlo oběhové 15-60"), names());
        view.setQuery("", false);
        assertEquals(7, names().size());
        // A query still set when the view collapses must stop filtering, so all seven rows return.
        view.setQuery("TESNENI", false);
        MenuItemCompat.collapseActionView(search);
        assertEquals(7, names().size());
    }

    @Test
    public void detailAddsTheChosenCount() {
        ItemDetailActivity detail = openPart("Čerpadlo oběhové 15-60");
        View plus = detail.findViewById(R.id.item_detail_button_add), minus = detail.findViewById(R.id.item_detail_button_sub);
        // The count starts at 1, so plus, plus, minus leaves 2, the count the cart line gets.
        plus.performClick();
        plus.performClick();
        minus.performClick();
        detail.findViewById(R.id.item_add_button).performClick();
        assertTrue(detail.isFinishing());
        assertEquals(2, cart().get(0).count);
        assertEquals(1001, cart().get(0).id);
    }

    @Test
    public void countNeverGoesBelowOneAndEmptyCountAddsNothing() {
        ItemDetailActivity detail = openPart("Anoda hořčíková");
        TextView count = (TextView) detail.findViewById(R.id.item_numer_add);
        // Minus at a count of 1 leaves the count at 1.
        detail.findViewById(R.id.item_detail_button_sub).performClick();
        assertEquals("1", count.getText().toString());
        // With an empty count field, the add button does nothing: the screen stays open and the
        // cart stays empty.
        count.setText("");
        detail.findViewById(R.id.item_add_button).performClick();
        assertFalse(detail.isFinishing());
        assertTrue(cart().isEmpty());
    }

    @Test
    public void recreatedWhileLoadingKeepsTheMenu() {
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService()); // loads held: still running at recreation
        // recreate() rebuilds the activity while the held loads are pending; the check is that the
        // rebuilt toolbar still carries the search item.
        ViewPagerActivity again = Robolectric.buildActivity(ViewPagerActivity.class).setup().recreate().get();
        idle(300);
        Toolbar bar = (Toolbar) again.findViewById(android.support.v7.appcompat.R.id.action_bar);
        assertNotNull(bar.getMenu().findItem(R.id.menu_search));
    }

    @Test
    public void detailWithLayoutDefaultsAddsToCart() {
        // Only the part id and purpose are passed, so the count comes from the layout's default;
        // adding still puts part 1002 in the cart.
        ItemDetailActivity detail = Robolectric.buildActivity(ItemDetailActivity.class, new Intent(app, ItemDetailActivity.class)
                .putExtra("EXTRA_PART_ID", 1002).putExtra("EXTRA_PART_PURPOSE", C.PURPOSE_CUSTOMERS)).setup().get();
        detail.findViewById(R.id.item_add_button).performClick();
        assertEquals("Položka přidána", ShadowToast.getTextOfLatestToast());
        assertEquals(1002, cart().get(0).id);
    }
}
