/*
 * Runs a short-lived screen that disconnects the VPN. onResume binds to OpenVPNService, marks the
 * shared ConnectionDetails as a manual disconnect from the notification, saves flags in
 * preferences and sends a disconnect analytics event. Once the binding completes, the connection
 * callback stores the session length, stops the status listener service, stops the VPN, sets the
 * status to not connected and closes the screen after a delay. onPause drops the binding, so each
 * resume binds again.
 */
package com.lorrovia.sdk.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.lorrovia.sdk.android.common.Common;

import de.blinkt.openvpn.R;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.Preferences;
import de.blinkt.openvpn.core.VpnStatus;

import java.util.Calendar;

import org.json.JSONException;

public class DisconnectVPN extends Activity {
   private String TAG = "DisconnectVPN";
   /**
    * Created once with the activity and reused for every bind and unbind, since unbindService must
    * receive the same ServiceConnection that was bound.
    */
   private ServiceConnection mConnection = new ServiceConnection() {
      public void onServiceConnected(ComponentName className, IBinder service) {
         DisconnectVPN.this.mService = IOpenVPNServiceInternal.Stub.asInterface(service);
         // asInterface gives null for a null binder, and then nothing is changed or stopped.
         if (DisconnectVPN.this.mService != null) {
            ConnectionDetails.getConnectionDetails().setCancelled(false);
            ConnectionDetails.getConnectionDetails().setDisconnectedFromNotification(true);
            ConnectionDetails.getConnectionDetails().setDisconnectedManually(true);
            if (AtomManager.getInstance() != null) {
               // Session length runs from the saved "lastConnectedTime" preference to now. The
               // same figure is stored as both total session length and session duration.
               String vpnConnectingTime = Preferences.getDefaultSharedPreferences(DisconnectVPN.this.getApplicationContext()).getString("lastConnectedTime", "");
               ConnectionDetails.getConnectionDetails().setTotalSessionLength(Common.getTimesDifferenceInInteger(vpnConnectingTime, Common.getCurrentTime(Calendar.getInstance())));
               ConnectionDetails.getConnectionDetails().setSessionDuration(Common.getTimesDifferenceInInteger(vpnConnectingTime, Common.getCurrentTime(Calendar.getInstance())));
            }
            // Any failure while stopping the status listener is ignored, so the VPN stop below
            // still runs.
            try {
               Intent statusListenerIntent = new Intent(DisconnectVPN.this, OVPNStatusListener.class);
               statusListenerIntent.putExtra("DisconnectedFromNotification", true);
               DisconnectVPN.this.stopService(statusListenerIntent);
            } catch (Exception ignored) {
            }
            try {
               DisconnectVPN.this.mService.stopVPN(false);
               VpnStatus.updateStateString("NOPROCESS", "No process running.", R.string.state_noprocess, ConnectionStatus.LEVEL_NOTCONNECTED);
               // Posted only after stopVPN returns, so the screen closes about 1.2 seconds after
               // the stop request. An error from finish is ignored.
               new Handler().postDelayed(new Runnable() {
                  public void run() {
                     try {
                        DisconnectVPN.this.finish();
                     } catch (Exception ignored) {
                     }
                  }
               }, 1200);
               return;
            } catch (RemoteException e) {
               // A failed remote call is logged and the screen stays open, because the delayed
               // finish is posted only on success.
               VpnStatus.logException(e);
               return;
            }
         }
      }

      public void onServiceDisconnected(ComponentName className) {
         // Cleared so that no later call is made on the dead binder.
         DisconnectVPN.this.mService = null;
      }
   };
   private IOpenVPNServiceInternal mService;

   protected void onPause() {
      super.onPause();
      try {
         // Pairs with the bind in onResume. An unbind with no live binding throws, and the
         // exception is ignored.
         unbindService(this.mConnection);
      } catch (Exception e) {
      }
   }

   protected void onResume() {
      super.onResume();
      try {
         Intent intent = new Intent(this, OpenVPNService.class);
         intent.setAction("de.blinkt.openvpn.START_SERVICE");
         bindService(intent, this.mConnection, 1);
         // notification_disconnect is set before tracking and reset to false if tracking throws
         // JSONException or if anything in this block fails. disconnect_event_sent is set just
         // before the event is sent.
         Common.saveBoolean(this, "notification_disconnect", true);
         ConnectionDetails.getConnectionDetails().setDisconnectedFromNotification(true);
         ConnectionDetails.getConnectionDetails().setDisconnectedManually(true);
         try {
            Common.saveBoolean(this, "disconnect_event_sent", true);
            // Sends the event with the current record. When AtomManager is missing, it passes null
            // VPN properties.
            MPAnalyticsManager.trackVpnDisconnectedEvent(ConnectionDetails.getConnectionDetails(), AtomManager.getInstance() != null ? AtomManager.getInstance().getVPNProperties() : null);
         } catch (JSONException mPException) {
            Common.saveBoolean(this, "notification_disconnect", false);
         }
      } catch (Exception exception) {
         Common.saveBoolean(this, "notification_disconnect", false);
      }
   }
}
