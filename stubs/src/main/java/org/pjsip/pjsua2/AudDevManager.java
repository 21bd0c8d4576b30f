// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2, SWIG shape): only the members the app calls.
package org.pjsip.pjsua2;

public class AudDevManager {
    private final AudioMedia captureDevMedia = new AudioMedia("capture device");
    private final AudioMedia playbackDevMedia = new AudioMedia("playback device");

    AudDevManager() {
    }

    public AudioMedia getCaptureDevMedia() throws Exception {
        return captureDevMedia;
    }

    public AudioMedia getPlaybackDevMedia() throws Exception {
        return playbackDevMedia;
    }
}
