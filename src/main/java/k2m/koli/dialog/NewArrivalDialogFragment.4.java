package k2m.koli.dialog;
import android.app.Dialog;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import java.util.ArrayList;
import java.util.List;
import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.KeyboardNumpad;
import k2m.koli.KeyboardQwerty;
import k2m.koli.R;
import k2m.koli.SearchByPhoneActivity;
import k2m.koli.SearchByPlateActivity;
import k2m.koli.components.UniversalFieldsHelper;
import k2m.koli.model.ModelKeyChain;
import k2m.koli.model.ModelPaymentParameter;
import k2m.koli.model.enums.VirtualCarMode;
import k2m.koli.task.AddCarDamage;
import k2m.koli.task.CarRepark;
import k2m.koli.task.GetCarDamage;
import k2m.koli.utils.Config;
import k2m.koli.utils.DamageUtils;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.SharedPreferencesUtils;
import k2m.koli.utils.SpeedCheckManager;

import pl.selvario.model.ModelNfcCar;
import pl.selvario.model.ModelPendingBags;
import pl.selvario.speedcheck.methods.SearchByPhoneResponse;
import pl.selvario.speedcheck.methods.SearchByPlateResponse;
import pl.selvario.speedcheck.model.ModelCarDamage;
import pl.selvario.speedcheck.model.ModelPhone;
import pl.selvario.speedcheck.model.ModelPhoneCar;

/**
 * Dialog for a new arrival check-in. It receives events from the keyboards, country code picker,
 * repark and damage tasks, and from UniversalFieldsHelper. Much of its state is static and shared
 * between instances.
 */
public class NewArrivalDialogFragment extends DialogFragment implements CountryCodeDialogFragment.CountryCodeCallback,
        KeyboardQwerty.KeyboardQwertyCallback, KeyboardNumpad.KeyboardNumpadCallback,
        CarRepark.CarReparkCallback, AddCarDamage.AddCarDamageCallback, GetCarDamage.GetCarDamageCallback,
        MissingVipStickerInfoDialog.MissingVipStickerInfoDialogCallback, UniversalFieldsHelper.PhoneValidCallback,
        HotelReminderDialogFragment.HotelReminderDialogCallback, UniversalFieldsHelper.PricingSelectedCallback,
        UniversalFieldsHelper.PlateSearchCallback {


    /**
     * Static, so the value is shared by every instance; each constructor sets it again.
     */
    private static boolean isFromKeyChain = false; //wskazuje czy dane pochodza z breloka

    /**
     * Static and reset by every constructor: 3 when an NFC tag, key chain or sticker is the
     * source, 2 for a tezCard code, otherwise 1.
     */
    public static int MODE = 1;

    public int type = 0;
    public int startType = 0;

    private long empId = -1L; //ID pracownika

    /**
     * Static like the lists below, so every constructor resets it to avoid carrying over the
     * previous dialog's state.
     */
    public static int swipedAmount = 0;

    public static ArrayList<ModelPaymentParameter> carPaymentList = new ArrayList<ModelPaymentParameter>();

    private static ArrayList<pl.selvario.model.ModelCarDamage> helpListDamages = new ArrayList<pl.selvario.model.ModelCarDamage>();

    private ModelKeyChain keyChain;
    private String carID;
    private String keyTag;
    private String tezCard;
    private long vipCardNumber = 0; //numer karty VIP-a

    private boolean openBaggageActivity = false;

    public static ModelPendingBags pendingBags;
    public static CarData carData = null;

    private ModelNfcCar nfcCar;
    private boolean checkInFromKeyChain = false;

    private boolean checkInFromSticker = false;

    public VirtualCarMode virtualCarMode = null;

    private boolean reparkCheck;

    private long start;
    public long androidGUID = -1;

    private ArrayList<pl.selvario.model.ModelCarDamage> listDamages = new ArrayList<pl.selvario.model.ModelCarDamage>();
    /**
     * Null until a damages result for the current speedCheckId arrives.
     */
    private ArrayList<ModelCarDamage> speedCheckDamages = null; // nieprzetworzone szkody (bez przekształcenia w LB DMG)
    private boolean isDamagesConfirmed = false;

    private NfcAdapter nfcAdapter;

    private Button btDone;

    private ModelNfcCar nfcCarServer;

    private SpeedCheckDamagesDialogFragment speedCheckDamagesDialog;

    private String speedCheckId;

    private UniversalFieldsHelper universalFieldsHelper;

    /**
     * Used by the framework to re-create the fragment; only default field values apply then.
     */
    public NewArrivalDialogFragment() {
    }

    public NewArrivalDialogFragment(int pUnused) {
        type = 0;
        startType = 0;
        // Prefixing "0" leaves the digits unchanged, e.g. "123" becomes "0123" and parses to 123;
        // a non-numeric id throws NumberFormatException.
        if (!CompanyData.isAskForCheckInDriver()) empId = Long.parseLong("0" + CompanyData.getEmployeeId());

        MODE = 1;

        helpListDamages = new ArrayList<pl.selvario.model.ModelCarDamage>();
        carPaymentList = new ArrayList<ModelPaymentParameter>();

        isFromKeyChain = false;

        carData = null;
        pendingBags = null;

        swipedAmount = 0;

        start = DateUtils.getCurrentServerTimeMillis();
    }

    public NewArrivalDialogFragment(long pVipCardNumber) {
        type = 0;
        carData = null;
        pendingBags = null;
        startType = 0;
        if (!CompanyData.isAskForCheckInDriver()) empId = Long.parseLong("0" + CompanyData.getEmployeeId());

        vipCardNumber = pVipCardNumber;
        MODE = 1;

        helpListDamages = new ArrayList<pl.selvario.model.ModelCarDamage>();
        carPaymentList = new ArrayList<ModelPaymentParameter>();

        swipedAmount = 0;

        isFromKeyChain = false;
    }

    public NewArrivalDialogFragment(CarData pCarData, ModelPendingBags pPendingBags, long pEmpId) {
        // type and startType always get the same value at construction.
        type = 1;
        startType = 1;
        carData = pCarData;
        pendingBags = pPendingBags;
        carID = pCarData.getId();
        empId = pEmpId;

        MODE = 1;
        // An NFC tag wins over a tezCard code; a car with both gets MODE 3.
        if (pCarData.getNfcTag() > 0) {
            MODE = 3;
        } else {
            if (pCarData.getTezCardAlphaCode() != null && pCarData.getTezCardAlphaCode().length() > 0) {
                MODE = 2; //tezCard
            }
        }

        helpListDamages = new ArrayList<pl.selvario.model.ModelCarDamage>();
        carPaymentList = new ArrayList<ModelPaymentParameter>();
        swipedAmount = 0;

        isFromKeyChain = false;

        start = DateUtils.getCurrentServerTimeMillis();
    }

    public NewArrivalDialogFragment(CarData pCarData, int pType) {
        type = pType;
        startType = pType;
        carData = pCarData;
        pendingBags = null;
        carID = pCarData.getId();
        if (!CompanyData.isAskForCheckInDriver()) empId = Long.parseLong("0" + CompanyData.getEmployeeId());

        MODE = 1;
        if (pCarData.getNfcTag() > 0) {
            MODE = 3;
        } else {
            if (pCarData.getTezCardAlphaCode() != null && pCarData.getTezCardAlphaCode().length() > 0) {
                MODE = 2; //tezCard
            }
        }

        helpListDamages = new ArrayList<pl.selvario.model.ModelCarDamage>();
        carPaymentList = new ArrayList<ModelPaymentParameter>();

        isFromKeyChain = false;

        swipedAmount = 0;

        start = DateUtils.getCurrentServerTimeMillis();
    }

    public NewArrivalDialogFragment(String tezCardAlphaCode) {
        type = 0;
        carData = null;
        pendingBags = null;
        startType = 0;
        if (!CompanyData.isAskForCheckInDriver()) empId = Long.parseLong("0" + CompanyData.getEmployeeId());

        tezCard = tezCardAlphaCode;
        MODE = 2;

        helpListDamages = new ArrayList<pl.selvario.model.ModelCarDamage>();
        carPaymentList = new ArrayList<ModelPaymentParameter>();

        swipedAmount = 0;

        isFromKeyChain = false;
    }

    public NewArrivalDialogFragment(ModelPendingBags pPendingBags, long pEmpId) {
        int pType = 0;
        type = pType;
        startType = pType;
        carData = null;
        pendingBags = pPendingBags;
        empId = pEmpId;
        int pMode = 1;
        MODE = pMode;

        helpListDamages = new ArrayList<pl.selvario.model.ModelCarDamage>();
        carPaymentList = new ArrayList<ModelPaymentParameter>();

        swipedAmount = 0;

        isFromKeyChain = false;

        virtualCarMode = VirtualCarMode.ENABLED_ON;
    }

    public NewArrivalDialogFragment(ModelKeyChain pKeyChain, int pType) {
        // kontruktor z klucza
        type = pType;
        carData = null;
        pendingBags = null;
        startType = pType;
        keyChain = pKeyChain;
        if (!CompanyData.isAskForCheckInDriver()) {
            empId = Long.parseLong("0" + CompanyData.getEmployeeId());
        }
        checkInFromKeyChain = true;

        isFromKeyChain = true;

        MODE = 3;

        helpListDamages = new ArrayList<pl.selvario.model.ModelCarDamage>();
        carPaymentList = new ArrayList<ModelPaymentParameter>();

        swipedAmount = 0;
    }

    public NewArrivalDialogFragment(ModelNfcCar pNfcCar) {
        // kontruktor z karty
        nfcCar = pNfcCar;
        carData = null;
        pendingBags = null;
        type = 0;
        startType = 0;
        checkInFromSticker = true;
        if (!CompanyData.isAskForCheckInDriver()) {
            empId = Long.parseLong("0" + CompanyData.getEmployeeId());
        }

        MODE = 3;

        helpListDamages = new ArrayList<pl.selvario.model.ModelCarDamage>();
        carPaymentList = new ArrayList<ModelPaymentParameter>();

        swipedAmount = 0;

        isFromKeyChain = false;
    }

    public NewArrivalDialogFragment(String pKeyTag, boolean pReparkCheck) {
        // konstruktor z klucza
        type = 0;
        carData = null;
        pendingBags = null;
        startType = 0;
        if (!CompanyData.isAskForCheckInDriver()) empId = Long.parseLong("0" + CompanyData.getEmployeeId());

        keyTag = pKeyTag;
        reparkCheck = pReparkCheck;
        MODE = 1;

        helpListDamages = new ArrayList<pl.selvario.model.ModelCarDamage>();
        carPaymentList = new ArrayList<ModelPaymentParameter>();

        swipedAmount = 0;

        isFromKeyChain = false;
    }

    public NewArrivalDialogFragment(String pNfcTag, VirtualCarMode pVirtualPlate) {
        int pType = 0;
        type = pType;
        carData = null;
        pendingBags = null;
        startType = pType;
        if (!CompanyData.isAskForCheckInDriver()) empId = Long.parseLong("0" + CompanyData.getEmployeeId());

        MODE = 1;

        helpListDamages = new ArrayList<pl.selvario.model.ModelCarDamage>();
        carPaymentList = new ArrayList<ModelPaymentParameter>();

        swipedAmount = 0;

        isFromKeyChain = false;

        // Set before addBaggageByNfcTag runs, so that call already sees the virtual car mode.
        virtualCarMode = pVirtualPlate;

        addBaggageByNfcTag(pNfcTag, true);

        openBaggageActivity = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        CompanyData.setDoNotLogout(true);

        // The theme is set before super.onCreate so it applies to the views created afterwards.
        getActivity().setTheme(Config.getTheme());
        super.onCreate(savedInstanceState);

        nfcAdapter = NfcAdapter.getDefaultAdapter(getActivity());

        if (CompanyData.isSwiperNeeded() && SharedPreferencesUtils.readSwiperTypeEnabled(getActivity()) != null) {
            connectToSwiper();
        }

        // A fresh dialog takes a new GUID from server time, unless it edits an existing car whose
        // GUID is not -1; a re-created dialog reads the GUID back from the bundle so it stays the
        // same.
        if (savedInstanceState == null) {
            if (type == 0 || carData == null) {
                androidGUID = DateUtils.getCurrentServerTimeMillis();
            } else {
                androidGUID = carData.getGuid();
                if (androidGUID == -1) {
                    androidGUID = DateUtils.getCurrentServerTimeMillis();
                }
            }
        } else {
            androidGUID = savedInstanceState.getLong("KEY_SIS_ANDROID_GUID");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Must be requested before the dialog's content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    private final CustomDialogFragment.CustomDialogFragmentCallback phoneNumberDialogCallback = new CustomDialogFragment.CustomDialogFragmentCallback() {

        @Override
        public void onNoClicked() {

        }

        @Override
        public void onYesClicked() {

        }

        @Override
        public void onClose() {

        }

        @Override
        public void on3rdClicked() {

        }

    };

    private SpeedCheckManager.SearchCallback<SearchByPhoneResponse> searchByPhoneCallback = new SpeedCheckManager.SearchCallback<SearchByPhoneResponse>() {
        @Override
        public boolean onSearchSuccess(SearchByPhoneResponse response) {
            // A null or empty result opens nothing; failures are also ignored.
            if (response.getPhones() != null && !response.getPhones().isEmpty()) {
                ArrayList<ModelPhone> phones = new ArrayList<ModelPhone>();
                for (ModelPhone phone : response.getPhones()) {
                    // Each phone is cloned, so clearing cars below does not change the objects in
                    // the response.
                    ModelPhone p = phone.clone();
                    // With ENABLED_ON the cars are dropped, so only entries with a first or last
                    // name survive the filter below.
                    if (virtualCarMode == VirtualCarMode.ENABLED_ON) {
                        p.setCars(null);
                    }
                    boolean carCompliant = false;
                    if (p.getCars() != null) {
                        for (ModelPhoneCar c : p.getCars()) {
                            if (c.getPlate() != null && !c.getPlate().trim().isEmpty()) {
                                carCompliant = true;
                            }
                        }
                    }
                    // A phone is listed only with a non-blank first name, last name or at least
                    // one car with a non-blank plate; the filtered list may still be empty when
                    // the activity opens.
                    if ((p.getFirstName() != null && !p.getFirstName().trim().isEmpty()) || (p.getLastName() != null && !p.getLastName().trim().isEmpty()) || carCompliant) {
                        phones.add(p);
                    }
                }

                Intent intent = SearchByPhoneActivity.Companion.newInstance(getActivity(), phones);
                startActivityForResult(intent, 85);
            }
            return true;
        }

        @Override
        public boolean onSearchFailed(Throwable error) {
            return true;
        }
    };

    private SpeedCheckManager.SearchCallback<SearchByPlateResponse> searchByPlateCallback = new SpeedCheckManager.SearchCallback<SearchByPlateResponse>() {
        @Override
        public boolean onSearchSuccess(SearchByPlateResponse response) {
            Intent intent = SearchByPlateActivity.Companion.newInstance(getActivity(), response.getCars());
            startActivityForResult(intent, 86);
            // Called on success and on failure alike, so the helper always leaves its searching
            // state.
            universalFieldsHelper.notifyPlateSearchFinished();
            return true;
        }

        @Override
        public boolean onSearchFailed(Throwable error) {
            new CustomDialogFragment(5, getString(R.string.problem_occurred), getString(R.string.server_connection_problem)).show(getFragmentManager(), "CustomDialogFragment");
            universalFieldsHelper.notifyPlateSearchFinished();
            return true;
        }
    };

    private SpeedCheckManager.DamagesCallback damagesCallback = new SpeedCheckManager.DamagesCallback() {
        @Override
        public boolean onDamagesLoaded(String speedCheckId, List<ModelCarDamage> damages, boolean photosLoaded) {
            // Previous speed-check damages are cleared before the new result is taken.
            clearSpeedCheckDamages(true);
            // Only a result for the id currently held in speedCheckId is stored, so a late reply
            // for an earlier search leaves speedCheckDamages empty after the clear above.
            if (NewArrivalDialogFragment.this.speedCheckId.equals(speedCheckId)) {
                NewArrivalDialogFragment.this.speedCheckDamages = new ArrayList<ModelCarDamage>();
                NewArrivalDialogFragment.this.speedCheckDamages.addAll(damages);
            }
            // When photos are not loaded, the photos callback is invoked directly so the damages
            // are still converted and merged.
            if (!photosLoaded) {
                NewArrivalDialogFragment.this.damagesPhotosCallback.onDamagesPhotosLoaded();
            }
            return true;
        }

        @Override
        public boolean onDamagesLoadingFailed(Throwable error) {
            clearSpeedCheckDamages();
            if (speedCheckDamagesDialog != null && speedCheckDamagesDialog.isVisible()) {
                speedCheckDamagesDialog.setDamagesLoadingFailed();
            }
            return true;
        }
    };

    private SpeedCheckManager.DamagesPhotosCallback damagesPhotosCallback = new SpeedCheckManager.DamagesPhotosCallback() {
        @Override
        public boolean onDamagesPhotosLoaded() {
            // Recreated if null so the merge below always has a target list.
            if (listDamages == null) {
                listDamages = new ArrayList<pl.selvario.model.ModelCarDamage>();
            }
            // Speed-check damages are merged only when the server NFC car brings no damages of its
            // own, so server damages always take precedence.
            if (NewArrivalDialogFragment.this.nfcCarServer == null || NewArrivalDialogFragment.this.nfcCarServer.getDamages() == null || NewArrivalDialogFragment.this.nfcCarServer.getDamages().isEmpty()) {
                final ArrayList<pl.selvario.model.ModelCarDamage> adapted = convertSpeedCheckDamages();
                listDamages.addAll(DamageUtils.INSTANCE.merge(adapted));
                setDamagesCount();
                // New damages reset the confirmation, so the user has to confirm the list again.
                if (!adapted.isEmpty()) {
                    isDamagesConfirmed = false;
                }
            }
            if (speedCheckDamagesDialog != null) {
                speedCheckDamagesDialog.dismiss();
                // The dialog's own callback decides the next step, showing the damages screen or
                // clicking btDone again; with no callback the reference is just dropped.
                if (speedCheckDamagesDialog.getSpeedCheckDamagesCallback() != null) {
                    speedCheckDamagesDialog.getSpeedCheckDamagesCallback().onDamagesLoaded();
                } else {
                    speedCheckDamagesDialog = null;
                }
            }
            return true;
        }
    };

    private SpeedCheckDamagesDialogFragment.SpeedCheckDamagesCallback speedCheckDamagesLoadingDialogCallback = new SpeedCheckDamagesDialogFragment.SpeedCheckDamagesCallback() {
        @Override
        public void onDamagesReload() {
            // The loading state is shown only while the dialog is visible; the reload is requested
            // regardless.
            if (speedCheckDamagesDialog != null && speedCheckDamagesDialog.isVisible()) {
                speedCheckDamagesDialog.setDamagesLoading();
            }
            SpeedCheckManager.Companion.getInstance().getDamages(speedCheckId);
        }

        @Override
        public void onDamagesLoaded() {
            speedCheckDamagesDialog = null;
            showDamagesActivity();
        }

        @Override
        public void onDamagesLoadingCancel() {
            speedCheckDamagesDialog = null;
            showDamagesActivity();
        }

        @Override
        public void onDismissed() {
            speedCheckDamagesDialog = null;
        }
    };

    /**
     * Same as the callback above, but a finished load repeats the btDone click so the interrupted
     * step continues; a cancel still opens the damages screen.
     */
    private SpeedCheckDamagesDialogFragment.SpeedCheckDamagesCallback checkoutDamagesLoadingDialogCallback = new SpeedCheckDamagesDialogFragment.SpeedCheckDamagesCallback() {
        @Override
        public void onDamagesReload() {
            if (speedCheckDamagesDialog != null && speedCheckDamagesDialog.isVisible()) {
                speedCheckDamagesDialog.setDamagesLoading();
            }
            SpeedCheckManager.Companion.getInstance().getDamages(speedCheckId);
        }

        @Override
        public void onDamagesLoaded() {
            speedCheckDamagesDialog = null;
            btDone.performClick();
        }

        @Override
        public void onDamagesLoadingCancel() {
            speedCheckDamagesDialog = null;
            showDamagesActivity();
        }

        @Override
        public void onDismissed() {
            speedCheckDamagesDialog = null;
        }
    };

}
