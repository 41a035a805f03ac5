/*
 * Drives the custody photo screen and the chief's control report under Robolectric against the
 * fake panel. It checks the server request each action sends, the stored custody it leaves behind
 * and the queue left on failure. A finish with a key that is made while offline is queued under
 * the key -71, the custody id negated, as is a control report; the control report later goes out
 * through Entregas.enviarPendientes. The helpers abrir and foto set up the stored custody and
 * permissions and fill one photo slot at a time.
 */
package es.elnolio.rastreo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Registro fotográfico de la custodia (CustodiaActivity) y reporte de control del jefe (ControlActivity). */
public class CustodiaTest extends Base {

    /**
     * Left without its closing brace so tests can append fields: EN_CURSO + "}" is the plain
     * custody, and EN_CURSO + ",\"pide_clave\":true}" adds the key requirement.
     */
    static final String EN_CURSO = "{\"id\":71,\"nombre\":\"C-71\",\"jefe\":true,\"estado\":\"en_curso\","
            + "\"destino\":{\"lat\":19.5,\"lng\":-99.2,\"radio\":150}";

    /**
     * Stores the given custody, grants camera and fine location, and opens the screen with the
     * "modo" extra, which selects start or finish.
     */
    CustodiaActivity abrir(String modo, String custodia) throws Exception {
        vincular();
        Prefs.guardarMiCustodia(app, new JSONObject(custodia));
        permitir(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        return Robolectric.buildActivity(CustodiaActivity.class, new Intent().putExtra("modo", modo)).setup().get();
    }

    /** Foto para el último espacio que todavía no tiene. */
    void foto(Activity c) throws Exception {
        // split with -1 keeps empty pieces, so the length is the number of "Tomar otra vez"
        // buttons plus one: 1 with no photos, 2 after one. Waiting for antes + 1 confirms that one
        // more slot got its photo.
        int antes = pantalla(c).split("Tomar otra vez", -1).length;
        tocar(c, "📷  Tomar foto");
        sacarFoto(c, "custodia.jpg");
        esperar(() -> pantalla(c).split("Tomar otra vez", -1).length == antes + 1);
    }

    @Test
    public void iniciaConLasFotosDeSalida() throws Exception {
        CustodiaActivity c = abrir("iniciar", "{\"id\":71,\"nombre\":\"C-71\",\"jefe\":true,\"estado\":\"programada\","
                + "\"fotos_salida\":[{\"tipo\":\"carga\",\"nombre\":\"📦 Carga\"},{\"tipo\":\"placa\",\"nombre\":\"🚚 Placa\"}]}");
        // Adds an optional third slot before the first attempt, so the slots are carga, placa and
        // the extra one.
        tocar(c, "＋ Agregar foto adicional");
        tocar(c, "▶  INICIAR CUSTODIA");
        assertTrue(pantalla(c).contains("⚠ Falta la foto: 📦 Carga"));
        vista(c, "📷  Tomar foto");
        foto(c);   // la adicional (opcional) no cuenta: la de la placa sí
        foto(c);
        foto(c);
        // The first field is the carga slot's note; it comes back as "nota" on fotos[0].
        campos(c).get(0).setText("Precinto 123");
        // "}}" closes both the custody object and the response object.
        panel.responder("api/app/custodia.php", 200, "{\"ok\":true,\"mi_custodia\":" + EN_CURSO + "}}");
        tocar(c, "▶  INICIAR CUSTODIA");
        tocar(c, "Sí, iniciar");
        esperar(c::isFinishing);
        assertEquals("✅ Custodia iniciada. El equipo ya tiene el destino y el chat.\nToca INICIAR para enviar tu ubicación.",
                ShadowToast.getTextOfLatestToast());
        JSONObject envio = panel.posts("api/app/custodia.php").get(0);
        assertEquals("iniciar", envio.getString("accion"));
        assertEquals(71, envio.getInt("custodia_id"));
        JSONArray fotos = envio.getJSONArray("fotos");
        assertEquals(3, fotos.length());
        assertEquals("carga", fotos.getJSONObject(0).getString("tipo"));
        assertEquals("Precinto 123", fotos.getJSONObject(0).getString("nota"));
        assertTrue(fotos.getJSONObject(2).getString("foto").startsWith("data:image/jpeg;base64,/9j/"));
        // On success the photos travel inline as JPEG data URIs, with no file reference, and the
        // local custodia folder is emptied.
        assertFalse(fotos.getJSONObject(0).has("archivo"));
        assertEquals(0, new File(app.getFilesDir(), "custodia").list().length);
        // The stored custody is replaced by the mi_custodia the server returned.
        assertTrue(Prefs.miCustodia(app).contains("en_curso"));
    }

    @Test
    public void finalizaSoloEnElDestino() throws Exception {
        CustodiaActivity c = abrir("finalizar", EN_CURSO + "}");
        foto(c);
        // 0.1° of latitude away is about 11 km, far outside the 150 m radius, so finishing is
        // refused with the 11070 m message.
        ultimaUbicacion(19.6, -99.2);
        tocar(c, "⏹  FINALIZAR CUSTODIA");
        assertTrue(pantalla(c), pantalla(c).contains("⚠ Estás a 11070 m del destino. Solo se puede finalizar en el destino."));
        // 0.0012° of latitude is roughly 130 m, inside the 150 m radius, so finishing is now
        // allowed.
        ultimaUbicacion(19.5012, -99.2);
        panel.responder("api/app/custodia.php", 200, "{\"ok\":true,\"mi_custodia\":null}");
        tocar(c, "⏹  FINALIZAR CUSTODIA");
        tocar(c, "Sí, finalizar");
        esperar(c::isFinishing);
        assertEquals("✅ Custodia finalizada. ¡Buen trabajo!", ShadowToast.getTextOfLatestToast());
        JSONObject envio = panel.posts("api/app/custodia.php").get(0);
        assertEquals("finalizar", envio.getString("accion"));
        assertEquals(19.5012, envio.getDouble("lat"), 1e-9);
        assertEquals("llegada", envio.getJSONArray("fotos").getJSONObject(0).getString("tipo"));
        // The server answered mi_custodia null, which clears the stored custody to an empty
        // string.
        assertEquals("", Prefs.miCustodia(app));
    }

    @Test
    public void finalizaConClaveYSinSenalQuedaGuardada() throws Exception {
        CustodiaActivity c = abrir("finalizar", EN_CURSO + ",\"pide_clave\":true}");
        foto(c);
        tocar(c, "⏹  FINALIZAR CUSTODIA");
        tocar(c, "Finalizar");
        // The key field is the last one on screen; tapping Finalizar with it empty sets an error
        // instead of sending.
        assertEquals("Escribe la clave", campos(c).get(campos(c).size() - 1).getError().toString());
        campos(c).get(campos(c).size() - 1).setText("7788");
        sinRed();
        tocar(c, "Finalizar");
        esperar(() -> pantalla(c).contains("Guardado sin señal"));
        // Offline, the finish request is kept in the queue under key -71 along with the typed key.
        assertTrue(Cola.get(app).entregaPendiente(-71));
        assertEquals("7788", ((JSONObject) Cola.get(app).siguienteEntrega()[1]).getString("clave"));
        // Con la pantalla ya cerrada (atrás durante el envío) no hay diálogo: el registro queda en la cola.
        tocar(c, "Entendido");
        CustodiaActivity otra = abrir("finalizar", EN_CURSO + ",\"pide_clave\":true}");
        tocar(otra, "⏹  FINALIZAR CUSTODIA");
        campos(otra).get(campos(otra).size() - 1).setText("7788");
        sinRed();
        vista(otra, "Finalizar").performClick();
        otra.onBackPressed();
        // With back pressed during the send, the test waits for the finish button to reappear and
        // then expects no "saved offline" dialog.
        esperar(() -> pantalla(otra).contains("⏹  FINALIZAR CUSTODIA"));
        assertFalse(pantalla(otra).contains("Guardado sin señal"));
    }

    @Test
    public void reportaElControlYLaPantallaMuestraElSiguiente() throws Exception {
        // The next report was due a minute ago, so it is overdue; the server's reply moves it 30
        // minutes ahead, matching "cada 30".
        long paso = System.currentTimeMillis() / 1000 - 60, proximo = paso + 1800;
        vincular();
        Prefs.guardarMiCustodia(app, new JSONObject(EN_CURSO
                + ",\"control\":{\"proximo\":" + paso + ",\"zona\":\"km 40\",\"cada\":30}}"));
        permitir(Manifest.permission.ACCESS_FINE_LOCATION);
        ultimaUbicacion(19.45, -99.15);
        // El recordatorio se quita al abrir la pantalla, aunque no se haya tocado.
        Controles.revisar(app);
        NotificationManager avisos = app.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(avisos).getNotification(5));
        ControlActivity a = Robolectric.buildActivity(ControlActivity.class).setup().get();
        assertNull(shadowOf(avisos).getNotification(5));
        String p = pantalla(a);
        assertTrue(p, p.contains("📻 Reportar control\nC-71\n⏰ Tocaba reportar a las"));
        assertTrue(p.contains("☠️ Zona de riesgo: km 40 · cada 30 min\n📍 Tu ubicación: 19.45000, -99.15000 (±10 m)"));
        // The surrounding spaces are trimmed before sending, as the "nota" assertion shows.
        campos(a).get(0).setText(" Sin novedad ");
        panel.responder("api/app/custodia.php", 200, "{\"ok\":true,\"mi_custodia\":" + EN_CURSO
                + ",\"control\":{\"proximo\":" + proximo + ",\"zona\":null}}}");
        tocar(a, "📻  REPORTAR CONTROL");
        esperar(a::isFinishing);
        assertEquals("✅ Control reportado.", ShadowToast.getTextOfLatestToast());
        JSONObject envio = panel.posts("api/app/custodia.php").get(0);
        assertEquals("control", envio.getString("accion"));
        assertEquals(71, envio.getInt("custodia_id"));
        assertEquals("Sin novedad", envio.getString("nota"));
        assertEquals(19.45, envio.getDouble("lat"), 1e-9);
        // The precision sent is the location's accuracy, shown on screen as ±10 m.
        assertEquals(10, envio.getInt("precision"));
        // A report that was sent successfully leaves no delivery in the queue.
        assertNull(Cola.get(app).siguienteEntrega());

        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main screen shows the new next-report time, converted from seconds to milliseconds
        // and formatted as HH:mm.
        assertTrue(pantalla(m).contains("📻 Próximo reporte de control: "
                + new SimpleDateFormat("HH:mm", Locale.US).format(new Date(proximo * 1000))));

        // Sin señal queda en la cola y sale con los pendientes.
        sinRed();
        ControlActivity b = Robolectric.buildActivity(ControlActivity.class).setup().get();
        tocar(b, "📻  REPORTAR CONTROL");
        esperar(() -> pantalla(b).contains("Guardado sin señal"));
        assertEquals("control", ((JSONObject) Cola.get(app).siguienteEntrega()[1]).getString("accion"));
        conRed();
        Entregas.enviarPendientes(app);
        // The queued control report is the second post to custodia.php, and the queue is empty
        // after it.
        assertEquals(2, panel.posts("api/app/custodia.php").size());
        assertNull(Cola.get(app).siguienteEntrega());
        // Con la pantalla ya cerrada (atrás durante el envío) no hay diálogo.
        tocar(b, "Entendido");
        sinRed();
        // Same closed-screen case as the finish test: back is pressed during the send, so no
        // dialog is expected.
        ControlActivity cerrada = Robolectric.buildActivity(ControlActivity.class).setup().get();
        vista(cerrada, "📻  REPORTAR CONTROL").performClick();
        cerrada.onBackPressed();
        esperar(() -> pantalla(cerrada).contains("📻  REPORTAR CONTROL"));
        assertFalse(pantalla(cerrada).contains("Guardado sin señal"));
    }

    @Test
    public void soloElJefeConLaCustodiaEnCursoReporta() throws Exception {
        // Not the chief (jefe false), so the screen closes at once with an explanatory toast.
        Prefs.guardarMiCustodia(app, new JSONObject("{\"id\":72,\"jefe\":false,\"estado\":\"en_curso\"}"));
        ControlActivity a = Robolectric.buildActivity(ControlActivity.class).setup().get();
        assertTrue(a.isFinishing());
        assertEquals("Solo el jefe de escolta puede reportar el control de una custodia en curso",
                ShadowToast.getTextOfLatestToast());
    }
}
