// Stand-in for the project's server (not the real one): see the class comment and README.md.
package bo.gob.agetic.seguimiento.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the project's server, which can't be had here: the routes the app calls, on a free
 * loopback port. It checks passwords and bearer tokens, filters by user, project, supervision and
 * state, keeps what it is sent in memory and answers from that and from seed.json beside it.
 */
public class ServidorStub {
    public static final String BASE = "/ws/";
    public static final String REST = "api/v1/";

    private final HttpServer server;
    private final List<JSONObject> usuarios, proyectos, supervisiones, modulos, fotos, computos;
    private final Map<String, JSONObject> tokens = new HashMap<>();
    private int nextId = 1000;

    public ServidorStub() throws IOException, JSONException {
        JSONObject seed = new JSONObject(read(ServidorStub.class.getResourceAsStream("seed.json")));
        usuarios = list(seed, "usuarios");
        proyectos = list(seed, "proyectos");
        supervisiones = list(seed, "supervisiones");
        modulos = list(seed, "modulos");
        fotos = list(seed, "fotos");
        computos = list(seed, "computos_metricos");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(BASE, this::handle);
    }

    public ServidorStub start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The address the app's "host" setting takes. */
    public String host() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE;
    }

    /** A refusal: HTTP status and the message the app shows. */
    static class Rechazo extends RuntimeException {
        final int status;

        Rechazo(int status, String mensaje) {
            super(mensaje);
            this.status = status;
        }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            String path = ex.getRequestURI().getPath().substring(BASE.length());
            String method = ex.getRequestMethod();
            JSONObject in = method.equals("GET") ? new JSONObject() : new JSONObject(read(ex.getRequestBody()));
            if (path.equals("autenticar") && method.equals("POST")) {
                answer = autenticar(in);
            } else {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                JSONObject usuario = auth == null ? null : tokens.get(auth.replaceFirst("^Bearer ", ""));
                if (usuario == null) throw new Rechazo(403, "Token inválido o ausente.");
                if (!path.startsWith(REST)) throw new Rechazo(404, "Ruta no encontrada.");
                Object datos = route(method, path.substring(REST.length()).split("/"), query(ex), in, usuario);
                answer = new JSONObject().put("finalizado", true).put("datos", datos);
            }
        } catch (Rechazo r) {
            status = r.status;
            answer = error(r.getMessage());
        } catch (JSONException e) {
            status = 400;
            answer = error("Solicitud mal formada.");
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject autenticar(JSONObject in) throws JSONException {
        for (JSONObject u : usuarios) {
            if (u.getString("usuario").equals(in.optString("username"))
                    && u.getString("password").equals(in.optString("password"))) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, u);
                JSONObject publico = new JSONObject(u.toString());
                publico.remove("password");
                return new JSONObject().put("finalizado", true).put("token", token)
                        .put("datos", new JSONObject().put("usuario", publico));
            }
        }
        throw new Rechazo(401, "Usuario o contraseña incorrectos.");
    }

    private Object route(String method, String[] p, Map<String, String> q, JSONObject in, JSONObject usuario) throws JSONException {
        String key = method + " " + p[0] + (p.length > 1 ? "/" + (isNumber(p[1]) ? "{id}" : p[1]) : "")
                + (p.length > 2 ? "/{id}" : "");
        switch (key) {
            case "GET proyectos/procesados": {
                JSONArray rows = new JSONArray();
                for (JSONObject pr : proyectos)
                    if (asignado(pr, usuario) && matches(pr, q, "estado_proyecto")) rows.put(pr);
                return new JSONObject().put("rows", rows);
            }
            case "GET supervisiones": {
                JSONArray rows = new JSONArray();
                for (JSONObject s : supervisiones)
                    if (asignado(proyecto(s.getInt("fid_proyecto")), usuario) && matches(s, q, "fid_proyecto") && matches(s, q, "estado"))
                        rows.put(s);
                return new JSONObject().put("rows", rows);
            }
            case "GET modulos": {
                JSONArray rows = new JSONArray();
                for (JSONObject m : modulos)
                    if (matches(m, q, "fid_proyecto")) rows.put(m);
                return new JSONObject().put("rows", rows);
            }
            case "GET fotos/items/{id}":
            case "GET fotos/supervision/{id}": {
                String tipo = p[1].equals("items") ? "TF_EMPRESA" : "TF_SUPERVISION";
                JSONArray datos = new JSONArray();
                for (JSONObject f : fotos)
                    if (f.getString("tipo").equals(tipo) && String.valueOf(f.getInt("fid_supervision")).equals(p[2]))
                        datos.put(new JSONObject().put("id_foto_supervision", f.getInt("id_foto_supervision"))
                                .put("fid_item", f.optInt("fid_item"))
                                .put("path_fotografia", f.getInt("fid_supervision") + "_" + f.getString("path_fotografia")));
                return datos;
            }
            case "GET fotos/{id}":
                return find(fotos, "id_foto_supervision", p[1]).getString("base64");
            case "POST fotos":
                return guardar(fotos, "id_foto_supervision", in, nextId++);
            case "PUT fotos/{id}":
                find(fotos, "id_foto_supervision", p[1]);
                return guardar(fotos, "id_foto_supervision", in, Integer.parseInt(p[1]));
            case "GET computos_metricos/supervision/{id}": {
                JSONArray datos = new JSONArray();
                for (JSONObject c : computos)
                    if (String.valueOf(c.getInt("fid_supervision")).equals(p[2]) && !c.optString("estado").equals("ELIMINADO"))
                        datos.put(c);
                return datos;
            }
            case "POST computos_metricos":
                validarCantidad(in, 412);
                if (!in.has("estado")) in.put("estado", "ACTIVO");
                return guardar(computos, "id_computo_metrico", in, nextId++);
            case "PUT computos_metricos/{id}": {
                JSONObject actual = find(computos, "id_computo_metrico", p[1]);
                validarCantidad(in, 422);
                if (!in.has("estado")) in.put("estado", actual.optString("estado", "ACTIVO"));
                return guardar(computos, "id_computo_metrico", in, Integer.parseInt(p[1]));
            }
            default:
                throw new Rechazo(404, "Ruta no encontrada.");
        }
    }

    /** Keeps the entry under the id (replacing one with the same id) and answers that id. */
    private JSONObject guardar(List<JSONObject> lista, String idKey, JSONObject in, int id) throws JSONException {
        in.put(idKey, id);
        for (int i = 0; i < lista.size(); i++) {
            if (lista.get(i).getInt(idKey) == id) {
                lista.set(i, in);
                return new JSONObject().put(idKey, id);
            }
        }
        lista.add(in);
        return new JSONObject().put(idKey, id);
    }

    private static void validarCantidad(JSONObject in, int status) {
        try {
            Double.parseDouble(in.optString("cantidad").trim());
        } catch (NumberFormatException e) {
            throw new Rechazo(status, "La cantidad debe ser un valor numérico.");
        }
    }

    private JSONObject find(List<JSONObject> lista, String idKey, String id) throws JSONException {
        for (JSONObject o : lista)
            if (String.valueOf(o.getInt(idKey)).equals(id)) return o;
        throw new Rechazo(404, "Registro no encontrado.");
    }

    private JSONObject proyecto(int id) throws JSONException {
        return find(proyectos, "id_proyecto", String.valueOf(id));
    }

    private static boolean asignado(JSONObject proyecto, JSONObject usuario) throws JSONException {
        JSONArray ids = proyecto.getJSONArray("usuarios");
        for (int i = 0; i < ids.length(); i++)
            if (ids.getInt(i) == usuario.getInt("id_usuario")) return true;
        return false;
    }

    /** True when the query does not name the key or names the value the object holds. */
    private static boolean matches(JSONObject o, Map<String, String> q, String key) {
        return !q.containsKey(key) || q.get(key).equals(o.optString(key));
    }

    private static boolean isNumber(String s) {
        return s.matches("\\d+");
    }

    private static JSONObject error(String mensaje) {
        try {
            return new JSONObject().put("finalizado", false).put("mensaje", mensaje);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return q;
    }

    private static List<JSONObject> list(JSONObject seed, String key) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = seed.getJSONArray(key);
        for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
