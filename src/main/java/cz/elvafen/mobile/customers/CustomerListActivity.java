package cz.elvafen.mobile.customers;

import android.content.Intent;
import android.os.Bundle;

import cz.elvafen.mobile.C;
import cz.elvafen.mobile.ElvafenModuleActivity;

/**
 * Customers tab of the main tab screen: hosts CustomerListFragment and opens the tapped
 * customer's detail.
 */
public class CustomerListActivity extends ElvafenModuleActivity
	implements CustomerListFragment.CustomerListFragmentListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated activity gets the fragment back from its saved state.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new CustomerListFragment()).commit();
		}
	}

	@Override
	public void onCustomerClicked(long id) {
		Intent intent = new Intent(this, CustomerDetailActivity.class);
		intent.putExtra(C.CUSTOMER_DETAIL_ROWID, id);
		startActivity(intent);
	}
}
