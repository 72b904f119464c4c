/*
 * Exercises the newer documents flow, which starts from the documents tab of the main pager. It
 * covers the category list, a category's document rows with size, pages, date and description, the
 * download button, and opening a downloaded PDF. The second test starts a category screen straight
 * from an intent; there the rows hide date and description, and a tap downloads before opening.
 * The package-visible helpers loaded, row and text are shared with the tech docs test. They wait
 * for an adapter, force the list to lay out its children and read a text view from a row.
 */
package cz.elvafen.mobile.documents.newapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cz.elvafen.mobile.ElvafenApp;
import cz.elvafen.mobile.ElvafenTestCase;
import cz.elvafen.mobile.R;
import cz.elvafen.mobile.ViewPagerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Documents page, a category's documents, download and open a PDF. */
public class DocumentsPageTest extends ElvafenTestCase {

    @Test
    public void categoryListsDocumentsDownloadsAndOpensPdf() throws Exception {
        login("novak", "Kotel2024");
        // Both document databases are refreshed before the pager is built, so the documents tab
        // has categories to show.
        ElvafenApp.elvafenManager.api.updateTechnicalDocuments(app);
        ElvafenApp.elvafenManager.api.updateDocumentDatabase(app);
        ViewPagerActivity main = Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
        main.findViewById(R.id.documents_tab).performClick();
        ListView categories = loaded(main);
        assertEquals("Technická dokumentace", text(row(categories, 0), R.id.documents_list_name_category));
        assertEquals("Technické informace", text(row(categories, 1), R.id.documents_list_name_category));
        // Only the first two rows are checked by name, but the list must have four entries.
        assertEquals(4, categories.getCount());

        // Clicks through the ListView itself, with the laid-out row view, position 1 and id 0.
        categories.performItemClick(row(categories, 1), 1, 0);
        NewAPIListActivity docs = next(main, NewAPIListActivity.class);
        ListView list = loaded(docs);
        assertEquals(2, list.getCount());
        View first = row(list, 0);
        assertEquals("TI 01/2024 Výměna zapalovací elektrody", text(first, R.id.documents_list_name_file));
        assertEquals("593 B", text(first, R.id.size_text));
        assertEquals("Počet stran : 1", text(first, R.id.page_count));
        assertEquals("Datum: 22.01.2024", text(first, R.id.file_date));
        assertEquals("Postup výměny a nastavení vzdálenosti elektrody.", text(first, R.id.file_desc));
        assertEquals(View.VISIBLE, first.findViewById(R.id.download_button).getVisibility());

        // The download button both fetches asset 700001 and starts the viewer. The wait therefore
        // needs the asset on storage and a queued activity start.
        first.findViewById(R.id.download_button).performClick();
        waitFor(() -> ElvafenApp.elvafenManager.api.Asset_SD(700001, "pdf") && shadowOf(docs).peekNextStartedActivity() != null);
        // The row is fetched again after the download, and it now shows the type icon instead of
        // the download button.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.document_type).getVisibility());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.download_button).getVisibility());
        // Drains the intent started by the download, so the next read returns the one started by
        // the row tap.
        shadowOf(docs).getNextStartedActivity();

        // The file is already on storage, so the tap starts the viewer at once and no wait is
        // needed.
        list.performItemClick(row(list, 0), 0, 0);
        Intent view = shadowOf(docs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // Asset 700001 opens from a path ending in /700/001.pdf.
        assertTrue(view.getData().getPath().endsWith("/700/001.pdf"));
    }

    @Test
    public void otherCategoryHidesDateAndTapDownloadsBeforeOpening() throws Exception {
        login("novak", "Kotel2024");
        ElvafenApp.elvafenManager.api.updateDocumentDatabase(app);
        // Category 158 is opened directly by its id and name extras, without going through the
        // pager.
        Intent intent = new Intent(app, NewAPIListActivity.class).putExtra("id", 158).putExtra("name", "Ceníky");
        NewAPIListActivity docs = Robolectric.buildActivity(NewAPIListActivity.class, intent).setup().get();
        ListView list = loaded(docs);
        View row = row(list, 0);
        assertEquals("Ceník náhradních dílů 2024", text(row, R.id.documents_list_name_file));
        assertEquals(View.GONE, row.findViewById(R.id.file_date).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.file_desc).getVisibility());

        // This row has no download step of its own, so the tap must fetch asset 700101 before the
        // viewer starts.
        list.performItemClick(row, 0, 0);
        waitFor(() -> shadowOf(docs).peekNextStartedActivity() != null);
        assertEquals("application/pdf", shadowOf(docs).getNextStartedActivity().getType());
        assertTrue(ElvafenApp.elvafenManager.api.Asset_SD(700101, "pdf"));
    }

    /**
     * Inside the pager the list may be inflated later than setup, so the wait needs both the view
     * and its adapter. populateItems then lays out the child rows that row() reads.
     */
    static ListView loaded(Activity a) throws Exception {
        waitFor(() -> {
            ListView l = a.findViewById(R.id.categories_list);
            return l != null && l.getAdapter() != null;
        });
        ListView l = a.findViewById(R.id.categories_list);
        shadowOf(l).populateItems();
        return l;
    }

    /**
     * getChildAt indexes only laid-out children, so the position is shifted by the first visible
     * one. Position 3 with first visible 0 gives child 3, and a row that is not laid out gives
     * null.
     */
    static View row(ListView l, int position) {
        shadowOf(l).populateItems();
        return l.getChildAt(position - l.getFirstVisiblePosition());
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

}
