// Stand-in for Linphone's SDK, which no reachable registry serves: creates cores, credentials
// and addresses.
package org.linphone.core;

import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Factory {
    private static final Factory INSTANCE = new Factory();
    private static final Pattern SIP = Pattern.compile("sips?:(?:([^@;:]+)@)?([^@;]+)(;.*)?");

    public static Factory instance() { return INSTANCE; }

    public Core createCore(String configPath, String factoryConfigPath, Context context) {
        return new Core(context);
    }

    public AuthInfo createAuthInfo(String username, String userId, String password, String ha1,
                                   String realm, String domain) {
        return new AuthInfo(username, password, domain);
    }

    /** Parses sip:user@host[;params]; null for text that is no SIP address. */
    public Address createAddress(String uri) {
        Matcher m = uri == null ? null : SIP.matcher(uri.trim());
        return m != null && m.matches() ? new Address(m.group(1), m.group(2)) : null;
    }
}
