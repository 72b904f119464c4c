/*
 * Exercises the order screens against StubServer. The screens cover the order list opened from the
 * parts menu, and the cart detail with its totals, note, sending and deleting. They also cover a
 * cart part's count change and removal, send failures when offline or without a session, and two
 * users' carts in one process. fillParts logs in and stores the parts before each test. openOrders
 * reaches OrderListActivity through the first fragment's menu and waits for its adapter; openCart
 * then opens the row shown as Nová objednávka. tap clicks a row found by the text of one of its
 * views.
 */
package cz.elvafen.mobile.items.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cz.elvafen.mobile.ElvafenApp;
import cz.elvafen.mobile.ElvafenManager;
import cz.elvafen.mobile.ElvafenTestCase;
import cz.elvafen.mobile.R;
import cz.elvafen.mobile.ViewPagerActivity;
import cz.elvafen.mobile.items.ItemDetailActivity;
import cz.elvafen.mobile.items.ItemListFragment;

import java.time.LocalDate;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

/**
 * A tall screen lets every row be laid out as a child, which row() needs because it searches
 * children only.
 */
@Config(qualifiers = "h1600dp")
public class OrdersTest extends ElvafenTestCase {
    private OrdersDbHelper orders;

    @Before
    public void fillParts() throws Exception {
        login("novak", "Kotel2024");
        ElvafenApp.elvafenManager.api.listParts(); // as the update job fills the parts database
        orders = ElvafenManager.getInstance().getOrdersHelper();
    }


    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Skips children that lack the view, so lists whose rows differ in layout can be searched;
     * fails with the text when no row matches.
     */
    private static View row(ListView list, int id, String text) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i).findViewById(id) != null && text.equals(text(list.getChildAt(i), id)))
                return list.getChildAt(i);
        throw new AssertionError("no row " + text);
    }

    /**
     * Finds the list on the given activity, clicks the matching row by its child index and returns
     * the activity of type next that the click started.
     */
    private static <T extends Activity> T tap(Activity from, int listId, int id, String text, Class<T> next) {
        ListView list = (ListView) from.findViewById(listId);
        View r = row(list, id, text);
        list.performItemClick(r, list.indexOfChild(r), 0);
        return next(from, next);
    }

    /** The order list opened from the parts page menu, once its fetch has finished. */
    private OrderListActivity openOrders() throws InterruptedException {
        ViewPagerActivity pager = Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
        idle(100);
        ((ItemListFragment) pager.getSupportFragmentManager().getFragments().get(0))
                .onOptionsItemSelected(new RoboMenuItem(R.id.menu_orders));
        OrderListActivity list = next(pager, OrderListActivity.class);
        // A non-null adapter is taken as the sign that the server fetch has finished; the idle
        // that follows lets the rows lay out.
        waitFor(() -> ((ListView) list.findViewById(R.id.list_orders)).getAdapter() != null);
        idle(100);
        return list;
    }

    private OrderDetailActivity openCart() throws InterruptedException {
        return tap(openOrders(), R.id.list_orders, R.id.order_code, "Nová objednávka", OrderDetailActivity.class);
    }

    @Test
    public void ordersAreFetchedSinceTheLastOneListedAndOpened() throws Exception {
        orders.addCartItem(1002, 3);
        OrderListActivity list = openOrders(); // fresh database: no order known yet
        ListView rows = (ListView) list.findViewById(R.id.list_orders);
        // Three rows: the cart first, built from the seeded items, then this user's two orders
        // from the server, OBJ-2024-0502 before the other.
        assertEquals(3, rows.getChildCount());
        View cart = rows.getChildAt(0), last = rows.getChildAt(1);
        assertEquals("Nová objednávka", text(cart, R.id.order_code));
        // Three pieces of part 1002 give 1 140 Kč, so one piece costs 380 Kč; only the cart shows
        // the unsent icon.
        assertEquals("1 140 Kč", text(cart, R.id.order_price));
        assertEquals(View.VISIBLE, cart.findViewById(R.id.orders_unsent_icon).getVisibility());
        assertEquals("OBJ-2024-0502", text(last, R.id.order_code));
        assertEquals("8 070 Kč", text(last, R.id.order_price));
        // The deprecated Date constructor counts years from 1900 and months from 0; the expected
        // text uses the platform date format, so it follows the device locale.
        assertEquals(android.text.format.DateFormat.getDateFormat(app).format(new Date(124, 4, 2)), text(last, R.id.order_time));
        assertEquals(View.INVISIBLE, last.findViewById(R.id.orders_unsent_icon).getVisibility());
        assertEquals("5 770 Kč", text(rows.getChildAt(2), R.id.order_price));

        OrderDetailActivity detail = tap(list, R.id.list_orders, R.id.order_code, "OBJ-2024-0501", OrderDetailActivity.class);
        assertEquals("Objednávka OBJ-2024-0501", text(detail.getWindow().getDecorView(), R.id.order_detail_code));
        // Deleting finishes the detail with a result, and receiveResult hands that result to the
        // list as the platform would, so the row is dropped.
        detail.findViewById(R.id.order_delete).performClick();
        shadowOf(list).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        assertEquals(2, rows.getCount());
        // The server returns only orders with an id above the last_id it is sent, and the deleted
        // order is older than OBJ-2024-0502, so reopening the list does not bring it back.
        assertEquals(2, ((ListView) openOrders().findViewById(R.id.list_orders)).getCount()); // nothing fetched twice
    }

    @Test
    public void cartIsTotalledNotedSentAndDeleted() throws Exception {
        orders.addCartItem(1001, 1);
        orders.addCartItem(1002, 4);
        OrderDetailActivity detail = openCart();
        View screen = detail.getWindow().getDecorView();
        assertEquals("Počet: 4", text(row((ListView) detail.findViewById(R.id.order_detail_list),
                R.id.order_detail_name, "Elektroda zapalovací"), R.id.order_detail_list_item_count));
        // 4 250 Kč for one part 1001 plus 4 × 380 Kč for part 1002 gives 5 770 Kč; the total with
        // VAT, 6 924 Kč, is 1.2 times that.
        assertEquals("5 770 Kč", text(screen, R.id.total_price));
        assertEquals("6 924 Kč", text(screen, R.id.total_price_vat));

        detail.findViewById(R.id.order_notes).performClick();
        // The note screen is started for a result, so it is built from the recorded Intent, and
        // its result code 1 is passed back by hand.
        Intent noteIntent = shadowOf(detail).getNextStartedActivityForResult().intent;
        OrderNoteDetailActivity note = Robolectric.buildActivity(OrderNoteDetailActivity.class, noteIntent).setup().get();
        ((TextView) note.findViewById(R.id.note_edit_text)).setText("Volat předem, brána č. 2");
        note.findViewById(R.id.note_edit_save_btn).performClick();
        assertEquals(1, shadowOf(note).getResultCode());
        shadowOf(detail).receiveResult(noteIntent, 1, null);

        detail.findViewById(R.id.order_detail_button).performClick();
        // The server gives a new order an id one above the highest it holds for any user and
        // formats the code as OBJ, year and four digits. Here that gives 504 in the current year.
        String code = String.format("OBJ-%d-0504", LocalDate.now().getYear());
        waitFor(() -> text(screen, R.id.order_detail_code).equals("Objednávka " + code));
        // After a successful send, the flipper shows its second child and the code line shows the
        // new code.
        assertEquals(1, ((ViewFlipper) detail.findViewById(R.id.order_detail_flipper)).getDisplayedChild());
        // The note Intent carries the order's database row id, which names the same order before
        // and after sending.
        int dbId = (int) noteIntent.getLongExtra("EXTRA_NOTE_ROWID", -1);
        Order sent = orders.fetchOrderByKey(dbId);
        assertEquals(code, sent.code);
        assertEquals(504, sent.id);
        assertEquals("Volat předem, brána č. 2", sent.notes);
        assertEquals(OrdersDbHelper.STATUS_NEW, sent.status);

        detail.findViewById(R.id.order_delete).performClick();
        assertTrue(detail.isFinishing());
        // Once deleted, the order comes back from fetchOrderByKey with dbId -1.
        assertEquals(-1, orders.fetchOrderByKey(dbId).dbId);
        openOrders(); // fetched back from the server
        // The server returns every order of this user with an id above the last_id sent, so the
        // deleted order can arrive again, with the note it was sent with.
        assertEquals("Volat předem, brána č. 2", orders.getLastOrder().notes);
    }

    @Test
    public void sendingOfflineOrWithoutSessionGivesItsToast() throws Exception {
        orders.addCartItem(1006, 2);
        OrderDetailActivity detail = openCart();
        setOnline(false);
        detail.findViewById(R.id.order_detail_button).performClick();
        assertEquals("Telefon je offline. Připojte se k síti.", ShadowToast.getTextOfLatestToast());
        setOnline(true);
        StubServer.reset(); // the server forgot the session
        detail.findViewById(R.id.order_detail_button).performClick();
        // reset() dropped the sessions, so orders/add answers 401 and the screen shows the send
        // error; the flipper stays on its first child and the cart keeps its Cart status.
        waitFor(() -> "Při odesílání nastala chyba.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ((ViewFlipper) detail.findViewById(R.id.order_detail_flipper)).getDisplayedChild());
        assertEquals(Order.Status.Cart.ordinal(), orders.fetchCartOrder().status);
    }

    @Test
    public void cartPartCountChangesOrIsRemovedAndSentPartOnlyShows() throws Exception {
        orders.addCartItem(1002, 1);
        orders.addCartItem(1006, 1);
        OrderDetailActivity cart = openCart();
        ItemDetailActivity part = tap(cart, R.id.order_detail_list, R.id.order_detail_name, "Elektroda zapalovací", ItemDetailActivity.class);
        // Opened from the cart, the detail hides the plain add button and offers change and remove
        // instead.
        assertEquals(View.GONE, part.findViewById(R.id.item_add_button).getVisibility());
        ((TextView) part.findViewById(R.id.item_numer_add)).setText("5");
        // The change replaces the line's count, so the result is 5, not 1 + 5.
        part.findViewById(R.id.item_change_button).performClick();
        assertTrue(part.isFinishing());
        int cartId = cart.getIntent().getIntExtra("EXTRA_ORDER_ID", -1);
        assertEquals(5, new Order.Item(orders.getOrderItemsCursor(cartId)).count);
        part = tap(cart, R.id.order_detail_list, R.id.order_detail_name, "Elektroda zapalovací", ItemDetailActivity.class);
        part.findViewById(R.id.item_remove_item).performClick();
        // After removal, only the line of part 1006 is left in this cart.
        assertEquals(1006, new Order.Item(orders.getOrderItemsCursor(cartId)).id);
        assertEquals(1, orders.getOrderItemsCursor(cartId).getCount());

        OrderDetailActivity sent = tap(openOrders(), R.id.list_orders, R.id.order_code, "OBJ-2024-0502", OrderDetailActivity.class);
        part = tap(sent, R.id.order_detail_list, R.id.order_detail_name, "Ventilátor spalin", ItemDetailActivity.class);
        assertEquals(View.GONE, part.findViewById(R.id.item_add_button).getVisibility());
        // Opened from a sent order, the detail also hides the count picker, so nothing can be
        // changed.
        assertEquals(View.GONE, part.findViewById(R.id.item_detail_number_picker).getVisibility());
    }

    @Test
    public void sendingLeavesAnotherUsersCart() throws Exception {
        // Her cart is filled first and stays untouched while novak fills and sends his own;
        // afterwards it must still hold part 1006 with count 2.
        login("dvorakova", "Teplo55");
        orders.addCartItem(1006, 2);
        login("novak", "Kotel2024"); // after her, in the same process
        orders.addCartItem(1001, 1);
        OrderDetailActivity detail = openCart();
        detail.findViewById(R.id.order_detail_button).performClick();
        waitFor(() -> ((ViewFlipper) detail.findViewById(R.id.order_detail_flipper)).getDisplayedChild() == 1);
        login("dvorakova", "Teplo55");
        assertEquals(1, orders.fetchCartOrder().getItems().size());
        assertEquals(2, orders.fetchCartOrder().getItems().get(0).count);
    }

    @Test
    public void deleteAllLeavesNoItemsForTheNextCart() {
        // A last_id of 0 makes the server return every order of this user, so the database holds
        // orders and their items before deleteAll.
        ElvafenApp.elvafenManager.api.listOrders(0); // novak's two orders with their items, no cart yet
        orders.deleteAll();
        orders.addCartItem(1002, 1);
        // The new cart must hold only the one item added after deleteAll, none from the deleted
        // orders.
        assertEquals(1, orders.fetchCartOrder().getItems().size());
    }
}
