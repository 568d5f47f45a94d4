/*
 * Runs a settings screen whose three switches read and write boolean flags in the private
 * "settings" preferences file, and whose buttons close the screen, share or rate the app, or open
 * links. An unset flag reads as true, so a fresh install shows every switch on. onCreate binds
 * each switch to its own preference key. It routes the back, rate, share, more-apps and privacy
 * views to the activity's onClick, which picks the action by view id. Rating tries the market
 * scheme first and falls back to the web store page when no app handles it.
 */
package com.eltetro.snaptube.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import com.eltetro.snaptube.GFX;
import com.eltetro.snaptube.R;

public class Settings extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        // The anonymous listeners below capture this final reference, so every switch writes to
        // the same preferences file.
        final SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);

        // Back button
        findViewById(R.id.btn_settings_back).setOnClickListener(this);

        // Vibrate
        Switch vibrateSwitch = findViewById(R.id.vibrateSwitch);
        vibrateSwitch.setChecked(prefs.getBoolean(getString(R.string.vibrateON),true));
        vibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // commit() writes synchronously on the UI thread, so each toggle is saved at once
                // rather than when the screen closes; its boolean result is discarded.
                prefs.edit().putBoolean(getString(R.string.vibrateON),isChecked).commit();
            }
        });

        // Sound
        Switch soundSwitch = findViewById(R.id.soundSwitch);
        soundSwitch.setChecked(prefs.getBoolean(getString(R.string.soundON),true));
        soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                prefs.edit().putBoolean(getString(R.string.soundON),isChecked).commit();
            }
        });

        // Ad blocker
        Switch adBlockerSwitch = findViewById(R.id.adBlockerSwitch);
        adBlockerSwitch.setChecked(prefs.getBoolean(getString(R.string.adBlockON),true));
        adBlockerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                prefs.edit().putBoolean(getString(R.string.adBlockON),isChecked).commit();
            }
        });

        // History
        findViewById(R.id.history).setVisibility(View.GONE);

        findViewById(R.id.history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(),HistoryActivity.class));
            }
        });
        findViewById(R.id.rateApp).setOnClickListener(this);
        findViewById(R.id.shareApp).setOnClickListener(this);
        findViewById(R.id.moreApp).setOnClickListener(this);
        findViewById(R.id.privacyPolicy).setOnClickListener(this);

    }


    @Override
    public void onClick(View v) {
        // Only the five views registered with this listener in onCreate arrive here; any other id
        // matches no case and does nothing.
        switch (v.getId()) {
            case R.id.btn_settings_back:
                finish();
                break;
            case R.id.rateApp:
                rateApp();
                break;
            case R.id.shareApp:
                shareApp();
                break;
            case R.id.moreApp:
                // Goes through OpenLink, so a device with nothing to open the link only logs the
                // exception.
                OpenLink("https://play.google.com/store/apps/developer?id=" + GFX.DEVELOPER_NAME);
                break;
            case R.id.privacyPolicy:
                OpenLink(GFX.PRIVACY_POLICY);
                break;
        }
    }

    public void shareApp() {
        String share = getString(R.string.share_msg);
        // Built from the runtime package name, so the link always points at the installed app's
        // own store page.
        String url = "https://play.google.com/store/apps/details?id=" + getPackageName();

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // Message and link travel in one plain-text extra, separated by a newline.
        intent.putExtra(Intent.EXTRA_TEXT, share + "\n" + url);
        intent.setType("text/plain");
        startActivity(intent);
    }


    private void rateApp() {
        try {
            // If no app handles the market scheme, ActivityNotFoundException sends control to the
            // https form of the same store page.
            startActivity(rateIntentForUrl("market://details"));
        } catch (ActivityNotFoundException e) {
            startActivity(rateIntentForUrl("https://play.google.com/store/apps/details"));
        }
    }
    private void OpenLink(String link){
        try {
            // Any failure to start the viewer, including no matching app, is printed and the
            // screen stays open.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));

        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    private Intent rateIntentForUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", url, getPackageName())));
        // NO_HISTORY drops the store screen once the user leaves it; MULTIPLE_TASK with
        // NEW_DOCUMENT opens it as its own entry in recents.
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        flags |= Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
        intent.addFlags(flags);
        return intent;
    }
}
