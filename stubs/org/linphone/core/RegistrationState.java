// Stand-in for Linphone's SDK, which no reachable registry serves: registration states.
package org.linphone.core;

public enum RegistrationState { None, Progress, Ok, Failed }
