/*
 * Shows the logged-in user's customers from the customers database, reloading the cursor on each
 * resume and switching between the list and an empty-state view by row count. A tapped row's id
 * goes to the host activity, which onAttach requires to implement CustomerListFragmentListener.
 * The add button opens the edit screen for a new customer, and the other button opens the warranty
 * check.
 */
package cz.elvafen.mobile.customers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cz.elvafen.mobile.C;
import cz.elvafen.mobile.R;
import cz.elvafen.mobile.ElvafenManager;

/**
 * Lists the logged-in user's customers. A tap goes to the host's listener; the buttons add a
 * customer and open the warranty check.
 */
public class CustomerListFragment extends Fragment
	implements AdapterView.OnItemClickListener, View.OnClickListener {

	private ListView customerListView;
	private SimpleCursorAdapter adapter;
	/**
	 * Set in onAttach and read by onItemClick.
	 */
	CustomerListFragmentListener listener;

	/**
	 * The host activity must implement this interface; id is the customer's row id.
	 */
	public interface CustomerListFragmentListener {
		void onCustomerClicked(long id);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host without the interface fails here, at attach time, rather than on the first
			// tap; the cast error becomes an UnsupportedOperationException.
			listener = (CustomerListFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new UnsupportedOperationException("Activity must implement interface");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.customer_list, container, false);
		customerListView = (ListView) v.findViewById(R.id.customers_list);
		customerListView.setOnItemClickListener(this);
		v.findViewById(R.id.customer_list_add).setOnClickListener(this);
		v.findViewById(R.id.customer_list_warranty_check).setOnClickListener(this);

		String[] from = new String[] { "name", "surname", "company" };
		int[] to = new int[] { R.id.customer_row_name, R.id.customer_row_surname, R.id.customer_row_company };
		// The from and to arrays pair up by position, so "name" fills customer_row_name and so on.
		// The adapter starts with no cursor, and the list stays empty until onResume supplies one.
		adapter = new SimpleCursorAdapter(getActivity(), R.layout.customer_row, null, from, to, 0);
		customerListView.setAdapter(adapter);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloaded on every resume, so customers added, edited or deleted meanwhile show.
		adapter.changeCursor(ElvafenManager.getInstance().getCustomersHelper().getCustomersCursor());
		// Must come after changeCursor, because it reads the new cursor's count; getView() is set
		// by now, since onCreateView has already returned the view.
		checkCount();
	}

	private void checkCount() {
		// A count of zero, as on a first run with no customers, hides the list and shows no_items;
		// each branch leaves exactly one of the two visible.
		if (adapter.getCount() > 0) {
			getView().findViewById(R.id.no_items).setVisibility(View.GONE);
			customerListView.setVisibility(View.VISIBLE);
		} else {
			customerListView.setVisibility(View.GONE);
			getView().findViewById(R.id.no_items).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// id is the row's _id column
		listener.onCustomerClicked(id);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.customer_list_add:
			Intent intent = new Intent(getActivity(), CustomerEditActivity.class);
			// The same constant that CustomersDbHelper.setCustomer treats as an insert.
			intent.putExtra(C.CUSTOMER_EDIT_PURPOSE, C.PURPOSE_NEW);
			startActivity(intent);
			break;
		case R.id.customer_list_warranty_check:
			startActivity(new Intent(getActivity(), ProductWarrantyCheck.class));
			// Clicks from any other view match neither case and do nothing.
			break;
		}
	}
}
