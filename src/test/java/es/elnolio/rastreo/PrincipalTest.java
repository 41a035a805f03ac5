/*
 * Drives MainActivity, the main screen of a linked phone, under Robolectric, with a fake panel
 * answering api/app/config.php. principal links the phone, sets the config reply, builds the
 * activity and waits up to two repaint cycles for the sync request and the expected texts. Tests
 * then change permissions, GPS, Prefs or Cola and advance the clock two seconds so the screen
 * repaints. After that they check the shown texts, the activities and services started, the toasts
 * and the JSON posted to the panel. siguiente takes the next activity intent the app launched, and
 * control keeps the lifecycle controller for tests that pause and resume the screen.
 */
package es.elnolio.rastreo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** La pantalla principal del celular vinculado. */
public class PrincipalTest extends Base {

    /**
     * Set by principal and kept so a test can drive the lifecycle, as the 404 test does with
     * pause().resume().
     */
    ActivityController<MainActivity> control;

    /**
     * Vinculado, con esa respuesta de config.php: espera a que el panel reciba la sincronización y a que
     * la pantalla, que se repinta cada 2 s, muestre esos textos de la respuesta.
     */
    MainActivity principal(String config, String... textos) {
        vincular();
        panel.responder("api/app/config.php", 200, config);
        control = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity m = control.get();
        // Both conditions must hold at once: exactly one config.php request made, and every given
        // text on screen. With no texts allMatch is true, so only the request count is waited on.
        esperarCiclos(2, () -> panel.cuantos("api/app/config.php") == 1 && Arrays.stream(textos).allMatch(pantalla(m)::contains));
        return m;
    }

    Intent siguiente() {
        // Removes and returns the oldest activity intent not yet taken. So each call returns the
        // next launch in order, and a launch left untaken would be what the following call gets.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void sincronizaAlVolverYSeDesvinculaCon404() throws Exception {
        // The config reports version code 14, named 2.3, while the request sends version=2.2, so
        // the update banner shows. The visit line is derived as pendientes 1 of visitas 2, and
        // cobrado 150 is shown as $150.00.
        MainActivity m = principal("{\"moto\":\"Moto 08\",\"empresa\":\"Norte\",\"intervalo\":12,\"ruta\":\"Centro\","
                + "\"version\":{\"codigo\":14,\"nombre\":\"2.3\",\"url\":\"https://panel.example/app.apk\"},"
                + "\"custodia\":{\"nombre\":\"C-72\",\"rol\":\"escolta\",\"cliente\":\"Telas\"},"
                + "\"destino\":{\"nombre\":\"Farmacia\",\"lat\":19.4,\"lng\":-99.1},"
                + "\"chat\":{\"tipo\":\"custodia\",\"no_leidos\":2,\"ultimo\":5},"
                + "\"cobranza\":{\"activa\":true,\"visitas\":2,\"pendientes\":1,\"cobrado\":150}}",
                "🛡 Moto 08\nNorte\n⬇ Hay una versión nueva (2.3). Toca para descargarla.", "🛡 Custodia C-72\nEscolta · Telas",
                "💬 Chat con el cliente (2)", "📍 Tu destino ahora\nFarmacia", "1 de 2 visita(s) pendiente(s).\nCobrado hoy: $150.00",
                "Ruta: Centro");
        // The sync stores the config's intervalo of 12 in Prefs.
        assertEquals(12, Prefs.intervalo(app));
        // The first request sends the phone id tel-1 and the app version 2.2 in its query string.
        assertTrue(panel.pedidos.get(0)[1].endsWith("config.php?id=tel-1&version=2.2"));
        // Botón de versión nueva y chat de la custodia.
        tocar(m, "⬇ Hay una versión nueva");
        assertEquals("https://panel.example/app.apk", siguiente().getDataString());
        tocar(m, "💬 Chat con el cliente");
        assertEquals(ChatActivity.class.getName(), siguiente().getComponent().getClassName());

        // A point is queued before the 404 so the test can show that unlinking empties the queue
        // and stops RastreoService.
        Cola.get(app).agregarPunto(new JSONObject());
        panel.responder("api/app/config.php", 404, "{}");
        // Pausing and resuming triggers a new sync, which the panel now answers with 404.
        control.pause().resume();
        esperar(() -> pantalla(m).contains("Este celular fue desvinculado por tu supervisor"));
        assertTrue(Cola.get(app).vacia());
        assertEquals(RastreoService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void iniciarPideAvisoYPermisosYDetenerConfirma() {
        // A privacy version of v1 shows the notice as the screen opens. "Ahora no" dismisses it,
        // and INICIAR brings it back. After "Acepto", the missing permissions block the start, so
        // no service is launched.
        MainActivity m = principal("{\"privacidad\":{\"version\":\"v1\",\"url\":\"\"}}", "Antes de empezar");
        tocar(m, "Ahora no");
        tocar(m, "INICIAR");
        tocar(m, "Acepto");
        assertTrue(pantalla(m).contains("Faltan permisos"));
        tocar(m, "Entendido");
        assertNull(shadowOf(app).getNextStartedService());

        // With fine and background location granted and GPS on, INICIAR starts RastreoService and
        // shows the confirmation toast.
        permitir(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        gps(true);
        tocar(m, "INICIAR");
        assertEquals(RastreoService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("Rastreo iniciado. Puedes bloquear el celular.", ShadowToast.getTextOfLatestToast());

        // Marking tracking active and advancing 2 s repaints the button as DETENER. Stopping asks
        // for confirmation first, then sends ACCION_DETENER to RastreoService as a start command.
        Prefs.activo(app, true);
        avanzar(2);
        tocar(m, "DETENER");
        assertTrue(pantalla(m).contains("¿Detener el rastreo?"));
        tocar(m, "Detener");
        assertEquals(RastreoService.ACCION_DETENER, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void filasDePermisosConSuBotonActivar() {
        MainActivity m = principal("{}");
        // With an empty config and no permissions, each row shows a cross, its name, its purpose
        // and an Activar button.
        assertTrue(pantalla(m).contains("✖\nUbicación\nPara saber dónde estás.\nActivar"));
        tocar(m, "Activar");   // la última fila: batería
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, siguiente().getAction());

        // Once location and notifications are granted, GPS is on and the battery exemption is set,
        // the repaint folds the list into one summary line. Tapping that line expands the list
        // again with check marks.
        permitir(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        gps(true);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        avanzar(2);
        assertTrue(pantalla(m).contains("✅ Permisos en orden · toca para ver"));
        assertFalse(pantalla(m).contains("Permisos necesarios"));
        tocar(m, "✅ Permisos en orden");
        assertTrue(pantalla(m).contains("✅ Permisos en orden · toca para ocultar\nPermisos necesarios\n✔\nUbicación"));
    }

    @Test
    public void capaDeGpsApagadoYDeUbicacionFalsa() {
        // With tracking active and GPS off, a warning layer covers the screen, and its button
        // opens the location settings.
        MainActivity m = principal("{}");
        Prefs.activo(app, true);
        avanzar(2);
        assertTrue(pantalla(m).contains("⚠️ GPS apagado"));
        assertTrue(pantalla(m).contains("Activa el GPS\nEl GPS del celular está apagado"));
        tocar(m, "Activar GPS");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, siguiente().getAction());

        // Turning GPS on removes that layer. A fake-location detection stamped with the current
        // time shows a second layer, whose button opens developer options.
        permitir(Manifest.permission.ACCESS_FINE_LOCATION);
        gps(true);
        avanzar(2);
        assertFalse(pantalla(m).contains("Activa el GPS"));
        Prefs.falsaDetectada(app, System.currentTimeMillis());
        avanzar(2);
        assertTrue(pantalla(m).contains("Ubicación falsa detectada"));
        tocar(m, "Abrir opciones de desarrollador");
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, siguiente().getAction());
    }

    @Test
    public void sosManteniendoPresionadoDosSegundos() throws Exception {
        MainActivity m = principal("{}");
        permitir(Manifest.permission.ACCESS_FINE_LOCATION);
        ultimaUbicacion(19.4326, -99.1332);
        View sos = vista(m, "🆘  SOS");
        // First press: held one second and then released. Even two seconds later nothing has been
        // posted to guardar.php.
        sos.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        avanzar(1);
        sos.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        avanzar(2);
        assertEquals(0, panel.cuantos("api/guardar.php"));

        // Second press: held for two seconds without release. It sends an SOS event together with
        // the last known location.
        sos.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        avanzar(2);
        esperar(() -> pantalla(m).contains("🆘 SOS enviado"));
        JSONObject envio = panel.posts("api/guardar.php").get(0);
        assertEquals("tel-1", envio.getString("id"));
        assertEquals("sos", envio.getJSONArray("eventos").getJSONObject(0).getString("evento"));
        assertEquals(19.4326, envio.getJSONArray("puntos").getJSONObject(0).getDouble("lat"), 1e-9);
        // The SOS point goes out in the same post, so nothing is left in the queue.
        assertTrue(Cola.get(app).vacia());
    }

    @Test
    public void novedadDeLaListaOEscrita() throws Exception {
        MainActivity m = principal("{}");
        tocar(m, "📝  Enviar una novedad al supervisor");
        // List item 0 is sent as "novedad:" followed by its label. Item 6 instead opens a text
        // field.
        shadowOf(dialogo()).clickOnItem(0);
        esperar(() -> "✅ Novedad enviada".equals(ShadowToast.getTextOfLatestToast()));
        tocar(m, "📝  Enviar una novedad al supervisor");
        shadowOf(dialogo()).clickOnItem(6);
        // The surrounding spaces are trimmed before sending, as the expected event text shows.
        campos(m).get(0).setText("  Paramos a cargar combustible ");
        tocar(m, "Enviar");
        // Waits for the count to reach two, since the first toast already had the same text.
        esperar(() -> ShadowToast.shownToastCount() == 2 && "✅ Novedad enviada".equals(ShadowToast.getTextOfLatestToast()));
        List<JSONObject> envios = panel.posts("api/guardar.php");
        assertEquals("novedad:Control policial", envios.get(0).getJSONArray("eventos").getJSONObject(0).getString("evento"));
        assertEquals("novedad:Paramos a cargar combustible", envios.get(1).getJSONArray("eventos").getJSONObject(0).getString("evento"));
    }

    @Test
    public void tarjetaDelDestinoNavegaYContacta() throws Exception {
        // The destination includes a waypoint in "paso", a phone number and trip 501, and the card
        // lists the load, client, order and amount to collect.
        MainActivity m = principal("{\"destino\":{\"nombre\":\"Farmacia\",\"lat\":19.4326,\"lng\":-99.1332,"
                + "\"paso\":[[19.43,-99.14]],\"telefono\":\"525512345678\",\"viaje_id\":501,\"prueba\":true,"
                + "\"cliente\":\"Ana\",\"pedido\":\"A-1\",\"valor\":\"350\",\"que_lleva\":\"2 cajas\"},"
                + "\"chat\":{\"tipo\":\"viaje\",\"no_leidos\":0,\"ultimo\":0}}",
                "Farmacia\n📦 2 cajas\n👤 Ana · Pedido #A-1\n💵 Cobrar $350");
        tocar(m, "🧭  Google Maps");
        // Opening navigation shows a reminder toast to press INICIAR.
        assertEquals("Recuerda pulsar INICIAR para que tu supervisor te vea en el mapa", ShadowToast.getTextOfLatestToast());
        Intent maps = siguiente();
        assertEquals("com.google.android.apps.maps", maps.getPackage());
        // The maps link ends with the destination coordinates and then the waypoint from "paso",
        // with its comma URL-encoded as %2C.
        assertTrue(maps.getDataString().endsWith("destination=19.4326,-99.1332&waypoints=19.43%2C-99.14"));
        tocar(m, "🚗  Waze");
        assertEquals("https://waze.com/ul?ll=19.4326,-99.1332&navigate=yes", siguiente().getDataString());
        tocar(m, "📞 Llamar");
        // The dialer URI gets a leading plus sign on the stored number.
        assertEquals("tel:+525512345678", siguiente().getDataString());
        // Cada aviso sale en su propio hilo: se espera el primero para que lleguen en orden.
        esperar(() -> panel.posts("api/app/chat.php").size() == 1);
        tocar(m, "WhatsApp");
        Intent wa = siguiente();
        assertEquals("com.whatsapp", wa.getPackage());
        assertTrue(wa.getDataString().startsWith("https://wa.me/525512345678?text="));
        // Calling and WhatsApp each post a contact notice to chat.php. The first is recorded with
        // medio "llamada", and the stored destination is marked as contactado.
        esperar(() -> panel.posts("api/app/chat.php").size() == 2);
        assertEquals("llamada", panel.posts("api/app/chat.php").get(0).getString("medio"));
        assertTrue(new JSONObject(Prefs.destino(app)).getBoolean("contactado"));
        tocar(m, "💬 Chat");
        assertEquals(ChatActivity.class.getName(), siguiente().getComponent().getClassName());
        tocar(m, "✅  Confirmar entrega");
        assertEquals("entregar", siguiente().getStringExtra("modo"));
    }

    @Test
    public void tarjetaDelJefeSegunSuCustodia() throws Exception {
        // Epoch seconds one hour ahead, so the start time has not been reached and the start
        // button is disabled.
        long enUnaHora = System.currentTimeMillis() / 1000 + 3600;
        MainActivity m = principal("{\"mi_custodia\":{\"id\":71,\"nombre\":\"C-71\",\"jefe\":true,"
                + "\"estado\":\"programada\",\"iniciar_desde\":" + enUnaHora + "}}",
                "⭐ Eres el jefe de escolta de C-71\nPodrás iniciarla desde las");
        assertFalse(vista(m, "▶  INICIAR CUSTODIA").isEnabled());

        // With iniciar_desde set to null the button becomes enabled, and it opens the next screen
        // with modo "iniciar".
        Prefs.guardarMiCustodia(app, new JSONObject("{\"id\":71,\"nombre\":\"C-71\",\"jefe\":true,\"estado\":\"programada\",\"iniciar_desde\":null}"));
        avanzar(2);
        tocar(m, "▶  INICIAR CUSTODIA");
        assertEquals("iniciar", siguiente().getStringExtra("modo"));

        // A checkpoint that fell due 60 seconds ago triggers the report reminder. FINALIZAR stays
        // hidden while the phone is away from the 150 m destination.
        long paso = System.currentTimeMillis() / 1000 - 60;
        Prefs.guardarMiCustodia(app, new JSONObject("{\"id\":71,\"nombre\":\"C-71\",\"jefe\":true,\"estado\":\"en_curso\","
                + "\"destino\":{\"lat\":19.5,\"lng\":-99.2,\"radio\":150},\"control\":{\"proximo\":" + paso + ",\"zona\":null}}"));
        avanzar(2);
        assertTrue(pantalla(m).contains("⏰ ¡Toca reportar el control!"));
        assertFalse(pantalla(m).contains("FINALIZAR CUSTODIA"));
        tocar(m, "📻  REPORTAR CONTROL");
        assertEquals(ControlActivity.class.getName(), siguiente().getComponent().getClassName());
        // En el destino aparece FINALIZAR.
        permitir(Manifest.permission.ACCESS_FINE_LOCATION);
        // 0.0001 degrees of latitude is about 11 m, well inside the 150 m radius, so FINALIZAR
        // appears.
        ultimaUbicacion(19.5001, -99.2);
        avanzar(2);
        tocar(m, "⏹  FINALIZAR CUSTODIA");
        assertEquals("finalizar", siguiente().getStringExtra("modo"));
        // Con el registro en la cola, el botón se oculta hasta que se envíe.
        Cola.get(app).agregarEntrega(-71, new JSONObject());
        avanzar(2);
        assertTrue(pantalla(m).contains("⏳ Registro fotográfico guardado sin señal"));
        assertFalse(pantalla(m).contains("FINALIZAR CUSTODIA"));
    }
}
