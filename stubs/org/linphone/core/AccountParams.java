// Stand-in for Linphone's SDK, which no reachable registry serves: an account's settings.
package org.linphone.core;

public class AccountParams {
    Address identity, server;
    boolean registerEnabled;

    public void setIdentityAddress(Address a) { identity = a; }
    public void setServerAddress(Address a) { server = a; }
    public void setRegisterEnabled(boolean on) { registerEnabled = on; }
}
