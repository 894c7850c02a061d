/*
 * Loads images from a path into image views with Picasso: as is, center-cropped to the view's
 * measured size, or fitted to it.
 */
package k2m.koli.utils

import android.widget.ImageView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

object ImageUtils {
    fun loadImageToImageView( path : String,  imageView : ImageView)  {
        Picasso.get()
            .load(path)
            .into(imageView)
    }

    @JvmOverloads
    fun loadImageToImageViewCenterCrop(path : String, imageView : ImageView, callback : Callback? = null)  {
        // A width of 0 means the view has not been laid out yet, so the load is posted to run
        // after the pending layout pass.
        if(imageView.width > 0) {
            Picasso.get()
                .load(path)
                .resize(
                   imageView.width,
                   imageView.height
                )
                .centerCrop()
                .into(imageView, callback)
        }
        else
        {
            imageView.post {
                try {
                    Picasso.get()
                        .load(path)
                        .resize(
                           imageView.width,
                           imageView.height
                        )
                        .centerCrop()
                        .into(imageView, callback)
                }
                catch(e : Exception) {
                    e.printStackTrace()
                    // If the load throws, the method is called again, which posts one more attempt
                    // while the width is still 0.
                    loadImageToImageViewCenterCrop(path, imageView, callback)
                }

            }
        }
    }



    fun loadImageToImageViewFit(path: String, imageView: ImageView)  {
        Picasso.get()
            .load(path)
            .fit()
            .into(imageView)
    }


}
