// Stand-in for the app's server, which can't be had here (see the class comment below).
package com.zenvinex.taxista.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zenvinex.taxista.handler.RequestHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the app's server, which can't be had here: a small in-process HTTP server on a
 * local port that answers every endpoint the app calls. It loads drivers, laterals, security
 * codes, registered devices and services from stubs/datos.json, computes each answer from the
 * request and that state, and changes the state as the calls come. start() points
 * RequestHandler's base address at it.
 */
public class ServidorStub {

    public static final String DATOS = "stubs/datos.json";
    private static final int FILAS_POR_PAGINA = 10;

    private final JSONObject datos;
    private HttpServer server;

    public ServidorStub() throws IOException, JSONException {
        datos = new JSONObject(new String(Files.readAllBytes(Paths.get(DATOS)), StandardCharsets.UTF_8));
    }

    public ServidorStub start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::atender);
        server.start();
        System.setProperty(RequestHandler.SERVER_PROPERTY,
                "http://localhost:" + server.getAddress().getPort() + "/");
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The state as it stands now, for the tests to look at. */
    public synchronized JSONObject datos() {
        return datos;
    }

    private void atender(HttpExchange exchange) throws IOException {
        String respuesta;
        try (InputStream in = exchange.getRequestBody()) {
            JSONObject peticion = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            respuesta = responder(exchange.getRequestURI().getPath().substring(1), peticion);
        } catch (JSONException e) {
            // A request or a record it can't read is answered as a failed request.
            respuesta = "{\"status\":\"error\"}";
        }
        if (respuesta == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] cuerpo = respuesta.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, cuerpo.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(cuerpo);
        }
    }

    synchronized String responder(String ruta, JSONObject p) throws JSONException {
        switch (ruta) {
            case "instalacionapp/existeAndroidIDV2":
                return estado(contiene(datos.getJSONArray("dispositivos"), p.optString("android_id", null)));
            case "instalacionapp/confirmarCodigoSeguridadV2":
                if (!contiene(datos.getJSONArray("codigos"), p.optString("codigoSeguridad", null))) {
                    return estado(false);
                }
                datos.getJSONArray("dispositivos").put(p.optString("android_id", ""));
                return estado(true);
            case "conductorapp/loginV2":
                return login(p);
            case "conductorapp/cambiarContrasenaV2":
                return cambiarContrasena(p);
            case "movilapp/cambiarEstadoV2":
                datos.getJSONObject("moviles").put(p.getString("lateral"), p.getString("estado"));
                return estado(true);
            case "serviciosapp/cambiarEstadoV2":
                return cambiarEstadoServicio(p);
            case "serviciosapp/historialServiciosV2":
                return historial(p);
            default:
                return null;
        }
    }

    private String login(JSONObject p) throws JSONException {
        JSONObject conductor = conductor(p.optString("login"));
        String error = conductor == null ? "Username"
                : !conductor.getString("pass").equals(p.optString("pass")) ? "Password"
                : conductor.optBoolean("sancionado") ? "Sancion"
                : conductor.getJSONArray("refrendados").length() == 0 ? "NoRefrendado" : null;
        if (error != null) {
            return new JSONObject().put("status", "error").put("message", error).toString();
        }
        return new JSONObject().put("status", "ok").put("message", "")
                .put("nombre", conductor.getString("nombre")).put("foto", conductor.optString("foto"))
                .put("refrendados", conductor.getJSONArray("refrendados")).toString();
    }

    private String cambiarContrasena(JSONObject p) throws JSONException {
        JSONObject conductor = conductor(p.optString("login"));
        if (conductor == null || !conductor.getString("pass").equals(p.optString("pass"))
                || p.optString("nuevo").isEmpty()) {
            return new JSONObject().put("status", "error").put("message", "Password").toString();
        }
        conductor.put("pass", p.getString("nuevo"));
        return estado(true);
    }

    /**
     * A pending service can be confirmed once, by the first cab that asks; only the cab that holds
     * a confirmed service can finish or cancel it.
     */
    private String cambiarEstadoServicio(JSONObject p) throws JSONException {
        JSONObject servicio = null;
        JSONArray servicios = datos.getJSONArray("servicios");
        for (int i = 0; i < servicios.length(); i++) {
            if (servicios.getJSONObject(i).getString("id").equals(p.optString("idServicio"))) {
                servicio = servicios.getJSONObject(i);
            }
        }
        if (servicio == null) {
            return estado(false);
        }
        String nuevo = p.optString("estado");
        String actual = servicio.getString("estado");
        boolean suyo = servicio.optString("lateral").equals(p.optString("lateral"));
        if (nuevo.equals("Confirmado") && actual.equals("Pendiente")) {
            LocalDateTime ahora = LocalDateTime.now();
            servicio.put("lateral", p.optString("lateral")).put("conductor", p.optString("usuario"))
                    .put("fecha", ahora.format(DateTimeFormatter.ISO_LOCAL_DATE))
                    .put("hora", ahora.format(DateTimeFormatter.ofPattern("HH:mm:ss")));
        } else if (!(nuevo.equals("Terminado") || nuevo.equals("Cancelado"))
                || !actual.equals("Confirmado") || !suyo) {
            return estado(false);
        }
        servicio.put("estado", nuevo);
        if (nuevo.equals("Cancelado")) {
            servicio.put("quienCancela", p.optString("quienCancela")).put("motivo", p.optString("motivo"));
        }
        return estado(true);
    }

    /** The cab's services between both dates (inclusive), newest first, one page at a time. */
    private String historial(JSONObject p) throws JSONException {
        String desde = p.optString("fecha_inicial");
        String hasta = p.optString("fecha_final");
        List<JSONObject> filas = new ArrayList<>();
        JSONArray servicios = datos.getJSONArray("servicios");
        for (int i = 0; i < servicios.length(); i++) {
            JSONObject s = servicios.getJSONObject(i);
            String fecha = s.optString("fecha");
            if (s.optString("lateral").equals(p.optString("lateral")) && !fecha.isEmpty()
                    && fecha.compareTo(desde) >= 0 && fecha.compareTo(hasta) <= 0) {
                filas.add(s);
            }
        }
        filas.sort((a, b) -> (b.optString("fecha") + b.optString("hora"))
                .compareTo(a.optString("fecha") + a.optString("hora")));
        int pagina = Integer.parseInt(p.optString("pagina", "1"));
        JSONArray historial = new JSONArray();
        for (int i = (pagina - 1) * FILAS_POR_PAGINA; i < Math.min(filas.size(), pagina * FILAS_POR_PAGINA); i++) {
            JSONObject s = filas.get(i);
            historial.put(new JSONObject().put("direccion", s.getString("direccion"))
                    .put("sector", s.getString("sector")).put("barrio", s.optString("barrio"))
                    .put("fecha", s.getString("fecha")).put("hora", s.getString("hora"))
                    .put("latitud", s.optString("latitud")).put("longitud", s.optString("longitud"))
                    .put("estado", s.getString("estado")));
        }
        int paginas = (filas.size() + FILAS_POR_PAGINA - 1) / FILAS_POR_PAGINA;
        return new JSONObject().put("status", "ok").put("rows", String.valueOf(filas.size()))
                .put("pages", paginas).put("historial", historial).toString();
    }

    private JSONObject conductor(String login) throws JSONException {
        JSONArray conductores = datos.getJSONArray("conductores");
        for (int i = 0; i < conductores.length(); i++) {
            if (conductores.getJSONObject(i).getString("login").equals(login)) {
                return conductores.getJSONObject(i);
            }
        }
        return null;
    }

    private static boolean contiene(JSONArray lista, String valor) throws JSONException {
        for (int i = 0; i < lista.length(); i++) {
            if (lista.getString(i).equals(valor)) {
                return true;
            }
        }
        return false;
    }

    private static String estado(boolean ok) throws JSONException {
        return new JSONObject().put("status", ok ? "ok" : "error").toString();
    }
}
