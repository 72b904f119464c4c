/*
 * Lets the user edit the notes of one order whose local row id arrives as EXTRA_NOTE_ROWID. Saving
 * writes the text through updateNote and returns result code 1, which makes the order detail
 * screen reload the order; cancelling finishes without setting a result.
 */
package cz.elvafen.mobile.items.orders;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cz.elvafen.mobile.R;
import cz.elvafen.mobile.ElvafenManager;

public class OrderNoteDetailActivity extends Activity implements View.OnClickListener {

	EditText noteEditText;
	private Order order;
	
	private long currentOrderDbId = -1; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.note_edit);

		currentOrderDbId = getIntent().getLongExtra("EXTRA_NOTE_ROWID", -1);
		// Without a row id the screen closes at once, and no views or listeners are set up.
		if (currentOrderDbId != -1) {
			order = ElvafenManager.getInstance().getOrdersHelper().fetchOrderByKey(currentOrderDbId);

			noteEditText = (EditText) findViewById(R.id.note_edit_text);
			noteEditText.setText(order.notes);

			Button cancelButton;
			cancelButton = (Button) findViewById(R.id.note_edit_cancel_btn);
			Button saveButton = (Button) findViewById(R.id.note_edit_save_btn);

			cancelButton.setOnClickListener(this);
			saveButton.setOnClickListener(this);

			
		} else
			this.finish();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.note_edit_save_btn:
			ElvafenManager.getInstance().getOrdersHelper().updateNote(currentOrderDbId, noteEditText.getText().toString());
			Toast.makeText(this, "Změna uložena", Toast.LENGTH_SHORT).show();

			// Result code 1 is the value OrderDetailActivity checks before reloading.
			setResult(1);

			finish();
			break;

		case R.id.note_edit_cancel_btn:
			finish();
			break;
		}
	}
}
