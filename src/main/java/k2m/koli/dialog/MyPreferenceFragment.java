/*
 * Shows the app's settings screen from an XML resource, keeps each list's summary text in step
 * with its value, and pushes the choices out to shared preferences, the global CompanyData state
 * and the main screen. onCreate looks up each list and hides the ones the employee role or company
 * settings do not need. It then attaches change listeners and finally calls getPreferences to load
 * the stored values. Car-request and honk choices are sent to the server by background tasks as
 * soon as they are picked. The spot-prefix options of the car list and the honk list open
 * SpotFilterDialog and finish in onActivityResult, with a static field recording which list asked.
 * The theme, sort, car filter and printer choices are applied and written out by setPreferences,
 * which runs from onDestroy.
 */
package k2m.koli.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.widget.Toast;

import k2m.koli.CompanyData;
import k2m.koli.MainScreenActivity;
import k2m.koli.R;
import k2m.koli.model.enums.ArrivalOrderViewItemType;
import k2m.koli.model.enums.EmployeeRole;
import k2m.koli.task.SaveEnableCarRequest;
import k2m.koli.task.SetHonkNotification;
import k2m.koli.utils.Config;
import k2m.koli.utils.SharedPreferencesUtils;
import k2m.koli.utils.ValetToast;
import k2m.koli.utils.cardswiper.CardSwiper;

public class MyPreferenceFragment extends PreferenceFragment {

    private static final String TAG = MyPreferenceFragment.class.getSimpleName();
    /**
     * Intent extra key under which onActivityResult reads the spot prefix returned by
     * SpotFilterDialog.
     */
    public static final String SPOT_FILTER_EXTRA = "SPOT_FILTER_EXTRA";
    private ListPreference list;
    private ListPreference sort_list;
    private ListPreference show_all_cars;
    private ListPreference show_all_bags;
    private ListPreference swiper;
    private ListPreference printer;
    private ListPreference honk;
    private ListPreference enable_car_request;
    private ListPreference spot_cars;
    CheckBoxPreference checkbox;
    EditTextPreference editText;
    /**
     * The private "SMSValet" store: getPreferences reads from it and setPreferences writes to it.
     */
    private SharedPreferences preferences;

    /**
     * Set only by a successful honk save; setPreferences then asks the main screen to start
     * honking.
     */
    private boolean startHonk = false;

    /**
     * Records which list opened the spot dialog: 0 none, 1 the car list, 2 the honk list. It is
     * static, so all instances share it, and any result for request 70 resets it to 0.
     */
    private static int spotPreferenceClicked = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opened before getPreferences, at the end of onCreate, reads the stored values from it.
        preferences = getActivity().getSharedPreferences(
                "SMSValet", Context.MODE_PRIVATE);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences);

        // Each lookup casts by key, so the keys must match ListPreference entries in
        // R.xml.preferences.
        list = (ListPreference) findPreference("theme_list");
        list.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // The first theme value maps to entry 0 and any other value to entry 1, so exactly
                // two themes are assumed. For example, choosing theme_values[0] shows entries[0]
                // as the summary. Returning true lets the preference keep the value.
                int pos = newValue.toString().equals(getResources().getStringArray(R.array.theme_values)[0]) ? 0 : 1;
                list.setSummary(list.getEntries()[pos]);
                return true;
            }
        });

        sort_list = (ListPreference) findPreference("sorting_type");
        sort_list.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                int sortType = Integer.parseInt(newValue.toString());
                // The summary comes from the sort enum's own text, not from the list entry. So the
                // list value must be the sort type number that TICKET_SORT resolves.
                String sortTxt = CompanyData.TICKET_SORT.getTicketSort(sortType).asString();
                sort_list.setSummary(sortTxt);
                return true;
            }
        });

        show_all_cars = (ListPreference) findPreference("all_cars");

        // Without a SPOT arrival item the list gets short arrays with no spot-prefix option. A
        // stored 2 is lowered to 1 because getPreferences puts any stored value other than 1 or 0
        // on the third entry.
        if (CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.SPOT) == null) {
            show_all_cars.setEntries(R.array.allcars_entries_short);
            show_all_cars.setEntryValues(R.array.allcars_values_short);

            if (SharedPreferencesUtils.readShowAllCars(getActivity()) == 2) {
                SharedPreferencesUtils.writeShowAllCars(getActivity(), 1);
            }
        }

        show_all_cars.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // Value "2" asks for a spot prefix first. Returning false keeps the earlier value,
                // so a cancelled dialog changes nothing, and onActivityResult sets "2" with its
                // summary once the dialog returns a prefix.
                if (newValue.toString().equals("2")) {
                    // The spot dialog's result goes to onActivityResult, which reads this marker
                    // to know it must update the car list.
                    spotPreferenceClicked = 1;
                    Intent intent = new Intent(getActivity(), SpotFilterDialog.class);
                    startActivityForResult(intent, 70);
                    return false;
                } else {
                    // "1" shows entries[0] and any other value shows entries[1], so the entry
                    // arrays must list "1" before "0".
                    show_all_cars.setSummary(newValue.toString().equals("1") ? show_all_cars.getEntries()[0] : show_all_cars.getEntries()[1]);
                }
                return true;
            }
        });

        show_all_bags = (ListPreference) findPreference("all_bags");

        // A BELLMAN sees only the bag list, and every other role sees only the car list. The
        // removed list stays referenced by its field, so getPreferences and setPreferences still
        // read and set it.
        if (CompanyData.getEmployeeRoleId() != EmployeeRole.BELLMAN.getId()) {
            getPreferenceScreen().removePreference(show_all_bags);
        } else {
            getPreferenceScreen().removePreference(show_all_cars);
        }

        show_all_bags.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                show_all_bags.setSummary(newValue.toString().equals("1") ? show_all_bags.getEntries()[0] : show_all_bags.getEntries()[1]);
                return true;
            }
        });

        enable_car_request = (ListPreference) findPreference("enable_car_request");
        enable_car_request.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, final Object newValue) {

                // Sends the chosen option number to the server. On success it updates CompanyData
                // and the statistic fragment's car-request view, so the stored option follows the
                // server's answer, not just the list.
                SaveEnableCarRequest task = new SaveEnableCarRequest(
                        new SaveEnableCarRequest.SaveEnableCarRequestCallback() {
                            @Override
                            public void onSaveEnableCarRequestPreExecute() {

                            }

                            @Override
                            public void onSaveEnableCarRequestSuccess(boolean isCarRequestEnabled) {
                                CompanyData.setCurrentEnableCarRequest(isCarRequestEnabled);
                                Log.v(TAG, "instance " + MainScreenActivity._instance + "; statisticFragment "
                                        + (MainScreenActivity._instance != null ? MainScreenActivity._instance.getStatisticFragment() : null));
                                if (MainScreenActivity._instance != null && MainScreenActivity._instance.getStatisticFragment() != null)
                                    MainScreenActivity._instance.getStatisticFragment().setCarRequest();
                                // The settings may have been closed before the answer came.
                                if (!isAdded()) return;
                                String enableCarReqSummary = "";
                                // Only option "2" gets the longer summary, built from the current
                                // on and off car-request counts.
                                if (newValue.toString().equals("2")) {
                                    enableCarReqSummary = getString(R.string.dynamically) + " " + getString(R.string.enable_below) + " "
                                            + CompanyData.getOnCarRequestCount() + ", " + getString(R.string.disable_above) + " "
                                            + CompanyData.getOffCarRequestCount();
                                }
                                // The count summary replaces the entry text only when that text is
                                // shorter than 10 characters.
                                if (enableCarReqSummary.length() > 0 && enable_car_request.getEntry().length() < 10) {
                                    enable_car_request.setSummary(enableCarReqSummary);
                                }
                            }

                            @Override
                            public void onSaveEnableCarRequestServerError(int error) {
                                ValetToast.Companion.makeText(getActivity(), MainScreenActivity.getResString(R.string.error), Toast.LENGTH_SHORT).show();
                            }
                        },
                        Integer.parseInt(newValue.toString())
                );
                task.execute();
                // Set at once, before the server answers: "1" uses entries[0], "0" uses
                // entries[1], and anything else uses entries[2]. A successful save for "2" may
                // replace it later.
                String enableCarReqSummary = newValue.toString().equals("1") ? enable_car_request.getEntries()[0].toString() : newValue.toString().equals("0") ? enable_car_request.getEntries()[1].toString() : enable_car_request.getEntries()[2].toString();
                enable_car_request.setSummary(enableCarReqSummary);
                return true;
            }
        });

        // The list stays visible but greyed out when company config forbids editing. It is removed
        // entirely when car requests are off or the role is BELLMAN.
        enable_car_request.setEnabled(CompanyData.isEnableEditCarRequestConfig());
        if (!CompanyData.isEnableCarRequest() || CompanyData.getEmployeeRoleId() == EmployeeRole.BELLMAN.getId()) {
            getPreferenceScreen().removePreference(enable_car_request);
        }

        swiper = (ListPreference) findPreference("swiper");
        swiper.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The card swiper is purged on every change, including switching it off, before
                // the new type is recorded.
                CardSwiper.purge();
                // The value sets both the stored type and the entry shown. "4" gives "AC BT" and
                // entry 3, "3" gives "AC Jack" and entry 2, and "2" gives "BT MAG" and entry 0.
                // Any other nonzero value gives "SHUTTLE" and entry 1. "0" turns the status off,
                // clears the type and shows entry 4.
                if (!newValue.toString().equals("0")) {
                    SharedPreferencesUtils.writeSwiperStatus(getActivity(), 1);
                    if (newValue.toString().equals("4")) {
                        SharedPreferencesUtils.writeSwiperTypeEnabled(getActivity(), "AC BT");
                        swiper.setValue(String.valueOf(swiper.getEntryValues()[3].toString()));
                        swiper.setSummary(swiper.getEntries()[3]);
                    } else if (newValue.toString().equals("3")) {
                        SharedPreferencesUtils.writeSwiperTypeEnabled(getActivity(), "AC Jack");
                        swiper.setValue(String.valueOf(swiper.getEntryValues()[2].toString()));
                        swiper.setSummary(swiper.getEntries()[2]);
                    } else if (newValue.toString().equals("2")) {
                        SharedPreferencesUtils.writeSwiperTypeEnabled(getActivity(), "BT MAG");
                        swiper.setValue(String.valueOf(swiper.getEntryValues()[0].toString()));
                        swiper.setSummary(swiper.getEntries()[0]);
                    } else {
                        SharedPreferencesUtils.writeSwiperTypeEnabled(getActivity(), "SHUTTLE");
                        swiper.setValue(String.valueOf(swiper.getEntryValues()[1].toString()));
                        swiper.setSummary(swiper.getEntries()[1]);
                    }
                } else {
                    SharedPreferencesUtils.writeSwiperStatus(getActivity(), 0);
                    // A null type is what getPreferences reads back as the off position "0".
                    SharedPreferencesUtils.writeSwiperTypeEnabled(getActivity(), null);
                    swiper.setValue(String.valueOf(swiper.getEntryValues()[4].toString()));
                    swiper.setSummary(swiper.getEntries()[4]);
                }

                return true;
            }
        });

        if (!CompanyData.isSwiperNeeded()) {
            getPreferenceScreen().removePreference(swiper);
        }

        printer = (ListPreference) findPreference("printer");
        printer.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                printer.setSummary(newValue.toString().equals("1") ? printer.getEntries()[0] : printer.getEntries()[1]);
                return true;
            }
        });
        // With no printer ticket text for the company, the printer list is hidden.
        if (CompanyData.getPrinterTicketText() == null) {
            getPreferenceScreen().removePreference(printer);
        }

        honk = (ListPreference) findPreference("honk");
        // The honk list is shown only when the area is under a key controller or is
        // key-controlled.
        if (!CompanyData.isAreaUnderKeyController() && !CompanyData.isAreaKeyControlled()) {
            getPreferenceScreen().removePreference(honk);
        }
        honk.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Unlike the car list, this returns true, so "2" is kept right away. The server
                // save waits for a non-empty prefix in onActivityResult.
                if (newValue.toString().equals("2")) {
                    spotPreferenceClicked = 2;
                    Intent intent = new Intent(getActivity(), SpotFilterDialog.class);
                    startActivityForResult(intent, 70);
                } else {
                    // "0" saves ONLY_KEY_CONTROLLER and any other value saves ALL_DEVICES, both
                    // with an empty spot prefix.
                    CompanyData.HONK_NOTIFICATION_TYPE type = newValue.toString().equals("0") ? CompanyData.HONK_NOTIFICATION_TYPE.ONLY_KEY_CONTROLLER : CompanyData.HONK_NOTIFICATION_TYPE.ALL_DEVICES;
                    saveHonkConfig(type, "");

                    String txt = newValue.toString().equals("0") ? honk.getEntries()[0].toString() : newValue.toString().equals("1") ? honk.getEntries()[1].toString() : honk.getEntries()[2].toString();

                    honk.setSummary(txt);
                }
                return true;
            }
        });

        // Runs after all removals and listeners are in place, loading the stored values and
        // summaries into every list, hidden ones included.
        getPreferences();
    }

    /**
     * Applies the screen's current values to the running app and then commits them to the store.
     * The checks against stored values come before the editor writes, so a changed setting is
     * still detected.
     */
    public void setPreferences() {
        if (list.getValue().equals(getResources().getStringArray(R.array.theme_values)[0]))
            Config.THEME = R.style.Theme_Dark;
        else
            Config.THEME = R.style.Theme_Light;


        Log.v(TAG, "sort_list.getValue() " + sort_list.getValue());
        // The tickets are re-sorted and refreshed only when the chosen sort type differs from the
        // stored one.
        if (Integer.parseInt(sort_list.getValue()) != SharedPreferencesUtils.readTicketsSortType(getActivity())) {
            CompanyData.setTicketsSort(Integer.parseInt(sort_list.getValue()));

            Log.v(TAG, "zmieniono sortowanie na " + CompanyData.getTicketsSortType().asString());

            if (MainScreenActivity._instance != null) {
                if (MainScreenActivity._instance.ticketsFragment != null) {
                    MainScreenActivity._instance.ticketsFragment.updateTickets();
                }
            }
        }

        // The car filter is written and the tickets refreshed every time, whether or not the
        // filter changed.
        SharedPreferencesUtils.writeShowAllCars(getActivity(), Integer.parseInt(show_all_cars.getValue()));
        if (MainScreenActivity._instance != null) {
            if (MainScreenActivity._instance.ticketsFragment != null) {
                MainScreenActivity._instance.ticketsFragment.updateTickets();
            }
        }
        // The theme is compared with the stored one before the editor below writes KEY_THEME. A
        // change recreates the main screen with Config.THEME.
        if (!list.getValue().equals(SharedPreferencesUtils.readTheme(getActivity()))) {
            if (MainScreenActivity._instance != null) {
                MainScreenActivity._instance.setTheme(Config.THEME);
                // On platforms without Activity.recreate, the call throws NoSuchMethodError and
                // the view is refreshed in place instead.
                try {
                    MainScreenActivity._instance.recreate();
                } catch (NoSuchMethodError e) {
                    MainScreenActivity._instance.updateView();
                }
            }
        }

        // Read before the commit below, so the check at the end can still tell that the printer
        // setting changed.
        int lastPrinterPref = SharedPreferencesUtils.readPrinterEnabled(getActivity());
        if (Integer.parseInt(printer.getValue()) != SharedPreferencesUtils.readPrinterEnabled(getActivity())) {
            if (MainScreenActivity._instance != null) {
                if (MainScreenActivity._instance.getStatisticFragment() != null) {
                    MainScreenActivity._instance.getStatisticFragment().updatePrinterIcon(Integer.parseInt(printer.getValue()));
                }
            }
        }

        if(startHonk) {
            MainScreenActivity._instance.startHonkIfNotRunningForRequested();
        }

        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("KEY_THEME", list.getValue());
        editor.putInt("KEY_TICKETS_SORT_TYPE", Integer.parseInt(sort_list.getValue()));
        editor.putInt("KEY_SWIPER_STATUS", Integer.parseInt(swiper.getValue()));
        editor.putInt("KEY_PRINTER_STATUS", Integer.parseInt(printer.getValue()));
        editor.putInt("KEY_SHOW_ALL_CARS_NEW", Integer.parseInt(show_all_cars.getValue()));
        editor.putInt("KEY_SHOW_ALL_BAGS", Integer.parseInt(show_all_bags.getValue()));
        // commit writes to the store synchronously before the car data is refreshed below.
        editor.commit();

        // A printer change reopens the selected car's data, so its view matches the new printer
        // setting.
        if (Integer.parseInt(printer.getValue()) != lastPrinterPref) {
            //Refresh car info
            if (MainScreenActivity.selectedCar != null)
                MainScreenActivity._instance.getCarInfoFragment().openCarData(MainScreenActivity.selectedCar);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        // Settings are applied here, before super.onDestroy, while getActivity still returns the
        // host activity.
        setPreferences();

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Both spot dialogs use request code 70. A result other than RESULT_OK leaves every value
        // as it was.
        if (requestCode == 70) {
            if (resultCode == Activity.RESULT_OK) {

                if (spotPreferenceClicked == 1) {
                    // A returned prefix is stored and the third (spot) entry is selected, with the
                    // prefix in its summary. Without one, the list returns to the stored setting
                    // using the same mapping as getPreferences.
                    if (data.hasExtra(SPOT_FILTER_EXTRA)) {
                        SharedPreferencesUtils.writeSpotStartsWithFilter(getActivity(), data.getStringExtra(SPOT_FILTER_EXTRA));
                        show_all_cars.setValue(String.valueOf(show_all_cars.getEntryValues()[2]));
                        show_all_cars.setSummary(String.format(getString(R.string.spot_filter_starts_with_summary), data.getStringExtra(SPOT_FILTER_EXTRA)));
                    } else if (SharedPreferencesUtils.readShowAllCars(getActivity()) == 1) {
                        show_all_cars.setValue(String.valueOf(show_all_cars.getEntryValues()[0]));
                        show_all_cars.setSummary(show_all_cars.getEntry());
                    } else if (SharedPreferencesUtils.readShowAllCars(getActivity()) == 0) {
                        show_all_cars.setValue(String.valueOf(show_all_cars.getEntryValues()[1]));
                        show_all_cars.setSummary(show_all_cars.getEntry());
                    } else {
                        show_all_cars.setValue(String.valueOf(show_all_cars.getEntryValues()[2]));
                        show_all_cars.setSummary(String.format(getString(R.string.spot_filter_starts_with_summary), SharedPreferencesUtils.readSpotStartsWithFilter(getActivity())));
                    }
                } else if (spotPreferenceClicked == 2) {
                    // Honk is saved as SPOT_STARTS_WITH only when the returned prefix is non-null
                    // and non-empty.
                    if (data.hasExtra(SPOT_FILTER_EXTRA) && data.getStringExtra(SPOT_FILTER_EXTRA) != null
                            && data.getStringExtra(SPOT_FILTER_EXTRA).length() > 0) {
                        honk.setSummary(honk.getEntries()[2].toString() + " " + data.getStringExtra(SPOT_FILTER_EXTRA));
                        saveHonkConfig(CompanyData.HONK_NOTIFICATION_TYPE.SPOT_STARTS_WITH, data.getStringExtra(SPOT_FILTER_EXTRA));
                    }
                }
            }
            spotPreferenceClicked = 0;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Copies stored and CompanyData values into each list and sets a summary for each. It is
     * called once at the end of onCreate.
     */
    private void getPreferences() {
        if (list == null) {
            Log.v(TAG, "list null");
        }
        // When no theme is stored, the first theme value is used.
        list.setValue(preferences.getString("KEY_THEME", list.getEntryValues()[0].toString()));
        list.setSummary(list.getEntry());
        if (sort_list == null) {
            Log.v(TAG, "sort_list null");
        }
        sort_list.setValue("" + CompanyData.getTicketsSortType().asInt());
        sort_list.setSummary(CompanyData.getTicketsSortType().asString());

        // A stored 1 selects entry 0 and a 0 selects entry 1. Any other value selects entry 2,
        // whose summary shows the stored spot prefix.
        if (SharedPreferencesUtils.readShowAllCars(getActivity()) == 1) {
            show_all_cars.setValue(String.valueOf(show_all_cars.getEntryValues()[0]));
            show_all_cars.setSummary(show_all_cars.getEntry());
        } else if (SharedPreferencesUtils.readShowAllCars(getActivity()) == 0) {
            show_all_cars.setValue(String.valueOf(show_all_cars.getEntryValues()[1]));
            show_all_cars.setSummary(show_all_cars.getEntry());
        } else {
            show_all_cars.setValue(String.valueOf(show_all_cars.getEntryValues()[2]));
            show_all_cars.setSummary(String.format(getString(R.string.spot_filter_starts_with_summary), SharedPreferencesUtils.readSpotStartsWithFilter(getActivity())));
        }

        show_all_bags.setValue(String.valueOf(SharedPreferencesUtils.readShowAllBags(getActivity())));
        show_all_bags.setSummary(show_all_bags.getEntry());

        if (enable_car_request == null) {
            Log.v(TAG, "enable_car_request null");
        }
        enable_car_request.setValue("" + CompanyData.getCarRequestOption());
        // Option 2 shows the dynamic summary with the on and off counts. Any other option shows
        // its entry text.
        if (CompanyData.getCarRequestOption() != 2) {
            enable_car_request.setSummary(enable_car_request.getEntry());
        } else {
            enable_car_request.setSummary(getString(R.string.dynamically) + " " + getString(R.string.enable_below) + " "
                    + CompanyData.getOnCarRequestCount() + ", " + getString(R.string.disable_above) + " "
                    + CompanyData.getOffCarRequestCount());
        }

        String swiperTypeEnabled = preferences.getString("KEY_SWIPER_TYPE_ENABLED", null);

        // Maps the stored swiper type back to a value: null gives "0", "SHUTTLE" gives "1", "BT
        // MAG" gives "2", "AC Jack" gives "3" and anything else gives "4". For example, "AC Jack"
        // becomes "3", which the swiper listener pairs with entry index 2.
        String swiperTypeEnabledPos = swiperTypeEnabled == null ? "0" : swiperTypeEnabled.equals("SHUTTLE") ? "1" :
                swiperTypeEnabled.equals("BT MAG") ? "2" : swiperTypeEnabled.equals("AC Jack") ? "3" : "4";

        swiper.setValue(swiperTypeEnabledPos);
        swiper.setSummary(swiper.getEntry());
        // With no stored printer status, the second entry value is the default.
        printer.setValue(String.valueOf(preferences.getInt("KEY_PRINTER_STATUS", Integer.parseInt(printer.getEntryValues()[1].toString()))));
        printer.setSummary(printer.getEntry());

        honk.setValue(String.valueOf(CompanyData.getHonkNotificationType().getValue()));
        // Value "3" has a fixed different-area summary. Value "2" then has its summary replaced
        // with the third entry plus the saved prefix.
        honk.setSummary(honk.getValue().equals("3") ? getString(R.string.honking_config_different_area) : honk.getEntry());

        if (honk.getValue().equals("2"))
            honk.setSummary(honk.getEntries()[2].toString() + " " + CompanyData.getHonkIfSpotStartsWith());
    }

    /**
     * Sends the honk type and prefix in a background task. On success it stores both in
     * CompanyData and sets startHonk, which setPreferences reads when the settings close. On error
     * it only shows a toast.
     */
    public void saveHonkConfig(CompanyData.HONK_NOTIFICATION_TYPE type, String spotStartsWith) {
        SetHonkNotification task = new SetHonkNotification(
                type,
                spotStartsWith,
                new SetHonkNotification.SetHonkNotificationCallback() {
                    @Override public void onSetHonkNotificationSuccess(CompanyData.HONK_NOTIFICATION_TYPE type, String spotFilter) {
                        CompanyData.setHonkNotificationType(type);
                        CompanyData.setHonkIfSpotStartsWith(spotFilter);

                        startHonk = true; //start honk on preferences saved
                    }

                    @Override public void onSetHonkNotificationError(int error) {
                        ValetToast.Companion.makeText(getActivity(), MainScreenActivity.getResString(R.string.error), Toast.LENGTH_SHORT).show();
                    }
                }
        );
        task.execute();
    }
}
