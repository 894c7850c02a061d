/*
 * Base activity that reports activity transitions to the application object and applies a stored
 * locale. Each onPause starts the application's transition timer and each onResume stops it.
 * attachBaseContext wraps the context with the culture name read from shared preferences, so
 * resources resolve in that locale from creation onward.
 */
package k2m.koli;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import k2m.koli.utils.LocaleContextWrapper;
import k2m.koli.utils.SharedPreferencesUtils;

/**
 * Class that allow to catch application background (when Activity goes to inactive)
 */
public class BaseFragmentActivity extends FragmentActivity {
	@Override
	protected void onResume() {
		super.onResume();
		SMSValetApplication application = ((SMSValetApplication) getApplication());
		boolean wasInBackground = application.wasInBackground;
		application.stopActivityTransitionTimer();
	}

	@Override
	protected void onPause() {
		super.onPause();
		SMSValetApplication application = ((SMSValetApplication) getApplication());
		application.startActivityTransitionTimer();
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		String cultureName = SharedPreferencesUtils.readCultureName(newBase);
		super.attachBaseContext(LocaleContextWrapper.Companion.wrap(newBase, cultureName));
	}
}
