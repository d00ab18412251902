// Stand-in for the Linphone SDK (SIP stack), which no registry serves here.
package org.linphone.core;

/** Least to most severe. */
public enum LogLevel { Message, Error }
