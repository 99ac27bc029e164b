// Stand-in for the ZBar camera scanner activity: there is no camera here, so it returns no scan (RESULT_CANCELED).
package com.scanner;

import android.app.Activity;
import android.os.Bundle;

public class ZBarScannerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
