/*
 * Builds a yes/no dialog that asks whether to quit. "Yes" finishes the given context as an
 * Activity and then logs out through the shared manager's API. "No" only closes the dialog.
 */
package cz.elvafen.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class QuitConfirm extends AlertDialog.Builder {

	public QuitConfirm(final Context context) {
		super(context);
		
		setMessage("Ukončit aplikaci?");
		setIcon(android.R.drawable.ic_dialog_alert);
		// The context passed to the constructor must be an Activity, or the cast inside this
		// listener throws ClassCastException when the button is clicked; the activity is finished
		// before the logout call runs.
		setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				((Activity)context).finish();
				//logout from API
				ElvafenManager.getInstance().api.logout();				
			}
		})
		.setNegativeButton(android.R.string.no, null);
		
	}
	
	protected void saveData() {
	}
	
	
}
