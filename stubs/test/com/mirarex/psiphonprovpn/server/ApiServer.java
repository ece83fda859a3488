/*
 * Each POST body is split into form params, and its path picks a reply built from the data file;
 * the params are recorded under that path after the reply is built. The ver header, "0" when
 * absent, is compared part by part with oldest_version and newest_version. connect answers with
 * the location whose vpn_id matches, or the first location when vpn_id is absent, plus fresh
 * random 128-bit hex strings for the key and the iv. running_apps fails while the reported ban_ver
 * is at or above the file's. Every reply, failures included, is sent with HTTP 200.
 */
package com.mirarex.psiphonprovpn.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's API server, which can't be had here. It answers the app's POSTs (panel,
 * connect, running_apps, comment) on a loopback port from a data file, by default the one beside
 * it, or the one that the system property api.data names.
 */
public class ApiServer {
    public final JSONObject data;
    /** The uuids that have sent "comment". */
    public final Set<String> commented = ConcurrentHashMap.newKeySet();
    /** Every aes_crypto_key handed out. */
    public final List<String> keys = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, List<Map<String, String>>> received = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    /** Serves on the given port; 0 takes any free one. */
    public ApiServer(int port) throws IOException, JSONException {
        String file = System.getProperty("api.data", "stubs/test/api-data.json");
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }

    public void stop() { server.stop(0); }

    /** The form params of each request to this path, in the order they came. */
    public List<Map<String, String>> received(String path) {
        return received.computeIfAbsent(path, k -> Collections.synchronizedList(new ArrayList<>()));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> params = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String version = exchange.getRequestHeaders().getFirst("ver");
        JSONObject reply;
        try {
            reply = answer(path, params, version == null ? "0" : version);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        received(path).add(params);
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private JSONObject answer(String path, Map<String, String> params, String version)
            throws JSONException {
        JSONArray locations = data.getJSONArray("locations");
        switch (path) {
            case "panel":
                if (compareVersions(version, data.getString("oldest_version")) < 0) {
                    return failure("Version " + version + " is no longer supported, please update.");
                }
                JSONObject panel = new JSONObject().put("succ", true)
                    .put("update_checker", compareVersions(version, data.getString("newest_version")) < 0)
                    .put("show_comment_tip", !commented.contains(params.get("uuid")));
                for (String key : new String[] {"is_vip", "deadtime", "is_show_ad", "download_url", "tips"}) {
                    panel.putOpt(key, data.opt(key));
                }
                // Entry ids count from 1, as a table's rows do, so no entry sits under id 0.
                JSONArray vpnList = new JSONArray();
                for (int i = 0; i < locations.length(); i++) {
                    JSONObject location = locations.getJSONObject(i);
                    vpnList.put(new JSONObject().put("id", i + 1).put("vpn_id", location.getInt("vpn_id"))
                        .put("name", location.getString("name"))
                        .put("icon_name", location.getString("icon_name")));
                }
                return panel.put("vpn_list", vpnList);
            case "connect":
                String vpnId = params.get("vpn_id");
                JSONObject chosen = vpnId == null ? locations.getJSONObject(0) : null;
                for (int i = 0; i < locations.length(); i++) {
                    if (String.valueOf(locations.getJSONObject(i).getInt("vpn_id")).equals(vpnId)) {
                        chosen = locations.getJSONObject(i);
                    }
                }
                if (chosen == null) { return failure("Location " + vpnId + " is not available."); }
                String key = String.format("%032x", new BigInteger(128, random));
                keys.add(key);
                return new JSONObject().put("succ", true).put("tun_config", data.getString("tun_config"))
                    .put("aes_crypto_key", key)
                    .put("aes_crypto_iv", String.format("%032x", new BigInteger(128, random)))
                    .put("vpn_server_info", chosen.getJSONArray("servers"));
            case "running_apps":
                int banVersion = new JSONObject(params.get("info")).getInt("ban_ver");
                if (data.getInt("ban_ver") <= banVersion) { return failure("The ban list is current."); }
                return new JSONObject().put("succ", true).put("ban_ver", data.getInt("ban_ver"))
                    .put("ban_list", data.getJSONArray("ban_list"))
                    .put("ignore_regex", data.getString("ignore_regex"));
            case "comment":
                commented.add(params.get("uuid"));
                return new JSONObject().put("succ", true);
            default:
                return failure("Unknown request " + path);
        }
    }

    private static JSONObject failure(String reason) throws JSONException {
        return new JSONObject().put("succ", false).put("reason", reason);
    }

    /** Compares dotted version numbers part by part, so 1.10 is above 1.9. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0,
                i < y.length ? Integer.parseInt(y[i]) : 0);
            if (diff != 0) { return diff; }
        }
        return 0;
    }
}
