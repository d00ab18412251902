// Stand-in for the Linphone SDK (SIP stack), which no registry serves here.
package org.linphone.core;

public enum LogCollectionState { Disabled, Enabled }
