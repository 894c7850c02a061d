/*
 * Shows a dialog-styled list of reservations, lets the user pick one and hands the choice back to
 * the caller as an activity result under KEY_RESERVATION. The list comes from the launching intent
 * or, when none was passed, from DatabaseHelper on a background thread, whose result is pushed to
 * the adapter on the UI thread. currentReservation is the preselected entry and is re-selected
 * whenever the adapter is filled. Tapping an item returns it at once, while the close button
 * returns RESULT_CANCELED unless the adapter's selection differs from currentReservation.
 */
package k2m.koli;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import k2m.koli.model.ModelReservation;
import k2m.koli.utils.Config;
import k2m.koli.utils.DatabaseHelper;
import k2m.koli.utils.OnItemClickListener;
import k2m.koli.utils.ReservationsAdapter;
import k2m.koli.utils.Utils;

public class ReservationActivity extends MainFragmentActivity implements OnItemClickListener<ModelReservation> {

    public final static String TAG = ReservationActivity.class.getSimpleName();

    public static final String KEY_RESERVATIONS = "KeyReservations$ReservationActivity";
    public static final String KEY_CURRENT_RESERVATION = "KeyCurrentReservation$ReservationActivity";
    public static final String KEY_RESERVATION = "KeyReservation$ReservationActivity";

    private RecyclerView rvReservations;
    private ReservationsAdapter adapter;
    private TextView tvReservationsEmpty;
    private ImageView btClose;

    private ArrayList<ModelReservation> reservations = new ArrayList<>();
    private ModelReservation currentReservation = null;

    /**
     * Carries no list, so onCreate falls back to loading reservations from the database.
     */
    public static Intent getIntent(Context context, ModelReservation currentReservation) {

        Intent intent = new Intent(context, ReservationActivity.class);

        if (currentReservation != null)
            intent.putExtra(KEY_CURRENT_RESERVATION, currentReservation);

        return intent;
    }

    /**
     * An empty list is not put into the intent, which makes the receiving activity query the
     * database just as if no list had been passed.
     */
    public static Intent getIntent(Context context, ArrayList<ModelReservation> reservations, ModelReservation currentReservation) {

        Intent intent = new Intent(context, ReservationActivity.class);

        if (!reservations.isEmpty())
            intent.putParcelableArrayListExtra(KEY_RESERVATIONS, reservations);

        if (currentReservation != null)
            intent.putExtra(KEY_CURRENT_RESERVATION, currentReservation);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView, because the framework rejects
        // feature requests once content has been added.
        setTheme(Config.getThemeDialog());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_reservation);
        // Locks phones to portrait, except on API level O, where the requested orientation is left
        // alone.
        if (MainScreenActivity.smartphone && Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (Config.getTheme() == R.style.Theme_Dark)
            Utils.textViewGradient((TextView) findViewById(R.id.tvTitle));

        btClose = (ImageView) findViewById(R.id.btClose);

        rvReservations = (RecyclerView) findViewById(R.id.reservations_recycler_view);
        tvReservationsEmpty = (TextView) findViewById(R.id.reservations_empty_view);

        // Extras replace the default empty list, so a passed list suppresses the database load
        // below.
        if (getIntent().hasExtra(KEY_RESERVATIONS))
            reservations = getIntent().getParcelableArrayListExtra(KEY_RESERVATIONS);

        if (getIntent().hasExtra(KEY_CURRENT_RESERVATION))
            currentReservation = getIntent().getParcelableExtra(KEY_CURRENT_RESERVATION);

        // Builds the adapter before any background load starts, so updateReservations always finds
        // a non-null adapter.
        prepareView();

        if (reservations.isEmpty()) {
            final Thread getReservations = new Thread() {
                @Override
                public void run() {

                    // The database read runs off the main thread, and the result is posted back
                    // with runOnUiThread because views may only be touched on the UI thread.
                    final ArrayList<ModelReservation> reservations = DatabaseHelper.getInstance(ReservationActivity.this).getReservations();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            updateReservations(reservations);

                        }
                    });
                }
            };
            getReservations.start();
        }

    }

    private void prepareView() {

        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setResultAndFinish(null);

            }
        });

        prepareReservationsAdapter();
    }

    private void prepareReservationsAdapter() {
        // The adapter receives the current list reference, which is still the empty default when a
        // database load is pending.
        adapter = new ReservationsAdapter(reservations, this);
        rvReservations.setAdapter(adapter);
        rvReservations.setLayoutManager(new LinearLayoutManager(this));

        if (currentReservation != null)
            adapter.selectReservation(currentReservation);
    }

    @Override
    public void notifyItemClicked(ModelReservation model) {

        setResultAndFinish(model);

    }

    /**
     * View visibility changes only here, after a database load. On an empty result the adapter
     * keeps its old contents and only the empty-state text is shown.
     */
    private void updateReservations(ArrayList<ModelReservation> reservations) {
        this.reservations = reservations;
        if (reservations.isEmpty()) {
            rvReservations.setVisibility(View.GONE);
            tvReservationsEmpty.setVisibility(View.VISIBLE);

        } else {
            rvReservations.setVisibility(View.VISIBLE);
            tvReservationsEmpty.setVisibility(View.GONE);
            adapter.updateReservations(reservations);
            if (currentReservation != null)
                adapter.selectReservation(currentReservation);
        }
    }

    /**
     * A non-null argument is an explicit pick and is always returned with RESULT_OK. A null
     * argument comes from the close button, which compares the adapter's selection instead.
     */
    private void setResultAndFinish(ModelReservation reservation) {

        if (reservation != null) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra(KEY_RESERVATION, reservation);
            setResult(RESULT_OK, returnIntent);

        } else {
            // Because && binds tighter than ||, the test reads "both null, or both set with equal
            // ids". Current id 5 and selected id 5 gives RESULT_CANCELED. Current null and
            // selected id 3 returns 3. Current 5 and selected null returns RESULT_OK with a null
            // extra.
            ModelReservation selected = adapter.getSelectedReservation();

            // selection unchanged: nothing to return
            if ((currentReservation == null && selected == null) || (currentReservation != null && selected != null) && currentReservation.getId().equals(selected.getId())) {
                setResult(RESULT_CANCELED);

            } else {
                Intent returnIntent = new Intent();
                returnIntent.putExtra(KEY_RESERVATION, selected);
                setResult(RESULT_OK, returnIntent);
            }
        }
        // The result must be set before finish for the caller to receive it.
        finish();

    }

}
