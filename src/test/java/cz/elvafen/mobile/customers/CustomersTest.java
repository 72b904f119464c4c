/*
 * Tests the customer screens. They cover the customers page of the main pager and the customer
 * detail, whose rows open a map, mail, the dialer, notes and installed products. They also cover
 * note editing, and products picked through the documentation lists or by barcode, then edited,
 * sent and deleted. The warranty check by serial number and the serial checksum are tested too.
 * Robolectric does not launch started activities, so start() builds the activity that the previous
 * one started and keeps its controller in started. back() hands a finished activity's result to
 * its opener and pauses and resumes the opener. Customers and products are mostly written straight
 * through CustomersDbHelper for the logged-in user.
 */
package cz.elvafen.mobile.customers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cz.elvafen.mobile.API;
import cz.elvafen.mobile.C;
import cz.elvafen.mobile.ElvafenManager;
import cz.elvafen.mobile.ElvafenTestCase;
import cz.elvafen.mobile.R;
import cz.elvafen.mobile.ViewPagerActivity;
import cz.elvafen.mobile.documents.newapi.NewAPIListActivity;
import cz.elvafen.mobile.documents.newapi.NewAPIProductDetailActivity;
import cz.elvafen.mobile.documents.newapi.NewAPIProductListActivity;
import cz.elvafen.mobile.documents.newapi.NewAPISubcategoryListActivity;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class CustomersTest extends ElvafenTestCase {
    /**
     * Activities built by these helpers, mapped to their controllers so back() and newCustomer()
     * can pause and resume them.
     */
    private final Map<Activity, ActivityController<?>> started = new HashMap<>();
    private CustomersDbHelper db;

    @Before
    public void logIn() {
        login("novak", "Kotel2024");
        db = ElvafenManager.getInstance().getCustomersHelper();
    }

    @Test
    public void customersPageAddsListsOpensAndLosesDeletedCustomer() {
        // A customer of another user is stored first. The page must not list it, so only the two
        // added below are counted.
        login("dvorakova", "Teplo55");
        customer("Ota", "Cizí", "", "", "");
        login("novak", "Kotel2024");
        ViewPagerActivity vp = customersPage();
        assertEquals(View.VISIBLE, vp.findViewById(R.id.no_items).getVisibility());
        newCustomer(vp, "Jan", "Svoboda");
        newCustomer(vp, "Eva", "Malá");
        ListView list = (ListView) vp.findViewById(R.id.customers_list);
        assertEquals(2, list.getCount());
        // Row 0 holds the customer added second, so the detail opened at position 1 is the first
        // one.
        assertEquals("Malá", text(list, 0, R.id.customer_row_surname));
        CustomerDetailActivity detail = open(vp, 1);
        assertEquals("Jan Svoboda", ((TextView) detail.findViewById(R.id.customer_detail_name)).getText().toString());
        // Deleting asks for confirmation; after it the detail finishes and the page shows one
        // customer.
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.menu_delete));
        positive();
        back(detail, vp);
        assertEquals(1, list.getCount());
        assertEquals("Malá", text(list, 0, R.id.customer_row_surname));
    }

    @Test
    public void customerDetailOpensMapMailDialerAndEdits() {
        customer("Petr", "Kříž", "petr@example.cz", "Brno, Hlavní 1", "");
        CustomerDetailActivity detail = open(customersPage(), 0);
        ListView rows = (ListView) detail.findViewById(R.id.informations);
        shadowOf(rows).performItemClick(0);
        // Row 0 opens a geo URI with the address percent-encoded in UTF-8; row 1 opens a send
        // intent with the address in EXTRA_EMAIL.
        assertEquals("geo:0,0?q=Brno%2C%20Hlavn%C3%AD%201", shadowOf(detail).getNextStartedActivity().getData().toString());
        shadowOf(rows).performItemClick(1);
        Intent mail = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("petr@example.cz", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        detail.onOptionsItemSelected(new RoboMenuItem(R.id.menu_edit));
        CustomerEditActivity edit = start(detail, CustomerEditActivity.class);
        assertEquals("Kříž", ((TextView) edit.findViewById(R.id.customer_surname)).getText().toString());
        ((TextView) edit.findViewById(R.id.customer_phone)).setText("603111222");
        edit.findViewById(R.id.save_button).performClick();
        back(edit, detail);
        // Row 2 is the phone row, and it shows the saved phone once the edit screen has returned.
        assertEquals("603111222", text(rows, 2, R.id.text));
        shadowOf(rows).performItemClick(2);
        Intent dial = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:603111222", dial.getData().toString());
    }

    @Test
    public void emptyAddressMailAndPhoneGiveToastsInsteadOfIntents() {
        customer("Petr", "Kříž", "", "", "");
        CustomerDetailActivity detail = open(customersPage(), 0);
        // Rows 0 to 2 are address, e-mail and phone. With each one empty, its own toast appears
        // and no intent is started.
        int[] toasts = { R.string.customer_toast_no_address, R.string.customer_toast_no_email, R.string.customer_toast_no_phone };
        for (int row = 0; row < 3; row++) {
            shadowOf((ListView) detail.findViewById(R.id.informations)).performItemClick(row);
            assertEquals(detail.getString(toasts[row]), ShadowToast.getTextOfLatestToast());
        }
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void notesAreListedAddedEditedAndDeleted() {
        customer("Petr", "Kříž", "", "", "");
        CustomerDetailActivity detail = open(customersPage(), 0);
        // Row 3 opens the notes.
        shadowOf((ListView) detail.findViewById(R.id.informations)).performItemClick(3);
        NoteListActivity notes = start(detail, NoteListActivity.class);
        ListView list = (ListView) notes.findViewById(R.id.common_list);
        assertEquals(View.VISIBLE, notes.findViewById(R.id.no_items).getVisibility());
        for (String text : new String[] { "Kotel vyčištěn", "Objednat čerpadlo" }) {
            notes.findViewById(R.id.add_note).performClick();
            // Each add opens a note screen; save() types the text, saves and returns to the list.
            save(notes, start(notes, NoteDetailActivity.class), text);
        }
        assertEquals(View.GONE, notes.findViewById(R.id.no_items).getVisibility());
        assertEquals(2, list.getCount());
        assertFalse(text(list, 0, R.id.note_date).isEmpty());

        // Row 1 holds the note added first.
        shadowOf(list).performItemClick(1);
        NoteDetailActivity edit = start(notes, NoteDetailActivity.class);
        assertEquals("Kotel vyčištěn", ((TextView) edit.findViewById(R.id.note_edit_text)).getText().toString());
        save(notes, edit, "Kotel vyčištěn, těsnění vyměněno");
        assertEquals(2, list.getCount());

        // The options menu toggles delete mode: menu_delete hides itself and shows menu_done, and
        // menu_done turns it back.
        android.view.Menu bar = shadowOf(notes).getOptionsMenu();
        assertTrue(bar.findItem(R.id.menu_delete).isVisible());
        notes.onOptionsItemSelected(new RoboMenuItem(R.id.menu_delete));
        idle(100);
        assertTrue(bar.findItem(R.id.menu_done).isVisible() && !bar.findItem(R.id.menu_delete).isVisible());
        // In delete mode a tap asks for confirmation, then removes the note from the list and the
        // database.
        shadowOf(list).performItemClick(0);
        positive();
        assertEquals(1, list.getCount());
        assertEquals(1, db.getNotesCursor(db.getCustomersCursor().getLong(0)).getCount());
        notes.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        idle(100);
        assertTrue(bar.findItem(R.id.menu_delete).isVisible() && !bar.findItem(R.id.menu_done).isVisible());
    }

    @Test
    public void installedProductsArePickedScannedEditedSentAndDeleted() throws Exception {
        // Technical documents are stored first, so the documentation lists have categories and
        // products.
        ElvafenManager.getInstance().api.updateTechnicalDocuments(app);
        customer("Petr", "Kříž", "", "", "");
        CustomerDetailActivity detail = open(customersPage(), 0);
        shadowOf((ListView) detail.findViewById(R.id.informations)).performItemClick(4);
        ProductListActivity products = start(detail, ProductListActivity.class);
        ListView list = (ListView) products.findViewById(R.id.products_list);
        // The list's adapter is set when its load finishes.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(View.VISIBLE, products.findViewById(R.id.no_items).getVisibility());

        // through a category with subcategories, then through one listing its products directly
        addDialog(products, 0);
        // Option 0 of the add dialog opens the documentation list.
        Activity root = start(products, NewAPIListActivity.class);
        Activity sub = pick(root, "Kondenzační kotle", NewAPISubcategoryListActivity.class);
        // Tapping a product finishes its list. back() then carries each result one level up, down
        // to the product screen.
        back(pick(pick(sub, "Nástěnné kotle", NewAPIProductListActivity.class), "Therma 35", null), sub);
        back(sub, root);
        back(root, products);
        // The products list reloads after the result, one row per installed product.
        waitFor(() -> list.getCount() == 1);
        addDialog(products, 0);
        root = start(products, NewAPIListActivity.class);
        back(pick(pick(root, "Tepelná čerpadla", NewAPIProductListActivity.class), "Aero 8", null), root);
        back(root, products);
        waitFor(() -> list.getCount() == 2);
        assertEquals("Aero 8", text(list, 1, R.id.documents_list_name_category));

        // Option 1 of the add dialog starts the scanner, so an activity answering its SCAN intent
        // must be known.
        installScanner();
        addDialog(products, 1);
        scan(products, shadowOf(products).getNextStartedActivity(), "P123450000104411X");
        positive();
        // No documented product matches the number the screen took from this code, and the toast
        // quotes that number.
        assertEquals("Nenašel se žádný odpovídající produkt 104411", ShadowToast.getTextOfLatestToast());

        shadowOf(list).performItemClick(0);
        // A tap on a product opens a dialog: item 0 starts its documentation detail, item 1 the
        // installed-product screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent docs = shadowOf(products).getNextStartedActivity();
        assertEquals(NewAPIProductDetailActivity.class.getName(), docs.getComponent().getClassName());
        shadowOf(list).performItemClick(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ProductInstalledActivity installed = start(products, ProductInstalledActivity.class);
        ((EditText) installed.findViewById(R.id.warrantyNumber)).setText("2115340010104");
        installed.findViewById(R.id.accessories2).performClick();
        ((EditText) installed.findViewById(R.id.note)).setText("Montáž 3/2025");
        // menu_update saves the edits and finishes.
        installed.onOptionsItemSelected(new RoboMenuItem(R.id.menu_update));
        assertTrue(installed.isFinishing());
        shadowOf(list).performItemClick(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        installed = start(products, ProductInstalledActivity.class);
        assertEquals("2115340010104", ((EditText) installed.findViewById(R.id.warrantyNumber)).getText().toString());
        installed.onOptionsItemSelected(new RoboMenuItem(R.id.menu_send));
        // Sending asks for confirmation, then finishes with the Odeslané toast.
        positive();
        waitFor(installed::isFinishing);
        assertEquals("Odeslané", ShadowToast.getTextOfLatestToast());
        // The stored row keeps the edits. serverId is 1 here, while a failed send in another test
        // leaves -1.
        Cursor c = db.getProductsCursor(db.getCustomersCursor().getLong(0));
        Customer.Product stored = new Customer.Product(c);
        assertEquals(400104, stored.productId);
        assertEquals("2115340010104", stored.warrantyNumber);
        assertEquals(1, stored.acc2);
        assertEquals("Montáž 3/2025", stored.note);
        assertEquals(1, stored.serverId);

        // A long click and its confirmation delete the first product, leaving the other one at row
        // 0.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        positive();
        assertEquals(1, list.getCount());
        assertEquals("Aero 8", text(list, 0, R.id.documents_list_name_category));
        assertEquals(1, db.getProductsCursor(stored.customerId).getCount());

        ElvafenManager.getInstance().api.listParts(); // a part whose code is scanned is a documented product
        addDialog(products, 1);
        // After listParts the scanned code matches a part, so the product is added.
        scan(products, shadowOf(products).getNextStartedActivity(), "P123450000200401X");
        positive();
        waitFor(() -> list.getCount() == 2);
        assertEquals("Produkt přidán", ShadowToast.getTextOfLatestToast());
        assertEquals("Termostat T2", text(list, 1, R.id.documents_list_name_category));
    }

    @Test
    public void productPickedBeforeFirstLoadAndShortScannedCode() throws Exception {
        ElvafenManager.getInstance().api.updateTechnicalDocuments(app);
        // The first load's AsyncTask waits on this executor. Resetting the override to null right
        // after setup lets later tasks run as usual.
        PausedExecutorService firstLoad = new PausedExecutorService(); // the list's first load stays unfinished
        ShadowPausedAsyncTask.overrideExecutor(firstLoad);
        ActivityController<ProductListActivity> c = Robolectric.buildActivity(ProductListActivity.class,
                new Intent().putExtra("EXTRA_CUSTOMER_ROWID", customer("Petr", "Kříž", "", "", ""))).setup();
        ShadowPausedAsyncTask.overrideExecutor(null);
        ProductListActivity products = c.get();
        started.put(products, c);
        ListView list = (ListView) products.findViewById(R.id.products_list);
        addDialog(products, 0);
        Activity root = start(products, NewAPIListActivity.class);
        back(pick(pick(root, "Tepelná čerpadla", NewAPIProductListActivity.class), "Aero 8", null), root);
        back(root, products);
        waitFor(() -> list.getCount() == 1); // the reload that the pick started, then the first load
        // The late first load runs now, and the list must still show the pick.
        firstLoad.runAll();
        idle(100);
        assertEquals("Aero 8", text(list, 0, R.id.documents_list_name_category));

        installScanner();
        addDialog(products, 1);
        scan(products, shadowOf(products).getNextStartedActivity(), "8594000123"); // shorter than the 16 characters parsed
        positive();
        assertEquals("Nenašel se žádný odpovídající produkt 8594000123", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void warrantyCheckByTypedAndScannedSerial() {
        ViewPagerActivity vp = customersPage();
        vp.findViewById(R.id.customer_list_warranty_check).performClick();
        // The page's warranty button starts the check screen.
        ProductWarrantyCheck check = start(vp, ProductWarrantyCheck.class);
        AlertDialog typed = typeSerial(check, "2115340010105");
        // The positive button stays off while the typed serial fails the checksum.
        assertFalse(typed.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((EditText) typed.findViewById(R.id.snData)).setText("2115340010104");
        assertTrue(typed.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        typed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The details view shows once the lookup ends.
        waitFor(() -> check.findViewById(R.id.details).isShown());
        assertEquals("2115340010104", text(check, R.id.snData));
        assertEquals(View.VISIBLE, check.findViewById(R.id.warrantyIn).getVisibility());
        assertFalse(text(check, R.id.warrantyData).equals("–"));

        installScanner();
        // With the camera feature on and a scanner known, item 1 of the check dialog scans.
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA, true);
        check.findViewById(R.id.check).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        scan(check, shadowOf(check).getNextStartedActivity(), "2115340010303");
        positive();
        waitFor(() -> "2115340010303".equals(text(check, R.id.snData)));
        assertEquals(View.VISIBLE, check.findViewById(R.id.warrantyOut).getVisibility());
        assertEquals(View.GONE, check.findViewById(R.id.warrantyIn).getVisibility());
    }

    @Test
    public void warrantyCheckTellsUnregisteredErrorAndOffline() {
        ProductWarrantyCheck check = Robolectric.buildActivity(ProductWarrantyCheck.class).setup().get();
        String none = check.getString(R.string.product_warranty_check_no_sn);
        // Each case holds a serial, "offline" or empty for online, the expected serial text and
        // the expected warranty text; the dash is the empty warranty text.
        String[][] cases = { { "2115340010701", "", none, "–" },
                { "2115340010502", "", "2115340010502", check.getString(R.string.product_warranty_check_no_warranty) },
                { "A-3", "", check.getString(R.string.product_warranty_check_error), "–" },
                { "A-3", "offline", check.getString(R.string.product_warranty_check_offline), "–" } };
        for (String[] c : cases) {
            // Online only when the second field is empty.
            setOnline(c[1].isEmpty());
            typeSerial(check, c[0]).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(() -> c[2].equals(text(check, R.id.snData)) && c[3].equals(text(check, R.id.warrantyData)));
            assertEquals(View.GONE, check.findViewById(R.id.warrantyIn).getVisibility());
        }
    }

    @Test
    public void sendFailureKeepsEditsAndToldByToast() {
        // The product is stored directly with PURPOSE_NEW, then opened by its customer and product
        // row ids.
        Customer.Product p = new Customer.Product();
        p.customerId = customer("Petr", "Kříž", "", "", "");
        p.userId = API.loggedUser.id;
        p.productId = 400301;
        db.setProduct(p, C.PURPOSE_NEW);
        ProductInstalledActivity installed = Robolectric.buildActivity(ProductInstalledActivity.class,
                new Intent().putExtra("EXTRA_CUSTOMER_ROWID", p.customerId).putExtra("product_intent", p.dbId)).setup().get();
        ((EditText) installed.findViewById(R.id.warrantyNumber)).setText("A3");
        stubs.StubServer.setDown(true); // until the next test's reset
        installed.onOptionsItemSelected(new RoboMenuItem(R.id.menu_send));
        positive();
        waitFor(installed::isFinishing);
        assertEquals("Při odesílání nastala chyba", ShadowToast.getTextOfLatestToast());
        // The failed send keeps the edit and leaves serverId at -1.
        assertEquals("A3", db.getProduct(p.dbId).warrantyNumber);
        assertEquals(-1, db.getProduct(p.dbId).serverId);
    }

    @Test
    public void serialCheckSumsUpToFirstLetterAgainstLastDigit() {
        assertTrue(cz.elvafen.mobile.Utils.serialCheck("11"));
        assertFalse(cz.elvafen.mobile.Utils.serialCheck("12"));
        assertTrue(cz.elvafen.mobile.Utils.serialCheck("a0000003"));
        assertFalse(cz.elvafen.mobile.Utils.serialCheck("A12B"));
        // An empty serial fails the check.
        assertFalse(cz.elvafen.mobile.Utils.serialCheck(""));
    }

    // --- helpers

    private ViewPagerActivity customersPage() {
        // Builds the pager, switches to the customers tab and waits for its list.
        ActivityController<ViewPagerActivity> pager = Robolectric.buildActivity(ViewPagerActivity.class).setup();
        started.put(pager.get(), pager);
        pager.get().findViewById(R.id.customers_tab).performClick();
        idle(500);
        return pager.get();
    }

    private long customer(String name, String surname, String email, String address, String phone) {
        Customer c = new Customer();
        c.name = name;
        c.surname = surname;
        c.email = email;
        c.address = address;
        c.phone = phone;
        c.userId = API.loggedUser.id;
        // setCustomer with PURPOSE_NEW fills dbId, which is returned for use in intents and
        // product rows.
        db.setCustomer(c, C.PURPOSE_NEW);
        return c.dbId;
    }

    private void newCustomer(ViewPagerActivity vp, String name, String surname) {
        vp.findViewById(R.id.customer_list_add).performClick();
        CustomerEditActivity edit = start(vp, CustomerEditActivity.class);
        ((TextView) edit.findViewById(R.id.customer_name)).setText(name);
        ((TextView) edit.findViewById(R.id.customer_surname)).setText(surname);
        edit.findViewById(R.id.save_button).performClick();
        assertTrue(edit.isFinishing());
        // The save gives the page no result here, so a pause and resume makes it reload its list.
        started.get(vp).pause().resume();
        idle(100);
    }

    private CustomerDetailActivity open(ViewPagerActivity vp, int position) {
        shadowOf((ListView) vp.findViewById(R.id.customers_list)).performItemClick(position);
        return start(vp, CustomerDetailActivity.class);
    }

    private void save(NoteListActivity notes, NoteDetailActivity note, String text) {
        ((TextView) note.findViewById(R.id.note_edit_text)).setText(text);
        note.findViewById(R.id.note_edit_save_btn).performClick();
        back(note, notes);
        idle(100);
    }

    /** Menu add of the product list, then the given option of its dialog. */
    private static void addDialog(ProductListActivity products, int option) {
        products.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
    }

    /** Taps the row of the given name in a documentation list; returns the activity it started, or the list itself. */
    private <T extends Activity> Activity pick(Activity from, String name, Class<T> expected) {
        ListView list = (ListView) from.findViewById(R.id.categories_list);
        waitFor(() -> list.getAdapter() != null);
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is a cursor row, and the name is read from its _name column.
            Cursor c = (Cursor) list.getAdapter().getItem(i);
            if (name.equals(c.getString(c.getColumnIndex("_name")))) {
                shadowOf(list).performItemClick(i);
                return expected == null ? from : start(from, expected);
            }
        }
        // A missing name fails the test rather than returning null.
        throw new AssertionError(name + " not listed");
    }

    /** Starts the activity that the given one started last, keeping its controller for back(). */
    private <T extends Activity> T start(Activity from, Class<T> expected) {
        // getNextStartedActivity takes the intent off the queue, so each started activity is built
        // only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(expected, intent).setup();
        started.put(c.get(), c);
        return c.get();
    }

    /** Returns from a finished activity: its result to the one that started it, which resumes. */
    private void back(Activity from, Activity to) {
        assertTrue(from.isFinishing());
        started.get(to).pause();
        // Robolectric matches the opener's started intent to find the request code, so
        // from.getIntent() must be the intent that start() built it with.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        started.get(to).resume();
        idle(100);
    }

    /** The barcode scanner app, as the package manager knows it; its part under test is the result it gives. */
    private void installScanner() {
        // Registers the scanner app's activity with a SCAN filter in the DEFAULT category, which
        // implicit intents need in order to resolve.
        ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(scanner);
        IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(scanner, filter);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void scan(Activity requester, Intent scan, String code) {
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // The result carries SCAN_RESULT and its format, as the scanner app returns them.
        shadowOf(requester).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
        idle(100);
    }

    private static AlertDialog typeSerial(ProductWarrantyCheck check, String serial) {
        check.findViewById(R.id.check).performClick();
        // Item 0 of the check dialog opens the dialog for typing a serial.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.snData)).setText(serial);
        return dialog;
    }

    private static void positive() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(ListView list, int position, int id) {
        idle(100);
        // getView with no view to reuse builds the row afresh from the adapter, so rows not on
        // screen can be read too. Idling first lets the adapter take in new data.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

}
