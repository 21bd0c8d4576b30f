// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2, SWIG shape): only the members the app calls.
package org.pjsip.pjsua2;

/**
 * Receives the library's log lines; subclasses override write.
 */
public class LogWriter {
    public void write(LogEntry entry) {
    }
}
