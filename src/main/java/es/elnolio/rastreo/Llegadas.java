package es.elnolio.rastreo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Aviso de llegada al destino — a la entrega de un pedido o, si eres jefe de
 * escolta, al destino de la custodia — para abrir la app y registrar la entrega
 * o la finalización de la custodia. Al entrar al radio y quedarse ahí
 * (detenido) un rato, suena y abre la app.
 */
public final class Llegadas {

    static final String CANAL = "llegada";
    private static final int ID_AVISO = 6;

    private static final float VEL_QUIETO = 1.4f;   // m/s — por debajo, detenido
    private static final long MS_QUIETO = 15_000;   // quieto mínimo para avisar

    /**
     * The timer lives only in memory. If the process restarts, the dwell count starts over.
     */
    private static String claveQuieto = "";
    private static long quietoDesde;

    private Llegadas() {}

    public static void crearCanal(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel ch = new NotificationChannel(CANAL, "Llegada al destino",
                NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Abre la app al llegar a una entrega o, si eres jefe de escolta, al destino de la custodia");
        ch.enableVibration(true);
        ch.setVibrationPattern(new long[]{0, 400, 200, 400, 200, 600});
        c.getSystemService(NotificationManager.class).createNotificationChannel(ch);
    }

    /**
     * Objetivo de llegada: {clave, lat, lng, radio, intent, titulo, texto},
     * o null si no hay llegada que detectar.
     */
    private static Object[] objetivo(Context c) {
        try {
            // Jefe de escolta → destino de su custodia en curso.
            String custodia = Prefs.miCustodia(c);
            if (!custodia.isEmpty()) {
                JSONObject mi = new JSONObject(custodia);
                JSONObject destino = mi.optJSONObject("destino");
                if (mi.optBoolean("jefe") && "en_curso".equals(mi.optString("estado"))
                        && destino != null) {
                    Intent intent = new Intent(c, CustodiaActivity.class)
                            .putExtra("modo", "finalizar");
                    // The "c" prefix here and "e" for deliveries keep custody ids and trip ids
                    // from matching each other in llegadaAvisada.
                    return new Object[]{ "c" + mi.optInt("id"),
                            destino.optDouble("lat"), destino.optDouble("lng"),
                            destino.optInt("radio", 100), intent,
                            "📍 Llegaste al destino de la custodia",
                            mi.optString("nombre", "") + " · toca para finalizar con la foto de llegada" };
                }
                // Custodia en curso pero no eres el jefe: no hay llegada que detectar.
                if ("en_curso".equals(mi.optString("estado"))) return null;
            }
            // Destino de entrega.
            String destinoJson = Prefs.destino(c);
            if (destinoJson.isEmpty()) return null;
            JSONObject d = new JSONObject(destinoJson);
            // All conditions must hold, including prueba being true. Otherwise there is no arrival
            // to detect.
            if (!"entrega".equals(d.optString("tipo"))
                    || !d.optBoolean("abrir_al_llegar", false)
                    || !d.optBoolean("prueba", false)
                    || d.optInt("viaje_id", 0) <= 0 || !d.has("lat")) return null;
            // Ya hay una entrega de este viaje esperando en la cola: nada que abrir.
            if (Cola.get(c).entregaPendiente(d.optInt("viaje_id"))) return null;
            Intent intent = new Intent(c, EntregaActivity.class)
                    .putExtra("modo", "entregar");
            String cliente = d.optString("cliente", "");
            String pedido = d.optString("pedido", "");
            return new Object[]{ "e" + d.optInt("viaje_id"),
                    d.optDouble("lat"), d.optDouble("lng"), d.optInt("radio", 100), intent,
                    "📍 Llegaste a la entrega" + (cliente.isEmpty() ? "" : " de " + cliente),
                    (pedido.isEmpty() ? d.optString("nombre", "") : "Pedido " + pedido)
                            + " · toca para confirmar con foto y código" };
        } catch (JSONException ex) {
            return null;
        }
    }

    /** Revisa una nueva ubicación contra el objetivo de llegada. */
    public static void revisar(Context c, Location fix) {
        Object[] obj = objetivo(c);
        // With no target the timer resets, so the next target starts timing from zero.
        if (obj == null) { claveQuieto = ""; quietoDesde = 0; return; }
        String clave = (String) obj[0];
        // Only one key is stored. Another arrival overwrites it, so returning to an earlier
        // destination can notify again.
        if (clave.equals(Prefs.llegadaAvisada(c))) return; // ya se avisó esta llegada

        float[] dist = new float[1];
        Location.distanceBetween(fix.getLatitude(), fix.getLongitude(),
                (double) obj[1], (double) obj[2], dist);
        // Accuracy adds at most 50 m of slack. Example: radio 100, accuracy 80 and distance 140
        // gives 140 <= 100 + 50, so it counts as inside.
        float holgura = fix.hasAccuracy() ? Math.min(50, fix.getAccuracy()) : 0;
        boolean adentro = dist[0] <= (int) obj[3] + holgura;
        // Sin dato de velocidad se considera detenido.
        boolean quieto = !fix.hasSpeed() || fix.getSpeed() < VEL_QUIETO;
        long ahora = System.currentTimeMillis();

        // The first fix that is inside and still only starts the timer in the else branch. A
        // notice needs a later fix with the same key.
        if (adentro && quieto && clave.equals(claveQuieto)) {
            // Example: first still fix at 0 s, next at 10 s returns here; a fix at 15 s or later
            // notifies.
            if (ahora - quietoDesde < MS_QUIETO) return; // seguimos cronometrando
            // Llegó y se quedó: una sola vez por destino.
            Prefs.llegadaAvisada(c, clave);
            avisar(c, (Intent) obj[4], (String) obj[5], (String) obj[6]);
        } else {
            // Any fix that is outside, moving or for another key resets the timer.
            claveQuieto = adentro && quieto ? clave : "";
            quietoDesde = adentro && quieto ? ahora : 0;
        }
    }

    private static void avisar(Context c, Intent intent, String titulo, String texto) {
        // NEW_TASK is required because c may not be an Activity. CLEAR_TOP brings an open instance
        // to the front.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The fixed request code plus UPDATE_CURRENT make a newer arrival replace the extras of
        // the earlier pending intent.
        PendingIntent pi = PendingIntent.getActivity(c, ID_AVISO, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(c, CANAL) : new Notification.Builder(c);
        b.setSmallIcon(R.drawable.ic_notificacion)
                .setContentTitle(titulo)
                .setContentText(texto)
                .setStyle(new Notification.BigTextStyle().bigText(texto))
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_CALL)
                .setContentIntent(pi)
                .setFullScreenIntent(pi, true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            b.setPriority(Notification.PRIORITY_MAX).setDefaults(Notification.DEFAULT_ALL);
        try {
            // A SecurityException is dropped so the caller keeps going even when notifications
            // cannot be posted.
            c.getSystemService(NotificationManager.class).notify(ID_AVISO, b.build());
        } catch (SecurityException ignorado) {}
        // Con permiso para mostrarse sobre otras apps se abre directamente;
        // sin él queda la notificación de pantalla completa.
        if (Settings.canDrawOverlays(c)) {
            try { c.startActivity(intent); } catch (RuntimeException ignorado) {}
        }
    }

    /** Quita la notificación de llegada. */
    public static void quitarAviso(Context c) {
        c.getSystemService(NotificationManager.class).cancel(ID_AVISO);
    }

    /** True si hay una custodia como jefe o un destino que abre la app al llegar. */
    public static boolean usa(Context c) {
        try {
            String custodia = Prefs.miCustodia(c);
            if (!custodia.isEmpty() && new JSONObject(custodia).optBoolean("jefe")) return true;
            String destino = Prefs.destino(c);
            return !destino.isEmpty()
                    && new JSONObject(destino).optBoolean("abrir_al_llegar", false);
        } catch (JSONException ex) {
            return false;
        }
    }
}
