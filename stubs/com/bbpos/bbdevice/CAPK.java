/*
 * Stand-in for the BBPOS BBDevice SDK (vendor library, not served by any registry); not that
 * SDK. Only the type the app's listener signatures name.
 */
package com.bbpos.bbdevice;

/** A certificate-authority public key record of a reader; the app never looks inside one. */
public class CAPK {
}
