// Stand-in for org.strongswan.android.data.VpnProfileDataSource (the strongSwan engine, not served): stores the
// profiles in the app's preferences under ids counted from 1.
package org.strongswan.android.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps each profile as a Base64 string of its Java serialization in the preferences file
 * strongswan_profiles, under the key _id followed by the id, unlike strongSwan, which uses an
 * SQLite database; a missing or unreadable entry gives null.
 */
public class VpnProfileDataSource {
    public static final String KEY_ID = "_id";
    private static final String NEXT_ID = "next_id";

    private final Context mContext;
    private SharedPreferences mPrefs;

    public VpnProfileDataSource(Context context) {
        mContext = context;
    }

    public VpnProfileDataSource open() {
        mPrefs = mContext.getSharedPreferences("strongswan_profiles", Context.MODE_PRIVATE);
        return this;
    }

    public VpnProfile insertProfile(VpnProfile profile) {
        profile.mId = mPrefs.getLong(NEXT_ID, 1);
        mPrefs.edit().putLong(NEXT_ID, profile.mId + 1).apply();
        return store(profile) ? profile : null;
    }

    public boolean updateVpnProfile(VpnProfile profile) {
        return mPrefs.contains(KEY_ID + profile.mId) && store(profile);
    }

    public VpnProfile getVpnProfile(long id) {
        String stored = mPrefs.getString(KEY_ID + id, null);
        if (stored == null) return null;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(stored, Base64.NO_WRAP)))) {
            return (VpnProfile) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }

    private boolean store(VpnProfile profile) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(profile);
        } catch (IOException e) {
            return false;
        }
        return mPrefs.edit().putString(KEY_ID + profile.mId, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).commit();
    }
}
