/*
 * Passes the message of every pjsua2 log entry to DPLog at debug level, whatever the entry's own
 * level.
 */
package com.welvorix.dpsiplib.service;

import com.welvorix.dpsiplib.utils.DPLog;

import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.LogWriter;

class MyLogWriter extends LogWriter {
    @Override
    public void write(LogEntry entry) {
        DPLog.logAtLevel(DPLog.LEVEL_DEBUG, entry.getMsg());
    }
}
