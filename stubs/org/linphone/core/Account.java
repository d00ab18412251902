// Stand-in for the Linphone SDK (SIP stack), which no registry serves here.
package org.linphone.core;

/** A SIP account of a core and its registration state. */
public class Account {
    private final Address identityAddress;
    RegistrationState state = RegistrationState.None;

    Account(Address identityAddress) {
        this.identityAddress = identityAddress;
    }

    public Address getIdentityAddress() {
        return identityAddress;
    }

    public RegistrationState getState() {
        return state;
    }
}
