// Stand-in for Linphone's SDK, which no reachable registry serves: a parsed SIP address.
package org.linphone.core;

public class Address {
    final String username, domain;

    Address(String username, String domain) {
        this.username = username;
        this.domain = domain;
    }

    public String getUsername() { return username; }
}
