/*
 * Keeps a map from full URL to a flattened file name under rootDir, so web resources can be
 * fetched once and served from local files. register and registerVersionFile fill the map,
 * downloadAll fetches on background tasks each registered file not yet on disk, and load turns a
 * cached file into a WebResourceResponse for a URL. getCurrentVersion reads the version number
 * from the file named by registerVersionFile, and wipeCache deletes the registered files so the
 * next downloadAll fetches them again. All methods share cacheEntries and rootDir, so entries have
 * to be registered before downloading or loading.
 */
package com.zenvelix.common;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.webkit.WebResourceResponse;

import com.zenvelix.common.util.Async;
import com.zenvelix.common.util.Func;
import com.zenvelix.common.util.HttpUtils;
import com.zenvelix.common.util.StringUtils;
import com.zenvelix.common.util.Thenable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebCachePreloader {
    /**
     * Durations in milliseconds; ONE_DAY works out to 1000 × 60 × 60 × 24 = 86,400,000.
     */
    public static final long ONE_SECOND = 1000;
    public static final long ONE_MINUTE = ONE_SECOND * 60;
    public static final long ONE_HOUR = ONE_MINUTE * 60;
    public static final long ONE_DAY = ONE_HOUR * 24;

    private static final String TAG = "WebCache";
    /**
     * Keyed by the full URL as built in register, so load only hits when the requested URL matches
     * that string exactly; registering the same URL again replaces the earlier entry.
     */
    protected  Map<String, CacheEntry> cacheEntries = new HashMap<String, CacheEntry>();
    protected Activity activity = null;

    protected File rootDir = null;

    private String versionFileName = null;
    private CacheCallback cacheCallback = null;

    public WebCachePreloader(Activity activity) {
        this.activity = activity;
        // Without an explicit directory, cached files are looked up in the activity's private
        // files directory.
        this.rootDir = this.activity.getFilesDir();

    }
    public WebCachePreloader(Activity activity, File rootDir) {
        this.activity = activity;
        this.rootDir = rootDir;
    }
    public void registerVersionFile(String serverApp, String projectVersionPath) {

        // The name is flattened the same way register flattens it, leading slash added, e.g.
        // "/js/version.js" and "js/version.js" become "_js_version.js".
        versionFileName = (projectVersionPath.startsWith("/") ? "" : "_") + projectVersionPath.replace("/", "_");
        // The version file is registered like any other entry, with null MIME type and encoding,
        // so downloadAll fetches it along with the rest.
        register(serverApp, projectVersionPath,null,null);
    }

    public static Integer parseVersion(String fileText) {
        // Without an appVersion declaration the whole text is parsed as the version
        String version = fileText;

        // The lazy group stops at the first semicolon, e.g. "var appVersion = 42;" yields "42" and
        // so 42, while a value such as "abc" makes parseInt throw and the method returns null.
        Pattern searchVersion = Pattern.compile("var appVersion = (.*?);");
        Matcher matcher = searchVersion.matcher(fileText);

        if (matcher.find()) {
            version = matcher.group(1).trim();
            Log.d(TAG, "getting version string:" + version);
        }
        Integer versionNumber = null;
        try {
            // Only a matched value is trimmed; text parsed whole must consist of digits with an
            // optional sign to give a number.
            versionNumber = Integer.parseInt(version);
        } catch (Exception e) {
            Log.e(TAG,"Error parsing version number");
        }
        return versionNumber;
    }

    /**
     * Returns null when the version file is not on disk yet or its content doesn't parse; relies
     * on registerVersionFile having set versionFileName first.
     */
    public Integer getCurrentVersion() {
        File versionFile =  new File(rootDir.getPath() + File.separator + versionFileName);
        if(!versionFile.exists()) {
            return null;
        }
        String file = StringUtils.getStringFromFile(versionFile);
        Integer versionNumber = parseVersion(file);
        Log.d(TAG, "current version number:" + versionNumber);
        return versionNumber;
    }

    /**
     * Single-method callback that reports whether an operation ended with an error.
     */
    public interface CacheCallback {
        void onFinish(boolean error);
    }

    public void register(String serverApp, String projectFilePath, String mimeType, String encoding) {
        if(serverApp.endsWith("/")) {
            serverApp = serverApp.substring(0,serverApp.length()-1);
        }
        if(!projectFilePath.startsWith("/")) {
            projectFilePath = "/" + projectFilePath;
        }
        String fileName = projectFilePath.replace("/","_");
        String url = serverApp + projectFilePath;
        Log.d(TAG, "Registering in cache:" + url + " -> " + fileName);
        CacheEntry entry = new CacheEntry(url, fileName, mimeType, encoding);
        cacheEntries.put(url, entry);
    }

    /**
     * Removes only the files of registered entries; the entries stay in the map, so load returns
     * null for them until downloadAll fetches them again.
     */
    public void wipeCache() {
        Log.d(TAG, "wiping cache...");
        for(CacheEntry entry : this.cacheEntries.values()) {
            File currentFile = new File(rootDir.getPath() + File.separator + entry.fileName);
            if(currentFile.exists()) {
                currentFile.delete();
            }
        }
    }

    /**
     * Returns true at once, before any download runs. The outer task scans the entries and starts
     * one download task per missing file; callback is called with null only after waitAll reports
     * all of those tasks done.
     */
    public boolean downloadAll( final Func callback) {
        new Async(new Func() {
            @Override
            public Object call(Object arg) {

                List<Thenable> list = new ArrayList<Thenable>();
                for (final CacheEntry cacheEntry : cacheEntries.values()) {
                    File currentFile = new File(rootDir.getPath() + File.separator + cacheEntry.fileName);

                    if(currentFile.exists()) {
                        // already cached
                        continue;
                    }

                    try {
                        list.add(new Async(new Func() {

                            @Override
                            public Object call(Object arg) {
                                try {
                                    // openFileOutput creates or truncates the file in the app's
                                    // private files directory, and downloadFile writes the
                                    // response body into it.
                                    FileOutputStream out = activity.openFileOutput(cacheEntry.fileName, Context.MODE_PRIVATE);

                                    Log.d(TAG, "Caching file: " + cacheEntry.fileName);
                                    HttpUtils.downloadFile(cacheEntry.url, out);
                                    Log.d(TAG, "Cache file: " + cacheEntry.fileName + " stored. ");
                                } catch (Exception e) {
                                    // A failure is logged and its partial file dropped, so waitAll
                                    // still completes and the next downloadAll fetches it again.
                                    Log.e(TAG, "Error:", e);
                                    activity.deleteFile(cacheEntry.fileName);
                                }
                                return null;
                            }
                        }));
                    } catch (Exception e) {
                        Log.d(TAG, "Error reading file over network: " + currentFile.getPath(), e);
                    }
                }
                Async.waitAll(list).then(new Func() {
                    @Override
                    public Object call(Object arg) {
                        if (callback != null) {
                            callback.call(null);
                        }
                        return null;
                    }
                });
                return null;
            }
        }).then(arg -> null);
        return true;
    }



    /**
     * Returns null when the URL was never registered or its file is not on disk yet, so callers
     * must handle a miss. On a hit the open FileInputStream is handed to the response and is not
     * closed here.
     */
    public WebResourceResponse load(String url) {
        // Look up the cache entry
        Log.d(TAG, "Searching in cache:" + url);
        CacheEntry entry = cacheEntries.get(url);

        if(entry == null) {
            Log.d(TAG, "Item not present");
            return null;
        } else {
            // The path is built the same way as in downloadAll and wipeCache, from rootDir and the
            // flattened name.
            File currentFile = new File(rootDir.getPath() + File.separator + entry.fileName);

            if (currentFile.exists()) {
                Log.d(TAG, "Loading from cache: " + url);
                try {
                    FileInputStream fis = new FileInputStream(currentFile);
                    return new WebResourceResponse(entry.mimeType, entry.encoding, fis);
                } catch (FileNotFoundException e) {
                    Log.d(TAG, "Error loading cached file: " + currentFile.getPath() + " : " + e.getMessage(), e);
                }
            } else {
                try {
                    Log.e(TAG,"trying to load a non loaded resource");
                } catch (Exception e) {
                    Log.d(TAG, "Error reading file over network: " + currentFile.getPath(), e);
                }
            }

        }
        return null;
    }

    /**
     * One registered resource: the URL to download, the file name under rootDir, and the MIME type
     * and encoding it is served with.
     */
    private static class CacheEntry {
        public String url;
        public String fileName;
        public String mimeType;
        public String encoding;

        private CacheEntry(String url, String fileName, String mimeType, String encoding) {
            this.url = url;
            this.fileName = fileName;
            this.mimeType = mimeType;
            this.encoding = encoding;
        }
    }
}
