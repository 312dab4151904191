/*
 * Hosts a CustomRecorderFragment built from the intent's "outputFile" extra. The fragment is added
 * only on a first creation; after a recreation with saved state, the framework restores the
 * existing one.
 */
package com.norvazo.app;

import android.app.Activity;
import android.os.Bundle;

public class CustomRecorderActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_norvazo_custom_recorder);
        if (null == savedInstanceState) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.container,CustomRecorderFragment.newInstance(getIntent().getExtras().getString("outputFile")))
                    .commit();
        }
    }
}
