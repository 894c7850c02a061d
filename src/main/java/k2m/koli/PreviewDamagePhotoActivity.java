/*
 * Shows one damage photo full screen and lets the user delete it. A photo with id 0 has not been
 * uploaded, so it is loaded from its local file and deleted only locally; any other photo is
 * loaded from its server URL and removed through a RemoveDamageImage task. Both delete paths
 * finish the activity with RESULT_OK and return the photo under KEY_EXTRA_PHOTO. The running task
 * is kept across configuration changes as the non-configuration instance, and onCreate re-binds it
 * to the new activity through updateCallback.
 */
package k2m.koli;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.Toast;

import com.androidquery.AQuery;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import k2m.koli.camera.AsyncDeleteFiles;
import k2m.koli.dialog.CustomDialogFragment;
import k2m.koli.task.putcarphoto.RemoveDamageImage;
import k2m.koli.utils.Config;

import pl.selvario.model.ModelCarDamage;
import pl.selvario.model.PhotoData;

public class PreviewDamagePhotoActivity extends MainFragmentActivity implements
		RemoveDamageImage.RemoveDamageImageCallback {
	public static final String TAG = "PreviewDamagePhotoDialog";

	/**
	 * Result extra key under which the caller receives the deleted photo.
	 */
	public static final String KEY_EXTRA_PHOTO = "KEY_EXTRA_PHOTO";

	/**
	 * Read from the launch intent on first creation and from the saved bundle on recreation; both
	 * models are Parcelable so they survive that round trip.
	 */
	private PhotoData photo;
	private ModelCarDamage damage;
	private CustomDialogFragment dialogDelete;
	private CustomDialogFragment progressDelete;

	private static final String KEY_SIS_DAMAGE = "KEY_SIS_DAMAGE";
	private static final String KEY_SIS_PHOTO = "KEY_SIS_PHOTO";

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putParcelable(KEY_SIS_DAMAGE, damage);
		outState.putParcelable(KEY_SIS_PHOTO, photo);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Non-null only after a server delete has been started. It is handed to the next instance of
	 * this activity through onRetainCustomNonConfigurationInstance.
	 */
	private RemoveDamageImage taskDelete;

    @Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Returns the in-flight task, or null if none was started, so a rotated instance can
		// attach to it instead of starting a second request.
		return taskDelete;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A null saved bundle means first creation, so the extras built by
		// PreviewDamagePhotoActivityIntent are the source of the models.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			if (intent != null) {
				damage = PreviewDamagePhotoActivityIntent.getDamage(intent);
				photo = PreviewDamagePhotoActivityIntent.getPhotoData(intent);
			}
		} else {
			photo = savedInstanceState.getParcelable(KEY_SIS_PHOTO);
			damage = savedInstanceState.getParcelable(KEY_SIS_DAMAGE);
		}

		// A task retained from the previous instance is picked up here so its later callbacks
		// reach this activity.
		Object lastConfig = getLastCustomNonConfigurationInstance();
		if (lastConfig != null) {
			taskDelete = (RemoveDamageImage) lastConfig;
		}

		setContentView(R.layout.damage_preview);
		if (taskDelete != null) {
			// Without this re-binding the task would report to the destroyed instance, and this
			// screen would never close or show the error.
			taskDelete.updateCallback(this);
		}
		AQuery aq = new AQuery(this);
		aq.hardwareAccelerated11();
		aq.id(findViewById(R.id.ivClose)).clicked(btCloseListener);
		aq.id(findViewById(R.id.btDelete)).clicked(btDeleteListener);

		// Id 0 marks a photo that exists only on the device, so the image comes from the file
		// path; otherwise Config.getUrl builds the server address.
		if (photo.getId() == 0) {
			File file = new File(photo.getFilePath());
			aq.id(findViewById(R.id.imageView)).progress(findViewById(R.id.progress)).image(file, 0);
		} else {
			aq.id(findViewById(R.id.imageView)).progress(findViewById(R.id.progress)).image(Config.getUrl(photo));
		}
	}

	private View.OnClickListener btCloseListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	private View.OnClickListener btDeleteListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opens a yes/no confirmation dialog whose answers are handled by
			// dialogDeleteCallback.
			dialogDelete = new CustomDialogFragment(3,
					getString(R.string.remove_image), getString(R.string.remove_image_q),
					getString(R.string.yes), getString(R.string.no), dialogDeleteCallback, -1);
			dialogDelete.show(getSupportFragmentManager(), "dialogDelete");
		}
	};

	@Override
	public void onRemoveDamageImagePreExecute() {
		// Kept in a field so the success and error handlers can remove the same fragment later.
		progressDelete = new CustomDialogFragment(4,
				getString(R.string.deleting_photo), getString(R.string.please_wait));
		progressDelete.show(getSupportFragmentManager(), "CustomDialogFragment");
	}

	@Override
	public void onRemoveDamageImageSuccess() {
		// The null check is needed because progressDelete is set only by
		// onRemoveDamageImagePreExecute on this instance.
		if (progressDelete != null) {
			getSupportFragmentManager().popBackStack();
			getSupportFragmentManager().beginTransaction().remove(progressDelete).commit();
		}

		setResultAndFinish();
	}

	/**
	 * Used by both delete paths, so the caller gets the same result whether the photo was local or
	 * on the server.
	 */
	private void setResultAndFinish() {
		Intent intent = new Intent();
		intent.putExtra(KEY_EXTRA_PHOTO, photo);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onRemoveDamageImageServerError(int errorCode) {
		// On a server error the dialog is removed but the activity stays open, so the user can try
		// the delete again.
		if (progressDelete != null) {
			getSupportFragmentManager().popBackStack();
			getSupportFragmentManager().beginTransaction().remove(progressDelete).commit();
		}
        Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
	}

	private CustomDialogFragment.CustomDialogFragmentCallback dialogDeleteCallback = new CustomDialogFragment.CustomDialogFragmentCallback() {

		@Override
		public void onYesClicked() {
			if (dialogDelete != null) {
				getSupportFragmentManager().popBackStack();
				getSupportFragmentManager().beginTransaction().remove(dialogDelete).commit();
			}
			// photos not yet on the server are only deleted locally
			if (photo.getId() == 0) {
				String filePath = photo.getFilePath();
				List<String> filesList = Arrays.asList(filePath);
				// The file deletion runs asynchronously, and the activity finishes right away
				// without waiting for it.
				new AsyncDeleteFiles(filesList, PreviewDamagePhotoActivity.this).execute();
				setResultAndFinish();
			} else {
				// The task is stored before execute so onRetainCustomNonConfigurationInstance can
				// return it if the screen rotates mid-request. It needs both the photo's server id
				// and the damage id.
				taskDelete = new RemoveDamageImage(photo.getId(), damage.getId(),
						PreviewDamagePhotoActivity.this);
				taskDelete.execute();
			}
		}

		@Override
		public void onNoClicked() {
			if (dialogDelete != null) {
				getSupportFragmentManager().popBackStack();
				getSupportFragmentManager().beginTransaction().remove(dialogDelete).commit();
			}
		}

		// Closing the dialog or pressing its third button has no effect here.
		@Override
		public void onClose() {
		}

        @Override
        public void on3rdClicked() {

        }
    };

	/**
	 * An Intent that packs the damage and the photo under private keys. Its static getters read
	 * those extras back from any Intent, returning null when an extra is absent.
	 */
	public static class PreviewDamagePhotoActivityIntent extends Intent {
		private final static String KEY_EXTRA_PHOTO_DATA = "KEY_EXTRA_PHOTO_DATA";
		private final static String KEY_EXTRA_DAMAGE = "KEY_EXTRA_DAMAGE";

		public PreviewDamagePhotoActivityIntent(Context context, ModelCarDamage modelCarDamage,
				PhotoData photoData) {
			super(context, PreviewDamagePhotoActivity.class);
			putExtra(KEY_EXTRA_DAMAGE, modelCarDamage);
			putExtra(KEY_EXTRA_PHOTO_DATA, photoData);
		}

		public static PhotoData getPhotoData(Intent intent) {
			Parcelable photoData = intent.getParcelableExtra(KEY_EXTRA_PHOTO_DATA);
			if (photoData != null)
				return (PhotoData) photoData;
			else
				return null;
		}

		public static ModelCarDamage getDamage(Intent intent) {
			Parcelable damage = intent.getParcelableExtra(KEY_EXTRA_DAMAGE);
			if (damage != null)
				return (ModelCarDamage) damage;
			else
				return null;
		}
	}
}
