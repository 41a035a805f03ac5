package es.elnolio.rastreo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Lo común de las pruebas: un panel HTTP dentro del proceso y ayudas para esperar y tocar. */
@RunWith(RobolectricTestRunner.class)
public abstract class Base {

    /** Panel falso: responde por "MÉTODO ruta" o por ruta (desde "api/") y guarda cada petición con su respuesta ya elegida. */
    static final class Panel {
        final HttpServer servidor;
        final String url;
        final List<String[]> pedidos = new ArrayList<>();   // {método, ruta?consulta, cuerpo}
        final Map<String, Object[]> respuestas = new ConcurrentHashMap<>();

        Panel() throws IOException {
            servidor = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            servidor.createContext("/", ex -> {
                String ruta = ex.getRequestURI().toString();
                ruta = ruta.substring(ruta.indexOf("api/"));
                String cuerpo;
                try (InputStream in = ex.getRequestBody()) {
                    cuerpo = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                String sola = ruta.split("\\?")[0];
                Object[] r = respuestas.getOrDefault(ex.getRequestMethod() + " " + sola,
                        respuestas.getOrDefault(sola, new Object[]{200, "{}"}));
                // Después de elegir: una prueba que ve la petición ya puede cambiar la respuesta de la siguiente.
                synchronized (pedidos) { pedidos.add(new String[]{ex.getRequestMethod(), ruta, cuerpo}); }
                byte[] datos = ((String) r[1]).getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders((int) r[0], datos.length);
                ex.getResponseBody().write(datos);
                ex.close();
            });
            servidor.start();
            url = "http://localhost:" + servidor.getAddress().getPort() + "/";
        }

        void responder(String ruta, int codigo, String json) { respuestas.put(ruta, new Object[]{codigo, json}); }

        /** Cuerpos JSON de los POST a esa ruta, en orden. */
        List<JSONObject> posts(String ruta) {
            List<JSONObject> l = new ArrayList<>();
            synchronized (pedidos) {
                for (String[] p : pedidos) {
                    try {
                        if (p[0].equals("POST") && p[1].equals(ruta)) l.add(new JSONObject(p[2]));
                    } catch (org.json.JSONException e) { throw new AssertionError(p[2], e); }
                }
            }
            return l;
        }

        int cuantos(String ruta) {
            synchronized (pedidos) { return (int) pedidos.stream().filter(p -> p[1].startsWith(ruta)).count(); }
        }
    }

    Application app;
    Panel panel;

    @Before
    public void prepararBase() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Cola es única por proceso: cada prueba tiene su propia app y su propia base de datos.
        Field f = Cola.class.getDeclaredField("instancia");
        f.setAccessible(true);
        f.set(null, null);
        // Lo mismo con el registro de fallos, que se instala una vez por proceso.
        f = Fallos.class.getDeclaredField("instalado");
        f.setAccessible(true);
        f.set(null, false);
        Thread.setDefaultUncaughtExceptionHandler(null);
        ChatActivity.visible = false;
        // FileProvider guarda las carpetas de la primera app que lo usó.
        f = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        f.setAccessible(true);
        ((Map<?, ?>) f.get(null)).clear();
        panel = new Panel();
        app.getSharedPreferences("rastreo", 0).edit().putString("servidor", panel.url).commit();
    }

    @After
    public void cerrarBase() {
        panel.servidor.stop(0);
        Cola.get(app).close();
    }

    void vincular() {
        Prefs.guardarVinculo(app, panel.url, "tel-1", "Moto 07", "Mensajería del Sur", 10);
    }

    /** Apunta la app a un puerto donde nadie escucha: "sin conexión". */
    void sinRed() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            app.getSharedPreferences("rastreo", 0).edit()
                    .putString("servidor", "http://localhost:" + s.getLocalPort() + "/").commit();
        }
    }

    void conRed() {
        app.getSharedPreferences("rastreo", 0).edit().putString("servidor", panel.url).commit();
    }

    /** Deja correr el hilo principal (y los hilos de red) hasta que se cumpla la condición. */
    static void esperar(BooleanSupplier condicion) {
        long fin = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.getAsBoolean()) return;
            assertTrue("no se cumplió a tiempo", System.currentTimeMillis() < fin);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    static void avanzar(int segundos) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(segundos));
    }

    /** Como esperar, pero adelantando el reloj de a tantos segundos: los ciclos que se repiten siguen corriendo. */
    static void esperarCiclos(int segundos, BooleanSupplier condicion) {
        esperar(() -> {
            avanzar(segundos);
            return condicion.getAsBoolean();
        });
    }

    /** Textos visibles de la actividad y de los diálogos abiertos, en orden. */
    static String pantalla(Activity a) {
        StringBuilder sb = new StringBuilder();
        List<View> vistas = new ArrayList<>();
        recorrer(a.getWindow().getDecorView(), vistas);
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) recorrer(d.getWindow().getDecorView(), vistas);
        for (View v : vistas) if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        return sb.toString();
    }

    private static void recorrer(View v, List<View> vistas) {
        if (v.getVisibility() != View.VISIBLE) return;
        vistas.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) recorrer(((ViewGroup) v).getChildAt(i), vistas);
    }

    /** La última vista visible cuyo texto empieza así (botones de diálogos incluidos). */
    static <T extends View> T vista(Activity a, String texto) {
        List<View> vistas = new ArrayList<>();
        recorrer(a.getWindow().getDecorView(), vistas);
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) recorrer(d.getWindow().getDecorView(), vistas);
        View hallada = null;
        for (View v : vistas)
            if (v instanceof TextView && ((TextView) v).getText().toString().trim().startsWith(texto)) hallada = v;
        if (hallada == null) throw new AssertionError("no está \"" + texto + "\" en:\n" + pantalla(a));
        @SuppressWarnings("unchecked") T t = (T) hallada;
        return t;
    }

    static void tocar(Activity a, String texto) {
        vista(a, texto).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Los campos de texto visibles de la actividad, en orden. */
    static List<EditText> campos(Activity a) {
        List<View> vistas = new ArrayList<>();
        recorrer(a.getWindow().getDecorView(), vistas);
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) recorrer(d.getWindow().getDecorView(), vistas);
        List<EditText> l = new ArrayList<>();
        for (View v : vistas) if (v instanceof EditText) l.add((EditText) v);
        return l;
    }

    static AlertDialog dialogo() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    void permitir(String... permisos) {
        shadowOf(app).grantPermissions(permisos);
    }

    void gps(boolean encendido) {
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, encendido);
    }

    private static long reloj;

    /** Ubicación de GPS de ahora mismo (cada una 20 s después de la anterior para el sistema). */
    static Location fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setElapsedRealtimeNanos(reloj += 20_000_000_000L);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    void ultimaUbicacion(double lat, double lng) {
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(lat, lng));
    }

    /** Hace de app de cámara: responde a la última foto pedida con un JPEG real escrito donde apunta EXTRA_OUTPUT. */
    void sacarFoto(Activity a, String archivo) throws IOException {
        Intent pedido = shadowOf(a).getNextStartedActivityForResult().intent;
        assertTrue(pedido.getAction().equals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE));
        File destino = new File(new File(app.getCacheDir(), "fotos"), archivo);
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
        try (FileOutputStream out = new FileOutputStream(destino)) {
            javax.imageio.ImageIO.write(img, "jpg", out);
        }
        shadowOf(a).receiveResult(pedido, Activity.RESULT_OK, null);
    }
}
