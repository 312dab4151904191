/*
 * Wraps blocking HTTP calls: a POST that returns its outcome as a value, and three GET reads that
 * write a response to a file stream or return it as a string. postRequest sorts every outcome into
 * ok, responseError or cancelled and always disconnects. downloadFile and getFile pass failures on
 * to the caller, and getStringFromUrl returns null on failure. All of them block the calling
 * thread, and Android rejects network calls made on the main thread.
 */
package com.zenvelix.common.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class HttpUtils {

    private static final String TAG = "HttpUtils";
    /**
     * 2 * 60 * 1000 = 120000 ms, two minutes, used by postRequest for both connecting and reading.
     */
    public static final int TIMEOUT_MS = 2*60*1000;

    public enum RequestResultCode {
        ok,
        responseError,
        cancelled
    }

    /**
     * response is non-null only when resultCode is ok.
     */
    public static class RequestResult {
        public String response;
        public RequestResultCode resultCode;
        public RequestResult(String response, RequestResultCode resultCode) {
            this.response = response;
            this.resultCode = resultCode;
        }

    }

    public static RequestResult postRequest(String urlstring, String post, String contentType) {
        HttpURLConnection urlConnection = null;

        try {
            URL url = new URL(urlstring);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(TIMEOUT_MS);
            urlConnection.setConnectTimeout(TIMEOUT_MS);

            urlConnection.setRequestMethod("POST");
            // contentType is sent as given, while the body is always encoded as UTF-8, whatever
            // charset the type names.
            urlConnection.setRequestProperty("Content-Type", contentType);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);


            Log.i(TAG, "writing...");
            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(post);
            writer.flush();
            writer.close();
            os.close();
            Log.i(TAG, "writing done");


            // This call completes the request and waits for the status line, up to the read
            // timeout.
            int responseCode = urlConnection.getResponseCode();
            // Only 200 counts as ok; any other code, such as 201 or 204, gives responseError with
            // no body.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String line;
                // The body is read with the platform default charset, and readLine drops line
                // breaks, so a body "a\nb" comes back as "ab".
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String response = "";
                while ((line = br.readLine()) != null) {
                    response += line;
                }

                Log.i(TAG, "Response from server ok: " + response);
                return new RequestResult(response, RequestResultCode.ok);
            } else {

                Log.i(TAG, "error reading from server: " + responseCode);
                return new RequestResult(null, RequestResultCode.responseError);
            }
        } catch (InterruptedIOException ex) {
            Log.i(TAG, "Request interrupted");
            return new RequestResult(null, RequestResultCode.cancelled);
        } catch (Exception ex) {
            Log.e(TAG, "Error sending POST data", ex);
            return new RequestResult(null, RequestResultCode.responseError);
        } finally {
            // Runs after every return above, so the connection is released on success and on
            // failure alike.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Copies one byte per read. Both streams are closed when the copy ends, and exceptions reach
     * the caller.
     */
    public static void downloadFile(String downloadUrl, FileOutputStream destinationOutputStream) throws Exception {
        URL url = new URL(downloadUrl);
        URLConnection connection = url.openConnection();
        // The output stream is a resource of this try, so it is closed even when getInputStream
        // throws. For an HTTP error status such as 404 that call throws, and nothing is written.
        try (destinationOutputStream; InputStream is = connection.getInputStream()) {
            int b = is.read();
            while (b != -1) {
                destinationOutputStream.write(b);
                b = is.read();
            }
        }
    }

    /**
     * Repeats the GET on each 301 or 302 and writes the first other response to the stream. Errors
     * are logged here and passed on to the caller.
     */
    public static void getFile(final String inputURL, FileOutputStream destinationOutputStream)  throws Exception {

        try {
            String decodedURL = inputURL;
            // Each 301 or 302 leads to one more pass with the new address; any other status ends
            // the loop.
            while (true) {
                URL url = new URL(decodedURL);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("GET");
                c.connect();
                c.setInstanceFollowRedirects(false);
                int responseCode = c.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_MOVED_PERM &&
                        responseCode != HttpURLConnection.HTTP_MOVED_TEMP) {

                    // For an error status, getInputStream throws and the exception goes to the
                    // catch below.
                    InputStream in = c.getInputStream();
                    byte[] buffer = new byte[1024];
                    int len1 = 0;
                    int fileLength = 0;

                    while ((len1 = in.read(buffer)) != -1) {
                        // The byte total is used only for the log line.
                        fileLength += len1;
                        destinationOutputStream.write(buffer, 0, len1);
                    }
                    Log.d(TAG, "total file Length:" + fileLength);

                    // The destination is closed only on this success path; when an exception
                    // leaves the method, closing it is up to the caller.
                    destinationOutputStream.close();
                    in.close();

                    return;
                }

                // The Location header is an encoded URL already, and is used as it is.
                String location = c.getHeaderField("Location");
                URL next = new URL(url, location);  // Deal with relative URLs
                decodedURL = next.toExternalForm();

            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Download Error Exception "+e.getMessage());
            throw e;
        }
    }

    /**
     * Returns null on any failure, an HTTP error status included. Each line read gets a trailing
     * \n, so a body "a" comes back as "a\n".
     */
    public static String getStringFromUrl(String url) {
        String data = null;
        try (InputStream is = (new URL(url)).openConnection().getInputStream()) {
            data = StringUtils.convertStreamToString(is);
        } catch (Exception e) {
            Log.e(TAG, "Error Getting data:", e);
        }
        return data;
    }


}
