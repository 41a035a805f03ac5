package es.elnolio.rastreo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Recordatorio del reporte de control al jefe de escolta: cuando llega la hora
 * del próximo control de su custodia en curso, un aviso que abre la pantalla
 * para reportarlo. Un solo aviso por cada hora de control.
 */
public final class Controles {

    static final String CANAL = "control";
    private static final int ID_AVISO = 5;

    private Controles() {}

    public static void crearCanal(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel ch = new NotificationChannel(CANAL, "Reporte de control",
                NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Te recuerda reportar el control de la custodia a la hora indicada");
        ch.enableVibration(true);
        c.getSystemService(NotificationManager.class).createNotificationChannel(ch);
    }

    /** Quita el recordatorio, al abrir la pantalla del control. */
    public static void quitar(Context c) {
        c.getSystemService(NotificationManager.class).cancel(ID_AVISO);
    }

    /** Se llama en cada ubicación: avisa si ya toca reportar el control. */
    public static void revisar(Context c) {
        JSONObject mi;
        try {
            String custodia = Prefs.miCustodia(c);
            if (custodia.isEmpty()) return;
            mi = new JSONObject(custodia);
        } catch (JSONException ex) {
            return;
        }
        JSONObject ctrl = mi.optJSONObject("control");
        if (!mi.optBoolean("jefe") || !"en_curso".equals(mi.optString("estado"))
                || ctrl == null || ctrl.isNull("proximo")) return;
        // proximo viene en segundos; cada valor se avisa una sola vez.
        long proximo = ctrl.optLong("proximo");
        if (System.currentTimeMillis() < proximo * 1000L || proximo == Prefs.controlAvisado(c)) return;
        Prefs.controlAvisado(c, proximo);

        Intent intent = new Intent(c, ControlActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(c, ID_AVISO, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        String zona = ctrl.isNull("zona") ? "" : ctrl.optString("zona", "");
        String texto = mi.optString("nombre", "") + (zona.isEmpty() ? "" : " · zona de riesgo: " + zona)
                + " · toca para reportar";
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(c, CANAL) : new Notification.Builder(c);
        b.setSmallIcon(R.drawable.ic_notificacion)
                .setContentTitle("📻 Toca reportar el control")
                .setContentText(texto)
                .setStyle(new Notification.BigTextStyle().bigText(texto))
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_REMINDER)
                .setContentIntent(pi);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            b.setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL);
        try {
            c.getSystemService(NotificationManager.class).notify(ID_AVISO, b.build());
        } catch (SecurityException ignorado) {}
    }
}
