/*
 * Shows one product's detail screen, either as three swipeable tabbed pages or, when the launch
 * extras set "variant", as a single description page. The launching intent's extras are kept in
 * args and passed unchanged to every page fragment, so each page reads the same product data. The
 * pager and the action-bar tabs are linked both ways: a swipe selects the tab at that position,
 * and a tab selection moves the pager. Tab order must therefore match the page order in
 * ProductPagerAdapter.
 */
package cz.elvafen.mobile.documents.newapi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import cz.elvafen.mobile.R;
import cz.elvafen.mobile.ViewPagerActivity;
import cz.elvafen.mobile.utils.AnalyticsUtils;

/**
*  Control class for the Documentation swipe view
*/
public class NewAPIProductDetailActivity extends ActionBarActivity {

	/**
	 *  Container for instantiated Fragments
	 */
	ViewPager pager;
	
	/**
	 *  Fragment factory
	 */
	ProductPagerAdapter pagerAdapter;
	
	/**
	 *  Fragment args
	 */
	Bundle args;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_detail);
        
        AnalyticsUtils.trackScreen("Detail produktu");
        
        // Without extras, the screen keeps the inflated layout but gets no title, no pager setup
        // and no tabs.
        args = getIntent().getExtras();
		
		final ActionBar ab = getSupportActionBar();
		
		ab.setDisplayShowTitleEnabled(true);
		
		ab.setDisplayHomeAsUpEnabled(true);
		
		if (args != null){
			ab.setTitle(args.getString("name"));
			// variant
			if (args.getBoolean("variant")){
				// Variant mode skips the pager and places the description fragment directly in the
				// content root. A recreated activity gets that fragment back from its saved state.
				if (savedInstanceState == null) {
					// Fragment.instantiate sets the whole extras bundle as the fragment's
					// arguments, so the description page sees the same keys the activity received.
					ProductDetailDescFragment fr = (ProductDetailDescFragment) Fragment.instantiate(this, ProductDetailDescFragment.class.getName(), args);
					getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, fr, "variant")
					.commit();
				}
			}
			else{
				// navigation is Tabs
				ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
				// Instantiate a ViewPager and a PagerAdapter.
				pager = (ViewPager) findViewById(R.id.pager);
				// onPageSelected gets the pager position, which equals the tab index because the
				// tabs are added in the order in which getItem returns pages.
				pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
					 @Override
					public void onPageSelected(int position) {
						// When swiping between pages, select the
						// corresponding tab.
						getSupportActionBar()
						.setSelectedNavigationItem(position);
					}	
				});
				pagerAdapter = new ProductPagerAdapter(getSupportFragmentManager());
				pager.setAdapter(pagerAdapter);
			
				// One stateless listener serves all three tabs, because it reads the target page
				// from tab.getPosition().
				SimpleTabListener tabListener = new SimpleTabListener();
				
				// Create a tab listener that is called when the user changes tabs.
				// Add 3 tabs
				ActionBar.Tab tab = ab.newTab();
				tab.setText("POPIS");
				tab.setTabListener(tabListener);
				ab.addTab(tab);
		
				tab = ab.newTab();
				tab.setText("SOUBORY");
				tab.setTabListener(tabListener);
				ab.addTab(tab);
		
				tab = ab.newTab();
				tab.setText("VARIANTY");
				tab.setTabListener(tabListener);
				ab.addTab(tab);	
			}
		}
    }
    
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// CLEAR_TOP with SINGLE_TOP returns to an existing ViewPagerActivity in the task and
			// finishes the screens above it, instead of stacking a new one.
			Intent home = new Intent(this, ViewPagerActivity.class);
			home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(home);
		}
		return false;
	}
    
    
    
    /**
	 * Swipe fragment factory
	 */
	protected final class ProductPagerAdapter extends FragmentStatePagerAdapter {
		public ProductPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			
			String className = "";
			// getCount returns 3, so only positions 0 to 2 are requested: 0 is the description, 1
			// the files and 2 the variants, matching the tab order.
			switch (position){
			case 0:
				className = ProductDetailDescFragment.class.getName();
				break;
			case 1:
				className = ProductDetailFilesFragment.class.getName();
				break;
			case 2:
				className = ProductDetailVariantsFragment.class.getName();
				break;
			}
			
			// Each page gets args, the activity's launch extras, as its arguments.
			return Fragment.instantiate(NewAPIProductDetailActivity.this, className, args);
		}

		@Override
		public int getCount() {
			return 3;
		}
	}
	
	protected final class SimpleTabListener implements ActionBar.TabListener {
		@Override 
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			// For example, tab position 1 ("SOUBORY") moves the pager to page 1, the files page.
			pager.setCurrentItem(tab.getPosition());
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}

	}

}
