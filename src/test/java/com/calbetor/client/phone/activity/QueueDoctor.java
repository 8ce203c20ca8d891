package com.calbetor.client.phone.activity;

import static org.junit.Assert.assertTrue;

import com.calbetor.client.phone.Flow;
import com.zenmebex.common.devicelayer.SystemQueueService;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays a doctor's app on the queue server (tests' helper), with the doctor's side of the protocol
 * that SystemQueueService holds: login as doctor, listenLine and listenCall, request, answer,
 * refuseCall, sendMessage and msg.
 */
final class QueueDoctor {

    final String id;
    private final Socket socket;
    private volatile JSONObject request;
    /** The counts of waiting patients the server told, in order. */
    final List<Integer> counts = new CopyOnWriteArrayList<Integer>();
    volatile JSONObject start;
    final List<String> messages = new CopyOnWriteArrayList<String>();

    QueueDoctor(String id) throws Exception {
        this.id = id;
        final JSONObject login = new JSONObject().put("type", "doctor").put("userid", Integer.parseInt(id)).put("name", "医生" + id);
        socket = IO.socket("http://127.0.0.1:10010");
        socket.on(Socket.EVENT_CONNECT, a -> socket.emit("login", login));
        socket.on("login", a -> {
            socket.emit("listenLine", "");
            socket.emit("listenCall", "");
        });
        socket.on("request", a -> {
            request = (JSONObject) a[0];
            counts.add(Integer.parseInt(request.optString("count")));
        });
        socket.on("start", a -> start = (JSONObject) a[0]);
        socket.on("msg", a -> messages.add(((JSONObject) a[0]).optString("message")));
        socket.connect();
        Flow.until(() -> !counts.isEmpty());
    }

    /** How many patients wait for this doctor, by its last request. */
    int waiting() {
        return counts.get(counts.size() - 1);
    }

    /** The patient first in this doctor's queue. */
    String first() throws JSONException {
        return new JSONObject(request.getString("from")).getString("userid");
    }

    void answer() {
        socket.emit("answer", "");
    }

    void refuse() {
        socket.emit("refuseCall", "");
    }

    void send(String target, String message) throws JSONException {
        socket.emit("sendMessage", new JSONObject().put("target", target).put("message", message));
    }

    void leave() {
        socket.disconnect();
    }

    /**
     * Waits in real time until the app's queue socket, a new one if old is given, is connected:
     * the app gives it 2 s of the looper's clock, which the tests run faster than real time.
     */
    static void connected(Socket old) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Socket socket = SystemQueueService.mSocket;
            if (socket != null && socket != old && socket.connected()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the queue socket did not connect");
    }

    /** Waits in real time for what the queue server and the sockets' threads do alone. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue("waited in vain for the queue", condition.getAsBoolean());
        Flow.idle(100);
    }

    /** Closes the app's queue socket and forgets its queue service, as a new process would. */
    static void resetApp() throws Exception {
        if (SystemQueueService.mSocket != null) {
            SystemQueueService.mSocket.disconnect();
        }
        Field instance = SystemQueueService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
