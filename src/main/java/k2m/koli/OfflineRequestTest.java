/*
 * Test screen that reads a car count from a text field and runs CarTest's offline test with it
 * when OK is tapped; close() hides the keyboard and finishes.
 */
package k2m.koli;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import k2m.koli.utils.CarTest;
import k2m.koli.utils.Config;
import k2m.koli.utils.Utils;

public class OfflineRequestTest extends MainFragmentActivity {

	private Button btOk;
	private EditText etCarsCount;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setTheme(Config.getThemeDialog());

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.offline_request_test);
		// Smartphones are locked to portrait, except on API level O, where the lock is not
		// requested.
		if (MainScreenActivity.smartphone && Build.VERSION.SDK_INT != Build.VERSION_CODES.O)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		TextView textView = (TextView) findViewById(R.id.header);
		textView.setText("Offline request test");
		Utils.textViewGradient(textView);
		
		// The count field reuses the etLastNameParker view id from the shared layout.
		etCarsCount = (EditText) findViewById(R.id.etLastNameParker);
		
		btOk = (Button) findViewById(R.id.buttonRight);
		btOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The test runs only for non-empty, digits-only input; anything else is ignored
                // without feedback.
                if (etCarsCount.getText().length() > 0 && TextUtils.isDigitsOnly(etCarsCount.getText().toString()))
                    CarTest.INSTANCE.offlineTest(OfflineRequestTest.this, Integer.parseInt(etCarsCount.getText().toString()));
            }
        });

	}

	/**
	 * Hides the soft keyboard before finishing, so it does not stay open over the screen
	 * underneath.
	 */
	public void close(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etCarsCount.getWindowToken(), 0);		
		OfflineRequestTest.this.finish();
	}
}
