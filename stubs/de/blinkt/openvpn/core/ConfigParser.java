/*
 * Reads only remote and proto; inline block contents are skipped, where the library keeps them as
 * certificate and key data.
 */
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the OpenVPN library's config parser: it reads one option a line, skips # and ;
 * comments and inline blocks such as &lt;ca&gt;...&lt;/ca&gt;, and keeps the first remote and
 * proto.
 */
public class ConfigParser {

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    private final Map<String, String[]> options = new HashMap<>();

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader br = new BufferedReader(reader);
        String line;
        while ((line = br.readLine()) != null) {
            String[] args = line.trim().split("\\s+");
            if (args[0].isEmpty() || args[0].startsWith("#") || args[0].startsWith(";")) {
                continue;
            }
            if (args[0].startsWith("<") && args[0].endsWith(">")) {
                String end = "</" + args[0].substring(1);
                while ((line = br.readLine()) != null && !line.trim().equals(end)) {
                    // the stand-in engine needs no block
                }
                if (line == null) {
                    throw new ConfigParseError("missing " + end);
                }
                continue;
            }
            // Later repeats are dropped, unlike the library, which keeps each remote.
            options.putIfAbsent(args[0], args);
        }
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        String[] remote = options.get("remote");
        if (remote == null || remote.length < 2) {
            throw new ConfigParseError("no remote in the config");
        }
        VpnProfile profile = new VpnProfile();
        profile.mServerName = remote[1];
        if (remote.length > 2) {
            profile.mServerPort = remote[2];
        }
        String[] proto = options.get("proto");
        if (proto != null && proto.length > 1) {
            profile.mUseUdp = proto[1].startsWith("udp");
        }
        return profile;
    }
}
