/* Stand-in for the clocking API's server, which can't be had here. It serves the actions that the app
 * sends (usuario.login, ch.estado, ch.entrada, ch.salida, usuario.logout.log, usuario.datos.set,
 * permisos.list, permisos.set) as JSON over HTTP on this machine, with the error codes that the app
 * handles. Its state (users, tokens, open entries, minutes worked today, permisos) lives in memory,
 * seeded from seed.json beside this file; every reply is computed from that state. */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiStandIn {
    /** Every request body received since the last reset, oldest first. */
    public static final List<JSONObject> received = Collections.synchronizedList(new ArrayList<>());
    private static HttpServer server;
    private static ApiStandIn state;

    private final Map<String, JSONObject> users = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Set<String> revoked = new HashSet<>();
    private int nextId = 100;

    /** Starts serving on the port of the app's api_url (once) and resets the state to the seed. */
    public static synchronized void start(String apiUrl) throws IOException {
        if (server == null) {
            int port = URI.create(apiUrl).getPort();
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext("/", ApiStandIn::handle);
            server.start();
        }
        reset();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public static synchronized void reset() throws IOException {
        try (InputStream in = ApiStandIn.class.getResourceAsStream("seed.json")) {
            JSONArray seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("usuarios");
            ApiStandIn fresh = new ApiStandIn();
            for (int i = 0; i < seed.length(); i++) {
                fresh.users.put(seed.getJSONObject(i).getString("usuario"), seed.getJSONObject(i));
            }
            state = fresh;
            received.clear();
        } catch (JSONException e) {
            throw new IOException("seed.json", e);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            received.add(body);
            JSONObject data = body.optJSONObject("data");
            synchronized (ApiStandIn.class) {
                reply = state.answer(body.optString("accion"), data != null ? data : new JSONObject());
            }
        } catch (Failure failure) {
            status = failure.status;
            reply = error(failure.getMessage());
        } catch (JSONException e) {
            status = 400;
            reply = error("ERA000");
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(String action, JSONObject data) throws Failure, JSONException {
        if ("usuario.login".equals(action)) return login(data);
        String token = data.optString("token", "");
        JSONObject user = users.get(tokens.get(token));
        if (user == null) throw new Failure(401, revoked.contains(token) ? "ERT541" : "ERT540");
        if (action.startsWith("ch.") && data.optString("device_id", "").isEmpty()) throw new Failure(400, "ERCH001");
        switch (action) {
            case "ch.estado":
                return ok(status(user));
            case "ch.entrada":
                return ok(clockIn(user, data));
            case "ch.salida":
                return ok(clockOut(user, data));
            case "usuario.logout.log":
                tokens.remove(token);
                revoked.add(token);
                return ok(null);
            case "usuario.datos.set":
                return saveProfile(user, data);
            case "permisos.list":
                return ok(user.getJSONArray("permisos"));
            case "permisos.set":
                return ok(savePermission(user, data));
            default:
                throw new Failure(400, "ERA001");
        }
    }

    private JSONObject login(JSONObject data) throws Failure, JSONException {
        JSONObject user = users.get(data.optString("usuario"));
        if (user == null || !user.getString("password").equals(data.optString("password"))) {
            throw new Failure(401, "ERU001");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.getString("usuario"));
        JSONObject reply = new JSONObject().put("token", token);
        for (String key : new String[]{"nombre", "apellido", "email", "entidad", "cht", "telefono"}) {
            reply.put(key, user.get(key));
        }
        return ok(reply);
    }

    private static JSONObject status(JSONObject user) throws JSONException {
        boolean inside = user.has("abierto_id");
        double minutes = user.getInt("minutos_hoy")
                + (inside ? (System.currentTimeMillis() - user.getLong("abierto_desde")) / 60000.0 : 0);
        JSONObject status = new JSONObject().put("fichado", inside).put("horas_hoy", minutes / 60.0);
        if (inside) status.put("id", user.getInt("abierto_id")).put("ent", user.getString("abierto_ent"));
        return status;
    }

    private JSONObject clockIn(JSONObject user, JSONObject data) throws Failure, JSONException {
        if (user.has("abierto_id")) throw new Failure(409, "ERCH003");
        checkLocation(user, data);
        long now = System.currentTimeMillis();
        int id = nextId++;
        user.put("abierto_id", id).put("abierto_desde", now).put("abierto_ent", timestamp(now));
        return new JSONObject().put("id", id).put("ent", timestamp(now));
    }

    private static JSONObject clockOut(JSONObject user, JSONObject data) throws Failure, JSONException {
        checkLocation(user, data);
        if (!user.has("abierto_id") || user.getInt("abierto_id") != data.optInt("idr", -1)) {
            throw new Failure(409, "ERCH004");
        }
        long now = System.currentTimeMillis();
        long minutes = (now - user.getLong("abierto_desde")) / 60000;
        user.put("minutos_hoy", user.getInt("minutos_hoy") + minutes);
        user.remove("abierto_id");
        user.remove("abierto_desde");
        user.remove("abierto_ent");
        return new JSONObject().put("sal", timestamp(now));
    }

    /** An account with cht 2 may only clock with coordinates. */
    private static void checkLocation(JSONObject user, JSONObject data) throws Failure {
        if (user.optInt("cht") == 2 && !(data.has("lat") && data.has("lon"))) throw new Failure(400, "ERCH002");
    }

    private static JSONObject saveProfile(JSONObject user, JSONObject data) throws JSONException {
        String name = data.optString("nom", "").trim();
        String surname = data.optString("ape", "").trim();
        String phone = data.optString("mov", "").trim();
        if (name.isEmpty() || name.length() > 20 || surname.isEmpty() || surname.length() > 30
                || !phone.matches("[0-9+\\-.]{0,20}") || !phone.matches(".*[0-9].*")) {
            return new JSONObject().put("ok", false).put("error", "ERU002");
        }
        user.put("nombre", name).put("apellido", surname).put("telefono", phone);
        return ok(null);
    }

    /** No id adds a pending item; a pending item's id updates it; any other item's id gets a pending edit. */
    private JSONObject savePermission(JSONObject user, JSONObject data) throws Failure, JSONException {
        JSONObject values = new JSONObject()
                .put("inicio", data.optString("fecha_inicio") + " " + data.optString("hora_inicio"))
                .put("fin", data.optString("fecha_fin") + " " + data.optString("hora_fin"))
                .put("notas", data.optString("notas", ""))
                .put("abierto", data.optBoolean("abierto", false));
        JSONArray permisos = user.getJSONArray("permisos");
        if (!data.has("id")) {
            permisos.put(values.put("id", nextId++).put("estado", 0));
            return new JSONObject().put("id", values.getInt("id"));
        }
        for (int i = 0; i < permisos.length(); i++) {
            JSONObject item = permisos.getJSONObject(i);
            if (item.getLong("id") != data.getLong("id")) continue;
            if (item.getInt("estado") == 0) {
                for (String key : new String[]{"inicio", "fin", "notas", "abierto"}) item.put(key, values.get(key));
            } else {
                item.put("edicion", values);
            }
            return new JSONObject().put("id", item.getLong("id"));
        }
        throw new Failure(404, "ERP001");
    }

    private static JSONObject ok(Object data) throws JSONException {
        JSONObject reply = new JSONObject().put("ok", true);
        return data == null ? reply : reply.put("data", data);
    }

    private static JSONObject error(String code) {
        try {
            return new JSONObject().put("ok", false).put("error", code);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String timestamp(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    private static final class Failure extends Exception {
        final int status;

        Failure(int status, String code) {
            super(code);
            this.status = status;
        }
    }
}
