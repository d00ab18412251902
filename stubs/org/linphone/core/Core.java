// Stand-in for the Linphone SDK (SIP stack), which no registry serves here.
package org.linphone.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A SIP core without a network: a run delivers what the SIP server would send (an incoming call,
 * an account's registration) with deliverIncomingCall and deliverRegistration, and the core tells
 * its listeners on the calling thread. It reads no settings.
 */
public class Core {
    private final List<CoreListenerStub> listeners = new CopyOnWriteArrayList<>();
    private final List<Account> accounts = new CopyOnWriteArrayList<>();
    private boolean started;

    public void addListener(CoreListenerStub listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
    }

    public Account createAccount(Address identity) {
        return new Account(identity);
    }

    public void addAccount(Account account) {
        accounts.add(account);
    }

    public Account[] getAccountList() {
        return accounts.toArray(new Account[0]);
    }

    /** The server's answer to the account's REGISTER. */
    public void deliverRegistration(Account account, RegistrationState state, String message) {
        if (!accounts.contains(account)) throw new IllegalArgumentException("Account not added to this core");
        account.state = state;
        for (CoreListenerStub listener : listeners) listener.onAccountRegistrationStateChanged(this, account, state, message);
    }

    /** An INVITE from remoteAddress ("sip:user@host"); the call it makes is returned. */
    public Call deliverIncomingCall(String remoteAddress) {
        if (!started) throw new IllegalStateException("Core not started");
        Address from = Address.parse(remoteAddress);
        if (from == null) throw new IllegalArgumentException("Not a SIP address: " + remoteAddress);
        Call call = new Call(from, Call.State.IncomingReceived);
        for (CoreListenerStub listener : listeners) listener.onCallStateChanged(this, call, call.getState(), "Incoming call");
        return call;
    }
}
