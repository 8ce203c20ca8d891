package backend;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the video queue server (socket.io on 127.0.0.1:10010, R.string.queue_server),
 * which can't be had. It keeps the queue in memory: who is logged in as a patient or a doctor,
 * the calls to a chosen doctor and the line for any doctor, in the order they came. A doctor's
 * client listens to the line and to its calls and gets "request" (how many wait, and the first);
 * it answers ("start" with the room and the media key to both sides) or refuses ("refuse" to the
 * caller). Messages are relayed to their target as "msg". Cancelling, leaving the line or
 * disconnecting drops the entries; each request is acknowledged under its own event name.
 */
public final class QueueServer {

    public static final int PORT = 10010;
    /** The video engine's vendor key, sent with each start. */
    static final String VENDOR_KEY = "queue-vendor-key";

    private static SocketIOServer server;
    private static int rooms;
    /** Who logged in on each socket, oldest first. */
    private static final Map<SocketIOClient, Person> PEOPLE = new LinkedHashMap<SocketIOClient, Person>();
    /** The patients waiting, in the order they came. */
    private static final List<Entry> WAITING = new ArrayList<Entry>();

    private QueueServer() {
    }

    static class Person {
        final String userid;
        final String name;
        final boolean doctor;
        boolean line;
        boolean calls;

        Person(Map<?, ?> login) {
            userid = String.valueOf(login.get("userid"));
            name = String.valueOf(login.get("name"));
            doctor = "doctor".equals(login.get("type"));
        }
    }

    /** A patient waiting: for one doctor, or for any when doctor is null. */
    static class Entry {
        final SocketIOClient socket;
        final Person patient;
        final String doctor;

        Entry(SocketIOClient socket, Person patient, String doctor) {
            this.socket = socket;
            this.patient = patient;
            this.doctor = doctor;
        }
    }

    /** Starts the server once per JVM (Backend.start calls it). */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(PORT);
        config.getSocketConfig().setReuseAddress(true);
        SocketIOServer s = new SocketIOServer(config);
        s.addEventListener("login", Object.class, (client, data, ack) -> login(client, data));
        s.addEventListener("call", Object.class, (client, data, ack) -> call(client, data));
        s.addEventListener("lineup", Object.class, (client, data, ack) -> lineup(client));
        s.addEventListener("cancelCall", Object.class, (client, data, ack) -> leave(client, "cancelCall"));
        s.addEventListener("leaveLine", Object.class, (client, data, ack) -> leave(client, "leaveLine"));
        s.addEventListener("listenLine", Object.class, (client, data, ack) -> listen(client, "listenLine"));
        s.addEventListener("listenCall", Object.class, (client, data, ack) -> listen(client, "listenCall"));
        s.addEventListener("answer", Object.class, (client, data, ack) -> answer(client));
        s.addEventListener("refuseCall", Object.class, (client, data, ack) -> refuse(client));
        s.addEventListener("sendMessage", Object.class, (client, data, ack) -> send(client, data));
        s.addDisconnectListener(QueueServer::disconnected);
        try {
            s.start();
        } catch (Exception e) {
            // Another class loader of this JVM (a second Robolectric sandbox) already serves.
            return;
        }
        server = s;
    }

    private static Map<String, Object> reply(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(String.valueOf(pairs[i]), pairs[i + 1]);
        }
        return map;
    }

    static synchronized void login(SocketIOClient client, Object data) {
        if (!(data instanceof Map) || ((Map<?, ?>) data).get("userid") == null) {
            return;
        }
        Person person = new Person((Map<?, ?>) data);
        PEOPLE.remove(client);
        PEOPLE.put(client, person);
        client.sendEvent("login", reply("userid", person.userid, "type", person.doctor ? "doctor" : "patient"));
    }

    /** The newest socket a user logged in on, or null. */
    private static SocketIOClient socketOf(String userid) {
        SocketIOClient found = null;
        for (Map.Entry<SocketIOClient, Person> e : PEOPLE.entrySet()) {
            if (e.getValue().userid.equals(userid)) {
                found = e.getKey();
            }
        }
        return found;
    }

    private static Person patient(SocketIOClient client) {
        Person person = PEOPLE.get(client);
        return person == null || person.doctor ? null : person;
    }

    /** Puts the patient in the queue, replacing what the same user waited for before. */
    private static int enqueue(SocketIOClient client, Person patient, String doctor) {
        drop(patient.userid);
        WAITING.add(new Entry(client, patient, doctor));
        requests();
        int position = 0;
        for (Entry entry : WAITING) {
            if (entry.doctor == null ? doctor == null : entry.doctor.equals(doctor)) {
                position++;
            }
        }
        return position;
    }

    static synchronized void call(SocketIOClient client, Object data) {
        Person patient = patient(client);
        Object doctor = data instanceof Map ? ((Map<?, ?>) data).get("userid") : null;
        if (patient != null && doctor != null) {
            int position = enqueue(client, patient, String.valueOf(doctor));
            client.sendEvent("call", reply("userid", String.valueOf(doctor), "position", position));
        }
    }

    static synchronized void lineup(SocketIOClient client) {
        Person patient = patient(client);
        if (patient != null) {
            client.sendEvent("lineup", reply("position", enqueue(client, patient, null)));
        }
    }

    /** Drops the user's waiting entries; true if there was one. */
    private static boolean drop(String userid) {
        boolean dropped = false;
        for (Iterator<Entry> it = WAITING.iterator(); it.hasNext(); ) {
            if (it.next().patient.userid.equals(userid)) {
                it.remove();
                dropped = true;
            }
        }
        return dropped;
    }

    /** cancelCall and leaveLine: the patient stops waiting. */
    static synchronized void leave(SocketIOClient client, String event) {
        Person person = PEOPLE.get(client);
        if (person != null && !person.doctor && drop(person.userid)) {
            requests();
        }
        client.sendEvent(event, reply("userid", person == null ? null : person.userid));
    }

    static synchronized void listen(SocketIOClient client, String event) {
        Person doctor = PEOPLE.get(client);
        if (doctor == null || !doctor.doctor) {
            return;
        }
        if ("listenLine".equals(event)) {
            doctor.line = true;
        } else {
            doctor.calls = true;
        }
        client.sendEvent(event, reply("userid", doctor.userid));
        request(client, doctor);
    }

    /** The patients a doctor may take, in order: the calls to it (if it listens) and the line. */
    private static List<Entry> waitingFor(Person doctor) {
        List<Entry> entries = new ArrayList<Entry>();
        for (Entry entry : WAITING) {
            if (entry.doctor == null ? doctor.line : doctor.calls && entry.doctor.equals(doctor.userid)) {
                entries.add(entry);
            }
        }
        return entries;
    }

    private static void request(SocketIOClient client, Person doctor) {
        List<Entry> entries = waitingFor(doctor);
        Map<String, Object> request = reply("count", String.valueOf(entries.size()));
        if (!entries.isEmpty()) {
            request.put("from", reply("userid", entries.get(0).patient.userid, "name", entries.get(0).patient.name));
        }
        client.sendEvent("request", request);
    }

    /** Tells each listening doctor how many wait for it now. */
    private static void requests() {
        for (Map.Entry<SocketIOClient, Person> e : PEOPLE.entrySet()) {
            if (e.getValue().doctor && (e.getValue().line || e.getValue().calls)) {
                request(e.getKey(), e.getValue());
            }
        }
    }

    /** The doctor takes the first patient waiting for it: both sides get start. */
    static synchronized void answer(SocketIOClient client) {
        Person doctor = PEOPLE.get(client);
        List<Entry> entries = doctor == null || !doctor.doctor ? new ArrayList<Entry>() : waitingFor(doctor);
        if (entries.isEmpty()) {
            client.sendEvent("answer", reply("count", 0));
            return;
        }
        Entry entry = entries.get(0);
        WAITING.remove(entry);
        String room = "room" + (++rooms);
        String key = UUID.randomUUID().toString().replace("-", "");
        entry.socket.sendEvent("start", reply("from", reply("userid", doctor.userid, "name", doctor.name),
                "vendorKey", VENDOR_KEY, "media_channel_key", key, "room", room));
        client.sendEvent("start", reply("from", reply("userid", entry.patient.userid, "name", entry.patient.name),
                "vendorKey", VENDOR_KEY, "media_channel_key", key, "room", room));
        client.sendEvent("answer", reply("room", room));
        requests();
    }

    /** The doctor refuses the first call made to it: the caller gets refuse. */
    static synchronized void refuse(SocketIOClient client) {
        Person doctor = PEOPLE.get(client);
        Entry refused = null;
        for (Entry entry : WAITING) {
            if (refused == null && doctor != null && doctor.doctor && doctor.userid.equals(entry.doctor)) {
                refused = entry;
            }
        }
        if (refused != null) {
            WAITING.remove(refused);
            refused.socket.sendEvent("refuse", reply("userid", doctor.userid));
            requests();
        }
        client.sendEvent("refuseCall", reply("userid", refused == null ? null : refused.patient.userid));
    }

    /** Relays {target, message} to the target user as msg. */
    static synchronized void send(SocketIOClient client, Object data) {
        Person from = PEOPLE.get(client);
        Map<?, ?> map = data instanceof Map ? (Map<?, ?>) data : new LinkedHashMap<String, Object>();
        SocketIOClient target = socketOf(String.valueOf(map.get("target")));
        if (from != null && target != null) {
            target.sendEvent("msg", reply("message", map.get("message"), "from", reply("userid", from.userid)));
        }
        client.sendEvent("sendMessage", reply("target", map.get("target"), "sent", from != null && target != null));
    }

    static synchronized void disconnected(SocketIOClient client) {
        PEOPLE.remove(client);
        boolean dropped = false;
        for (Iterator<Entry> it = WAITING.iterator(); it.hasNext(); ) {
            if (it.next().socket == client) {
                it.remove();
                dropped = true;
            }
        }
        if (dropped) {
            requests();
        }
    }
}
