// Stand-in for the Linphone SDK (SIP stack), which no registry serves here.
package org.linphone.core;

/** A call, as the core reports it to its listeners. */
public class Call {
    public enum State { IncomingReceived }

    private final Address remoteAddress;
    private final State state;

    Call(Address remoteAddress, State state) {
        this.remoteAddress = remoteAddress;
        this.state = state;
    }

    public Address getRemoteAddress() {
        return remoteAddress;
    }

    public State getState() {
        return state;
    }
}
