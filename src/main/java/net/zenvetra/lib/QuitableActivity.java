/*
 * Base activity that, on creation, builds a quit confirmation dialog and sets up the support
 * action bar with its title and icon. It also passes a long press of Back to
 * ElvafenManager.goHome.
 */
package net.zenvetra.lib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;

import cz.elvafen.mobile.R;
import cz.elvafen.mobile.ElvafenManager;

public class QuitableActivity extends ActionBarActivity{
	 private AlertDialog dialog;

	    @Override
	    public void onCreate(Bundle icicle) {
	        super.onCreate(icicle);

	        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

	        // Not cancelable, so only the buttons close it: yes hands this activity to
	        // ElvafenManager.Quit, and no just cancels the dialog.
	        builder.setMessage(getString(R.string.dialog_quit_message))
	               .setIcon(android.R.drawable.ic_menu_help)
	               .setCancelable(false)
	               .setPositiveButton(getString(R.string.dialog_quit_yes), new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                       ElvafenManager.Quit(QuitableActivity.this);
	                   }
	               })
	               .setNegativeButton(getString(R.string.dialog_quit_no), new DialogInterface.OnClickListener() {
	                   public void onClick(final DialogInterface dialog, final int id) {
	                       dialog.cancel();
	                   }
	               });

	        dialog = builder.create();
	        
	        // Needs a theme that provides an action bar, because the result is used without a null
	        // check.
	        ActionBar ab = getSupportActionBar();
	        ab.setDisplayShowTitleEnabled(true);
	        ab.setIcon(R.drawable.ab_icon);
	        ab.setDisplayShowHomeEnabled(true);

	    }

	    @Override
	    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
	        // Returning true consumes the long press so the normal Back handling does not also
	        // run; other keys go to the superclass.
	        if (keyCode == KeyEvent.KEYCODE_BACK) {
	        	ElvafenManager.goHome(this);
	            return true;
	        }
	        return super.onKeyLongPress(keyCode, event);
	    }
	}
