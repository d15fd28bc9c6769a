// Stand-in for Linphone's SDK, which no reachable registry serves: one SIP account.
package org.linphone.core;

public class Account {
    final AccountParams params;

    Account(AccountParams params) { this.params = params; }
}
