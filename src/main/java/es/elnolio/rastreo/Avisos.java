/*
 * Builds and posts the app's system notifications on two channels: a quiet one for the ongoing
 * tracking notice and a high-importance one for GPS alerts, generic notices and chat messages. On
 * Android 8 and later a notification posted to a channel that was never created is not shown, so
 * crearCanales has to run before any of the posting methods; it also creates the channels of
 * Llegadas and Controles. Each kind of notice has a fixed ID, so posting again replaces the one
 * already shown and cancelling by that ID removes it. Taps open the main activity, the location
 * settings or the chat, each through a PendingIntent with its own request code.
 */
package es.elnolio.rastreo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

/** Canales y notificaciones del sistema. */
public final class Avisos {

    /**
     * Posting again under the same ID replaces the shown notification, so at most one of each kind
     * is visible at a time.
     */
    public static final int ID_RASTREO = 1;
    public static final int ID_GPS = 2;
    public static final int ID_AVISO = 3;
    public static final int ID_CHAT = 4;

    /**
     * Once a channel exists, the system keeps its importance and the user's changes to it, so
     * editing the importance below only affects devices where the channel is created for the first
     * time.
     */
    private static final String CANAL_RASTREO = "rastreo";
    private static final String CANAL_ALERTAS = "alertas";

    private Avisos() {}

    public static void crearCanales(Context c) {
        // Channels exist only from Android 8; on older versions each builder sets its own priority
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = c.getSystemService(NotificationManager.class);

        // Low importance: no sound and no pop-up for a notice that stays up the whole time
        // tracking runs.
        NotificationChannel rastreo = new NotificationChannel(
                CANAL_RASTREO, "Ubicación activa", NotificationManager.IMPORTANCE_LOW);
        rastreo.setDescription("Se muestra mientras la app envía tu ubicación");
        rastreo.setShowBadge(false);

        NotificationChannel alertas = new NotificationChannel(
                CANAL_ALERTAS, "Alertas", NotificationManager.IMPORTANCE_HIGH);
        alertas.setDescription("GPS apagado y otros problemas que impiden el rastreo");
        alertas.enableVibration(true);

        // Creating a channel with an id that already exists leaves a single channel, so this can
        // run on every start.
        nm.createNotificationChannel(rastreo);
        nm.createNotificationChannel(alertas);
        // Canales de otros avisos (llegadas y controles).
        Llegadas.crearCanal(c);
        Controles.crearCanal(c);
    }

    /**
     * The channel argument is only used on Android 8 and later; older builders take no channel.
     */
    private static Notification.Builder builder(Context c, String canal) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(c, canal)
                : new Notification.Builder(c);
    }

    /**
     * Shared by the tracking notice and generic notices. SINGLE_TOP reuses the main activity when
     * it is already on top instead of stacking a new copy, and FLAG_UPDATE_CURRENT keeps one
     * PendingIntent for request code 0.
     */
    private static PendingIntent abrirApp(Context c) {
        Intent i = new Intent(c, MainActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(c, 0, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The title changes with custodiaNombre: with moto "M7" and no custodian it reads "<icon> M7 ·
     * enviando ubicación"; with custodian "Norte" it reads "<other icon> M7 · custodia Norte". The
     * notification is returned, not posted; actualizarRastreo posts it.
     */
    public static Notification rastreo(Context c, String texto) {
        Notification.Builder b = builder(c, CANAL_RASTREO)
                .setSmallIcon(R.drawable.ic_notificacion)
                .setContentTitle((Prefs.custodiaNombre(c).isEmpty() ? "\uD83D\uDCCD " : "\uD83D\uDEE1 ")
                        + Prefs.moto(c)
                        + (Prefs.custodiaNombre(c).isEmpty() ? " · enviando ubicación" : " · custodia " + Prefs.custodiaNombre(c)))
                .setContentText(texto)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setContentIntent(abrirApp(c));
        // Before Android 8 low priority stands in for the channel's low importance.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) b.setPriority(Notification.PRIORITY_LOW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android 12 the system may hold back a foreground service notification for a few
            // seconds; this asks it to show at once.
            b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        return b.build();
    }

    public static void actualizarRastreo(Context c, String texto) {
        // setOnlyAlertOnce keeps these in-place text updates silent.
        c.getSystemService(NotificationManager.class).notify(ID_RASTREO, rastreo(c, texto));
    }

    /** Alerta persistente mientras el GPS esté apagado: no se puede descartar. */
    public static void gpsApagado(Context c) {
        Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 1 keeps this PendingIntent apart from the one that opens the app.
        PendingIntent abrirAjustes = PendingIntent.getActivity(c, 1, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Ongoing and not auto-cancelled, so the user cannot dismiss it; it stays until quitarGps.
        // With setOnlyAlertOnce(false), every repost sounds or vibrates again.
        Notification.Builder b = builder(c, CANAL_ALERTAS)
                .setSmallIcon(R.drawable.ic_notificacion)
                .setContentTitle("⚠️ Activa el GPS")
                .setContentText("El GPS está apagado. Es obligatorio para continuar la ruta. "
                        + "Se avisó al supervisor.")
                .setStyle(new Notification.BigTextStyle().bigText(
                        "El GPS está apagado o la app no tiene permiso de ubicación. "
                        + "Es obligatorio para continuar la ruta. Se avisó al supervisor. "
                        + "Toca aquí para activarlo."))
                .setOngoing(true)
                .setAutoCancel(false)
                .setOnlyAlertOnce(false)
                .setContentIntent(abrirAjustes)
                .setCategory(Notification.CATEGORY_ALARM);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Without channels, maximum priority plus default sound, vibration and lights gives
            // the alert its urgency.
            b.setPriority(Notification.PRIORITY_MAX).setDefaults(Notification.DEFAULT_ALL);
        }
        c.getSystemService(NotificationManager.class).notify(ID_GPS, b.build());
    }

    public static void quitarGps(Context c) {
        // Cancelling an ID that is not showing does nothing.
        c.getSystemService(NotificationManager.class).cancel(ID_GPS);
    }

    /** Aviso genérico en el canal de alertas. Abre la app al tocarlo. */
    public static void aviso(Context c, String titulo, String texto) {
        // Every generic notice shares ID_AVISO, so a new one replaces an earlier notice the user
        // has not opened.
        Notification.Builder b = builder(c, CANAL_ALERTAS)
                .setSmallIcon(R.drawable.ic_notificacion)
                .setContentTitle(titulo)
                .setContentText(texto)
                .setStyle(new Notification.BigTextStyle().bigText(texto))
                .setAutoCancel(true)
                .setContentIntent(abrirApp(c));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) b.setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL);
        c.getSystemService(NotificationManager.class).notify(ID_AVISO, b.build());
    }

    /** Aviso de mensaje de chat. Abre el chat al tocarlo. */
    public static void chat(Context c, String titulo, String texto) {
        Intent i = new Intent(c, ChatActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 4 gives the chat PendingIntent its own slot, apart from codes 0 and 1.
        PendingIntent abrir = PendingIntent.getActivity(c, 4, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b = builder(c, CANAL_ALERTAS)
                .setSmallIcon(R.drawable.ic_notificacion)
                .setContentTitle(titulo)
                .setContentText(texto)
                .setAutoCancel(true)
                .setContentIntent(abrir);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) b.setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL);
        c.getSystemService(NotificationManager.class).notify(ID_CHAT, b.build());
    }

    /** Quita el aviso de mensaje, al abrir el chat. */
    public static void quitarChat(Context c) {
        c.getSystemService(NotificationManager.class).cancel(ID_CHAT);
    }
}
