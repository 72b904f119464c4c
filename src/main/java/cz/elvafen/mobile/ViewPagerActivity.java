/*
 * Shows three swipeable pages, items, documents and customers, under a row of buttons that act as
 * tabs. The tab buttons, the adapter pages and the tabs array all share one order: 0 items, 1
 * documents, 2 customers. A button click therefore calls setCurrentItem with that button's index,
 * and onPageSelected highlights the button at the new page index. Clicks in the item and customer
 * lists open their detail screens.
 */
package cz.elvafen.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;

import cz.elvafen.mobile.customers.CustomerDetailActivity;
import cz.elvafen.mobile.customers.CustomerListFragment;
import cz.elvafen.mobile.documents.newapi.DocumentListFragment;
import cz.elvafen.mobile.items.ItemDetailActivity;
import cz.elvafen.mobile.items.ItemListFragment;

public class ViewPagerActivity extends ActionBarActivity implements
        ItemListFragment.ItemListFragmentListener, CustomerListFragment.CustomerListFragmentListener,
        DocumentListFragment.DocumentListFragmentListener, ViewPager.OnPageChangeListener {

    ViewPager viewPager;
    /**
     * The order must match ElvafenMenuAdapter.getItem and the button ids assigned in onCreate.
     */
    Button[] tabs = new Button[3];

    View.OnClickListener tabsClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Finds the clicked button by view id. Its array index is the page to show.
            for (int i = 0; i < tabs.length; i++)
                if (v.getId() == tabs[i].getId())
                    viewPager.setCurrentItem(i);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_pager_activity_layout);

        tabs[0] = (Button) findViewById(R.id.prices_tab);
        tabs[1] = (Button) findViewById(R.id.documents_tab);
        tabs[2] = (Button) findViewById(R.id.customers_tab);
        for (Button b : tabs)
            b.setOnClickListener(tabsClickListener);
        // The pager starts at page 0, so the first tab is marked selected before any page change
        // arrives.
        tabs[0].setSelected(true);

        final ActionBar ab = getSupportActionBar();
        ab.setDisplayShowTitleEnabled(true);
        ab.setIcon(R.drawable.icon);
        ab.setDisplayShowHomeEnabled(true);

        FragmentPagerAdapter adapter = new ElvafenMenuAdapter(
                getSupportFragmentManager());

        // Binds the Adapter to the ViewPager
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(this);
    }

    class ElvafenMenuAdapter extends FragmentPagerAdapter {
        public ElvafenMenuAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {
            // Index 0 gives items and index 2 gives customers. Any other index gives documents,
            // which with three pages means index 1.
            return index==0?new ItemListFragment():(index==2)? new CustomerListFragment():new DocumentListFragment();
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are empty because the buttons in the layout serve as the page tabs.
            return "";
        }
    }

    @Override
    public void onItemClick(int partId) {
        Intent intent = new Intent(this, ItemDetailActivity.class);
        intent.putExtra("EXTRA_PART_ROWID", partId);
        startActivity(intent);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
            int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Clears every button first so that only the selected page's button stays highlighted.
        for (Button b : tabs)
            b.setSelected(false);
        tabs[position].setSelected(true);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onCustomerClicked(long id) {
        // Request code 1 asks for a result. CustomerDetailActivity sets result 1 after it deletes
        // the customer.
        Intent clickIntent = new Intent(this, CustomerDetailActivity.class);
        clickIntent.putExtra("EXTRA_CUSTOMER_ROWID", id);
        startActivityForResult(clickIntent, 1);
    }
}
