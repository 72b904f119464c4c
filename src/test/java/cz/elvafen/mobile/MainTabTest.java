/*
 * Tests the tab screen that the parts list opens on a long press of back. The setup clears the
 * double-press fields kept in ElvafenManager statics and logs in. It then takes the HOME intent
 * that the long press starts, builds the tab activity from it and wires a parts list in as its
 * current child. One test checks the three tab specs and that two quick back presses end in a QUIT
 * intent from the child; sent back to the tab screen, that intent logs out and finishes it. The
 * other test checks that a press after the 2200 ms window only shows the hint again.
 */
package cz.elvafen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TabHost;

import cz.elvafen.mobile.customers.CustomerListActivity;
import cz.elvafen.mobile.documents.ListActivity;
import cz.elvafen.mobile.items.ItemListActivity;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The older tab screen. Robolectric's TabHost does not start the tabs' activities, so the
 * parts tab's activity is started here as the tab's content and given the tab screen as parent.
 */
public class MainTabTest extends ElvafenTestCase {
    private ActivityController<ElvafenMainTabActivity> controller;
    private ElvafenMainTabActivity tabs;
    private ItemListActivity partsTab;

    @Before
    public void openTabs() throws Exception {
        // The fields are static, so they outlive a test. Both names must match the manager's
        // private fields, or getDeclaredField throws.
        for (String name : new String[] { "lastHide", "lastToast" }) { // double-press state of an earlier test
            Field f = ElvafenManager.class.getDeclaredField(name);
            f.setAccessible(true);
            // Field.set unboxes the Long 0 into the long field, and lastToast is cleared to null.
            f.set(null, name.equals("lastHide") ? (Object) 0L : null);
        }
        login("novak", "Kotel2024");
        ItemListActivity screen = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        idle(100);
        // The long press is the way to the tab screen, and the intent it starts must carry HOME.
        screen.onKeyLongPress(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertTrue(home.hasExtra("HOME"));
        // The tab screen is built from that same intent, so it starts as the long press asked.
        controller = Robolectric.buildActivity(ElvafenMainTabActivity.class, home).setup();
        tabs = controller.get();
        TabHost.TabSpec parts = shadowOf(tabs.getTabHost()).getSpecByTag("parts");
        partsTab = Robolectric.buildActivity(ItemListActivity.class, shadowOf(parts).getContentAsIntent()).setup().get();
        idle(100);
        // The tests read the QUIT intent from this child's started activities, so the tab screen
        // must have it as its parent's child and as its current activity.
        shadowOf(partsTab).setParent(tabs);
        shadowOf(tabs).setCurrentActivity(partsTab);
    }

    @Test
    public void showsThreeTabsAndBackTwiceLogsOutAndCloses() {
        TabHost host = tabs.getTabHost();
        assertEquals("parts", host.getCurrentTabTag());
        // Each row gives tag, label and tab activity; the icons below are matched by the same
        // index.
        String[][] expected = { { "parts", "Díly", ItemListActivity.class.getName() },
                { "documents", "Dokumenty", ListActivity.class.getName() },
                { "customers", "Zákazníci", CustomerListActivity.class.getName() } };
        int[] icons = { R.drawable.tabs_parts_selector, R.drawable.tabs_documents_selector, R.drawable.tabs_customer_selector };
        for (int i = 0; i < 3; i++) {
            TabHost.TabSpec spec = shadowOf(host).getSpecByTag(expected[i][0]);
            assertEquals(expected[i][1], shadowOf(spec).getIndicatorLabel());
            // The icon is compared by the drawable resource it was created from.
            assertEquals(icons[i], shadowOf(shadowOf(spec).getIndicatorIcon()).getCreatedFromResId());
            assertEquals(expected[i][2], shadowOf(spec).getContentAsIntent().getComponent().getClassName());
        }

        tabs.onBackPressed();
        assertEquals("Klikněte znovu pro odchod z aplikace", ShadowToast.getTextOfLatestToast());
        // The first press only shows the hint, and nothing is started.
        assertNull(shadowOf(partsTab).getNextStartedActivity());
        tabs.onBackPressed();
        // The second press follows at once, inside the window, and the child starts an intent
        // flagged QUIT.
        Intent quit = shadowOf(partsTab).getNextStartedActivity();
        assertTrue(quit.hasExtra("QUIT"));
        // Delivering that intent to the tab screen as a new intent does the logout and the finish
        // checked below.
        controller.newIntent(quit);
        assertFalse(API.status_logged_in);
        assertTrue(tabs.isFinishing());
    }

    @Test
    public void backAgainAfterMoreThan2200MsOnlyShowsTheHintAgain() throws Exception {
        tabs.onBackPressed();
        Thread.sleep(2300); // Hide reads the wall clock
        tabs.onBackPressed();
        // 2300 ms exceeds the 2200 ms window, so the late press counts as a first press again: a
        // second toast, no QUIT and no finish.
        assertNull(shadowOf(partsTab).getNextStartedActivity());
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(tabs.isFinishing());
    }
}
