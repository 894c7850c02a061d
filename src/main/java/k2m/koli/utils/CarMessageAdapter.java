/*
 * Shows a car's chat messages as bubbles in a list, oldest first, with customer messages on the
 * left and employee messages on the right. The constructor sorts the caller's list in place by
 * date and prepares the date formats. getView binds each row through a ViewHolder, hides rows
 * whose text equals the dismissed-message string and sizes bubbles by device type and orientation.
 * Every row's dismiss button shares one listener that calls onDismissMessage, and setDismiss
 * controls whether those buttons show.
 */
package k2m.koli.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.TimeZone;

import k2m.koli.MainScreenActivity;
import k2m.koli.R;
import k2m.koli.model.ModelCarMessage;

public class CarMessageAdapter extends BaseAdapter {

	private static final String TAG = CarMessageAdapter.class.getSimpleName();
	/**
	 * Kept by reference, so the constructor's sort reorders the caller's list as well.
	 */
	private final ArrayList<ModelCarMessage> messages;
	private final Context context;
	private final CarMessageAdapterCallback callback;
	private Calendar calendarToday;
	boolean dismiss;
	DateFormat df;
	DateFormat tf;

	/**
	 * Orders by date, ascending; every message must have a non-null date.
	 */
	public Comparator<ModelCarMessage> COMPARATOR_SORT_DATE = new Comparator<ModelCarMessage>() {
		@Override
		public int compare(ModelCarMessage o1, ModelCarMessage o2) {
			return o1.getDate().compareTo(o2.getDate());
		}
	};

	public CarMessageAdapter(Context context, ArrayList<ModelCarMessage> messages, CarMessageAdapterCallback callback,
							 boolean dismiss) {
		this.context = context;
		this.callback = callback;
		this.messages = messages;
		Collections.sort(messages, COMPARATOR_SORT_DATE);
		calendarToday = Calendar.getInstance(DateUtils.getCurrentLocationTimeZone());
		calendarToday.setTimeInMillis(DateUtils.getCurrentServerTimeMillis());
		this.dismiss = dismiss;
		df = DateUtils.getDateFormat(context);
		tf = DateUtils.getTimeFormat(context);
	}

	public interface CarMessageAdapterCallback {
		void onDismissMessage();
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public ModelCarMessage getItem(int position) {
		return messages.get(position);
	}

	private ModelCarMessage getLast() {
		return messages.get(messages.size() - 1);
	}

	public boolean isDismiss() {
		return dismiss;
	}

	/**
	 * Takes effect only when rows are next bound in getView; visible rows change after the list is
	 * redrawn.
	 */
	public void setDismiss(boolean dismiss) {
		this.dismiss = dismiss;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell messages apart.
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);

		final ViewHolder viewHolder;
		if (view == null) {
			view = inflater.inflate(R.layout.chat_item, null);
			viewHolder = new ViewHolder();
			viewHolder.tvName = (TextView) view.findViewById(R.id.tvName);
			viewHolder.tvMessage = (TextView) view.findViewById(R.id.tvMessage);
			viewHolder.tvDate = (TextView) view.findViewById(R.id.tvDate);
			viewHolder.llMain = (LinearLayout) view.findViewById(R.id.llMain);
			viewHolder.llCloud = (RelativeLayout) view.findViewById(R.id.llCloud);
			viewHolder.btDismiss = (Button) view.findViewById(R.id.btDismiss);
			// The listener is attached once at inflation and shared by all rows, so it does not
			// know which message was clicked.
			viewHolder.btDismiss.setOnClickListener(dismissListener);
			viewHolder.llMessage = (LinearLayout) view.findViewById(R.id.llMessage);

			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		// A message whose text equals the dismissed-message string is hidden by collapsing llMain
		// and returning early; the VISIBLE reset below brings the row back when a recycled view
		// later shows a normal message.
		if (getItem(position).getMessage().equals(MainScreenActivity.getResString(R.string.dismissed_message))) {
			viewHolder.llMain.setVisibility(View.GONE);
			return view;
		}
		viewHolder.llMain.setVisibility(View.GONE);
		viewHolder.llMain.setVisibility(View.VISIBLE);
		viewHolder.btDismiss.setVisibility(dismiss ? View.VISIBLE : View.GONE);
		// Bubble widths in dp: smartphones allow 200 max and 130 min, tablets 220 and 150 in
		// portrait and 240 and 150 in landscape; convertDpToPixel turns these into pixels for the
		// current screen.
		if (MainScreenActivity.smartphone) {
			viewHolder.tvMessage.setMaxWidth(Utils.convertDpToPixel(200, context));
			viewHolder.llMessage.setMinimumWidth(Utils.convertDpToPixel(130, context));
		} else {
			if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				Log.v(TAG, "CarMessageAdapter PORTRAIT");
				viewHolder.tvMessage.setMaxWidth(Utils.convertDpToPixel(220, context));
				viewHolder.llMessage.setMinimumWidth(Utils.convertDpToPixel(150, context));
			} else {
				Log.v(TAG, "CarMessageAdapter LANDSCAPE");
				viewHolder.tvMessage.setMaxWidth(Utils.convertDpToPixel(240, context));
				viewHolder.llMessage.setMinimumWidth(Utils.convertDpToPixel(150, context));
			}
		}

		viewHolder.tvMessage.setText(getItem(position).getMessage());
		viewHolder.tvName.setText(getItem(position).getEmployee());
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.setTimeInMillis(getItem(position).getDate().getTime());
		// Only the time, formatted with the time format from DateUtils, is shown, not the date.
		viewHolder.tvDate.setText(tf.format(getItem(position).getDate()));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		// Customer messages show the customer label instead of a name, with the incoming bubble
		// and left gravity; all others show the employee name, the outgoing bubble and right
		// gravity.
		if (getItem(position).getMessageType() == ModelCarMessage.MessageType.CUSTOMER) {
			viewHolder.tvName.setText(MainScreenActivity.getResString(R.string.customer));
			viewHolder.llMain.setGravity(Gravity.LEFT);
			viewHolder.llCloud.setBackgroundResource(R.drawable.incoming);
			lp.gravity = Gravity.LEFT;
			lp.setMargins(Utils.convertDpToPixel(110, context), Utils.convertDpToPixel(5, context), 0, 0);

		} else {
			viewHolder.tvName.setText(getItem(position).getEmployee());
			viewHolder.llMain.setGravity(Gravity.RIGHT);
			viewHolder.llCloud.setBackgroundResource(R.drawable.outgoing);
			lp.gravity = Gravity.RIGHT;
			lp.setMargins(0, Utils.convertDpToPixel(5, context), Utils.convertDpToPixel(110, context), 0);
		}

		return view;
	}

	View.OnClickListener dismissListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			callback.onDismissMessage();
		}
	};

	/**
	 * Caches the views found at inflation so recycled rows skip findViewById.
	 */
	class ViewHolder {
		TextView tvName;
		TextView tvMessage;
		TextView tvDate;
		LinearLayout llMain;
		LinearLayout llMessage;
		Button btDismiss;
		RelativeLayout llCloud;
		ImageView ivCloudLeft;
		ImageView ivCloudRight;
		ImageView ivIconLeft;
		ImageView ivIconRight;
	}
}
