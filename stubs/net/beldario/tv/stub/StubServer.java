/*
 * Stand-in for the app's own backend server (Api.BASE), which can't be had. A small HTTP server on
 * 127.0.0.1 that keeps in-memory state seeded from stubs/seed.json (State) and computes every answer
 * from that state and the request. Routes live in one class per area (AuthRoutes, ChannelRoutes,
 * VodRoutes, SportsRoutes, DeviceRoutes, MediaRoutes). Tests and the start command share one
 * instance per JVM: StubServer.start(), then reset() before each test.
 */
package net.beldario.tv.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class StubServer {
    private static StubServer instance;
    private final HttpServer http;
    private final List<Area> areas;
    /** {request line, body} in arrival order. */
    private final List<Object[]> log = new ArrayList<>();
    private State state;
    /** Requests whose "METHOD /path" starts with this get a 503, as from a backend down for them; null for none. */
    public volatile String down;

    private StubServer() throws Exception {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        areas = List.of(new AuthRoutes(this), new ChannelRoutes(this), new VodRoutes(this),
                new SportsRoutes(this), new DeviceRoutes(this), new MediaRoutes(this));
        reset();
        // Started from a daemon thread so the server's own dispatcher thread is a daemon too and
        // never keeps the JVM alive.
        Thread starter = new Thread(http::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    /** Starts the server once per JVM; later calls return the same instance. */
    public static synchronized StubServer start() {
        if (instance == null) {
            try { instance = new StubServer(); } catch (Exception e) { throw new IllegalStateException("stub server", e); }
        }
        return instance;
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    /** Reloads the state from stubs/seed.json and clears the request log. */
    public void reset() {
        try {
            State fresh = new State(new String(Files.readAllBytes(Paths.get("stubs", "seed.json")), StandardCharsets.UTF_8));
            synchronized (this) { state = fresh; }
        } catch (Exception e) {
            throw new IllegalStateException("stubs/seed.json", e);
        }
        synchronized (log) { log.clear(); }
        down = null;
    }

    public synchronized State state() { return state; }

    /** "METHOD /path?query" of each request so far, in order. */
    public List<String> requests() {
        List<String> out = new ArrayList<>();
        synchronized (log) { for (Object[] e : log) out.add((String) e[0]); }
        return out;
    }

    /** Body of the last request whose "METHOD /path" starts with the prefix, or null. */
    public JSONObject lastBody(String methodAndPathPrefix) {
        synchronized (log) {
            for (int i = log.size() - 1; i >= 0; i--) {
                String line = (String) log.get(i)[0];
                int q = line.indexOf('?');
                if ((q < 0 ? line : line.substring(0, q)).startsWith(methodAndPathPrefix)) return (JSONObject) log.get(i)[1];
            }
        }
        return null;
    }

    private void serve(HttpExchange ex) throws IOException {
        Object out;
        try {
            Req r = new Req(ex, ex.getRequestBody().readAllBytes());
            synchronized (log) { log.add(new Object[]{r.line, r.body}); }
            String d = down;
            if (d != null && r.line.startsWith(d)) throw Area.fail(503, "error", "down");
            out = dispatch(r);
        } catch (Area.Fail f) {
            out = f;
        } catch (Exception e) {
            out = Area.fail(500, "error", String.valueOf(e));
        }
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] bytes;
        if (out instanceof Area.Raw) {
            Area.Raw raw = (Area.Raw) out;
            status = raw.status;
            type = raw.type;
            bytes = raw.bytes;
        } else {
            JSONObject json = out instanceof Area.Fail ? ((Area.Fail) out).body : (JSONObject) out;
            if (out instanceof Area.Fail) status = ((Area.Fail) out).status;
            bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    private synchronized Object dispatch(Req r) throws Exception {
        if (r.body == null) throw Area.fail(400, "error", "body must be a JSON object");
        for (Area a : areas) {
            Object out = a.handle(r);
            if (out != null) return out;
        }
        throw Area.notFound();
    }
}
