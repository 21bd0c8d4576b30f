/*
 * Serializable holder of public settings: class names for call-in, monitor and message-adapter
 * handling, an action name, a call-in switch, and notification icons and text.
 */
package com.welvorix.dpsiplib.bean;

import java.io.Serializable;

public class VideoParamBean implements Serializable {
    public String callinActivityClassName = null;
    public String monitorActivityClassName = null;
    public String messageAdapterClassName = null;
    public String actionName = null;
    public boolean isCallinEnable = true;
    public int notificationIconIDSuccess = 0;
    public int notificationIconIDFail = 0;
    public String notificationTitle = "";
    public String notificationContent = "";
}
