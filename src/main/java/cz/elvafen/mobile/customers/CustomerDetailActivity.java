/*
 * Shows one customer's name and company above a fixed five-row list: address, email, phone, notes
 * and products. Tapping a row opens a map search, an email composer or the dialer, or opens the
 * customer's notes or products list. The options menu opens CustomerEditActivity for result, or
 * deletes the customer after a confirmation. Result code 1 from the edit reloads the screen, and a
 * delete sets result 1 on this activity before it finishes. The row id from EXTRA_CUSTOMER_ROWID
 * is kept in customerDbId and passed to every screen started from here.
 */
package cz.elvafen.mobile.customers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cz.elvafen.mobile.C;
import cz.elvafen.mobile.R;
import cz.elvafen.mobile.ElvafenManager;

import net.zenvetra.lib.Notifications;

/**
 * Displays list of detailed side menu for one customer.
 */
public class CustomerDetailActivity extends Activity implements
        AdapterView.OnItemClickListener {

    private TextView name;
    private TextView company;
    private ListView informations;
    private Customer customer;
    private long customerDbId;

    /**
     * Ids for the managed-dialog API. They are passed to showDialog and matched in onCreateDialog.
     */
    private static final int DIALOG_CUSTOMER_DELETE = 1;
    private static final int DIALOG_START_CALL = 2;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.customer_detail);

        name = (TextView) findViewById(R.id.customer_detail_name);
        company = (TextView) findViewById(R.id.customer_detail_company);
        informations = (ListView) findViewById(R.id.informations);

        customerDbId = getIntent().getLongExtra(
                "EXTRA_CUSTOMER_ROWID", -1);
        // -1 is the default when the extra is absent, so a missing id closes the screen.
        if (customerDbId == -1)
            finish();
        else {
            // If loading fails, the activity finishes and returns so the views below are never
            // filled from a missing customer.
            try {
                customer = ElvafenManager.getInstance().getCustomersHelper()
                        .getCustomer(customerDbId);
            } catch (Exception e) {
                Log.i("CustomerDetail", "", e);
                finish();
                return;
            }

            name.setText(customer.name + " " + customer.surname);
            company.setText(customer.company);

            informations.setOnItemClickListener(this);
            informations.setAdapter(new StaticAdapter());
        }
    }

    /**
     * Five fixed rows whose positions match the cases in onItemClick. It has no data items, so
     * getItem and getItemId return placeholders.
     */
    private class StaticAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return 5;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when one is given and inflates a new row only when there is
            // none.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(
                        R.layout.customer_detail_row, parent, false);
            }

            TextView title = (TextView) convertView.findViewById(R.id.title);
            TextView text = (TextView) convertView.findViewById(R.id.text);
            ImageView iconImageView = (ImageView) convertView
                    .findViewById(R.id.icon);

            // Reset because a recycled row may come from position 3 or 4, where the text view is
            // hidden.
            text.setVisibility(View.VISIBLE);

            switch (position) {
            case 0:
                title.setText(getString(R.string.customer_address));
                text.setText(customer.address);
                iconImageView.setImageResource(R.drawable.customer_detail_address);
                break;
            case 1:
                title.setText(getString(R.string.customer_email));
                text.setText(customer.email);
                iconImageView.setImageResource(R.drawable.customer_detail_email);
                break;
            case 2:
                title.setText(getString(R.string.customer_phone));
                text.setText(customer.phone);
                iconImageView.setImageResource(R.drawable.customer_detail_phone);
                break;
            case 3:
                title.setText(getString(R.string.customer_notes));
                text.setVisibility(View.GONE);
                iconImageView.setImageResource(R.drawable.documents_arrow);
                break;
            case 4:
                title.setText(getString(R.string.customer_products));
                text.setVisibility(View.GONE);
                iconImageView.setImageResource(R.drawable.documents_arrow);
                break;
            }
            return convertView;
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the edit started from the menu. CustomerEditActivity sets result 1
        // only on save, so a cancel leaves this screen unchanged.
        switch (requestCode) {
        case 1:
            if (resultCode == 1) {
                customer = ElvafenManager.getInstance().getCustomersHelper()
                        .getCustomer(customerDbId);
                name.setText(customer.name + " " + customer.surname);
                company.setText(customer.company);
                // A new adapter makes the list redraw its rows from the reloaded customer.
                informations.setAdapter(new StaticAdapter());
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        switch (position) {
        case 0:
            // An empty address shows a toast instead. Uri.encode percent-encodes the query, so
            // "Main St 1" becomes geo:0,0?q=Main%20St%201. If no app handles geo URIs, the
            // exception is only logged.
            if (!customer.address.equals("")) {
                try {
                    Intent searchAddress = new Intent("android.intent.action.VIEW",
                            Uri.parse("geo:0,0?q=" + Uri.encode(customer.address)));
                    startActivity(searchAddress);
                 } catch (ActivityNotFoundException ae) {
                    Log.i("CustomerDetailActivity", "No activity to handle address", ae);
                 }
            } else {
                Notifications.showToast(this,
                        getString(R.string.customer_toast_no_address),
                        Toast.LENGTH_SHORT);
             }
            break;
        case 1:
            if (!customer.email.equals("")) {
               try {
                    // ACTION_SEND with a plain-text type lets any text-sending app handle the
                    // request. EXTRA_EMAIL takes an array of addresses, here only the customer's,
                    // and the subject is left empty.
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("text/plain");                      
                    emailIntent.putExtra(Intent.EXTRA_EMAIL,
                            new String[] { customer.email });
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                    emailIntent.putExtra(Intent.EXTRA_TEXT,
                            getString(R.string.customer_email_extra_text));
                    startActivity(emailIntent);
                } catch (ActivityNotFoundException ae) {
                    Log.i("CustomerDetailActivity", "No activity to handle email", ae);
                 }
            } else {
                Notifications.showToast(this,
                        getString(R.string.customer_toast_no_email),
                        Toast.LENGTH_SHORT);
             }
            break;
        case 2:
            if (!customer.phone.equals("")) {
                try {
                    // For this id, onCreateDialog starts the dial activity itself, which is why
                    // the catch wraps showDialog.
                    showDialog(DIALOG_START_CALL);
                } catch (ActivityNotFoundException ae) {
                    Log.i("CustomerDetailActivity", "No activity to handle phone", ae);
                }
            } else {
                Notifications.showToast(this,
                        getString(R.string.customer_toast_no_phone),
                        Toast.LENGTH_SHORT);
                    }
            break;
        case 3:        
            // The notes and products rows pass the customer's row id under the same extra key that
            // this activity reads.
            final Intent intentNote = new Intent(this, NoteListActivity.class);
            intentNote.putExtra("EXTRA_CUSTOMER_ROWID",
                    customerDbId);
            startActivity(intentNote);
            break;
       case 4:
          final Intent intentProducts = new Intent(this,
                  ProductListActivity.class);
          intentProducts.putExtra("EXTRA_CUSTOMER_ROWID",
                customerDbId);
           startActivity(intentProducts);
            break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.customer_detail_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        case R.id.menu_delete:
            showDialog(DIALOG_CUSTOMER_DELETE);
            break;
        case R.id.menu_edit:
            final Intent intent = new Intent(this, CustomerEditActivity.class);
            intent.putExtra("EXTRA_EDIT_ROWID", customerDbId);
            // C.PURPOSE_EDIT selects edit mode in CustomerEditActivity. Request code 1 brings the saved
            // result back to onActivityResult.
            intent.putExtra("CUSTOMER_EDIT_PURPOSE", C.PURPOSE_EDIT);
            startActivityForResult(intent, 1);
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_CUSTOMER_DELETE:
            return new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getString(R.string.customer_delete_dialog))
                    .setMessage(
                            getString(R.string.customer_delete_dialog_msg))
                    .setPositiveButton(
                            getString(R.string.customer_delete_dialog_yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                    // Deletes the row, sets result 1 for whoever started this
                                    // screen and closes it, since the customer shown here no
                                    // longer exists.
                                    ElvafenManager
                                            .getInstance()
                                            .getCustomersHelper()
                                            .deleteCustomer(customerDbId);
                                    setResult(1);
                                    finish();
                                }
                            })
                    .setNegativeButton(
                            getString(R.string.customer_delete_dialog_no), null)
                    .create();
        case DIALOG_START_CALL:
            // Opens the dialer with tel: plus the stored number already filled in. ACTION_DIAL
            // does not place the call, so no call permission is involved. The break then leads to
            // the base-class result.
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + customer.phone)));
            break;
        }
        return super.onCreateDialog(id);
    }
}
