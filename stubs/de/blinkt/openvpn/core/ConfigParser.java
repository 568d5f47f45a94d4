// Stand-in for de.blinkt.openvpn.core.ConfigParser (the OpenVPN engine, not served): reads an OpenVPN client
// configuration (directives one a line, inline <tag>..</tag> blocks) into a profile with one Connection.
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

public class ConfigParser {
    private final Map<String, String[]> options = new HashMap<>();

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader in = new BufferedReader(reader);
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue;
            if (line.matches("<[\\w-]+>")) {
                String tag = line.substring(1, line.length() - 1);
                StringBuilder body = new StringBuilder();
                String inner;
                while ((inner = in.readLine()) != null && !inner.trim().equals("</" + tag + ">")) {
                    body.append(inner).append('\n');
                }
                if (inner == null) throw new ConfigParseError("No closing tag for <" + tag + ">");
                options.put(tag, new String[]{tag, VpnProfile.INLINE_TAG + body});
                continue;
            }
            // Arguments are split on whitespace alone, so a quoted argument that contains spaces
            // is cut into pieces, unlike the engine's parser, which honours quotes and backslash
            // escapes.
            String[] args = line.split("\\s+");
            // The first remote is the one dialed; for other options the last one wins.
            if (args[0].equals("remote")) options.putIfAbsent(args[0], args);
            else options.put(args[0], args);
        }
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        if (!options.containsKey("client") && !options.containsKey("tls-client") && !options.containsKey("remote")) {
            throw new ConfigParseError("Not an OpenVPN client configuration");
        }
        VpnProfile profile = new VpnProfile();
        Connection connection = new Connection();
        String[] proto = options.get("proto");
        String[] port = options.get("port");
        String[] remote = options.get("remote");
        String[] ca = options.get("ca");
        if (proto != null && proto.length > 1) connection.mUseUdp = proto[1].startsWith("udp");
        if (port != null && port.length > 1) connection.mServerPort = port[1];
        if (remote != null && remote.length > 1) connection.mServerName = remote[1];
        if (remote != null && remote.length > 2) connection.mServerPort = remote[2];
        if (remote != null && remote.length > 3) connection.mUseUdp = remote[3].startsWith("udp");
        if (ca != null && ca.length > 1) profile.mCaFilename = ca[1];
        // Only one Connection is built, from the first remote line, whereas the engine's parser
        // makes one Connection for each remote in the configuration.
        profile.mConnections = new Connection[]{connection};
        return profile;
    }
}
