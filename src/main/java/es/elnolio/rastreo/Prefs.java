package es.elnolio.rastreo;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/** Guarda y lee en el celular los datos de vinculación y el estado de la app. */
public final class Prefs {

    /**
     * This is the same file Fallos uses for the "fallo" key.
     */
    private static final String ARCHIVO = "rastreo";

    private Prefs() {}

    private static SharedPreferences p(Context c) {
        // The application context gives every caller the same file, whatever context it passes in.
        return c.getApplicationContext().getSharedPreferences(ARCHIVO, Context.MODE_PRIVATE);
    }

    public static String servidor(Context c) {
        // This default is used until guardarVinculo stores a server.
        return p(c).getString("servidor", BuildConfig.SERVIDOR);
    }

    public static String identificador(Context c) {
        return p(c).getString("identificador", "");
    }

    public static boolean vinculado(Context c) {
        // Linked exactly while identificador is non-empty. marcarDesvinculado empties it.
        return !identificador(c).isEmpty();
    }

    public static String moto(Context c) {
        return p(c).getString("moto", "");
    }

    public static String empresa(Context c) {
        return p(c).getString("empresa", "");
    }

    /** Guarda la vinculación y limpia el estado de una vinculación anterior. */
    public static void guardarVinculo(Context c, String servidor, String identificador,
                                      String moto, String empresa, int intervalo) {
        // One editor, so every key changes in a single write. apply() stores to disk
        // asynchronously.
        p(c).edit()
                .putString("servidor", servidor)
                .putString("identificador", identificador)
                .putString("moto", moto)
                .putString("empresa", empresa)
                .putInt("intervalo", intervalo)
                .putBoolean("desvinculado", false)
                .putString("error", "")
                .putString("custodia_nombre", "")
                .putString("destino", "")
                .putString("chat", "")
                .putString("mi_custodia", "")
                .putString("ruta", "")
                .putString("cobranza", "")
                .putString("cobranza_datos", "")
                .apply();
    }

    /** Marca el vínculo como cerrado: borra el identificador, desactiva el
     *  rastreo y limpia custodia, destino y cobranza. */
    public static void marcarDesvinculado(Context c) {
        // The desvinculado flag lets a closed link be told apart from a device that was never
        // linked, since both have an empty identificador.
        p(c).edit()
                .putString("identificador", "")
                .putBoolean("activo", false)
                .putBoolean("desvinculado", true)
                .putString("custodia_nombre", "")
                .putString("destino", "")
                .putString("cobranza", "")
                .putString("cobranza_datos", "")
                .apply();
    }

    public static boolean desvinculado(Context c) {
        return p(c).getBoolean("desvinculado", false);
    }

    /** Intervalo de envío, nunca menor a 3. */
    public static int intervalo(Context c) {
        // Stored values below 3 read as 3, and the default is 10. Example: a stored 1 is returned
        // as 3.
        return Math.max(3, p(c).getInt("intervalo", 10));
    }

    public static String ruta(Context c) {
        return p(c).getString("ruta", "");
    }

    public static void guardarConfig(Context c, String moto, String empresa, int intervalo, String ruta) {
        p(c).edit()
                .putString("moto", moto)
                .putString("empresa", empresa)
                .putInt("intervalo", intervalo)
                .putString("ruta", ruta == null ? "" : ruta)
                .apply();
    }

    /**
     * Stores the raw value. Only the getter clamps it.
     */
    public static void intervalo(Context c, int seg) {
        p(c).edit().putInt("intervalo", seg).apply();
    }

    /** Nombre de la custodia ("" = ninguna). */
    public static String custodiaNombre(Context c) {
        return p(c).getString("custodia_nombre", "");
    }

    /** Rol del repartidor en esa custodia. */
    public static String custodiaRol(Context c) {
        return p(c).getString("custodia_rol", "");
    }

    /** Cliente de la custodia. */
    public static String custodiaCliente(Context c) {
        return p(c).getString("custodia_cliente", "");
    }

    /** Guarda nombre, rol y cliente de la custodia en una sola escritura;
     *  null los borra. */
    public static void guardarCustodia(Context c, JSONObject custodia) {
        // A null custody clears all three keys together.
        p(c).edit()
                .putString("custodia_nombre", custodia == null ? "" : custodia.optString("nombre", ""))
                .putString("custodia_rol", custodia == null ? "" : custodia.optString("rol", ""))
                .putString("custodia_cliente", custodia == null ? "" : custodia.optString("cliente", ""))
                .apply();
    }

    /** Guarda el bloque "mi_custodia" tal como lo manda el servidor; null lo borra. */
    public static void guardarMiCustodia(Context c, JSONObject mi) {
        // Kept as JSON text. Readers such as Llegadas parse it with new JSONObject and treat "" as
        // no custody.
        p(c).edit()
                .putString("mi_custodia", mi == null ? "" : mi.toString())
                .apply();
    }

    /** Mi custodia guardada ("" = no hay). */
    public static String miCustodia(Context c) {
        return p(c).getString("mi_custodia", "");
    }

    /** Valor del último aviso de control (0 = ninguno). */
    public static long controlAvisado(Context c) {
        return p(c).getLong("control_avisado", 0);
    }

    public static void controlAvisado(Context c, long id) {
        p(c).edit().putLong("control_avisado", id).apply();
    }

    /** Clave del último destino cuya llegada ya se avisó ("" = ninguno). */
    public static String llegadaAvisada(Context c) {
        return p(c).getString("llegada_avisada", "");
    }

    public static void llegadaAvisada(Context c, String clave) {
        p(c).edit().putString("llegada_avisada", clave).apply();
    }

    public static boolean usaLlegadas(Context c) {
        return p(c).getBoolean("usa_llegadas", false);
    }

    public static void usaLlegadas(Context c, boolean si) {
        p(c).edit().putBoolean("usa_llegadas", si).apply();
    }

    /** Destino reportado por el servidor ("" = ninguno). */
    public static String destino(Context c) {
        return p(c).getString("destino", "");
    }

    public static void guardarDestino(Context c, JSONObject destino) {
        // A null destination stores "", which Llegadas reads as no destination.
        p(c).edit().putString("destino", destino == null ? "" : destino.toString()).apply();
    }

    /** Chat guardado ("" = ninguno). */
    public static String chat(Context c) {
        return p(c).getString("chat", "");
    }

    public static void guardarChat(Context c, JSONObject chat) {
        p(c).edit().putString("chat", chat == null ? "" : chat.toString()).apply();
    }

    /** Último id de mensaje del chat que ya se avisó (0 = ninguno). */
    public static int chatAvisado(Context c) {
        return p(c).getInt("chat_avisado", 0);
    }

    public static void chatAvisado(Context c, int id) {
        p(c).edit().putInt("chat_avisado", id).apply();
    }

    /** Instante en que se detectó ubicación falsa por última vez (0 = nunca). */
    public static long falsaDetectada(Context c) {
        return p(c).getLong("falsa_detectada", 0);
    }

    public static void falsaDetectada(Context c, long instante) {
        p(c).edit().putLong("falsa_detectada", instante).apply();
    }

    /** Clave del último reporte de riesgo enviado ("" = ninguno). */
    public static String riesgoEnviado(Context c) {
        return p(c).getString("riesgo_enviado", "");
    }

    public static void riesgoEnviado(Context c, String clave) {
        p(c).edit().putString("riesgo_enviado", clave).apply();
    }

    /** Panel de cobranza guardado ("" = ninguno). */
    public static String cobranza(Context c) {
        return p(c).getString("cobranza", "");
    }

    public static void guardarCobranza(Context c, JSONObject panel) {
        p(c).edit().putString("cobranza", panel == null ? "" : panel.toString()).apply();
    }

    /** Datos de cobranza guardados ("" = ninguno). */
    public static String cobranzaDatos(Context c) {
        return p(c).getString("cobranza_datos", "");
    }

    /** Guarda los datos tal cual; null los borra. */
    public static void guardarCobranzaDatos(Context c, String datos) {
        p(c).edit().putString("cobranza_datos", datos == null ? "" : datos).apply();
    }

    public static void guardarRuta(Context c, String ruta) {
        p(c).edit().putString("ruta", ruta == null ? "" : ruta).apply();
    }

    // --- Versión nueva disponible ---------------------------------------------
    public static void guardarVersionNueva(Context c, int version, String nombre, String url) {
        p(c).edit()
                .putInt("version_codigo", version)
                .putString("version_nombre", nombre)
                .putString("version_url", url)
                .apply();
    }

    public static int versionNuevaCodigo(Context c) {
        return p(c).getInt("version_codigo", 0);
    }

    public static String versionNuevaNombre(Context c) {
        return p(c).getString("version_nombre", "");
    }

    public static String versionNuevaUrl(Context c) {
        return p(c).getString("version_url", "");
    }

    // --- Aviso de privacidad vigente ------------------------------------------
    public static String privacidadVersion(Context c) {
        return p(c).getString("priv_version", "");
    }

    public static String privacidadUrl(Context c) {
        return p(c).getString("priv_url", "");
    }

    /** Guarda versión y url del aviso vigente; null se guarda como "". */
    public static void guardarPrivacidad(Context c, String version, String url) {
        p(c).edit()
                .putString("priv_version", version == null ? "" : version)
                .putString("priv_url", url == null ? "" : url)
                .apply();
    }

    /** Última versión del aviso que la persona aceptó ("" = ninguna). */
    public static String aceptadaVersion(Context c) {
        return p(c).getString("priv_aceptada", "");
    }

    /** Registra la aceptación y la marca como pendiente de enviar. */
    public static void aceptar(Context c, String version) {
        // Acceptance and its pending flag go in one write. aceptacionEnviada clears only the flag
        // and keeps the accepted version.
        p(c).edit()
                .putString("priv_aceptada", version)
                .putBoolean("priv_pendiente", true)
                .apply();
    }

    /** Hay una aceptación local todavía no enviada. */
    public static boolean aceptacionPendiente(Context c) {
        return p(c).getBoolean("priv_pendiente", false);
    }

    public static void aceptacionEnviada(Context c) {
        p(c).edit().putBoolean("priv_pendiente", false).apply();
    }

    /** True si hay un aviso vigente distinto del que la persona ya aceptó. */
    public static boolean faltaAceptar(Context c) {
        String vigente = privacidadVersion(c);
        // An empty current version never asks for acceptance. Any other mismatch does, including
        // no prior acceptance.
        return !vigente.isEmpty() && !vigente.equals(aceptadaVersion(c));
    }

    // --- Último fallo enviado -------------------------------------------------
    public static int falloEnviado(Context c) {
        return p(c).getInt("fallo_enviado", 0);
    }

    public static void falloEnviado(Context c, int versionCode) {
        // Stores a version code, where 0 means nothing sent yet.
        p(c).edit().putInt("fallo_enviado", versionCode).apply();
    }

    public static boolean activo(Context c) {
        return p(c).getBoolean("activo", false);
    }

    public static void activo(Context c, boolean activo) {
        p(c).edit().putBoolean("activo", activo).apply();
    }

    /** Momento (System.currentTimeMillis) del último envío. */
    public static long ultimoEnvio(Context c) {
        // 0 means no send has been recorded.
        return p(c).getLong("ultimo_envio", 0);
    }

    public static void ultimoEnvio(Context c, long t) {
        p(c).edit().putLong("ultimo_envio", t).apply();
    }

    public static boolean sinInternet(Context c) {
        return p(c).getBoolean("sin_internet", false);
    }

    public static void sinInternet(Context c, boolean v) {
        p(c).edit().putBoolean("sin_internet", v).apply();
    }

    public static boolean enAlerta(Context c) {
        return p(c).getBoolean("en_alerta", false);
    }

    public static void enAlerta(Context c, boolean v) {
        p(c).edit().putBoolean("en_alerta", v).apply();
    }

    /** Último mensaje de error guardado. */
    public static String error(Context c) {
        return p(c).getString("error", "");
    }

    public static void error(Context c, String e) {
        p(c).edit().putString("error", e == null ? "" : e).apply();
    }

    /** Momento de la última ubicación. */
    public static long ultimaUbicacion(Context c) {
        return p(c).getLong("ultima_ubicacion", 0);
    }

    public static void ultimaUbicacion(Context c, long t) {
        p(c).edit().putLong("ultima_ubicacion", t).apply();
    }

    /** Precisión de la última ubicación; -1 si no hay. */
    public static float precision(Context c) {
        // -1 marks no reading, since an accuracy value is never negative.
        return p(c).getFloat("precision", -1f);
    }

    public static void precision(Context c, float m) {
        p(c).edit().putFloat("precision", m).apply();
    }

    // --- Aviso de GPS apagado -------------------------------------------------
    public static boolean gpsAvisadoApagado(Context c) {
        return p(c).getBoolean("gps_avisado_apagado", false);
    }

    public static void gpsAvisadoApagado(Context c, boolean v) {
        p(c).edit().putBoolean("gps_avisado_apagado", v).apply();
    }
}
