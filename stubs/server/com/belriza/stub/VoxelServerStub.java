// Stand-in for the Voxel ad server, which is not rebuilt: a small in-process server on the JDK's
// HTTP server that answers the SDK's ApiClient from the data file voxel-server.json, serves the
// placeholder asset files, listens on its test machines' ports and records what it receives.
package com.belriza.stub;

import com.belriza.api.ApiClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class VoxelServerStub {
    /** The data file: apps, switches, test machines and campaigns; tests may change it while it runs. */
    public final JSONObject data;
    public final List<JSONObject> events = new CopyOnWriteArrayList<JSONObject>();
    public final List<JSONObject> metrics = new CopyOnWriteArrayList<JSONObject>();
    public final List<JSONObject> latencyReports = new CopyOnWriteArrayList<JSONObject>();
    public final List<JSONObject> sessions = new CopyOnWriteArrayList<JSONObject>();
    public final List<String> endedSessions = new CopyOnWriteArrayList<String>();
    public final List<JSONObject> adRequests = new CopyOnWriteArrayList<JSONObject>();

    private final HttpServer server;
    private final List<ServerSocket> testMachineSockets = new ArrayList<ServerSocket>();
    private final Map<String, String> sessionTokens = new ConcurrentHashMap<String, String>();
    private final Set<Long> served = new HashSet<Long>();

    private VoxelServerStub() throws IOException, JSONException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String text = new String(read(getClass().getResourceAsStream("/voxel-server.json")), StandardCharsets.UTF_8);
        data = new JSONObject(text.replace("${base}", getBaseUrl()));
        JSONArray machines = data.getJSONArray("test_machines");
        for (int i = 0; i < machines.length(); i++) {
            JSONObject machine = machines.getJSONObject(i);
            ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName(machine.getString("host")));
            machine.put("port", socket.getLocalPort());
            if (machine.optBoolean("listening", true)) {
                listen(socket);
            } else {
                socket.close();
            }
        }
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    respond(exchange);
                } catch (JSONException e) {
                    send(exchange, 400, e.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
    }

    /**
     * Starts a server on a free loopback port and points the SDK at it (voxel.api_url).
     */
    public static VoxelServerStub start() throws IOException, JSONException {
        VoxelServerStub stub = new VoxelServerStub();
        stub.server.start();
        System.setProperty("voxel.api_url", stub.getBaseUrl());
        return stub;
    }

    public void stop() {
        server.stop(0);
        for (ServerSocket socket : testMachineSockets) {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void listen(final ServerSocket socket) {
        testMachineSockets.add(socket);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!socket.isClosed()) {
                    try {
                        Socket client = socket.accept();
                        client.close();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "voxel-test-machine");
        thread.setDaemon(true);
        thread.start();
    }

    private void respond(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/assets/")) {
            InputStream in = getClass().getResourceAsStream("/voxel-assets/" + path.substring(8));
            send(exchange, in != null ? 200 : 404, in != null ? read(in) : new byte[0]);
            return;
        }
        String body = new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8);
        JSONObject request = new JSONObject(body);
        String secret = secretOf(request.optString("token"));
        boolean signed = secret != null
                && ApiClient.sign(body, secret).equals(exchange.getRequestHeaders().getFirst(ApiClient.SIGNATURE_HEADER));
        JSONObject reply = new JSONObject();
        if ("/init".equals(path) && secret == null) {
            reply.put("success", false);
        } else if (!signed) {
            send(exchange, 401, "unknown token or bad signature".getBytes(StandardCharsets.UTF_8));
            return;
        } else if ("/init".equals(path)) {
            reply = init();
        } else if ("/ad".equals(path)) {
            adRequests.add(request);
            reply.put("campaign", request.has("campaign_id") ? campaign(request.getLong("campaign_id")) : nextAd());
        } else if ("/latency".equals(path)) {
            latencyReports.add(request);
        } else if ("/event".equals(path)) {
            events.add(request);
        } else if ("/session".equals(path)) {
            reply = createSession(request);
        } else if ("/session/end".equals(path) && validSession(request)) {
            endedSessions.add(request.getString("session_id"));
        } else if ("/metrics".equals(path) && validSession(request)) {
            metrics.add(request);
        } else {
            send(exchange, 404, new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private String secretOf(String token) throws JSONException {
        JSONArray apps = data.getJSONArray("apps");
        for (int i = 0; i < apps.length(); i++) {
            if (apps.getJSONObject(i).getString("token").equals(token)) {
                return apps.getJSONObject(i).getString("secret");
            }
        }
        return null;
    }

    private synchronized JSONObject init() throws JSONException {
        JSONObject reply = new JSONObject();
        reply.put("success", true);
        for (String key : new String[] {"enabled", "blur_enabled", "ad_fetching_enabled", "test_latency"}) {
            reply.put(key, data.getBoolean(key));
        }
        reply.put("disabled_campaigns", data.getJSONArray("disabled_campaigns"));
        JSONArray campaigns = new JSONArray();
        JSONArray ids = data.getJSONArray("init_campaigns");
        for (int i = 0; i < ids.length(); i++) {
            campaigns.put(campaign(ids.getLong(i)));
            served.add(ids.getLong(i));
        }
        reply.put("campaigns", campaigns);
        JSONArray machines = new JSONArray();
        JSONArray all = data.getJSONArray("test_machines");
        for (int i = 0; i < all.length(); i++) {
            JSONObject machine = all.getJSONObject(i);
            machines.put(new JSONObject().put("datacenter", machine.getString("datacenter"))
                    .put("host", machine.getString("host")).put("port", machine.getInt("port")));
        }
        reply.put("test_machines", machines);
        return reply;
    }

    private boolean isDisabled(long id) throws JSONException {
        JSONArray disabled = data.getJSONArray("disabled_campaigns");
        for (int i = 0; i < disabled.length(); i++) {
            if (disabled.getLong(i) == id) {
                return true;
            }
        }
        return false;
    }

    /** The campaign of that id, or null when there is none or it is disabled. */
    private JSONObject campaign(long id) throws JSONException {
        JSONArray campaigns = data.getJSONArray("campaigns");
        for (int i = 0; i < campaigns.length(); i++) {
            JSONObject campaign = campaigns.getJSONObject(i);
            if (campaign.getLong("campaign_id") == id && !isDisabled(id)) {
                return campaign;
            }
        }
        return null;
    }

    /** Any ad: an enabled campaign that this device was not given yet, and again once it had them all. */
    private synchronized JSONObject nextAd() throws JSONException {
        JSONArray campaigns = data.getJSONArray("campaigns");
        for (int round = 0; round < 2; round++) {
            for (int i = 0; i < campaigns.length(); i++) {
                long id = campaigns.getJSONObject(i).getLong("campaign_id");
                JSONObject campaign = campaign(id);
                if (campaign != null && served.add(id)) {
                    return campaign;
                }
            }
            served.clear();
        }
        return null;
    }

    private JSONObject createSession(JSONObject request) throws JSONException {
        JSONObject reply = new JSONObject();
        JSONObject campaign = campaign(request.optLong("campaign_id"));
        JSONArray datacenters = request.optJSONArray("datacenters");
        if (campaign == null || datacenters == null || datacenters.length() == 0) {
            reply.put("success", false);
            reply.put("error_code", campaign == null ? 404 : 503);
            reply.put("error_message", campaign == null ? "No such campaign" : "No datacenter available");
            return reply;
        }
        String sessionId = "session-" + (sessions.size() + 1);
        String token = UUID.randomUUID().toString();
        sessionTokens.put(sessionId, token);
        sessions.add(request);
        reply.put("success", true);
        reply.put("session_id", sessionId);
        reply.put("session_token", token);
        reply.put("datacenter", datacenters.getString(0));
        reply.put("campaign", campaign);
        return reply;
    }

    private boolean validSession(JSONObject request) {
        String token = sessionTokens.get(request.optString("session_id"));
        return token != null && token.equals(request.optString("session_token"));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
