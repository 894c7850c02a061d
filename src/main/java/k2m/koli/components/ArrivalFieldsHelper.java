/*
 * Builds the generic views of arrival forms in code: right-aligned labels ending in a colon,
 * custom-styled buttons, filtered edit texts and horizontal row containers. Each size is given in
 * dp and turned into pixels with Utils.convertDpToPixel for the passed context. The static
 * MainScreenActivity.smartphone flag picks the phone or tablet variant of text size, margins and
 * input type. Callers build each view on its own and add it to their own layout.
 */
package k2m.koli.components;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import k2m.koli.MainScreenActivity;
import k2m.koli.R;
import k2m.koli.utils.Utils;

public abstract class ArrivalFieldsHelper extends BaseFieldsHelper
{
	public static final int BUTTON_MARGIN_DP = 3;
	public static final int BUTTON_MIN_WIDTH_DP = 100;


	/**
	 * Label text sizes in dp, picked by the smartphone flag: 16 on phones, 17 on tablets.
	 */
	public final int TABLET_LABEL_TEXT_SIZE = 17, PHONE_LABEL_TEXT_SIZE = 16;
	public final int TABLET_LABEL_WIDTH_DP = 145, PHONE_LABEL_WIDTH_DP = 80;

	public final int CONTAINER_MIN_WIDTH_DP = 500;


	public TextView getGenericLabelWithString(Context context, String value) {
		int labelTextSize = (MainScreenActivity.smartphone ? PHONE_LABEL_TEXT_SIZE : TABLET_LABEL_TEXT_SIZE);
		TextView item = new TextView(context);
		// A colon is appended, so a value "Name" shows as "Name:".
		item.setText(value+":");
		item.setTextSize(TypedValue.COMPLEX_UNIT_DIP, labelTextSize);

		LinearLayout.LayoutParams second = new LinearLayout.LayoutParams(	Utils.convertDpToPixel(TABLET_LABEL_WIDTH_DP, context),LinearLayout.LayoutParams.WRAP_CONTENT);
		second.gravity=Gravity.CENTER;

		second.width = Utils.convertDpToPixel(PHONE_LABEL_WIDTH_DP,context);
		item.setPadding(0,Utils.convertDpToPixel(6, context), 0,Utils.convertDpToPixel(6, context));
		item.setLayoutParams(second);
		// Right gravity aligns the label text to its right edge.
		item.setGravity(Gravity.RIGHT);

		return item;
	}

	/**
	 * The button width comes from the caller in pixels, while BUTTON_MIN_WIDTH_DP still keeps the
	 * button at least 100 dp wide.
	 */
	public Button initializeButtonAsGeneric(Context context, int width) {
		Button item = new Button(context, null, R.attr.Button_Custom);

		LinearLayout.LayoutParams second = new LinearLayout.LayoutParams(width,LinearLayout.LayoutParams.WRAP_CONTENT);
		int margin = (Utils.convertDpToPixel((float)BUTTON_MARGIN_DP,context));
		// Tablets get the 3 dp margin on both sides and phones only on the left, so phone buttons
		// in a row have no gap on their right.
		second.setMargins(margin, 0,(MainScreenActivity.smartphone ? 0 : margin), 0);
		item.setLayoutParams(second);

		item.setMinimumWidth(Utils.convertDpToPixel((float)BUTTON_MIN_WIDTH_DP,context));

		return item;
	}

	public NoSelectionEditText initializeEditTextAsGeneric(Context context, InputFilter filter, View.OnFocusChangeListener focusChangeListener, int maximumLength, int inputType) {
		NoSelectionEditText editText = new NoSelectionEditText(context);
		// Only phones get the requested input type; on tablets the edit text keeps its default
		// one.
		if (MainScreenActivity.smartphone)
			editText.setInputType(inputType);

		// Weight 1.0 lets the field take the spare width of its row.
		TableRow.LayoutParams second = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.WRAP_CONTENT,1.0f);
		second.gravity=Gravity.CENTER;


		int margin = Utils.convertDpToPixel((float)BUTTON_MARGIN_DP, context);
		second.setMargins(0, 0,0, 0);

		// Non-numeric fields get AllCaps before the length limit; numeric fields get only the
		// length limit and the caller's filter.
		editText.setFilters(inputType != InputType.TYPE_CLASS_NUMBER ?
				new InputFilter[]{new InputFilter.AllCaps(),
						new InputFilter.LengthFilter(maximumLength),
						filter}
				: new InputFilter[]{new InputFilter.LengthFilter(maximumLength), filter});

		editText.setLayoutParams(second);
		editText.setOnFocusChangeListener(focusChangeListener);

		return editText;
	}


	/**
	 * Containers are at least 500 dp wide and center their children in one horizontal row.
	 */
	public LinearLayout initializeRowContainer(Context context) {
		LinearLayout container = new LinearLayout(context);
		container.setLayoutParams(getLayoutParamsForContainer(context));
		container.setMinimumWidth(Utils.convertDpToPixel((float)CONTAINER_MIN_WIDTH_DP, context));
		container.setGravity(Gravity.CENTER);
		container.setOrientation(LinearLayout.HORIZONTAL);
		return container;
	}

	public LinearLayout.LayoutParams getLayoutParamsForContainer(Context context) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);

		int margin = (MainScreenActivity.smartphone ? 0 : Utils.convertDpToPixel((float)BUTTON_MARGIN_DP, context));
		params.setMargins(0, 0, 0, 0);

		return params;
	}
}
