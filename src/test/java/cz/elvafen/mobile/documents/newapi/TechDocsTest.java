/*
 * Covers the technical documentation tree reached from the first entry of the documents page:
 * categories, subcategories, products, and the product detail pager with its description, files
 * and variants pages. openRoot logs in, refreshes both document databases and the product images,
 * builds the main pager and taps the first category. Every test that uses it therefore starts from
 * the same root list. Other tests build a screen straight from an intent, with a product read from
 * the service doc database, or insert product rows themselves. page() finds a detail page by
 * fragment class and returns its view, so pages are looked up by type rather than by position.
 */
package cz.elvafen.mobile.documents.newapi;

import static cz.elvafen.mobile.documents.newapi.DocumentsPageTest.loaded;
import static cz.elvafen.mobile.documents.newapi.DocumentsPageTest.row;
import static cz.elvafen.mobile.documents.newapi.DocumentsPageTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cz.elvafen.mobile.ElvafenApp;
import cz.elvafen.mobile.ElvafenTestCase;
import cz.elvafen.mobile.R;
import cz.elvafen.mobile.ViewPagerActivity;
import cz.elvafen.mobile.model.techdocuments.Product;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Technical documentation (root 156) reached from the documents page. */
public class TechDocsTest extends ElvafenTestCase {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text metrics for the variant rows
    public void categoriesSubcategoriesProductsAndProductDetail() throws Exception {
        NewAPIListActivity root = openRoot();
        ListView categories = loaded(root);
        assertEquals(4, categories.getCount());
        assertEquals("Kondenzační kotle", text(row(categories, 0), R.id.documents_list_name_category));
        // Category images arrive after the rows, so the test waits for the drawable instead of
        // reading it at once.
        waitFor(() -> ((ImageView) row(categories, 0).findViewById(R.id.documents_list_image)).getDrawable() != null);

        // The first category has subcategories, so the tap opens the subcategory list rather than
        // products.
        categories.performItemClick(row(categories, 0), 0, 0);
        NewAPISubcategoryListActivity subcategories = next(root, NewAPISubcategoryListActivity.class);
        ListView subs = loaded(subcategories);
        assertEquals(2, subs.getCount());
        subs.performItemClick(row(subs, 0), 0, 0);
        NewAPIProductListActivity products = next(subcategories, NewAPIProductListActivity.class);
        ListView list = loaded(products);
        assertEquals(2, list.getCount());
        assertEquals("Therma 25", text(row(list, 0), R.id.documents_list_name_category));
        assertEquals("Therma 35", text(row(list, 1), R.id.documents_list_name_category));

        list.performItemClick(row(list, 0), 0, 0);
        NewAPIProductDetailActivity detail = next(products, NewAPIProductDetailActivity.class);
        // Idling lets the detail pager attach its fragments before page() searches for them.
        idle(300);
        View desc = page(detail, ProductDetailDescFragment.class);
        assertEquals("Kód: TH-25", text(desc, R.id.product_code));
        // The price has comma grouping and two decimals followed by the currency, for example
        // 38,900.00 Kč.
        assertEquals("Cena: 38,900.00 Kč", text(desc, R.id.product_price));
        // Trimmed, so whitespace around the rendered text does not affect the match.
        assertEquals("Kotel Therma 25 pro byty a rodinné domy.", text(desc, R.id.product_text).trim());
        waitFor(() -> ((ImageView) desc.findViewById(R.id.product_image)).getDrawable() != null);

        // The files page's root view is itself the ListView.
        ListView files = (ListView) page(detail, ProductDetailFilesFragment.class);
        waitFor(() -> files.getAdapter() != null);
        assertEquals(2, files.getCount());
        assertEquals("Návod k instalaci Therma 25", text(row(files, 0), R.id.documents_list_name_file));
        // Tapping a file downloads asset 600001 and then starts the PDF viewer.
        files.performItemClick(row(files, 0), 0, 0);
        waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent view = shadowOf(detail).getNextStartedActivity();
        assertEquals("application/pdf", view.getType());
        assertTrue(ElvafenApp.elvafenManager.api.Asset_SD(600001, "pdf"));

        // Navigation item 2 is the variants page.
        detail.getSupportActionBar().setSelectedNavigationItem(2);
        idle(300);
        LinearLayout variants = page(detail, ProductDetailVariantsFragment.class).findViewById(R.id.listContainer);
        // Variant rows are added one by one, so the test waits until the container holds three
        // children and then inspects the one at index 1.
        waitFor(() -> variants.getChildCount() == 3);
        View variant = variants.getChildAt(1);
        assertEquals("Therma 25 C", text(variant, R.id.variantName));
        assertEquals("Kód: TH-25C", text(variant, R.id.product_code));
        assertEquals("Cena: 41,500.00 Kč", text(variant, R.id.product_price));
        assertEquals("Výkon: 5-25 kW", text(variant, R.id.product_power));
        // The first pass checks the collapsed row. The click at the end of each pass toggles it,
        // so the second pass checks the expanded row.
        for (boolean expanded : new boolean[] { false, true }) { // a tap expands the row
            idle(100);
            // inner is the lowest y a line may reach inside the row's padding, and whole counts
            // the lines shown in full.
            int inner = variant.getHeight() - variant.getPaddingBottom(), whole = 0;
            for (int id : new int[] { R.id.variantName, R.id.product_code, R.id.product_price, R.id.product_power }) {
                TextView line = (TextView) variant.findViewById(id);
                // A line counts as whole when it ends inside inner and its view is tall enough for
                // its text layout. Any other line must start at or below inner, so no line is ever
                // half cut.
                if (line.getBottom() <= inner && line.getHeight() >= line.getLayout().getHeight()) whole++;
                else assertTrue("a line cut", line.getTop() >= inner);
            }
            // Collapsed, exactly two lines show in full; expanded, all four do.
            assertEquals(expanded ? 4 : 2, whole);
            variant.performClick();
        }
        // Because the product has variants, the empty-state text stays gone.
        assertEquals(View.GONE, variants.findViewById(R.id.no_items).getVisibility());
    }

    @Test
    public void listCategoriesOpenProductsDirectlyAndBareProductShowsFallbacks() throws Exception {
        NewAPIListActivity root = openRoot();
        ListView categories = loaded(root);
        // Category 2 holds products directly, so the tap starts the product list with no
        // subcategory step.
        categories.performItemClick(row(categories, 2), 2, 0);
        assertEquals(NewAPIProductListActivity.class.getName(),
                shadowOf(root).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Regulace", text(row(categories, 3), R.id.documents_list_name_category));
        categories.performItemClick(row(categories, 3), 3, 0);
        NewAPIProductListActivity products = next(root, NewAPIProductListActivity.class);
        ListView list = loaded(products);
        assertEquals("Regulátor R5", text(row(list, 1), R.id.documents_list_name_category));
        // Regulátor R5, the second product of Regulace, has no description and no variants, so
        // both pages show their fallback texts.
        list.performItemClick(row(list, 1), 1, 0);
        NewAPIProductDetailActivity detail = next(products, NewAPIProductDetailActivity.class);
        idle(300);
        assertEquals("Žádný popis.", text(page(detail, ProductDetailDescFragment.class), R.id.product_text));
        detail.getSupportActionBar().setSelectedNavigationItem(2);
        idle(300);
        View variants = page(detail, ProductDetailVariantsFragment.class);
        // The variants page fills its empty-state text only after loading, so the test waits for
        // it.
        waitFor(() -> text(variants, R.id.no_items).equals("Tento produkt nemá žádné varianty."));
    }

    @Test
    public void productWithoutTextShowsItsDescription() throws Exception {
        NewAPIListActivity root = openRoot();
        ListView categories = loaded(root);
        categories.performItemClick(row(categories, 0), 0, 0);
        NewAPISubcategoryListActivity subcategories = next(root, NewAPISubcategoryListActivity.class);
        ListView subs = loaded(subcategories);
        subs.performItemClick(row(subs, 0), 0, 0);
        NewAPIProductListActivity products = next(subcategories, NewAPIProductListActivity.class);
        ListView list = loaded(products);
        // The second product, Therma 35, has no text, so the description page shows its
        // description instead.
        list.performItemClick(row(list, 1), 1, 0);
        NewAPIProductDetailActivity detail = next(products, NewAPIProductDetailActivity.class);
        idle(300);
        assertEquals("Kondenzační kotel 35 kW", text(page(detail, ProductDetailDescFragment.class), R.id.product_text));
    }

    @Test
    public void longProductListReadsToItsLastRow() throws Exception { // more than one cursor window
        // Products are inserted straight into the product table under subcategory 300101.
        SQLiteDatabase db = ElvafenApp.elvafenManager.getServiceDocDbHelper().getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("_subCatId", 300101);
        v.put("_productId", 0);
        // The 49-character paragraph repeated 200 times gives about 9,800 characters per row,
        // nearly three million over 300 rows.
        v.put("_text", "<p>Kondenzační kotel pro byty a rodinné domy.</p>".repeat(200));
        // Names run from Therma 1 to Therma 300, so the last row, at index 299, is Therma 300.
        for (int i = 1; i <= 300; i++) {
            v.put("_name", "Therma " + i);
            db.insert("product", null, v);
        }
        Intent intent = new Intent(app, NewAPIProductListActivity.class).putExtra("id", 300101).putExtra("name", "Nástěnné kotle");
        ListView list = loaded(Robolectric.buildActivity(NewAPIProductListActivity.class, intent).setup().get());
        // getView builds the last row directly, because row() can only reach laid-out children.
        assertEquals("Therma 300", text(list.getAdapter().getView(299, null, list), R.id.documents_list_name_category));
    }

    @Test
    public void variantDetailKeepsOneDescriptionWhenRotated() throws Exception {
        login("novak", "Kotel2024");
        ElvafenApp.elvafenManager.api.updateTechnicalDocuments(app);
        // Product 400102 is loaded from the database and opened as a variant, with its name passed
        // alongside.
        Product variant = new Product(ElvafenApp.elvafenManager.getServiceDocDbHelper().queryProduct(400102));
        Intent intent = new Intent(app, NewAPIProductDetailActivity.class).putExtra("variant", true)
                .putExtra("name", variant.NAME).putExtra("product", variant);
        ActivityController<NewAPIProductDetailActivity> detail = Robolectric.buildActivity(NewAPIProductDetailActivity.class, intent).setup();
        // Recreating the activity stands in for a rotation, after which exactly one description
        // fragment may exist.
        detail.recreate();
        idle(100);
        int shown = 0;
        for (Fragment f : detail.get().getSupportFragmentManager().getFragments())
            if (f instanceof ProductDetailDescFragment) shown++;
        assertEquals(1, shown);
    }

    @Test
    public void backBeforeThePagesLoadLeavesTheirLoadersNothingToShow() throws Exception {
        login("novak", "Kotel2024");
        ElvafenApp.elvafenManager.api.updateTechnicalDocuments(app);
        Product product = new Product(ElvafenApp.elvafenManager.getServiceDocDbHelper().queryProduct(400101));
        Intent intent = new Intent(app, NewAPIProductDetailActivity.class).putExtra("name", product.NAME).putExtra("product", product);
        // AsyncTask work is collected here instead of being run, so the loaders can finish after
        // the activity is gone.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityController<NewAPIProductDetailActivity> detail = Robolectric.buildActivity(NewAPIProductDetailActivity.class, intent).setup();
        // Selecting page 1 makes the pager create the pages whose loaders are held.
        detail.get().getSupportActionBar().setSelectedNavigationItem(1);
        idle(300);
        detail.pause().stop().destroy();
        // The held loaders run only after destroy, so they deliver results to a finished activity.
        // The test passes if that throws nothing.
        held.forEach(Runnable::run); // the files and variants loaders
        idle(100);
        // Exactly the two loaders, for files and variants, were queued.
        assertEquals(2, held.size());
    }

    private NewAPIListActivity openRoot() throws Exception {
        login("novak", "Kotel2024");
        ElvafenApp.elvafenManager.api.updateTechnicalDocuments(app);
        ElvafenApp.elvafenManager.api.updateDocumentDatabase(app);
        ElvafenApp.elvafenManager.api.downloadProductImages();
        ViewPagerActivity main = Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
        main.findViewById(R.id.documents_tab).performClick();
        ListView docCategories = loaded(main);
        docCategories.performItemClick(row(docCategories, 0), 0, 0);
        return next(main, NewAPIListActivity.class);
    }

    /**
     * Throws an AssertionError naming the fragment class when no page of that type is attached.
     */
    private static View page(NewAPIProductDetailActivity detail, Class<? extends Fragment> type) {
        for (Fragment f : detail.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return f.getView();
        throw new AssertionError("no page " + type.getSimpleName());
    }
}
