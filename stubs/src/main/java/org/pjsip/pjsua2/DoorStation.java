// Stand-in for the door station device and the SIP server (not part of pjsua2). The pjsua2 stand-ins
// (Endpoint, Account, Call, Buddy) talk to it in-process instead of over the network.
package org.pjsip.pjsua2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A door station (door intercom) reachable under its SIP user name, plus the registrar that the
 * app's account registers with. Use it from the main thread; everything it does reaches the app
 * as pjsua2 callbacks posted to the main looper (under Robolectric: idle the main looper).
 * <p>
 * What a station does:
 * <ul>
 * <li>answers a call to its user name at once (the app's monitor): CALLING, EARLY, CONNECTING,
 * CONFIRMED, then audio and video media; 486 "Busy Here" while {@link #setBusy} or already in a
 * call. A call to a user with no station ends with 404 "Not Found".</li>
 * <li>replies to the app's SIP MESSAGE requests (JSON, key "c"): {@code {"c": "ol"}} opens the
 * door (counted, see {@link #getUnlockCount}) and replies {@code {"c":"ola","r":"ok"}};
 * {@code {"c": "gsp"}} takes a snapshot and replies with {@code {"c":"gspa","r":"ok","ct":...}}
 * messages: first {@code "-1##*%@$##<byte count>"}, then {@code "1##*%@$##<Base64>"},
 * {@code "2##*%@$##<Base64>"}, ... each carrying up to {@value #CHUNK_BYTES} bytes of the JPEG.
 * Other commands get no reply.</li>
 * <li>{@link #ring()} calls the app's registered account (an incoming call); the app answers,
 * rejects or hangs up; {@link #hangUp()} ends the station's side of the call.</li>
 * </ul>
 * Registration always succeeds (200 OK, 300 s). {@link #getServerAddress()} opens a TCP port on
 * 127.0.0.1 standing for the SIP server, for the app's reachability probe.
 */
public final class DoorStation {
    static final int CHUNK_BYTES = 512;
    private static final String NORMAL_CLEARING = "Normal call clearing";
    private static final int REG_EXPIRES = 300;

    private static final Map<String, DoorStation> stations = new LinkedHashMap<>();
    /**
     * The app's registered accounts by user name, in registration order.
     */
    private static final Map<String, Account> accounts = new LinkedHashMap<>();
    private static final Map<Integer, Session> sessions = new HashMap<>();
    private static int lastCallId = -1;
    private static ServerSocket serverSocket = null;

    private final String user;
    private boolean busy = false;
    private byte[] snapshot = null;
    private int unlockCount = 0;
    private Session session = null;

    /**
     * One call between a station and an app account.
     */
    private static final class Session {
        final int id;
        final DoorStation station;
        final boolean fromStation;
        final Account account;
        Call call;
        boolean answered = false;
        boolean ended = false;

        Session(DoorStation station, boolean fromStation, Account account, Call call) {
            this.id = ++lastCallId;
            this.station = station;
            this.fromStation = fromStation;
            this.account = account;
            this.call = call;
        }
    }

    private DoorStation(String user) {
        this.user = user;
    }

    // ------------------------------------------------------------------ for tests and runs

    /**
     * Puts a door station under the given SIP user name (e.g. "001" for the remote user "1" that
     * the app prefixes with "00"), or returns the one already there.
     */
    public static DoorStation install(String user) {
        DoorStation station = stations.get(user);
        if (station == null) {
            station = new DoorStation(user);
            stations.put(user, station);
        }
        return station;
    }

    public static DoorStation find(String user) {
        return stations.get(user);
    }

    /**
     * Hangs up every call (the app hears DISCONNECTED) and removes every station. Registered app
     * accounts stay.
     */
    public static void reset() {
        for (Session s : new ArrayList<>(sessions.values())) {
            end(s, NORMAL_CLEARING);
        }
        stations.clear();
    }

    /**
     * "127.0.0.1:port" of a TCP port that accepts connections, standing for the SIP server.
     */
    public static synchronized String getServerAddress() throws IOException {
        if (serverSocket == null) {
            final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            Thread acceptor = new Thread(() -> {
                while (!socket.isClosed()) {
                    try {
                        socket.accept().close();
                    } catch (IOException e) {
                        return;
                    }
                }
            }, "sip-server-stand-in");
            acceptor.setDaemon(true);
            acceptor.start();
            serverSocket = socket;
        }
        return "127.0.0.1:" + serverSocket.getLocalPort();
    }

    public String getUser() {
        return user;
    }

    /**
     * While busy, calls to the station end with 486 "Busy Here".
     */
    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    /**
     * The JPEG sent for the next snapshots; null goes back to a picture drawn by the station.
     */
    public void setSnapshot(byte[] jpeg) {
        this.snapshot = jpeg;
    }

    /**
     * Number of unlock requests ({"c": "ol"}) the station has carried out.
     */
    public int getUnlockCount() {
        return unlockCount;
    }

    /**
     * True while a call with the app is answered on both sides.
     */
    public boolean isInCall() {
        return session != null && session.answered;
    }

    /**
     * Calls the app's most recently registered account. False if the station is already in a
     * call or no account is registered.
     */
    public boolean ring() {
        if (session != null || accounts.isEmpty()) {
            return false;
        }
        Account account = null;
        for (Account a : accounts.values()) {
            account = a;
        }
        final Session s = new Session(this, true, account, null);
        sessions.put(s.id, s);
        session = s;
        final Account target = account;
        post(() -> {
            if (!s.ended && target.valid) {
                target.onIncomingCall(new OnIncomingCallParam(s.id));
            }
        });
        return true;
    }

    /**
     * The station hangs up its current call, if any.
     */
    public void hangUp() {
        if (session != null) {
            end(session, session.answered ? NORMAL_CLEARING
                    : pjsip_status_code.PJSIP_SC_REQUEST_TERMINATED.reason);
        }
    }

    // ------------------------------------------------------------------ registrar (Account)

    static void register(Account account, boolean renew) {
        final Account acc = account;
        final int expires = renew ? REG_EXPIRES : 0;
        String name = userOf(acc.config.getIdUri());
        if (renew) {
            accounts.remove(name);
            accounts.put(name, acc);
        } else {
            accounts.remove(name);
        }
        Endpoint.log("registrar: " + name + (renew ? " registered" : " unregistered"));
        post(() -> {
            if (acc.valid) {
                acc.onRegState(new OnRegStateParam(pjsip_status_code.PJSIP_SC_OK, expires));
            }
        });
    }

    static void unregister(Account account) {
        accounts.values().remove(account);
        for (Session s : new ArrayList<>(sessions.values())) {
            if (s.account == account) {
                end(s, NORMAL_CLEARING);
            }
        }
    }

    static void endpointDestroyed() {
        for (Session s : new ArrayList<>(sessions.values())) {
            end(s, NORMAL_CLEARING);
        }
        for (Account a : new ArrayList<>(accounts.values())) {
            a.valid = false;
        }
        accounts.clear();
    }

    // ------------------------------------------------------------------ calls (Call)

    static void placeCall(Call call, String dstUri) throws Exception {
        if (!call.account.valid) {
            throw new Exception("makeCall: account not created");
        }
        final DoorStation station = stations.get(userOf(dstUri));
        final Session s = new Session(station, false, call.account, call);
        sessions.put(s.id, s);
        call.id = s.id;
        call.remoteUri = dstUri;
        step(s, pjsip_inv_state.PJSIP_INV_STATE_CALLING, "");
        if (station == null) {
            post(() -> end(s, pjsip_status_code.PJSIP_SC_NOT_FOUND.reason));
        } else if (station.busy || station.session != null) {
            post(() -> end(s, pjsip_status_code.PJSIP_SC_BUSY_HERE.reason));
        } else {
            station.session = s;
            step(s, pjsip_inv_state.PJSIP_INV_STATE_EARLY, pjsip_status_code.PJSIP_SC_RINGING.reason);
            connect(s);
        }
    }

    static void bindIncoming(Call call, int callId) {
        Session s = sessions.get(callId);
        if (s == null || s.call != null || !s.fromStation) {
            return;
        }
        s.call = call;
        call.remoteUri = "sip:" + s.station.user + "@" + hostOf(s.account.config.getIdUri());
        call.state = pjsip_inv_state.PJSIP_INV_STATE_INCOMING;
    }

    static void answer(Call call, pjsip_status_code code) throws Exception {
        Session s = sessionOf(call);
        if (s == null || !s.fromStation || s.answered) {
            throw new Exception("answer: no incoming call to answer");
        }
        if (code == pjsip_status_code.PJSIP_SC_RINGING) {
            step(s, pjsip_inv_state.PJSIP_INV_STATE_EARLY, code.reason);
        } else if (code == null || code == pjsip_status_code.PJSIP_SC_OK) {
            connect(s);
        } else {
            end(s, code.reason);
        }
    }

    static void hangup(Call call, pjsip_status_code code) throws Exception {
        Session s = sessionOf(call);
        if (s == null) {
            throw new Exception("hangup: call not active");
        }
        String reason;
        if (code != null) {
            reason = code.reason;
        } else if (s.answered) {
            reason = NORMAL_CLEARING;
        } else {
            reason = s.fromStation ? pjsip_status_code.PJSIP_SC_DECLINE.reason
                    : pjsip_status_code.PJSIP_SC_REQUEST_TERMINATED.reason;
        }
        end(s, reason);
    }

    static void callDeleted(Call call) {
        Session s = sessionOf(call);
        if (s != null) {
            end(s, NORMAL_CLEARING);
        }
    }

    private static Session sessionOf(Call call) {
        for (Session s : sessions.values()) {
            if (s.call == call && !s.ended) {
                return s;
            }
        }
        return null;
    }

    private static void connect(final Session s) {
        post(() -> {
            if (!s.ended) {
                s.answered = true;
            }
        });
        step(s, pjsip_inv_state.PJSIP_INV_STATE_CONNECTING, pjsip_status_code.PJSIP_SC_OK.reason);
        step(s, pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, pjsip_status_code.PJSIP_SC_OK.reason);
        post(() -> {
            if (!s.ended && s.call != null) {
                s.call.changeMedia();
            }
        });
    }

    private static void step(final Session s, final pjsip_inv_state state, final String reason) {
        post(() -> {
            if (!s.ended && s.call != null) {
                s.call.changeState(state, reason);
            }
        });
    }

    /**
     * Ends the call at once; the app hears of it (DISCONNECTED) through the main looper.
     */
    private static void end(final Session s, final String reason) {
        if (s.ended) {
            return;
        }
        s.ended = true;
        sessions.remove(s.id);
        if (s.station != null && s.station.session == s) {
            s.station.session = null;
        }
        final Call call = s.call;
        if (call != null) {
            post(() -> call.changeState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, reason));
        }
    }

    // ------------------------------------------------------------------ messages (Buddy)

    static void sendMessage(final Account from, String toUri, final String body) throws Exception {
        if (!from.valid) {
            throw new Exception("sendInstantMessage: account not created");
        }
        final DoorStation station = stations.get(userOf(toUri));
        Endpoint.log("MESSAGE to " + toUri + (station == null ? " (nobody there)" : "") + ": " + body);
        if (station != null) {
            post(() -> station.onMessage(from, body));
        }
    }

    private void onMessage(Account from, String body) {
        String command;
        try {
            command = new JSONObject(body).optString("c");
        } catch (JSONException e) {
            return;
        }
        try {
            if ("ol".equals(command)) {
                unlockCount++;
                reply(from, new JSONObject().put("c", "ola").put("r", "ok"));
            } else if ("gsp".equals(command)) {
                byte[] picture = snapshot != null ? snapshot : takePicture();
                reply(from, new JSONObject().put("c", "gspa").put("r", "ok")
                        .put("ct", "-1##*%@$##" + picture.length));
                for (int offset = 0, num = 1; offset < picture.length; offset += CHUNK_BYTES, num++) {
                    String data = Base64.encodeToString(picture, offset,
                            Math.min(CHUNK_BYTES, picture.length - offset), Base64.NO_WRAP);
                    reply(from, new JSONObject().put("c", "gspa").put("r", "ok")
                            .put("ct", num + "##*%@$##" + data));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void reply(final Account to, JSONObject json) {
        final String fromUri = "sip:" + user + "@" + hostOf(to.config.getIdUri());
        final String body = json.toString();
        post(() -> {
            if (to.valid) {
                to.onInstantMessage(new OnInstantMessageParam(fromUri, body));
            }
        });
    }

    /**
     * A 320x240 JPEG showing the station's name and the time.
     */
    private byte[] takePicture() {
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.DKGRAY);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(24);
        canvas.drawText(user + " " + new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()), 16, 40, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        bitmap.recycle();
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ helpers

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * "sip:001@host:5060" or "<sip:001@host>" gives "001".
     */
    static String userOf(String uri) {
        String s = uri.replace("<", "").replace(">", "");
        if (s.startsWith("sip:")) {
            s = s.substring(4);
        }
        int at = s.indexOf('@');
        return at >= 0 ? s.substring(0, at) : s;
    }

    private static String hostOf(String uri) {
        String s = uri.replace("<", "").replace(">", "");
        int at = s.indexOf('@');
        return at >= 0 ? s.substring(at + 1) : s;
    }
}
