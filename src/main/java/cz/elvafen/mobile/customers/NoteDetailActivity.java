/*
 * Lets the user write a new note for a customer or change an existing one, then stores it through
 * the customers helper. onCreate reads the purpose and a row id from the intent extras and, for an
 * existing note, loads it and fills the text view. The save button copies the text back into the
 * same note object and passes it, with the purpose, to setNote. Either button ends the activity.
 */
package cz.elvafen.mobile.customers;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cz.elvafen.mobile.C;
import cz.elvafen.mobile.API;
import cz.elvafen.mobile.R;
import cz.elvafen.mobile.ElvafenManager;

import net.zenvetra.lib.Notifications;

/**
 * Edits one note, either a new note for a customer (purpose C.PURPOSE_NEW) or an existing note loaded by
 * its row id (purpose C.PURPOSE_EDIT, the default when no purpose extra is given).
 */
public class NoteDetailActivity extends ActionBarActivity implements View.OnClickListener {

	/**
	 * Starts as an empty note so a new note has an object to fill; it is replaced by the loaded
	 * note when editing.
	 */
	Customer.Note note = new Customer.Note();

	private TextView noteText;
	private Button saveButton, cancelButton;

	private int purpose;
	private long customerDbId;
	private long noteDbId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.note_edit);
		getSupportActionBar().setTitle("Poznámka");

		noteText = (TextView) findViewById(R.id.note_edit_text);
		cancelButton = (Button) findViewById(R.id.note_edit_cancel_btn);
		saveButton = (Button) findViewById(R.id.note_edit_save_btn);

		cancelButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);

		// C.PURPOSE_NEW = new note for a customer, C.PURPOSE_EDIT = view/edit an existing note
		purpose = getIntent().getIntExtra("EXTRA_NOTE_PURPOSE", C.PURPOSE_EDIT);

		switch (purpose) {
		case C.PURPOSE_NEW:
			customerDbId = getIntent().getLongExtra("EXTRA_NOTE_CUSTOMER_ROWID", -1);
			if (customerDbId == -1) {
				// Without a customer row id there is nothing to attach a new note to, so the
				// screen closes.
				finish();
			}
			break;
		case C.PURPOSE_EDIT:
			noteDbId = getIntent().getLongExtra("EXTRA_NOTE_ROWID", -1);
			if (noteDbId == -1) {
				finish();
			} else {
				note = ElvafenManager.getInstance().getCustomersHelper().getNote(noteDbId);
				// Taken from the loaded note; only the new-note branch of the save handler reads
				// it.
				customerDbId = note.customerId;
				noteText.setText(note.text);
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.note_edit_cancel_btn:
			finish();
			break;
		case R.id.note_edit_save_btn:
			if (noteText.getText().toString() != null)
				note.text = noteText.getText().toString();
			// Owner and customer are set only for new notes; an edited note keeps the values it
			// was loaded with.
			if (purpose == C.PURPOSE_NEW) {
				note.userId = API.loggedUser.id;
				note.customerId = customerDbId;
			}
			ElvafenManager.getInstance().getCustomersHelper().setNote(note, purpose);
			Notifications.showToast(this, getString(R.string.customer_toast_note_saved), Toast.LENGTH_SHORT);
			// NoteListActivity reloads its list on any result, so the code value itself is not
			// checked there.
			setResult(1);
			finish();
			break;
		}
	}

}
