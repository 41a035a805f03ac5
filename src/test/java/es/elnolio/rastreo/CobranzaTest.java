package es.elnolio.rastreo;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Las visitas de cobranza de hoy (CobranzaActivity). */
public class CobranzaTest extends Base {

    static String visitas(String estadoTaller, double cobrado, int pendientes) {
        return "{\"visitas\":[{\"id\":31,\"nombre\":\"Abarrotes Lupita\",\"direccion\":\"Av. Juárez 120\",\"cuota\":150,"
                + "\"estado\":\"pendiente\"},{\"id\":32,\"nombre\":\"Taller Hernández\",\"cuota\":400,\"estado\":\""
                + estadoTaller + "\",\"cobrado\":" + cobrado + "}],\"pendientes\":" + pendientes + ",\"cobrado\":" + cobrado + "}";
    }

    @Test
    public void registraUnaVisitaYMuestraElRecibo() throws Exception {
        vincular();
        panel.responder("GET api/app/cobranza.php", 200, visitas("pendiente", 0, 2));
        CobranzaActivity c = Robolectric.buildActivity(CobranzaActivity.class).setup().get();
        esperar(() -> pantalla(c).contains("👤 Taller Hernández"));
        assertTrue(pantalla(c).contains("2 de 2 visita(s) pendiente(s).\nCobrado hoy: $0.00"));
        assertTrue(pantalla(c).contains("👤 Abarrotes Lupita\n📍 Av. Juárez 120\nCuota: $150.00"));
        assertTrue(Prefs.cobranzaDatos(app).contains("Taller Hernández"));

        tocar(c, "💵  Registrar visita");
        assertTrue(pantalla(c).contains("⚠ Escribe el monto cobrado (0 si el cliente no pagó)."));
        assertEquals(0, panel.posts("api/app/cobranza.php").size());

        campos(c).get(2).setText("150");
        campos(c).get(3).setText("Pagó en efectivo");
        panel.responder("POST api/app/cobranza.php", 200, "{\"ok\":true,\"recibo\":\"Recibo R-0001 · Taller Hernández · $150.00\","
                + "\"lejos\":true,\"siguiente\":\"Abarrotes Lupita\"}");
        panel.responder("GET api/app/cobranza.php", 200, visitas("visitada", 150, 1));
        tocar(c, "💵  Registrar visita");
        esperar(() -> pantalla(c).contains("✅ Visitada · cobrado $150.00"));
        assertTrue(pantalla(c).contains("1 de 2 visita(s) pendiente(s).\nCobrado hoy: $150.00"));
        assertTrue(pantalla(c).contains("✅ Visita registrada\nRecibo R-0001 · Taller Hernández · $150.00\n\n"
                + "⚠ Estabas lejos del cliente: se avisó al supervisor.\n\nSiguiente: Abarrotes Lupita"));
        JSONObject envio = panel.posts("api/app/cobranza.php").get(0);
        assertEquals(32, envio.getInt("visita_id"));
        assertEquals(150.0, envio.getDouble("cobro"), 0);
        assertEquals("Pagó en efectivo", envio.getString("nota"));
        assertEquals(0, Cola.get(app).contarCobros());

        // Un rechazo definitivo también recarga la lista.
        campos(c).get(0).setText("150");
        panel.responder("POST api/app/cobranza.php", 403, "{\"rechazado\":true,\"error\":\"Esa visita ya se registró\"}");
        panel.responder("GET api/app/cobranza.php", 200, visitas("visitada", 150, 0).replace("\"pendiente\"", "\"visitada\""));
        tocar(c, "💵  Registrar visita");
        esperar(() -> pantalla(c).contains("0 de 2 visita(s) pendiente(s)."));
        assertTrue(pantalla(c).contains("⚠ Esa visita ya se registró"));
        assertTrue(campos(c).isEmpty());
    }

    @Test
    public void sinSenalMuestraLoGuardadoYLaVisitaQuedaEnLaCola() throws Exception {
        vincular();
        sinRed();
        // Sin nada guardado no dice que no hay visitas, sino que no se pudieron cargar.
        CobranzaActivity vacia = Robolectric.buildActivity(CobranzaActivity.class).setup().get();
        esperar(() -> pantalla(vacia).contains("📵 Sin internet."));
        assertTrue(pantalla(vacia).contains("No se pudieron cargar tus visitas. Vuelve a intentarlo cuando tengas señal."));
        assertFalse(pantalla(vacia).contains("No tienes visitas"));
        Prefs.guardarCobranzaDatos(app, visitas("pendiente", 0, 2));
        Prefs.guardarCobranza(app, new JSONObject("{\"activa\":true,\"visitas\":2,\"pendientes\":2,\"cobrado\":0}"));
        CobranzaActivity c = Robolectric.buildActivity(CobranzaActivity.class).setup().get();
        esperar(() -> pantalla(c).contains("📵 Sin internet: se muestran las visitas guardadas."));
        campos(c).get(2).setText("0");
        tocar(c, "💵  Registrar visita");
        esperar(() -> pantalla(c).contains("Guardada sin señal"));
        assertEquals(1, Cola.get(app).contarCobros());
        // Al volver a abrir, la visita guardada ya no tiene campos ni botón.
        CobranzaActivity otra = Robolectric.buildActivity(CobranzaActivity.class).setup().get();
        esperar(() -> pantalla(otra).contains("📵 Sin internet: se muestran las visitas guardadas."));
        assertTrue(pantalla(otra).contains("👤 Taller Hernández\nCuota: $400.00\n"
                + "⏳ Visita guardada sin señal: se enviará sola al recuperar internet.\nVolver"));
        assertEquals(2, campos(otra).size());
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(pantalla(m).contains("2 de 2 visita(s) pendiente(s).\nCobrado hoy: $0.00\n"
                + "⏳ 1 registro(s) guardado(s) sin señal: se enviarán solos."));
        // Con señal sale con los demás pendientes.
        conRed();
        Entregas.enviarPendientes(app);
        assertEquals(0.0, panel.posts("api/app/cobranza.php").get(0).getDouble("cobro"), 0);
        assertEquals(0, Cola.get(app).contarCobros());
        // Con la pantalla ya cerrada (atrás durante el envío) no hay diálogo.
        tocar(c, "Entendido");
        campos(otra).get(0).setText("150");
        vista(otra, "💵  Registrar visita").performClick();
        otra.onBackPressed();
        esperar(() -> panel.posts("api/app/cobranza.php").size() == 2 && !pantalla(otra).contains("Enviando…"));
        assertFalse(pantalla(otra).contains("✅ Visita registrada"));
    }
}
