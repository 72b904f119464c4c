/*
 * Main screen: a TabHost with three tabs, each running its own activity (items, documents,
 * customers), plus a search bar in a ViewFlipper that other screens open and close through static
 * methods. Back presses and the options menu go to whichever tab activity is current. The search
 * widgets and the activity itself sit in static fields, so the static helpers act on the most
 * recently created instance. userAtRoot tracks whether this screen is resumed, and an intent with
 * a "QUIT" extra logs out through the API and closes the screen.
 */
package cz.elvafen.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cz.elvafen.mobile.customers.CustomerListActivity;
import cz.elvafen.mobile.documents.ListActivity;
import cz.elvafen.mobile.items.ItemListActivity;
import cz.elvafen.mobile.utils.AnalyticsUtils;

import java.lang.reflect.Method;

public class ElvafenMainTabActivity extends TabActivity {
    /**
     * Filled in onCreate and null before it; the static search helpers test searchFlipper before
     * touching any of them.
     */
    private static EditText searchText;
    private static ImageButton imageButton;
    private static ViewFlipper searchFlipper;
    /**
     * True only between onResume and onPause of this screen.
     */
    public static boolean userAtRoot = false;
    public static ElvafenMainTabActivity instance;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.main);
        AnalyticsUtils.trackScreen("Hlavní okno");

        instance = this;

        searchFlipper = (ViewFlipper) findViewById(R.id.search_flipper);
        searchText = (EditText) findViewById(R.id.search_edittext);
        searchText.setHint("Hledat podle jména");

        final CharSequence[] items = { "Jméno", "Kód", "Poznámky", "Vše" };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Hledat v");
        // Index 0 is preselected when the dialog first opens.
        builder.setSingleChoiceItems(items, 0,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        Activity currentActivity = getCurrentActivity();

                        if (currentActivity != null
                                && currentActivity.getClass().equals(
                                        ItemListActivity.class)) {
                            ItemListActivity item_list = (ItemListActivity) currentActivity;
                        }

                        dialog.dismiss();
                    }
                });
        final AlertDialog alert = builder.create();

        // Tapping this button shows the search-scope dialog built above; the same dialog instance
        // is reused on every tap.
        imageButton = (ImageButton) findViewById(R.id.close_search_bar_btn);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.show();
            }
        });

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                Activity currentActivity = getCurrentActivity();

                if (currentActivity != null
                        && currentActivity.getClass().equals(
                                ItemListActivity.class)) {
                    ItemListActivity item_list = (ItemListActivity) currentActivity;
                }
            }
        });

        Resources res = getResources(); // Resource object to get Drawables
        TabHost tabHost = getTabHost(); // The activity TabHost
        TabHost.TabSpec spec; // Reusable TabSpec for each tab
        Intent intent; // Reusable Intent for each tab

        // Remove stripline (the line that separates the tabs from the main
        // content)
        final TabWidget tabWidget = tabHost.getTabWidget();
        // setStripEnabled is looked up by name and called through reflection, only on versions
        // above ECLAIR_MR1. Any failure is logged, and the tabs are still built with the strip
        // left as it is.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            try {
                final Method Method_setStripEnabled = tabWidget
                        .getClass().getDeclaredMethod("setStripEnabled",
                                new Class[] { Boolean.TYPE });
                Method_setStripEnabled.invoke(tabWidget, false);
            } catch (Exception e) {
                Log.e("ex", "", e);
            }
        }

        // Create an Intent to launch an Activity for the tab (to be reused)
        intent = new Intent().setClass(this, ItemListActivity.class);

        // Each tab gets a tag, a label with a selector drawable, and an Intent whose activity the
        // TabHost starts inside this screen.
        spec = tabHost
                .newTabSpec("parts")
                .setIndicator(getString(R.string.tab_items),
                        res.getDrawable(R.drawable.tabs_parts_selector))
                .setContent(intent);
        tabHost.addTab(spec);

        // Do the same for the other tabs
        intent = new Intent().setClass(this, ListActivity.class);
        spec = tabHost
                .newTabSpec("documents")
                .setIndicator(getString(R.string.tab_documents),
                        res.getDrawable(R.drawable.tabs_documents_selector))
                .setContent(intent);
        tabHost.addTab(spec);

        intent = new Intent().setClass(this, CustomerListActivity.class);
        spec = tabHost
                .newTabSpec("customers")
                .setIndicator(getString(R.string.tab_customers),
                        res.getDrawable(R.drawable.tabs_customer_selector))
                .setContent(intent);
        tabHost.addTab(spec);

        // The items tab is selected first.
        tabHost.setCurrentTab(0);

        // Restyles every indicator once all tabs are added. Each indicator must be a
        // RelativeLayout whose second child is the label TextView, or the casts throw
        // ClassCastException.
        int tabCount = tabWidget.getChildCount();
        for (int i = 0; i < tabCount; i++) {
            RelativeLayout child = (RelativeLayout) tabWidget.getChildAt(i);
            child.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.tabs_selector));

            TextView tv = (TextView) child.getChildAt(1);
            tv.setTextColor(Color.WHITE);
        }
    }

    @Override
    protected void onResume() {
        userAtRoot = true;
        super.onResume();
    }

    @Override
    protected void onPause() {
        userAtRoot = false;
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only the presence of the extra is checked, not its value; logout runs before the screen
        // finishes.
        if (intent.hasExtra("QUIT")) {
            ElvafenManager.getInstance().api.logout();
            finish();
        } else if (intent.hasExtra("HOME")) {

        }
    }

    @Override
    public void onBackPressed() {
        Log.d("ElvafenMainTabActivity", "onBackPressed");

        // Back goes first to the selected tab's activity so it can handle it. The default
        // behaviour, which closes this screen, runs only when there is no tab activity.
        Activity currentActivity = getCurrentActivity();
        if (currentActivity != null
                && !currentActivity.getClass().equals(
                        ElvafenMainTabActivity.class)) {
            currentActivity.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The current tab's activity builds the menu, so each tab shows its own items and its
        // return value decides whether the menu appears.
        Activity currentActivity = getCurrentActivity();
        if (currentActivity != null
                && !currentActivity.getClass().equals(
                        ElvafenMainTabActivity.class)) {
            return currentActivity.onCreateOptionsMenu(menu);
        } else {
            return super.onCreateOptionsMenu(menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Selections go to the same tab activity that built the menu.
        Activity currentActivity = getCurrentActivity();
        if (currentActivity != null
                && !currentActivity.getClass().equals(
                        ElvafenMainTabActivity.class)) {
            return currentActivity.onOptionsItemSelected(item);
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Clears the old query, moves the flipper to its next child, focuses the field and toggles the
     * keyboard. showNext and showPrevious move relative to the current child, so show and hide
     * calls must alternate to keep the bar in step.
     */
    public static void showSearchbar() {
        if (searchFlipper != null) {
            searchText.setText("");
            searchFlipper.showNext();
            searchText.requestFocus();
            ElvafenActivity.showKeyboard(searchText);
        }
    }

    public static void hideSearchbar() {
        if (searchFlipper != null) {
            searchFlipper.showPrevious();
        }
    }
}
