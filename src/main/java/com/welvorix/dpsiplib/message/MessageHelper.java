/*
 * Sends requests through a SipClient.MessageObserver and matches replies and timeouts to them.
 * sendMessage encodes a SipMessage with the adapter, records it by name and, when dispatch
 * succeeds, posts a timeout task on a Handler. dispatchMsg decodes incoming text with the adapter,
 * looks up the pending message of the same name, marks a late reply as timed out, cancels the
 * timer and hands the Result to the listener. The timeout task reports CODE_TIMEOUT to the same
 * listener, and an adapter must be set before sending or dispatching.
 */
package com.welvorix.dpsiplib.message;

import android.os.Handler;
import android.util.Log;

import com.welvorix.dpsiplib.SipClient;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class MessageHelper {
    /**
     * Latest message per name; each send replaces the entry and none are removed, so a lookup
     * returns the most recent request.
     */
    private HashMap<String, SipMessage> pendingMessages = new HashMap<>();

    private OnSipMessageReceivedListener listener = null;
    // dispatch message
    private SipClient.MessageObserver observer = null;

    private MessageAdapter adapter = null;

    /**
     * Created without a looper argument, so it binds to the thread that builds the helper and
     * timeout tasks run there.
     */
    private final Handler handler = new Handler();

    public MessageHelper(SipClient.MessageObserver observer) {
        this.observer = observer;
    }

    public void setListener(OnSipMessageReceivedListener listener) {
        this.listener = listener;
    }

    public void setAdapter(MessageAdapter adapter) {
        this.adapter = adapter;
    }

    private void notifyListener(Result msgResult) {
        if (listener != null) {
            listener.onSipMessageReceived(msgResult);
        }
    }

    public boolean sendMessage(String name, SipMessage msg, Map<String, String> params) {
        if (msg.messageName == null) {
            Log.d("aa", "sendMessage msg.messageName == null ");
            return false;
        }
        long millis = System.currentTimeMillis();

        // put returns the earlier message with this name, if any, for the check below.
        SipMessage m = pendingMessages.put(msg.messageName, msg);
        Log.d("aa", "sendMessage SipMessage.messageName " + (m == null ? "null" : (m.messageName + " " + m.flag + " " + m.expireAtMillis)));
        Log.d("aa", "sendMessage millis " + millis);
        boolean result = false;
        // While an earlier request of this name is still waiting, nothing is sent and false is
        // returned: the new message takes over the timer with the old deadline shifted by the
        // timeout difference, e.g. old expiry 10000 with 3000 ms and a new 5000 ms timeout gives
        // 12000.
        if (m != null && m.expireAtMillis != 0 && millis < m.expireAtMillis) {
            //消息语音相同消息超时时间大于0，给旧消息消息超时时间加上当前消息超时时间
            Log.d("aa", "sendMessage else");
            msg.expireAtMillis = m.expireAtMillis + msg.timeoutMillis - m.timeoutMillis;
            m.cancelTimeout();
            msg.helperRef = new WeakReference<>(this);
            msg.handlerRef = new WeakReference<>(handler);
            handler.postDelayed(msg.timeoutTask, msg.expireAtMillis - millis);
        } else {
            result = observer.dispatchMessage(name, adapter.encode(msg, params));
            Log.d("aa", "sendMessage m == null || m.timeoutMillis < millis result " + result);
            // Only a dispatched message gets a timeout; after a failed dispatch it stays recorded
            // without one.
            if (result) msg.schedule(this, handler);
        }

        return result;
    }

    public void dispatchMsg(SipClient client, String sipUri, String msg) {
        Result msgResult = null;
        try {
            msgResult = adapter.dispatch(this, msg);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
        }

        if (msgResult == null) {
            return;
        }
        Log.i("aa", "dispatchMsg resultCode " + msgResult.resultCode);
        Log.i("aa", "dispatchMsg messagename " + (msgResult.message == null ? "null" : msgResult.message.messageName));
        Log.i("aa", "dispatchMsg flag " + (msgResult.message == null ? "null" : msgResult.message.flag));

        if (msgResult != null) {
            if (msgResult.message != null) {
                SipMessage m = getSipMessage(msgResult.message.messageName);
                if (m != null) {
                    Log.i("aa", "dispatchMsg timeoutMillis " + m.expireAtMillis + " " + System.currentTimeMillis());
                    // A reply after the deadline is reported as CODE_TIMEOUT even though it
                    // arrived, e.g. expiry 5000 and reply at 5200.
                    if (m.expireAtMillis != 0 && m.expireAtMillis < System.currentTimeMillis()) {
                        msgResult.resultCode = Result.CODE_TIMEOUT;
                    }
                    // Stops the timer so the listener does not also get a timeout for this reply
                    // later.
                    m.cancelTimeout();
                }
            }
            notifyListener(msgResult);
        }
    }

    public SipMessage getSipMessage(String messageName) {
        Log.d("aa", "getSipMessage " + pendingMessages.get(messageName));
        return pendingMessages.get(messageName);
    }

    public static class Result {
        public static int CODE_OK = 1;
        public static int CODE_ERROR = 2;
        public static int CODE_TIMEOUT = 3;

        public int resultCode = CODE_ERROR;
        public MessageHelper.SipMessage message = null;
        public Object payload = null;
    }

    public static class SipMessage {
        public int flag = -1;
        public String messageName = null;
        public long timeoutMillis = 3000;

        private long expireAtMillis = 0;
        private WeakReference<MessageHelper> helperRef = null;
        private WeakReference<Handler> handlerRef = null;
        /**
         * Holds the helper only weakly, so once it has been collected the timeout is dropped
         * without notice.
         */
        private Runnable timeoutTask = () -> {
            MessageHelper helper = helperRef == null ? null : helperRef.get();
            if (helper != null) {
                Result msgResult = new Result();
                msgResult.resultCode = Result.CODE_TIMEOUT;
                msgResult.message = SipMessage.this;

                helper.notifyListener(msgResult);
            }
        };

        public SipMessage(int flag, String messageName) {
            this.flag = flag;
            this.messageName = messageName;
        }

        public SipMessage(int flag, String messageName, long timeoutMillis) {
            this(flag, messageName);
            this.timeoutMillis = timeoutMillis;
        }

        private void schedule(MessageHelper helper, Handler handler) {
            // A zero or negative timeout leaves expireAtMillis at 0, which the other methods treat
            // as no deadline.
            if (handler == null || helper == null || timeoutMillis <= 0) {
                this.expireAtMillis = 0;
                return;
            }

            helperRef = new WeakReference<>(helper);
            handlerRef = new WeakReference<>(handler);
            this.expireAtMillis = System.currentTimeMillis() + timeoutMillis;

            handler.postDelayed(timeoutTask, timeoutMillis);
        }

        private void cancelTimeout() {
            // Without a live handler this returns early and expireAtMillis keeps its value.
            Handler handler = handlerRef == null ? null : handlerRef.get();
            if (handler == null) {
                return;
            }

            this.expireAtMillis = 0;

            handler.removeCallbacks(timeoutTask);
        }
    }
}
