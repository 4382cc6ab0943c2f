/*
 * Displays the web page named by the "url" extra in a WebView with JavaScript on, and closes with
 * a top-to-bottom exit animation. Without a "url" extra the WebView stays blank.
 */
package com.dravoro.apiomniapps.activities

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.activities.BaseActivity

// Shows the server's "add payment card" page (the "url" extra) in a WebView
class PaymentMethodActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_method)

        initUi()
        initListeners()
    }

    override fun initUi() {
        val webView = findViewById<WebView>(R.id.webView)
        webView.settings.javaScriptEnabled = true
        // A plain WebViewClient keeps link navigation inside this WebView rather than handing it
        // to another app.
        webView.webViewClient = WebViewClient()
        intent.getStringExtra("url")?.let { webView.loadUrl(it) }
    }

    override fun initListeners() {}

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.from_top, R.anim.to_bottom)
    }
}
