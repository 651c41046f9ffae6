package com.bosch.ptmt.thermal.lazyloading;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Loads list thumbnails (project photos, note pictures) from files in the background. It hands
 * on to the app-wide universal-image-loader instance that ThermalApp configures.
 */
public class ImageLoader {

    private final Context mContext;

    public ImageLoader(Context context) {
        mContext = context;
        com.nostra13.universalimageloader.core.ImageLoader loader =
                com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        // ThermalApp normally initialises the loader; this covers contexts where it has not.
        if (!loader.isInited()) {
            loader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        }
    }

    /**
     * Shows the image file at path in imageView. While loading, and when there is no path or the
     * file cannot be decoded, the view shows the colour placeholderColorRes.
     */
    public void DisplayImage(String path, ImageView imageView, int placeholderColorRes) {
        int colour = ContextCompat.getColor(mContext, placeholderColorRes);
        android.graphics.drawable.ColorDrawable placeholder =
                new android.graphics.drawable.ColorDrawable(colour);
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(placeholder)
                .showImageForEmptyUri(placeholder)
                .showImageOnFail(placeholder)
                // A replaced project photo keeps its path, so nothing is cached.
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .build();
        String uri = path == null || path.isEmpty() ? null : "file://" + path;
        com.nostra13.universalimageloader.core.ImageLoader.getInstance()
                .displayImage(uri, imageView, options);
    }
}
