package es.elnolio.rastreo;

import android.content.Context;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Registro del último fallo fatal de la app: cualquier excepción no atrapada
 * deja su rastreo guardado para poder leerlo al volver a abrir la app.
 */
public final class Fallos {

    private static boolean instalado;

    private Fallos() {}

    /** Instala un manejador global que guarda el rastreo antes de que la app
     *  se cierre. Es idempotente. No sustituye al manejador previo: lo
     *  encadena, para que Android siga cerrando la app de forma normal. */
    public static synchronized void instalar(Context c) {
        // The flag is read and set under the class lock, so a second call cannot wrap this handler
        // inside itself and save the trace twice.
        if (instalado) return;
        instalado = true;
        // The application context is kept so the handler, which lives for the whole process, holds
        // no Activity.
        Context ctx = c.getApplicationContext();
        Thread.UncaughtExceptionHandler previo = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((hilo, error) -> {
            try {
                StringWriter sw = new StringWriter();
                error.printStackTrace(new PrintWriter(sw));
                String texto = "App " + BuildConfig.VERSION_NAME
                        + " · Android " + Build.VERSION.RELEASE
                        + " · " + Build.MANUFACTURER + " " + Build.MODEL + "\n" + sw;
                // Caps the stored text at 6000 characters. The device header comes first, so the
                // cut only drops the end of the trace.
                if (texto.length() > 6000) texto = texto.substring(0, 6000);
                // commit() síncrono: el proceso muere justo después.
                ctx.getSharedPreferences("rastreo", Context.MODE_PRIVATE)
                        .edit().putString("fallo", texto).commit();
            } catch (Throwable ignorado) {
                // Guardar el fallo no puede a su vez tronar la app.
            }
            // Without a previous handler the thread simply ends after the save.
            if (previo != null) previo.uncaughtException(hilo, error);
        });
    }

    /** Rastreo del último fallo fatal guardado, o "" si no hay. */
    public static String ultimo(Context c) {
        return c.getSharedPreferences("rastreo", Context.MODE_PRIVATE)
                .getString("fallo", "");
    }

    /** Borra solo el fallo (conserva lo demás). */
    public static void borrar(Context c) {
        c.getSharedPreferences("rastreo", Context.MODE_PRIVATE)
                .edit().remove("fallo").apply();
    }
}
