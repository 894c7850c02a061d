/*
 * Binds cursor rows, each with an _id and a filePath column, to list rows that show the id, the
 * path and a scaled photo. Rows are inflated from one layout and recycled by CursorAdapter, and
 * each row view gets one cached AQuery for setting its child views. getBitmapWorkerTask finds the
 * AsyncBitmapLoader attached to an ImageView through its AsyncDrawable. AsyncBitmapLoader uses it
 * to check that a view still belongs to it.
 */
package k2m.koli.camera;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;

import com.androidquery.AQuery;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import k2m.koli.R;

public class ValetCameraCursorAdapter extends CursorAdapter {

    /**
     * Keyed by row view: recycled views come back to bindView, so each one reuses the AQuery made
     * when it was first bound.
     */
    private Map<View, AQuery> aQueries = new HashMap<>();
    private LayoutInflater layoutInflater;
    private int targetWidth;

    public ValetCameraCursorAdapter(Context context, Cursor c) {
        super(context, c);
        init(context);
    }

    public ValetCameraCursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        init(context);
    }

    private void init(Context context) {
        // Target photo width in pixels, read once from the ivCameraWidth dimension.
        targetWidth = context.getResources().getDimensionPixelSize(R.dimen.ivCameraWidth);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        String filePath = cursor.getString(cursor.getColumnIndex("filePath"));
        AQuery aq;
        if (aQueries.containsKey(view)) {
            aq = aQueries.get(view);
        } else {
            aq = new AQuery(view);
            aQueries.put(view, aq);
        }
        aq.id(R.id.tvId).text(String.valueOf(id));
        aq.id(R.id.tvFilePath).text(filePath);

        File file = new File(filePath);

        // The file is requested at targetWidth pixels wide rather than at its full size.
        aq.id(R.id.ivPhoto).image(file, true, targetWidth, null);
    }

    private static boolean cancelPotentialWork(String filePath, ImageView imageView) {
        AsyncBitmapLoader task = getBitmapWorkerTask(imageView);

        if (task != null) {
            String bitmapFilePath = task.getFilePath();
            // Paths are compared by string equality, so two spellings of the same file count as
            // different work.
            if (!bitmapFilePath.equals(filePath)) {
                task.cancel(true);
            } else {
                // the same work is already in progress
                return false;
            }
        }
        // no task associated with the imageView, or an existing task was cancelled
        return true;
    }

    public static AsyncBitmapLoader getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            // Any other drawable, including null, means no task is attached.
            if (drawable instanceof AsyncDrawable) {
                AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getAsyncBitmapLoader();
            }
        }

        return null;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        if (layoutInflater == null) {
            layoutInflater = LayoutInflater.from(context);
        }
        return layoutInflater.inflate(R.layout.valet_camera_row_template, parent, false);
    }
}
