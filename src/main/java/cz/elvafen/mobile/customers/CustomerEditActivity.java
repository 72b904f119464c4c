/*
 * Edits an existing customer or creates a new one in a single form, chosen by the
 * CUSTOMER_EDIT_PURPOSE extra. In edit mode the customer is loaded by the EXTRA_EDIT_ROWID row id
 * and its fields fill the form. In new mode the form starts empty and customer is the blank record
 * from Customer(). Save copies every field back into customer, writes it through the customers
 * helper together with the purpose, and returns result 1. Cancel finishes without setting a
 * result.
 */
package cz.elvafen.mobile.customers;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cz.elvafen.mobile.C;
import cz.elvafen.mobile.API;
import cz.elvafen.mobile.R;
import cz.elvafen.mobile.ElvafenManager;

import net.zenvetra.lib.Notifications;

/**
 * Activity provide view for informations edit operations. 
 *
 */
public class CustomerEditActivity extends Activity implements View.OnClickListener {

    private TextView titleView,  nameTextView,  surnameTextView, 
        companyTextView, emailTextView, phoneTextView, 
        addressTextView;
    private Button saveButton, cancelButton;

    /**
     * Stays -1 until an edit row id is read. New customers keep this value.
     */
    private long customerDbId = -1;
    /**
     * Starts as a blank record so the new-customer path has an object to fill. Edit mode replaces
     * it with the loaded row.
     */
    private Customer customer = new Customer();
    private int purpose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_edit);

        // C.PURPOSE_NEW means a new customer and is the default when no purpose is passed. C.PURPOSE_EDIT means edit
        // an existing one.
        purpose = getIntent().getIntExtra("CUSTOMER_EDIT_PURPOSE", C.PURPOSE_NEW);
        
        titleView = (TextView) findViewById(R.id.activity_title);
        nameTextView = (TextView) findViewById(R.id.customer_name);
        surnameTextView = (TextView) findViewById(R.id.customer_surname);
        companyTextView = (TextView) findViewById(R.id.customer_company);
        emailTextView = (TextView) findViewById(R.id.customer_email);
        phoneTextView = (TextView) findViewById(R.id.customer_phone);
        addressTextView = (TextView) findViewById(R.id.customer_address);
        
        saveButton = (Button) findViewById(R.id.save_button);
        saveButton.setOnClickListener(this);
        cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(this);
        
        // set different values for new/edit customer purpose
        switch (purpose) {
        case C.PURPOSE_EDIT:
            titleView.setText(getString(R.string.customer_edit));
            customerDbId = getIntent()
                    .getLongExtra("EXTRA_EDIT_ROWID", -1);
            // A missing row id closes the activity rather than showing an empty form as an edit.
            if (customerDbId != -1) {
         
                customer = ElvafenManager.getInstance()
                        .getCustomersHelper().getCustomer(customerDbId);
        
            
                nameTextView.setText(customer.name);
                surnameTextView.setText(customer.surname);
                companyTextView.setText(customer.company);
                emailTextView.setText(customer.email);
                phoneTextView.setText(customer.phone);
                addressTextView.setText(customer.address);
            } else
                finish();
            break;
        default:
            // new customer
            titleView.setText(getString(R.string.customer_new));
            break;
        }
    }

    @Override
    public void onClick(View v) {
        // The buttons are told apart by view id because this activity is the single click listener
        // for both.
        switch (v.getId()) {
        case R.id.cancel_button:
            // just return to caller
            finish();
            break;
        case R.id.save_button:
            // Save informations to customer
            if (nameTextView.getText().toString() != null)
                customer.name = nameTextView.getText().toString();
            if (surnameTextView.getText().toString() != null)
                customer.surname = surnameTextView.getText().toString();
            if (companyTextView.getText().toString() != null)
                customer.company = companyTextView.getText().toString();
            if (emailTextView.getText().toString() != null)
                customer.email = emailTextView.getText().toString();
            if (phoneTextView.getText().toString() != null)
                customer.phone = phoneTextView.getText().toString();
            if (addressTextView.getText().toString() != null)
                customer.address = addressTextView.getText().toString();
            
            // set customer's owning user (important for new customer only)
            if (purpose == C.PURPOSE_NEW)
                customer.userId = API.loggedUser.id;

            // add customer changes to local database
            ElvafenManager.getInstance().getCustomersHelper().setCustomer(customer,
                    purpose);
            // The toast is shown before finishing, with 2000 passed as its duration to the library
            // helper.
            Notifications.showToast(this,
                    getString(R.string.customer_saved),
                    2000);
            
            // return to caller
            setResult(1);
            // Result 1, set just above, makes CustomerDetailActivity reload the customer. Cancel
            // finishes without it, so the caller sees no change.
            finish();
            break;
        default:
            // should never get here
            break;
        }
    }
}
