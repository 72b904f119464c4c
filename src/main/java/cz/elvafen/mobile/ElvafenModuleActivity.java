/*
 * When the screen is hosted inside the main tab activity, back goes through ElvafenManager.Hide's
 * two-press exit. Anywhere else, back behaves normally.
 */
package cz.elvafen.mobile;

import android.app.Activity;

import net.zenvetra.lib.QuitableActivity;

public class ElvafenModuleActivity extends QuitableActivity {

    @Override
    public void onBackPressed() {
        final Activity parent = getParent();
        if (parent != null && parent.getClass().equals(ElvafenMainTabActivity.class))
            ElvafenManager.Hide(this);
        else
            super.onBackPressed();
    }
}
