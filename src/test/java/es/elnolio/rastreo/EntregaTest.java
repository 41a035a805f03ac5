/*
 * Exercises EntregaActivity in its two modes, "entregar" and "no_entregar", against the fake
 * panel's api/app/entrega.php endpoint. Each test opens the screen through abrir, fills the text
 * fields, taps buttons by their visible text and checks four things: the on-screen warnings, the
 * final toast, the JSON posted to the panel, and what is left in Prefs and Cola. The firma and
 * trazar helpers find the signature pad and draw one stroke on it, so that a confirmation can
 * carry a signature.
 */
package es.elnolio.rastreo;

import static org.junit.Assert.*;

import android.Manifest;
import android.content.Intent;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Confirmar una entrega o avisar que no se pudo (EntregaActivity), con la firma de quien recibe. */
public class EntregaTest extends Base {

    /**
     * Prepares the screen so it is ready to submit. The destination JSON is saved and camera
     * permission granted before the activity is built with the mode as its "modo" extra. The
     * method returns only after the photo button's text changes to "take another photo", which is
     * the sign that the photo was taken.
     */
    EntregaActivity abrir(String modo, String destino) throws Exception {
        vincular();
        Prefs.guardarDestino(app, new JSONObject(destino));
        permitir(Manifest.permission.CAMERA);
        EntregaActivity e = Robolectric.buildActivity(EntregaActivity.class,
                new Intent().putExtra("modo", modo)).setup().get();
        tocar(e, "📷  Tomar foto");
        sacarFoto(e, "entrega.jpg");
        esperar(() -> pantalla(e).contains("📷  Tomar otra foto"));
        return e;
    }

    /**
     * Searches the view tree depth-first and returns the first FirmaView it meets. It returns null
     * when no view under v is one, and a later call on that result would then fail.
     */
    static FirmaView firma(View v) {
        if (v instanceof FirmaView) return (FirmaView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                FirmaView f = firma(((ViewGroup) v).getChildAt(i));
                if (f != null) return f;
            }
        return null;
    }

    /**
     * Sends down, move and up events at (10,10), (60,40) and (90,50), at 0, 10 and 20 ms. This
     * gives one stroke of two segments, and the tests rely on it making vacia() false.
     */
    static void trazar(FirmaView f) {
        f.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        f.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        f.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 90, 50, 0));
    }

    @Test
    public void confirmaConFotoCodigoNombreYFirma() throws Exception {
        panel.responder("api/app/entrega.php", 200, "{\"ok\":true,\"lejos\":true,\"siguiente\":\"Papelería\","
                + "\"destino\":{\"viaje_id\":502,\"nombre\":\"Papelería\"}}");
        // This destination sets "firma" to true. Even with the code and the name filled in, the
        // first confirm stops on the missing-signature warning.
        EntregaActivity e = abrir("entregar", "{\"viaje_id\":501,\"nombre\":\"Farmacia\",\"cliente\":\"Ana\",\"firma\":true}");
        campos(e).get(0).setText("4821");
        campos(e).get(1).setText("Ana Gómez");
        tocar(e, "✅  CONFIRMAR ENTREGA");
        assertTrue(pantalla(e).contains("⚠ Falta la firma de quien recibe"));
        FirmaView f = firma(e.getWindow().getDecorView());
        trazar(f);
        assertFalse(f.vacia());
        // Clearing the pad must leave it empty again, so a second stroke is drawn before the real
        // confirm.
        tocar(e, "Borrar firma");
        assertTrue(f.vacia());
        trazar(f);
        tocar(e, "✅  CONFIRMAR ENTREGA");
        esperar(e::isFinishing);
        // The toast joins three lines: the success text, the warning caused by "lejos" being true,
        // and the next stop taken from "siguiente".
        assertEquals("✅ Entrega registrada\n⚠ Estabas lejos del destino: se avisó al supervisor.\nSiguiente: Papelería",
                ShadowToast.getTextOfLatestToast());
        JSONObject envio = panel.posts("api/app/entrega.php").get(0);
        assertEquals("entregar", envio.getString("accion"));
        assertEquals(501, envio.getInt("viaje_id"));
        assertEquals("4821", envio.getString("codigo"));
        assertEquals("Ana Gómez", envio.getString("recibio"));
        assertTrue(envio.getString("foto").startsWith("data:image/jpeg;base64,/9j/"));
        String png = envio.getString("firma");
        assertTrue(png.startsWith("data:image/png;base64,"));
        // Drops everything up to the first comma of the data URL and decodes the rest. Its first
        // four bytes must match the PNG signature, so the signature is sent as a real PNG image.
        byte[] datos = Base64.decode(png.substring(png.indexOf(',') + 1), Base64.DEFAULT);
        assertEquals("\u0089PNG", new String(datos, 0, 4, "ISO-8859-1"));
        // After a success the stored destination becomes the one in the response (viaje 502), and
        // no entry for 501 is left queued.
        assertTrue(Prefs.destino(app).contains("502"));
        assertFalse(Cola.get(app).entregaPendiente(501));
    }

    @Test
    public void codigoErradoBloqueoYSinSenal() throws Exception {
        // This destination has no "firma" flag and no stroke is ever drawn, yet the later confirms
        // still reach the server.
        EntregaActivity e = abrir("entregar", "{\"viaje_id\":501,\"nombre\":\"Farmacia\"}");
        // A three-digit code fails the local check, so no request is made.
        campos(e).get(0).setText("482");
        campos(e).get(1).setText("Ana");
        tocar(e, "✅  CONFIRMAR ENTREGA");
        assertTrue(pantalla(e).contains("⚠ Escribe el código de 4 dígitos que te da el cliente"));
        campos(e).get(0).setText("1111");
        // A 422 reply with codigo_errado shows the server's message and empties the code field, so
        // a new code has to be typed.
        panel.responder("api/app/entrega.php", 422, "{\"error\":\"Código incorrecto. Te quedan 2 intento(s).\",\"codigo_errado\":true}");
        tocar(e, "✅  CONFIRMAR ENTREGA");
        esperar(() -> pantalla(e).contains("⚠ Código incorrecto. Te quedan 2 intento(s)."));
        assertEquals("", campos(e).get(0).getText().toString());
        campos(e).get(0).setText("2222");
        // A 409 reply with "bloqueado" shows the blocked dialog, and accepting that dialog
        // finishes the activity.
        panel.responder("api/app/entrega.php", 409, "{\"error\":\"Entrega bloqueada.\",\"bloqueado\":true}");
        tocar(e, "✅  CONFIRMAR ENTREGA");
        esperar(() -> pantalla(e).contains("🔒 Entrega bloqueada"));
        tocar(e, "Entendido");
        assertTrue(e.isFinishing());

        // A second screen for the same trip, confirmed with the network off. It shows the offline
        // dialog and leaves the delivery queued under 501.
        EntregaActivity otra = abrir("entregar", "{\"viaje_id\":501,\"nombre\":\"Farmacia\"}");
        campos(otra).get(0).setText("4821");
        campos(otra).get(1).setText("Ana");
        sinRed();
        tocar(otra, "✅  CONFIRMAR ENTREGA");
        esperar(() -> pantalla(otra).contains("Guardada sin señal"));
        assertTrue(Cola.get(app).entregaPendiente(501));
        // Con la pantalla ya cerrada (atrás durante el envío) no hay diálogo.
        tocar(otra, "Entendido");
        // A third screen, this time for trip 502. Confirm is clicked with no network and back is
        // pressed right away.
        EntregaActivity cerrada = abrir("entregar", "{\"viaje_id\":502,\"nombre\":\"Papelería\"}");
        campos(cerrada).get(0).setText("4821");
        campos(cerrada).get(1).setText("Luis");
        sinRed();
        vista(cerrada, "✅  CONFIRMAR ENTREGA").performClick();
        cerrada.onBackPressed();
        // Waits until the confirm button shows again, which marks the end of the send. Only then
        // does it check that the offline dialog did not appear and that 502 was still queued.
        esperar(() -> pantalla(cerrada).contains("✅  CONFIRMAR ENTREGA"));
        assertFalse(pantalla(cerrada).contains("Guardada sin señal"));
        assertTrue(Cola.get(app).entregaPendiente(502));
    }

    @Test
    public void avisaQueNoSePudoConMotivo() throws Exception {
        panel.responder("api/app/entrega.php", 200, "{\"ok\":true,\"siguiente\":null,\"destino\":null}");
        // The destination requires contact, so choosing "Cliente ausente" is refused. The test
        // then switches to "Otro", which refuses an empty detail until text is typed.
        EntregaActivity e = abrir("no_entregar", "{\"viaje_id\":501,\"nombre\":\"Farmacia\",\"contacto_requerido\":true}");
        tocar(e, "ENVIAR AVISO");
        assertTrue(pantalla(e).contains("⚠ Elige el motivo"));
        tocar(e, "Cliente ausente");
        tocar(e, "ENVIAR AVISO");
        assertTrue(pantalla(e).contains("⚠ Antes de marcar \"Cliente ausente\" intenta contactarlo"));
        tocar(e, "Otro");
        tocar(e, "ENVIAR AVISO");
        assertTrue(pantalla(e).contains("⚠ Escribe el detalle del motivo"));
        campos(e).get(0).setText("Portón cerrado");
        tocar(e, "ENVIAR AVISO");
        esperar(e::isFinishing);
        assertEquals("Aviso enviado al supervisor\nNo tienes más entregas por ahora.", ShadowToast.getTextOfLatestToast());
        JSONObject envio = panel.posts("api/app/entrega.php").get(0);
        assertEquals("no_entregar", envio.getString("accion"));
        // The reason is sent as the chosen label, a colon and a space, then the typed detail.
        assertEquals("Otro: Portón cerrado", envio.getString("motivo"));
        // With null "siguiente" and "destino" in the response, the stored destination is cleared
        // to an empty string and the toast says there are no more deliveries.
        assertEquals("", Prefs.destino(app));
    }
}
