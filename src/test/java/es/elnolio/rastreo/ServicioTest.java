/*
 * Runs the background tracking service against the fake panel and checks its queue and its
 * notifications. It also checks how it handles each panel response, GPS loss, mocked locations,
 * arrival at a destination and checkpoint reminders. Each test links the phone, starts the service
 * with `arrancar`, then feeds GPS fixes through the location manager shadow. It sets canned panel
 * responses and waits on the queue (`Cola`), stored preferences (`Prefs`) or notification text.
 * The `@After` hook destroys the service so its worker thread cannot leak into the next test.
 */
package es.elnolio.rastreo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

/** El rastreo en segundo plano (RastreoService) con la cola, las llegadas y los controles. */
public class ServicioTest extends Base {

    /**
     * Controller for the running service; null until `arrancar` runs, which is what
     * `pararServicio` checks.
     */
    ServiceController<RastreoService> servicio;

    /** Con el celular ya vinculado. */
    void arrancar() {
        // Permission and an enabled GPS must be in place before the service is created, or it
        // would start without a location listener.
        permitir(Manifest.permission.ACCESS_FINE_LOCATION);
        gps(true);
        servicio = Robolectric.buildService(RastreoService.class).create().startCommand(0, 1);
        // Hasta que termina el primer ciclo, que ya escucha el GPS: ese ciclo envía lo que haya en la cola,
        // así que una ubicación simulada antes podría salir en él y no quedar en la cola.
        esperar(() -> texto(Avisos.ID_RASTREO) != null && !texto(Avisos.ID_RASTREO).endsWith("Iniciando…"));
    }

    @After
    public void pararServicio() {
        // Un servicio vivo seguiría con su hilo en las pruebas siguientes.
        if (servicio != null) servicio.destroy();
    }

    /**
     * Delivers the fix through the shadow location manager, so it reaches whatever listener the
     * service has registered at that moment.
     */
    void ubicar(Location l) {
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
    }

    ShadowNotificationManager avisos() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    /**
     * Joins title and body as "title | text" so assertions can match both at once; null means no
     * notification with that id is posted.
     */
    String texto(int id) {
        Notification n = avisos().getNotification(id);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE) + " | " + n.extras.getString(Notification.EXTRA_TEXT);
    }

    /**
     * Flattens the event names of every posted batch in posting order, so tests can check both
     * presence and relative order; every batch must carry an "eventos" array.
     */
    static List<String> eventos(List<JSONObject> lotes) {
        List<String> l = new java.util.ArrayList<>();
        for (JSONObject lote : lotes) {
            JSONArray ev = lote.optJSONArray("eventos");
            for (int i = 0; i < ev.length(); i++) l.add(ev.optJSONObject(i).optString("evento"));
        }
        return l;
    }

    @Test
    public void sinRedGuardaPuntosYElSosYLuegoLosEnviaEnOrden() throws Exception {
        vincular();
        arrancar();
        // Without network, each fix stays queued instead of being sent.
        sinRed();
        ubicar(fix(19.4326, -99.1332));
        ubicar(fix(19.4336, -99.1332));
        ubicar(fix(19.4346, -99.1332));
        // Three distinct fixes a few hundred metres apart must produce three queued points.
        esperar(() -> Cola.get(app).contarPuntos() == 3);
        esperarCiclos(10, () -> String.valueOf(texto(Avisos.ID_RASTREO)).contains("Sin internet · 3 ubicaciones guardadas"));

        // La pantalla cuenta lo pendiente, y un SOS sin señal va a la misma cola.
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(pantalla(m).contains("Por enviar: 3"));
        android.widget.Button sos = vista(m, "🆘  SOS");
        // Only ACTION_DOWN is sent, so the SOS button stays pressed while time advances.
        sos.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        avanzar(2);
        esperar(() -> pantalla(m).contains("El SOS se enviará apenas"));

        conRed();
        // One successful response also carries route, alert flag, a new 20 s interval,
        // destination, custody and one unread chat message, so this single batch exercises all of
        // the response handling.
        panel.responder("api/guardar.php", 200, "{\"ok\":true,\"ruta\":\"Centro\",\"en_alerta\":true,\"intervalo\":20,"
                + "\"destino\":{\"nombre\":\"Farmacia\",\"lat\":19.5,\"lng\":-99.1},"
                + "\"mi_custodia\":{\"id\":71,\"jefe\":true,\"estado\":\"programada\"},"
                + "\"chat\":{\"tipo\":\"viaje\",\"no_leidos\":1,\"ultimo\":9}}");
        // The queue empties only after the 200; interval 20 confirms the response body was
        // applied.
        esperarCiclos(10, () -> Cola.get(app).vacia() && Prefs.intervalo(app) == 20);
        List<JSONObject> lotes = panel.posts("api/guardar.php");
        JSONArray puntos = lotes.get(0).getJSONArray("puntos");
        // All three offline fixes go out in one batch, oldest first: index 0 is 19.4326 and index
        // 2 is 19.4346.
        assertEquals(3, puntos.length());
        assertEquals(19.4326, puntos.getJSONObject(0).getDouble("lat"), 1e-9);
        assertEquals(19.4346, puntos.getJSONObject(2).getDouble("lat"), 1e-9);
        assertTrue(eventos(lotes).contains("sos"));
        assertEquals("Centro", Prefs.ruta(app));
        assertTrue(Prefs.enAlerta(app));
        assertTrue(Prefs.destino(app).contains("Farmacia"));
        assertTrue(Prefs.miCustodia(app).contains("programada"));
        assertEquals("💬 El cliente te escribió | Toca para leer y responder.", texto(Avisos.ID_CHAT));
        // El nuevo intervalo reabre la escucha del GPS.
        esperar(() -> shadowOf(app.getSystemService(LocationManager.class))
                .getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis() == 20_000);
        esperar(() -> String.valueOf(texto(Avisos.ID_RASTREO)).contains("Enviando · último envío"));
    }

    @Test
    public void detenerEncolaElEventoYLoEnviaAntesDeCerrar() throws Exception {
        vincular();
        arrancar();
        // The stop request arrives as a start intent; Robolectric does not deliver it, so the next
        // line hands it to the controller with start id 2.
        RastreoService.pedirDetener(app);
        servicio.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        esperar(() -> eventos(panel.posts("api/guardar.php")).contains("detenido"));
        esperar(() -> shadowOf(servicio.get()).isStoppedBySelf());
        assertFalse(Prefs.activo(app));
    }

    @Test
    public void respuestasDelPanelAlLote() throws Exception {
        vincular();
        arrancar();
        ubicar(fix(19.4326, -99.1332));
        esperar(() -> Cola.get(app).contarPuntos() == 1);
        // 403: el lote se queda y se guarda el error.
        panel.responder("api/guardar.php", 403, "{\"error\":\"Moto suspendida\"}");
        esperarCiclos(10, () -> "Moto suspendida".equals(Prefs.error(app)));
        assertEquals(1, Cola.get(app).contarPuntos());
        // 500: también se queda.
        panel.responder("api/guardar.php", 500, "");
        esperarCiclos(10, () -> "Error del servidor (500)".equals(Prefs.error(app)));
        assertEquals(1, Cola.get(app).contarPuntos());
        // Otro 4xx: reintentar no arregla nada, el lote se descarta.
        panel.responder("api/guardar.php", 422, "{}");
        esperarCiclos(10, () -> Cola.get(app).contarPuntos() == 0);
        assertTrue(Prefs.vinculado(app));
        // 404: el panel ya no reconoce el celular.
        ubicar(fix(19.4426, -99.1332));
        panel.responder("api/guardar.php", 404, "{}");
        esperarCiclos(10, () -> shadowOf(servicio.get()).isStoppedBySelf());
        assertFalse(Prefs.vinculado(app));
        assertTrue(Prefs.desvinculado(app));
        assertFalse(Prefs.activo(app));
        assertTrue(Cola.get(app).vacia());
        assertTrue(texto(Avisos.ID_AVISO).startsWith("Este celular ya no está vinculado"));
    }

    @Test
    public void gpsApagadoYUbicacionFalsa() throws Exception {
        // Installs a package the app is expected to report as a risk app, checked later as a
        // "riesgo:app:" event.
        PackageInfo falsa = new PackageInfo();
        falsa.packageName = "com.lexa.fakegps";
        shadowOf(app.getPackageManager()).installPackage(falsa);
        vincular();
        arrancar();
        gps(false);
        esperar(() -> texto(Avisos.ID_GPS) != null);
        assertTrue(Prefs.gpsAvisadoApagado(app));
        gps(true);
        esperar(() -> texto(Avisos.ID_GPS) == null);

        Location simulada = fix(19.4326, -99.1332);
        // Marked as mock so the service flags it and sends the point with "simulada" true.
        simulada.setMock(true);
        // La escucha del GPS se reabre al encenderlo: se insiste hasta que la ubicación entra.
        esperar(() -> { ubicar(simulada); return Cola.get(app).contarPuntos() == 1; });
        assertTrue(Prefs.falsaDetectada(app) > 0);

        esperarCiclos(10, () -> Cola.get(app).vacia());
        List<JSONObject> lotes = panel.posts("api/guardar.php");
        assertTrue(lotes.get(lotes.size() - 1).getJSONArray("puntos").getJSONObject(0).getBoolean("simulada"));
        List<String> ev = eventos(lotes);
        assertTrue(ev.contains("riesgo:app:Fake GPS Location"));
        // Fails if either event is missing; "gps_apagado" must come before "gps_activo".
        assertTrue(ev.indexOf("gps_apagado") >= 0 && ev.indexOf("gps_apagado") < ev.indexOf("gps_activo"));
    }

    @Test
    public void llegadaAlDestinoAvisaTrasQuedarseQuieto() throws Exception {
        vincular();
        Prefs.guardarDestino(app, new JSONObject("{\"tipo\":\"entrega\",\"abrir_al_llegar\":true,\"prueba\":true,"
                + "\"viaje_id\":501,\"lat\":19.4326,\"lng\":-99.1332,\"radio\":100,\"cliente\":\"Ana\"}"));
        arrancar();
        ubicar(fix(19.4327, -99.1332));
        esperar(() -> Cola.get(app).contarPuntos() == 1);
        assertNull(texto(6));
        // 15 s quieto dentro del radio (el cronómetro se adelanta en lugar de esperar).
        Field desde = Llegadas.class.getDeclaredField("quietoDesde");
        desde.setAccessible(true);
        desde.setLong(null, desde.getLong(null) - 15_000);
        ubicar(fix(19.4327, -99.1333));
        esperar(() -> texto(6) != null);
        assertTrue(texto(6).startsWith("📍 Llegaste a la entrega de Ana | "));
        assertEquals(EntregaActivity.class.getName(), shadowOf(avisos().getNotification(6).contentIntent)
                .getSavedIntent().getComponent().getClassName());
        // The stored marker "e501" is built from the trip id and keeps the same arrival from being
        // announced twice.
        assertEquals("e501", Prefs.llegadaAvisada(app));
    }

    @Test
    public void recordatorioDeControlUnoPorHora() throws Exception {
        vincular();
        // A checkpoint due time, in seconds, one minute in the past, so the first fix finds it
        // overdue.
        long vencido = System.currentTimeMillis() / 1000 - 60;
        Prefs.guardarMiCustodia(app, new JSONObject("{\"id\":71,\"nombre\":\"C-71\",\"jefe\":true,\"estado\":\"en_curso\","
                + "\"control\":{\"proximo\":" + vencido + ",\"zona\":\"km 40\",\"cada\":30}}"));
        arrancar();
        ubicar(fix(19.4326, -99.1332));
        esperar(() -> texto(5) != null);
        assertEquals("📻 Toca reportar el control | C-71 · zona de riesgo: km 40 · toca para reportar", texto(5));
        assertEquals(ControlActivity.class.getName(), shadowOf(avisos().getNotification(5).contentIntent)
                .getSavedIntent().getComponent().getClassName());
        // Cancelling the notification and sending another fix shows it is not reposted; the stored
        // due time equals `vencido`, which marks this checkpoint as already announced.
        app.getSystemService(NotificationManager.class).cancel(5);
        ubicar(fix(19.4426, -99.1332));
        esperar(() -> Cola.get(app).contarPuntos() == 2);
        assertNull(texto(5));
        assertEquals(vencido, Prefs.controlAvisado(app));
    }
}
