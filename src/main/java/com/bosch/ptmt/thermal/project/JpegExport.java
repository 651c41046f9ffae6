/*
 * Collects file URIs for a picture and its companion image, then shares a URI list as JPEG images
 * through an ACTION_SEND_MULTIPLE intent started from the stored Context.
 */
package com.bosch.ptmt.thermal.project;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;

public class JpegExport {
    private Context context;
    /**
     * Kept across calls, so each exportThermalJpegImage call appends two more URIs to the list it
     * returns.
     */
    private ArrayList<Uri> uriThermal = new ArrayList<Uri>();

    public JpegExport(Context context) {
        this.context = context;
    }


   public ArrayList<Uri> exportThermalJpegImage(PictureModel picture) {
        String imageName = picture.getName();
        File normalViewImage = new File(picture.getPathToPicture());
        Uri img1 = FileUtils.getFileURI(new File(normalViewImage.getPath()));
        uriThermal.add(img1);
        // The companion lives in the picture's images folder under the picture name with "X.JPG"
        // replaced by "Y.JPG", so "IMG_1X.JPG" maps to "IMG_1Y.JPG".
        File thermalViewImage = new File(picture.getImagesFolder() + "/" + imageName.replace("X.JPG", "Y.JPG"));
        Uri img2 = FileUtils.getFileURI(new File(thermalViewImage.getPath()));
        uriThermal.add(img2);
       return uriThermal;
    }

    public void exportAsJpeg(ArrayList uriList, String subject) {
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        sharingIntent.setType("image/jpeg");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sharingIntent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, uriList);
        // Android needs this flag to start an activity from a Context that is not an Activity.
        sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(sharingIntent);
    }
}
