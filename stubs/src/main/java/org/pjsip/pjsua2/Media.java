// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2, SWIG shape): only the members the app calls.
package org.pjsip.pjsua2;

/**
 * A media port of a call or of the sound device. No audio flows in the stand-in; the port only
 * records which ports it transmits to.
 */
public class Media {
    final String name;

    Media(String name) {
        this.name = name;
    }
}
