/*
 * Confirmation screen shown after an update. Its continue button hides itself, returns
 * C.UPDATES_ASSET as the result code to the activity that started it, and closes the screen.
 */
package cz.elvafen.mobile;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

public class UpdateSuccessActivity extends FragmentActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.update_success);

        ImageButton button_continue = (ImageButton) findViewById(R.id.button_continue);
        button_continue.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.button_continue:

            // Hidden before finishing, so the button cannot be tapped again while the screen
            // closes.
            v.setVisibility(View.INVISIBLE);

            setResult(C.UPDATES_ASSET);
            this.finish();
            break;
        }

    }
}
