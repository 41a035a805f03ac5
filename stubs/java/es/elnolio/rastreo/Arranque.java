package es.elnolio.rastreo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Lanzador de la app en Robolectric, que hace aquí de Android: no es una prueba. Apunta el
 * ajuste "servidor" de la app (el que escribe su diálogo "Servidor") al panel de prueba, abre
 * la actividad que el manifiesto da para el intent del lanzador (o para un enlace rastreo://) e
 * imprime los textos de la pantalla en orden. Los pasos opcionales hacen de la persona: escribir
 * en el primer campo vacío, tocar la vista con ese texto, mantener el dedo en ella unos segundos
 * (mantener:texto:s), firmar con el dedo, la tecla atrás (atras), salir y volver a la app
 * (reanudar), tocar "Permitir" en el diálogo de permisos (permitir); de la cámara (foto) y del
 * lector de QR (qr:texto), que responden a lo que la app les pidió; y del celular: dejar pasar el
 * tiempo (esperar:s), una ubicación del GPS (ubicar:lat,lng) y apagarlo o encenderlo
 * (gps:apagar, gps:encender). Los servicios que la app pide se arrancan como en Android.
 * Lo arranca stubs/arrancar.sh.
 *
 * Propiedades: panel (https://localhost:8443/), enlace (rastreo://...),
 * pasos ("escribir:X;tocar:Y;atras;reanudar;permitir;ubicar:19.43,-99.13;esperar:15").
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

    @Test
    public void abrir() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        c.getSharedPreferences("rastreo", Context.MODE_PRIVATE).edit()
                .putString("servidor", Api.base(System.getProperty("panel", "https://localhost:8443/"))).commit();
        String enlace = System.getProperty("enlace", "");
        Intent intent = enlace.isEmpty()
                ? c.getPackageManager().getLaunchIntentForPackage(c.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(enlace));
        ResolveInfo ri = c.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(c, ri.activityInfo.name);
        // Pila de pantallas, como la de Android: la de arriba es la que se ve.
        Deque<ActivityController<? extends Activity>> pila = new ArrayDeque<>();
        pila.push(abrir(intent));
        imprimir(pila.peek().get(), "Abierta " + ri.activityInfo.name + " con " + intent);
        // Lo que la app pidió a otra app (cámara, lector de QR), por acción, hasta que responde.
        Map<String, ShadowActivity.IntentForResult> pedidos = new HashMap<>();

        for (String paso : System.getProperty("pasos", "").split(";")) {
            if (paso.isBlank()) continue;
            String valor = paso.substring(paso.indexOf(':') + 1);
            Activity pantalla = pila.peek().get();
            // Lo de arriba primero: los diálogos abiertos, luego la pantalla.
            List<View> vistas = new ArrayList<>();
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d.isShowing()) recorrer(d.getWindow().getDecorView(), vistas);
            recorrer(pantalla.getWindow().getDecorView(), vistas);
            if (paso.equals("reanudar")) {
                // Salir de la app y volver a ella.
                pila.peek().pause().stop().restart().start().resume();
            } else if (paso.equals("atras")) {
                pantalla.onBackPressed();
            } else if (paso.equals("permitir")) {
                // La persona toca "Permitir" en el diálogo de permisos de Android, que pausa la pantalla.
                ShadowActivity.PermissionsRequest p = shadowOf(pantalla).getLastRequestedPermission();
                if (p == null) throw new IllegalStateException("La app no pidió permisos en esta pantalla");
                pila.peek().pause();
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(p.requestedPermissions);
                int[] si = new int[p.requestedPermissions.length];
                pantalla.onRequestPermissionsResult(p.requestCode, p.requestedPermissions, si);
                pila.peek().resume();
            } else if (paso.equals("foto")) {
                // La app de cámara: un JPEG donde apunta EXTRA_OUTPUT y RESULT_OK.
                ShadowActivity.IntentForResult p = pedidos.remove(MediaStore.ACTION_IMAGE_CAPTURE);
                if (p == null) throw new IllegalStateException("La app no pidió una foto");
                Uri destino = p.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                try (OutputStream out = c.getContentResolver().openOutputStream(destino)) {
                    ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", out);
                }
                shadowOf(pantalla).receiveResult(p.intent, Activity.RESULT_OK, null);
            } else if (paso.startsWith("qr:")) {
                // El lector de QR devuelve el texto leído.
                ShadowActivity.IntentForResult p = pedidos.remove(Intents.Scan.ACTION);
                if (p == null) throw new IllegalStateException("La app no abrió el lector de QR");
                shadowOf(pantalla).receiveResult(p.intent, Activity.RESULT_OK, new Intent(Intents.Scan.ACTION)
                        .putExtra(Intents.Scan.RESULT, valor).putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE"));
            } else if (paso.equals("firmar")) {
                // Un trazo con el dedo sobre el recuadro de la firma.
                View f = vistas.stream().filter(v -> v instanceof FirmaView).findFirst().orElseThrow();
                int[] acciones = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
                long t = SystemClock.uptimeMillis();
                for (int i = 0; i < acciones.length; i++)
                    f.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, acciones[i],
                            f.getWidth() * (i + 1) / 5f, f.getHeight() * (1 + i % 2) / 3f, 0));
            } else if (paso.startsWith("mantener:")) {
                // El dedo se queda en la vista esos segundos y se levanta.
                View v = buscar(vistas, valor.substring(0, valor.lastIndexOf(':'))).orElseThrow();
                long t = SystemClock.uptimeMillis();
                v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
                dejarPasar(1000L * Integer.parseInt(valor.substring(valor.lastIndexOf(':') + 1)));
                v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
            } else if (paso.startsWith("esperar:")) {
                dejarPasar(1000L * Integer.parseInt(valor));
            } else if (paso.startsWith("gps:")) {
                // El GPS del celular se apaga o se enciende.
                shadowOf(c.getSystemService(LocationManager.class))
                        .setProviderEnabled(LocationManager.GPS_PROVIDER, valor.equals("encender"));
            } else if (paso.startsWith("ubicar:")) {
                // Una ubicación del GPS del celular.
                Location l = new Location(LocationManager.GPS_PROVIDER);
                l.setLatitude(Double.parseDouble(valor.split(",")[0]));
                l.setLongitude(Double.parseDouble(valor.split(",")[1]));
                l.setAccuracy(8);
                l.setTime(System.currentTimeMillis());
                l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf(c.getSystemService(LocationManager.class)).simulateLocation(l);
            } else if (paso.startsWith("escribir:")) {
                vistas.stream().filter(v -> v instanceof EditText && ((EditText) v).length() == 0)
                        .findFirst().ifPresent(v -> ((EditText) v).setText(valor));
            } else {
                buscar(vistas, valor).ifPresent(View::performClick);
            }
            asentar(pantalla);
            for (ShadowActivity.IntentForResult p; (p = shadowOf(pantalla).getNextStartedActivityForResult()) != null; )
                if (p.intent.getAction() != null) pedidos.put(p.intent.getAction(), p);
            Intent nueva = shadowOf(pantalla).getNextStartedActivity();
            // El lector de QR es otra pantalla aunque venga dentro de la app: responde con qr:.
            if (nueva != null && nueva.getComponent() != null && !Intents.Scan.ACTION.equals(nueva.getAction())
                    && c.getPackageName().equals(nueva.getComponent().getPackageName())) {
                pila.peek().pause().stop();
                pila.push(abrir(nueva));
            } else if (pantalla.isFinishing() && pila.size() > 1) {
                pila.pop().pause().stop().destroy();
                pila.peek().restart().start().resume();
            }
            imprimir(pila.peek().get(), "Paso " + paso);
        }
    }

    /** La vista habilitada con ese texto: un dedo sobre una deshabilitada no hace nada. */
    private static Optional<View> buscar(List<View> vistas, String texto) {
        return vistas.stream().filter(v -> v instanceof TextView && v.isEnabled()
                && ((TextView) v).getText().toString().trim().equals(texto.trim())).findFirst();
    }

    private static ActivityController<? extends Activity> abrir(Intent intent) throws ClassNotFoundException {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup();
    }

    private static void imprimir(Activity a, String titulo) throws Exception {
        System.out.println("\n== " + titulo + "\n" + asentar(a));
    }

    /** Servicios de la app en marcha, como los tendría Android. */
    private static final Map<String, ServiceController<? extends Service>> servicios = new HashMap<>();

    /** Deja correr la app (hilos de red, refrescos) hasta que la pantalla se queda quieta. */
    private static String asentar(Activity a) throws Exception {
        String antes, ahora = textos(a);
        for (int quieta = 0, vuelta = 0; quieta < 10 && vuelta < 150; vuelta++) {
            correr(100);
            Thread.sleep(100);
            antes = ahora;
            ahora = textos(a);
            quieta = ahora.equals(antes) ? quieta + 1 : 0;
        }
        return ahora;
    }

    /** Deja pasar ese tiempo para la app: el reloj del celular y sus loopers van a la par. */
    private static void dejarPasar(long ms) throws Exception {
        for (long antes = System.currentTimeMillis(), fin = antes + ms, ahora; antes < fin; antes = ahora) {
            Thread.sleep(Math.min(100, fin - antes));
            correr((ahora = System.currentTimeMillis()) - antes);
        }
    }

    private static int ordenes = 0;

    /** Corre los loopers ese tiempo; Android arranca los servicios que pide la app (el rastreo) y les pasa cada orden. */
    private static void correr(long ms) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            String clase = i.getComponent().getClassName();
            ServiceController<? extends Service> sc = servicios.get(clase);
            if (sc == null) servicios.put(clase, sc = Robolectric.buildService(
                    Class.forName(clase).asSubclass(Service.class), i).create());
            sc.withIntent(i).startCommand(0, ++ordenes);
        }
    }

    private static String textos(Activity a) {
        StringBuilder sb = new StringBuilder();
        for (View v : visibles(a)) {
            if (!(v instanceof TextView)) continue;
            TextView t = (TextView) v;
            String s = t.getText().length() > 0 ? t.getText().toString()
                    : t instanceof EditText && t.getHint() != null ? "[" + t.getHint() + "]" : "";
            if (!s.isEmpty()) sb.append(v instanceof android.widget.Button ? "  (" + s + ")" : s).append('\n');
        }
        return sb.toString();
    }

    /** Las vistas que se ven, en orden: la pantalla y, encima, los diálogos abiertos. */
    private static List<View> visibles(Activity a) {
        List<View> vistas = new ArrayList<>();
        recorrer(a.getWindow().getDecorView(), vistas);
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing()) recorrer(d.getWindow().getDecorView(), vistas);
        return vistas;
    }

    private static void recorrer(View v, List<View> vistas) {
        if (v.getVisibility() != View.VISIBLE) return;
        vistas.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) recorrer(((ViewGroup) v).getChildAt(i), vistas);
    }
}
