package es.elnolio.rastreo;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Envío al servidor de entregas, inicios/finalizaciones de custodia y visitas
 * de cobranza, ya sea directo o desde la cola. Lo usan tanto la pantalla como
 * el envío de pendientes, para que las dos rutas sigan la misma regla.
 */
public final class Entregas {

    /** Resultado de un intento de envío de UN elemento. */
    public static final class Resultado {
        /** El servidor lo aceptó. */
        public final boolean ok;
        /** No se pudo registrar todavía (sin conexión, 5xx, 429 o 403): se queda
         *  en la cola para reintentarse. */
        public final boolean pendiente;
        /** El servidor rechazó el código. */
        public final boolean codigoErrado;
        /** El servidor reportó el vínculo bloqueado. */
        public final boolean bloqueada;
        /** El servidor avisó que se estaba lejos del destino. */
        public final boolean lejos;
        /** Mensaje de error para el aviso; en cobranza aceptada, el recibo. */
        public final String mensaje;
        /** Siguiente parada que manda el servidor ("" si no hay; null si falló). */
        public final String siguiente;

        Resultado(boolean ok, boolean pendiente, boolean codigoErrado, boolean bloqueada,
                  boolean lejos, String mensaje, String siguiente) {
            this.ok = ok;
            this.pendiente = pendiente;
            this.codigoErrado = codigoErrado;
            this.bloqueada = bloqueada;
            this.lejos = lejos;
            this.mensaje = mensaje;
            this.siguiente = siguiente;
        }
    }

    private Entregas() {}

    /**
     * Envía UN elemento al servidor (directo o desde la cola: es el mismo JSON).
     * Las fotos de custodia llegan en el JSON como ruta de archivo y aquí se
     * convierten a base64.
     */
    public static Resultado enviar(Context c, long colaId, JSONObject datos) {
        // Visita de cobranza: va a su propio endpoint.
        if (datos.has("cobro")) {
            // Checked before custodia_id, so a payload with "cobro" always goes to the collection
            // endpoint and never has its photos converted.
            return enviarCobro(c, colaId, datos);
        }
        boolean custodia = datos.has("custodia_id");
        // Only custody payloads carry photo file paths that must be inlined. Delivery JSON is
        // posted exactly as it was queued.
        JSONObject cuerpo = custodia ? conFotos(datos) : datos;
        // A null here means conFotos could not build the body. A retry would fail the same way, so
        // the item leaves the queue instead of blocking the items behind it.
        if (cuerpo == null) {
            // Falta alguna foto o no se pudo leer: se descarta de la cola.
            Cola.get(c).borrarEntrega(colaId);
            return new Resultado(false, false, false, false, false,
                    "Las fotos ya no están en el celular. Tómalas otra vez.", null);
        }
        Api.Respuesta r = Api.post(Api.base(Prefs.servidor(c))
                + (custodia ? "api/app/custodia.php" : "api/app/entrega.php"), cuerpo);
        // Sin conexión, 5xx, 429 o 403: queda pendiente para reintentarse.
        if (r.sinConexion() || r.codigo >= 500 || r.codigo == 429 || r.codigo == 403) {
            return new Resultado(false, true, false, false, false, r.error(), null);
        }
        // Respuesta definitiva (2xx o 4xx): se quita de la cola.
        Cola.get(c).borrarEntrega(colaId);
        if (custodia) {
            // Las fotos se borran solo si el servidor la aceptó.
            if (r.ok()) CustodiaActivity.borrarFotos(c, datos);
            // Guarda la custodia actualizada que devuelve el servidor.
            if (r.ok() && r.json != null && r.json.has("mi_custodia")) {
                Prefs.guardarMiCustodia(c, r.json.optJSONObject("mi_custodia"));
            }
            return new Resultado(r.ok(), false, false, false, false,
                    r.ok() ? "" : r.error(), null);
        }
        if (r.ok()) {
            // Guarda el nuevo destino; si viene null, lo borra.
            if (r.json != null && r.json.has("destino")) {
                Prefs.guardarDestino(c, r.json.optJSONObject("destino"));
            }
            // isNull is true both for a missing key and for an explicit JSON null. Either way the
            // result is "", so an accepted result never carries a null siguiente.
            String siguiente = r.json != null && !r.json.isNull("siguiente")
                    ? r.json.optString("siguiente", "") : "";
            return new Resultado(true, false, false, false,
                    r.json != null && r.json.optBoolean("lejos"), "", siguiente);
        }
        // These flags are read only from a definitive non-2xx body. Without JSON they stay false.
        boolean codigoErrado = r.json != null && r.json.optBoolean("codigo_errado");
        boolean bloqueada    = r.json != null && r.json.optBoolean("bloqueado");
        return new Resultado(false, false, codigoErrado, bloqueada, false, r.error(), null);
    }

    /** Cobranza: registra la visita/cobro; si se acepta, el mensaje lleva el
     *  recibo que devuelve el servidor. */
    private static Resultado enviarCobro(Context c, long colaId, JSONObject cuerpo) {
        // Unlike enviar, the body is posted untouched, with no photo conversion.
        Api.Respuesta r = Api.post(Api.base(Prefs.servidor(c)) + "api/app/cobranza.php", cuerpo);
        // Un 403 con rechazado=true es un rechazo definitivo; cualquier otro 403,
        // un 429, un 5xx o la falta de conexión dejan la visita pendiente.
        boolean rechazo = r.codigo == 403
                && r.json != null && r.json.optBoolean("rechazado");
        // Here a 403 stays pending unless the body says rechazado. In enviar every 403 stays
        // pending.
        if (r.sinConexion() || r.codigo >= 500
                || (r.codigo == 429) || (r.codigo == 403 && !rechazo)) {
            return new Resultado(false, true, false, false, false, r.error(), null);
        }
        Cola.get(c).borrarEntrega(colaId);
        if (!r.ok()) {
            return new Resultado(false, false, false, false, false, r.error(), null);
        }
        // A 2xx with no JSON body still counts as accepted, with an empty recibo and siguiente and
        // lejos false.
        JSONObject j = r.json != null ? r.json : new JSONObject();
        String siguiente = j.isNull("siguiente") ? "" : j.optString("siguiente", "");
        String recibo = j.isNull("recibo") ? "" : j.optString("recibo", "");
        return new Resultado(true, false, false, false,
                j.optBoolean("lejos"), recibo, siguiente);
    }

    /** Clona el JSON y sustituye cada foto (campo "archivo", ruta en el celular)
     *  por el campo "foto" en base64 que pide el servidor. Si falta algún archivo
     *  o no se puede leer, devuelve null. */
    private static JSONObject conFotos(JSONObject datos) {
        try {
            // Copying through the string means that adding "foto" and removing "archivo" leave the
            // caller's JSON intact, so a later retry still finds the paths.
            JSONObject cuerpo = new JSONObject(datos.toString());
            JSONArray fotos = cuerpo.optJSONArray("fotos");
            if (fotos == null) return cuerpo;
            for (int i = 0; i < fotos.length(); i++) {
                JSONObject foto = fotos.getJSONObject(i);
                // A missing "archivo" gives a File with an empty path, which does not exist, so
                // the whole item returns null.
                File archivo = new File(foto.optString("archivo", ""));
                if (!archivo.exists()) return null;
                byte[] bytes = new byte[(int) archivo.length()];
                try (FileInputStream in = new FileInputStream(archivo)) {
                    int leido = 0;
                    while (leido < bytes.length) {
                        // read may return fewer bytes than asked for, so the loop keeps going
                        // until the array is full or the stream ends.
                        int n = in.read(bytes, leido, bytes.length - leido);
                        if (n < 0) break;
                        leido += n;
                    }
                }
                // NO_WRAP keeps the base64 on a single line inside the data URL.
                foto.put("foto", "data:image/jpeg;base64,"
                        + Base64.encodeToString(bytes, Base64.NO_WRAP));
                foto.remove("archivo");
            }
            return cuerpo;
        } catch (Exception | OutOfMemoryError e) {
            // OutOfMemoryError is caught too, so a very large photo gives the same null as a
            // missing file instead of ending the process.
            return null;
        }
    }

    /**
     * Envía en orden hasta 5 elementos de la cola. Se detiene si uno queda
     * pendiente; si uno fue rechazado, avisa y sigue con el siguiente.
     */
    public static void enviarPendientes(Context c) {
        Cola cola = Cola.get(c);
        // Como máximo 5 envíos por llamada.
        int maxCiclo = 5;
        // Post-decrement runs the body at most 5 times per call, even if the queue holds more.
        while (maxCiclo-- > 0) {
            Object[] sig = cola.siguienteEntrega();
            if (sig == null) return;    // Nada pendiente: nada que enviar.
            JSONObject datos = (JSONObject) sig[1];
            // sig[0] is the queue id and sig[1] the stored JSON.
            Resultado r = enviar(c, (long) sig[0], datos);
            // Stopping instead of skipping means nothing queued later is sent ahead of this item.
            if (r.pendiente) return;    // Se reintenta más tarde, en orden.
            if (!r.ok) {
                // Rechazo definitivo: ya salió de la cola, así que se avisa
                // para que no se pierda en silencio.
                if (datos.has("cobro")) {
                    Avisos.aviso(c, "⚠️ Visita de cobranza no registrada",
                            datos.optString("nombre", "Un cliente") + ": "
                            + r.mensaje + " Abre Cobranza para registrarla otra vez.");
                } else if ("control".equals(datos.optString("accion"))) {
                    Avisos.aviso(c, "⚠️ Reporte de control no registrado",
                            datos.optString("nombre", "La custodia") + ": " + r.mensaje);
                } else if (datos.has("custodia_id")) {
                    Avisos.aviso(c, "⚠️ Custodia no "
                            + ("iniciar".equals(datos.optString("accion")) ? "iniciada" : "finalizada"),
                            datos.optString("nombre", "La custodia") + ": "
                            + r.mensaje + " Abre la app para intentarlo otra vez.");
                } else {
                    Avisos.aviso(c, "⚠️ Entrega no registrada",
                            ("no_entregar".equals(datos.optString("accion")) ? "El aviso de \"no entregado\"" : "La entrega")
                            + " de " + datos.optString("nombre", "tu pedido") + " no se registró: "
                            + r.mensaje + " Abre la app para intentarlo otra vez.");
                }
            }
        }
    }
}
