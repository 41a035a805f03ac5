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
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
 * en el primer campo vacío, tocar la vista con ese texto, la tecla atrás (atras), salir y volver
 * a la app (reanudar), tocar "Permitir" en el diálogo de permisos (permitir); y del celular: una
 * ubicación del GPS (ubicar:lat,lng). Los servicios que la app pide se arrancan como en Android.
 * Lo arranca stubs/arrancar.sh.
 *
 * Propiedades: panel (https://localhost:8443/), enlace (rastreo://...),
 * pasos ("escribir:X;tocar:Y;atras;reanudar;permitir;ubicar:19.43,-99.13").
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
                // La persona toca "Permitir" en el diálogo de permisos de Android.
                ShadowActivity.PermissionsRequest p = shadowOf(pantalla).getLastRequestedPermission();
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(p.requestedPermissions);
                int[] si = new int[p.requestedPermissions.length];
                pantalla.onRequestPermissionsResult(p.requestCode, p.requestedPermissions, si);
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
                vistas.stream().filter(v -> v instanceof TextView
                                && ((TextView) v).getText().toString().trim().equals(valor.trim()))
                        .findFirst().ifPresent(View::performClick);
            }
            asentar(pantalla);
            Intent nueva = shadowOf(pantalla).getNextStartedActivity();
            if (nueva != null && nueva.getComponent() != null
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
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Android arranca los servicios que pide la app (el rastreo) y les pasa cada orden.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                String clase = i.getComponent().getClassName();
                ServiceController<? extends Service> sc = servicios.get(clase);
                if (sc == null) servicios.put(clase, sc = Robolectric.buildService(
                        Class.forName(clase).asSubclass(Service.class), i).create());
                sc.withIntent(i).startCommand(0, vuelta);
            }
            Thread.sleep(100);
            antes = ahora;
            ahora = textos(a);
            quieta = ahora.equals(antes) ? quieta + 1 : 0;
        }
        return ahora;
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
