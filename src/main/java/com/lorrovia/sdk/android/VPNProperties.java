/*
 * Holds the settings for one VPN connection request, created through a nested Builder whose public
 * constructors each validate one kind of target: a country, a city, a channel, a dedicated host
 * with or without configuration, smart connect tags, or a pre-shared key. Optional Builder methods
 * then record port, split tunneling, dialing and failover choices. build() tries the target kinds
 * in a fixed order and passes the stored values to one of several private constructors. Each
 * private constructor fixes connectionType, clears or leaves unset the fields that do not belong
 * to its kind, and normalizes the port flags. Callers read the result through getters, and
 * strategy() picks a speed-test strategy from whether a pre-shared key is present.
 */
package com.lorrovia.sdk.android;

import android.text.TextUtils;

import br.com.zbra.androidlinq.Linq;

import com.lorrovia.core.exceptions.AtomValidationException;
import com.lorrovia.core.models.Channel;
import com.lorrovia.core.models.City;
import com.lorrovia.core.models.Country;
import com.lorrovia.core.models.Protocol;
import com.lorrovia.core.models.SmartConnectTag;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.common.Preconditions;
import com.lorrovia.sdk.android.connection.speedTest.SpeedTestPSK;
import com.lorrovia.sdk.android.connection.speedTest.SpeedTestParams;
import com.lorrovia.sdk.android.connection.speedTest.SpeedTestStrategy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.List;

/**
 * A VPNProperties has the properties to start a VPN connection.
 * <p> Instances are created through {@link Builder}, which picks the connection type
 * (country, city, channel, dedicated host, smart connect or PSK) from the values it was given.
 */
public class VPNProperties {
    /**
     * Channel target; only the CHANNEL constructor assigns a non-null value, and every other
     * constructor sets it to null.
     */
    @PrivateVpnProperties
    private Channel mChannel;
    @PrivateVpnProperties
    private Protocol mPrimaryProtocol;
    @PrivateVpnProperties
    private Protocol mSecondaryProtocol;
    @PrivateVpnProperties
    private Protocol mTertiaryProtocol;

    /**
     * For location targets only one of mCountry and mCity is set: a CITY object always has
     * mCountry null, and a COUNTRY object has mCity null.
     */
    @PrivateVpnProperties
    private Country mCountry;
    @PrivateVpnProperties
    private City mCity;
    @PrivateVpnProperties
    private Protocol recommendedProtocol;
    /**
     * Empty string for every type except the manual ones, where it holds the builder's dedicated
     * host name.
     */
    String dedicatedHostName;
    /**
     * Assigned by each private constructor to match its branch in build(); only the no-argument
     * constructor leaves it null.
     */
    ConnectionType connectionType;
    private boolean reconnectAutomatically;
    private List<SmartConnectTag> smartConnectTags;
    boolean useOptimization;
    boolean isSmartConnectEnabled = false;
    boolean isSplitTunnelingEnabled = false;
    boolean isMultiPortEnabled = false;
    boolean isAutomaticPortEnabled = false;
    boolean isMultiPortSupported;
    /**
     * Zero means no fixed port. The normalizing constructors keep a positive value only when
     * multi-port is on and automatic port is off, while the smart connect and manual-with-port
     * constructors copy it as given.
     */
    int manualPortNumber = 0;
    /**
     * Filled only when split tunneling is enabled; otherwise it stays null even if packages were
     * passed to the Builder.
     */
    String[] applicationPackages;
    boolean isFreeUser;
    /**
     * Non-empty only for PSK-type properties, and strategy() keys on it.
     */
    String mPSK;
    /**
     * Only the country/city constructor copies the Builder's data centers here; the channel and
     * PSK constructors set it to null explicitly.
     */
    int[] sDataCenters;
    boolean doCheckInternetConnectivity = true;
    boolean useSmartDialing;
    boolean isRecommendedProtocolEnabled = false;
    boolean isProtocolSwitchEnabled = true;

    boolean isUseFailoverEnabled = true;


    /**
     * Only the channel and country/city constructors take the Builder's filter; every other
     * constructor sets it to null.
     */
    ServerFilter serverFilter;
    private String configuration;
    private String serverType;

    boolean useOptimization() {
        return useOptimization;
    }

    private boolean isFreeUser() {
        return isFreeUser;
    }

    String getDedicatedHostName() {
        return dedicatedHostName;
    }

    public String getPSK() {
        return mPSK;
    }

    /**
     * A non-empty PSK selects SpeedTestPSK, and anything else, including a null or empty PSK,
     * selects SpeedTestParams. Both strategies receive this object, so they see whatever state it
     * holds when they run.
     */
    SpeedTestStrategy strategy() {
        if (!TextUtils.isEmpty(mPSK)) {
            return new SpeedTestPSK(this);
        } else {
            return new SpeedTestParams(this);
        }

    }

    public int[] getDataCenters() {
        return sDataCenters;
    }


    public Country getCountry() {
        return mCountry;
    }

    public City getCity() {
        return mCity;
    }

    public Channel getChannel() {
        return mChannel;
    }

    public Protocol getProtocol() {
        return mPrimaryProtocol;
    }

    public Protocol getSecondaryProtocol() {
        return mSecondaryProtocol;
    }

    public Protocol getTertiaryProtocol() {
        return mTertiaryProtocol;
    }

    /**
     * Null unless split tunneling was enabled; when enabled it holds the trimmed, non-blank names
     * kept by withSplitTunneling.
     */
    public String[] getApplicationPackages() {
        return applicationPackages;
    }

    boolean isProtocolSwitchEnabled() {
        return isProtocolSwitchEnabled;
    }

    public ServerFilter getServerFilter() {
        return serverFilter;
    }

    public boolean isSplitTunnelingEnabled() {
        return isSplitTunnelingEnabled;
    }

    public boolean isMultiPortEnabled() {
        return isMultiPortEnabled;
    }

    public boolean isAutomaticPortEnabled() {
        return isAutomaticPortEnabled;
    }

    public int getManualPortNumber() {
        return manualPortNumber;
    }

    Protocol getRecommendedProtocol() {
        return recommendedProtocol;
    }

    public boolean isUseOptimization() {
        return useOptimization;
    }

    public boolean isSmartConnectEnabled() {
        return isSmartConnectEnabled;
    }

    public boolean isUseFailoverEnabled() {
        return isUseFailoverEnabled;
    }


    /**
     * Null for every type except smart connect, where it is the Builder's tag list as passed,
     * which may itself be null.
     */
    public List<SmartConnectTag> getSmartConnectTags() {
        return smartConnectTags;
    }


    public String getConfiguration() {
        return configuration;
    }

    String getServerType() {
        return serverType;
    }

    /**
     * Leaves every field at its declared default, so connectionType stays null and the protocol
     * flags keep their initializer values.
     */
    VPNProperties() {
    }

    /**
     * Used for smart connect with the given tags.
     */
    private VPNProperties(Protocol primaryProtocol, Protocol secondaryProtocol, Protocol tertiaryProtocol, List<SmartConnectTag> smartConnectTags, String serverType, boolean doReconnectAutomatically, boolean isFreeUser, boolean isSplitTunnelingEnabled, String[] splitAppPackages, int manualPortNumber, boolean doCheckInternetConnectivity, boolean enableProtocolSwitch) {
        this.mPrimaryProtocol = primaryProtocol;
        this.mSecondaryProtocol = secondaryProtocol;
        this.mTertiaryProtocol = tertiaryProtocol;
        this.smartConnectTags = smartConnectTags;
        this.reconnectAutomatically = doReconnectAutomatically;
        // Smart connect forces optimization, smart dialing and the recommended-protocol flag off
        // and failover on, whatever the Builder held.
        this.useOptimization = false;
        this.useSmartDialing = false;
        this.isFreeUser = isFreeUser;
        this.serverType = serverType;
        this.isSplitTunnelingEnabled = isSplitTunnelingEnabled;
        // Packages are kept only when split tunneling is on, so a disabled flag leaves
        // applicationPackages null even if packages were supplied.
        if (isSplitTunnelingEnabled)
            this.applicationPackages = splitAppPackages;
        // Copied without normalization; this constructor takes no multi-port flags, so
        // isMultiPortEnabled and isAutomaticPortEnabled keep their false defaults.
        this.manualPortNumber = manualPortNumber;
        this.mChannel = null;
        this.mCountry = null;
        this.mCity = null;
        this.dedicatedHostName = "";
        this.isSmartConnectEnabled = true;
        this.doCheckInternetConnectivity = doCheckInternetConnectivity;
        this.serverFilter = null;
        this.connectionType = ConnectionType.SMART_CONNECT;
        this.isUseFailoverEnabled = true;
        this.isRecommendedProtocolEnabled = false;
        this.isProtocolSwitchEnabled = enableProtocolSwitch;
    }

    /**
     * Chosen by build() for a dedicated host that has a non-empty configuration and no positive
     * manual port.
     */
    private VPNProperties(Protocol primaryProtocol, String dedicatedHostName, String serverType, boolean doReconnectAutomatically, boolean isFreeUser, boolean isSplitTunnelingEnabled, String[] splitAppPackages, boolean isMultiPortEnabled, boolean isAutomaticPort, int manualPortNumber, String configuration, boolean doCheckInternetConnectivity, boolean enableProtocolSwitch) {
        this.mPrimaryProtocol = primaryProtocol;
        this.reconnectAutomatically = doReconnectAutomatically;
        this.mCity = null;
        this.mCountry = null;
        this.mChannel = null;
        this.smartConnectTags = null;
        this.useOptimization = false;
        this.isFreeUser = isFreeUser;
        this.serverType = serverType;
        this.isSplitTunnelingEnabled = isSplitTunnelingEnabled;
        if (isSplitTunnelingEnabled)
            this.applicationPackages = splitAppPackages;
        this.isAutomaticPortEnabled = isAutomaticPort;
        this.dedicatedHostName = dedicatedHostName;
        this.isMultiPortEnabled = isMultiPortEnabled;
        // Port normalization: with multi-port off, the port becomes 0 and automatic port is
        // cleared; with it on, automatic mode forces the port to 0. For example, flags (on,
        // manual, 8443) keep 8443, (on, automatic, 8443) give 0, and (off, anything, 8443) give 0.
        if (isMultiPortEnabled) {
            if (isAutomaticPort) {
                this.manualPortNumber = 0;
            } else {
                this.manualPortNumber = manualPortNumber;
            }
        } else {
            this.manualPortNumber = 0;
            this.isAutomaticPortEnabled = false;
        }
        // Runs after the normalization above, so when isMultiPortSupported is true, automatic port
        // ends up on even if multi-port was off.
        if (isMultiPortSupported)
            this.isAutomaticPortEnabled = true;
        this.useSmartDialing = false;
        this.isSmartConnectEnabled = false;
        this.configuration = configuration;
        this.doCheckInternetConnectivity = doCheckInternetConnectivity;
        this.serverFilter = null;
        this.connectionType = ConnectionType.MANUAL_WITH_CONFIG;
        this.isUseFailoverEnabled = true;
        this.isRecommendedProtocolEnabled = false;
        this.isProtocolSwitchEnabled = enableProtocolSwitch;
    }

    /**
     * Chosen by build() when a dedicated host has a configuration and a positive manual port; the
     * port is copied as given and both multi-port flags keep their false defaults.
     */
    private VPNProperties(Protocol primaryProtocol, String dedicatedHostName, String serverType, boolean doReconnectAutomatically, boolean isFreeUser, boolean isSplitTunnelingEnabled, String[] splitAppPackages, int manualPortNumber, String configuration, boolean doCheckInternetConnectivity, boolean enableProtocolSwitch) {
        this.mPrimaryProtocol = primaryProtocol;
        this.reconnectAutomatically = doReconnectAutomatically;
        this.useOptimization = false;
        this.isFreeUser = isFreeUser;
        this.serverType = serverType;
        this.isSplitTunnelingEnabled = isSplitTunnelingEnabled;
        if (isSplitTunnelingEnabled)
            this.applicationPackages = splitAppPackages;
        this.dedicatedHostName = dedicatedHostName;
        this.manualPortNumber = manualPortNumber;
        this.configuration = configuration;
        this.useSmartDialing = false;
        this.mChannel = null;
        this.mCountry = null;
        this.mCity = null;
        this.smartConnectTags = null;
        this.isSmartConnectEnabled = false;
        this.doCheckInternetConnectivity = doCheckInternetConnectivity;
        this.serverFilter = null;
        this.connectionType = ConnectionType.MANUAL_WITH_CONFIG;
        this.isUseFailoverEnabled = true;
        this.isRecommendedProtocolEnabled = false;
        this.isProtocolSwitchEnabled = enableProtocolSwitch;
    }

    /**
     * Plain manual type, chosen by build() when a dedicated host has no configuration; port
     * handling, including the isMultiPortSupported override, is the same as in the configuration
     * variant.
     */
    private VPNProperties(Protocol primaryProtocol, String dedicatedHostname, String serverType, boolean doReconnectAutomatically, boolean isFreeUser, boolean isSplitTunnelingEnabled, String[] splitAppPackages, boolean isMultiPortEnabled, boolean isAutomaticPort, int manualPortNumber, boolean doCheckInternetConnectivity, boolean enableProtocolSwitch) {
        this.mPrimaryProtocol = primaryProtocol;
        this.reconnectAutomatically = doReconnectAutomatically;
        this.mChannel = null;
        this.mCountry = null;
        this.mCity = null;
        this.smartConnectTags = null;
        this.useOptimization = false;
        this.isFreeUser = isFreeUser;
        this.serverType = serverType;
        this.isSplitTunnelingEnabled = isSplitTunnelingEnabled;
        if (isSplitTunnelingEnabled)
            this.applicationPackages = splitAppPackages;
        this.isAutomaticPortEnabled = isAutomaticPort;
        this.dedicatedHostName = dedicatedHostname;
        this.isMultiPortEnabled = isMultiPortEnabled;
        if (isMultiPortEnabled) {
            if (isAutomaticPort) {
                this.manualPortNumber = 0;
            } else {
                this.manualPortNumber = manualPortNumber;
            }
        } else {
            this.manualPortNumber = 0;
            this.isAutomaticPortEnabled = false;
        }
        if (isMultiPortSupported)
            this.isAutomaticPortEnabled = true;
        this.useSmartDialing = false;
        this.isSmartConnectEnabled = false;
        this.doCheckInternetConnectivity = doCheckInternetConnectivity;
        this.serverFilter = null;
        this.connectionType = ConnectionType.MANUAL;
        this.isUseFailoverEnabled = true;
        this.isRecommendedProtocolEnabled = false;
        this.isProtocolSwitchEnabled = enableProtocolSwitch;
    }

    /**
     * Final fallback in build(), reached when no country, city, channel, host or protocol is set.
     * The protocols are never assigned here and stay null.
     */
    private VPNProperties(String PSK, boolean doReconnectAutomatically, boolean isFreeUser, boolean isSplitTunnelingEnabled, String[] splitAppPackages, boolean isMultiPortEnabled, boolean isAutomaticPort, int manualPortNumber, boolean doCheckInternetConnectivity, boolean isUseFailoverEnabled) {
        this.mPSK = PSK;
        this.sDataCenters = null;
        this.mCountry = null;
        this.mChannel = null;
        this.mCity = null;
        this.dedicatedHostName = "";
        this.smartConnectTags = null;
        this.reconnectAutomatically = doReconnectAutomatically;
        this.isFreeUser = isFreeUser;
        this.isSplitTunnelingEnabled = isSplitTunnelingEnabled;
        if (isSplitTunnelingEnabled)
            this.applicationPackages = splitAppPackages;
        this.isAutomaticPortEnabled = isAutomaticPort;
        this.isMultiPortEnabled = isMultiPortEnabled;
        if (isMultiPortEnabled) {
            if (isAutomaticPort) {
                this.manualPortNumber = 0;
            } else {
                this.manualPortNumber = manualPortNumber;
            }
        } else {
            this.manualPortNumber = 0;
            this.isAutomaticPortEnabled = false;
        }
        //Property Defaults
        this.useOptimization = false;
        this.useSmartDialing = false;
        this.isSmartConnectEnabled = false;
        this.doCheckInternetConnectivity = doCheckInternetConnectivity;
        this.isRecommendedProtocolEnabled = false;
        // Protocol switching is always off for PSK, whatever the Builder held, while failover
        // follows the Builder's flag unchanged.
        this.isProtocolSwitchEnabled = false;
        this.serverFilter = null;
        this.connectionType = ConnectionType.PSK;
        this.isUseFailoverEnabled = isUseFailoverEnabled;

    }


    /**
     * Channel type: the country, city, data center and tag fields are cleared, and the host is
     * empty.
     */
    private VPNProperties(Channel channel, Protocol primaryProtocol, Protocol secondaryProtocol, Protocol tertiaryProtocol, boolean doReconnectAutomatically, boolean isFreeUser, boolean isSplitTunnelingEnabled, String[] splitAppPackages, boolean isMultiPortEnabled, boolean isAutomaticPort, int manualPortNumber, boolean isSmartDialingEnabled, boolean doCheckInternetConnectivity, boolean enableRecommendedProtocolFlag, boolean enableProtocolSwitch, ServerFilter filter, boolean isUseFailoverProtocolEnabled) {
        this.mChannel = channel;
        this.mPrimaryProtocol = primaryProtocol;
        this.mSecondaryProtocol = secondaryProtocol;
        this.mTertiaryProtocol = tertiaryProtocol;
        this.mCountry = null;
        this.mCity = null;
        this.sDataCenters = null;
        this.smartConnectTags = null;
        this.dedicatedHostName = "";
        this.reconnectAutomatically = doReconnectAutomatically;
        this.useOptimization = false;
        this.isFreeUser = isFreeUser;
        this.isSplitTunnelingEnabled = isSplitTunnelingEnabled;
        if (isSplitTunnelingEnabled)
            this.applicationPackages = splitAppPackages;
        this.isAutomaticPortEnabled = isAutomaticPort;
        this.isMultiPortEnabled = isMultiPortEnabled;
        if (isMultiPortEnabled) {
            if (isAutomaticPort) {
                this.manualPortNumber = 0;
            } else {
                this.manualPortNumber = manualPortNumber;
            }
        } else {
            this.manualPortNumber = 0;
            this.isAutomaticPortEnabled = false;
        }
        this.isSmartConnectEnabled = false;
        this.doCheckInternetConnectivity = doCheckInternetConnectivity;
        this.serverFilter = filter;
        this.connectionType = ConnectionType.CHANNEL;
        this.isRecommendedProtocolEnabled = enableRecommendedProtocolFlag;
        this.isProtocolSwitchEnabled = enableProtocolSwitch;
        this.useSmartDialing = isSmartDialingEnabled;
        // Smart dialing forces failover on, and only without it does the Builder's failover flag
        // apply. For example, withSmartDialing() combined with withUseFailoverEnabled(false) still
        // yields true.
        if (isSmartDialingEnabled) {
            this.isUseFailoverEnabled = true;
        } else {
            this.isUseFailoverEnabled = isUseFailoverProtocolEnabled;
        }
    }


    private VPNProperties(Country country, City city, Protocol primaryProtocol, Protocol secondaryProtocol,
                          Protocol tertiaryProtocol, int[] dataCenter, boolean doReconnectAutomatically,
                          boolean useOptimization, boolean isFreeUser, boolean isSplitTunnelingEnabled,
                          String[] splitAppPackages, boolean isMultiPortEnabled, boolean isAutomaticPort,
                          int manualPortNumber, boolean isSmartDialingEnabled, boolean doCheckInternetConnectivity,
                          boolean enableRecommendedProtocolFlag, boolean enableProtocolSwitch, ServerFilter filter,
                          boolean isUseFailoverProtocolEnabled) {
        // A non-null city takes precedence: the country is dropped and the type is CITY. build()
        // calls this constructor for both the country and city builders, and only this check tells
        // them apart. A country builder leaves city null and gets COUNTRY.
        if (city != null) {
            this.mCity = city;
            this.mCountry = null;
            this.connectionType = ConnectionType.CITY;
        } else {
            this.mCountry = country;
            this.connectionType = ConnectionType.COUNTRY;
        }
        this.mPrimaryProtocol = primaryProtocol;
        this.mSecondaryProtocol = secondaryProtocol;
        this.mTertiaryProtocol = tertiaryProtocol;
        this.mChannel = null;
        this.dedicatedHostName = "";
        this.smartConnectTags = null;
        // Only location targets carry data centers.
        this.sDataCenters = dataCenter;
        this.reconnectAutomatically = doReconnectAutomatically;
        // This is the only constructor that honours the Builder's optimization flag; all the
        // others force it false.
        this.useOptimization = useOptimization;
        this.isFreeUser = isFreeUser;
        this.isSplitTunnelingEnabled = isSplitTunnelingEnabled;
        if (isSplitTunnelingEnabled)
            this.applicationPackages = splitAppPackages;
        this.isAutomaticPortEnabled = isAutomaticPort;
        this.isMultiPortEnabled = isMultiPortEnabled;
        if (isMultiPortEnabled) {
            if (isAutomaticPort) {
                this.manualPortNumber = 0;
            } else {
                this.manualPortNumber = manualPortNumber;
            }
        } else {
            this.manualPortNumber = 0;
            this.isAutomaticPortEnabled = false;
        }
        this.isSmartConnectEnabled = false;
        this.doCheckInternetConnectivity = doCheckInternetConnectivity;
        this.isRecommendedProtocolEnabled = enableRecommendedProtocolFlag;
        this.isProtocolSwitchEnabled = enableProtocolSwitch;
        this.serverFilter = filter;
        this.useSmartDialing = isSmartDialingEnabled;
        if (isSmartDialingEnabled) {
            this.isUseFailoverEnabled = true;
        } else {
            this.isUseFailoverEnabled = isUseFailoverProtocolEnabled;
        }
    }

    /**
     * A VPNProperties Builder to build VPNProperties objects
     */
    public static class Builder {

        /**
         * Set only through the private withDataCenters and passed on only for country and city
         * types.
         */
        int[] mDataCenters;

        /**
         * Every public constructor sets country, city and channel, leaving at most one of them
         * non-null, and build() tests them in the order country, city, channel.
         */
        Country country;
        City city;
        Channel channel;
        /**
         * Empty for builders that have no host; in build(), a non-empty value together with a
         * protocol means a manual connection.
         */
        String dedicatedHostName;
        String configuration;
        /**
         * Every constructor except the PSK one assigns it from a null check. build() uses protocol
         * != null to choose between smart connect and PSK.
         */
        Protocol protocol;
        String serverType;
        Protocol secondaryProtocol;
        Protocol tertiaryProtocol;
        List<SmartConnectTag> smartConnectTags;
        ServerFilter serverFilter;
        boolean useOptimization;
        boolean useSmartDialing;
        int cityId;
        boolean reconnectAutomatically;
        boolean isFreeUser;
        boolean isSplitTunnelingEnabled;
        String[] sApplicationPackages;
        boolean isMultiPortEnabled;
        boolean isAutomaticMultiPortEnabled;
        /**
         * These defaults match the ones on VPNProperties, so a builder that never calls the
         * related methods keeps connectivity checks, protocol switching and failover enabled.
         */
        boolean doCheckInternetConnectivity = true;
        boolean isRecommendedProtocolEnabled = false;
        boolean isProtocolSwitchEnabled = true;
        boolean isUseFailoverEnabled = true;
        int manualPortNumber;
        String mPSK;

        public Builder doCheckInternetConnectivity(boolean doCheckInternetConnectivity) {
            this.doCheckInternetConnectivity = doCheckInternetConnectivity;
            return this;
        }


        public Builder enableProtocolSwitch(boolean enableProtocolSwitch) {
            this.isProtocolSwitchEnabled = enableProtocolSwitch;
            return this;
        }

        /**
         * Turns multi-port on in automatic mode and clears any earlier manual port; a later
         * withManualPort call replaces these settings.
         */
        public Builder withAutomaticPort() {
            this.manualPortNumber = 0;
            this.isMultiPortEnabled = true;
            this.isAutomaticMultiPortEnabled = true;
            return this;
        }

        /**
         * A positive port selects manual multi-port. Zero or a negative value switches multi-port
         * off entirely, so withManualPort(0) after withAutomaticPort() leaves both flags false and
         * the port 0.
         */
        public Builder withManualPort(int portNumber) {
            if (portNumber > 0) {
                this.isMultiPortEnabled = true;
                this.isAutomaticMultiPortEnabled = false;
                this.manualPortNumber = portNumber;
            } else {
                this.isMultiPortEnabled = false;
                this.isAutomaticMultiPortEnabled = false;
                this.manualPortNumber = 0;
            }
            return this;
        }

        /**
         * Enables optimization and turns smart dialing off.
         *
         * @return builder instance to enable optimization
         */
        public Builder withOptimization() {
            this.useOptimization = true;
            this.useSmartDialing = false;
            return this;
        }

        /**
         * Smart dialing and optimization are mutually exclusive: each method clears the other's
         * flag, so the last one called decides.
         */
        public Builder withSmartDialing() {
            this.useSmartDialing = true;
            this.useOptimization = false;
            return this;
        }

        private Builder withFreeUser() {
            isFreeUser = true;
            return this;
        }

        private Builder withDataCenters(int[] dataCenters) {
            this.mDataCenters = dataCenters;
            return this;
        }

        private Builder withCityId(int cityId) {
            this.cityId = cityId;
            return this;
        }

        /**
         * Null or empty input disables split tunneling. Otherwise the entries are trimmed and
         * blanks dropped, and the feature is enabled only if something survives. For example, {"
         * com.a ", null, " "} becomes {"com.a"} and is enabled, while {null, " "} leaves it
         * disabled.
         */
        public Builder withSplitTunneling(String[] splitAppPackages) {
            this.sApplicationPackages = splitAppPackages;
            if (sApplicationPackages != null && sApplicationPackages.length > 0) {
                sApplicationPackages = Common.arrayListToArray(cleanApplicationPackageName(sApplicationPackages));
                if (sApplicationPackages != null && sApplicationPackages.length > 0)
                    isSplitTunnelingEnabled = true;
                else
                    isSplitTunnelingEnabled = false;
            } else {
                isSplitTunnelingEnabled = false;
            }
            return this;
        }


        public Builder withSecondaryProtocol(Protocol protocol) {
            this.secondaryProtocol = protocol;
            return this;
        }

        public Builder withTertiaryProtocol(Protocol protocol) {
            this.tertiaryProtocol = protocol;
            return this;
        }

        public Builder withServerFilter(ServerFilter filter) {
            this.serverFilter = filter;
            return this;
        }

        /**
         * The effect depends on the type: smart dialing overrides a false value for channel and
         * location targets, PSK copies it directly, and the manual and smart connect types always
         * turn failover on.
         */
        public Builder withUseFailoverEnabled(boolean status) {
            this.isUseFailoverEnabled = status;
            return this;
        }

        /**
         * Substitutes the channel's recommended protocol from the AtomManager channel list,
         * matched by id, but only when no protocol was given and the manager and its list exist.
         */
        private Protocol getChannelRecommendedProtocol(Protocol protocol) {
            try {
                if (protocol == null && AtomManager.getInstance() != null && AtomManager.getInstance().mChannelList != null) {
                    Channel channel = Linq.stream(AtomManager.getInstance().mChannelList).where(this::isSameChannel)
                            .firstOrNull();
                    // When no entry matches, firstOrNull gives null and this call throws. The
                    // empty catch then returns the protocol unchanged as null, leaving the
                    // rejection to the constructor's following null check.
                    protocol = channel.getRecommendedProtocol();
                }
            } catch (Exception e) {
            }
            return protocol;
        }


        /**
         * Same lookup as for channels, but over the city list, matched by city id.
         */
        private Protocol getCityRecommendedProtocol(Protocol protocol) {
            try {
                if (protocol == null && AtomManager.getInstance() != null && AtomManager.getInstance().mCityList != null) {
                    City city = Linq.stream(AtomManager.getInstance().mCityList).where(this::isSameCity)
                            .firstOrNull();
                    protocol = city.getRecommendedProtocol();
                }
            } catch (Exception e) {
            }
            return protocol;
        }

        /**
         * Same lookup, over the country list, matched by country name ignoring case.
         */
        private Protocol getCountryRecommendedProtocol(Protocol protocol) {
            try {
                if (protocol == null && AtomManager.getInstance() != null && AtomManager.getInstance().mCountryList != null) {
                    Country country = Linq.stream(AtomManager.getInstance().mCountryList).where(this::isSameCountry)
                            .firstOrNull();
                    protocol = country.getRecommendedProtocol();
                }
            } catch (Exception e) {
            }
            return protocol;
        }


        /**
         * Leaves protocol null and the host empty, so build() falls through every earlier branch
         * to the PSK constructor.
         */
        public Builder(String psk) throws AtomValidationException {
            this.mPSK = Preconditions.Conditions
                    .checkNotEmpty(psk, "PSK", 5071);
            this.country = null;
            this.channel = null;
            this.city = null;
            this.dedicatedHostName = "";
            this.isRecommendedProtocolEnabled = false;
        }


        public Builder(Country country, Protocol protocol) throws AtomValidationException {

            // The country is assigned before the protocol lookup because isSameCountry reads
            // this.country while filtering.
            this.country = Preconditions.Conditions
                    .checkNotNull(country,
                            "country", 5035);
            this.country = Preconditions.Conditions
                    .checkValidCountry(country,
                            "country", 5035);
            this.city = null;
            this.channel = null;
            this.dedicatedHostName = "";
            this.isRecommendedProtocolEnabled = false;
            // A null protocol makes this check throw, and the catch then looks up the country's
            // recommended protocol and marks the protocol as recommended. A non-null protocol
            // skips the lookup and leaves the flag false.
            try {
                this.protocol = Preconditions.Conditions
                        .checkNotNull(protocol, "protocol", 5036);
            } catch (Exception e) {
                protocol = getCountryRecommendedProtocol(protocol);
                this.isRecommendedProtocolEnabled = true;
            }
            // Rechecked after any substitution, so a failed lookup still ends in the protocol
            // error. The recommended-protocol and general protocol checks then run on the same
            // value.
            this.protocol = Preconditions.Conditions
                    .checkNotNull(protocol, "protocol", 5036);
            this.protocol = Preconditions.Conditions
                    .checkValidRecommendedProtocol(protocol, "protocol", 5118);
            this.protocol = Preconditions.Conditions
                    .checkValidProtocol(protocol, "protocol", 5036);
        }

        /**
         * Same flow as the country builder, with the recommended protocol looked up among cities
         * by id. The city is set first because isSameCity reads it.
         */
        public Builder(City city, Protocol protocol) throws AtomValidationException {
            this.city = Preconditions.Conditions
                    .checkNotNull(city, "city", 5089);
            this.city = Preconditions.Conditions
                    .checkValidCity(city, "city", 5089);
            this.country = null;
            this.channel = null;
            this.dedicatedHostName = "";
            this.isRecommendedProtocolEnabled = false;
            try {
                this.protocol = Preconditions.Conditions
                        .checkNotNull(protocol, "protocol", 5036);
            } catch (Exception e) {
                protocol = getCityRecommendedProtocol(protocol);
                this.isRecommendedProtocolEnabled = true;
            }
            this.protocol = Preconditions.Conditions
                    .checkNotNull(protocol, "protocol", 5036);
            this.protocol = Preconditions.Conditions
                    .checkValidRecommendedProtocol(protocol, "protocol", 5118);
            this.protocol = Preconditions.Conditions
                    .checkValidProtocol(protocol, "protocol", 5036);
        }

        /**
         * Same flow as the country builder, with the lookup matching channels by id after
         * this.channel has been assigned.
         */
        public Builder(Channel channel, Protocol protocol) throws AtomValidationException {
            this.channel = Preconditions.Conditions
                    .checkNotNull(channel, "channel", 5088);
            this.channel = Preconditions.Conditions
                    .checkValidChannel(channel, "channel", 5088);
            this.city = null;
            this.country = null;
            this.dedicatedHostName = "";
            this.isRecommendedProtocolEnabled = false;
            try {
                this.protocol = Preconditions.Conditions
                        .checkNotNull(protocol, "protocol", 5036);
            } catch (Exception e) {
                protocol = getChannelRecommendedProtocol(protocol);
                this.isRecommendedProtocolEnabled = true;
            }
            this.protocol = Preconditions.Conditions
                    .checkNotNull(protocol, "protocol", 5036);
            this.protocol = Preconditions.Conditions
                    .checkValidRecommendedProtocol(protocol, "protocol", 5118);
            this.protocol = Preconditions.Conditions
                    .checkValidProtocol(protocol, "protocol", 5036);
        }

        /**
         * This constructor is used for manual connection.
         *
         * @param protocol
         * @param dedicatedHostname
         * @param doReconnectAutomatically
         * @param serverType
         * @throws AtomValidationException
         */
        @Deprecated
        public Builder(Protocol protocol, String dedicatedHostname, boolean doReconnectAutomatically, String serverType) throws AtomValidationException {
            // The host must be non-null and non-empty and the server type non-null. With no
            // configuration set, build() turns this builder into the MANUAL type.
            this.protocol = Preconditions.Conditions
                    .checkNotNull(protocol,
                            "protocol", 5036);
            this.protocol = Preconditions.Conditions
                    .checkValidProtocol(protocol,
                            "protocol", 5036);
            this.dedicatedHostName = Preconditions.Conditions
                    .checkNotNull(dedicatedHostname,
                            "dedicatedHostName", 5070);
            this.dedicatedHostName = Preconditions.Conditions
                    .checkNotEmpty(dedicatedHostname,
                            "dedicatedHostName", 5070);
            this.serverType = Preconditions.Conditions
                    .checkNotNull(serverType,
                            "serverType", 5072);
            this.reconnectAutomatically = doReconnectAutomatically;
            this.isRecommendedProtocolEnabled = false;
            this.city = null;
            this.country = null;
            this.channel = null;
        }


        public Builder(String dedicatedHostname, Protocol protocol, String configuration) throws AtomValidationException {
            this.protocol = Preconditions.Conditions
                    .checkNotNull(protocol,
                            "protocol", 5036);
            this.protocol = Preconditions.Conditions
                    .checkValidProtocol(protocol,
                            "protocol", 5036);
            this.dedicatedHostName = Preconditions.Conditions
                    .checkNotNull(dedicatedHostname,
                            "dedicatedHostName", 5070);
            // IKEV skips the configuration checks and stores an empty configuration, so build()
            // picks the MANUAL constructor instead of MANUAL_WITH_CONFIG. Any other protocol needs
            // a non-empty configuration that passes the OVPN check against the host.
            if (protocol.getProtocol().equals("IKEV"))
                this.configuration = "";
            else {
                this.configuration = Preconditions.Conditions
                        .checkNotNull(configuration,
                                "configuration", 5084);
                this.configuration = Preconditions.Conditions
                        .checkNotEmpty(configuration,
                                "configuration", 5084);
                this.configuration = Preconditions.Conditions
                        .checkValidOVPNConfiguration(dedicatedHostname,
                                configuration, 5086);
            }
            this.isRecommendedProtocolEnabled = false;
            this.city = null;
            this.country = null;
            this.channel = null;
        }


        public Builder(String dedicatedHostname, Protocol protocol) throws AtomValidationException {
            this.protocol = Preconditions.Conditions
                    .checkNotNull(protocol,
                            "protocol", 5036);
            this.protocol = Preconditions.Conditions
                    .checkValidProtocol(protocol,
                            "protocol", 5036);
            this.dedicatedHostName = Preconditions.Conditions
                    .checkNotNull(dedicatedHostname,
                            "dedicatedHostName", 5070);
            this.dedicatedHostName = Preconditions.Conditions
                    .checkNotEmpty(dedicatedHostname,
                            "dedicatedHostName", 5070);
            // Configuration is always empty here, so build() always makes this builder MANUAL.
            // serverType becomes "linux" only for IKEV and otherwise stays null.
            this.configuration = "";
            if (protocol.getProtocol().equals("IKEV"))
                this.serverType = "linux";

            this.isRecommendedProtocolEnabled = false;
            this.city = null;
            this.country = null;
            this.channel = null;
        }


        /**
         * No host and no country, city or channel are set, so build() reaches the smart connect
         * constructor. The tag list is stored as given, including null.
         */
        public Builder(Protocol protocol, List<SmartConnectTag> smartConnectTags)
                throws AtomValidationException {
            this.protocol = Preconditions.Conditions
                    .checkNotNull(protocol,
                            "protocol", 5036);
            this.protocol = Preconditions.Conditions
                    .checkValidProtocol(protocol,
                            "protocol", 5036);
            this.smartConnectTags = smartConnectTags;
            this.country = null;
            this.city = null;
            this.channel = null;
            this.dedicatedHostName = "";
        }


        /**
         * Builds the VPNProperties; the connection type is chosen by trying country, city,
         * channel, dedicated host, smart connect and finally PSK in that order.
         *
         * @return VPNProperties instance
         */
        public VPNProperties build() {
            VPNProperties properties = null;
            try {
                // Each branch checks its target and the protocol, and any thrown check moves on to
                // the next branch; the exception itself is discarded.
                Preconditions.Conditions.checkNotNull(country, "country", 5035);
                Preconditions.Conditions.checkNotNull(protocol, "protocol", 5036);
                properties = new VPNProperties(country, city, protocol, secondaryProtocol,
                        tertiaryProtocol, mDataCenters, reconnectAutomatically, useOptimization,
                        isFreeUser, isSplitTunnelingEnabled, sApplicationPackages,
                        isMultiPortEnabled,
                        isAutomaticMultiPortEnabled, manualPortNumber, useSmartDialing,
                        doCheckInternetConnectivity, isRecommendedProtocolEnabled,
                        isProtocolSwitchEnabled, serverFilter, isUseFailoverEnabled);
            } catch (Exception e) {
                try {
                    // Reached when the country check fails. The city builder leaves country null,
                    // and the shared constructor's own city test then yields CITY.
                    Preconditions.Conditions.checkNotNull(city, "city", 5089);
                    Preconditions.Conditions.checkNotNull(protocol, "protocol", 5036);
                    properties = new VPNProperties(country, city, protocol, secondaryProtocol,
                            tertiaryProtocol, mDataCenters, reconnectAutomatically, useOptimization,
                            isFreeUser, isSplitTunnelingEnabled, sApplicationPackages,
                            isMultiPortEnabled,
                            isAutomaticMultiPortEnabled, manualPortNumber, useSmartDialing,
                            doCheckInternetConnectivity, isRecommendedProtocolEnabled,
                            isProtocolSwitchEnabled, serverFilter, isUseFailoverEnabled);
                } catch (Exception ex) {
                    try {
                        // Reached when both country and city are null; the channel builder always
                        // has a non-null channel here.
                        Preconditions.Conditions.checkNotNull(channel, "channel", 5088);
                        Preconditions.Conditions.checkNotNull(protocol, "protocol", 5036);
                        properties = new VPNProperties(channel, protocol, secondaryProtocol,
                                tertiaryProtocol, reconnectAutomatically, isFreeUser,
                                isSplitTunnelingEnabled, sApplicationPackages, isMultiPortEnabled,
                                isAutomaticMultiPortEnabled, manualPortNumber, useSmartDialing,
                                doCheckInternetConnectivity, isRecommendedProtocolEnabled,
                                isProtocolSwitchEnabled, serverFilter, isUseFailoverEnabled);
                    } catch (Exception exception) {
                        // From here the tests are plain comparisons rather than preconditions, so
                        // nothing is thrown. A protocol together with a non-empty host makes a
                        // manual connection.
                        if (protocol != null && !TextUtils.isEmpty(dedicatedHostName)) {
                            if (!TextUtils.isEmpty(configuration)) {
                                // With a configuration, a positive port selects the constructor
                                // that copies the port without multi-port flags. For example,
                                // withManualPort(443) on a configuration builder gives port 443
                                // with isMultiPortEnabled false.
                                if (manualPortNumber > 0) {
                                    properties = new VPNProperties(protocol, dedicatedHostName, serverType, reconnectAutomatically, isFreeUser, isSplitTunnelingEnabled, sApplicationPackages, manualPortNumber, configuration, doCheckInternetConnectivity, isProtocolSwitchEnabled);
                                } else {
                                    properties = new VPNProperties(protocol, dedicatedHostName, serverType, reconnectAutomatically, isFreeUser, isSplitTunnelingEnabled, sApplicationPackages, isMultiPortEnabled, isAutomaticMultiPortEnabled, manualPortNumber, configuration, doCheckInternetConnectivity, isProtocolSwitchEnabled);
                                }
                            } else {
                                // No configuration, as set by the IKEV and two-argument host
                                // builders, gives the MANUAL type.
                                properties = new VPNProperties(protocol, dedicatedHostName, serverType, reconnectAutomatically, isFreeUser, isSplitTunnelingEnabled, sApplicationPackages, isMultiPortEnabled, isAutomaticMultiPortEnabled, manualPortNumber, doCheckInternetConnectivity, isProtocolSwitchEnabled);
                            }
                        } else {
                            // Without a host but with a protocol, the result is smart connect. The
                            // PSK constructor is reached only with a null protocol, which is the
                            // PSK builder's state.
                            if (protocol != null) {
                                properties = new VPNProperties(protocol, secondaryProtocol,
                                        tertiaryProtocol, smartConnectTags, serverType,
                                        reconnectAutomatically, isFreeUser, isSplitTunnelingEnabled,
                                        sApplicationPackages, manualPortNumber,
                                        doCheckInternetConnectivity, isProtocolSwitchEnabled);
                            } else {
                                properties = new VPNProperties(mPSK, reconnectAutomatically, isFreeUser, isSplitTunnelingEnabled, sApplicationPackages, isMultiPortEnabled, isAutomaticMultiPortEnabled, manualPortNumber, doCheckInternetConnectivity, isUseFailoverEnabled);
                            }
                        }
                    }
                }
            }
            // Every path ends in an assignment, so a returned value is never null.
            return properties;
        }


        /**
         * Predicate for the country lookup. It compares names ignoring case and dereferences
         * this.country, so the constructor must set that field before the lookup runs.
         */
        private boolean isSameCountry(Country country) {
            return country.getCountry().equalsIgnoreCase(this.country.getCountry());
        }

        private boolean isSameCity(City city) {
            return city.getId() == (this.city.getId());
        }

        private boolean isSameChannel(Channel channel) {
            return channel.getId() == (this.channel.getId());
        }


        /**
         * Trims each entry and drops nulls and blank strings while keeping the order; the list is
         * sized for the case where every entry is kept.
         */
        private List<String> cleanApplicationPackageName(String[] splitApps) {

            List<String> validSplitApps = new ArrayList<>(splitApps.length);

            for (String split : splitApps) {
                if (split != null) {
                    String trimmedSplitPkg = split.trim();
                    if (!trimmedSplitPkg.isEmpty()) {
                        validSplitApps.add(trimmedSplitPkg);
                    }
                }
            }
            return validSplitApps;
        }

    }


    /**
     * These package-private setters change targets after build(). They neither update
     * connectionType nor clear the other target, so setCountry on a CITY object leaves mCity and
     * the CITY type in place.
     */
    void setCountry(Country country) {
        this.mCountry = country;
    }

    void setCity(City city) {
        this.mCity = city;
    }


    void setProtocol(Protocol protocol) {
        this.mPrimaryProtocol = protocol;
    }

    void setSecondaryProtocol(Protocol secondaryProtocol) {
        this.mSecondaryProtocol = secondaryProtocol;
    }

    void setTertiaryProtocol(Protocol tertiaryProtocol) {
        this.mTertiaryProtocol = tertiaryProtocol;
    }


    /**
     * Runtime retention limited to fields lets reflection over this class tell the marked target
     * and protocol fields apart from the unmarked ones.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    @interface PrivateVpnProperties {
    }

}
