/*
 * Reassembles a paged message stream whose parts arrive as a sequence number, the separator and a
 * payload. A part numbered -1 carries the total size. Other parts are delivered in sequence order
 * through saveToFile, which advances nextSeq, while parts that arrive early wait in msgCache. When
 * currentIndex reaches totalMsgSize the state is reset and 1 is passed up through parseRecvMessage
 * and handleReceivedMessage. collectMissedPositions lists gaps still missing up to the expected
 * part count; all state is static and shared by every caller.
 */
package com.welvorix.dpsiplib.utils;

import com.welvorix.dpsiplib.service.DPSipService;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryImgUtils {
    public static Map<Integer, String> msgCache = new HashMap<>();
    public static int nextSeq = 1;
    private static final int initialValue = 0;
    public static long totalMsgSize;
    public static int currentIndex;
    private static Timer timer;
    private static TimerTask timerTask;

    private static int[] missedPositions = new int[50];
    public static int savedCount;

    /**
     * Maps a finished transfer (1) to 1 and every other result, including the -1 errors, to 0.
     */
    public static int handleReceivedMessage(String callerUri, String strval) {
        int ret = 0;
        if (parseRecvMessage(callerUri, strval) == 1) {
            ret = 1;
        }
        return ret;
    }

    public static int collectMissedPositions() {
            //init expect count
            int count = 0;
            //cal package count
        int packageCount = (int) (totalMsgSize / 400 + 1);
        DPLog.logInfo("getMissedPos packageCount= " + packageCount);
        //loop from current pos to end,put the missed pos to a dynamic array
            for (int i = nextSeq; i <= packageCount; i++) {
                //get string_buffer at pos i
                String buff = msgCache.get(i);
                DPLog.logInfo("get " + i + " msg " + buff);
                //check if null  or  ""
                if (buff == null || buff.length() <= 0) {
                    // Only the first 50 gaps fit in the reused array; later ones are left for a
                    // later call.
                    if (count >= missedPositions.length) {
                        break;
                    }
                    //if then put the pos to the array
                    missedPositions[count] = i;
                    //number increase
                    count++;
                    DPLog.logInfo("111  get " + i + " count=" + count);
                }
            }

        DPLog.logInfo("222  get " + currentIndex + " count=" + count);
        //send requests
        for (int j = 0; j < count; j++) {
            requestPosition(missedPositions[j]);
        }

        return count;
    }

    private static boolean requestPosition(int position) {
        return false;
    }

    public static void resetHistory(){
    }

    public static boolean sendHistoryAck(String callerUri) {
        boolean ret = false;
        JSONObject obj = null;
        try {
            obj = new JSONObject();
            if (obj != null) {
                obj.put("c", "ghpa");
                obj.put("id", 0);
                obj.put("r", "ok");
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }
        if (obj != null) {
            DPLog.logInfo(obj.toString());
            if (DPSipService.getInstance().sendMessage(obj.toString(), callerUri) == 0) {
                ret = true;
            }
        }
        return ret;
    }

    private static final String split = "##*%@$##";

    public static int parseRecvMessage(String callerUri, String strValue) {

        int ret = 0;
        if (callerUri == null) {
            return -1;
        }

        int splitIndex = strValue.indexOf(split);
        if (splitIndex == -1) {
            DPLog.logInfo("recv msg invalid ");
            return -1;
        }

        String headString = strValue.substring(0, splitIndex);
        // A head that is not a number throws NumberFormatException out of this method.
        int seq = Integer.valueOf(headString);
        DPLog.logInfo("@@@@@@@@@@@@@@@@@@@@@  " + seq + ", ?= " + nextSeq + "\n");
        if (seq == -1) {
            // header message: carries the total message size
            splitIndex += split.length();
            String speString = strValue.substring(splitIndex);
            totalMsgSize = Integer.valueOf(speString);
            resetHistory();
            return 0;
        } else {
            splitIndex += split.length();
            String realString = strValue.substring(splitIndex);
            // Trace after a header of 1200 with nextSeq 1: part 1 goes straight to saveToFile and
            // nextSeq becomes 2; part 3 is cached and nothing is delivered; part 2 is then cached
            // too, and the loop delivers 2 and 3, leaving nextSeq at 4.
            if (seq != nextSeq || msgCache.size() > 0) {
                // Parts below nextSeq were already delivered, so repeats are not cached.
                if (seq >= nextSeq) {
                    msgCache.put(seq, realString);
                }
                DPLog.logAtLevel(DPLog.LEVEL_ERROR, "************************* put " + msgCache.size() + ", strlen= " + realString.length() + "\n");
                String realValue = msgCache.get(nextSeq);

                while (realValue != null) {
                    DPLog.logAtLevel(DPLog.LEVEL_ERROR, "save to file num=" + nextSeq + ", strlen= " + realValue.length());
                    ret = saveToFile(callerUri, realValue);
                    if (ret == 1) {
                        return ret;
                    }
                    // saveToFile has already advanced nextSeq, so the part just delivered sits at
                    // nextSeq - 1.
                    msgCache.remove(nextSeq - 1);
                    DPLog.logAtLevel(DPLog.LEVEL_ERROR, "************************* remove " + msgCache.size() + "\n");
                    realValue = msgCache.get(nextSeq);
                }
            } else {
                ret = saveToFile(callerUri, realString);
            }
        }
        return ret;
    }

    private static int saveToFile(String callerUri, String buffer) {
        // With both values at zero, as before any header, this check succeeds at once and ends the
        // transfer.
        if (currentIndex >= totalMsgSize) {
            msgCache.clear();
            nextSeq = 1;
            currentIndex = 0;
            totalMsgSize = 0;
            DPLog.logInfo("~~~~~~~~~~~~~~~~ return 1");
            return 1;
        }
        nextSeq++;
        return 0;
    }
}
