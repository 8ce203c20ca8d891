/*
 * Keeps one shared Socket.IO connection to a queue server and drives a video-call handshake over
 * it for two roles, "doctor" and any other role, which is treated as a user. A caller gets the
 * shared binder through getInstance(context, intent), sets a callback, may set doctorId through
 * sendTerminalInfo, then calls socketConnect. Connecting waits two seconds and then emits "login"
 * with the stored JSON, and the login reply registers role-specific listeners. A "start" event
 * ends with a broadcast that carries the room and the media channel key. The listeners, the binder
 * and the error handler all share the static socket and the singleton's fields, such as doctorId,
 * answerCall and open.
 */
package com.zenmebex.common.devicelayer;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemQueueService {
    /**
     * Replaced with a new socket on every connect call, including each reconnect started by
     * onConnectError.
     */
    public static Socket mSocket;
    private final Context context;

    private SystemQueueService(Context context) {
        this.context = context;
    }

    /**
     * Lazily creates the singleton, so only the context from the first call is kept, then hands
     * back the shared binder after reading the intent's extras.
     */
    public static SystemQueueBinder getInstance(Context context, Intent intent) {
        if (instance == null)
            instance = new SystemQueueService(context);
        return instance.getBinder(intent);
    }

    private SystemQueueBinder getBinder(Intent intent) {
        if (null != intent) {
            // The string extra stored under PASSWORD_KEY becomes userId, which is later put into
            // the "userId" extra of start broadcasts; a null intent keeps the previous value.
            userId = intent.getStringExtra(PASSWORD_KEY);
        }
        // One binder is created per singleton and returned on every call.
        if (binder == null)
            binder = new AgoraBinder();
        return binder;
    }

    /**
     * Same lazy singleton as the other getInstance, without touching the binder or userId.
     */
    public static SystemQueueService getInstance(Context context) {
        if (instance == null)
            instance = new SystemQueueService(context);
        return instance;
    }

    public void connect(final String jsonString, final String useType) {
        // Both arguments are saved so onConnectError can reconnect with the same login payload and
        // role.
        this.useType = useType;
        this.jsonString = jsonString;
        try {
            mSocket = IO.socket(context.getString(com.zenmebex.common.R.string.queue_server));
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        socketConn();
        // The delayed check runs on the main looper, so the connect callbacks and the login emit
        // happen on the main thread.
        Handler handler = new Handler(android.os.Looper.getMainLooper());
        // Give the socket time to connect before logging in
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Connection state is checked only once, two seconds after connect; there is no
                // second look here.
                if (mSocket.connected()) {
                    callback.ConnectSuccess();
                    // Marks the service busy from a successful connect until a "start" event sets
                    // it idle again.
                    inIdle = false;
                    JSONObject obj = null;
                    try {
                        obj = new JSONObject(jsonString);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mSocket.emit("login", obj);
                } else {
                    System.out.println("连接失败");
                    callback.ConnectFail();
                }
            }
        }, 2000);
    }

    /**
     * Listeners are attached before connect() so the login reply and connection errors of this
     * socket reach them.
     */
    private void socketConn() {
        mSocket.on("login", onLogin);
        mSocket.on("connect_error", onConnectError);
        mSocket.on("connect_timeout", onConnectError);
        mSocket.on("reconnect_failed", onConnectError);
        mSocket.connect();
    }

    /**
     * Removes exactly the four listeners that socketConn added; role-specific listeners added
     * later stay attached.
     */
    public void disConnect() {
        mSocket.disconnect();
        mSocket.off("login", onLogin);
        mSocket.off("connect_error", onConnectError);
        mSocket.off("connect_timeout", onConnectError);
        mSocket.off("reconnect_failed", onConnectError);
    }

    /**
     * Starts as a no-op callback so events that arrive before setCallback can still invoke it.
     */
    private SystemQueueCallback callback = new SystemQueueCallback.EmptySystemQueueCallback();
    private static SystemQueueService instance = null;
    private SystemQueueBinder binder = null;

    /**
     * Read through the binder's isIdle; binder.call and a successful connect clear it, onStart
     * sets it.
     */
    private boolean inIdle = true;
    private int remotePersonId = -1;
    private String terminal = "";
    private int time = 0;
    private String useType = "user";
    private String mobile = "";
    /**
     * Set only from the PASSWORD_KEY extra in getBinder.
     */
    private String userId;
    private String localId;
    private String remoteId;

    private String jsonString;
    /**
     * Empty until the binder's answerCall sets it to "answerCall"; while it is non-empty,
     * onRequest will not broadcast a close, and onStart's doctor branch clears it again.
     */
    private String answerCall = "";
    /**
     * Any connect error, timeout or reconnect failure tears down the current socket's base
     * listeners and runs connect again with the saved payload and role, so a new socket and a new
     * two-second check follow each error.
     */
    private Emitter.Listener onConnectError = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            mSocket.disconnect();
            mSocket.off("login", onLogin);
            mSocket.off("connect_error", onConnectError);
            mSocket.off("connect_timeout", onConnectError);
            mSocket.off("reconnect_failed", onConnectError);
            connect(jsonString, useType);
        }
    };

    private Emitter.Listener onListenCall = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            System.out.println(args);
        }
    };
    /**
     * 1 after a status broadcast and back to 0 after a close broadcast, so a close is only sent
     * after a status.
     */
    private int open = 0;
    /**
     * Doctor side: when "count" is above zero, the "from" string is parsed as JSON and its userid
     * is broadcast as a status; for example, count "2" broadcasts status, and a later count "0"
     * broadcasts close only if open is 1 and no answer has started. Negative counts do nothing,
     * and a non-numeric count is caught and printed.
     */
    private Emitter.Listener onRequest = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            System.out.println(args);
            if (args.toString().length() > 2) {
                final JSONObject obj = (JSONObject) args[0];
                try {
                    if (Integer.valueOf(obj.getString("count")) > 0) {
                        JSONObject person = new JSONObject(obj.getString("from"));
                        Intent intent = new Intent();
                        intent.setAction("com.zenmebex.videochat.status");
                        intent.putExtra("userId", person.getString("userid"));
                        context.sendBroadcast(intent);
                        open = 1;
                    } else if (Integer.valueOf(obj.getString("count")) == 0) {
                        if (open == 1 && answerCall.equals("")) {
                            Intent intent = new Intent();
                            intent.setAction("com.zenmebex.videochat.close");
                            context.sendBroadcast(intent);
                            open = 0;
                        }
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private Emitter.Listener onRefuseCall = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            System.out.println(args);
        }
    };

    /**
     * The login reply picks the role's listeners: doctors subscribe to "listenLine", "listenCall"
     * and "request", while users listen for "refuse" and then either call a specific doctor or
     * join the line.
     */
    private Emitter.Listener onLogin = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            try {
                JSONObject obj = (JSONObject) args[0];
                if (useType.equals("doctor")) {
                    mSocket.on("listenLine", onListenLine);
                    mSocket.emit("listenLine", "");
                    mSocket.on("listenCall", onListenCall);
                    mSocket.emit("listenCall", "");
                    mSocket.on("request", onRequest);
                } else {
                    mSocket.on("refuse", onRefuse);
                    // doctorId greater than zero means a direct call, and -1 means joining the
                    // line; any other value, including the default 0, sends neither.
                    if (doctorId > 0) {
                        // For example, doctorId 42 produces {"userid":"42"}; since doctorId is an
                        // int, no escaping is needed.
                        JSONObject param = new JSONObject("{\"userid\":\"" + doctorId + "\"}");
                        callback.LineUpSuccess();
                        mSocket.on("call", onCall);
                        mSocket.emit("call", param);
                    } else if (doctorId == -1) {
                        mSocket.on("lineup", onLineup);
                        mSocket.emit("lineup", "");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private Emitter.Listener onListenLine = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            System.out.println(args);
        }
    };
    /**
     * Removes itself first so only the first "lineup" reply registers "start" and reports waiting.
     */
    private Emitter.Listener onLineup = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            try {
                mSocket.off("lineup", onLineup);
                JSONObject obj = (JSONObject) args[0];
                mSocket.on("start", onStart);
                callback.WaitingAnswer();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private Emitter.Listener onAnswer = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            System.out.println(args);
        }
    };
    /**
     * A reply to "call" arms the "start" listener and tells the callback the user is waiting for
     * an answer.
     */
    private Emitter.Listener onCall = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            try {
                mSocket.on("start", onStart);
                callback.WaitingAnswer();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private Emitter.Listener onRefuse = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            callback.Refuse();
        }
    };
    private int doctorId;
    /**
     * Marks the service idle and parses the "from" JSON string out of the payload; parse failures,
     * including a non-numeric userid, land in the outer catch.
     */
    private Emitter.Listener onStart = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            inIdle = true;
            JSONObject obj = (JSONObject) args[0];
            try {
                JSONObject fromObj = new JSONObject(obj.getString("from"));
                if (useType.equals("user")) {
                    // Arms the "msg" listener so later messages reach ShowMediaRecord.
                    binder.msg();
                    callback.CallRequestIncoming();
                    callback.loginSuccess();
                    remoteId = fromObj.getString("userid");
                    // Because doctorId now holds the remote userid, a later login through
                    // onConnectError would take the direct-call path to this doctor instead of the
                    // line.
                    doctorId = Integer.valueOf(fromObj.getString("userid"));
                    // Both checks are substring tests on the whole JSON text, so the keys may
                    // appear anywhere in the payload, not just at the top level.
                    if (obj.toString().contains("vendorKey")) {
                        if (obj.toString().contains("media_channel_key")) {
                            callback.CallStart();
                            callback.DoctorData(obj);
                            String mediaKey = obj.getString("media_channel_key");
                            Intent intent = new Intent();
                            intent.setAction("com.zenmebex.videochat.start");
                            // Restricting the broadcast to this app's package keeps the channel
                            // key inside the app.
                            intent.setPackage(context.getPackageName());
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.putExtra("media_channel_key", mediaKey);
                            intent.putExtra("EXTRA_CHANNEL_ID", obj.getString("room"));
                            intent.putExtra("doctorId", fromObj.getString("userid"));
                            intent.putExtra("userId", userId);
                            context.sendBroadcast(intent);
                        }
                    }
                } else if (useType.equals("doctor")) {
                    // Clearing the answer marker lets the next zero-count request broadcast a
                    // close again.
                    answerCall = "";
                    doctorId = Integer.valueOf(fromObj.getString("userid"));
                    if (obj.toString().contains("vendorKey")) {
                        if (obj.toString().contains("media_channel_key")) {
                            callback.CallStart();
                            callback.DoctorData(obj);
                            String mediaKey = obj.getString("media_channel_key");
                            Intent intent = new Intent();
                            // The doctor side uses a different action from the user side and also
                            // carries the mobile value saved by answerCall.
                            intent.setAction("com.zenmebex.videochat.start.video");
                            intent.setPackage(context.getPackageName());
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.putExtra("media_channel_key", mediaKey);
                            intent.putExtra("EXTRA_CHANNEL_ID", obj.getString("room"));
                            intent.putExtra("doctorId", fromObj.getString("userid"));
                            intent.putExtra("userId", userId);
                            intent.putExtra("mobile", mobile);
                            context.sendBroadcast(intent);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * The server's reply to cancelCall disconnects and removes the base listeners.
     */
    private Emitter.Listener onCancel = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            System.out.println(args.toString());
            disConnect();
        }
    };
    /**
     * The server's reply to leaveLine is handled the same way as a cancel.
     */
    private Emitter.Listener onLeaveLine = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            System.out.println(args.toString());
            disConnect();
        }
    };
    private Emitter.Listener onSendMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
        }
    };
    /**
     * Hands the "message" field of the first argument to the callback; a payload without it is
     * caught and printed.
     */
    private Emitter.Listener onMsg = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            System.out.println(args.toString());
            JSONObject obj = (JSONObject) args[0];
            try {
                callback.ShowMediaRecord(obj.getString("message"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Each binder method either writes the outer service's fields or registers and emits on the
     * shared socket.
     */
    class AgoraBinder extends SystemQueueBinder {
        @Override
        public void setCallback(SystemQueueCallback callback) {
            // A null callback is replaced with the no-op callback so later calls never need a null
            // check.
            if (callback != null)
                SystemQueueService.this.callback = callback;
            else
                SystemQueueService.this.callback = new SystemQueueCallback.EmptySystemQueueCallback();
        }

        @Override
        public void getDoctorData() {
        }

        @Override
        public void disConnect() {

        }

        /**
         * Exceptions thrown while connecting are printed and not passed on to the caller.
         */
        @Override
        public void socketConnect(String jsonString, String useType) {
            try {
                connect(jsonString, useType);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void call(int personId) {
            // Marks the service busy and stores the person id.
            inIdle = false;
            remotePersonId = personId;
        }

        @Override
        public void sendTerminalInfo(String terminal, int time, int doctorId) {
            SystemQueueService.this.terminal = terminal;
            SystemQueueService.this.time = time;
            SystemQueueService.this.doctorId = doctorId;
        }

        /**
         * Returns "0" until doctorId is set by sendTerminalInfo or by a "start" event.
         */
        @Override
        public String getRemote() {
            return String.valueOf(doctorId);
        }

        @Override
        public void answerCall(String mobile) {
            SystemQueueService.this.mobile = mobile;
            // The marker stops onRequest from broadcasting a close while the answer is in
            // progress.
            answerCall = "answerCall";
            // Removing the listener before adding it keeps a single "start" listener even if
            // onCall or onLineup already added one.
            mSocket.off("start", onStart);
            mSocket.on("start", onStart);
            mSocket.on("answer", onAnswer);
            mSocket.emit("answer", "");
        }

        @Override
        public void cancel() {
            // The listener is attached before the emit so the server's reply is handled and leads
            // to a disconnect.
            mSocket.on("cancelCall", onCancel);
            mSocket.emit("cancelCall", "");
        }

        @Override
        public void leaveLine() {
            mSocket.on("leaveLine", onLeaveLine);
            mSocket.emit("leaveLine", "");
        }

        @Override
        public void sendMessage(String targetId, String message) {
            mSocket.on("sendMessage", onSendMessage);
            JSONObject obj = null;
            try {
                obj = new JSONObject();
                // String.valueOf turns a null target or message into the text "null".
                obj.put("target", String.valueOf(targetId));
                obj.put("message", String.valueOf(message));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mSocket.emit("sendMessage", obj);
        }

        /**
         * Only registers the listener; the user branch of onStart calls this method.
         */
        @Override
        public void msg() {
            mSocket.on("msg", onMsg);
        }

        @Override
        public void listenCall() {
            mSocket.on("listenCall", onListenCall);
        }

        @Override
        public void answer() {
            mSocket.on("answer", onAnswer);
        }

        @Override
        public void refuseCall() {
            mSocket.on("refuseCall", onRefuseCall);
            mSocket.emit("refuseCall", "");
        }

        @Override
        public boolean isIdle() {
            return inIdle;
        }

        @Override
        public String remoteId() {
            // Null until a user-side "start" event sets it.
            return remoteId;
        }
    }

    private static final String ACTION_VIDEOCHAT_START = "com.zenmebex.videochat.start";

    public static final String USER_ID_KEY = "user_id";
    /**
     * getBinder uses this key to read the userId extra from the binding intent.
     */
    public static final String PASSWORD_KEY = "password_key";
    public static final String CHAT_CONFIG_KEY = "chat_config";
}
