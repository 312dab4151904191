/*
 * Keeps one callback per request code and, when a result for that code is processed, calls it once
 * with the result code and then forgets it.
 */
package com.zenvelix.common.util;

import android.content.Intent;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

public class ActivityWithCallback extends AppCompatActivity
{
    private Map<Integer, Func> callbacks = new HashMap();


    public void subscribe(int requestId, Func callback)
    {
        // A duplicate only logs an error; the new callback replaces the old one.
        if (this.callbacks.containsKey(requestId))
        {
            Log.e("Camera", "There is already a callback queued");
        }
        this.callbacks.put(requestId, callback);
    }

    /**
     * Returns false when no callback waits for requestCode; data is not passed on.
     */
    public boolean processResult(int requestCode, int resultCode, Intent data)
    {
        if (this.callbacks.containsKey(requestCode))
        {
            this.callbacks.get(requestCode).call(resultCode);
            this.callbacks.remove(requestCode);
            return true;
        }
        return false;
    }
}
