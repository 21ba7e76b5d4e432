/*
 * Opens a full-screen WebView with JavaScript enabled and loads the address passed in the intent.
 */
package com.dravinor.witcher.activites;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.dravinor.witcher.R;

/**
 * The backup server's screen: streams the link that the servers screen passes as
 * "bunny_video_id" in a WebView with JavaScript on, as the servers screen's own WebView.
 */
public class StreamWebActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stream_web);
        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("bunny_video_id"));
    }
}
