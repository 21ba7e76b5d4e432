/*
 * Full-screen page that loads the URL passed in the "news_link" extra in a WebView, with
 * JavaScript and DOM storage turned on and a plain WebChromeClient for page features such as
 * dialogs and progress.
 */
package com.dravinor.witcher.activites.news;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.dravinor.witcher.R;

public class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view2);
        WebView myWebView = (WebView) findViewById(R.id.webview);
        myWebView.loadUrl(getIntent().getStringExtra("news_link"));
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setDomStorageEnabled(true);
        myWebView.setWebChromeClient(new WebChromeClient() {
        });
    }
}
