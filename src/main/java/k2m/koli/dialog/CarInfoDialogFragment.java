/*
 * Shows a read-only summary of one car in a dialog with no title bar. onCreateView reads the car
 * id from the fragment arguments and looks the car up in CompanyData. If the car is found, it
 * passes the car to prepareCarInfoView, which reveals only the TextViews whose value is present
 * and builds extra rows for additional fields. Dates and times arrive as fixed-pattern strings and
 * are reformatted by getFormattedDate and getFormattedTime into the device's date and time style.
 * The close button removes the fragment itself.
 */
package k2m.koli.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.R;
import k2m.koli.model.ArrivalOrderItem;
import k2m.koli.model.ModelAdditionalFieldValue;
import k2m.koli.model.ModelCarField;
import k2m.koli.model.ModelEmployee;
import k2m.koli.model.enums.ArrivalOrderViewItemType;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.Utils;

public class CarInfoDialogFragment
        extends DialogFragment
{
    public static final String TAG = CarInfoDialogFragment.class.getSimpleName();
    /**
     * Argument key for the car id. onCreateView reads it through getArguments(), so callers must
     * attach an arguments bundle or the read throws.
     */
    public static final String INTENT_EXTRA_CAR_ID = "INTENT_EXTRA_CAR_ID";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.dialog_car_info, container, false);

        // getDialog() is null when the fragment is embedded instead of shown as a dialog, so the
        // title bar is only removed when a dialog exists.
        if (getDialog() != null)
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        String idCar = getArguments().getString(INTENT_EXTRA_CAR_ID);

        CarData car = null;

        if (idCar != null)
            car = CompanyData.getCarById(idCar);

        // With no id or an unknown car, the inflated layout is returned unfilled with its default
        // visibility, but the close button is still wired below.
        if (car != null)
            prepareCarInfoView(car, v);

        v.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Pops the back stack and then also removes this fragment explicitly, so it
                // disappears whether or not it was added with a back stack entry.
                getFragmentManager().popBackStack();
                getFragmentManager().beginTransaction().remove(CarInfoDialogFragment.this).commit();
            }
        });

        return v;
    }

    private void prepareCarInfoView(CarData car, View v)
    {
        // The header uses the ticket-specific format when the car has a non-empty ticket,
        // otherwise the generic car info title.
        Utils.setHeader(
                v.findViewById(R.id.header),
                0,
                (car.getTicketToDisplay() != null && !car.getTicketToDisplay().isEmpty())
                        ? String.format(getString(R.string.car_info_ticket), car.getTicketToDisplay())
                        : getString(R.string.car_info)
        );

        // Each block below follows the same rule: a row is filled and made visible only when its
        // value is non-null and non-empty, otherwise it keeps the layout's visibility.
        if (car.getReturnDate() != null && !car.getReturnDate().isEmpty())
        {
            TextView tvReturnDate = (TextView) v.findViewById(R.id.car_return_date);
            tvReturnDate.setText(String.format(getString(R.string.car_info_return_date),
                    getFormattedDate(car.getReturnDate())));
            tvReturnDate.setVisibility(View.VISIBLE);
        }

        if (car.getReturnTime() != null && !car.getReturnTime().isEmpty())
        {
            TextView tvReturnTime = (TextView) v.findViewById(R.id.car_return_time);
            tvReturnTime.setText(String.format(getString(R.string.car_info_return_time),
                    getFormattedTime(car.getReturnTime())));
            tvReturnTime.setVisibility(View.VISIBLE);
        }

        if (car.getSpot() != null && !car.getSpot().isEmpty())
        {
            TextView tvSpot = (TextView) v.findViewById(R.id.car_spot);
            tvSpot.setText(String.format(getString(R.string.car_info_spot), car.getSpot()));
            tvSpot.setVisibility(View.VISIBLE);
        }

        if (car.getStand() != null && !car.getStand().isEmpty())
        {
            TextView tvStand = (TextView) v.findViewById(R.id.car_stand);
            tvStand.setText(String.format(getString(R.string.car_info_stand), car.getStand()));
            tvStand.setVisibility(View.VISIBLE);
        }

        if (car.getGate() != null && !car.getGate().isEmpty())
        {
            TextView tvGate = (TextView) v.findViewById(R.id.car_gate);
            tvGate.setText(String.format(getString(R.string.car_info_gate), car.getGate()));
            tvGate.setVisibility(View.VISIBLE);
        }

        if (car.getFlightNumber() != null && !car.getFlightNumber().isEmpty())
        {
            TextView tvFlightNumber = (TextView) v.findViewById(R.id.car_flight_number);
            tvFlightNumber.setText(String.format(getString(R.string.car_info_flight_number), car.getFlightNumber()));
            tvFlightNumber.setVisibility(View.VISIBLE);
        }

        if (car.getTailNumber() != null && !car.getTailNumber().isEmpty())
        {
            TextView tvTailNumber = (TextView) v.findViewById(R.id.car_tail_number);
            tvTailNumber.setText(String.format(getString(R.string.car_info_tail_number), car.getTailNumber()));
            tvTailNumber.setVisibility(View.VISIBLE);
        }

        // getCheckingBag is a three-state Boolean: null leaves the row hidden, while true and
        // false show the yes or no string.
        if (car.getCheckingBag() != null)
        {
            TextView tvCheckingBag = (TextView) v.findViewById(R.id.car_checking_bag);
            tvCheckingBag.setText(String.format(getString(R.string.car_info_checking_bag), getString(
                    car.getCheckingBag() ? R.string.yes : R.string.no)));
            tvCheckingBag.setVisibility(View.VISIBLE);
        }

        if (car.getCustomerName() != null && !car.getCustomerName().isEmpty())
        {
            TextView tvLastName = (TextView) v.findViewById(R.id.car_last_name);
            tvLastName.setText(String.format(getString(R.string.car_info_last_name), car.getCustomerName()));
            tvLastName.setVisibility(View.VISIBLE);
        }

        if (car.getPlate() != null && !car.getPlate().isEmpty())
        {
            TextView tvPlate = (TextView) v.findViewById(R.id.car_plate);
            tvPlate.setText(String.format(getString(R.string.car_info_plate), car.getPlate()));
            tvPlate.setVisibility(View.VISIBLE);
        }

        // The driver row comes from the employee looked up by the car's employee id and appears
        // only if that employee exists and has a non-empty name.
        ModelEmployee employee = CompanyData.getEmployeeById(car.getEmployeeId());

        if (employee != null && employee.name != null && !employee.name.isEmpty())
        {
            TextView tvDriver = (TextView) v.findViewById(R.id.car_driver);
            tvDriver.setText(String.format(getString(R.string.car_info_driver), employee.name));
            tvDriver.setVisibility(View.VISIBLE);
        }

        LinearLayout containerAdditionalFields = (LinearLayout) v.findViewById(R.id.car_additional_fields);
        // The airline item is looked up once before the loop; when it is null, every additional
        // field goes through the generic branch.
        ArrivalOrderItem arrivalOrderItemAirline = CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.AIRLINE);

        // Each entry is a packed string. ModelAdditionalFieldValue parses the field id and value
        // from it, while the generic branch below splits the raw entry again itself.
        for (String fieldId : car.carAdditionalFields)
        {
            ModelAdditionalFieldValue additionalFieldValue = new ModelAdditionalFieldValue(fieldId);

            // An entry whose field id matches the airline item's field id and has a non-empty
            // value fills the dedicated airline row. If several match, the last one wins because
            // the same TextView is overwritten. A match with an empty value falls through to the
            // generic branch.
            if (arrivalOrderItemAirline != null && arrivalOrderItemAirline.getAdditionalFieldId() != null
                    && additionalFieldValue.getAdditionalFieldId() == arrivalOrderItemAirline.getAdditionalFieldId()
                    && additionalFieldValue.getValue() != null && additionalFieldValue.getValue().length() > 0)
            {
                TextView tvAirline = (TextView) v.findViewById(R.id.car_airline);
                tvAirline.setText(String.format(getString(R.string.car_info_airline), additionalFieldValue.getValue()));
                tvAirline.setVisibility(View.VISIBLE);
            }
            else
            {
                ModelCarField modelCarField = CompanyData.getCarFieldById(additionalFieldValue.getAdditionalFieldId());
                // Fields that CompanyData does not know are skipped, so no row is added for them.
                if (modelCarField == null)
                    continue;

                TextView tv = new TextView(getActivity());

                String cFieldName = modelCarField.getFieldName() + ": ";
                String cValue = "";

                // The value is the third underscore-separated part. For "7_1_0", tmp is
                // {"7","1","0"} and cValue is "0". With fewer than three parts cValue stays empty
                // and the row shows "-". An entry without underscores is used whole.
                if (fieldId.contains("_"))
                {
                    String tmp[] = fieldId.split("_");
                    if (tmp.length > 2)
                        cValue = tmp[2];
                }
                else
                {
                    cValue = fieldId;
                }

                if (cValue != null && cValue.length() != 0)
                {
                    // OnOff fields map "0" to the off string and any other non-empty value to on,
                    // so "7_1_0" shows as off.
                    if (modelCarField.getFieldType().equals("OnOff"))
                    {
                        if (cValue.equals("0"))
                        {
                            cValue = getString(R.string.off);
                        }
                        else
                        {
                            cValue = getString(R.string.on);
                        }
                    }
                    else if (modelCarField.getFieldType().equals("Date"))
                    {
                        try
                        {
                            DateFormat dateFormat;
                            String dateInCurrentLocale;

                            // Unlike the split above, this reads from index 3 to the end of the
                            // whole entry and parses it as epoch milliseconds. Any index or number
                            // failure shows "-" instead.
                            String additionalFieldValueDate = fieldId.substring(3, fieldId.length());
                            dateFormat = DateUtils.getDateFormat(getActivity());
                            long milliseconds = Long.parseLong(additionalFieldValueDate);
                            Date date = new Date(milliseconds);
                            dateInCurrentLocale = dateFormat.format(date);

                            cValue = dateInCurrentLocale;
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            cValue = "-";
                        }
                    }
                    else if (modelCarField.getFieldType().equals("Time"))
                    {
                        try
                        {
                            DateFormat timeFormat;
                            String timeInCurrentLocale;

                            // Same extraction as the date case, formatted with the device time
                            // format. Failures also show "-".
                            String additionalFieldValueTime = fieldId.substring(3, fieldId.length());
                            timeFormat = DateUtils.getTimeFormat(getActivity());
                            long milliseconds = Long.parseLong(additionalFieldValueTime);
                            Date date = new Date(milliseconds);
                            timeInCurrentLocale = timeFormat.format(date);

                            cValue = timeInCurrentLocale;
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            cValue = "-";
                        }
                    }
                }
                else
                {
                    // An empty value still produces a row, showing the field name followed by "-".
                    cValue = "-";
                }

                // Each generic field gets its own new TextView, appended in list order. The
                // container is revealed only once at least one row has been added.
                tv.setText(cFieldName + cValue);
                containerAdditionalFields.addView(tv);
                containerAdditionalFields.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Parses a yyyy-MM-dd string and re-emits it using the localized pattern of the device date
     * format. Any exception, including the cast failing, yields an empty string, so the caller
     * still shows the label with no value.
     */
    private String getFormattedDate(String inputDate)
    {
        try
        {
            final SimpleDateFormat sdfInput = DateUtils.getSimpleDateFormat("yyyy-MM-dd");
            Date date = sdfInput.parse(inputDate);
            SimpleDateFormat sdfOutput = (SimpleDateFormat) DateUtils.getDateFormat(getActivity());
            SimpleDateFormat sdf = DateUtils.getSimpleDateFormat(sdfOutput.toLocalizedPattern());

            return sdf.format(date);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Same approach as getFormattedDate for an HH:mm:ss string and the device time format,
     * returning an empty string on any failure.
     */
    private String getFormattedTime(String inputTime)
    {
        try
        {
            final SimpleDateFormat sdfInput = DateUtils.getSimpleDateFormat("HH:mm:ss");
            Date time = sdfInput.parse(inputTime);
            SimpleDateFormat sdfOutput = (SimpleDateFormat) DateUtils.getTimeFormat(getActivity());
            SimpleDateFormat sdf = DateUtils.getSimpleDateFormat(sdfOutput.toLocalizedPattern());

            return sdf.format(time);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return "";
        }
    }
}
