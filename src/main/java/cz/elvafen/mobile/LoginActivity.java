/*
 * Shows the login screen, sends username and password to the API in a background AsyncTask, and
 * routes the returned status code. A button click or the password field's editor action calls
 * loginProceed, which shows a blocking progress dialog and runs LoginOperation. Its onPostExecute
 * saves or clears the remembered data according to the checkbox, dismisses the dialog and hands
 * the code to loginStatus. On success, or on an error while offline when a stored user JSON
 * parses, startApp opens either the update screen or the tab screen, depending on how long ago the
 * last launch was, and finishes this activity.
 */
package cz.elvafen.mobile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import cz.elvafen.mobile.utils.AnalyticsUtils;

import net.zenvetra.lib.Notifications;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends FragmentActivity implements
        View.OnClickListener, View.OnFocusChangeListener, TextView.OnEditorActionListener {
    private ImageButton login_btn;
    private EditText login_txt;
    private EditText passw_txt;
	private SharedPreferences.Editor settings_editor;
	private ProgressDialog login_progress_dialog = null;
	private SharedPreferences settings;
	private ElvafenManager elvafenManager;
	private Boolean autoLoginEnabled = true;
	private CheckBox cb;
 
	@Override 
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login);
        elvafenManager = ElvafenManager.getInstance();
        
       
        login_btn = (ImageButton) findViewById(R.id.login_button);
        login_btn.setOnClickListener(this);

        login_txt = (EditText) findViewById(R.id.login_username);
        passw_txt = (EditText) findViewById(R.id.login_password);
        
        login_txt.setOnFocusChangeListener(this);
        passw_txt.setOnFocusChangeListener(this);
        
        passw_txt.setOnEditorActionListener(this);
        
        cb = (CheckBox) findViewById(R.id.login_remember);
		
		settings = PreferenceManager.getDefaultSharedPreferences(this);
    }
	
	private long getLastLogin() {
		return settings.getLong("lastLogin", 0);
	}
	
	private void setLastLogin() {
		settings.edit().putLong("lastLogin", System.currentTimeMillis()).commit();
	}
	
	public void onClick(View v) {
		switch(v.getId()) {
	    	case R.id.login_button:
			// The password field case is reached through onEditorAction, which passes that field
			// as the view.
			case R.id.login_password: {
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
				loginProceed(login_txt.getText().toString(), passw_txt.getText().toString(), "false");
			} break;
	    }
	}
	
	public void onFocusChange(View v, boolean hasFocus) {
		if(hasFocus){
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(v, 0); 
		} else {
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0); 
		}
	}
	
	protected void loginStatus(int status) {
		// The timestamp is written for every result, failures included.
		setLastLogin();
		
		switch(status) {
		case C.LOGIN_ERROR:
			// An error while connected only shows a toast. Without a connection the app tries an
			// offline login from the saved user JSON.
			if (API.isConnected(getApplicationContext())) {
				Notifications.showToast(this, "Při přihlašování nastala chyba, opakujte prosím akci", 2000);
				
			} else {
				/*
				 * Offlinový přístup k datům
				 */
				Notifications.showToast(this, "Pracujete v režimu offline.", 2000);
				Log.d("API.login", "triggering offline login");
				/*
				 * obnoviní nastavení z posledního přihlášení
				 */
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
				try {
					// If no user JSON was saved, the default empty text fails to parse. The
					// JSONException is printed and the activity stays on the login screen after
					// the offline toast.
					API.loggedUser = new User(new JSONObject(sp.getString("json", "")));
					startApp();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		case C.LOGIN_BAD: 
			Notifications.showToast(this, "Špatné přihlašovací údaje", 2000); 
			break;
		case C.LOGIN_NO_SD: 
			Notifications.showToast(this, "Není připojena SD karta.", 2000); 
			break; 
				
		case C.LOGIN_EMPTY: 
			Notifications.showToast(this, "Nevyplnili jste všechna pole", 2000); break;
		case C.LOGIN_OK: 
				startApp();
			break;
			
		// Any code not listed above closes the activity.
		default: finish(); break;
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Routes the keyboard action to the click handler so both paths log in the same way.
		// Returning true consumes the action.
		onClick(v);// převrací view na clickListenerem
		return true;
	}

	private void saveCredentials(String username, String passwd) {
		settings_editor = settings.edit();
		/*
		 *  ukládání údajů do SharedPreferences
		 *  uložení příznáku Remember
		 */
		settings_editor.putBoolean(C.LOGIN_PREFERENCES_KEY_REMEMBER, true);
		/*
		 *  ukládání jména
		 */
		settings_editor.putString(C.LOGIN_PREFERENCES_KEY_USERNAME, username);
		/*
		 *  heslo se neukládá, další start používá uloženého uživatele (json)
		 */
		settings_editor.remove(C.LOGIN_PREFERENCES_KEY_PASSWORD);
		
		if(API.loggedUser != null) {
			// The stored user JSON is what makes the offline branch of loginStatus possible on a
			// later start. It is written only when the login call has set a user.
			settings_editor.putString("json", API.loggedUser.getJsonObject().toString());
		}
		settings_editor.commit();
	}
	
	private void removeCredentials() {
		settings_editor = settings.edit();
		
		/*
		 * odmazání příznaku Remeber
		 */
		settings_editor.putBoolean(C.LOGIN_PREFERENCES_KEY_REMEMBER, false);
		/*
		 *  odmazání hesla
		 */
		settings_editor.remove(C.LOGIN_PREFERENCES_KEY_PASSWORD);
		/*
		 *  odmazání jména
		 */
		settings_editor.remove(C.LOGIN_PREFERENCES_KEY_USERNAME);

		// Removing the stored user also rules out offline login until the next remembered login.
		settings_editor.remove("json");
		
		settings_editor.commit();
	}
	
	private void loginProceed(String login, String pass, String autologin) {
		AnalyticsUtils.trackLogin(login);
		// Indeterminate and not cancelable, so the user cannot start a second login while one
		// runs.
		login_progress_dialog = ProgressDialog.show(this, "Přihlašování", "Probíhá přihlašování", true, false);
		
		new LoginOperation().execute(new String[] {login, pass, autologin});
	}
	
	private void startApp() {
		SharedPreferences sp = getSharedPreferences("global", Context.MODE_PRIVATE);
		long now = System.currentTimeMillis();

		// Startup
		long last = sp.getLong("lastLaunched", 0);
		boolean installed = sp.getBoolean("installed", false); // First app start ever
		// 24 * 3600 * 1000 is 86,400,000 ms, which fits in an int. Updates are skipped only if the
		// installed flag is set and the last launch was within a day. For example, a launch 10
		// hours ago skips, and one 30 hours ago updates.
		if (installed && (now - last <= 24 * 3600 * 1000)) {
			// no updates needed
			Log.i("ElvafenActivity", "Skipping updates");
			startTabActivity();
			finish();
		} else {
			startUpdateCollectionActivity();
			// lastLaunched is written only on the update branch, so the one-day window counts from
			// the last update run, not the last login.
			sp.edit().putLong("lastLaunched", now).commit();
			// Both branches finish this activity so Back does not return to the login screen.
			finish();
		}
	}

	private class LoginOperation extends AsyncTask<String, Integer, Integer> {
		private String psw;
		private String usr;
		@Override
		protected Integer doInBackground(String... params) {
			// Keeps the credentials for onPostExecute, which runs on the UI thread after the login
			// call returns.
			psw = params[1];
			usr = params[0];
			return elvafenManager.api.login(params[0], params[1]);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			// The checkbox is applied whatever the login result was.
			if(cb.isChecked()) {
				saveCredentials(usr, psw);
			} else {
				removeCredentials();
			}
			
			// The dialog is dismissed before loginStatus, because that method may finish the
			// activity.
			login_progress_dialog.dismiss();
			loginStatus(result);
		}
	}

	private void startUpdateCollectionActivity() {
		Intent intent = new Intent(LoginActivity.this, UpdateCollectionsActivity.class);
		startActivity(intent);
	}

	private void startTabActivity() {
		Intent intent = new Intent(LoginActivity.this, ViewPagerActivity.class);
		startActivity(intent);
	}
}
