/*
 * Takes a stock count of the cars currently held by matching scanned NFC tags against a list built
 * from CompanyData. Two static lists share the work: allCarList holds every car counted, and
 * notFoundCarList starts as a copy of it and shrinks as tags match cars by ticket number, tag
 * number or card code. A scan that matches no listed car goes to checkWCB or to the arrival dialog
 * kept in MainScreenActivity's static field. Cars still unscanned can be returned through
 * CarsReturnAsCarStatusReport, after a PIN check in ValidatePINActivity when several employees
 * share the device. Its callbacks remove returned cars from both lists and redraw the grid. Only
 * close() clears the lists, so a recreated activity reuses them.
 */
package k2m.koli;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.io.UnsupportedEncodingException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import k2m.koli.dialog.CustomDialogFragment;
import k2m.koli.dialog.NewArrivalDialogFragment;
import k2m.koli.model.ModelError;
import k2m.koli.model.ModelKeyChain;
import k2m.koli.model.ModelTEZTicketInventory;
import k2m.koli.nfc.NfcReaderWriterActivity;
import k2m.koli.task.CarsReturnAsCarStatusReport;
import k2m.koli.utils.CarInventoryAdapter;
import k2m.koli.utils.Config;
import k2m.koli.utils.DatabaseHelper;
import k2m.koli.utils.PauseHandler;
import k2m.koli.utils.Utils;
import k2m.koli.utils.ValetToast;
import k2m.koli.utils.events.AddCarToInventoryEvent;

import org.apache.commons.lang3.math.NumberUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pl.selvario.model.ModelNfcCar;

public class CarInventoryActivity extends NfcReaderWriterActivity implements CarInventoryAdapter.CarInventoryAdapterCallback,
        CarsReturnAsCarStatusReport.CarsReturnAsCarStatusReportCallback {

    public static final String TAG = CarInventoryActivity.class.getSimpleName();
    /**
     * True only between onResume and onPause, which set and clear it.
     */
    public static boolean active = false;
    /**
     * Set in onCreate and cleared only by close().
     */
    public static CarInventoryActivity _instance = null;
    /**
     * A static handler shared by all instances: onResume resumes it, onPause pauses it, and
     * handleDialog posts dialog messages through it.
     */
    public static PauseHandler pauseHandler = new PauseHandler();

    /**
     * In this mode the grid shows notFoundCarList, and a scanned car drops out of the grid.
     */
    public static final int CAR_INVENTORY_MODE_NOT_FOUND = 0;
    /**
     * In this mode the grid shows allCarList, and a scanned car stays listed.
     */
    public static final int CAR_INVENTORY_MODE_ALL_CARS = 1;

    /**
     * Bundle key for the current mode. The lists are not saved in the bundle; they survive
     * recreation in the static fields.
     */
    public static final String KEY_SIS_MODE = "KEY_SIS_MODE";

    /**
     * Source-retention marker for int mode values; nothing checks the value at runtime, so setMode
     * ignores any value other than the two constants when setting the button label.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CarInventoryMode {
    }

    /**
     * Static so it outlives recreation. Built by updateCarsRequestArray, it shrinks on a
     * successful return and grows on AddCarToInventoryEvent. It is null after close().
     */
    private static List<CarData> allCarList;
    /**
     * Starts as a separate copy of allCarList holding the same CarData objects, so removing from
     * one list leaves the other intact. Cars leave it when scanned or returned.
     */
    private static List<CarData> notFoundCarList;
    /**
     * The car waiting for the PIN result of request code 47. Null means the result returns every
     * car in notFoundCarList.
     */
    private static CarData clickedCar;

    ImageView btClose;
    private GridView gvInventory;
    private TextView tvInfoCarsIn;
    private TextView tvInfoCarsRemaining;
    private Button btSwitchMode;
    private Button btReturnRemaining;
    private Button btArrival;
    /**
     * Replaced with a new instance on every setMode call, not updated in place.
     */
    private CarInventoryAdapter adapter;

    private @CarInventoryMode
    int mode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _instance = this;
        setTheme(k2m.koli.utils.Config.getThemeDialog());
        setContentView(R.layout.activity_car_inventory);
        Utils.setHeader(findViewById(R.id.header), 0, getString(R.string.car_inventory_title));
        setDetecting(true);

        btClose = findViewById(R.id.btClose);
        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Yes calls close(), which drops the static lists, so the next opening rebuilds
                // them from CompanyData. No, a third button or a dismissal keeps the screen open.
                new CustomDialogFragment(3, getString(R.string.car_inventory_title), getString(R.string.car_inventory_close_message),
                        getString(R.string.yes), getString(R.string.no), new CustomDialogFragment.CustomDialogFragmentCallback() {

                    @Override
                    public void onYesClicked() {
                        close();
                    }

                    @Override
                    public void onNoClicked() {
                        //nothing to do here
                    }

                    @Override
                    public void on3rdClicked() {
                        //nothing to do here
                    }

                    @Override
                    public void onClose() {
                        //nothing to do here
                    }
                }, 0).show(getSupportFragmentManager(), "CustomDialogFragment");
            }
        });
        gvInventory = findViewById(R.id.gvInventory);
        tvInfoCarsIn = findViewById(R.id.tvInfoCarsIn);
        tvInfoCarsRemaining = findViewById(R.id.tvInfoCarsRemaining);
        btSwitchMode = findViewById(R.id.btSwitchMode);
        btReturnRemaining = findViewById(R.id.btReturnRemaining);
        btArrival = findViewById(R.id.btArrival);

        // A fresh start, or a recreation after the static fields were lost, rebuilds the lists.
        // Otherwise they are reused from the static fields and only the mode comes from the bundle.
        if (savedInstanceState == null || allCarList == null || notFoundCarList == null) {
            // The lists must exist before setMode at the end of this block, because the adapter is
            // built on one of them.
            allCarList = (List<CarData>) updateCarsRequestArray();
            // A new list, so that later removals from it leave allCarList intact.
            notFoundCarList = new ArrayList<>(allCarList);
            // Here the bundle exists but the static lists were lost, so the lists are rebuilt
            // while the saved mode is kept.
            mode = savedInstanceState == null ? CAR_INVENTORY_MODE_NOT_FOUND : savedInstanceState.getInt(KEY_SIS_MODE);
        } else {
            mode = savedInstanceState.getInt(KEY_SIS_MODE);
        }

        setMode(mode);
        setInfoData();

        btSwitchMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between the two modes. setMode then rebuilds the adapter on the other
                // list.
                switch (mode) {
                    case CAR_INVENTORY_MODE_NOT_FOUND:
                        mode = CAR_INVENTORY_MODE_ALL_CARS;
                        break;

                    case CAR_INVENTORY_MODE_ALL_CARS:
                        mode = CAR_INVENTORY_MODE_NOT_FOUND;
                        break;
                }

                setMode(mode);
            }
        });

        btReturnRemaining.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message shows how many cars are still unscanned at the moment the button is
                // tapped.
                new CustomDialogFragment(3, getString(R.string.car_inventory_return_cars_title), String.format(getString(R.string.car_inventory_return_cars_message), notFoundCarList.size()),
                        getString(R.string.yes), getString(R.string.no), new CustomDialogFragment.CustomDialogFragmentCallback() {

                    @Override
                    public void onYesClicked() {
                        // With shared mode and more than one active employee, the return waits for
                        // onActivityResult with request code 47. Otherwise it runs at once with
                        // the stored company PIN.
                        if (CompanyData.getIsSharedMode() && CompanyData.getActiveEmployees().size() > 1) {
                            //no single car selected, the PIN result returns all remaining cars
                            clickedCar = null;
                            Intent intent = new Intent(CarInventoryActivity.this, ValidatePINActivity.class);
                            intent.putExtra("INTENT_EXTRA_CHECK_IS_USER_LOGGED", true);
                            startActivityForResult(intent, 47);
                        } else {
                            returnCars(notFoundCarList);
                        }
                    }

                    @Override
                    public void onNoClicked() {
                        //nothing to do here
                    }

                    @Override
                    public void on3rdClicked() {
                        //nothing to do here
                    }

                    @Override
                    public void onClose() {
                        //nothing to do here
                    }
                }, 0).show(getSupportFragmentManager(), "CustomDialogFragment");
            }
        });

        btArrival.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is stored in MainScreenActivity's static field, where
                // processNFCMessage and the flows after it look for an open dialog to fill with a
                // scanned value.
                k2m.koli.MainScreenActivity.newArrivalDialogFragment = new NewArrivalDialogFragment(0);
                k2m.koli.MainScreenActivity.newArrivalDialogFragment.setSendSMSInvisible(true);
                k2m.koli.MainScreenActivity.newArrivalDialogFragment.show(getSupportFragmentManager(), NewArrivalDialogFragment.TAG);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The mode is written before super saves the rest of the state; onCreate reads it back
        // under the same key.
        outState.putInt(KEY_SIS_MODE, mode);
        super.onSaveInstanceState(outState);
    }

    private void setInfoData() {
        // Shows two counts: allCarList size as cars in, notFoundCarList size as cars remaining.
        tvInfoCarsIn.setText(String.format(getString(R.string.car_inventory_cars_in), allCarList.size()));
        tvInfoCarsRemaining.setText(String.format(getString(R.string.car_inventory_cars_remaining), notFoundCarList.size()));
    }

    private void setMode(@CarInventoryMode int mode) {
        // The list shown depends on the mode, and notFoundCarList is handed to the adapter
        // separately. In not-found mode both arguments are the same list object.
        adapter = new CarInventoryAdapter(this, R.layout.simple_list_item, mode == CAR_INVENTORY_MODE_NOT_FOUND ? notFoundCarList : allCarList, mode, notFoundCarList, this);
        gvInventory.setAdapter(adapter);

        switch (mode) {
            case CAR_INVENTORY_MODE_NOT_FOUND:
                btSwitchMode.setText(getString(R.string.car_inventory_show_all));
                break;

            case CAR_INVENTORY_MODE_ALL_CARS:
                btSwitchMode.setText(getString(R.string.car_inventory_show_not_found));
                break;
        }
    }

    /**
     * Copies the cars held in CompanyData, leaving out those whose status id is "1" or "32", and
     * sorts them with TICKET_NO_SORT. When CompanyData has no car list, the result is empty.
     */
    public ArrayList<CarData> updateCarsRequestArray() {
        ArrayList<CarData> carsRequest = new ArrayList<>();
        ArrayList<CarData> buffCars = CompanyData.getInstance().cars;
        if (buffCars == null) {
            buffCars = new ArrayList<>();
        }

        for (int i = 0; i < buffCars.size(); i++) {
            CarData buffCar = buffCars.get(i);

            if (!buffCar.getvALDictCarStatusId().equals("1") && !buffCar.getvALDictCarStatusId().equals("32")) {
                carsRequest.add(buffCar);
            }
        }
        Collections.sort(carsRequest, TICKET_NO_SORT);

        return carsRequest;
    }

    /**
     * Orders cars by ticket. When virtual tickets are off, it compares the numeric ticket numbers.
     * When they are on, two non-empty vTickets compare by their leading digit run: "12A" against
     * "15" gives 12 - 15, negative. Equal numbers compare the rest case-insensitively, so "12A"
     * sorts before "12b". A vTicket that starts with a letter makes the parse throw, and the whole
     * strings are then compared without case.
     */
    private final Comparator<CarData> TICKET_NO_SORT = new Comparator<CarData>() {
        public int compare(CarData o1, CarData o2) {
            int ticket_no_one;
            int ticket_no_two;

            if (CompanyData.getIsVTicketEnabled() == 1) {
                String vTicketOne = o1.getVTicket();
                String vTicketTwo = o2.getVTicket();

                if ((vTicketOne != null && vTicketTwo != null) && (vTicketOne.length() > 0 && vTicketTwo.length() > 0)) {
                    try {
                        ticket_no_one = Integer.parseInt(vTicketOne.split("[^\\d]")[0]);
                        ticket_no_two = Integer.parseInt(vTicketTwo.split("[^\\d]")[0]);

                        // Splitting on the number text takes what follows it: "12A".split("12")
                        // yields "" and "A", so "A" is compared. A vTicket that is just "12"
                        // leaves no suffix and becomes "".
                        if (ticket_no_one == ticket_no_two) {
                            String[] arrStr = vTicketOne.split(ticket_no_one + "");
                            if (arrStr.length > 1) {
                                vTicketOne = arrStr[1];
                            } else {
                                vTicketOne = "";
                            }

                            arrStr = vTicketTwo.split(ticket_no_two + "");
                            if (arrStr.length > 1) {
                                vTicketTwo = arrStr[1];
                            } else {
                                vTicketTwo = "";
                            }
                            return vTicketOne.compareToIgnoreCase(vTicketTwo);
                        } else {
                            return ticket_no_one - ticket_no_two;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return vTicketOne.compareToIgnoreCase(vTicketTwo);
                    }
                } else if (vTicketOne == null && vTicketTwo == null) {
                    ticket_no_one = Integer.parseInt(o1.getTicketNo());
                    ticket_no_two = Integer.parseInt(o2.getTicketNo());

                    return ticket_no_one - ticket_no_two;
                } else {
                    // Only one car has a vTicket. Its leading number is compared with the other
                    // car's ticket number, and on a tie the car with the vTicket sorts after. A
                    // vTicket with no leading digits counts as 0.
                    if (vTicketOne != null && vTicketOne.length() > 0) {
                        String[] vTicketOneArray = vTicketOne.split("[^\\d]");
                        if (vTicketOneArray.length > 0 && !vTicketOneArray[0].equals("")) {
                            ticket_no_one = Integer.parseInt(vTicketOneArray[0]);
                            if (ticket_no_one != Integer.parseInt(o2.getTicketNo())) {
                                return ticket_no_one - Integer.parseInt(o2.getTicketNo());
                            } else {
                                return 1;
                            }
                        } else {
                            return 0 - Integer.parseInt(o2.getTicketNo());
                        }
                    } else if (vTicketTwo != null && vTicketTwo.length() > 0) {
                        String[] vTicketTwoArray = vTicketTwo.split("[^\\d]");
                        if (vTicketTwoArray.length > 0 && !vTicketTwoArray[0].equals("")) {
                            ticket_no_two = Integer.parseInt(vTicketTwoArray[0]);
                            if (Integer.parseInt(o1.getTicketNo()) != ticket_no_two) {
                                return Integer.parseInt(o1.getTicketNo()) - ticket_no_two;
                            } else {
                                return -1;
                            }
                        } else {
                            return Integer.parseInt(o1.getTicketNo()) - 0;
                        }
                    }
                }
            } else {
                ticket_no_one = Integer.parseInt(o1.getTicketNo());
                ticket_no_two = Integer.parseInt(o2.getTicketNo());

                return ticket_no_one - ticket_no_two;
            }

            // Reached when one vTicket is an empty string and the other is null or empty. The
            // numeric ticket numbers decide.
            return Integer.parseInt(o1.getTicketNo()) - Integer.parseInt(o2.getTicketNo());
        }

    };

    /**
     * Wraps one car in a list so that single returns share the filtering and task path of
     * returnCars.
     */
    private void returnCar(CarData car, String pin) {
        List<CarData> carList = new ArrayList<>();
        carList.add(car);

        returnCars(carList, pin);
    }

    /**
     * Used when no PIN check ran; it uses the stored company PIN.
     */
    private void returnCars(List<CarData> carList) {
        returnCars(carList, CompanyData.getPin());
    }

    private void returnCars(List<CarData> carList, String pin) {
        //make a copy of the list
        List<CarData> buffList = new ArrayList(carList);

        //filter invalid cars
        for (CarData car : carList) {
            // A car with an empty id, id "0" or an id starting with "-" is dropped before sending.
            // The loop walks the original list and removes from the copy, so it never changes the
            // list it iterates. If every car is dropped, the task still runs with an empty list.
            if (TextUtils.isEmpty(car.getId()) || car.getId().equals("0") || car.getId().startsWith("-")) {
                buffList.remove(car);
            }
        }
        // The task reports back through the three CarsReturnAsCarStatusReport callbacks below. The
        // lists change only in the success callback.
        new CarsReturnAsCarStatusReport(buffList, pin, this).execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for request code 47 triggers a return. A cancelled PIN check leaves
        // clickedCar set until the next return callback clears it.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 47) {
                if (clickedCar == null) {
                    returnCars(notFoundCarList, data.getStringExtra("INTENT_EXTRA_PIN_STRING"));
                } else {
                    returnCar(clickedCar, data.getStringExtra("INTENT_EXTRA_PIN_STRING"));
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        Log.v(TAG, "OnResume");
        if (pauseHandler != null)
            pauseHandler.resume();
        // Registration here and unregistration in onPause keep the pair balanced, because EventBus
        // rejects a second registration of the same subscriber. onAddCarToInventory therefore
        // fires only while the screen is in the foreground.
        EventBus.getDefault().register(this);

        active = true;
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.v(TAG, "onPause");
        if (pauseHandler != null)
            pauseHandler.pause();
        EventBus.getDefault().unregister(this);
        active = false;
        super.onPause();
    }

    /**
     * Clearing the static lists makes the next onCreate rebuild them, even when it receives a
     * saved state.
     */
    private void close() {
        allCarList = null;
        notFoundCarList = null;
        _instance = null;
        finish();
    }

    @Override
    protected void readRawNdefMessages(NdefMessage[] msgs) {
        // Entry point for NDEF messages that the base class reads from a tag.
        processNFCMessage(msgs);
    }

    /**
     * In not-found mode, adapter.remove drops the car from the list on screen, which is
     * notFoundCarList. A car scanned twice is simply not found the second time. In all-cars mode
     * the list on screen keeps the car.
     */
    private void processCarByMode(CarData car) {
        if (mode == CAR_INVENTORY_MODE_NOT_FOUND) {
            adapter.remove(car);
        } else {
            //all cars stay listed, the car is only marked as found
            notFoundCarList.remove(car);
            adapter.notifyDataSetChanged();
        }

        setInfoData();
    }

    private void processNFCMessage(NdefMessage[] msgs) {
        // An empty array, or a null first message, is ignored without feedback.
        if (msgs.length <= 0 || msgs[0] == null) {
            return;

        }

        NdefMessage msg = msgs[0];
        if (msg.getRecords().length > 0 && msg.getRecords()[0] != null) {
            // Looks up the arrival dialog by tag on each scan, so the static reference becomes
            // null when no such dialog is attached to this activity. The null checks further down
            // rely on this.
            k2m.koli.MainScreenActivity.newArrivalDialogFragment = (NewArrivalDialogFragment) getSupportFragmentManager().findFragmentByTag(NewArrivalDialogFragment.TAG);

            NdefRecord nfcTagRecord = msg.getRecords()[0];
            byte[] payload = nfcTagRecord.getPayload();
            int keyId;
            try {
                // The key index is the first byte of the record id, read as a signed byte. An id
                // byte of 0xFF reads as -1 and falls back to the last index. An empty id makes
                // get() throw, and the catch uses the same fallback.
                keyId = ByteBuffer.wrap(nfcTagRecord.getId()).get();
                if (keyId < 0 || keyId >= Config.vipKey.length) {
                    keyId = Config.vipKey.length - 1;
                }
                Log.v(TAG, "KeyId:" + keyId);
            } catch (Exception e) {
                e.printStackTrace();
                keyId = Config.vipKey.length - 1;
                Log.v(TAG, "Caught KeyId:" + keyId);
            }

            // Only well-known, unknown and empty TNFs go further. An empty-TNF record passes this
            // check but matches none of the branches below, so nfccross stays 0 and the scan does
            // nothing.
            if (nfcTagRecord.getTnf() != NdefRecord.TNF_WELL_KNOWN && nfcTagRecord.getTnf() != NdefRecord.TNF_UNKNOWN && nfcTagRecord.getTnf() != NdefRecord.TNF_EMPTY) {
                ValetToast.Companion.makeText(this, getString(R.string.incorrect_sticker), Toast.LENGTH_SHORT).show();
                return;
            }

            String strPayload = null;
            Long nfccross = new Long(0);
            ModelNfcCar mnCross = null;

            if (nfcTagRecord.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(nfcTagRecord.getType(), NdefRecord.RTD_TEXT)) {
                if (!isTextPayloadValid(payload)) {
                    ValetToast.Companion.makeText(this, getString(R.string.incorrect_sticker), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The text record's status byte carries the encoding in bit 7 and the language
                // code length in its low six bits. Status 0x02 means UTF-8 with a two-byte
                // language code, so the text starts at byte 3.
                String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16";
                int languageCodeLength = payload[0] & 0x3f;
                try {
                    strPayload = new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);
                    // Text after the TEZKT prefix is a ticket number. String.replace removes every
                    // occurrence of the prefix, not only the leading one.
                    if (strPayload.startsWith("TEZKT")) {
                        String ticketStaticOnly = strPayload.replace("TEZKT", "");
                        CarData car = getCarByTicket(ticketStaticOnly);
                        if (car != null) {
                            processCarByMode(car);
                        } else {
                            // If checkWCB opened its own dialog for this ticket, scanning stops
                            // here.
                            if (checkWCB(null, ticketStaticOnly, 0))
                                return;

                            if (k2m.koli.MainScreenActivity.newArrivalDialogFragment == null) {
                                k2m.koli.MainScreenActivity.newArrivalDialogFragment = new NewArrivalDialogFragment(strPayload.replace("TEZKT", ""), false);
                                k2m.koli.MainScreenActivity.newArrivalDialogFragment.setSendSMSInvisible(true);
                                k2m.koli.MainScreenActivity.newArrivalDialogFragment.show(getSupportFragmentManager(), NewArrivalDialogFragment.TAG);
                            } else {
                                // Parsing through Integer drops leading zeros, so "007" fills as
                                // "7". A non-numeric ticket throws NumberFormatException, which
                                // the catch below logs.
                                k2m.koli.MainScreenActivity.newArrivalDialogFragment.fillNfcTicket(new Integer(strPayload.replace("TEZKT", "")).toString());
                                k2m.koli.MainScreenActivity.newArrivalDialogFragment.setSendSMSInvisible(true);
                                k2m.koli.MainScreenActivity.newArrivalDialogFragment.reparkCheck(ticketStaticOnly);
                            }
                        }

                        return;
                    } else if (strPayload.startsWith("TEZKC")) {
                        Log.v(TAG, "KEY CHAIN");
                        String ticketStaticOnly = strPayload.replace("TEZKC", "");
                        // Only one to five characters after TEZKC go to the ticket flow. A longer
                        // TEZKC text record ends this branch with nfccross still 0, so nothing
                        // else happens.
                        if (ticketStaticOnly.length() <= 5 && ticketStaticOnly.length() > 0) {
                            PGATezTicketFlow(strPayload);
                            return;
                        }
                    } else if (strPayload.startsWith("TEZTICKET")) {
                        Log.v(TAG, "TEZ TICKET: " + strPayload);
                        PGATezTicketFlow(strPayload);
                        return;
                    } else if (strPayload.length() == 12) {
                        if (strPayload.startsWith("TEZ"))
                            nfccross = Long.parseLong(strPayload.replace("TEZ", ""));
                    }
                } catch (UnsupportedEncodingException | NumberFormatException e1) {
                    e1.printStackTrace();
                }
            } else if (nfcTagRecord.getTnf() == NdefRecord.TNF_UNKNOWN) {
                try {
                    // The first three payload bytes are skipped before ModelNfcCar decodes the
                    // rest with the key at keyId. If decoding fails, mnCross stays null and
                    // nfccross stays 0.
                    byte[] unknownTagPayloadWOHeader = Arrays.copyOfRange(payload, 3, payload.length);
                    mnCross = ModelNfcCar.parseEncodedBytes(unknownTagPayloadWOHeader, Config.vipKey[keyId]);
                    nfccross = mnCross.getNfcTag();
                    Log.v(TAG, "nfctag tnf_unknown:" + mnCross.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (nfcTagRecord.getTnf() == NdefRecord.TNF_WELL_KNOWN) {
                if (!isTextPayloadValid(payload)) {
                    ValetToast.Companion.makeText(this, getString(R.string.incorrect_sticker), Toast.LENGTH_SHORT).show();
                    return;
                }
                String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16";
                int languageCodeLength = payload[0] & 0x3f;
                try {
                    strPayload = new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);
                    if (strPayload.startsWith("TEZKC")) {
                        // Nine or ten characters means the prefix plus a four- or five-character
                        // ticket, which goes to the ticket flow. Any other length is decoded as a
                        // key chain from byte 8 onward, with keyId passed as an index.
                        if (strPayload.length() == 9 || strPayload.length() == 10) {
                            PGATezTicketFlow(strPayload);
                            return;
                        }
                        byte[] unknownTagPayloadWOHeader = Arrays.copyOfRange(payload, 8, payload.length);
                        ModelKeyChain mkCross = ModelKeyChain.parseEncodedBytes(unknownTagPayloadWOHeader, keyId);
                        Log.v(TAG, "KEY CHAIN " + mkCross.toString());
                        Log.v(TAG, "KEY " + strPayload);
                        Long tag = new Long(mkCross.getNfcTag());
                        CarData car = getCarByNfcTag(tag);
                        if (car != null) {
                            processCarByMode(car);
                        } else {
                            if (checkWCB(null, null, tag))
                                return;

                            // A scan with a dialog already open is ignored rather than replacing
                            // that dialog.
                            if (k2m.koli.MainScreenActivity.newArrivalDialogFragment != null) {
                                return;
                            } else {
                                k2m.koli.MainScreenActivity.newArrivalDialogFragment = new NewArrivalDialogFragment(mkCross, 0);
                                k2m.koli.MainScreenActivity.newArrivalDialogFragment.setSendSMSInvisible(true);
                                k2m.koli.MainScreenActivity.newArrivalDialogFragment.show(getSupportFragmentManager(), NewArrivalDialogFragment.TAG);
                            }
                            return;
                        }
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Only tag numbers of at least nine digits are looked up. A value of 0, left by any
            // failed parse, never reaches the lookup.
            if (nfccross >= 100000000) {
                CarData car = getCarByNfcTag(nfccross);
                if (car != null) {
                    processCarByMode(car);
                } else {
                    if (checkWCB(null, null, nfccross))
                        return;

                    if (k2m.koli.MainScreenActivity.newArrivalDialogFragment != null) {
                        // A dialog whose type is not 0 is left untouched by the scan.
                        if (k2m.koli.MainScreenActivity.newArrivalDialogFragment.type == 0) {
                            k2m.koli.MainScreenActivity.newArrivalDialogFragment.openNfcDialog(nfccross, mnCross);
                            k2m.koli.MainScreenActivity.newArrivalDialogFragment.setSendSMSInvisible(true);
                            NewArrivalDialogFragment.MODE = 3;
                        }
                    } else {
                        // On the "TEZ" text path mnCross is still null here, because only the tag
                        // number was read.
                        k2m.koli.MainScreenActivity.newArrivalDialogFragment = new NewArrivalDialogFragment(mnCross);
                        k2m.koli.MainScreenActivity.newArrivalDialogFragment.setSendSMSInvisible(true);
                        k2m.koli.MainScreenActivity.newArrivalDialogFragment.show(getSupportFragmentManager(), NewArrivalDialogFragment.TAG);
                    }

                }
            }
        }
    }

    private static boolean isTextPayloadValid(byte[] payload) {
        // The status byte's language code length plus the status byte itself must fit in the
        // payload. Status 0x02 with a three-byte payload passes, giving empty text. An empty or
        // null payload fails.
        return payload != null && payload.length > 0 && (payload[0] & 0x3f) + 1 <= payload.length;
    }

    /**
     * Strips the TEZTICKET or TEZKC prefix. A non-numeric rest is treated as a TEZ card code. A
     * numeric rest is treated as a ticket number, looked up in the same order as the TEZKT path.
     */
    private void PGATezTicketFlow(String strPayload) {
        Log.v("FOUND CAR", "PGATezTicketFlow " + strPayload);
        String ticketStaticOnly = "0";

        if (strPayload.startsWith("TEZTICKET")) {
            ticketStaticOnly = strPayload.replace("TEZTICKET", "");
        } else if (strPayload.startsWith("TEZKC")) {
            ticketStaticOnly = strPayload.replace("TEZKC", "");
        }

        if (!NumberUtils.isNumber(ticketStaticOnly)) {
            Log.v("FOUND CAR", "TEZTICKETFlow " + strPayload);
            tezCardDetected(ticketStaticOnly);
        } else {
            Log.v("FOUND CAR", "PGAFlow " + strPayload);
            // Only one leading zero is removed: "0123" becomes "123", and "00123" becomes "0123".
            // getCarByTicket also compares numerically, so both still match ticket 123.
            if (ticketStaticOnly.startsWith("0")) {
                ticketStaticOnly = ticketStaticOnly.substring(1, ticketStaticOnly.length());
            }
            CarData car = getCarByTicket(ticketStaticOnly);
            if (car != null) {
                processCarByMode(car);
            } else {
                if (checkWCB(null, ticketStaticOnly, 0))
                    return;

                if (k2m.koli.MainScreenActivity.newArrivalDialogFragment == null) {
                    k2m.koli.MainScreenActivity.newArrivalDialogFragment = new NewArrivalDialogFragment(ticketStaticOnly, false);
                    k2m.koli.MainScreenActivity.newArrivalDialogFragment.setSendSMSInvisible(true);
                    k2m.koli.MainScreenActivity.newArrivalDialogFragment.show(getSupportFragmentManager(), NewArrivalDialogFragment.TAG);
                } else {
                    k2m.koli.MainScreenActivity.newArrivalDialogFragment.fillNfcTicket(ticketStaticOnly);
                    k2m.koli.MainScreenActivity.newArrivalDialogFragment.reparkCheck(ticketStaticOnly);
                    k2m.koli.MainScreenActivity.newArrivalDialogFragment.setSendSMSInvisible(true);
                }

            }
        }
    }

    /**
     * Looks the car up across all of CompanyData, which includes the statuses left out of
     * allCarList. The first non-empty key wins: card code, then ticket, then a positive tag. It
     * returns true, having opened a type-2 dialog, only for a car with status "32" when no dialog
     * is open. In every other case it returns false and the caller goes on.
     */
    private boolean checkWCB(String tezCard, String ticketStaticOnly, long nfcTag) {
        CarData wcbCar = null;
        if (!TextUtils.isEmpty(tezCard)) {
            wcbCar = CompanyData.getCarByTezCard(tezCard);
        } else if (!TextUtils.isEmpty(ticketStaticOnly)) {
            wcbCar = (CompanyData.getCarByTicket(ticketStaticOnly));
        } else if (nfcTag > 0) {
            wcbCar = (CompanyData.getCarByNfcTag(nfcTag));
        }

        if (wcbCar != null) {
            if (wcbCar.getvALDictCarStatusId().equals("32")) {
                if (k2m.koli.MainScreenActivity.newArrivalDialogFragment == null) {
                    k2m.koli.MainScreenActivity.newArrivalDialogFragment = new NewArrivalDialogFragment(wcbCar, 2);
                    k2m.koli.MainScreenActivity.newArrivalDialogFragment.show(getSupportFragmentManager(), NewArrivalDialogFragment.TAG);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Handles a scanned TEZ card code that is not in the count. With no dialog open, the local TEZ
     * ticket table decides. A record with a positive car id is handed to MainScreenActivity to
     * transfer that car. No record opens a new arrival dialog. A record without a car id leads to
     * no action.
     */
    private void tezCardDetected(String strPayload) {
        CarData car = getCarByTezCard(strPayload);
        if (car != null) {
            processCarByMode(car);
        } else {
            if (checkWCB(strPayload, null, 0))
                return;

            if (k2m.koli.MainScreenActivity.newArrivalDialogFragment == null) {

                ModelTEZTicketInventory ticketInventory = DatabaseHelper.getInstance(this).getTEZTicketData(strPayload);
                if (ticketInventory != null && ticketInventory.getCarId() != null && ticketInventory.getCarId() > 0) {
                    MainScreenActivity._instance.onTransferTezTicketCar(CompanyData.getAreaById(ticketInventory.getAreaId()), String.valueOf(ticketInventory.getCarId()), strPayload);
                } else if (ticketInventory == null) {
                    k2m.koli.MainScreenActivity.newArrivalDialogFragment = new NewArrivalDialogFragment(strPayload);
                    k2m.koli.MainScreenActivity.newArrivalDialogFragment.setSendSMSInvisible(true);
                    k2m.koli.MainScreenActivity.newArrivalDialogFragment.show(getSupportFragmentManager(), NewArrivalDialogFragment.TAG);
                }
            } else {
                // An open dialog whose startType is 1 starts editing the code; any other open
                // dialog fills the card field.
                if (k2m.koli.MainScreenActivity.newArrivalDialogFragment.startType != 1) {
                    k2m.koli.MainScreenActivity.newArrivalDialogFragment.fillTezCard(strPayload);
                } else {
                    k2m.koli.MainScreenActivity.newArrivalDialogFragment.startEditingTezCode(strPayload);
                }
            }
        }
    }

    /**
     * Linear search of allCarList, matching the card code without regard to case. An empty code
     * returns null without searching.
     */
    private CarData getCarByTezCard(String tezCard) {
        if (TextUtils.isEmpty(tezCard)) {
            return null;
        }

        for (CarData car : allCarList) {
            if (car.getTezCardAlphaCode().equalsIgnoreCase(tezCard)) {
                return car;
            }
        }

        return null;
    }

    private CarData getCarByTicket(String ticket) {
        if (TextUtils.isEmpty(ticket)) {
            return null;
        }

        for (CarData car : allCarList) {
            // Exact string equality is tried first and short-circuits. Otherwise both values are
            // compared as integers, so "007" matches ticket "7". A non-numeric ticket on either
            // side throws NumberFormatException out of the search.
            if (car.getTicketNo().equals(ticket) || Integer.parseInt(car.getTicketNo()) == Integer.parseInt(ticket)) {
                return car;
            }
        }

        return null;
    }

    private CarData getCarByNfcTag(long nfcTag) {
        // Zero or negative tag numbers never match, so the unset value 0 cannot select a car.
        if (nfcTag <= 0) {
            return null;
        }

        for (CarData car : allCarList) {
            if (car.getNfcTag() == nfcTag) {
                return car;
            }
        }

        return null;
    }

    /**
     * Points the shared static handler at this instance first, then posts the show or hide message
     * with a 100 ms delay instead of acting on the dialog directly.
     */
    public void handleDialog(final DialogFragment dialog, boolean show) {
        pauseHandler.setActivity(this);

        if (show) {
            pauseHandler.sendMessageDelayed(pauseHandler.createShowDialogMessage(dialog), 100);
        } else {
            pauseHandler.sendMessageDelayed(pauseHandler.createHideDialogMessage(dialog), 100);
        }
    }

    @Override
    public void onCarClick(final CarData car) {
        // Only cars still unscanned offer a return. Tapping a car that was already found does
        // nothing.
        if (notFoundCarList.contains(car)) {
            new CustomDialogFragment(3, getString(R.string.car_inventory_return_one_car_title), String.format(getString(R.string.car_inventory_return_one_car_message), car.getTicketToDisplay()),
                    getString(R.string.yes), getString(R.string.no), new CustomDialogFragment.CustomDialogFragmentCallback() {

                @Override
                public void onYesClicked() {
                    if (CompanyData.getIsSharedMode() && CompanyData.getActiveEmployees().size() > 1) {
                        // Remembered for onActivityResult, which then returns just this car
                        // instead of the whole remaining list.
                        clickedCar = car;
                        Intent intent = new Intent(CarInventoryActivity.this, ValidatePINActivity.class);
                        intent.putExtra("INTENT_EXTRA_CHECK_IS_USER_LOGGED", true);
                        startActivityForResult(intent, 47);
                    } else {
                        returnCar(car, CompanyData.getPin());
                    }
                }

                @Override
                public void onNoClicked() {
                    //nothing to do here
                }

                @Override
                public void on3rdClicked() {
                    //nothing to do here
                }

                @Override
                public void onClose() {
                    //nothing to do here
                }
            }, 0).show(getSupportFragmentManager(), "CustomDialogFragment");
        }
    }

    @Override
    public void onCarsReturnAsCarStatusReportPreExecute() {
        Utils.showProgressDialog(this, getString(R.string.car_inventory_return_cars_returning_title), getString(R.string.please_wait));
    }

    @Override
    public void onCarsReturnAsCarStatusReportSuccess(List<CarData> successCars) {
        // Clearing clickedCar stops a later PIN result from returning a car that was already
        // handled.
        clickedCar = null;
        Utils.hideProgressDialog(this);
        // Both lists lose the returned cars. Rebuilding the adapter through setMode, not notifying
        // it, shows the shortened list in either mode.
        notFoundCarList.removeAll(successCars);
        allCarList.removeAll(successCars);
        setMode(mode);
        setInfoData();
    }

    @Override
    public void onCarsReturnAsCarStatusReportError(ModelError err) {
        clickedCar = null;
        Utils.hideProgressDialog(this);
        if (err == null) {
            // A missing error is reported as a connection error, so the dialog always has a code
            // to show.
            err = ModelError.CONNECTION_ERROR;
        }
        handleDialog(new CustomDialogFragment(1, err.getCode()), true);
    }

    @Subscribe
    public void onAddCarToInventory(AddCarToInventoryEvent event) {
        // The new car goes only into allCarList, not notFoundCarList, so it raises the cars-in
        // count but not the remaining count. In not-found mode the grid is not rebuilt, because
        // the list on screen is unchanged.
        allCarList.add(event.getCarData());
        if (mode == CAR_INVENTORY_MODE_ALL_CARS) {
            setMode(CAR_INVENTORY_MODE_ALL_CARS);
        }
        setInfoData();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is not passed to super; it performs the close button's click instead, so leaving
        // always goes through the confirmation dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (btClose != null)
                btClose.performClick();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * This screen only reads tags, so the NFC state and feature hooks here and below do nothing.
     */
    @Override
    protected void onNfcStateEnabled() {

    }

    @Override
    protected void onNfcStateDisabled() {

    }

    @Override
    protected void onNfcStateChange(boolean enabled) {

    }

    @Override
    protected NdefMessage createNdefMessage() {
        // No message is offered for writing, and the write-result hooks below have nothing to
        // report.
        return null;
    }

    @Override
    protected void writeNdefSuccess() {

    }

    @Override
    protected void writeNdefNotWritable() {

    }

    @Override
    protected void writeNdefCannotWriteTech() {

    }

    @Override
    protected void writeNdefFailed(Exception e) {

    }

    @Override
    protected void writeNdefTooSmall(int size, int required) {

    }

    @Override
    protected void onNfcFeatureNotFound() {

    }

    /**
     * Non-NDEF and empty NDEF tags are ignored without feedback, unlike unsupported record types,
     * which show a toast.
     */
    @Override
    protected void readNonNdefMessage() {

    }

    @Override
    protected void readEmptyNdefMessage() {

    }

}
