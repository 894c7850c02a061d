/*
 * Builds one row per additional service from CompanyData's list, inside a vertical container
 * appended to llParent. Each row holds a name label, a SeekBarAsSwitch with a "completed"
 * CheckBox, and a hidden price row with an edit field. showAdditionalServices must run first: it
 * fills additionalServicesFields and vipServiceIndex, and every later reader and writer walks that
 * list by position, fetching views by fixed child indexes. The getters turn each row's switch and
 * checkbox into a status of 0, 1 or 2 and pair it with a price, returned as a long array, cloned
 * models or "status;price" strings. The two setAdditionalServicesValues overloads push saved data
 * back into the views and decide which controls stay editable, while focus listeners write the
 * static NewArrivalDialogFragment.focusEditText so the in-app numpad knows its target.
 */
package k2m.koli.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;

import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.KeyboardNumpad;
import k2m.koli.MainScreenActivity;
import k2m.koli.R;
import k2m.koli.dialog.NewArrivalDialogFragment;
import k2m.koli.dialog.ServiceChoosePrice;
import k2m.koli.model.FieldsToSend;
import k2m.koli.model.ModelAdditionalService;
import k2m.koli.utils.PriceUtils;
import k2m.koli.utils.Utils;
import k2m.koli.utils.filter.PriceInputFilter;

public class AdditionalServicesFieldsHelper {
    Context context;
    Activity activity;
    LinearLayout llParent;
    LinearLayout llFieldsContainer;
    ScrollView scrollView;
    /**
     * One FieldsToSend per built row, wrapping that row's itemLayout, in catalog order; the
     * getters use the same index i for this list and for CompanyData.getAdditionalServiceList(),
     * so the two must stay aligned.
     */
    ArrayList<FieldsToSend> additionalServicesFields;
    /**
     * Stays -1 until showAdditionalServices meets a service with typeId 1; if several have typeId
     * 1, the last one wins because the loop overwrites it.
     */
    int vipServiceIndex = -1;

    /**
     * llFieldsContainer stays null and the field list empty until showAdditionalServices runs;
     * until then the getters' row loops skip every row, and setEnabled and
     * setAdditionalServicesVisible do nothing.
     */
    public AdditionalServicesFieldsHelper(Context context, Activity activity, LinearLayout llParent, ScrollView scrollView) {
        this.context = context;
        this.activity = activity;
        this.llParent = llParent;
        additionalServicesFields = new ArrayList<>();
        this.scrollView = scrollView;
    }

    /**
     * Nothing is cleared first: a second call adds another container to llParent and appends a
     * second batch of FieldsToSend after the first. The keyboard arguments may be null, and each
     * focus listener checks them before switching keyboards.
     */
    public void showAdditionalServices(View keyboardQwerty, View keyboardNumeric, KeyboardNumpad keyboardNumpad) {
        llFieldsContainer = new LinearLayout(context);
        LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        llFieldsContainer.setLayoutParams(itemLayoutParams);
        llFieldsContainer.setOrientation(LinearLayout.VERTICAL);

        final ArrayList<ModelAdditionalService> additionalServices = CompanyData.getAdditionalServiceList();
        for (int i = 0; i < additionalServices.size(); i++) {
            final ModelAdditionalService modelService = additionalServices.get(i);

            if (modelService.getTypeId() == 1) {
                vipServiceIndex = i;
            }
            // Row layout the getters depend on: itemLayout child 0 is containerLayout (name label
            // at 0, switcherLayout at 1, which holds the switch at 0 and the checkbox at 1);
            // itemLayout child 1 is priceContainerLl (currency label at 0, price field at 1).
            LinearLayout itemLayout = new LinearLayout(context);
            itemLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout containerLayout = new LinearLayout(context);
            containerLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout priceContainerLl = new LinearLayout(context);
            LinearLayout.LayoutParams priceLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // The left margin moves the price row past the name column, which is 80 dp wide on
            // smartphones and 145 dp otherwise.
            if (MainScreenActivity.smartphone) {
                priceLayoutParams.setMargins(Utils.convertDpToPixel(80, context), 0, 0, 0);
            } else {
                priceLayoutParams.setMargins(Utils.convertDpToPixel(148, context), 0, 0, 0);
            }
            priceContainerLl.setLayoutParams(priceLayoutParams);
            priceContainerLl.setOrientation(LinearLayout.HORIZONTAL);

            NoSelectionEditText etService = new NoSelectionEditText(context);
            LinearLayout.LayoutParams etParams = new LinearLayout.LayoutParams(Utils.convertDpToPixel(94, context),
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            etService.setLayoutParams(etParams);
            etService.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            // Tags are 100 plus the index, and CHOOSE_PRICE fields get 200 plus the index below;
            // for the third service (i = 2) that gives 102 or 202.
            // setAdditionalServicesValues(CarData) later sets every field back to 100 plus the
            // index.
            etService.setTag(100 + i);
            etService.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            // A FIXED_PRICE field shows the catalog price and is disabled; on any focus change it
            // disables itself again and passes focus back to the current numpad target, so it
            // never keeps focus.
            if (modelService.getType() == ModelAdditionalService.AdditionalServiceType.FIXED_PRICE) {
                etService.setText(PriceUtils.INSTANCE.priceToInputViewNoCurrency(modelService.getPrice()));
                etService.setEnabled(false);
                etService.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        etService.setEnabled(false);
                        if (NewArrivalDialogFragment.focusEditText != null) {
                            NewArrivalDialogFragment.focusEditText.requestFocus();
                        }
                    }
                });
            } else if (modelService.getType() == ModelAdditionalService.AdditionalServiceType.CHOOSE_PRICE) {
                // CHOOSE_PRICE: gaining focus makes this field the numpad target; focusTag is
                // recorded only when both keyboard views were supplied. The focus change also
                // swaps the QWERTY view for the numeric one and hides the system keyboard on
                // smartphones.
                etService.setHintTextColor(Color.BLACK);
                etService.setTag(200 + i);
                etService.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (keyboardQwerty != null && keyboardNumeric != null && hasFocus) {
                            NewArrivalDialogFragment.focusEditText = v;
                            NewArrivalDialogFragment.focusTag = NewArrivalDialogFragment.focusEditText.getTag();
                        } else if (hasFocus) {
                            NewArrivalDialogFragment.focusEditText = v;
                        }

                        if (keyboardQwerty != null && keyboardQwerty.isShown()) {
                            keyboardQwerty.setVisibility(View.GONE);
                        }
                        if (keyboardNumeric != null && !keyboardNumeric.isShown()) {
                            keyboardNumeric.setVisibility(View.VISIBLE);
                        }
                        if (keyboardNumpad != null) {
                            keyboardNumpad.setKeyboardLayout(3);
                        }

                        if (MainScreenActivity.smartphone) {
                            InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            manager.hideSoftInputFromWindow(etService.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                    }
                });
                etService.setEnabled(true);
                etService.setFocusable(true);
                etService.setClickable(true);
                // On finger up, the field takes focus and opens ServiceChoosePrice with the
                // service's list of prices, under request code 55. Returning true consumes the
                // event, so the field does not treat the touch as ordinary text input.
                etService.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            etService.requestFocus();
                            if (MainScreenActivity.smartphone) {
                                InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                manager.hideSoftInputFromWindow(llParent.getWindowToken(), 0);
                            }
                            activity.startActivityForResult(new ServiceChoosePrice.ServiceChoosePriceIntent(context, modelService.getListPrices()), 55);
                            return true;
                        }
                        return false;
                    }
                });
                // On smartphones TYPE_CLASS_PHONE asks for a digit-style system keyboard;
                // elsewhere TYPE_NULL keeps the system keyboard from opening, so text comes only
                // from the in-app numpad.
                etService.setFilters(PriceInputFilter.Companion.get());
                if (MainScreenActivity.smartphone) {
                    etService.setInputType(InputType.TYPE_CLASS_PHONE);
                } else {
                    etService.setInputType(InputType.TYPE_NULL);
                }
            } else if (modelService.getType() == ModelAdditionalService.AdditionalServiceType.ENTER_PRICE) {
                // ENTER_PRICE acts only when the field gains focus and both keyboard views exist;
                // it then makes this field the numpad target and shows the numeric keyboard with
                // layout 3.
                etService.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (keyboardQwerty != null && keyboardNumeric != null && hasFocus) {
                            NewArrivalDialogFragment.focusEditText = v;

                            if (keyboardQwerty.isShown())
                                keyboardQwerty.setVisibility(View.GONE);

                            if (!keyboardNumeric.isShown())
                                keyboardNumeric.setVisibility(View.VISIBLE);
                            keyboardNumpad.setKeyboardLayout(3);

                        }
                    }
                });
                etService.setFilters(PriceInputFilter.Companion.get());
                if (MainScreenActivity.smartphone) {
                    etService.setInputType(InputType.TYPE_CLASS_PHONE);
                } else {
                    etService.setInputType(InputType.TYPE_NULL);
                }

            }
            // Runs after the type branches, so when areas are key-controlled the field ends up
            // disabled even for CHOOSE_PRICE, which enabled it above.
            if (CompanyData.isAreaKeyControlled()) {
                etService.setEnabled(false);
            }

            TextView labelTv = new TextView(context);
            LinearLayout.LayoutParams labelTvParams = new LinearLayout.LayoutParams(Utils.convertDpToPixel(111, context),
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            labelTv.setLayoutParams(labelTvParams);
            labelTv.setText(String.format(context.getString(R.string.price_with_currency), PriceUtils.INSTANCE.currencySymbol()));
            labelTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
            priceContainerLl.addView(labelTv);
            priceContainerLl.addView(etService);
            // The price row starts hidden; releasing the switch or restoring saved values shows
            // it.
            priceContainerLl.setVisibility(View.GONE);

            TextView serviceNameTV = new TextView(context);
            serviceNameTV.setText(additionalServices.get(i).getServiceName() + ":");
            if (!MainScreenActivity.smartphone) {
                serviceNameTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
            } else {
                serviceNameTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            }
            // The name column is 145 dp, or 80 dp on smartphones, with right-aligned text, so the
            // colon sits next to the switch.
            LinearLayout.LayoutParams serviceNameLayoutParams = new LinearLayout.LayoutParams(getPixels(145),
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            if (MainScreenActivity.smartphone) {
                serviceNameLayoutParams.width = (getPixels(80));

            }

            serviceNameTV.setLayoutParams(serviceNameLayoutParams);
            serviceNameTV.setGravity(Gravity.RIGHT);
            containerLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            containerLayout.addView(serviceNameTV);


            LinearLayout.LayoutParams wrapContentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams switcherLayoutParams2 = new LinearLayout.LayoutParams(getPixels(108), getPixels(38));
            switcherLayoutParams2.setMargins(getPixels(5), 0, 0, 0);
            final LinearLayout.LayoutParams checkAndSwitchParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // This margin is 5 raw pixels, not dp like the other sizes here.
            checkAndSwitchParams.setMargins(5, 0, 0, 0);
            final LinearLayout switcherLayout = new LinearLayout(context);
            switcherLayout.setLayoutParams(wrapContentParams);
            switcherLayout.setOrientation(LinearLayout.HORIZONTAL);
            switcherLayout.setGravity(Gravity.CENTER_VERTICAL);
            SeekBarAsSwitch switcher = new SeekBarAsSwitch(context);
            switcher.setLayoutParams(switcherLayoutParams2);
            if (CompanyData.isAreaKeyControlled()) {
                switcher.setEnabled(false);
            }
            final CheckBox completedCb = new CheckBox(context);
            completedCb.setButtonDrawable(android.R.color.transparent);
            completedCb.setBackgroundResource(R.drawable.btns_completed);
            completedCb.setLayoutParams(checkAndSwitchParams);
            // INVISIBLE rather than GONE keeps the checkbox's space reserved, so the switch does
            // not shift when the checkbox appears.
            completedCb.setVisibility(View.INVISIBLE);
            if (CompanyData.isAreaKeyControlled()) {
                completedCb.setEnabled(false);
            }
            final LinearLayout finalPriceContainerLl = priceContainerLl;
            switcher.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // On/off is decided by where the thumb is released: with a max of 100, a
                    // release at 49 counts as off and hides the price row and unchecks the
                    // checkbox, while a release at 50 counts as on.
                    if (seekBar.getProgress() < seekBar.getMax() / 2) {
                        finalPriceContainerLl.setVisibility(View.GONE);
                        completedCb.setVisibility(View.INVISIBLE);
                        completedCb.setChecked(false);
                    } else {
                        // A service with typeId 1, or a recurring one, gets no price row or
                        // visible checkbox; the hidden checkbox is checked, so the getters report
                        // status 2 for it once it is switched on.
                        if (modelService.getTypeId() != 1 && modelService.isRecuring() != 1) {
                            finalPriceContainerLl.setVisibility(View.VISIBLE);
                            completedCb.setVisibility(View.VISIBLE);
                            if (etService.isEnabled()) {
                                // Focus moves to the price field only if it is enabled, since
                                // FIXED_PRICE and key-controlled fields are disabled.
                                etService.requestFocus();
                                NewArrivalDialogFragment.focusEditText = etService;
                            }
                        } else {
                            finalPriceContainerLl.setVisibility(View.GONE);
                            completedCb.setVisibility(View.GONE);
                            completedCb.setChecked(true);
                        }
                        // Scrolls to the bottom so a price row that has just appeared is on
                        // screen.
                        scrollView.fullScroll(View.FOCUS_DOWN);

                    }
                    // This listener is only attached to SeekBarAsSwitch instances, so the cast
                    // holds.
                    SeekBarAsSwitch tempSeekBar = (SeekBarAsSwitch) seekBar;
                    tempSeekBar.updateSwitch();
                }

            });
            switcherLayout.addView(switcher);

            switcherLayout.addView(completedCb);
            containerLayout.addView(switcherLayout);

            itemLayout.addView(containerLayout);
            itemLayout.addView(priceContainerLl);
            llFieldsContainer.addView(itemLayout);
            // The index stored with the row is its position in the catalog list at build time.
            additionalServicesFields.add(new FieldsToSend(itemLayout, i));
        }
        llParent.addView(llFieldsContainer);
    }

    /**
     * Returns a 3 by N array with one column per catalog service. Row 0 takes the id from the
     * car's saved list when the car has an entry at that index, and from the catalog otherwise.
     * Rows 1 and 2 stay 0 for columns that have no built row. Status is 0 when the switch is off,
     * 1 when it is on and unchecked, and 2 when it is on and checked.
     */
    public long[][] getResultAdditionalServices(@Nullable CarData item) {
        // rows: 0 - service id, 1 - status, 2 - price
        long result[][] = new long[3][CompanyData.getAdditionalServiceList().size()];

        for (int i = 0; i < result[0].length; i++) {

            if (CompanyData.getAdditionalServiceList().get(i).getTypeId() == 1) {
                result[0][i] = CompanyData.getAdditionalServiceList().get(i).getServiceId();
            }
            if (item != null && item.additionalServices != null && i < item.additionalServices.size()) {
                result[0][i] = item.additionalServices.get(i).getServiceId();
            } else {
                result[0][i] = CompanyData.getAdditionalServiceList().get(i).getServiceId();
            }


            if (i < additionalServicesFields.size()) {
                // Views are fetched through the fixed child indexes set up in
                // showAdditionalServices; reordering the row's children would make these casts
                // fail.
                LinearLayout additionalServiceView = (LinearLayout) ((LinearLayout) additionalServicesFields.get(i)
                        .getField()).getChildAt(0);
                LinearLayout linearLayout = (LinearLayout) additionalServiceView.getChildAt(1);
                LinearLayout priceContainer = (LinearLayout) ((LinearLayout) additionalServicesFields.get(i)
                        .getField()).getChildAt(1);
                EditText priceTextField = (EditText) priceContainer.getChildAt(1);

                result[1][i] = 0;
                SeekBarAsSwitch switcher = (SeekBarAsSwitch) (linearLayout.getChildAt(0));
                CheckBox completedCb = (CheckBox) (linearLayout.getChildAt(1));
                // Only when both controls are present do status and price get filled; otherwise
                // the column keeps status 0 and price 0.
                if (switcher != null && completedCb != null) {
                    if (switcher.isChecked() && !completedCb.isChecked()) {
                        result[1][i] = 1;
                    } else if (switcher.isChecked() && completedCb.isChecked()) {
                        result[1][i] = 2;
                    }

                    // Price source: for an ordinary service, the typed text is parsed into a clone
                    // of the catalog entry, so setPrice leaves the shared catalog unchanged.
                    // Recurring services use the catalog price, and typeId 1 uses the
                    // bump-the-line price. When chargeAlgorithm is not 1, the gross amount is
                    // computed from the net price.
                    if (CompanyData.getAdditionalServiceList().get(i).getTypeId() != 1 && CompanyData.getAdditionalServiceList().get(i).isRecuring() != 1) {
                        ModelAdditionalService service = ModelAdditionalService.Companion.clone(CompanyData.getAdditionalServiceList().get(i));
                        service.setPrice(PriceUtils.INSTANCE.priceFromInputViewNoCurrency(priceTextField.getText().toString()));
                        result[2][i] = CompanyData.getChargeAlgorithm() == 1 ? service.getPrice() : service.getGrossAmountFormNet();
                    } else if (CompanyData.getAdditionalServiceList().get(i).getTypeId() != 1 && CompanyData.getAdditionalServiceList().get(i).isRecuring() == 1) {
                        result[2][i] = CompanyData.getChargeAlgorithm() == 1 ? CompanyData.getAdditionalServiceList().get(i).getPrice() : CompanyData.getAdditionalServiceList().get(i).getGrossAmountFormNet();
                    } else {
                        result[2][i] = CompanyData.getBumpTheLinePrice();
                    }
                }
            }
        }

        return result;
    }

    /**
     * Starts from a clone of the car's saved list, or of the catalog when there is no car or list,
     * and updates each entry that has a built row; entries beyond the built rows come back exactly
     * as cloned.
     */
    public ArrayList<ModelAdditionalService> getResultAdditionalServicesModel(@Nullable CarData item) {

        ArrayList<ModelAdditionalService> result = null;

        if (item != null && item.additionalServices != null) {
            result = ModelAdditionalService.Companion.clone(item.additionalServices);
        } else {
            result = ModelAdditionalService.Companion.clone(CompanyData.getAdditionalServiceList());
        }

        for (int i = 0; i < result.size(); i++) {
            int additionalServicesStatus = -1;
            // -2 means "no price read": it stays when the switch or checkbox is missing and is
            // then passed to update as null, while the status is still sent, as 0.
            int additionalServicesPrice = -2;

            if (i < additionalServicesFields.size()) {
                LinearLayout additionalServiceView = (LinearLayout) ((LinearLayout) additionalServicesFields.get(i)
                        .getField()).getChildAt(0);
                LinearLayout linearLayout = (LinearLayout) additionalServiceView.getChildAt(1);
                LinearLayout priceContainer = (LinearLayout) ((LinearLayout) additionalServicesFields.get(i)
                        .getField()).getChildAt(1);
                EditText priceTextField = (EditText) priceContainer.getChildAt(1);

                additionalServicesStatus = 0;
                SeekBarAsSwitch switcher = (SeekBarAsSwitch) (linearLayout.getChildAt(0));
                CheckBox completedCb = (CheckBox) (linearLayout.getChildAt(1));
                if (switcher != null && completedCb != null) {
                    if (switcher.isChecked() && !completedCb.isChecked()) {
                        additionalServicesStatus = 1;
                    } else if (switcher.isChecked() && completedCb.isChecked()) {
                        additionalServicesStatus = 2;
                    }

                    // The price source follows the same rules as getResultAdditionalServices. For an
                    // ordinary service the catalog entry is cloned so that setPrice writes to the
                    // clone only, and the typed price is converted by the chargeAlgorithm rule.
                    ModelAdditionalService catalogService = CompanyData.getAdditionalServiceList().get(i);
                    if (catalogService.getTypeId() == 1) {
                        additionalServicesPrice = CompanyData.getBumpTheLinePrice();
                    } else if (catalogService.isRecuring() == 1) {
                        additionalServicesPrice = CompanyData.getChargeAlgorithm() == 1 ? catalogService.getPrice() : catalogService.getGrossAmountFormNet();
                    } else {
                        ModelAdditionalService service = ModelAdditionalService.Companion.clone(catalogService);
                        service.setPrice(PriceUtils.INSTANCE.priceFromInputViewNoCurrency(priceTextField.getText().toString()));
                        additionalServicesPrice = CompanyData.getChargeAlgorithm() == 1 ? service.getPrice() : service.getGrossAmountFormNet();
                    }

                }

                // update keeps each entry's own service id and replaces only its status and price.
                result.get(i).update(result.get(i).getServiceId(), additionalServicesStatus == -1 ? null : (byte) additionalServicesStatus,
                        additionalServicesPrice == -2 ? null : additionalServicesPrice);
            }
        }

        return result;
    }

    /**
     * Produces one "status;price" string per built row, using the raw field text; a row switched
     * on and checked with text 12.50 gives "2;12.50", and an empty field gives "1;". It expects
     * every row to have its switch and checkbox, since nothing is null-checked here.
     */
    public ArrayList<String> getAdditionalServicesValuesAsList() {
        ArrayList<String> result = new ArrayList<>();
        for (int i = 0; i < additionalServicesFields.size(); i++) {
            LinearLayout additionalServiceView = (LinearLayout) ((LinearLayout) additionalServicesFields.get(i)
                    .getField()).getChildAt(0);
            LinearLayout linearLayout = (LinearLayout) additionalServiceView.getChildAt(1);
            LinearLayout priceContainer = (LinearLayout) ((LinearLayout) additionalServicesFields.get(i)
                    .getField()).getChildAt(1);
            EditText priceTextField = (EditText) priceContainer.getChildAt(1);

            int additionalServicesStatus = 0;
            SeekBarAsSwitch switcher = (SeekBarAsSwitch) (linearLayout.getChildAt(0));
            CheckBox completedCb = (CheckBox) (linearLayout.getChildAt(1));
            if (switcher.isChecked() && !completedCb.isChecked()) {
                additionalServicesStatus = 1;
            } else if (switcher.isChecked() && completedCb.isChecked()) {
                additionalServicesStatus = 2;
            }

            result.add(Integer.toString(additionalServicesStatus) + ";" + priceTextField.getText().toString());
        }

        return result;
    }

    /**
     * Restores rows from a saved car, looping over the car's services and skipping indexes with no
     * built row. Statuses 1 and 2 show the checkbox and price row, and any other status switches
     * the row off. A stored price of -1 leaves the field text untouched; otherwise the field shows
     * getPrice when chargeAlgorithm is 1 and getPriceToShow when it is not.
     */
    public void setAdditionalServicesValues(@NotNull CarData item) {
        int len = item.additionalServices.size();

        for (int i = 0; i < len; i++) {
            if (additionalServicesFields.size() > i) {
                LinearLayout additionalServiceView = (LinearLayout) ((LinearLayout) additionalServicesFields.get(i)
                        .getField()).getChildAt(0);
                LinearLayout linearLayout = (LinearLayout) additionalServiceView.getChildAt(1);
                LinearLayout priseContainer = (LinearLayout) ((LinearLayout) additionalServicesFields.get(i)
                        .getField()).getChildAt(1);
                NoSelectionEditText priseTextField = (NoSelectionEditText) priseContainer.getChildAt(1);
                // Sets the tag to 100 plus the index for every type, replacing the 200-range tag
                // given to CHOOSE_PRICE fields at build time.
                priseTextField.setTag(100 + i);
                SeekBarAsSwitch switcher = (SeekBarAsSwitch) (linearLayout.getChildAt(0));
                CheckBox completedCb = (CheckBox) (linearLayout.getChildAt(1));
                if (item.additionalServices.get(i).getStatus() == 1) {
                    switcher.setChecked(true);
                    completedCb.setChecked(false);
                    completedCb.setVisibility(View.VISIBLE);
                    priseContainer.setVisibility(View.VISIBLE);
                    if (item.additionalServices.get(i).getPrice() != -1) {
                        priseTextField.setText(PriceUtils.INSTANCE.priceToInputViewNoCurrency((CompanyData.getChargeAlgorithm() == 1) ?
                                item.additionalServices.get(i).getPrice() : item.additionalServices.get(i).getPriceToShow()));
                    }
                } else if (item.additionalServices.get(i).getStatus() == 2) {
                    switcher.setChecked(true);
                    completedCb.setChecked(true);
                    completedCb.setVisibility(View.VISIBLE);
                    priseContainer.setVisibility(View.VISIBLE);
                    if (item.additionalServices.get(i).getPrice() != -1) {
                        priseTextField.setText(PriceUtils.INSTANCE.priceToInputViewNoCurrency((CompanyData.getChargeAlgorithm() == 1) ?
                                item.additionalServices.get(i).getPrice() : item.additionalServices.get(i).getPriceToShow()));
                    }
                } else {
                    switcher.setChecked(false);
                    completedCb.setChecked(false);
                    priseContainer.setVisibility(View.GONE);
                }

                // Editing limits apply only once the car has a positive total and at least one
                // payment. A FIXED_PRICE service priced 0 keeps its switch usable, and a status 0
                // service keeps everything usable. Status 2 locks both switch and checkbox, while
                // status 1 locks only the switch. For both statuses the price field is enabled
                // only for a negative stored price. Without payments, all three controls are
                // enabled.
                if (item.getAmountTotal() > 0 && !item.getPaymentList().isEmpty()) {
                    if (item.additionalServices.get(i).getPrice() == 0 &&
                            item.additionalServices.get(i).getType() == ModelAdditionalService.AdditionalServiceType.FIXED_PRICE) {
                        switcher.setEnabled(true);
                        completedCb.setEnabled(true);
                        priseTextField.setEnabled(false);
                    } else if (item.additionalServices.get(i).getStatus() == 0) {
                        switcher.setEnabled(true);
                        completedCb.setEnabled(true);
                        priseTextField.setEnabled(true);
                    } else if (item.additionalServices.get(i).getStatus() == 2) {
                        switcher.setEnabled(false);
                        completedCb.setEnabled(false);
                        // включаем возможность редактировать цену, только если она <0 => не было введена этой услуге
                        priseTextField.setEnabled(item.additionalServices.get(i).getPrice() < 0);
                    } else {
                        switcher.setEnabled(false);
                        completedCb.setEnabled(true);
                        priseTextField.setEnabled(item.additionalServices.get(i).getPrice() < 0);
                    }
                } else {
                    switcher.setEnabled(true);
                    completedCb.setEnabled(true);
                    priseTextField.setEnabled(true);
                }
                // Runs after the status handling, so the row for vipServiceIndex, and recurring
                // services found by id, always end with the price row and checkbox hidden, even
                // when the status branch made them visible.
                ModelAdditionalService service = CompanyData.getAdditionalServiceById(item.additionalServices.get(i).getServiceId());
                if (i == vipServiceIndex) {
                    priseContainer.setVisibility(View.GONE);
                    completedCb.setVisibility(View.GONE);
                } else if (service != null && service.isRecuring() == 1) {
                    priseContainer.setVisibility(View.GONE);
                    completedCb.setVisibility(View.GONE);
                }
            }
        }
    }

    public int getVipServiceIndex() {
        return vipServiceIndex;
    }

    /**
     * Restores rows from "status;price" strings such as those from
     * getAdditionalServicesValuesAsList, walking the built rows. The list needs at least one entry
     * per row, and each status part must parse as an int. When car is given,
     * car.additionalServices needs an entry per row as well.
     */
    public void setAdditionalServicesValues(@NotNull ArrayList<String> item, @Nullable CarData car) {
        int len = additionalServicesFields.size();

        for (int i = 0; i < len; i++) {
            LinearLayout additionalServiceView = (LinearLayout) ((LinearLayout) additionalServicesFields.get(i)
                    .getField()).getChildAt(0);
            LinearLayout linearLayout = (LinearLayout) additionalServiceView.getChildAt(1);
            LinearLayout priseContainer = (LinearLayout) ((LinearLayout) additionalServicesFields.get(i)
                    .getField()).getChildAt(1);
            SeekBarAsSwitch switcher = (SeekBarAsSwitch) (linearLayout.getChildAt(0));
            CheckBox completedCb = (CheckBox) (linearLayout.getChildAt(1));
            NoSelectionEditText priseTextField = (NoSelectionEditText) priseContainer.getChildAt(1);
            // entries are "status;price"
            String[] tmp = item.get(i).split(";");
            int val = Integer.parseInt(tmp[0]);
            if (tmp.length > 1) {
                priseTextField.setText(tmp[1]);
            }

            if (val == 1) {
                switcher.setChecked(true);
                completedCb.setChecked(false);
                completedCb.setVisibility(View.VISIBLE);
                priseContainer.setVisibility(View.VISIBLE);

            } else if (val == 2) {
                switcher.setChecked(true);
                completedCb.setChecked(true);
                completedCb.setVisibility(View.VISIBLE);
                priseContainer.setVisibility(View.VISIBLE);
            } else {
                switcher.setChecked(false);
                completedCb.setChecked(false);
                priseContainer.setVisibility(View.GONE);
            }

            if (car != null && car.additionalServices.get(i).getPrice() == -1) {
                priseTextField.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

            }
            // Same editing limits as the CarData overload, but applied only when a car is given;
            // with a null car all three controls are enabled.
            if (car != null && car.getAmountTotal() > 0 && !car.getPaymentList().isEmpty()) {
                if (car.additionalServices.get(i).getPrice() == 0 &&
                        car.additionalServices.get(i).getType() == ModelAdditionalService.AdditionalServiceType.FIXED_PRICE) {
                    switcher.setEnabled(true);
                    completedCb.setEnabled(true);
                    priseTextField.setEnabled(false);
                } else if (car.additionalServices.get(i).getStatus() == 0) {
                    switcher.setEnabled(true);
                    completedCb.setEnabled(true);
                    priseTextField.setEnabled(true);
                } else if (car.additionalServices.get(i).getStatus() == 2) {
                    switcher.setEnabled(false);
                    completedCb.setEnabled(false);
                    // включаем возможность редактировать цену, только если она <0 => не было введена этой услуге
                    priseTextField.setEnabled(car.additionalServices.get(i).getPrice() < 0);
                } else {
                    switcher.setEnabled(false);
                    completedCb.setEnabled(true);
                    priseTextField.setEnabled(car.additionalServices.get(i).getPrice() < 0);
                }
            } else {
                switcher.setEnabled(true);
                completedCb.setEnabled(true);
                priseTextField.setEnabled(true);
            }

            // The VIP and recurring rows are hidden only when a car is given, since the recurring
            // check looks up the car's service id.
            if (car != null) {
                ModelAdditionalService service = CompanyData.getAdditionalServiceById(car.additionalServices.get(i).getServiceId());
                if (i == vipServiceIndex) {
                    priseContainer.setVisibility(View.GONE);
                    completedCb.setVisibility(View.GONE);
                } else if (service != null && service.isRecuring() == 1) {
                    priseContainer.setVisibility(View.GONE);
                    completedCb.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Converts dp to pixels with this helper's context, for the row sizes above.
     */
    public int getPixels(int dpVal) {
        return Utils.convertDpToPixel(dpVal, context);
    }

    /**
     * Walks the whole tree below the container, so setEnabled(true) also re-enables fields that
     * the FIXED_PRICE branch, the area-key check or the payment rules had disabled. Before
     * showAdditionalServices it does nothing.
     */
    public void setEnabled(boolean isEnabled){
        setViewEnabled(llFieldsContainer, isEnabled);
    }
    void setViewEnabled(ViewGroup vg, boolean isEnabled) {
        if (vg == null) {
            return;
        }
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            if (child == null){
                continue;
            }
            // A child with id check_phNo is skipped together with everything below it, so it keeps
            // its own enabled state.
            if(child.getId() == R.id.check_phNo) {
                continue;
            }
            child.setEnabled(isEnabled);
            if (child instanceof ViewGroup) {
                setViewEnabled((ViewGroup) child, isEnabled);
            }
        }
    }
    /**
     * Hides or shows every row at once by toggling only the container, and does nothing if
     * showAdditionalServices has not run.
     */
    public void setAdditionalServicesVisible(boolean isVisible){
        if(llFieldsContainer != null){
            llFieldsContainer.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }
}
