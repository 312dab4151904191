/*
 * Checks whether a file decodes as an image, and writes a PNG thumbnail beside an image file.
 * isImage decodes only the bounds. createThumb decodes the full bitmap, scales it to 150 pixels
 * wide and saves it as the file's name plus "_thumb" in the same folder, printing and dropping any
 * exception.
 */
package com.zenvelix.common.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class ImageUtils {

    public static boolean isImage(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        // With inJustDecodeBounds no pixels are loaded, and a file that fails to decode leaves
        // both sizes at -1.
        return options.outWidth != -1 && options.outHeight != -1;
    }

    public static void createThumb(Activity activity, File imageFile) {
        try {
            final int THUMBNAIL_SIZE = 150;

            Bitmap imageBitmap;
            BitmapFactory.Options options = new BitmapFactory.Options();
            Uri src = Uri.fromFile(imageFile);

            try (InputStream in = activity.getContentResolver().openInputStream(src)) {
                // Undecodable data gives null here; the next line then throws, the catch below
                // takes it, and no thumbnail is written.
                imageBitmap = BitmapFactory.decodeStream(in, null, options);
            }


            int height = imageBitmap.getHeight();
            int width = imageBitmap.getWidth();
            float heightF = height;
            float widthF = width;

            // Scale to THUMBNAIL_SIZE wide, keeping the aspect ratio
            Matrix mat = new Matrix();
            // The height factor rounds the target height down to whole pixels: a 600x400 image
            // gets 150 / 600 = 0.25 across and (int) (400 / 600 * 150) = 100, so 100 / 400 = 0.25
            // down, giving a 150x100 thumbnail.
            mat.postScale(THUMBNAIL_SIZE / widthF, (int) (heightF / widthF * THUMBNAIL_SIZE) / heightF);
            Bitmap thumbnail = Bitmap.createBitmap(imageBitmap, 0, 0, width, height, mat, true);
            String s = imageFile.getName() + "_thumb";
            File f = new File(imageFile.getParent(), s);

            FileOutputStream out = new FileOutputStream(f);
            thumbnail.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
