// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2, SWIG shape): only the members the app calls.
package org.pjsip.pjsua2;

/**
 * SIP status codes used by the stand-in, with their reason phrases.
 */
public enum pjsip_status_code {
    PJSIP_SC_RINGING("Ringing"),
    PJSIP_SC_OK("OK"),
    PJSIP_SC_NOT_FOUND("Not Found"),
    PJSIP_SC_BUSY_HERE("Busy Here"),
    PJSIP_SC_REQUEST_TERMINATED("Request Terminated"),
    PJSIP_SC_DECLINE("Decline");

    final String reason;

    pjsip_status_code(String reason) {
        this.reason = reason;
    }
}
