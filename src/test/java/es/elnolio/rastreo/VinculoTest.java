package es.elnolio.rastreo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** La pantalla de vincular: código, QR, enlace, servidor, registro de fallos y aviso de privacidad. */
public class VinculoTest extends Base {

    /**
     * Panel link response; tests later check "tel-9" as the stored identifier, 15 as the interval
     * and "Moto 07 / Sur" on screen.
     */
    static final String VINCULO = "{\"identificador\":\"tel-9\",\"moto\":\"Moto 07\",\"empresa\":\"Sur\",\"intervalo\":15}";

    MainActivity abrir() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void seAbreDesdeElLanzadorConSuTema() {
        Intent lanzador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), lanzador.getComponent().getClassName());
        MainActivity m = Robolectric.buildActivity(MainActivity.class, lanzador).setup().get();
        // The launcher-started activity must use the app theme and show the unlinked screen
        // heading.
        assertEquals(R.style.Tema, m.getThemeResId());
        assertEquals("ElnoLio Track", m.getString(R.string.app_name));
        assertTrue(pantalla(m).contains("ElnoLio Track\nVincula este celular con tu unidad"));
        // Los enlaces rastreo:// también abren esta pantalla.
        Intent enlace = new Intent(Intent.ACTION_VIEW, Uri.parse("rastreo://vincular?c=ABCD2345"));
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(enlace, 0).activityInfo.name);
    }

    @Test
    public void vinculaConElCodigoEscrito() throws Exception {
        // Si la persona sale antes de que vuelva el rechazo, la pantalla cerrada no muestra el error.
        panel.responder("api/app/vincular.php", 404, "{\"error\":\"Código no válido\"}");
        MainActivity cerrada = abrir();
        campos(cerrada).get(0).setText("ZZZZ9999");
        vista(cerrada, "Vincular").performClick();
        cerrada.onBackPressed();
        esperar(() -> panel.cuantos("api/app/vincular.php") == 1 && !pantalla(cerrada).contains("Vinculando…"));
        assertFalse(pantalla(cerrada).contains("No se pudo vincular"));
        panel.responder("api/app/vincular.php", 200, VINCULO);
        MainActivity m = abrir();
        EditText codigo = campos(m).get(0);
        // A code that is too short is rejected locally with a toast and sends nothing; that is why
        // only two requests are counted later.
        codigo.setText("abc-1");
        tocar(m, "Vincular");
        assertEquals("El código tiene 8 letras o números", ShadowToast.getTextOfLatestToast());
        // Hyphen and lowercase are accepted: the code is sent as "ABCD2345".
        codigo.setText("abcd-2345");
        tocar(m, "Vincular");
        esperar(() -> pantalla(m).contains("📍 Moto 07\nSur"));
        List<JSONObject> pedidos = panel.posts("api/app/vincular.php");
        assertEquals(2, pedidos.size());
        // Index 1 because the first request came from the screen that was closed.
        assertEquals("ABCD2345", pedidos.get(1).getString("codigo"));
        assertEquals("tel-9", Prefs.identificador(app));
        assertEquals(15, Prefs.intervalo(app));
    }

    @Test
    public void vinculaConElQrDelPanel() throws Exception {
        panel.responder("api/app/vincular.php", 200, VINCULO);
        permitir(Manifest.permission.CAMERA);
        MainActivity m = abrir();
        // Un QR de otro servidor pide confirmar y muestra a cuál.
        escanear(m, "https://panel.example/rastreo/app/?c=WXYZ9876");
        assertTrue(pantalla(m).contains("Código: WXYZ9876\nServidor: panel.example"));
        tocar(m, "Cancelar");
        // A URL without a "c" parameter is rejected as not belonging to the app.
        escanear(m, "https://panel.example/rastreo/app/?x=1");
        assertEquals("Ese código QR no es de la app de rastreo", ShadowToast.getTextOfLatestToast());
        // El código solo vincula con el servidor guardado, sin preguntar.
        escanear(m, " wxyz-9876 ");
        esperar(() -> Prefs.vinculado(app));
        assertEquals("WXYZ9876", panel.posts("api/app/vincular.php").get(0).getString("codigo"));
    }

    /**
     * Taps the scan button, checks the ZXing scan action was requested and answers it with
     * RESULT_OK and SCAN_RESULT.
     */
    void escanear(MainActivity m, String leido) {
        tocar(m, "📷  Escanear código QR");
        ShadowActivity.IntentForResult lector = shadowOf(m).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", lector.intent.getAction());
        shadowOf(m).receiveResult(lector.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", leido));
        // An always-true condition just lets pending work after the result run before the caller
        // asserts.
        esperar(() -> true);
    }

    @Test
    public void vinculaDesdeUnEnlace() throws Exception {
        panel.responder("api/app/vincular.php", 200, VINCULO);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("rastreo://vincular?c=abcd-2345&s=https://panel.example/r"))).setup();
        // The code is shown uppercased but keeps its hyphen here.
        assertTrue(pantalla(c.get()).contains("Código: ABCD-2345\nServidor: panel.example"));
        tocar(c.get(), "Cancelar");
        // Con la app abierta y ya vinculada: avisa que reemplaza y usa el servidor guardado.
        vincular();
        Prefs.guardarRuta(app, "Centro - Norte");
        Prefs.guardarMiCustodia(app, new JSONObject("{\"id\":71,\"nombre\":\"C-71\",\"jefe\":true,\"estado\":\"programada\"}"));
        Prefs.guardarCobranza(app, new JSONObject("{\"activa\":true,\"visitas\":2,\"pendientes\":2}"));
        // A new link delivered to the running activity while already linked shows a replace
        // warning instead of linking at once.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("rastreo://vincular?c=WXYZ9876")));
        assertTrue(pantalla(c.get()).contains("Este celular ya está vinculado a Moto 07"));
        tocar(c.get(), "Vincular");
        // The identifier changes to "tel-9" from `VINCULO` only when the replacement link
        // completes.
        esperar(() -> "tel-9".equals(Prefs.identificador(app)));
        // La unidad nueva no muestra la custodia, la ruta ni la cobranza de la anterior.
        String nueva = pantalla(c.get());
        assertTrue(nueva.contains("📍 Moto 07\nSur"));
        // The screen text is the failure message, so a leftover custody, route or collection line
        // is visible in the report.
        assertFalse(nueva, nueva.contains("C-71") || nueva.contains("Ruta:") || nueva.contains("Cobranza de hoy"));
        // Un código que no tiene 8 caracteres no abre nada.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("rastreo://vincular?c=ABC")));
        assertFalse(dialogo().isShowing());
    }

    @Test
    public void cambiaLaDireccionDelServidor() {
        MainActivity m = abrir();
        tocar(m, "Servidor: ");
        // Index 1 is the server field in the dialog; http is refused and the stored server stays
        // unchanged.
        campos(m).get(1).setText("http://inseguro.example");
        tocar(m, "Guardar");
        assertEquals("Debe empezar con https://", ShadowToast.getTextOfLatestToast());
        assertEquals(panel.url, Prefs.servidor(app));
        tocar(m, "Servidor: ");
        campos(m).get(1).setText(" https://otro.example/r ");
        tocar(m, "Guardar");
        // The entered address is trimmed and gets a trailing slash.
        assertEquals("https://otro.example/r/", Prefs.servidor(app));
        assertTrue(pantalla(m).contains("Servidor: https://otro.example/r/  (tocar para cambiar)"));
    }

    @Test
    public void registroDelUltimoFallo() {
        Fallos.instalar(app);
        // Calls the installed default handler directly, as an uncaught crash would, so the report
        // is stored without killing the test thread.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("roto"));
        assertTrue(Fallos.ultimo(app).startsWith("App 2.2 · Android "));
        MainActivity m = abrir();
        assertTrue(pantalla(m).contains("⚠ La app se cerró por un error la última vez."));
        tocar(m, "Copiar error");
        String copiado = app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copiado.contains("java.lang.IllegalStateException: roto"));
        // Hiding clears the stored report to an empty string, not only the banner.
        tocar(m, "Ocultar");
        assertFalse(pantalla(m).contains("se cerró por un error"));
        assertEquals("", Fallos.ultimo(app));
    }

    @Test
    public void elFalloSeEnviaUnaVezTrasSincronizar() throws Exception {
        Fallos.instalar(app);
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("roto"));
        vincular();
        panel.responder("api/app/fallo.php", 200, "{}");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        esperar(() -> Prefs.falloEnviado(app) != 0);
        // El aviso de privacidad se pide al final de la sincronización, después de reenviar lo pendiente.
        panel.responder("api/app/config.php", 200, "{\"privacidad\":{\"version\":\"v1\",\"url\":\"\"}}");
        c.pause().resume();
        esperar(() -> pantalla(c.get()).contains("Antes de empezar"));
        List<JSONObject> enviados = panel.posts("api/app/fallo.php");
        // Only one crash post despite two syncs: the nonzero sent marker stops a resend.
        assertEquals(1, enviados.size());
        // "tel-1" is the identifier left by `vincular`.
        assertEquals("tel-1", enviados.get(0).getString("id"));
        assertTrue(enviados.get(0).getString("texto").contains("roto"));
    }

    @Test
    public void aceptacionDelAvisoDePrivacidad() throws Exception {
        vincular();
        panel.responder("api/app/config.php", 200, "{\"privacidad\":{\"version\":\"2026-06\",\"url\":\"https://panel.example/p\"}}");
        panel.responder("api/app/aceptar.php", 500, "{}");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        esperar(() -> pantalla(c.get()).contains("Antes de empezar"));
        // Accepting clears the local prompt at once and keeps a pending flag until the panel
        // confirms.
        tocar(c.get(), "Acepto");
        assertFalse(Prefs.faltaAceptar(app));
        assertTrue(Prefs.aceptacionPendiente(app));
        // El primer envío recibe el 500; la sincronización siguiente lo reintenta.
        esperar(() -> panel.cuantos("api/app/aceptar.php") == 1);
        panel.responder("api/app/aceptar.php", 200, "{}");
        c.pause().resume();
        esperar(() -> !Prefs.aceptacionPendiente(app));
        // The retry (index 1) carries the version the config response gave.
        assertEquals("2026-06", panel.posts("api/app/aceptar.php").get(1).getString("version"));
    }
}
