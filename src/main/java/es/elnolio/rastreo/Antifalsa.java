package es.elnolio.rastreo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;

/**
 * Detecta señales de suplantación de ubicación en el dispositivo.
 *
 * No prueba que se esté usando una ubicación falsa ahora mismo: solo indica si
 * las opciones de desarrollador están activadas o si hay instalada alguna app
 * conocida de "ubicación simulada".
 */
public final class Antifalsa {

    /** Paquetes conocidos de apps de ubicación simulada. */
    static final String[][] APPS = {
        {"com.lexa.fakegps", "Fake GPS Location"},
        {"com.incorporateapps.fakegps.fre", "Fake GPS Location"},
        {"com.blogspot.newapphorizons.fakegps", "Fake GPS Location Spoofer"},
        {"com.theappninjas.fakegpsjoystick", "Fake GPS Joystick"},
        {"com.theappninjas.gpsjoystick", "GPS JoyStick"},
        {"com.rosteam.gpsemulator", "GPS Emulator"},
        {"com.gsmartstudio.fakegps", "Fake GPS"},
        {"com.fakegps.mock", "Fake GPS"},
        {"com.evezzon.fgl", "Fake GPS Location"},
        {"ru.gavrikov.mocklocations", "Mock Locations"},
        {"com.hopefactory2021.fakegpslocation", "Fake GPS Location"},
        {"com.fakegps.go", "Fake GPS Go"},
        {"com.marlon.floating.fake.location", "Floating Fake Location"},
        {"com.usefullapps.fakegpslocationpro", "Fake GPS Location Pro"},
    };

    /**
     * Holds only static methods, so it is never instantiated.
     */
    private Antifalsa() {}

    /** ¿El fix lleva la marca de ubicación simulada? */
    public static boolean simulada(Location l) {
        // A missing fix counts as not simulated.
        if (l == null) return false;
        // From API 31 isMock() is the check; older versions only have isFromMockProvider().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return l.isMock();
        return l.isFromMockProvider();
    }

    /**
     * Señales de riesgo a reportar, separadas por "|". Vacío = sin señales.
     * Posibles valores: "desarrollador" y "app:&lt;nombre&gt;".
     */
    public static String riesgo(Context c) {
        StringBuilder r = new StringBuilder();

        try {
            // A missing setting reads as 0, so it adds no signal.
            if (Settings.Global.getInt(c.getContentResolver(),
                    Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1) {
                r.append("desarrollador");
            }
        } catch (RuntimeException ignored) {
            // Si no se puede leer el ajuste, no se cuenta como señal.
        }

        PackageManager pm = c.getPackageManager();
        for (String[] app : APPS) {
            try {
                pm.getPackageInfo(app[0], 0);
                // Four packages share the name "Fake GPS Location". A name already in the text is
                // not added again, so they give one entry.
                if (("|" + r + "|").indexOf("|app:" + app[1] + "|") < 0) {
                    // The "|" goes only between entries, e.g. "desarrollador|app:GPS Emulator".
                    if (r.length() > 0) r.append('|');
                    r.append("app:").append(app[1]);
                }
            } catch (PackageManager.NameNotFoundException ignored) {
                // No instalada.
            }
        }
        return r.toString();
    }
}
