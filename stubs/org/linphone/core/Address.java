// Stand-in for the Linphone SDK (SIP stack), which no registry serves here.
package org.linphone.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A SIP address: optional display name, user and host. */
public class Address {
    private static final Pattern SIP = Pattern.compile("(?:\"?([^\"<]*?)\"?\\s*<)?sips?:([^@>\\s]+)@([^>;\\s]+)>?.*");
    private final String displayName, username, domain;

    private Address(String displayName, String username, String domain) {
        this.displayName = displayName;
        this.username = username;
        this.domain = domain;
    }

    static Address parse(String text) {
        Matcher m = SIP.matcher(text == null ? "" : text.trim());
        if (!m.matches()) return null;
        String name = m.group(1) == null || m.group(1).trim().isEmpty() ? null : m.group(1).trim();
        return new Address(name, m.group(2), m.group(3));
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getUsername() {
        return username;
    }

    public String asStringUriOnly() {
        return "sip:" + username + "@" + domain;
    }
}
