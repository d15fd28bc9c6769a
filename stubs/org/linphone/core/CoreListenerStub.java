// Stand-in for Linphone's SDK, which no reachable registry serves: the core's callbacks, each
// doing nothing unless overridden.
package org.linphone.core;

public class CoreListenerStub {
    public void onAccountRegistrationStateChanged(Core core, Account account, RegistrationState state, String message) {}
    public void onCallStateChanged(Core core, Call call, Call.State state, String message) {}
}
