// Stand-in for the config parser of the native AmneziaWG engine, which no registry serves. It
// reads the INI sections and rejects text that isn't a config; it keeps nothing, since the
// stand-in backend opens no tunnel.
package org.amnezia.awg.config;

import java.io.BufferedReader;
import java.io.IOException;

public final class Config {
    private Config() {
    }

    /**
     * Every line, after its # comment is cut, must be blank, an [Interface] or [Peer] header, or a
     * key = value line inside a section; an [Interface] section is required.
     */
    public static Config parse(final BufferedReader reader) throws IOException {
        String section = null;
        boolean hasInterface = false;
        String line;
        while ((line = reader.readLine()) != null) {
            final int comment = line.indexOf('#');
            line = (comment < 0 ? line : line.substring(0, comment)).trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.equalsIgnoreCase("[Interface]") || line.equalsIgnoreCase("[Peer]")) {
                section = line;
                hasInterface |= line.equalsIgnoreCase("[Interface]");
            } else if (section == null || line.indexOf('=') <= 0) {
                throw new IOException("Not a config line: " + line);
            }
        }
        if (!hasInterface) {
            throw new IOException("No [Interface] section");
        }
        return new Config();
    }
}
