// Stands in for the Code Scanner library (com.budiyev.android:code-scanner, not served by any registry here)
package com.budiyev.android.codescanner

import com.google.zxing.Result

// Receives each code the scanner decodes
fun interface DecodeCallback {
    fun onDecoded(result: Result)
}
