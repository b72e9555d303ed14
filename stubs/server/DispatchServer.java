/*
 * Stand-in for the fleet dispatch server. The real server commands radio gateways and units and
 * is not rebuilt; this plain program answers the app's TCP protocol (see ../../../shared/NOTES.md
 * section 5) from a small text data file, on 127.0.0.1 only. JDK only, one source file:
 *
 *   java stubs/server/DispatchServer.java [port] [datafile]     (13589, dispatch-data.txt beside it)
 *
 * Frames are "#<T>#<key>#<op>#<field>#...#", T = the whole frame's length in chars. Replies are
 * computed from the data and the request. Voice: TCP 50001 echoes the client's PTT audio back;
 * TCP 50002 streams a recording (8 kHz mono 16-bit PCM tone) after op 18. Console commands (stdin
 * or command(String)): see HELP below.
 */
package stubs.server;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

public class DispatchServer {
    public static final String HELP = "commands: gps <imei> <lat> <lng> <speed> | sms <imei> <text> | "
            + "alarm <135..140> <imei> [value] | call <gw> <radio> <type 101-103> <group> <user> [imei] | "
            + "endcall <gw> <radio> | radio <gw> <radio> <0|1> | clients | help | quit   (gw = GW_ID, radio = ID)";

    record User(String login, int id, String password) {}
    static final class Unit { int scId; String imei, name; int driver, status, enabled = 1; }
    record Pos(String imei, double lat, double lng, int speed, long time, String address) {}
    record Sms(int idx, int status, long time, String text, int sour, int dest, String seq) {}
    static final class Alarm { int idx, type, scId, ack; long time; String typestr; }
    record Ch(int dbId, int id, String name) {}
    record Zone(int dbId, int id, String name, List<Ch> chs) {}
    record Call(int type, int group, long imei, long user) {}
    static final class Gw { int id, gwId, zone, ch, online = 1; String imei, ip; List<Zone> zones = new ArrayList<>(); Call call; }
    record Rec(long id, int start, int end, int gw, int radio, int sub, int type) {}

    private final List<User> users = new ArrayList<>();
    private final List<Unit> units = new ArrayList<>();
    private final List<Pos> positions = new ArrayList<>();
    private final List<Sms> messages = new ArrayList<>();
    private final List<Alarm> alarms = new ArrayList<>();
    private final List<Gw> gateways = new ArrayList<>();
    private final List<Rec> recordings = new ArrayList<>();

    private final int requestedPort, requestedVoicePort, requestedRecPort;
    private ServerSocket main, voice, rec;
    private final List<Conn> conns = new CopyOnWriteArrayList<>();
    private final List<Socket> voiceSockets = new CopyOnWriteArrayList<>(), recSockets = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "dispatch-timer"));
    private final AtomicInteger recGeneration = new AtomicInteger();
    private volatile boolean running;
    private volatile int frameGapMillis = 150, historyChunk = 20, hangMillis = 1000;
    private volatile boolean verbose;

    /** Main port 0 = any free port; the voice/recording ports are the app's fixed 50001/50002. */
    public DispatchServer(int port, Path data) throws IOException { this(port, data, 50001, 50002); }

    /** voicePort/recPort: 0 = any free port, -1 = do not open. A port already in use is skipped with a warning. */
    public DispatchServer(int port, Path data, int voicePort, int recPort) throws IOException {
        requestedPort = port; requestedVoicePort = voicePort; requestedRecPort = recPort;
        load(data);
    }

    public int getPort() { return main == null ? -1 : main.getLocalPort(); }
    public int getVoicePort() { return voice == null ? -1 : voice.getLocalPort(); }
    public int getRecordingPort() { return rec == null ? -1 : rec.getLocalPort(); }
    public int clientCount() { return conns.size(); }
    /** Pause after each frame written to a client (TCPhandler reads 1024 bytes every ~100 ms and
     *  mishandles a frame cut right after its leading '#', so frames are not sent back to back). */
    public void setFrameGapMillis(int ms) { frameGapMillis = ms; }
    public void setHistoryChunk(int records) { historyChunk = Math.max(1, records); }
    public void setHangMillis(int ms) { hangMillis = ms; }
    public void setVerbose(boolean v) { verbose = v; }

    public synchronized void start() throws IOException {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        main = new ServerSocket(requestedPort, 50, lo);
        running = true;
        daemon(() -> acceptLoop(main, s -> { Conn c = new Conn(s); conns.add(c); c.start(); }), "dispatch-accept").start();
        voice = openAudio(requestedVoicePort, lo, "voice");
        if (voice != null) daemon(() -> acceptLoop(voice, s -> { voiceSockets.add(s); daemon(() -> echo(s), "voice-echo").start(); }), "voice-accept").start();
        rec = openAudio(requestedRecPort, lo, "recording");
        if (rec != null) daemon(() -> acceptLoop(rec, recSockets::add), "rec-accept").start();
    }

    public synchronized void stop() {
        running = false;
        recGeneration.incrementAndGet();
        timer.shutdownNow();
        for (Closeable c : new Closeable[]{main, voice, rec}) closeQuietly(c);
        for (Conn c : conns) c.close();
        voiceSockets.forEach(DispatchServer::closeQuietly);
        recSockets.forEach(DispatchServer::closeQuietly);
    }

    private ServerSocket openAudio(int port, InetAddress lo, String what) {
        if (port < 0) return null;
        try { return new ServerSocket(port, 50, lo); }
        catch (IOException e) { System.err.println("DispatchServer: no " + what + " port " + port + ": " + e.getMessage()); return null; }
    }

    private void acceptLoop(ServerSocket ss, java.util.function.Consumer<Socket> onAccept) {
        while (running) {
            try { onAccept.accept(ss.accept()); } catch (IOException e) { if (!running || ss.isClosed()) return; }
        }
    }

    // ---------------------------------------------------------------- framing

    /** T counts every char from the leading '#', as TCPmsg.Parse checks it (TCPhandler.Write's
     *  formula, minus its off-by-one for 102-, 1002- and 1003-char frames). */
    static String frame(String key, int op, String... fields) {
        StringBuilder b = new StringBuilder("#").append(key).append('#').append(op).append('#');
        for (String f : fields) b.append(f).append('#');
        int n = b.length();
        for (int d = 1; ; d++) { int t = 1 + d + n; if (Integer.toString(t).length() == d) return "#" + t + b; }
    }

    /** Cuts the next complete client frame off the buffer, or returns null if none is complete yet. */
    static String nextFrame(StringBuilder b) {
        while (true) {
            int start = b.indexOf("#");
            if (start < 0) { b.setLength(0); return null; }
            b.delete(0, start);
            int p = b.indexOf("#", 1);
            if (p < 0) return null;
            int t;
            try { t = Integer.parseInt(b.substring(1, p)); } catch (NumberFormatException e) { t = -1; }
            if (t <= p) { b.deleteCharAt(0); continue; }               // not a frame start: resync
            if (b.length() < t) return null;
            // TCPhandler.Write declares one char too few for 102-, 1002- and 1003-char frames; its
            // frames always end with '#', so take the missing char.
            if (b.charAt(t - 1) != '#') { if (b.length() == t) return null; if (b.charAt(t) == '#') t++; }
            String f = b.substring(0, t);
            b.delete(0, t);
            return f;
        }
    }

    private final class Conn {
        final Socket s; final BlockingQueue<String> out = new LinkedBlockingQueue<>(); volatile boolean open = true, radio;
        Conn(Socket s) { this.s = s; }
        void start() { daemon(this::readLoop, "dispatch-read").start(); daemon(this::writeLoop, "dispatch-write").start(); }
        void send(String f) { if (open) out.add(f); }
        void close() { open = false; conns.remove(this); closeQuietly(s); }
        void readLoop() {
            try (Reader r = new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)) {
                char[] buf = new char[4096]; StringBuilder acc = new StringBuilder(); int n;
                while ((n = r.read(buf)) > 0) {
                    acc.append(buf, 0, n);
                    for (String f; (f = nextFrame(acc)) != null; ) {
                        if (verbose) System.out.println("<< " + f);
                        try { handle(this, f); } catch (RuntimeException e) { System.err.println("DispatchServer: bad request " + f + ": " + e); }
                    }
                }
            } catch (IOException ignored) {
            } finally { close(); }
        }
        void writeLoop() {
            try {
                OutputStream o = s.getOutputStream();
                while (open) {
                    String f = out.poll(200, TimeUnit.MILLISECONDS);
                    if (f == null) continue;
                    o.write(f.getBytes(StandardCharsets.UTF_8)); o.flush();
                    if (verbose) System.out.println(">> " + f);
                    if (frameGapMillis > 0) Thread.sleep(frameGapMillis);
                }
            } catch (IOException | InterruptedException e) { close(); }
        }
    }

    private int broadcast(String f) { for (Conn c : conns) c.send(f); return conns.size(); }
    /** Radio state goes only to clients that asked for the gateway list (30/100). */
    private int radioBroadcast(String f) { int n = 0; for (Conn c : conns) if (c.radio) { c.send(f); n++; } return n; }

    // ---------------------------------------------------------------- requests

    private synchronized void handle(Conn c, String f) {
        List<String> p = new ArrayList<>(Arrays.asList(f.substring(1).split("#", -1)));
        if (p.get(p.size() - 1).isEmpty()) p.remove(p.size() - 1);
        if (p.size() < 3) return;
        String key = p.get(1);
        int op = Integer.parseInt(p.get(2));
        List<String> a = p.subList(3, p.size());
        long now = System.currentTimeMillis() / 1000;
        switch (op) {
            case 19 -> c.send(frame(key, 219, "1"));                                    // connection request
            case 91 -> c.send(frame(key, 92));                                          // PING -> PONG
            case 20 -> c.send(frame("0.0", 40, join(users, u -> u.login + "&" + u.id + "&" + u.password)));
            case 21 -> c.send(frame("0.0", 41, join(units, u -> u.scId + "&" + u.imei + "&0&" + clean(u.name) + "&0&" + u.driver + "&0&" + u.status)));
            case 25 -> c.send(frame("0.0", 45, join(units, u -> { Pos q = lastPos(u.imei); return q == null ? null : posRecord(u, q, q.time); })));
            case 23 -> { List<Sms> last = new ArrayList<>();       // each unit's latest, oldest first (the overview
                for (Unit u : units) messages.stream().filter(m -> m.sour == u.scId || m.dest == u.scId)   // puts each on top)
                        .max(Comparator.comparingLong(Sms::time)).ifPresent(last::add);
                last.sort(Comparator.comparingLong(Sms::time));
                c.send(frame("0.0", 43, join(last, this::smsRecord))); }
            case 22 -> { int sc = num(a, 0); long from = lnum(a, 1);
                c.send(frame("0.0", 42, join(messages.stream().sorted(Comparator.comparingLong(Sms::time)).toList(), m -> (m.sour == sc || m.dest == sc) && m.time > from ? smsRecord(m) : null))); }
            case 24 -> { Unit u = unitBySc(num(a, 1));
                String text = clean(String.join("#", a.subList(Math.min(2, a.size()), a.size())));
                long at = key.matches("1\\.\\d{1,10}") ? Long.parseLong(key.substring(2)) : now;   // the app caches it with that time
                if (u != null) messages.add(new Sms(messages.size() + 1, 2, at, text, 0, u.scId, key));
                c.send(frame(key, 242, u != null ? "1" : "0")); }
            case 26 -> history(c, num(a, 0), lnum(a, 1), lnum(a, 2));
            case 27 -> c.send(frame("0.0", 47, join(alarms, x -> x.idx + "&" + x.type + "&" + x.scId + "&"
                    + clean(unitBySc(x.scId) == null ? "unit " + x.scId : unitBySc(x.scId).name) + "&" + x.time + "&" + x.ack + "&" + clean(x.typestr))));
            case 28 -> { boolean ok = false;
                for (Alarm x : alarms) if (x.idx == num(a, 0) && (a.size() < 2 || x.type == num(a, 1))) { x.ack = 1; ok = true; }
                c.send(frame("0.0", 48, ok ? "1" : "0")); }
            case 29 -> { int gw = num(a, 1), radio = num(a, 2);
                c.send(frame("0.0", 49, join(recordings, r -> r.gw == gw && r.radio == radio
                        ? r.id + "&" + r.start + "&" + r.end + "&" + r.gw + "&" + r.radio + "&" + r.sub + "&" + r.type : null))); }
            case 18 -> { long id = lnum(a, 0); c.send(frame("0.0", 38, Long.toString(id)));
                for (Rec r : recordings) if (r.id == id) playRecording(r); }
            case 30 -> radio(c, a, now);
            default -> System.err.println("DispatchServer: op " + op + " not handled: " + f);
        }
    }

    private void radio(Conn c, List<String> a, long now) {
        int code = num(a, 0);
        switch (code) {
            case 100 -> { c.radio = true; c.send(frame("0.0", 50, "200", join(gateways, g -> g.id + "&" + g.gwId + "&" + g.imei + "&" + g.ip + "&"
                    + String.join("@", g.zones.stream().map(z -> z.dbId + ":" + z.id + ":" + radioName(z.name) + ":"
                    + String.join(",", z.chs.stream().map(ch -> ch.dbId + "/" + ch.id + "/" + radioName(ch.name)).toList())).toList())))); }
            case 99 -> { Gw g = gw(num(a, 1), num(a, 2));
                c.send(frame("0.0", 50, "199", num(a, 1) + "/" + num(a, 2) + "&" + (g == null ? 0 : g.online))); }
            case 104 -> { Gw g = gw(num(a, 1), num(a, 2)); if (g == null) return;
                int zone = num(a, 3), ch = num(a, 4);
                if (zone == 0 && ch == 0) { c.send(zoneFrame(g)); return; }
                for (Zone z : g.zones) if (z.id == zone) {
                    g.zone = zone; g.ch = z.chs.get(0).id;
                    for (Ch x : z.chs) if (x.id == ch) g.ch = ch;
                }
                radioBroadcast(zoneFrame(g)); }
            case 160 -> { String[] id = a.get(1).split("\\."); Gw g = gw(Integer.parseInt(id[0]), Integer.parseInt(id[1]));
                if (g != null) endCall(g, false); }
            case 150 -> { Unit u = unitBySc(num(a, 1)); if (u == null) return;
                u.enabled = num(a, 2); broadcast(frame("0.0", 50, "250", u.imei + "&" + u.enabled)); }
            case 154 -> { Unit u = unitBySc(num(a, 1)); Pos q = u == null ? null : lastPos(u.imei);
                if (q != null) c.send(frame("0.0", 231, posRecord(u, q, now) + ";")); }
            case 101, 102, 103, 111, 112, 113 -> {                 // PTT: type#GW_ID.ID.target#USERID
                String[] id = a.get(1).split("\\."); Gw g = gw(Integer.parseInt(id[0]), Integer.parseInt(id[1]));
                if (g == null) return;
                if (code < 110) {
                    long user = lnum(a, 2);
                    g.call = new Call(code, Math.max(0, Integer.parseInt(id[2])), user, user);
                    c.send(callFrame(125, g, 0));                   // initiated, to the caller
                    for (Conn o : conns) if (o != c && o.radio) o.send(callFrame(126, g, 1));   // in progress, to the others
                } else if (g.call != null) endCall(g, true);
            }
            default -> System.err.println("DispatchServer: radio code " + code + " not handled");
        }
    }

    private String zoneFrame(Gw g) { return frame("0.0", 50, "204", g.gwId + "/" + g.id + "&" + g.zone + "/" + g.ch); }

    /** Call status as RadioActivity reads it: 0 initiated, 1 in progress, 2 hang time, 3 ended. */
    private String callFrame(int op, Gw g, int status) {
        Call k = g.call != null ? g.call : new Call(0, 0, 0, 0);
        return frame("0.0", 50, Integer.toString(op), g.gwId + "/" + g.id + "/" + k.imei + "&" + status + "&" + k.type + "&" + k.group + "&" + k.user);
    }

    /** With hang time: 126 status 2 now, status 3 after hangMillis; without: status 3 now. */
    private void endCall(Gw g, boolean hang) {
        if (!hang || g.call == null) { radioBroadcast(callFrame(126, g, 3)); g.call = null; return; }
        Call k = g.call;
        radioBroadcast(callFrame(126, g, 2));
        timer.schedule(() -> { synchronized (this) { if (g.call == k) { radioBroadcast(callFrame(126, g, 3)); g.call = null; } } },
                hangMillis, TimeUnit.MILLISECONDS);
    }

    private void history(Conn c, int sc, long start, long end) {
        Unit u = unitBySc(sc);
        List<String> recs = new ArrayList<>();
        for (Pos q : sortedPositions()) if (u != null && q.imei.equals(u.imei) && q.time >= start && q.time <= end)
            recs.add(q.imei + "&" + q.lat + "&" + q.lng + "&" + q.speed + "&0&" + q.time + "&" + clean(q.address) + ";");
        c.send(frame("0.0", 86, recs.size() + ";"));
        int n = historyChunk, max = Math.max(1, (recs.size() + n - 1) / n);
        for (int i = 0; i < max; i++)
            c.send(frame((i + 1) + "." + max, 46, String.join("", recs.subList(Math.min(recs.size(), i * n), Math.min(recs.size(), (i + 1) * n)))));
    }

    // ---------------------------------------------------------------- audio

    private void echo(Socket s) {
        try (s) { InputStream in = s.getInputStream(); OutputStream o = s.getOutputStream(); byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) { o.write(b, 0, n); o.flush(); }
        } catch (IOException ignored) {
        } finally { voiceSockets.remove(s); }
    }

    /** Streams the recording as a tone (300 Hz + 100 Hz * (id % 8)) at real-time pace to every 50002 client. */
    private void playRecording(Rec r) {
        int gen = recGeneration.incrementAndGet(), seconds = Math.max(1, Math.min(600, r.end - r.start));
        double freq = 300 + 100 * (r.id % 8);
        daemon(() -> {
            byte[] chunk = new byte[1600];                       // 100 ms of 8 kHz 16-bit little-endian PCM
            for (int i = 0, sample = 0; i < seconds * 10 && recGeneration.get() == gen && running; i++) {
                for (int j = 0; j < 800; j++, sample++) {
                    short v = (short) (8000 * Math.sin(2 * Math.PI * freq * sample / 8000.0));
                    chunk[2 * j] = (byte) v; chunk[2 * j + 1] = (byte) (v >> 8);
                }
                for (Socket s : recSockets) try { s.getOutputStream().write(chunk); } catch (IOException e) { recSockets.remove(s); closeQuietly(s); }
                try { Thread.sleep(100); } catch (InterruptedException e) { return; }
            }
        }, "rec-stream").start();
    }

    // ---------------------------------------------------------------- console

    /** Runs one console command; pushes go to all connected clients. Returns a short result text. */
    public synchronized String command(String line) {
        String[] w = line.trim().split("\\s+", 3);
        String[] t = line.trim().split("\\s+");
        long now = System.currentTimeMillis() / 1000;
        try {
            switch (w[0].toLowerCase(Locale.ROOT)) {
                case "", "help" -> { return HELP; }
                case "clients" -> { return conns.size() + " client(s), " + voiceSockets.size() + " voice, " + recSockets.size() + " recording"; }
                case "quit" -> { stop(); return "stopped"; }
                case "gps" -> { Unit u = unitByImei(t[1]);
                    Pos q = new Pos(t[1], Double.parseDouble(t[2]), Double.parseDouble(t[3]), Integer.parseInt(t[4]), now, "-");
                    positions.add(q);
                    return pushed(131, broadcast(frame("0.0", 131, posRecord(u, q, now) + ";"))); }
                case "sms" -> { Unit u = unitByImei(w[1]); if (u == null) return "error: unknown imei " + w[1];
                    String text = clean(w.length > 2 ? w[2] : "");
                    messages.add(new Sms(messages.size() + 1, 2, now, text, u.scId, 0, "0." + (messages.size() + 1)));
                    return pushed(132, broadcast(frame("0." + System.currentTimeMillis(), 132, u.imei, text))); }
                case "alarm" -> { int op = Integer.parseInt(t[1]); Unit u = unitByImei(t[2]);
                    if (op < 135 || op > 140 || u == null) return "error: alarm <135..140> <known imei> [value]";
                    String value = t.length > 3 ? clean(t[3]) : "1";
                    Alarm x = new Alarm(); x.idx = alarms.stream().mapToInt(y -> y.idx).max().orElse(0) + 1;
                    x.type = op; x.scId = u.scId; x.time = now; x.typestr = alarmName(op); alarms.add(x);
                    return pushed(op, broadcast(frame("0.0", op, u.imei, value))); }
                case "call" -> { Gw g = gw(Integer.parseInt(t[1]), Integer.parseInt(t[2])); if (g == null) return "error: unknown gateway";
                    long user = Long.parseLong(t[5]);
                    g.call = new Call(Integer.parseInt(t[3]), Integer.parseInt(t[4]), t.length > 6 ? Long.parseLong(t[6]) : user, user);
                    return pushed(126, radioBroadcast(callFrame(126, g, 1))); }
                case "endcall" -> { Gw g = gw(Integer.parseInt(t[1]), Integer.parseInt(t[2])); if (g == null) return "error: unknown gateway";
                    endCall(g, true); return "ended"; }
                case "radio" -> { Gw g = gw(Integer.parseInt(t[1]), Integer.parseInt(t[2])); if (g == null) return "error: unknown gateway";
                    g.online = Integer.parseInt(t[3]);
                    return pushed(199, radioBroadcast(frame("0.0", 50, "199", g.gwId + "/" + g.id + "&" + g.online))); }
                default -> { return "error: unknown command; " + HELP; }
            }
        } catch (RuntimeException e) { return "error: " + e + "; " + HELP; }
    }

    private static String pushed(int op, int n) { return "pushed " + op + " to " + n + " client(s)"; }
    private static String alarmName(int op) {
        return switch (op) { case 135 -> "Speed"; case 136 -> "Landmark"; case 137 -> "Zone"; case 138 -> "Emergency"; case 140 -> "Telemetry"; default -> "Alarm"; };
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 13589;
        Path data = args.length > 1 ? Paths.get(args[1]) : defaultData();
        DispatchServer s = new DispatchServer(port, data);
        s.setVerbose(true);
        s.start();
        System.out.println("DispatchServer on 127.0.0.1:" + s.getPort() + " (voice " + s.getVoicePort() + ", recordings "
                + s.getRecordingPort() + "), data " + data + "\n" + HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            System.out.println(s.command(line));
            if (line.trim().equalsIgnoreCase("quit")) System.exit(0);
        }
        Thread.currentThread().join();                          // stdin closed (run in background): keep serving
    }

    /** dispatch-data.txt beside this source file (java stubs/server/DispatchServer.java), else relative to the cwd. */
    private static Path defaultData() {
        for (String tok : System.getProperty("sun.java.command", "").split("\\s+"))
            if (tok.endsWith("DispatchServer.java")) {
                Path p = Paths.get(tok).toAbsolutePath().resolveSibling("dispatch-data.txt");
                if (Files.exists(p)) return p;
            }
        return Paths.get("stubs", "server", "dispatch-data.txt");
    }

    // ---------------------------------------------------------------- data

    private void load(Path data) throws IOException {
        int dbId = 1;
        for (String raw : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] t = line.split("\\s+");
            try {
                switch (t[0]) {
                    case "user" -> users.add(new User(t[1], Integer.parseInt(t[2]), t[3]));
                    case "unit" -> { Unit u = new Unit(); u.scId = Integer.parseInt(t[1]); u.imei = t[2]; u.name = name(t[3]);
                        u.driver = Integer.parseInt(t[4]); u.status = Integer.parseInt(t[5]); units.add(u); }
                    case "pos" -> positions.add(new Pos(t[1], Double.parseDouble(t[2]), Double.parseDouble(t[3]), Integer.parseInt(t[4]),
                            Long.parseLong(t[5]), t.length > 6 ? line.split("\\s+", 7)[6] : "-"));
                    case "sms" -> messages.add(new Sms(messages.size() + 1, 2, Long.parseLong(t[1]), line.split("\\s+", 5)[4],
                            Integer.parseInt(t[2]), Integer.parseInt(t[3]), "0." + (messages.size() + 1)));
                    case "alarm" -> { Alarm x = new Alarm(); x.idx = Integer.parseInt(t[1]); x.type = Integer.parseInt(t[2]);
                        x.scId = Integer.parseInt(t[3]); x.time = Long.parseLong(t[4]); x.ack = Integer.parseInt(t[5]);
                        x.typestr = name(t[6]); alarms.add(x); }
                    case "gw" -> { Gw g = new Gw(); g.id = Integer.parseInt(t[1]); g.gwId = Integer.parseInt(t[2]); g.imei = t[3]; g.ip = t[4];
                        for (int i = 5; i < t.length; i++) {         // <zoneId>:<name>:<chId>=<name>,<chId>=<name>
                            String[] z = t[i].split(":", 3); List<Ch> chs = new ArrayList<>(); int zoneDb = dbId++;
                            for (String ch : z[2].split(",")) { String[] c = ch.split("=", 2); chs.add(new Ch(dbId++, Integer.parseInt(c[0]), name(c[1]))); }
                            g.zones.add(new Zone(zoneDb, Integer.parseInt(z[0]), name(z[1]), chs));
                        }
                        g.zone = g.zones.get(0).id; g.ch = g.zones.get(0).chs.get(0).id; gateways.add(g); }
                    case "rec" -> recordings.add(new Rec(Long.parseLong(t[1]), Integer.parseInt(t[2]), Integer.parseInt(t[3]),
                            Integer.parseInt(t[4]), Integer.parseInt(t[5]), Integer.parseInt(t[6]), Integer.parseInt(t[7])));
                    default -> throw new IllegalArgumentException("unknown record");
                }
            } catch (RuntimeException e) { throw new IOException(data + ": bad line '" + raw + "': " + e, e); }
        }
    }

    // ---------------------------------------------------------------- helpers

    private static String name(String s) { return s.replace('_', ' '); }
    /** Zone/channel names also must not hold the separators of the gateway list. */
    private static String radioName(String s) { return clean(s.replaceAll("[:/,@]", " ")); }
    /** Field text with the separators of the wire format replaced, never empty. */
    static String clean(String s) {
        String c = s.replace('#', ' ').replace('&', '+').replace(';', ',').trim();
        return c.isEmpty() ? "-" : c;
    }
    private static <T> String join(List<T> items, java.util.function.Function<T, String> rec) {
        StringBuilder b = new StringBuilder();
        for (T i : items) { String r = rec.apply(i); if (r != null) b.append(r).append(';'); }
        return b.toString();
    }
    private String smsRecord(Sms m) { return m.idx + "&" + m.status + "&" + m.time + "&" + clean(m.text) + "&" + m.sour + "&" + m.dest + "&" + m.seq; }
    private String posRecord(Unit u, Pos q, long time) {
        return q.imei + "&" + q.lat + "&" + q.lng + "&" + q.speed + "&" + (u == null || u.status == 1 ? 0 : 1) + "&" + time;
    }
    private List<Pos> sortedPositions() { List<Pos> l = new ArrayList<>(positions); l.sort(Comparator.comparingLong(Pos::time)); return l; }
    private Pos lastPos(String imei) { Pos last = null; for (Pos q : sortedPositions()) if (q.imei.equals(imei)) last = q; return last; }
    private Unit unitBySc(int sc) { for (Unit u : units) if (u.scId == sc) return u; return null; }
    private Unit unitByImei(String imei) { for (Unit u : units) if (u.imei.equals(imei)) return u; return null; }
    private Gw gw(int gwId, int id) { for (Gw g : gateways) if (g.gwId == gwId && g.id == id) return g; return null; }
    private static int num(List<String> a, int i) { return i < a.size() ? Integer.parseInt(a.get(i).trim()) : 0; }
    private static long lnum(List<String> a, int i) { return i < a.size() ? Long.parseLong(a.get(i).trim()) : 0; }
    private static Thread daemon(Runnable r, String name) { Thread t = new Thread(r, name); t.setDaemon(true); return t; }
    private static void closeQuietly(Closeable c) { try { if (c != null) c.close(); } catch (IOException ignored) { } }
}
