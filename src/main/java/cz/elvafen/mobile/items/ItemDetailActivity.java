/*
 * Shows one part's details and lets the user choose a quantity for the cart. The intent extras
 * decide where the part comes from and which buttons appear. onCreate loads the Item either by
 * database row key or by part id, fills the text views, and wires the count field and buttons to
 * this activity. The count field is shared: the plus and minus buttons and the text watcher all
 * write it, and onClick reads it to add, change or remove a cart line through the orders helper. A
 * completed cart action finishes the activity.
 */
package cz.elvafen.mobile.items;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cz.elvafen.mobile.C;
import cz.elvafen.mobile.R;
import cz.elvafen.mobile.ElvafenActivity;
import cz.elvafen.mobile.ElvafenManager;
import cz.elvafen.mobile.items.orders.Order;
import cz.elvafen.mobile.items.orders.OrderDetailActivity;

import net.zenvetra.lib.PriceHelper;
import net.zenvetra.lib.QuitableActivity;

public class ItemDetailActivity extends QuitableActivity implements View.OnClickListener, TextView.OnEditorActionListener {

	/**
	 * Menu ids handled in onOptionsItemSelected; ID_MENU_ORDER sits one above Menu.FIRST, so the
	 * two never collide.
	 */
	public static final int ID_MENU_BACK = Menu.FIRST;
	public static final int ID_MENU_ORDER = Menu.FIRST + 1;

	private TextView name;

	private TextView priceText;
	private TextView publicPriceText;
	private TextView priceCategoryText;
	private TextView catalogIdText;
	private TextView noteTextView;
	private EditText numberText;
	/**
	 * Row key from EXTRA_PART_ROWID; -1 means no row key was given, and the part is then looked up
	 * by EXTRA_PART_ID instead.
	 */
	private int currentItemDbId = -1;
	private Button addButton;
	private Button changeButton;
	private Button removeButton;
	private Item item;
	/**
	 * Quantity shared by the plus and minus buttons, the text watcher and the cart actions; it
	 * starts at 1 unless EXTRA_PART_COUNT overrides it.
	 */
	private int count = 1;

	/**
	 * Shown after an add or change; it is created only under PURPOSE_ORDER and the default branch,
	 * so it stays null under PURPOSE_READONLY, which hides the add button.
	 */
	Toast toastChanged;

	/**
	 * Chooses the button layout in onCreate; it stays C.PURPOSE_ITEMS when the intent carries no
	 * EXTRA_PART_PURPOSE.
	 */
	private int purpose = C.PURPOSE_ITEMS;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.items_detail);

		if (getIntent().hasExtra("EXTRA_PART_PURPOSE")) {
			this.purpose = getIntent()
			        .getIntExtra("EXTRA_PART_PURPOSE", C.PURPOSE_ITEMS);
		}

		if (getIntent().hasExtra("EXTRA_PART_COUNT")) {
			count = getIntent().getIntExtra("EXTRA_PART_COUNT", 1);
		}

		// A row key wins over a part id; when neither extra is present the activity finishes and
		// returns before any view is looked up.
		currentItemDbId = getIntent().getIntExtra("EXTRA_PART_ROWID", -1);

		if (currentItemDbId != -1) {
			// The row key path builds the Item from what the items helper returns for that key,
			// while the part id path gets an Item back directly.
			item = new Item(ElvafenManager.getInstance().getItemsHelper().getItemByKey(currentItemDbId));
		} else {
			int currentItemId = getIntent().getIntExtra("EXTRA_PART_ID", -1);
			if (currentItemId == -1) {
				finish();
				return;
			}
			item = ElvafenManager.getInstance().getItemsHelper().fetchItemById(currentItemId);
		}
		name = (TextView) this.findViewById(R.id.item_name);
		priceText = (TextView) this.findViewById(R.id.item_price);
		publicPriceText = (TextView) this.findViewById(R.id.item_public_price);
		priceCategoryText = (TextView) this.findViewById(R.id.item_price_category);
		catalogIdText = (TextView) this.findViewById(R.id.item_catalog_id);
		noteTextView = (TextView) this.findViewById(R.id.item_note);
		numberText = (EditText) this.findViewById(R.id.item_numer_add);
		addButton = (Button) findViewById(R.id.item_add_button);
		changeButton = (Button) findViewById(R.id.item_change_button);
		removeButton = (Button) findViewById(R.id.item_remove_item);
		// C.PURPOSE_ORDER edits an existing cart line, so change and remove are shown. C.PURPOSE_READONLY only
		// displays the part and hides the count controls. C.PURPOSE_CUSTOMERS keeps the layout defaults, as
		// any other purpose does.
		switch (this.purpose) {
		case C.PURPOSE_ORDER:
			// Uprava poctu polozky v kosiku
			addButton.setVisibility(View.GONE);
			changeButton.setVisibility(View.VISIBLE);
			removeButton.setVisibility(View.VISIBLE);
			toastChanged = Toast.makeText(this, "Počet upraven", Toast.LENGTH_SHORT);
			break;
		case C.PURPOSE_READONLY:
			// Pouze zobrazeni detailu bez moznosti pridani
			addButton.setVisibility(View.GONE);
			findViewById(R.id.item_count).setVisibility(View.GONE);
			findViewById(R.id.item_detail_number_picker).setVisibility(View.GONE);
			break;
		case C.PURPOSE_CUSTOMERS:
		default:
			toastChanged = Toast.makeText(this, "Položka přidána", Toast.LENGTH_SHORT);
			break;
		}

		name.setText(item.name);
		priceText.setText(PriceHelper.formatPrice(item.price) + getString(R.string.item_currency));
		publicPriceText.setText(PriceHelper.formatPrice(item.publicPrice) + getString(R.string.item_currency));
		priceCategoryText.setText(item.priceGroup);
		catalogIdText.setText("" + item.catalogId);
		noteTextView.setText(item.notes);

		// Runs before the text watcher is attached, so this first write does not go through it;
		// count already holds the same value.
		setCount(count);

		numberText.setOnEditorActionListener(this);

		// Keeps count in step with typed text. Text that does not parse as an int leaves count at
		// its previous value, e.g. clearing the field after 5 still leaves count at 5.
		numberText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				try {
					ItemDetailActivity.this.count = Integer.parseInt(s.toString());
				} catch (NumberFormatException e) {
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		ImageButton subBtn = (ImageButton) this.findViewById(R.id.item_detail_button_sub);
		subBtn.setOnClickListener(this);
		ImageButton addBtn = (ImageButton) this.findViewById(R.id.item_detail_button_add);
		addBtn.setOnClickListener(this);

		addButton.setOnClickListener(this);
		changeButton.setOnClickListener(this);
		removeButton.setOnClickListener(this);
	}

	/**
	 * Writes the number into the field and moves the cursor to its end, e.g. 12 puts the selection
	 * at 2; once the watcher is attached, this also reparses the text back into count.
	 */
	private void setCount(int count) {
		String countStr = count + "";
		numberText.setText(countStr);
		numberText.setSelection(countStr.length());
	}

	@Override
	public void onClick(View view) {
		ElvafenManager manager = ElvafenManager.getInstance();
		switch (view.getId()) {
		case R.id.item_detail_button_add:
			// No upper bound; each tap raises count by one.
			this.count++;
			this.setCount(count);
			break;
		case R.id.item_detail_button_sub:
			// Minus stops at 1, so the buttons alone never reach 0; only typing can bring count
			// below 1.
			if (this.count > 1)
				this.count--;
			else {
				break;
			}
			this.setCount(this.count);
			break;
		case R.id.item_add_button:
			// The empty-text check covers a cleared field, where count still holds its last parsed
			// value; count >= 1 rejects a typed 0 or a negative. When either check fails nothing
			// happens and the screen stays open.
			if (!numberText.getText().toString().trim().equals("") && this.count >= 1) {
				manager.getOrdersHelper().addCartItem(item.id, this.count);
				// Cancelling first hides any copy still showing from an earlier tap before the
				// toast is shown again.
				toastChanged.cancel();
				toastChanged.show();
				ElvafenActivity.hideKeyboard(numberText);
				finish();
			}
			break;
		case R.id.item_change_button:
			// A count of 0 or less turns the change into a removal, e.g. typing 0 and pressing
			// change removes the line and shows the removal toast, and the changed toast below is
			// still shown after it.
			if (count > 0) {
				manager.getOrdersHelper().changeCountCartItem(item.id, count);
			} else {
				manager.getOrdersHelper().removeCartItem(item.id);
				Toast.makeText(this, "Položka odstraněna", Toast.LENGTH_SHORT).show();
			}
			toastChanged.cancel();
			toastChanged.show();
			finish();
			break;
		case R.id.item_remove_item:
			// Removes the whole cart line, whatever the count.
			manager.getOrdersHelper().removeCartItem(item.id);
			Toast.makeText(this, "Položka odstraněna", Toast.LENGTH_SHORT).show();
			finish();
			break;
		}
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		// Returning false for the count field leaves its IME action to default handling; an action
		// from any other view is reported as consumed.
		if (view.getId() == R.id.item_numer_add) {
			return false;
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // What the menu callback reports; it becomes false only when there is no cart order to
        // open.
        boolean ret = true;
		switch (item.getItemId()) {
		case ID_MENU_BACK:
			this.finish();
			break;
		case ID_MENU_ORDER: {
			// With no cart order nothing starts; otherwise the order's dbId goes to the order
			// detail screen as EXTRA_ORDER_ID.
			Order order = ElvafenManager.getInstance().getOrdersHelper().fetchCartOrder();
			if (order == null) {
				ret = false;
				break;
			}
			Intent intent = new Intent(this, OrderDetailActivity.class);
			intent.putExtra("EXTRA_ORDER_ID", order.dbId);
			startActivity(intent);
			break;
		}
        default:
            // Any other menu id goes to QuitableActivity.
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }
}
