/*
 * Shows a dialog-style preferences screen that hosts MyPreferenceFragment; the OK icon applies the
 * preferences and closes the screen, and the back key is swallowed. While the screen is resumed,
 * it holds a full wake lock and runs a once-per-second timer. After 30 seconds without interaction
 * recorded by UserInteraction, that timer signals dimHandler, which shows a
 * DimDialogFragmentNoSupport and drops screen brightness to 0.01. onPause stops the timer,
 * dismisses the dim dialog and releases the wake lock. It also starts the application's transition
 * timer, which onResume stops again.
 */
package k2m.koli;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import k2m.koli.dialog.DimDialogFragmentNoSupport;
import k2m.koli.dialog.MyPreferenceFragment;
import k2m.koli.utils.Config;
import k2m.koli.utils.UserInteraction;
import k2m.koli.utils.Utils;

public class ValetPreferences extends PreferenceActivity{
	private static final String TAG = ValetPreferences.class.getSimpleName();
	public static final String SPOT_FILTER_EXTRA = "SPOT_FILTER_EXTRA";

	/**
	 * Static, so the lock and the dim dialog are shared by every instance.
	 */
	private static PowerManager.WakeLock mWakeLock;
	private static DimDialogFragmentNoSupport dimDialog;

	private Timer timer = null;

	/**
	 * Created in onResume on the main thread, so messages from the timer thread run the fragment
	 * and window changes on the UI thread.
	 */
	private static Handler dimHandler;
	private TimerTask t;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(Config.getThemeDialog());

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.preferences_dialog);
		if(Config.getTheme() == R.style.Theme_Dark)
        {
            TextView tvPreferences = (TextView)findViewById(R.id.tvPreferences);
            Utils.textViewGradient(tvPreferences);
        }

        //display the fragment as main content
		getFragmentManager().beginTransaction()
                .replace(R.id.preferences_content, new MyPreferenceFragment())
                .commit();
		
		ImageView ivOK=(ImageView)findViewById(R.id.ivOK); 
		ivOK.setOnClickListener(new View.OnClickListener() {							
			@Override
			public void onClick(View v) {
				MyPreferenceFragment mf=(MyPreferenceFragment)getFragmentManager().findFragmentById(R.id.preferences_content);
				// Preferences are applied from the fragment before the screen closes.
				mf.setPreferences();
                finish();
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resets the interaction time, so the 30-second idle count restarts on each resume.
		UserInteraction.Companion.reset(getWindow());
		if(timer != null)
		{
			try
			{
				this.timer.cancel();
				timer.purge();
				
				this.t.cancel();
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		if(getFragmentManager() != null) {
			// After recreation, an existing dim dialog is found again by its tag.
			dimDialog = (DimDialogFragmentNoSupport) getFragmentManager().findFragmentByTag("dimDialog");
		}

		dimHandler = new Handler() { // handler for commiting fragment
            @Override
            public void handleMessage(Message msg) {
                // A new dialog is made when none exists or the current one is hidden.
                if(dimDialog == null || !dimDialog.isVisible())
                    dimDialog = new DimDialogFragmentNoSupport();
                // Dims the window registered with UserInteraction when one is set; otherwise it
                // dims this activity's own window.
                if(UserInteraction.Companion.getWindow() != null)
                {
					if(!dimDialog.isVisible()) {
						try {
							dimDialog.show(getFragmentManager(), "dimDialog");
						}catch(IllegalStateException e)
						{
							//fragment already present in the manager
						}
					}
                    WindowManager.LayoutParams layoutParams = UserInteraction.Companion.getWindow().getAttributes();
                    // Brightness is written only when it differs, so repeated messages do not
                    // reapply the same attributes.
                    if(layoutParams.screenBrightness != .01f)
                    {
                        layoutParams.screenBrightness = .01f;
                        UserInteraction.Companion.getWindow().setAttributes(layoutParams);
                    }
                }
                else
                {

					if(!dimDialog.isVisible()) {
						try
						{
						dimDialog.show(getFragmentManager(), "dimDialog");

						}catch(IllegalStateException e)
						{
							//fragment already present in the manager
						}
					}


                    WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
                    if(layoutParams.screenBrightness != .01f)
                    {
                        layoutParams.screenBrightness = .01f;
                        ValetPreferences.this.getWindow().setAttributes(layoutParams);
                    }
                }
            }
        };
		timer = new Timer();
		t = new TimerTask()
		{
			@Override
			public void run()
			{
				Thread.currentThread().setName("DimTimer");
				try
				{
					// 30000 ms is the 30-second idle limit.
					if(System.currentTimeMillis() - UserInteraction.Companion.getDate() > 30000)
					{
						// Dimming happens only when no ticket is requested or when offline;
						// otherwise the idle time is reset, so the screen stays bright while a
						// ticket waits.
						if(!CompanyData.isThereRequestedTicket() || TicketsFragment.offline)
						{
							if(dimDialog == null || !dimDialog.isVisible())
							{
								if(Config.IsDimActive)
								{
									// Only the empty message is sent; all UI work happens in
									// dimHandler.
									dimHandler.sendEmptyMessage(0);

								}
							}
						}
						else
						{
							UserInteraction.Companion.reset(getWindow());
						}

					}
					// Timer runs its tasks on one thread, so this sleep also holds back the next
					// fixed-rate run.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};
		// The first check runs immediately, then one runs every 1000 ms.
		timer.scheduleAtFixedRate(t, 0, 1000);

		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// Keeps the screen fully on while resumed; the lock is released in onPause.
		mWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,
                "WakeLock");
        mWakeLock.acquire();

		SMSValetApplication mSMSValetApplication=((SMSValetApplication)this.getApplication());
        boolean b = mSMSValetApplication.wasInBackground;
        mSMSValetApplication.stopActivityTransitionTimer();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		


		if(timer != null)
		{
			timer.cancel();
			timer=null;
		}		
		if(dimDialog != null && dimDialog.isVisible())
		{
			try {
				dimDialog.dismissAllowingStateLoss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			dimDialog=null;
		}
		if(mWakeLock != null)
        {
            // Return the power manager instance from the Activity's Context
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

            // A short one-second lock lights the screen while the long-held lock is let go.
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "wakeLock");

            // Acquire the wake lock for just long enough to light up the screen,
            // then release the long-held one
            wakeLock.acquire(1000);
            if(mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
		
		((SMSValetApplication)this.getApplication()).startActivityTransitionTimer();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed, so only the OK icon closes the screen.
		if(keyCode == KeyEvent.KEYCODE_BACK)
	    {
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}	
}
