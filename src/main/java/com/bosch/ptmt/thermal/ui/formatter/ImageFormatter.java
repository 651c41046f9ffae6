package com.bosch.ptmt.thermal.ui.formatter;

import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.utils.FileUtils;
import com.bosch.ptmt.thermal.utils.Objects;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;

/**
 * Formatter to display images.
 */
public class ImageFormatter {

    /**
     * Displays an image from a folder, reporting progress to an {@link ImageLoadingListener}.
     *
     * @param imagesFolder  Folder where the image is located
     * @param identifier    Image identifier
     * @param imageView     ImageView to display the image
     * @param listener      The image loading listener
     */
    public static void displayImage(File imagesFolder, String identifier, ImageView imageView,
                                    ImageLoadingListener listener) {
        // A null folder or an empty identifier shows the empty placeholder. The tag is set to the
        // identifier, so it never equals a file uri.
        if (imagesFolder != null && !TextUtils.isEmpty(identifier)) {
            File image = new File(imagesFolder, identifier + ".jpg");
            if (!image.exists()) {
                ImageLoader.getInstance().cancelDisplayTask(imageView);
                imageView.setImageResource(R.drawable.image_missing);
                // The tag holds the identifier, not a uri, so a later call for the same image
                // loads it once the file exists.
                imageView.setTag(identifier);
                return;
            }
            String uri = getUri(image);

            // The tag stores the last uri loaded into this view, so a view already showing this
            // image is not reloaded.
            if (!Objects.equals(imageView.getTag(), uri)) {
                ImageLoader.getInstance().displayImage(uri, imageView, listener);
                imageView.setTag(uri);
            }
        } else {
            imageView.setImageResource(R.drawable.img_empty);
            imageView.setTag(identifier);
        }
    }

    /**
     * Displays an image from a defined image path.
     *
     * @param imagePath The path to the image
     * @param identifier    Image identifier
     * @param imageView The ImageView to display the image
     */
    public static void displayImage(String imagePath, String identifier, ImageView imageView) {
        if (imagePath == null) {
            imageView.setImageResource(R.drawable.img_empty);
            imageView.setTag(identifier);
            return;
        }
        File image = new File(imagePath);
        if (!image.exists()) {
            // Unlike the null case, the tag is left unchanged here and may still hold an earlier
            // uri.
            imageView.setImageResource(R.drawable.img_empty);
            return;
        }
        String uri = getUri(image);
        ImageLoader.getInstance().displayImage(uri, imageView);
        imageView.setTag(uri);
    }

    /**
     * Displays an image from a file.
     *
     * @param imagePath The path to the image
     * @param imageView The ImageView to display the image
     */
    public static void displayImageFile(String imagePath, ImageView imageView) {
        if (imagePath == null) {
            imageView.setImageResource(R.drawable.img_empty);
            return;
        }
        File image = new File(imagePath);
        if (!image.exists()) {
            imageView.setImageResource(R.drawable.image_missing);
            return;
        }
        String uri = getUri(image);
        ImageLoader.getInstance().displayImage(uri, imageView);
        imageView.setTag(uri);
    }


    /**
     * Clears the memory cache as well as the disk cache, despite the name.
     */
    public static void clearDiskCache() {
        ImageLoader.getInstance().clearDiskCache();
        ImageLoader.getInstance().clearMemoryCache();
    }

    /**
     * Gets the decoded image uri.
     *
     * @param image The file from which you want to get the uri.
     * @return The decoded uri of the file
     */
    private static String getUri(File image) {
        // The uri is percent-decoded, and the same decoded form is stored in and compared against
        // view tags.
        return Uri.decode(FileUtils.getFileURI(image).toString());
    }
}
