/*
 * Shows each photo record's local file as a thumbnail in a grid cell. The adapter keeps its own
 * copy of the list, so the caller's later edits appear only through setPhotos, which swaps the
 * copy and notifies the grid. Cells are reused when the grid hands back an old view.
 */
package k2m.koli.camera;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import k2m.koli.DamagesActivity;
import k2m.koli.R;

import pl.selvario.model.PhotoData;

/**
 * Thumbnails of a damage's photos (local files) for the damages screen's grid.
 */
public class ValetCameraAdapter extends BaseAdapter {

    private final LayoutInflater layoutInflater;
    private final int targetWidth;
    private List<PhotoData> photos;

    public ValetCameraAdapter(DamagesActivity activity, List<PhotoData> photos) {
        this.layoutInflater = LayoutInflater.from(activity);
        // The width at which each file is loaded for its thumbnail.
        this.targetWidth = activity.getResources().getDimensionPixelSize(R.dimen.ivCameraWidth);
        setPhotosList(photos);
    }

    /**
     * Shows the given photos instead (null shows none).
     */
    public void setPhotos(List<PhotoData> photos) {
        setPhotosList(photos);
        notifyDataSetChanged();
    }

    private void setPhotosList(List<PhotoData> photos) {
        // A null list becomes an empty list, so getCount and getItem never dereference null.
        this.photos = photos != null ? new ArrayList<>(photos) : new ArrayList<PhotoData>();
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public PhotoData getItem(int position) {
        return photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so after setPhotos the same id can point to a different photo.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : layoutInflater.inflate(R.layout.valet_camera_row_template, parent, false);
        PhotoData photo = getItem(position);
        AQuery aq = new AQuery(view);
        // Clearing matters for reused cells, which would otherwise keep showing the previous
        // photo.
        if (photo.getFilePath() != null)
            aq.id(R.id.ivPhoto).image(new File(photo.getFilePath()), true, targetWidth, null);
        else
            aq.id(R.id.ivPhoto).clear();
        return view;
    }
}
