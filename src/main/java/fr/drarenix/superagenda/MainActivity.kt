package fr.drarenix.superagenda

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

class MainActivity : Activity() {

    companion object {
        const val HOME_URL = "https://agenda.example/?view=private"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        val webView = findViewById<WebView>(R.id.webView)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                progressBar.visibility = View.GONE
            }
        }
        // Every widget link carries its https page as the intent's data. The launcher gives none,
        // which opens the agenda's home page.
        webView.loadUrl(intent.data?.toString() ?: HOME_URL)
    }
}
