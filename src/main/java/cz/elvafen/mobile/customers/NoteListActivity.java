/*
 * Shows one customer's notes as a list and lets the user open, add or delete them. CURRENT_MODE
 * selects between two modes. In normal mode a tap opens NoteDetailActivity and the add button
 * starts a new note. In delete mode the rows use a delete layout and a tap asks for confirmation.
 * The options menu switches modes by swapping the list adapter over the same notes cursor, and
 * every return from NoteDetailActivity requeries that cursor, with checkCount choosing between the
 * list and an empty view.
 */
package cz.elvafen.mobile.customers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cz.elvafen.mobile.C;
import cz.elvafen.mobile.R;
import cz.elvafen.mobile.ElvafenManager;

import java.text.DateFormat;

import net.zenvetra.lib.Notifications;
import net.zenvetra.lib.QuitableActivity;

public class NoteListActivity extends QuitableActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private Customer customer;
	private long customerDbId;

	private Button addNoteButton;
	private NoteAdapter notesAdapter;
	private TextView title;
	private ListView noteListView;

	/**
	 * Starts in normal mode; only onOptionsItemSelected changes it, and onItemClick and
	 * onPrepareOptionsMenu branch on it.
	 */
	private int CURRENT_MODE = MODE_NORMAL;
	private static final int MODE_NORMAL = 1, MODE_DELETE = 2;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.note_list);
		title = (TextView) findViewById(R.id.common_list_title);
		addNoteButton = (Button) findViewById(R.id.add_note);
		noteListView = (ListView) findViewById(R.id.common_list);
		noteListView.setOnItemClickListener(this);

		customerDbId = getIntent().getLongExtra("EXTRA_CUSTOMER_ROWID", -1);

		if (customerDbId == -1) {
			// Without a customer id the screen closes and notesAdapter stays null, which
			// checkCount and onDestroy both allow for.
			finish();
		} else {
			customer = ElvafenManager.getInstance().getCustomersHelper().getCustomer(customerDbId);
			String title = customer.name + " " + customer.surname + " - " + getString(R.string.customer_notes);
			getSupportActionBar().setTitle(title);

			addNoteButton.setOnClickListener(this);
			notesAdapter = new NoteAdapter(this, ElvafenManager.getInstance().getCustomersHelper().getNotesCursor(customerDbId));

			noteListView.setAdapter(notesAdapter);
			checkCount();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// onActivityResult runs before onResume, so after a note is saved the count checked here
		// already includes it.
		checkCount();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both adapters share one cursor, and refresh swaps it with changeCursor, which closes the
		// old one, so only the current adapter's cursor needs closing here.
		if (notesAdapter != null)
			notesAdapter.getCursor().close();
	}

	private void checkCount() {
		// Shows the no_items view when there is no adapter or the cursor has zero rows, for
		// example after the last note is deleted.
		if (notesAdapter == null || notesAdapter.getCount() <= 0) {
			noteListView.setVisibility(View.GONE);
			findViewById(R.id.no_items).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.no_items).setVisibility(View.GONE);
			noteListView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request and result codes are ignored: any return from NoteDetailActivity, including
		// cancel, requeries the notes.
		notesAdapter.refresh();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_note:
			Intent noteIntent = new Intent(this, NoteDetailActivity.class);
			noteIntent.putExtra("EXTRA_NOTE_CUSTOMER_ROWID", customerDbId);
			noteIntent.putExtra("EXTRA_NOTE_PURPOSE", C.PURPOSE_NEW);
			startActivityForResult(noteIntent, MODE_DELETE);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
		// The holder was tagged onto the row in newView and given its note in bindView, so it
		// carries the tapped row's note id.
		final NoteViewHolder holder = (NoteViewHolder) view.getTag();
		Intent intent;
		switch (CURRENT_MODE) {
		case MODE_NORMAL:
			intent = new Intent(this, NoteDetailActivity.class);
			intent.putExtra("EXTRA_NOTE_ROWID", holder.note.dbId);
			startActivityForResult(intent, MODE_NORMAL);
			break;
		case MODE_DELETE:
			new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getString(R.string.customer_note_dialog_delete))
					.setMessage(getString(R.string.customer_note_dialog_delete_msg))
					.setPositiveButton(getString(R.string.customer_note_dialog_delete_yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Deletes by the id captured from the tapped row, then requeries and
							// rechecks the count so an emptied list switches to the no_items view.
							ElvafenManager.getInstance().getCustomersHelper().deleteNote(holder.note.dbId);
							notesAdapter.refresh();
							checkCount();
							Notifications.showToast(NoteListActivity.this, "Poznámka smazána", Toast.LENGTH_SHORT);
						}
					}).setNegativeButton(getString(R.string.customer_note_dialog_delete_no), null).show();
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.note_list_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		switch (CURRENT_MODE) {
		case MODE_NORMAL:
			// Exactly one menu group is visible: the delete entry in normal mode, the done entry
			// in delete mode.
			menu.setGroupVisible(R.id.menu_delete, true);
			menu.setGroupVisible(R.id.menu_done, false);
			break;
		case MODE_DELETE:
			menu.setGroupVisible(R.id.menu_delete, false);
			menu.setGroupVisible(R.id.menu_done, true);
			break;
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {

		case R.id.menu_delete:
			CURRENT_MODE = MODE_DELETE;
			addNoteButton.setVisibility(View.GONE);
			// Wraps the current cursor in a deletion adapter so rows are rebuilt with the delete
			// layout without a new query; the menu is then rebuilt to show the done entry.
			notesAdapter = new NoteDeletionAdapter(this, notesAdapter.getCursor());
			noteListView.setAdapter(notesAdapter);
			supportInvalidateOptionsMenu();
			break;
		case R.id.menu_done:
			CURRENT_MODE = MODE_NORMAL;
			addNoteButton.setVisibility(View.VISIBLE);
			notesAdapter = new NoteAdapter(this, notesAdapter.getCursor());
			noteListView.setAdapter(notesAdapter);
			supportInvalidateOptionsMenu();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	private class NoteAdapter extends CursorAdapter {

		LayoutInflater inflater;

		java.text.DateFormat format;
		Customer.Note note;

		@SuppressWarnings("deprecation")
		public NoteAdapter(Context context, Cursor c) {
			super(context, c);
			inflater = LayoutInflater.from(context);
			format = android.text.format.DateFormat.getDateFormat(context);
		}

		@Override
		public void bindView(View v, Context context, Cursor cursor) {
			// A fresh note is built from the current cursor row on every bind, because row views
			// are reused and the holder must point at the note now shown.
			note = new Customer.Note(cursor);
			NoteViewHolder holder = (NoteViewHolder) v.getTag();
			holder.note = note;
			holder.note_text.setText(note.text);
			holder.note_date.setText(format.format(note.modifiedAt));
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View v = inflater.inflate(R.layout.note_row_extended, null);
			NoteViewHolder holder = new NoteViewHolder();

			holder.note_text = (TextView) v.findViewById(R.id.note_text);
			holder.note_date = (TextView) v.findViewById(R.id.note_date);

			v.setTag(holder);
			return v;
		}

		public void refresh() {
			// Requeries this customer's notes; changeCursor closes the previous cursor.
			changeCursor(ElvafenManager.getInstance().getCustomersHelper().getNotesCursor(customerDbId));
		}
	}

	/**
	 * Differs from NoteAdapter only in the row layout it inflates; binding and refresh are
	 * inherited.
	 */
	private class NoteDeletionAdapter extends NoteAdapter {

		public NoteDeletionAdapter(Context context, Cursor c) {
			super(context, c);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View v = inflater.inflate(R.layout.note_row_extended_delete, null);

			NoteViewHolder holder = new NoteViewHolder();

			holder.note_text = (TextView) v.findViewById(R.id.note_text);
			holder.note_date = (TextView) v.findViewById(R.id.note_date);

			v.setTag(holder);
			return v;

		}
	}

	static class NoteViewHolder {
		TextView note_text;
		TextView note_date;
		Customer.Note note;
	}

}
