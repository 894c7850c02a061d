/*
 * Updates the new-arrival dialog's room fields as a guest room check runs, through the fragment's
 * hotelFieldsHelper. The verify state is -1 while the check runs and 1 on success. Both error
 * callbacks set it to 0, clear the guest name and room number, and show the same error dialog.
 */
package k2m.koli.dialog;

import k2m.koli.R;
import k2m.koli.model.BillToRoomOperaClient;
import k2m.koli.model.ModelError;
import k2m.koli.task.CheckIntegrationGuest;

class RoomCheckCallback implements CheckIntegrationGuest.CheckIntegrationGuestCallback {

    /**
     * The dialog fragment whose helper every callback updates and whose FragmentManager shows the
     * error dialog.
     */
    final NewArrivalDialogFragment fragment;

    RoomCheckCallback(NewArrivalDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckIntegrationGuestPreExecute() {
        fragment.hotelFieldsHelper.setVerifyRoomState(-1);
    }

    @Override public void onCheckIntegrationGuestErrorWait() {
        fragment.hotelFieldsHelper.setVerifyRoomState(0);
        fragment.hotelFieldsHelper.setRoomGuestNameValue("");
        fragment.hotelFieldsHelper.setRoomNumberValue("");

        // The fields are cleared first, so the error dialog never sits beside a room that failed
        // its check.
        new CustomDialogFragment(
                2,
                fragment.getString(R.string.error),
                fragment.getString(R.string.opera_verify_room_error_message)
        ).show(fragment.getFragmentManager(), "CustomDialogFragment");
    }

    @Override public void onCheckIntegrationGuestError(ModelError error) {
        fragment.hotelFieldsHelper.setVerifyRoomState(0);
        fragment.hotelFieldsHelper.setRoomGuestNameValue("");
        fragment.hotelFieldsHelper.setRoomNumberValue("");

        new CustomDialogFragment(
                2,
                fragment.getString(R.string.error),
                fragment.getString(R.string.opera_verify_room_error_message)
        ).show(fragment.getFragmentManager(), "CustomDialogFragment");
    }

    @Override
    public void onCheckIntegrationGuestSuccess(BillToRoomOperaClient room) {
        fragment.hotelFieldsHelper.setVerifyRoomState(1);
    }
}
