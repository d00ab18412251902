// Stand-in for the Linphone SDK (SIP stack), which no registry serves here.
package org.linphone.core;

/** Core events; override the ones wanted. */
public abstract class CoreListenerStub {
    public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
    }

    public void onAccountRegistrationStateChanged(Core core, Account account, RegistrationState state, String message) {
    }
}
