package k2m.koli.dialog;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.KeyboardNumpad;
import k2m.koli.KeyboardQwerty;
import k2m.koli.MainScreenActivity;
import k2m.koli.R;
import k2m.koli.components.HotelFieldsHelper;
import k2m.koli.components.UniversalFieldsHelper;
import k2m.koli.model.ArrivalOrderItem;
import k2m.koli.model.ModelPrice;
import k2m.koli.model.enums.ArrivalOrderViewItemType;
import k2m.koli.model.enums.PricingColor;
import k2m.koli.model.enums.VirtualCarMode;
import k2m.koli.task.AddCarDamage;
import k2m.koli.task.CarRepark;
import k2m.koli.task.GetCarDamage;
import k2m.koli.utils.DatabaseHelper;

/**
 * Arrival register/edit dialog. Each check method shows the dialog that explains why the save must
 * stop: roomVerifiedCheck, lastNameHotelCheck and checkIsPricingSelected return false when
 * blocking, and reparkCheck returns true.
 */
public class NewArrivalDialogFragment extends DialogFragment implements CountryCodeDialogFragment.CountryCodeCallback, KeyboardQwerty.KeyboardQwertyCallback, KeyboardNumpad.KeyboardNumpadCallback, CarRepark.CarReparkCallback, AddCarDamage.AddCarDamageCallback, GetCarDamage.GetCarDamageCallback, MissingVipStickerInfoDialog.MissingVipStickerInfoDialogCallback, UniversalFieldsHelper.PhoneValidCallback, HotelReminderDialogFragment.HotelReminderDialogCallback, UniversalFieldsHelper.PricingSelectedCallback, UniversalFieldsHelper.PlateSearchCallback {

    public static CarData carData;

    private String carID;
    private String status;

    public VirtualCarMode virtualCarMode = null;

    public int type = 0;
    public int startType = 0;

    private boolean roomNotVerified;
    private boolean reparkCheck;

    private static CustomDialogFragment ticketAlreadyCheckedInDialog, recheckDialog, phoneNumberDialog;
    /**
     * Every button only closes the phone dialogs; the callback does nothing.
     */
    private final CustomDialogFragment.CustomDialogFragmentCallback phoneNumberDialogCallback = new CustomDialogFragment.CustomDialogFragmentCallback() {

        @Override
        public void onYesClicked() {

        }

        @Override
        public void onNoClicked() {

        }

        @Override
        public void on3rdClicked() {

        }

        @Override
        public void onClose() {

        }
    };


    HotelFieldsHelper hotelFieldsHelper;


    private UniversalFieldsHelper universalFieldsHelper;



    private View view;
    private Button btDone;


    /**
     * Returns true when saving may go on. Returns false after showing the verify-room dialog,
     * whose buttons decide whether the save is retried.
     */
    public boolean roomVerifiedCheck() {

        if (type == 2) {
            return true;
        }
        if (roomNotVerified) {
            return true;
        }

        if (!CompanyData.isOperaEnabled()) {
            return true;
        }

        // A verify-room state of 1 passes without comparing against carData.
        if (hotelFieldsHelper.getVerifyRoomState() == 1) {
            return true;
        }
        // With both guest name and room empty there is nothing to verify.
        if (TextUtils.isEmpty(hotelFieldsHelper.getRoomGuestName()) && TextUtils.isEmpty(hotelFieldsHelper.getRoomNumberValue())) {
            return true;
        }


        // Values are compared case-insensitively with those stored on carData, and both sides
        // empty counts as a match. For example, "smith"/"Smith" with room "12"/"12" passes without
        // the dialog.
        if (carData != null) {
            boolean verifyGuestNameOk = (!TextUtils.isEmpty(hotelFieldsHelper.getRoomGuestName()) && hotelFieldsHelper.getRoomGuestName().equalsIgnoreCase(carData.getHotelGuestName()))
                    || (TextUtils.isEmpty(hotelFieldsHelper.getRoomGuestName()) && TextUtils.isEmpty(carData.getHotelGuestName()));
            boolean verifyRoomOk = (!TextUtils.isEmpty(hotelFieldsHelper.getRoomNumberValue()) && hotelFieldsHelper.getRoomNumberValue().equalsIgnoreCase(carData.getHotelGuestRoomNumber()))
                    || (TextUtils.isEmpty(hotelFieldsHelper.getRoomNumberValue()) && TextUtils.isEmpty(carData.getHotelGuestRoomNumber()));
            if (verifyGuestNameOk && verifyRoomOk) {
                return true;
            }
        }


        CustomDialogFragment dialogVerifyRoom = new CustomDialogFragment(
                3,
                getString(R.string.verify_room),
                getString(R.string.opera_verify_room_error_message_changes),
                getString(R.string.retry),
                getString(R.string.opera_verify_room_save_other_changes),
                new CustomDialogFragment.CustomDialogFragmentCallback() {
            // Retry and close both clear the flag, so the next save checks the room again.
            @Override
            public void onYesClicked() {
                // retry
                roomNotVerified = false;
            }
            @Override
            public void onNoClicked() {
                // save
                roomNotVerified = true;
                // roomNotVerified is set before the click because the click runs this check again.
                // With the flag true, the check returns at the early exit instead of showing this
                // dialog a second time.
                btDone.performClick();
            }
            @Override
            public void on3rdClicked() {

            }

            @Override
            public void onClose() {
                // cancel
                roomNotVerified = false;
            }
        },
                 0);

        dialogVerifyRoom.setSmallMessage(getString(R.string.opera_verify_room_small_message));
        dialogVerifyRoom.show(getChildFragmentManager(), "CustomDialogFragment");

        return false;
    }



    /**
     * Enforced only when startType is 0, type is not 2, the location is a hotel, a LAST_NAME field
     * is configured and virtual mode is not ENABLED_ON. Under those conditions an overnight
     * pricing requires a non-empty last name.
     */
    public boolean lastNameHotelCheck() {
        if (startType != 0) {
            return true;
        }

        if (type == 2) {
            return true;
        }
        if (CompanyData.getLocationType() != CompanyData.LOCATION_TYPE.HOTEL) {
            return true;
        }
        if (CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.LAST_NAME) == null) {
            return true;
        }

        if (virtualCarMode == VirtualCarMode.ENABLED_ON) {
            return true;
        }

        if (universalFieldsHelper.getPricingSelectedPosition() != null) {
            if (CompanyData.isPricingOvernightPricing(universalFieldsHelper.getPricingSelectedPosition().getId())) {
                boolean lastNameFine = true;
                if (universalFieldsHelper.getLastNameFieldValue() == null || universalFieldsHelper.getLastNameFieldValue().length() == 0) {
                    lastNameFine = false;
                }
                if (!lastNameFine) {
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.addToBackStack(null);
                    CustomDialogFragment lastNameIncorrectDialog = new CustomDialogFragment(
                            5,
                            getString(R.string.required_field),
                            getString(R.string.arrival_no_last_name_hotel),
                            null);
                    // The dialog is kept as a retained-instance fragment across configuration
                    // changes.
                    lastNameIncorrectDialog.setRetainInstance(true);
                    // If showing fails, false is still returned, so the save stays blocked without
                    // a visible message.
                    try {
                        lastNameIncorrectDialog.show(fragmentTransaction, "checkAdditionalFields");
                    } catch (Exception e) {
                        // showing the dialog failed; ignored
                    }
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns true when a matching car blocks the save, whether or not a dialog was actually
     * shown. False lets the caller continue. Both lookups run before the queued-ticket and "-11"
     * exits.
     */
    public boolean reparkCheck(String ticketNo) {
        // Every lookup and the "-11" and "-10" comparisons below use the value returned by
        // substringFirst0s, not the ticketNo passed in.
        ticketNo = substringFirst0s(ticketNo);
        CarData carDataOld = CompanyData.getCarByTicket(ticketNo);
        // The VTicket lookup uses the raw ticket field, not the normalized ticketNo, and only when
        // the field is a VTicket. Otherwise it looks up an empty string.
        CarData carDataOldVTicket = CompanyData.getCarByVTicket((universalFieldsHelper.isVTicket()) ? universalFieldsHelper.getTicketFieldValue() : "");

        boolean ticketNoInTransit = false;
        if (CompanyData.getQueuedCarByTicket(ticketNo) != null) {
            ticketNoInTransit = true;
        }
        if (ticketNoInTransit) {
            return false;
        }
        if (ticketNo.equals("-11")) {
            return false;
        }


        // Within type 0 the order is fixed: a ticket match with status "32", then any ticket
        // match, then a VTicket match with status "32", then any VTicket match. "-10" excludes
        // only the two ticket branches.
        if (type == 0) {

            if (carDataOld != null && carDataOld.getvALDictCarStatusId().equals("32") && CompanyData.isShowWillComeBack() && !ticketNo.equals("-10")) {
                // The old car's data, status and id are taken over so the save that follows works
                // on that car. carData is static, so every instance sees this change.
                carData = carDataOld;
                status = carDataOld.getStatusString(MainScreenActivity._instance);
                carID = carDataOld.getId();
                Log.v("RECHECK DIALOG", "register visible? " + ((recheckDialog != null) ? recheckDialog.isVisible() : "null"));

                // recheckDialog is static. A new one is made only when none exists or the last one
                // is not visible, so repeated checks do not stack dialogs.
                if (recheckDialog == null || (recheckDialog != null && !recheckDialog.isVisible())) {
                    recheckDialog = new CustomDialogFragment(5, getString(R.string.car_recheck), String.format(getString(R.string.recheck_info_ticketno), carDataOld.getTicketNo()), recheckDialogCallback);
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.addToBackStack(null);
                    recheckDialog.show(fragmentTransaction, "recheckDialog");
                }
                return true;
            } else if (carDataOld != null && !ticketNo.equals("-10")) {
                String carIdNew = carDataOld.getId();
                Log.v("CarRegistration", "REGISTER reparkCheck carId old: " + carID + " new: " + carIdNew);
                // A match on the car already loaded is its own ticket, not a conflict.
                if (carID != null && carID.equals(carIdNew)) {
                    return false;
                }
                Log.v("CarRegistration", "REGISTER ticketAlreadyCheckedInDialog: " + carDataOld.getId());

                // If a dialog with this tag already exists, no new one is made, but true is still
                // returned.
                if (MainScreenActivity._instance.getSupportFragmentManager().findFragmentByTag("ticketAlreadyCheckedInDialog") == null) {
                    ticketAlreadyCheckedInDialog = new CustomDialogFragment(5, getResources().getText(R.string.ticket_exists).toString(), getResources().getText(R.string.ticketis).toString() + " " + carDataOld.getTicketNo() + " " + getResources().getText(R.string.already).toString(), ticketAlreadyCheckedInDialogCallback);
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.addToBackStack(null);

                    try {
                        ticketAlreadyCheckedInDialog.show(fragmentTransaction, "ticketAlreadyCheckedInDialog");
                    } catch (Exception e) {
                        // showing the dialog failed; ignored
                    }

                }
                return true;
            } else if (carDataOldVTicket != null && carDataOldVTicket.getvALDictCarStatusId().equals("32") && CompanyData.isShowWillComeBack()){
                carData = carDataOldVTicket;
                status = carDataOldVTicket.getStatusString(MainScreenActivity._instance);
                carID = carDataOldVTicket.getId();
                if (recheckDialog == null || (recheckDialog != null && !recheckDialog.isVisible())) {
                    recheckDialog = new CustomDialogFragment(5, getString(R.string.car_recheck), String.format(getString(R.string.recheck_info_ticketno), carDataOldVTicket.getVTicket()), recheckDialogCallback);
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.addToBackStack(null);
                    recheckDialog.show(fragmentTransaction, "recheckDialog");
                }
                return true;
            } else if (carDataOldVTicket != null) {
                    String carIdNew = carDataOldVTicket.getId();
                    Log.v("CarRegistration", "REGISTER reparkCheck carId old: " + carID + " new: " + carIdNew);
                    if (carID != null && carID.equals(carIdNew)) {
                        return false;
                    }
                    Log.v("CarRegistration", "REGISTER ticketAlreadyCheckedInDialog: " + carDataOldVTicket.getId());

                    if (MainScreenActivity._instance.getSupportFragmentManager().findFragmentByTag("ticketAlreadyCheckedInDialog") == null) {
                        ticketAlreadyCheckedInDialog = new CustomDialogFragment(5, getResources().getText(R.string.ticket_exists).toString(), getResources().getText(R.string.ticketis).toString() + " " + carDataOldVTicket.getVTicket() + " " + getResources().getText(R.string.already).toString(), ticketAlreadyCheckedInDialogCallback);
                        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                        fragmentTransaction.addToBackStack(null);

                        try {
                            ticketAlreadyCheckedInDialog.show(fragmentTransaction, "ticketAlreadyCheckedInDialog");
                        } catch (Exception e) {
                            // showing the dialog failed; ignored
                        }

                }
                return true;
            }
        } else if (type == 1) {

            if (carDataOld != null && !ticketNo.equals("-10")) {
                String carIdNew = carDataOld.getId();
                Log.v("CarRegistration", "EDIT reparkCheck carId old: " + carID + " new: " + carIdNew);
                if (carID != null && carID.equals(carIdNew)) {
                    return false;
                }
                Log.v("CarRegistration", "EDIT ticketAlreadyCheckedInDialog: " + carDataOld.getId());

                // Besides carID, type 1 also counts a match on carData's id or guid as the same
                // car.
                if (carData != null && carDataOld.getId().equals(carData.getId())) {
                    return false;
                }

                if (carData != null && (carDataOld.getGuid() == carData.getGuid())) {
                    return false;
                }

                if (getFragmentManager().findFragmentByTag("ticketAlreadyCheckedInDialog") == null) {
                    ticketAlreadyCheckedInDialog = new CustomDialogFragment(5, getResources().getText(R.string.ticket_exists).toString(), getResources().getText(R.string.ticketis).toString() + " " + carDataOld.getTicketNo() + " " + getResources().getText(R.string.already).toString(), ticketAlreadyCheckedInDialogCallback);
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.addToBackStack(null);
                    ticketAlreadyCheckedInDialog.show(fragmentTransaction, "ticketAlreadyCheckedInDialog");
                }
                return true;
            } else if (carDataOldVTicket != null) {
                    String carIdNew = carDataOldVTicket.getId();
                    Log.v("CarRegistration", "EDIT reparkCheck carId old: " + carID + " new: " + carIdNew);
                    if (carID != null && carID.equals(carIdNew)) {
                        return false;
                    }
                    Log.v("CarRegistration", "EDIT ticketAlreadyCheckedInDialog: " + carDataOldVTicket.getId());

                    if (carData != null && carDataOldVTicket.getId().equals(carData.getId())) {
                        return false;
                    }

                    if (carData != null && (carDataOldVTicket.getGuid() == carData.getGuid())) {
                        return false;
                    }

                    if (getFragmentManager().findFragmentByTag("ticketAlreadyCheckedInDialog") == null) {
                        ticketAlreadyCheckedInDialog = new CustomDialogFragment(5, getResources().getText(R.string.ticket_exists).toString(), getResources().getText(R.string.ticketis).toString() + " " + carDataOldVTicket.getVTicket() + " " + getResources().getText(R.string.already).toString(), ticketAlreadyCheckedInDialogCallback);
                        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                        fragmentTransaction.addToBackStack(null);
                        ticketAlreadyCheckedInDialog.show(fragmentTransaction, "ticketAlreadyCheckedInDialog");
                    }
                    return true;
            } else {
                // Only type 1 falls back to the local database when no live car matches, so a
                // ticket held by an archived car also blocks the save.
                final CarData archivedCarData = DatabaseHelper.getInstance(getActivity()).getCarDataByTicketNo(ticketNo);
                if (archivedCarData != null) {
                    Log.v("CarRegistration", "EDIT ticketAlreadyCheckedInDialog: " + archivedCarData.getId());

                    if (getFragmentManager().findFragmentByTag("ticketAlreadyCheckedInDialog") == null) {
                        ticketAlreadyCheckedInDialog = new CustomDialogFragment(5, getResources().getText(R.string.ticket_exists).toString(), getResources().getText(R.string.ticketis).toString() + " " + archivedCarData.getTicketNo() + " " + getResources().getText(R.string.already).toString(), ticketAlreadyCheckedInDialogCallback);
                        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                        fragmentTransaction.addToBackStack(null);
                        ticketAlreadyCheckedInDialog.show(fragmentTransaction, "ticketAlreadyCheckedInDialog");
                    }
                    return true;
                }
            }
        } else if (type == 2) {
            boolean recheckPossible = false;
            // A null view also opens the recheck path, even without a matching car.
            if ((carDataOld != null && carDataOld.getvALDictCarStatusId().equals("32")) || view == null) {
                recheckPossible = true;
            }
            if (recheckPossible) {
                // The switch happens only when the old car is a different car with status "32".
                // Otherwise nothing changes and false is returned.
                if (carDataOld != null && !carDataOld.getId().equals(carData.getId()) && !ticketNo.equals("-10") && carDataOld.getvALDictCarStatusId().equals("32")) {
                    Log.v("RECHECK DIALOG", "recheck visible? " + ((recheckDialog != null) ? recheckDialog.isVisible() : "null"));

                    carData = carDataOld;
                    status = carDataOld.getStatusString(MainScreenActivity._instance);
                    carID = carDataOld.getId();
                    if (recheckDialog == null || (recheckDialog != null && !recheckDialog.isVisible())) {
                        recheckDialog = new CustomDialogFragment(5, getString(R.string.car_recheck), String.format(getString(R.string.recheck_info_ticketno), carDataOld.getTicketNo()), recheckDialogCallback);
                        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                        fragmentTransaction.addToBackStack(null);
                        recheckDialog.show(fragmentTransaction, "recheckDialog");
                    }
                }
            } else {
                // When no recheck is possible, the fragment drops to type 0 and the button becomes
                // Save. The tick icon is set only when not on a smartphone.
                type = 0;
                btDone.setText(R.string.save);
                if (!MainScreenActivity.smartphone) {
                    btDone.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_tick, 0, 0, 0);
                }
            }
        }
        return false;
    }

    /**
     * Pricing is required only under park-to-pay, and never in virtual ENABLED_ON mode.
     */
    private boolean checkIsPricingSelected() {
        if (virtualCarMode == VirtualCarMode.ENABLED_ON) {
            return true;
        }
        if (universalFieldsHelper.getPricingSelectedPosition() == null && CompanyData.isParkToPay()) {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.addToBackStack(null);
            CustomDialogFragment fillAdditionalFieldsDialog = new CustomDialogFragment(5, getString(R.string.required_field), String.format(getString(R.string.provide_value), getString(R.string.pricing_field)), null);
            fillAdditionalFieldsDialog.setRetainInstance(true);
            try {
                fillAdditionalFieldsDialog.show(fragmentTransaction, "checkAdditionalFields");
            } catch (Exception e) {
                // showing the dialog failed; ignored
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Checked only when the PHONE field is configured and enabled; otherwise any value passes.
     */
    private boolean checkPhoneNumber() {

        ArrivalOrderItem item = CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.PHONE);
        if (item != null && item.isEnabled()) {

            boolean phoneNumberCorrect = universalFieldsHelper.isPhoneValid();

            // The Tez checks run before the phone validity check, so a missing Tez code is
            // reported first. "PAPER" counts the same as an empty phone.
            if (CompanyData.isTezCardRequired() && !CompanyData.isTezCardOnly() && (universalFieldsHelper.getPhoneString().equals("PAPER") || universalFieldsHelper.getPhoneString().length() == 0) && universalFieldsHelper.getTezCodeValue().length() == 0) {
                // These dialogs go on the activity's fragment manager without a back stack entry.
                phoneNumberDialog = new CustomDialogFragment(5, getString(R.string.incorrect_phone_number_required_header), getString(R.string.incorrect_phone_number_required), phoneNumberDialogCallback);
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                phoneNumberDialog.show(fragmentTransaction, "phoneNumberDialog");
                return false;
            } else if (CompanyData.isTezCardRequired() && CompanyData.isTezCardOnly() && (universalFieldsHelper.getPhoneString().equals("PAPER") || universalFieldsHelper.getPhoneString().length() == 0) && universalFieldsHelper.getTezCodeValue().length() == 0) {
                phoneNumberDialog = new CustomDialogFragment(5, getString(R.string.incorrect_phone_number_required_header), getString(R.string.incorrect_phone_number_required_tez), phoneNumberDialogCallback);
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                phoneNumberDialog.show(fragmentTransaction, "phoneNumberDialog");
                return false;
            } else if (CompanyData.isTezCardOnly() && (universalFieldsHelper.getTezCodeValue() == null || universalFieldsHelper.getTezCodeValue().length() == 0)) {
                phoneNumberDialog = new CustomDialogFragment(5, getString(R.string.incorrect_tez_card_required_header), getString(R.string.incorrect_tez_card_required), phoneNumberDialogCallback);
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                phoneNumberDialog.show(fragmentTransaction, "phoneNumberDialog");
                return false;
            }

            // The leading-zero flag only picks which message is shown.
            boolean italianPhoneNumber = universalFieldsHelper.hasItalianLeadingZero();
            if (!phoneNumberCorrect) {
                phoneNumberDialog = new CustomDialogFragment(5, getString(R.string.tooshort), getString((italianPhoneNumber) ? R.string.incorrect_phone_number_leading_zero : R.string.incorrect_phone_number), phoneNumberDialogCallback);
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                phoneNumberDialog.show(fragmentTransaction, "phoneNumberDialog");
                return false;
            }
        }

        return true;
    }

    public void setPricingOfColor(String barcode) {

        try {
            // Barcodes shorter than 3 characters clear any pricing. For example, "12" clears the
            // selection while "123" is parsed.
            if (barcode.length() < 3) {
                if (universalFieldsHelper.getPricingSelectedPosition() != null) {
                    universalFieldsHelper.setPricingValue(null);
                }
                return;
            } else {
                // A barcode that is not an integer throws here, and the catch leaves the current
                // pricing unchanged. For example, "12A" keeps the previous choice. The lock step
                // below still runs.
                PricingColor pricingColor = PricingColor.Companion.getPricingColorBtTicketNo((Integer.parseInt(barcode)));
                if (pricingColor != null) {
                    ModelPrice modelPrice = CompanyData.getPricingByColor(pricingColor);
                    if (modelPrice != null) {
                        // A price found by color is applied only if it is in the active price
                        // list. In every other outcome an existing selection is cleared.
                        if (CompanyData.getActivePriceList().contains(modelPrice)) {
                            // The reference comparison avoids setting the same price object again.
                            if (universalFieldsHelper.getPricingSelectedPosition() != modelPrice) {
                                universalFieldsHelper.setPricingValue(modelPrice);
                            }
                        } else if (universalFieldsHelper.getPricingSelectedPosition() != null) {
                            universalFieldsHelper.setPricingValue(null);
                        }
                    } else if (universalFieldsHelper.getPricingSelectedPosition() != null) {
                        universalFieldsHelper.setPricingValue(null);
                    }
                } else if (universalFieldsHelper.getPricingSelectedPosition() != null) {
                    universalFieldsHelper.setPricingValue(null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs after the try, even when it failed. A lockPricing of 1 disables the pricing picker;
        // any other value, or no pricing at all, enables it.
        if (universalFieldsHelper.getPricingSelectedPosition() != null && universalFieldsHelper.getPricingSelectedPosition().getLockPricing() == 1) {
            universalFieldsHelper.setPricingEnabled(false);
        } else {
            universalFieldsHelper.setPricingEnabled(true);
        }

    }

}
