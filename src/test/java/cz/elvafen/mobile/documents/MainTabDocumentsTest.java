/*
 * Walks the old documents catalogue from the root category list into a price-list category of
 * files, and from a nested manuals category down to a product detail screen. Each level is a new
 * activity, picked up after an item click. Each list is read only once its adapter appears. rows()
 * turns a list into one pipe-joined string of a chosen text view per row. open() taps a file,
 * waits for the viewer intent and checks that no shown dialog is still showing.
 */
package cz.elvafen.mobile.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateFormat;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cz.elvafen.mobile.API;
import cz.elvafen.mobile.ElvafenManager;
import cz.elvafen.mobile.ElvafenTestCase;
import cz.elvafen.mobile.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Documents tab of the older tab screen: the old catalogue of the main API in
 * ListActivity (started as the tab would) and ProductDetailActivity; a tapped file is downloaded
 * by its asset and opened.
 */
public class MainTabDocumentsTest extends ElvafenTestCase {
    @Test
    public void browsesCatalogueAndOpensFilesByTheirAssets() throws Exception {
        ListActivity.categoryCollection = null; // the catalogue an earlier test kept
        login("novak", "Kotel2024");
        API api = ElvafenManager.getInstance().api;
        ListActivity root = Robolectric.buildActivity(ListActivity.class).setup().get();
        ListView list = loaded(root, R.id.categories_list);
        assertEquals("Technické informace|Ceníky|Návody", rows(list, R.id.documents_list_name_category));

        // Position 1 of the root list is Ceníky, so the child activity lists that category's files
        // rather than subcategories.
        ListActivity priceLists = click(root, list, 1);
        ListView files = loaded(priceLists, R.id.categories_list);
        // Before the tap, the file name carries the not-downloaded suffix; after open() has
        // fetched the asset, the same row shows the bare name.
        assertEquals("Ceník 2012 (nestaženo)", rows(files, R.id.documents_list_name_file));
        // The type line joins a short date, the size and the page count with " | ".
        assertEquals("1.1.12 | 584 B | Stran: 1", rows(files, R.id.documents_list_file_type));
        // The row shows the short year, while the DocFile's own date formats to the full year
        // 2012.
        assertEquals("1.1.2012", DateFormat.format("d.M.yyyy", ((DocFile) files.getAdapter().getItem(0)).date).toString());
        // The viewer gets a file Uri for asset 81003 with the pdf extension, the same file the API
        // resolves from that id and extension.
        assertEquals(Uri.fromFile(api.AssetFileFromIdAndExt(81003, "pdf")), open(priceLists, files, 0).getData());
        assertEquals("Ceník 2012", rows(files, R.id.documents_list_name_file));

        // Position 2 of the same root list is Návody, which holds further categories instead of
        // files.
        ListActivity manuals = click(root, list, 2);
        ListView kinds = loaded(manuals, R.id.categories_list);
        assertEquals("Kotle|Ohřívače", rows(kinds, R.id.documents_list_name_category));
        ListActivity boilers = click(manuals, kinds, 0);
        ListView products = loaded(boilers, R.id.categories_list);
        assertEquals("Therma 25 (2012)|Therma 18", rows(products, R.id.documents_list_name_category));
        // A product row starts ProductDetailActivity, not another ListActivity.
        shadowOf(products).performItemClick(0);
        ProductDetailActivity product = next(boilers, ProductDetailActivity.class);
        files = loaded(product, R.id.product_detail_list);
        assertEquals("Kotle", ((TextView) product.findViewById(R.id.product_detail_info1)).getText().toString());
        assertEquals("Therma 25 (2012)", ((TextView) product.findViewById(R.id.product_detail_name)).getText().toString());
        assertNotNull(((ImageView) product.findViewById(R.id.product_detail_image)).getDrawable());
        assertEquals("Návod k instalaci|Návod k obsluze", rows(files, R.id.documents_list_name_file));
        // Position 1 is the operating manual, asset 81005, and the viewer intent also carries the
        // PDF MIME type.
        Intent view = open(product, files, 1);
        assertEquals(Uri.fromFile(api.AssetFileFromIdAndExt(81005, "pdf")), view.getData());
        assertEquals("application/pdf", view.getType());
    }

    /**
     * The list view exists right after setup, but its adapter only appears once loading finishes,
     * so the helper waits for the adapter.
     */
    private static ListView loaded(Activity a, int listId) throws InterruptedException {
        ListView list = (ListView) a.findViewById(listId);
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    /**
     * Returns the ListActivity started by the tap, so nested categories form a chain of
     * activities.
     */
    private static ListActivity click(ListActivity a, ListView list, int position) {
        shadowOf(list).performItemClick(position);
        return next(a, ListActivity.class);
    }

    /** Taps a file, waits for the viewer to be started and checks that no progress dialog stays. */
    private static Intent open(Activity a, ListView list, int position) throws InterruptedException {
        shadowOf(list).performItemClick(position);
        // Peeks, so the intent stays queued for getNextStartedActivity at the end of the method.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        // Every dialog shown so far must be dismissed by the time the viewer starts.
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d.isShowing());
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * For three rows A, B and C the result is "A|B|C", and an empty adapter gives "". Each row is
     * inflated fresh through getView with no view to recycle.
     */
    private static String rows(ListView list, int id) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            s.append(i == 0 ? "" : "|").append(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText());
        return s.toString();
    }
}
