/*
 * Shows the service's site in a JavaScript-enabled WebView, with a progress indicator while a page
 * loads and an error panel whose retry button reloads the page. At startup it schedules the
 * periodic PollWorker poll and, on Android 13 and later, asks for notification permission. The
 * first page is HOME resolved against an optional EXTRA_URL path, which Notifier sets so that a
 * tapped notification opens its own page.
 */
package com.dalnelix.app

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import java.net.URI

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val webView = findViewById<WebView>(R.id.webView)!!
        val progressBar = findViewById<View>(R.id.progressBar)!!
        val errorLayout = findViewById<View>(R.id.errorLayout)!!
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                progressBar.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView, url: String?) {
                progressBar.visibility = View.GONE
                // This runs after every finished page load, not only after a login, so each
                // navigation also queues an immediate poll.
                PollWorker.pollNow(this@MainActivity) // a fresh login baselines at once
            }

            override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
                errorLayout.visibility = View.VISIBLE
            }
        }
        findViewById<View>(R.id.retryButton)!!.setOnClickListener {
            errorLayout.visibility = View.GONE
            webView.reload()
        }
        PollWorker.schedule(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        webView.loadUrl(URI(HOME).resolve(intent.getStringExtra(EXTRA_URL) ?: "/").toString())
    }

    companion object {
        const val HOME = "https://service.example/"
        const val EXTRA_URL = "url"
    }
}
