/*
 * Shows automatic VIP car requests in a dialog-themed activity as a table with a bold header row
 * and one row per request. onCreate either restores the list saved in the instance state or starts
 * GetVipCarRequests. That task's pre-execute, success and error callbacks toggle the loading
 * overlay, then fill the table or show an error message. The fetched list is kept in a field so
 * that onSaveInstanceState can store it, and a recreated activity, for example after rotation,
 * redraws without fetching again.
 */
package k2m.koli;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import k2m.koli.model.ModelCarAutoRequest;
import k2m.koli.model.ModelError;
import k2m.koli.task.GetVipCarRequests;
import k2m.koli.utils.Config;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.Utils;

/**
 * Dialog-styled screen listing the automatic VIP car requests.
 */
public class CarRequestsActivity extends MainFragmentActivity implements GetVipCarRequests.GetVipCarRequestsCallback {
    // VIEW
    private RelativeLayout rlLoading;
    private TextView tvError;

    // DATA
    private ArrayList<ModelCarAutoRequest> listRequests;
    /**
     * Bundle key under which the fetched list survives activity recreation.
     */
    private final String KEY_EXTRA_LIST_REQUESTS = "KEY_EXTRA_LIST_REQUESTS";
    /**
     * Chosen in onCreate from the theme before any rows are built, because generateListRequests
     * applies it to the header row.
     */
    private int headerBackgroundDrawableId;

	/*********************************** LIFECYCLE ***********************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, and the dialog theme must be
        // set before the layout is inflated so that its views pick it up.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(Config.getThemeDialog());
        setContentView(R.layout.car_requests);

        // The dark theme also gets a gradient title and a white underline under the header row;
        // any other theme gets a black underline.
        if (Config.getTheme() == R.style.Theme_Dark) {
            TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
            Utils.textViewGradient(tvTitle);
            headerBackgroundDrawableId = R.drawable.background_underline_white;
        } else
            headerBackgroundDrawableId = R.drawable.background_underline_black;

        rlLoading = (RelativeLayout) findViewById(R.id.rlLoading);
        tvError = (TextView) findViewById(R.id.tvError);

        ImageView ivClose = (ImageView) findViewById(R.id.ivClose);
        ivClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CarRequestsActivity.this.finish();
            }
        });

        // A saved list is redrawn directly. A null list triggers a fresh request, which happens on
        // first launch or after a failed fetch left nothing to save.
        if (savedInstanceState != null)
            listRequests = savedInstanceState.getParcelableArrayList(KEY_EXTRA_LIST_REQUESTS);
        if (listRequests == null) {
            GetVipCarRequests getVipCarRequests = new GetVipCarRequests(this);
            getVipCarRequests.execute();
        } else
            generateListRequests(listRequests);
    }

    private void generateListRequests(ArrayList<ModelCarAutoRequest> listRequests) {
        // An empty list shows the no-requests message instead of any table rows.
        if (listRequests.size() > 0) {
            TableLayout tlRequests = (TableLayout) findViewById(R.id.tlRequests);
            ModelCarAutoRequest request;
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The header reuses the row layout so that its three columns line up with the data
            // rows; only the texts, the bold typeface and the underline differ.
            View header = inflater.inflate(R.layout.single_car_request, null);
            TextView tvTimeHeader = (TextView) header.findViewById(R.id.tvTime);
            TextView tvTicketHeader = (TextView) header.findViewById(R.id.tvTicketNo);
            TextView tvCarDetailsHeader = (TextView) header.findViewById(R.id.tvCarDetails);

            tvTimeHeader.setText(getString(R.string.time));
            tvTimeHeader.setTypeface(Typeface.DEFAULT_BOLD);
            tvTicketHeader.setText(getString(R.string.ticket_no_label));
            tvTicketHeader.setTypeface(Typeface.DEFAULT_BOLD);
            tvCarDetailsHeader.setText(getString(R.string.car_details));
            tvCarDetailsHeader.setTypeface(Typeface.DEFAULT_BOLD);

            header.setBackgroundResource(headerBackgroundDrawableId);
            header.setPadding(0, 0, 0, Utils.convertDpToPixel(3.0F, this));
            tlRequests.addView(header);

            // One locale-aware time format is built once and reused for every row.
            DateFormat timeFormat = DateUtils.getTimeFormat(this);
            for (Iterator<ModelCarAutoRequest> iterator = listRequests.iterator(); iterator.hasNext(); ) {
                request = iterator.next();
                View row = inflater.inflate(R.layout.single_car_request, null);
                TextView tvTime = (TextView) row.findViewById(R.id.tvTime);
                TextView tvTicket = (TextView) row.findViewById(R.id.tvTicketNo);
                TextView tvCarDetails = (TextView) row.findViewById(R.id.tvCarDetails);

                tvTime.setText(timeFormat.format(request.getRequestDate()));
                // A ticket number of "-10" with a non-null vTicket shows the vTicket instead;
                // otherwise the ticket number is shown as is.
                tvTicket.setText(request.getTicketNo().equals("-10") && request.getvTicket() != null ? request.getvTicket() : request
                        .getTicketNo());
                tvCarDetails.setText(request.getDescription());
                tlRequests.addView(row);
            }
        } else {
            tvError.setText(getString(R.string.no_auto_requests));
            tvError.setVisibility(View.VISIBLE);
        }
    }

	/*********************************** CALLBACKS ***********************************/

    @Override
    public void onGetVipCarRequestsPreExecute() {
        rlLoading.setVisibility(View.VISIBLE);
    }

    @Override
    public void onGetVipCarRequestsSuccess(ArrayList<ModelCarAutoRequest> listRequests) {
        rlLoading.setVisibility(View.GONE);
        // Kept in the field so that onSaveInstanceState can store it for a recreated activity.
        this.listRequests = listRequests;
        generateListRequests(listRequests);
    }

    @Override
    public void onGetVipCarRequestsError(ModelError error) {
        // listRequests stays null here, so a recreated activity will try the fetch again.
        rlLoading.setVisibility(View.GONE);
        tvError.setText(getString(R.string.connection_error));
        tvError.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores null after a failed or unfinished fetch, which makes onCreate request the list
        // again.
        outState.putParcelableArrayList(KEY_EXTRA_LIST_REQUESTS, listRequests);
    }
}
