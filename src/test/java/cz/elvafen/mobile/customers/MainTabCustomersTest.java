/*
 * Drives the customer list and detail screens through Robolectric. A logged-in user stores two
 * customers through the customers helper, then the list activity is built and must show one of
 * them. Tapping that row opens the detail screen, and the test reads its name and company back.
 */
package cz.elvafen.mobile.customers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import cz.elvafen.mobile.C;
import cz.elvafen.mobile.ElvafenManager;
import cz.elvafen.mobile.ElvafenTestCase;
import cz.elvafen.mobile.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Customers tab of the older tab screen (CustomerListActivity, started as the tab would). */
public class MainTabCustomersTest extends ElvafenTestCase {
    @Test
    public void listsTheUsersCustomersAndOpensOne() {
        login("novak", "Kotel2024");
        add(7, "Petr", "Svoboda", "Svoboda a syn");
        add(12, "Karel", "Dvořák", "");
        CustomerListActivity customers = Robolectric.buildActivity(CustomerListActivity.class).setup().get();
        ListView list = (ListView) customers.findViewById(R.id.customers_list);
        // Two customers were stored under user ids 7 and 12, yet the adapter must hold exactly one
        // row, and that row is the Svoboda entry.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Svoboda", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.customer_row_surname)).getText().toString());

        // Tapping row 0 starts the detail activity, and next() returns the activity that the list
        // screen started.
        shadowOf(list).performItemClick(0);
        CustomerDetailActivity detail = next(customers, CustomerDetailActivity.class);
        // The detail name is the first name and surname joined by a space, so "Petr" and "Svoboda"
        // give "Petr Svoboda".
        assertEquals("Petr Svoboda", ((TextView) detail.findViewById(R.id.customer_detail_name)).getText().toString());
        assertEquals("Svoboda a syn", ((TextView) detail.findViewById(R.id.customer_detail_company)).getText().toString());
    }

    /** Stores a customer as the customer form does. */
    private static void add(long userId, String name, String surname, String company) {
        Customer c = new Customer();
        c.userId = userId;
        c.name = name;
        c.surname = surname;
        c.company = company;
        // Each customer is written with the new-record purpose before the list activity is set up,
        // so the rows exist when the list loads.
        ElvafenManager.getInstance().getCustomersHelper().setCustomer(c, C.PURPOSE_NEW);
    }
}
