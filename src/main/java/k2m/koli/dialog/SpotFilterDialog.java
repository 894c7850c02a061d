/*
 * Asks for a spot in a dialog-styled screen and returns the entered text to the caller. Input is
 * upper-cased as it is typed, and Done is enabled only while the field holds text. Done returns
 * RESULT_OK with the text under "SPOT_FILTER_EXTRA". Tapping the avatar returns RESULT_CANCELED.
 * The back key is swallowed, so those two taps are the only ways out.
 */
package k2m.koli.dialog;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import k2m.koli.MainFragmentActivity;
import k2m.koli.R;
import k2m.koli.utils.Config;
import k2m.koli.utils.Utils;

public class SpotFilterDialog extends MainFragmentActivity {

    Button btDone;
    EditText etSpot;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Set before super.onCreate so the dialog theme is in place before the window and layout
        // are built.
        setTheme(Config.getThemeDialog());
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.spot_filter_dialog);

        ((TextView) findViewById(R.id.tvSpotFilterTitle)).setText(getString(R.string.spot_filter_title));

        if (Config.getTheme() == R.style.Theme_Dark) {
            TextView tvTitle = findViewById(R.id.tvSpotFilterTitle);
            Utils.textViewGradient(tvTitle);
        }

        findViewById(R.id.ivAvatar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        etSpot = findViewById(R.id.et_spot);
        // AllCaps upper-cases each character as it is entered, so "a12" is stored as "A12".
        etSpot.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
        etSpot.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Toggles on every edit. For example, deleting the last character turns Done off.
                btDone.setEnabled(s.length() > 0);
            }
        });
        btDone = findViewById(R.id.btDone);
        if (savedInstanceState == null) {
            // A fresh launch starts with an empty field, so Done starts disabled.
            btDone.setEnabled(false);
        }
        btDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("SPOT_FILTER_EXTRA", etSpot.getText().toString());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back press, so the default finish never runs.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the size is reapplied after a rotation. Portrait spans the full
        // width, while landscape uses a 500 dp width converted to pixels; height always wraps the
        // content.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        } else {
            getWindow().setLayout(Utils.convertDpToPixel(500, this), WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

}
