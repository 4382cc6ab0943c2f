// Stands in for the Code Scanner library (com.budiyev.android:code-scanner, not served by any registry here)
package com.budiyev.android.codescanner

import android.content.Context

// The camera is a device this build has no driver for: a scanned text enters through decodeCallback,
// which stays readable so that whoever holds the scanner can hand it a com.google.zxing.Result.
class CodeScanner(context: Context, scannerView: CodeScannerView) {

    var decodeCallback: DecodeCallback? = null

    // The real scanner opens the camera here and shows its preview in scannerView
    fun startPreview() {
        previewing = this
    }

    // The real scanner stops the preview and closes the camera here
    fun releaseResources() {
        if (previewing === this) previewing = null
    }

    companion object {
        // The scanner whose preview was started last: the one a code held before the camera reaches
        @JvmStatic
        var previewing: CodeScanner? = null
            private set
    }
}
