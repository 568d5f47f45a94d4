/*
 * Maps an error code to a fixed English message by switching on the exact value. The codes are
 * sparse, running from 5001 to 5118 with gaps, and each known code has one case; anything else
 * falls to default.
 */
package com.lorrovia.sdk.android;

/**
 * Messages of the error codes the SDK raises. Any other code, a server code passed on as it is
 * included, gets the general message.
 */
public class Errors {

    public static String getErrorMessage(int code) {
        // Only exact matches count: 5005 and 5119 have no case and both return General Error, as
        // do 0 and negative codes.
        switch (code) {
            // 5001 to 5010 are checks on setup inputs such as the secret key and VPN credentials.
            case 5001: return "Secret key cannot be null or empty";
            case 5002: return "Request failed";
            case 5003: return "Reseller authentication failed";
            case 5006: return "VPN username and password cannot be null or empty";
            case 5008: return "VPN credentials or UUID are required";
            case 5010: return "VPN properties cannot be null";
            case 5012: return "Server list response has no header";
            // 5012 to 5016 and 5029 are failures while fetching servers or choosing one to connect
            // to.
            case 5013: return "Server list response is null";
            case 5014: return "No server found to connect";
            case 5015: return "Unable to get servers to connect";
            case 5016: return "Unable to connect VPN";
            case 5029: return "Server list request failed";
            case 5034: return "Unable to generate VPN user";
            case 5035: return "Country cannot be null";
            case 5036: return "Protocol cannot be null";
            // 5038 to 5043 are conditions found while starting a connection.
            case 5038: return "VPN authentication failed";
            case 5039: return "VPN connection cancelled";
            case 5040: return "No open port found on the server";
            case 5041: return "Internet connection is not available";
            case 5042: return "Protocol is not supported";
            case 5043: return "VPN is already connected";
            case 5044: return "Unable to get last connection details";
            // 5054 to 5056, with 5068, 5069 and 5093 below, are failed lookups of data centers,
            // cities, inventory, protocols, countries and channels.
            case 5054: return "Unable to get data centers";
            case 5055: return "Unable to get cities";
            case 5056: return "Unable to get inventory";
            case 5057: return "Unable to set up the VPN profile";
            case 5059: return "Country is not available";
            case 5060: return "City is not available";
            case 5061: return "Protocol is not supported by the inventory";
            // 5062 to 5065 are profile and tunnel errors.
            case 5062: return "VPN profile not found";
            case 5063: return "VPN connection error";
            case 5064: return "VPN server is unreachable";
            case 5065: return "VPN server authentication failed";
            // 5067 to 5073 and 5084 to 5089 are mostly null or invalid arguments.
            case 5067: return "Atom configuration cannot be null";
            case 5068: return "Unable to get protocols";
            case 5069: return "Unable to get countries";
            case 5070: return "Dedicated host name cannot be null or empty";
            case 5071: return "PSK is invalid";
            case 5072: return "Server type cannot be null";
            case 5073: return "Application cannot be null";
            case 5074: return "Network error or invalid response";
            case 5075: return "Country is not supported";
            case 5077: return "Channel is not available";
            case 5078: return "Protocol is not available";
            case 5079: return "Port is not in the protocol's multiport range";
            case 5080: return "Unable to get VPN configurations";
            case 5081: return "API request failed";
            case 5084: return "Configuration cannot be null or empty";
            case 5085: return "Unable to validate the dedicated host";
            case 5086: return "Configuration does not match the dedicated host";
            case 5087: return "Port scan failed";
            case 5088: return "Channel cannot be null or invalid";
            case 5089: return "City cannot be null or invalid";
            case 5092: return "City is not supported";
            case 5093: return "Unable to get channels";
            case 5094: return "Channel is not supported";
            case 5096: return "Smart connect is not available";
            case 5097: return "Unable to browse after connecting";
            // 5102, 5104 and 5113 depend on the current connection state.
            case 5102: return "VPN is not connected";
            case 5104: return "VPN connection is in progress";
            case 5110: return "Unable to get connected location";
            case 5113: return "Allowed only while VPN is disconnected";
            case 5114: return "Unable to get location from IP";
            case 5115: return "Server filter NAS identifier cannot be null or empty";
            // 5116 and 5117 report the virtual and the physical country lists separately.
            case 5116: return "No virtual countries available";
            case 5117: return "No physical countries available";
            case 5118: return "Recommended protocol is not available";
            // Server codes passed on unchanged also land here, so different server failures show
            // the same text.
            default: return "General Error";
        }
    }
}
