// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2, SWIG shape): only the members the app calls.
// No video is decoded: the window only remembers the Surface it would render the door station's video to.
package org.pjsip.pjsua2;

import android.view.Surface;

public class VideoWindow {
    private final int winId;
    private Surface surface = null;

    public VideoWindow(int winId) {
        this.winId = winId;
    }

    public void setWindow(VideoWindowHandle win) throws Exception {
        surface = win.getHandle().window;
        Endpoint.log("video window " + winId + (surface != null ? " shown" : " hidden"));
    }
}
