// Stand-in for org.strongswan.android.data.VpnProfile (the strongSwan engine, not served): an IKEv2 profile,
// stored whole by VpnProfileDataSource.
package org.strongswan.android.data;

import java.io.Serializable;
import java.util.UUID;

/**
 * Made Serializable so that VpnProfileDataSource can store the whole object, unlike strongSwan's
 * own class, whose fields are kept in database columns; mId stays -1 until insertProfile sets it.
 */
public class VpnProfile implements Serializable {
    private static final long serialVersionUID = 1L;

    long mId = -1;
    private UUID mUUID;
    private String mName, mGateway, mUsername, mPassword, mCertificateAlias, mRemoteId;
    private VpnType mVpnType;
    private Integer mMTU, mPort, mSplitTunneling;

    public void setUUID(UUID uuid) {
        mUUID = uuid;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setVpnType(VpnType type) {
        mVpnType = type;
    }

    public void setCertificateAlias(String alias) {
        mCertificateAlias = alias;
    }

    public void setRemoteId(String remoteId) {
        mRemoteId = remoteId;
    }

    public String getGateway() {
        return mGateway;
    }

    public void setGateway(String gateway) {
        mGateway = gateway;
    }

    public void setMTU(Integer mtu) {
        mMTU = mtu;
    }

    public void setPort(Integer port) {
        mPort = port;
    }

    public void setSplitTunneling(Integer splitTunneling) {
        mSplitTunneling = splitTunneling;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public void setPassword(String password) {
        mPassword = password;
    }
}
