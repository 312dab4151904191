package com.zenvelix.common.JSInterop;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

import org.json.JSONObject;

/**
 * Opens the system share chooser for a local image file; no target app is set on the Intent.
 */
public class JSShareInstagram extends JSHandler {

    @Override
    public String doCall(String data) throws Exception {
        JSONObject o = new JSONObject(data);
        String imagePath = o.getJSONObject("data").getString("imagePath");

        String type = "image/*";
        createInstagramIntent(type, imagePath);

        return null;
    }

    private void createInstagramIntent(String type, String mediaPath){

        // Create the new Intent using the 'Send' action.
        Intent share = new Intent(Intent.ACTION_SEND);

        // Set the MIME type
        share.setType(type);

        // Create the URI from the media
        File media = new File(mediaPath);
        // The path must be a plain file path, not a URI string; the other app reads it through the
        // FileProvider, as a file Uri may not leave the app.
        Uri uri = FileProvider.getUriForFile(activity.getApplicationContext(), activity.getPackageName() + ".fileprovider", media);

        // Add the URI to the Intent.
        share.putExtra(Intent.EXTRA_STREAM, uri);

        // Show the share chooser.
        activity.startActivity(Intent.createChooser(share, "Share to"));
    }
}
