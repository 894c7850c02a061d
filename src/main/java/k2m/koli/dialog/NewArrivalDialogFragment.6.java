package k2m.koli.dialog;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import k2m.koli.CompanyData;
import k2m.koli.KeyboardNumpad;
import k2m.koli.KeyboardQwerty;
import k2m.koli.MainScreenActivity;
import k2m.koli.R;
import k2m.koli.components.AdditionalFieldsFieldsHelper;
import k2m.koli.components.AdditionalServicesFieldsHelper;
import k2m.koli.components.HotelFieldsHelper;
import k2m.koli.components.NoSelectionEditText;
import k2m.koli.components.PaymentsArrivalHelper;
import k2m.koli.components.UniversalFieldsHelper;
import k2m.koli.model.ArrivalOrderItem;
import k2m.koli.model.ModelEmployee;
import k2m.koli.model.enums.ArrivalOrderViewItemType;
import k2m.koli.model.enums.VirtualCarMode;
import k2m.koli.task.AddCarDamage;
import k2m.koli.task.CarRepark;
import k2m.koli.task.GetCarDamage;
import pl.selvario.model.ModelPendingBags;

public class NewArrivalDialogFragment extends DialogFragment implements CountryCodeDialogFragment.CountryCodeCallback,
        KeyboardQwerty.KeyboardQwertyCallback, KeyboardNumpad.KeyboardNumpadCallback, CarRepark.CarReparkCallback,
        AddCarDamage.AddCarDamageCallback, GetCarDamage.GetCarDamageCallback,
        MissingVipStickerInfoDialog.MissingVipStickerInfoDialogCallback, UniversalFieldsHelper.PhoneValidCallback,
        HotelReminderDialogFragment.HotelReminderDialogCallback, UniversalFieldsHelper.PricingSelectedCallback,
        UniversalFieldsHelper.PlateSearchCallback {

    /**
     * Static fields are shared by every instance of this dialog.
     */
    public static View focusEditText = null;
    public static ModelPendingBags pendingBags = null;
    private View view;
    HotelFieldsHelper hotelFieldsHelper;
    private UniversalFieldsHelper universalFieldsHelper;
    private AdditionalFieldsFieldsHelper additionalFieldsFieldsHelper;
    private AdditionalServicesFieldsHelper additionalServicesFieldsHelper;
    private PaymentsArrivalHelper paymentsArrivalHelper;
    private ImageView btVirtualCarOn;
    private ImageView btVirtualCarOff;

    public VirtualCarMode virtualCarMode = null;
    // 0 - new arrival, 1 - edit, 2 - recheck
    public int type = 0;
    private long empId = -1;


    public void fillPendingBagsData() {
        if (pendingBags == null)
            return;
        // Only a new arrival copies the client contact fields. Edit and recheck keep their values.
        if (type == 0) {
            universalFieldsHelper.setPhoneValue(pendingBags.getClientPhoneNumber(), true);
            universalFieldsHelper.setLastNameFieldValue(pendingBags.getClientLastName());
            universalFieldsHelper.setFirstNameFieldValue(pendingBags.getClientFirstName());
        }
        ModelEmployee employee = CompanyData.getEmployeeById(empId);
        // Passes null when no employee is found for empId.
        universalFieldsHelper.setCheckInDriverFieldValue(employee != null ? employee.name : null);
    }


    public void enableVirtualCarMode() {
        // The mode is set before the shared update because setHeaderText reads it.
        virtualCarMode = VirtualCarMode.ENABLED_ON;
        btVirtualCarOn.setVisibility(View.VISIBLE);
        btVirtualCarOff.setVisibility(View.GONE);
        setVirtualCarModeEnabled(true);
    }

    public void disableVirtualCarMode() {
        virtualCarMode = VirtualCarMode.ENABLED_OFF;
        btVirtualCarOn.setVisibility(View.GONE);
        btVirtualCarOff.setVisibility(View.VISIBLE);
        setVirtualCarModeEnabled(false);
    }

    private void setVirtualCarModeEnabled(boolean value) {
        universalFieldsHelper.enableVirtualCarMode(value);
        additionalFieldsFieldsHelper.setAdditionalFieldsVisible(!value);
        // Only this helper may be absent. The others are used unchecked.
        if (additionalServicesFieldsHelper != null)
            additionalServicesFieldsHelper.setAdditionalServicesVisible(!value);
        paymentsArrivalHelper.setPaymentsVisibility(value ? View.GONE : View.VISIBLE);
        validateForm();
        setHeaderText();
    }


    /**
     * Walks the configured field order, finds the entry for the given type, then focuses the first
     * later entry that resolves. Entries with a null type are skipped. If the type is absent or is
     * last, nothing changes.
     */
    public void setNextFocus(ArrivalOrderViewItemType type) {
        boolean foundCurrentField = false;

        for (ArrivalOrderItem arrivalOrderItem : CompanyData.getArrivalFieldsOrder()) {
            if (foundCurrentField && arrivalOrderItem.getTypeId() != null) {
                switch (arrivalOrderItem.getTypeId()) {
                    case SPOT -> {
                        focusEditText = universalFieldsHelper.isSpotVisible() ? universalFieldsHelper.getEtSpot() : null;
                        // A hidden spot field is skipped, as continue moves on to the next entry.
                        if (focusEditText == null)
                            continue;
                    }
                    case TICKET -> focusEditText = universalFieldsHelper.getEtTicket();
                    case PHONE -> focusEditText = universalFieldsHelper.getEtPhone();
                    case LAST_NAME -> focusEditText = universalFieldsHelper.getEtLastName();
                    case FIRST_NAME -> focusEditText = universalFieldsHelper.getEtFirstName();
                    case HOTEL_TICKET_NUMBER -> {
                        if (hotelFieldsHelper != null)
                            hotelFieldsHelper.setHotelTicketFocus();
                    }
                    // A missing hotel helper or room field gives a null target, so nothing gets
                    // focus.
                    case ROOM_NUMBER -> focusEditText = hotelFieldsHelper == null || hotelFieldsHelper.getEtRoomNumber() == null ? null : hotelFieldsHelper.getEtRoomNumber();
                    case PLATE -> focusEditText = universalFieldsHelper.getEtCarPlate();
                    case MODEL, MAKE, COLOR, FLIGHT_NUMBER, AIRLINE, TOWER, PROMO_CODE, REGULAR_ADDITIONAL_FIELD -> {
                        // This continue advances the outer loop, so an additional field that
                        // cannot take focus passes on to the next entry.
                        if (additionalFieldsFieldsHelper == null || arrivalOrderItem.getCarField() == null || !additionalFieldsFieldsHelper.setFocus(arrivalOrderItem.getCarField()))
                            continue; // Kontynuuj, jeśli focus nie został ustawiony na żadnym polu tego typu
                    }
                    // Other types leave the current focus target unchanged; it may be null
                }

                if (focusEditText != null) {
                    focusEditText.requestFocus();
                    if (MainScreenActivity.smartphone) {
                        // Posting runs the keyboard request after the focus change. The fragment
                        // may be detached by then, so getActivity() is checked again.
                        focusEditText.post(() -> {
                            FragmentActivity activity = getActivity();
                            if (activity != null) {
                                Object inputMethodManagerService = activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (inputMethodManagerService != null)
                                    ((InputMethodManager) inputMethodManagerService).showSoftInput(focusEditText, InputMethodManager.SHOW_IMPLICIT);
                            }
                        });
                    }
                }
                // Any other resolved entry ends the search here, even when it left no focus
                // target.
                return;
            }
            // The flag is set after the check, so the matching entry itself is never a target.
            // Only its first occurrence counts.
            if (arrivalOrderItem.getTypeId() == type)
                foundCurrentField = true;
        }
    }


    public void setHeaderText() {
        String text;
        // Virtual car mode overrides the header for every type.
        if (virtualCarMode == VirtualCarMode.ENABLED_ON) {
            text = getString(R.string.baggage_check);
        } else {
            text = getString(R.string.header_arrival);
            // Any type other than 0, 1 or 2 keeps the arrival header assigned just above.
            text = switch (type) {
                case 0 -> getString(R.string.header_arrival);
                case 1 -> getString(R.string.edit);
                case 2 -> getString(R.string.recheck);
                default -> text;
            };
        }
        ((TextView) view.findViewById(R.id.tvHeader)).setText(text);
    }
}
