/*
 * Main browsing screen. It builds a BrowserManager over the browser frame and a MyAds helper that
 * shows a banner. Each submit on the address field becomes a WebConnect request, and the settings
 * button opens Settings. BrowserManager.newWindow adds a fresh WebView for each URL and then asks
 * MyAds for an interstitial, so every page opened this way also goes through the ad helper.
 */
package com.eltetro.snaptube.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.eltetro.snaptube.R;
import com.eltetro.snaptube.model.WebConnect;
import com.eltetro.snaptube.utils.MyAds;

public class MainActivity extends AppCompatActivity {

    private BrowserManager browserManager;
    private MyAds myAds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        browserManager = new BrowserManager(findViewById(R.id.browser));
        myAds = new MyAds(this, true);
        myAds.showBannerAd(findViewById(R.id.banner));

        final EditText address = findViewById(R.id.address);
        address.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware Enter comes twice, key down and key up: one window for it.
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN)
                    new WebConnect(address, MainActivity.this).connect();
                // Returning true consumes the action, including the skipped key up, so the field's
                // default handling never runs.
                return true;
            }
        });

        findViewById(R.id.btn_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, Settings.class));
            }
        });
    }

    /**
     * Returns the manager built in onCreate; it is null before onCreate has run.
     */
    public BrowserManager getBrowserManager() {
        return browserManager;
    }

    /**
     * Opens each page in a new WebView stacked on top of the earlier ones.
     */
    public class BrowserManager {

        private final FrameLayout windows;

        BrowserManager(FrameLayout windows) {
            this.windows = windows;
        }

        public void newWindow(String url) {
            WebView window = new WebView(MainActivity.this);
            window.setWebViewClient(new WebViewClient());
            // Added last, the new WebView draws on top; earlier windows stay in the frame and keep
            // their pages loaded.
            windows.addView(window);
            window.loadUrl(url);
            myAds.showInterstitial(3);
        }
    }
}
