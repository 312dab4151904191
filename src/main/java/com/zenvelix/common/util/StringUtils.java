/*
 * Text and byte helpers: reading a stream or file into a string, converting between strings and
 * UTF-8 bytes, formatting bytes as hex, and appending a one-byte additive checksum. byteToHex
 * serves byteArrayInHexFormat. Conversion failures give null, except in convertStreamToString,
 * which throws, and bytesFromString, which gives an empty array.
 */
package com.zenvelix.common.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class StringUtils {

    final private static String TAG = "StringUtils";

    public static String convertStreamToString(InputStream is)
            throws Exception {
        // The platform default charset is used, and every line, the last one included, ends in \n
        // afterwards, so "a\r\nb" reads back as "a\nb\n".
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }



    public static String getStringFromFile(File src) {
        String data;
        try {
            InputStream is;
            is = new FileInputStream(src);
            data = StringUtils.convertStreamToString(is);
            is.close();
        } catch (Exception e) {
            Log.e(TAG, "error reading file");
            return null;
        }
        return data;
    }

    private static String byteToHex(byte b) {
        // Returns hex String representation of byte b
        char highDigit = Character.forDigit((b & 0xf0) >> 4, 16);
        char lowDigit = Character.forDigit(b & 0x0f, 16);
        // Both digits come from masked nibbles, so negative bytes work: (byte) -1 gives "0xff" and
        // 10 gives "0x0a".
        return String.format("0x%1$s%2$s", highDigit, lowDigit);
    }


    public static byte[] getBytesWithCRC(byte[] src) {
        byte data[] = new byte[src.length+1];
        long twoDigitChecksum = 0;

        for (int i=0; i<src.length; i++) {
            data[i] = src[i];
            // Bytes are added as signed values, but only the low 8 bits are kept, which equals the
            // unsigned sum mod 256: {0x01, 0xFF} sums to 1 + (-1) = 0, so 0x00 is appended.
            twoDigitChecksum += src[i];
        }

        data[src.length] = (byte) (twoDigitChecksum & 0xFF);
        return data;
    }


    public static String byteArrayInHexFormat (byte[] byteArray) {
        if (byteArray == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("{ ");
        // {1, -1} gives "{ 0x01, 0xff }", and an empty array gives "{  }".
        for (int i=0; i<byteArray.length; i++) {
            if (i>0)
                sb.append(", ");
            sb.append(byteToHex(byteArray[i]));
        }
        sb.append(" }");
        return sb.toString();
    }

    public static byte[] bytesFromString (String messageString) {
        byte[] messageBytes = new byte[0];
        try {
            // UTF-8 is a charset every Java platform must support, so the catch is not expected to
            // run.
            messageBytes = messageString.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Failed to convert message string to byte array");
        }
        return messageBytes;
    }

    public static String stringFromBytes (byte[] messageBytes) {
        String messageString = null;
        try {
            messageString = new String(messageBytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Unable to convert message bytes to string");
        }
        return messageString;
    }

    public static String byteArrayToJSONString(byte[] src) {
        String result = "[";
        for (int i=0; i<src.length; i++) {
            // %02x prints a byte as its unsigned two-digit form: {1, -1} gives "[0x01,0xff]", and
            // an empty array gives "[]".
            result+="0x"+String.format("%02x", src[i]);
            if (i!=src.length-1)
                result+=",";

        }
        result+="]";
        return result;
    }

}
