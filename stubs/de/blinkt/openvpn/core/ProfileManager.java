// Stand-in for de.blinkt.openvpn.core.ProfileManager (the OpenVPN engine, not served): the profiles, found by
// name or UUID, each saved in a file of the app's storage, with the list of them and the last connected one
// kept in preferences, so they survive a restart.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.SharedPreferences;

import de.blinkt.openvpn.VpnProfile;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Profiles are read from disk only once, on the first getInstance. After that, addProfile changes
 * only the in-memory map, so a new profile survives a restart only after saveProfile has written
 * its file and saveProfileList has recorded its UUID.
 */
public class ProfileManager {
    private static final String PREFS = "VPNList";
    private static final String LIST = "vpnlist";
    private static final String LAST_CONNECTED = "lastConnectedProfile";
    private static ProfileManager instance;

    private final Map<String, VpnProfile> profiles = new HashMap<>();

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
            for (String uuid : prefs(context).getStringSet(LIST, new HashSet<>())) {
                try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(uuid + ".vp"))) {
                    instance.profiles.put(uuid, (VpnProfile) in.readObject());
                } catch (Exception e) {
                    VpnStatus.logException(e);
                }
            }
        }
        return instance;
    }

    public static VpnProfile get(Context context, String uuid) {
        return getInstance(context).profiles.get(uuid);
    }

    public static VpnProfile getLastConnectedProfile(Context context) {
        return get(context, prefs(context).getString(LAST_CONNECTED, null));
    }

    public static void setConnectedVpnProfile(Context context, VpnProfile profile) {
        prefs(context).edit().putString(LAST_CONNECTED, profile.getUUIDString()).apply();
    }

    public VpnProfile getProfileByName(String name) {
        for (VpnProfile profile : profiles.values()) {
            if (name.equals(profile.mName)) return profile;
        }
        return null;
    }

    public void addProfile(VpnProfile profile) {
        profiles.put(profile.getUUIDString(), profile);
    }

    public void saveProfile(Context context, VpnProfile profile) {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(profile.getUUIDString() + ".vp", Context.MODE_PRIVATE))) {
            out.writeObject(profile);
        } catch (Exception e) {
            VpnStatus.logException(e);
        }
    }

    public void saveProfileList(Context context) {
        prefs(context).edit().putStringSet(LIST, new HashSet<>(profiles.keySet())).apply();
    }

    public void removeProfile(Context context, VpnProfile profile) {
        String uuid = profile.getUUIDString();
        profiles.remove(uuid);
        context.deleteFile(uuid + ".vp");
        saveProfileList(context);
        if (uuid.equals(prefs(context).getString(LAST_CONNECTED, null))) {
            prefs(context).edit().remove(LAST_CONNECTED).apply();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
