// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2, SWIG shape): only the members the app calls.
package org.pjsip.pjsua2;

import android.view.Surface;

public class WindowHandle {
    Surface window;

    WindowHandle() {
    }

    public void setWindow(Surface window) {
        this.window = window;
    }
}
