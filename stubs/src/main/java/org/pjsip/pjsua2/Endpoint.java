// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2, SWIG shape): only the members the app calls.
// There is no SIP stack behind it: accounts, calls and messages go to the in-process DoorStation.
package org.pjsip.pjsua2;

public class Endpoint {
    private static Endpoint instance = null;
    private EpConfig config = null;
    private AudDevManager audDevManager = null;
    private boolean started = false;

    public void libCreate() throws Exception {
        if (instance != null && instance != this) {
            throw new Exception("libCreate: library already created");
        }
        instance = this;
        audDevManager = new AudDevManager();
    }

    public void libInit(EpConfig prmEpConfig) throws Exception {
        if (instance != this) {
            throw new Exception("libInit: libCreate was not called");
        }
        config = prmEpConfig;
    }

    public void libStart() throws Exception {
        if (config == null) {
            throw new Exception("libStart: libInit was not called");
        }
        started = true;
        log("pjsua2 stand-in started");
    }

    /**
     * Hangs up every call and drops every account, as pjsua_destroy does.
     */
    public void libDestroy() throws Exception {
        if (instance == this) {
            DoorStation.endpointDestroyed();
            log("pjsua2 stand-in destroyed");
            started = false;
            instance = null;
        }
    }

    public void delete() {
        if (instance == this) {
            instance = null;
        }
    }

    public AudDevManager audDevManager() {
        return audDevManager;
    }

    static boolean isStarted() {
        return instance != null && instance.started;
    }

    /**
     * Hands a line to the LogWriter given in EpConfig, if any.
     */
    static void log(String msg) {
        Endpoint ep = instance;
        if (ep != null && ep.config != null && ep.config.getLogConfig().getWriter() != null) {
            ep.config.getLogConfig().getWriter().write(new LogEntry(msg));
        }
    }
}
