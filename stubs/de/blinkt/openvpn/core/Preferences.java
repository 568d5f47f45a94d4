// Stand-in for de.blinkt.openvpn.core.Preferences (the OpenVPN engine, not served): the one preferences file
// that the engine and the SDK share.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }
}
