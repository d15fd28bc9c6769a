// Stand-in for Linphone's SDK, which no reachable registry serves: credentials for one user.
package org.linphone.core;

public class AuthInfo {
    final String username, password, domain;

    AuthInfo(String username, String password, String domain) {
        this.username = username;
        this.password = password;
        this.domain = domain;
    }
}
