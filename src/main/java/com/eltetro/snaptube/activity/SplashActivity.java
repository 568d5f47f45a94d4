/*
 * Decides at launch whether to run, and if so brings up a VPN connection through the SDK before
 * moving on to GuideActivity. The SIM country code is checked first, and four listed codes get a
 * dialog that only closes the activity. Otherwise a delayed task binds the SDK state service and
 * registers a state listener. It then chains the country lookup, the protocol lookup and connect.
 * Those callbacks fill countrySDK and protocolSDK, which connect reads, so connect may only run
 * after both lookups succeed. A "Connected" state opens the guide. A dial error while not
 * connected restarts the whole sequence. Back and onDestroy disconnect.
 */
package com.eltetro.snaptube.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.exceptions.AtomValidationException;
import com.lorrovia.core.models.Country;
import com.lorrovia.core.models.Protocol;
import com.lorrovia.sdk.android.AtomManager;
import com.lorrovia.sdk.android.ConnectionDetails;
import com.lorrovia.sdk.android.VPNProperties;
import com.lorrovia.sdk.android.VPNStateListener;
import com.lorrovia.sdk.android.data.callbacks.CollectionCallback;
import com.eltetro.snaptube.GFX;
import com.eltetro.snaptube.MyApplication;
import com.eltetro.snaptube.R;

import java.util.List;

public class SplashActivity extends AppCompatActivity {

    /**
     * Both stay null until their lookup succeeds; the callback chain calls connect only after both
     * are set.
     */
    private Protocol protocolSDK   = null;
    private Country  countrySDK    = null;
    private VPNProperties.Builder vpnPropertiesBuilder;
    private VPNStateListener vpnStateListener;
    private final Handler handler = new Handler();

    private String CountryID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView so the splash layout is shown without the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_splash);

        TelephonyManager manager = (TelephonyManager)getSystemService(
                Context.TELEPHONY_SERVICE);
        CountryID= manager.getSimCountryIso().toUpperCase();
        // equalsIgnoreCase makes the preceding toUpperCase irrelevant to this match.
        if (CountryID.equalsIgnoreCase("dz")
                || CountryID.equalsIgnoreCase("ma")
                || CountryID.equalsIgnoreCase("eg")
                || CountryID.equalsIgnoreCase("tn")) {
            // In this branch nothing is posted or bound, so onDestroy finds no listener and skips
            // the unbind.
            new AlertDialog.Builder(this)
                    .setTitle("Alert!")
                    .setMessage("This app is not available")
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    finish();
                                }
                            })
                    .show();
        } else {

            startConnecting();
        }

    }

    private void startConnecting() {

        // Binding and connecting start 1000 ms after this call, on the thread that created the
        // Handler; onDestroy drops the task if it has not run yet.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                MyApplication.getInstance().getAtomManager().bindIKEVStateService(SplashActivity.this);
                // The country lookup answers into the protocol lookup, which answers into connect.
                country(MyApplication.getInstance().getAtomManager());

                // The SDK keeps one listener of this class, so each call of startConnecting(), retries
                // included, replaces the one registered before; onDestroy removes it.
                AtomManager.addVPNStateListener(vpnStateListener = new VPNStateListener() {
                    @Override
                    public void onConnecting() { }

                    @Override
                    public void onConnected() {
                        GFX.setLog("StateListener == onConnected");
                    }

                    @Override
                    public void onConnected(ConnectionDetails connectionDetails) {
                        GFX.setLog("StateListener == onConnected : " + connectionDetails.getCountry());
                    }

                    @Override
                    public void onRedialing(AtomException e, ConnectionDetails connectionDetails) {
                        GFX.setLog("StateListener == onRedialing : " + e);
                    }

                    @Override
                    public void onDisconnected(boolean wasDisconnected) { }

                    @Override
                    public void onDisconnected(ConnectionDetails connectionDetails) { }

                    @Override
                    public void onUnableToAccessInternet(AtomException e, ConnectionDetails connectionDetails) { }

                    @Override
                    public void onDialError(AtomException e, ConnectionDetails connectionDetails) {
                        GFX.setLog("onDialError : " + e.getMessage());

                        if(!isConnected(MyApplication.getInstance().getAtomManager())){
                            // A retry posts a fresh delayed bind, lookup and connect; none is
                            // attempted when already connected or when the error code is 5039.
                            if(e.getCode() != 5039) {
                                try {
                                    startConnecting();
                                } catch (Exception ex){
                                    GFX.setLog("reConnected : " + ex);
                                }
                            }
                        }
                    }

                    @Override
                    public void onStateChange(String state) {
                        // Matched case-insensitively; each such state starts another GuideActivity
                        // and leaves this activity running.
                        if(state.equalsIgnoreCase("Connected"))
                            openGuide();
                    }

                    @Override
                    public void onPacketsTransmitted(String inPackets, String outPackets) {
                        GFX.setLog("StateListener == onPacketsTransmitted : " + inPackets);
                    }
                });
            }
        }, 1000);
    }

    private void connect(AtomManager manager) {
        try {
            // Reads the fields written by the two lookup callbacks; this line must run after both
            // succeed.
            vpnPropertiesBuilder = new VPNProperties.Builder(countrySDK, protocolSDK);

            // The UUID is set on the manager before each connect attempt, retries included.
            manager.setUUID(GFX.UUID);

            manager.connect(getApplicationContext(), vpnPropertiesBuilder.build());
        } catch (AtomValidationException e) {
            GFX.setLog("setConnect : " + e);
        }
    }

    private void country(AtomManager manager) {
        if (manager != null) {
            manager.getCountries(new CollectionCallback<Country>() {
                @Override
                public void onSuccess(List<Country> data) {
                    // Picks the entry at position GFX.Country in the order the SDK returns, so the
                    // list must hold more entries than that index.
                    countrySDK = data.get(GFX.Country);
                    protocol(manager);
                }

                @Override
                public void onError(AtomException error) {
                    // Lookup failures end the chain here: no protocol lookup and no connect
                    // follow.
                    GFX.setLog("getCountries : " + error);
                }

                @Override
                public void onNetworkError(AtomException error) {
                    GFX.setLog("getCountries : " + error);
                }
            });
        }
    }

    private void protocol(AtomManager manager) {
        if (manager != null) {
            manager.getProtocols(new CollectionCallback<Protocol>() {
                @Override
                public void onSuccess(List<Protocol> data) {
                    // Uses the first protocol in the order the SDK returns; an empty list throws
                    // inside this callback.
                    protocolSDK = data.get(0);
                    // An answer that comes after the user has left connects nothing.
                    if (!isDestroyed()) connect(manager);
                }

                @Override
                public void onError(AtomException error) {
                    GFX.setLog("getProtocols : " + error);
                }

                @Override
                public void onNetworkError(AtomException error) {
                    GFX.setLog("getProtocols : " + error);
                }
            });
        }
    }

    private boolean isConnected(AtomManager manager) {
        // Compares the SDK's status string case-insensitively with "CONNECTED".
        return manager.getCurrentVpnStatus(getApplicationContext()).equalsIgnoreCase("CONNECTED");
    }

    private void openGuide() {
        startActivity(new Intent(getApplicationContext(),GuideActivity.class));
    }

    private void disconnect(AtomManager manager) {
        // A null manager is skipped, and any exception from the SDK is printed rather than passed
        // on.
        if (manager != null) {
            try {
                manager.disconnect(getApplicationContext());
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        MyApplication.getInstance().getAtomManager();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super has handled the press; onDestroy then calls disconnect a second time.
        disconnect(MyApplication.getInstance().getAtomManager());
    }

    @Override
    protected void onDestroy() {
        // Disconnects first, then removes the pending delayed task, so no bind or lookup starts
        // after destruction.
        disconnect(MyApplication.getInstance().getAtomManager());
        handler.removeCallbacksAndMessages(null);
        // A listener is set only once the posted task has bound the state service.
        if (vpnStateListener != null) {
            AtomManager.removeVPNStateListener(vpnStateListener);
            // Unbinds the service bound in the posted task; the same null check pairs the two.
            MyApplication.getInstance().getAtomManager().unBindIKEVStateService(this);
        }
        super.onDestroy();
    }
}
