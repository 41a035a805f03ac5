package es.elnolio.rastreo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cliente HTTP minimalista, sin librerías externas (fuera HttpURLConnection y org.json).
 * Las llamadas bloquean: hay que hacerlas fuera del hilo de la UI.
 */
public final class Api {

    /** Resultado de una petición: código HTTP (0 si no hubo conexión) y JSON si lo hubo. */
    public static final class Respuesta {
        /**
         * 0 is never a real HTTP status, so it marks requests that got no response at all.
         */
        public final int codigo;
        public final JSONObject json;

        Respuesta(int codigo, JSONObject json) {
            this.codigo = codigo;
            this.json = json;
        }

        /**
         * Only 2xx counts as success, so redirects and 1xx do not.
         */
        public boolean ok() { return codigo >= 200 && codigo < 300; }
        public boolean sinConexion() { return codigo == 0; }

        public String error() {
            if (sinConexion()) return "Sin conexión a internet";
            // The server's "error" text is preferred. A missing or empty one falls back to the
            // HTTP status.
            String e = json != null ? json.optString("error", "") : "";
            return e.isEmpty() ? "Error del servidor (" + codigo + ")" : e;
        }
    }

    private Api() {}

    public static Respuesta post(String url, JSONObject cuerpo) {
        return pedir("POST", url, cuerpo);
    }

    public static Respuesta get(String url) {
        return pedir("GET", url, null);
    }

    /** Codifica un valor para usarlo en la URL (p.ej. el identificador del terminal). */
    public static String codificar(String valor) {
        try {
            // UTF-8 always exists, so the catch below does not run in practice.
            return URLEncoder.encode(valor, "UTF-8");
        } catch (IOException nunca) {
            return valor;
        }
    }

    private static Respuesta pedir(String metodo, String url, JSONObject cuerpo) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod(metodo);
            // A dead server blocks the caller up to 15 s to connect, then up to 20 s per read.
            con.setConnectTimeout(15000);
            con.setReadTimeout(20000);
            con.setUseCaches(false);
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("User-Agent", "RastreoAndroid/" + BuildConfig.VERSION_NAME);

            if (cuerpo != null) {
                byte[] datos = cuerpo.toString().getBytes(StandardCharsets.UTF_8);
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The length is in bytes, not characters: "ñ" counts as 2. Fixed length sends a
                // Content-Length header instead of chunked transfer.
                con.setFixedLengthStreamingMode(datos.length);
                try (OutputStream out = con.getOutputStream()) {
                    out.write(datos);
                }
            }

            int codigo = con.getResponseCode();
            // From 400 up, getInputStream() throws, so the body comes from the error stream. That
            // stream may be null; leer() then gives "".
            String texto = leer(codigo >= 400 ? con.getErrorStream() : con.getInputStream());
            JSONObject json = null;
            if (!texto.isEmpty()) {
                try {
                    json = new JSONObject(texto);
                } catch (JSONException guarro) {
                    // Respuesta que no es JSON: se queda sin json y cuenta el código HTTP.
                }
            }
            return new Respuesta(codigo, json);
        } catch (IOException | RuntimeException sinRed) {
            // IOException: caídas de red. RuntimeException: URL mal formada u otros fallos
            // locales. Ambos se devuelven como "sin conexión".
            return new Respuesta(0, null);
        } finally {
            // Runs on every path, including early failures, once the connection exists.
            if (con != null) con.disconnect();
        }
    }

    private static String leer(InputStream in) throws IOException {
        if (in == null) return "";
        try (InputStream flujo = in; ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[4096];
            int leido;
            while ((leido = flujo.read(chunk)) != -1) buffer.write(chunk, 0, leido);
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** Asegura que la base de servidor termina en "/". */
    public static String base(String servidor) {
        String s = servidor == null ? "" : servidor.trim();
        return s.endsWith("/") ? s : s + "/";
    }
}
