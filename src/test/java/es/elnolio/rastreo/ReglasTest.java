/*
 * Tests the rules beneath the screens by calling static methods directly. It covers how Api turns
 * a panel reply into success or an error message, and how Entregas sends queued items and decides
 * to keep, drop or complete each one. It also covers the arrival check in Llegadas, the
 * fake-location signals in Antifalsa, and the privacy and interval settings in Prefs. Each test
 * then inspects the fake panel's requests, Cola, Prefs or posted notifications.
 */
package es.elnolio.rastreo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;

/** Reglas de las que dependen los trabajos: respuestas, envío de pendientes, llegadas, señales y ajustes. */
public class ReglasTest extends Base {

    @Test
    public void respuestaDelPanel() throws Exception {
        vincular();
        panel.responder("api/app/config.php", 200, "{\"moto\":\"M\"}");
        // A 200 reply with JSON is ok and is parsed into r.json.
        Api.Respuesta r = Api.get(panel.url + "api/app/config.php?id=x");
        assertTrue(r.ok());
        assertEquals("M", r.json.getString("moto"));
        panel.responder("api/app/config.php", 422, "{\"error\":\"Código vencido\"}");
        // On a 422 reply, error() returns the "error" field of the body.
        assertEquals("Código vencido", Api.get(panel.url + "api/app/config.php").error());
        // A 502 reply with an HTML body has no JSON, so error() falls back to a generic message
        // that includes the status.
        panel.responder("api/app/config.php", 502, "<html>caído</html>");
        r = Api.get(panel.url + "api/app/config.php");
        assertFalse(r.ok());
        assertNull(r.json);
        assertEquals("Error del servidor (502)", r.error());
        // With no network the reply is marked sinConexion and carries its own message.
        sinRed();
        r = Api.get(Prefs.servidor(app) + "api/app/config.php");
        assertTrue(r.sinConexion());
        assertEquals("Sin conexión a internet", r.error());
    }

    /**
     * Queues the data under id 501 and then sends that queued item, so every call adds one more
     * entry before it sends.
     */
    Entregas.Resultado enviar(JSONObject datos) {
        return Entregas.enviar(app, Cola.get(app).agregarEntrega(501, datos), datos);
    }

    @Test
    public void envioDeUnaEntregaPendienteODefinitivo() throws Exception {
        vincular();
        JSONObject d = new JSONObject().put("viaje_id", 501).put("accion", "entregar");
        // Replies of 500, 429, or 403 without a flag all count as temporary: each entry stays
        // pending, three requests are made, and 501 is still queued.
        for (int codigo : new int[]{500, 429, 403}) {
            panel.responder("api/app/entrega.php", codigo, "{}");
            assertTrue(enviar(d).pendiente);
        }
        assertEquals(3, panel.cuantos("api/app/entrega.php"));
        assertTrue(Cola.get(app).entregaPendiente(501));
        // Empties the queue so the following cases do not start with those three entries.
        Cola.get(app).vaciar();

        // A 422 reply with codigo_errado is a final failure: not pending, it carries the server's
        // message and removes the entry.
        panel.responder("api/app/entrega.php", 422, "{\"error\":\"Código incorrecto\",\"codigo_errado\":true}");
        Entregas.Resultado r = enviar(d);
        assertTrue(!r.ok && !r.pendiente && r.codigoErrado && !r.bloqueada);
        assertEquals("Código incorrecto", r.mensaje);
        assertFalse(Cola.get(app).entregaPendiente(501));

        panel.responder("api/app/entrega.php", 409, "{\"error\":\"Bloqueada\",\"bloqueado\":true}");
        assertTrue(enviar(d).bloqueada);

        // A stored destination with the same viaje_id is cleared after a success. A null
        // "siguiente" becomes an empty string.
        Prefs.guardarDestino(app, new JSONObject().put("viaje_id", 501));
        panel.responder("api/app/entrega.php", 200, "{\"lejos\":true,\"siguiente\":null,\"destino\":null}");
        r = enviar(d);
        assertTrue(r.ok && r.lejos);
        assertEquals("", r.siguiente);
        assertEquals("", Prefs.destino(app));
    }

    @Test
    public void envioDeCobroYDeCustodia() throws Exception {
        vincular();
        // An entry with "cobro" goes to cobranza.php. A 403 reply alone keeps it pending, while a
        // 403 with "rechazado" ends it with the message.
        JSONObject cobro = new JSONObject().put("visita_id", 31).put("cobro", 0);
        panel.responder("api/app/cobranza.php", 403, "{\"error\":\"Espera\"}");
        assertTrue(enviar(cobro).pendiente);
        panel.responder("api/app/cobranza.php", 403, "{\"error\":\"Ya registrada\",\"rechazado\":true}");
        Entregas.Resultado r = enviar(cobro);
        assertTrue(!r.ok && !r.pendiente);
        assertEquals("Ya registrada", r.mensaje);
        // On 200 the "recibo" text becomes the result message and "siguiente" the next stop.
        panel.responder("api/app/cobranza.php", 200, "{\"recibo\":\"Recibo R-1\",\"siguiente\":\"Taller\"}");
        r = enviar(cobro);
        assertEquals("Recibo R-1", r.mensaje);
        assertEquals("Taller", r.siguiente);
        // Solo queda el que quedó pendiente.
        assertEquals(1, Cola.get(app).contarCobros());
        Cola.get(app).vaciar();

        // A three-byte file stands for the photo. On send the file path is replaced by a JPEG data
        // URL of those bytes, "archivo" is removed and the file is deleted.
        File foto = new File(app.getFilesDir(), "71-carga.jpg");
        try (FileOutputStream out = new FileOutputStream(foto)) { out.write(new byte[]{1, 2, 3}); }
        JSONObject custodia = new JSONObject().put("custodia_id", 71).put("accion", "iniciar")
                .put("fotos", new org.json.JSONArray().put(new JSONObject().put("tipo", "carga").put("archivo", foto.getPath())));
        panel.responder("api/app/custodia.php", 200, "{\"mi_custodia\":{\"id\":71,\"estado\":\"en_curso\"}}");
        assertTrue(enviar(custodia).ok);
        JSONObject enviada = panel.posts("api/app/custodia.php").get(0).getJSONArray("fotos").getJSONObject(0);
        assertEquals("data:image/jpeg;base64,AQID", enviada.getString("foto"));
        assertFalse(enviada.has("archivo"));
        assertFalse(foto.exists());
        assertTrue(Prefs.miCustodia(app).contains("en_curso"));
        // Sin las fotos en el celular no se puede enviar nunca: sale de la cola con aviso.
        r = enviar(custodia);
        assertTrue(!r.ok && !r.pendiente && r.mensaje.startsWith("Las fotos ya no están"));
        assertNull(Cola.get(app).siguienteEntrega());
    }

    @Test
    public void pendientesSalenEnOrdenYParanEnElPrimeroQueNoPuede() throws Exception {
        vincular();
        Cola c = Cola.get(app);
        // Four entries queued in order: a custody control, a cobro, then entregas 501 and 502.
        c.agregarEntrega(0, new JSONObject().put("custodia_id", 71).put("accion", "control").put("nombre", "C-71"));
        c.agregarEntrega(0, new JSONObject().put("cobro", 10).put("nombre", "Abarrotes"));
        c.agregarEntrega(501, new JSONObject().put("viaje_id", 501).put("nombre", "Farmacia"));
        c.agregarEntrega(502, new JSONObject().put("viaje_id", 502));
        panel.responder("api/app/custodia.php", 200, "{}");
        panel.responder("api/app/cobranza.php", 403, "{\"error\":\"Ya se registró.\",\"rechazado\":true}");
        panel.responder("api/app/entrega.php", 503, "{}");
        // In one run the control is sent and the cobro is rejected and dropped, with a notice
        // naming the place. The 503 on 501 leaves it queued after a single request, and 502 is not
        // tried at all.
        Entregas.enviarPendientes(app);
        assertEquals(1, panel.cuantos("api/app/entrega.php"));
        assertEquals(0, c.contarCobros());
        assertTrue(c.entregaPendiente(501) && c.entregaPendiente(502));
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(Avisos.ID_AVISO);
        assertEquals("⚠️ Visita de cobranza no registrada", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Abarrotes: Ya se registró. Abre Cobranza para registrarla otra vez.", n.extras.getString(Notification.EXTRA_TEXT));

        // A 410 reply drops both entregas. The last notice is for 502, which has no nombre, so it
        // uses the generic wording.
        panel.responder("api/app/entrega.php", 410, "{\"error\":\"Cancelada.\"}");
        Entregas.enviarPendientes(app);
        assertNull(c.siguienteEntrega());
        n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(Avisos.ID_AVISO);
        assertEquals("La entrega de tu pedido no se registró: Cancelada. Abre la app para intentarlo otra vez.",
                n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void llegadaPideRadioConHolguraYQuietud() throws Exception {
        // Destination at 0,0 with a 100 m radius for trip 9. quietoDesde is a static field read
        // and written through reflection to check and move the stillness timer.
        Prefs.guardarDestino(app, new JSONObject("{\"tipo\":\"entrega\",\"abrir_al_llegar\":true,\"prueba\":true,"
                + "\"viaje_id\":9,\"lat\":0,\"lng\":0,\"radio\":100}"));
        Field desde = Llegadas.class.getDeclaredField("quietoDesde");
        desde.setAccessible(true);
        // A 140 m con precisión de 80 m: la holgura es de 50 m como máximo, así que cuenta como dentro.
        Location cerca = fix(0.00126, 0);
        cerca.setAccuracy(80);
        Llegadas.revisar(app, cerca);
        // Inside the radius and standing still, the timer starts.
        assertTrue(desde.getLong(null) > 0);
        // En movimiento se reinicia el cronómetro.
        Location rapido = fix(0.00126, 0);
        rapido.setSpeed(5);
        Llegadas.revisar(app, rapido);
        assertEquals(0, desde.getLong(null));
        // A 160 m con la misma precisión queda fuera.
        Location lejos = fix(0.00144, 0);
        lejos.setAccuracy(80);
        Llegadas.revisar(app, lejos);
        assertEquals(0, desde.getLong(null));
        // Two more in-range fixes are not enough on their own, because the timer has only just
        // restarted.
        Llegadas.revisar(app, cerca);
        Llegadas.revisar(app, cerca);
        assertEquals("", Prefs.llegadaAvisada(app));
        // Moving the start back 15000 ms stands for 15 s of stillness, so the next fix records the
        // arrival as "e9".
        desde.setLong(null, desde.getLong(null) - 15_000);
        Llegadas.revisar(app, cerca);
        assertEquals("e9", Prefs.llegadaAvisada(app));
        // Con la entrega ya en la cola no hay llegada que avisar.
        Cola.get(app).agregarEntrega(9, new JSONObject());
        Llegadas.revisar(app, cerca);
        // Once the entry is queued, the timer goes back to zero.
        assertEquals(0, desde.getLong(null));
    }

    @Test
    public void senalesDeUbicacionFalsa() {
        // With nothing set the risk is an empty string. Enabling developer settings and installing
        // the four packages gives a pipe-joined list: "desarrollador" first, then three "app:"
        // entries for the four packages.
        assertEquals("", Antifalsa.riesgo(app));
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        for (String paquete : new String[]{"com.lexa.fakegps", "com.evezzon.fgl", "com.rosteam.gpsemulator", "com.gsmartstudio.fakegps"}) {
            PackageInfo p = new PackageInfo();
            p.packageName = paquete;
            shadowOf(app.getPackageManager()).installPackage(p);
        }
        assertEquals("desarrollador|app:Fake GPS Location|app:GPS Emulator|app:Fake GPS", Antifalsa.riesgo(app));
    }

    @Test
    public void avisoDePrivacidadEIntervalo() {
        // With no stored privacy version there is nothing to accept. Saving v1 requires
        // acceptance, and accepting clears that requirement while leaving the acceptance marked as
        // pending.
        assertFalse(Prefs.faltaAceptar(app));
        Prefs.guardarPrivacidad(app, "v1", "");
        assertTrue(Prefs.faltaAceptar(app));
        Prefs.aceptar(app, "v1");
        assertFalse(Prefs.faltaAceptar(app));
        assertTrue(Prefs.aceptacionPendiente(app));
        // A newer version, v2, requires acceptance again.
        Prefs.guardarPrivacidad(app, "v2", "");
        assertTrue(Prefs.faltaAceptar(app));

        // The default interval is 10, and a stored value of 1 is read back as 3.
        assertEquals(10, Prefs.intervalo(app));
        Prefs.intervalo(app, 1);
        assertEquals(3, Prefs.intervalo(app));
    }
}
