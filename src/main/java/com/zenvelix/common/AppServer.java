/*
 * Constants for the server base address, two addresses built on it, and a log tag.
 */
package com.zenvelix.common;

public class AppServer {
    public static final String BASE_URL = "http://192.168.0.21:8080";
    public static String APP_URL = BASE_URL + "/app.html";
    public static String APP_UPDATE_TOKEN_URL = BASE_URL+"/AirpTest/updateToken";
    public static final String TAG = "AirpServer";
}
