package es.elnolio.rastreo;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Corazón de la app. Un servicio en primer plano que sigue corriendo
 * aunque cierres la app o se apague la pantalla.
 *
 * Funciona así: escucha las ubicaciones del GPS (y de la red), las guarda en
 * la cola, y en cada ciclo manda lo pendiente al servidor por lotes.
 * Si no hay internet los puntos se quedan guardados y se mandan más adelante.
 */
public class RastreoService extends Service {

    public static final String ACCION_DETENER = "es.elnolio.rastreo.DETENER";

    /** Cada cuánto se pide de nuevo la configuración al servidor. */

    private static final long CADA_CONFIG_MS = 15 * 60 * 1000L;

    /** Máximo de puntos por envío, para no mandar paquetes enormes de una vez. */
    private static final int LOTE = 50;

    /**
     * Distancia mínima (metros) para guardar un punto aunque no haya pasado
     * el intervalo.
     */
    private static final float MIN_METROS = 15f;

    private LocationManager lm;
    private HandlerThread hilo;
    private Handler h;
    private PowerManager.WakeLock wakeLock;
    private boolean escuchando = false;
    private boolean detenido = false;
    private int intervaloActual = 0;
    private long ultimoEncolado = 0;
    /** Última posición encolada, para medir los metros que se movió. */
    private Location ultimoPunto;
    /** Última fijación por GPS, para preferirla sobre la de red (más precisa). */
    private long ultimoGps = 0;
    private long ultimaConfig = 0;

    // ---- ciclo de vida ----------------------------------------------------

    @Override public void onCreate() {
        super.onCreate();
        Fallos.instalar(this);
        Avisos.crearCanales(this);
        // Location callbacks, ticks and network calls all run on this thread, keeping them off the
        // main thread.
        hilo = new HandlerThread("rastreo");
        hilo.start();
        h = new Handler(hilo.getLooper());
        lm = (LocationManager) getSystemService(LOCATION_SERVICE);
    }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        if (intent != null && ACCION_DETENER.equals(intent.getAction())) {
            // The stop runs on the handler thread, so it cannot interleave with a tick or a fix
            // being handled there.
            h.post(() -> detener(true));
            return START_NOT_STICKY;
        }
        if (!Prefs.vinculado(this)) { stopSelf(); return START_NOT_STICKY; }

        // startForeground() va envuelto porque Android puede negarse a
        // iniciar un servicio en primer plano desde segundo plano y lanza
        // una excepción.
        try {
            Notification noti = Avisos.rastreo(this, "Iniciando…");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android Q on, a location foreground service has to declare its type.
                startForeground(Avisos.ID_RASTREO, noti, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(Avisos.ID_RASTREO, noti);
            }
        } catch (RuntimeException e) {
            // Android no lo dejó iniciar solo: avisa al operador para que
            // toque el aviso y retome el rastreo.
            Avisos.aviso(this, "Toca para reanudar el rastreo",
                    "Android no permitió iniciar el rastreo solo. Abre la app y toca INICIAR.");
            stopSelf();
            return START_NOT_STICKY;
        }
        // The flag is cleared so the service works again after a previous stop.
        detenido = false;
        Prefs.activo(this, true);

        h.post(this::iniciar);
        // START_STICKY: si Android mata el proceso, lo revive con el intent en null.
        return START_STICKY;
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        // Lo quitaron de recientes: el servicio sigue en primer plano.
        super.onTaskRemoved(rootIntent);
    }

    @Override public void onDestroy() {
        // Pending ticks are cleared before the thread quits, so none run after teardown.
        h.removeCallbacksAndMessages(null);
        quitarEscucha();
        // The receiver may never have been registered, because registration failures are ignored.
        try { unregisterReceiver(receptorGps); } catch (IllegalArgumentException ignorar) {}
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        hilo.quitSafely();
        super.onDestroy();
    }

    // ---- arranque ---------------------------------------------------------

    private void iniciar() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "rastreo:envio");
            // Without reference counting, one release() frees the lock no matter how many times
            // iniciar() acquired it.
            wakeLock.setReferenceCounted(false);
        }
        if (!wakeLock.isHeld()) wakeLock.acquire();

        // Avisa cuando alguien enciende o APAGA el GPS. Al apagarlo el sistema
        // deja de entregar ubicaciones y, sin esto, los puntos se detienen sin
        // aviso.
        IntentFilter f = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(receptorGps, f, Context.RECEIVER_EXPORTED);
            else registerReceiver(receptorGps, f);
        } catch (RuntimeException ignorar) {}

        escuchar();
        revisarGps();
        // Removing the tick first means repeated start commands never leave two tick chains
        // running.
        h.removeCallbacks(tic);
        h.post(tic);
    }

    private void detener(boolean manual) {
        // A second stop does nothing, so the event and the final send happen only once.
        if (detenido) return;
        detenido = true;
        if (manual) {
            Cola.get(this).agregarEvento("detenido");
            // The final send happens before the listeners and ticks are removed, so points still
            // pending get a last chance to go out.
            enviarTodo();
        }
        Prefs.activo(this, false);
        Avisos.quitarGps(this);
        h.removeCallbacksAndMessages(null);
        quitarEscucha();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    // ---- ubicación --------------------------------------------------------

    private boolean tienePermiso() {
        return checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean gpsEncendido() {
        try { return lm.isProviderEnabled(LocationManager.GPS_PROVIDER); }
        catch (RuntimeException e) { return false; }
    }

    /** Empieza a escuchar el GPS con el intervalo actual. */
    @SuppressWarnings("MissingPermission")
    private void escuchar() {
        // Old updates are removed first, so calling this again with a new interval does not add a
        // second subscription.
        quitarEscucha();
        if (!tienePermiso()) return;
        intervaloActual = Prefs.intervalo(this);
        // The interval is stored in seconds. The minimum distance is 0 because the 15 m rule is
        // applied in recibir().
        long ms = intervaloActual * 1000L;
        try {
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, ms, 0, oyente, hilo.getLooper());
            // También la red: en interiores o donde el GPS tarda, da posición
            // aunque sea aproximada.
            if (lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, ms, 0, oyente, hilo.getLooper());
            }
            escuchando = true;
        } catch (SecurityException | IllegalArgumentException e) {
            escuchando = false;
        }
    }

    private void quitarEscucha() {
        if (!escuchando) return;
        try { lm.removeUpdates(oyente); } catch (RuntimeException ignorar) {}
        escuchando = false;
    }

    private final LocationListener oyente = new LocationListener() {
        @Override public void onLocationChanged(Location loc) { recibir(loc); }
        @Override public void onProviderEnabled(String prov) { h.post(RastreoService.this::revisarGps); }
        @Override public void onProviderDisabled(String prov) { h.post(RastreoService.this::revisarGps); }
        @Override public void onStatusChanged(String p, int s, Bundle b) {}
    };

    /** Reacciona al encendido/apagado del GPS. */
    private final BroadcastReceiver receptorGps = new BroadcastReceiver() {
        @Override public void onReceive(Context ctx, Intent intent) {
            h.post(RastreoService.this::revisarGps);
        }
    };

    /** Última ubicación de red recibida. */
    private Location ultimaRed;
    private long ultimoAvisoGps = 0;

    private void recibir(Location loc) {
        // Fixes that were already queued can still arrive after a stop, and they are discarded.
        if (loc == null || detenido) return;
        long ahora = System.currentTimeMillis();
        boolean esGps = LocationManager.GPS_PROVIDER.equals(loc.getProvider());

        // ultimaRed is set before the early return below, so a network fix that is dropped can
        // still travel alongside later GPS points.
        if (!esGps) ultimaRed = loc;
        // Network fixes are ignored while GPS has given a fix in the last 60 s, because the GPS
        // fix is more precise.
        if (esGps) ultimoGps = ahora;
        else if (ahora - ultimoGps < 60_000) return;

        Prefs.ultimaUbicacion(this, ahora);
        // An accuracy of -1 means the fix gave none.
        Prefs.precision(this, loc.hasAccuracy() ? loc.getAccuracy() : -1);

        // Llegadas: se revisa en todas las fijaciones, también en la de red.
        Llegadas.revisar(this, loc);

        Controles.revisar(this);

        long intervaloMs = intervaloActual * 1000L;
        // 1) El intervalo marca la pauta: un punto por ciclo, parado o en
        //    movimiento.
        // 2) En movimiento se guarda además un punto si hay 15 m de recorrido,
        //    sin esperar al siguiente intervalo.
        boolean seMovio = ultimoPunto != null && loc.distanceTo(ultimoPunto) >= MIN_METROS;
        // A fix counts as due up to 500 ms early, so fixes arriving slightly before the interval
        // are not skipped. With a 10 s interval, a fix 9.6 s after the last one is stored, and one
        // at 9.4 s is dropped unless it moved at least 15 m. The first fix always passes because
        // ultimoEncolado starts at 0.
        if (ahora - ultimoEncolado < intervaloMs - 500 && !seMovio) return;

        try {
            JSONObject p = new JSONObject();
            // Six decimals keeps about 0.1 m of precision, for example 40.4167754 becomes
            // 40.416775.
            p.put("lat", Math.round(loc.getLatitude() * 1e6) / 1e6);
            p.put("lng", Math.round(loc.getLongitude() * 1e6) / 1e6);
            if (loc.hasAccuracy()) p.put("accuracy", Math.round(loc.getAccuracy()));
            // getSpeed() is in m/s, so ×3.6 gives km/h, rounded to one decimal: 4.17 m/s becomes
            // 15.0 km/h.
            if (loc.hasSpeed()) p.put("kmh", Math.round(loc.getSpeed() * 3.6 * 10) / 10.0);
            int bat = bateria();
            if (bat >= 0) p.put("bateria", bat);
            // The timestamp is in seconds and comes from the fix time, not from the moment it was
            // queued.
            p.put("ts", loc.getTime() / 1000L);
            // Simulated fixes are still queued, but flagged, and the detection time is recorded.
            if (Antifalsa.simulada(loc)) {
                p.put("simulada", true);
                Prefs.falsaDetectada(this, ahora);
            }

            // Si la posición principal es de GPS y hay una ubicación de RED
            // reciente y no simulada, viaja también en este punto.
            if (esGps && ultimaRed != null
                    && ahora - ultimaRed.getTime() < 180_000
                    && !Antifalsa.simulada(ultimaRed)) {
                p.put("red_lat", Math.round(ultimaRed.getLatitude() * 1e6) / 1e6);
                p.put("red_lng", Math.round(ultimaRed.getLongitude() * 1e6) / 1e6);
                if (ultimaRed.hasAccuracy()) p.put("red_acc", Math.round(ultimaRed.getAccuracy()));
                p.put("red_ts", ultimaRed.getTime() / 1000L);
            }

            Cola.get(this).agregarPunto(p);
            ultimoEncolado = ahora;
            ultimoPunto = loc;
        } catch (JSONException ignorar) {}
    }

    /**
     * Revisa si el GPS está encendido. Si lo apagaron, avisa por el aviso de
     * la app y otra vez cada minuto hasta que se encienda.
     */
    private void revisarGps() {
        if (detenido) return;
        boolean permiso = tienePermiso();
        // Missing permission is treated the same as the GPS being off.
        boolean encendido = permiso && gpsEncendido();
        boolean aviso   = Prefs.gpsAvisadoApagado(this);
        long ahora = System.currentTimeMillis();

        // The off flag lives in Prefs, so the gps_apagado event is queued once per off period,
        // even across restarts.
        if (!encendido && !aviso) {
            // Recién lo apagaron: avisa y queda registrado UNA vez.
            Prefs.gpsAvisadoApagado(this, true);
            Cola.get(this).agregarEvento("gps_apagado");
            Avisos.gpsApagado(this);
            ultimoAvisoGps = ahora;
        } else if (encendido && aviso) {
            // Lo volvieron a encender: quita el aviso y reabre la escucha.
            Prefs.gpsAvisadoApagado(this, false);
            Cola.get(this).agregarEvento("gps_activo");
            Avisos.quitarGps(this);
            escuchar();
        } else if (!encendido && (ahora - ultimoAvisoGps) > 60_000) {
            // Sigue apagado: recuerda cada minuto.
            Avisos.gpsApagado(this);
            ultimoAvisoGps = ahora;
        }

        // This retries listening if an earlier escuchar() failed or had no permission.
        if (encendido && !escuchando) escuchar();
    }

    /** % de batería del celular, -1 si no se pudo leer. */
    private int bateria() {
        Intent i = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (i == null) return -1;
        int nivel = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int escala = i.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (nivel < 0 || escala <= 0) return -1;
        // Example: level 45 on a scale of 50 gives 90%.
        return Math.round(nivel * 100f / escala);
    }

    // ---- envío ------------------------------------------------------------

    /** Última revisión de las señales de riesgo. */
    private long ultimoRiesgo = 0;

    /**
     * Revisa las señales de riesgo cada 5 minutos y encola un evento solo si
     * cambiaron desde el último envío.
     */
    private void revisarRiesgo() {
        long ahora = System.currentTimeMillis();
        // The first call always runs, because ultimoRiesgo starts at 0.
        if (ahora - ultimoRiesgo < 5 * 60 * 1000L) return;
        ultimoRiesgo = ahora;
        String riesgo = Antifalsa.riesgo(this);
        // Only a change from the last value sent is queued.
        if (riesgo.equals(Prefs.riesgoEnviado(this))) return;
        Cola.get(this).agregarEvento("riesgo:" + riesgo);
        Prefs.riesgoEnviado(this, riesgo);
    }

    /** Manda la cola al servidor hasta que se vacía o se cae la conexión. */
    private void enviarTodo() {
        Cola cola = Cola.get(this);
        // At most 20 batches per call, so up to 20 × 50 = 1000 points per tick. This stops one
        // cycle from blocking the handler thread indefinitely.
        for (int i = 0; i < 20; i++) {          // tope de seguridad por ciclo
            if (cola.vacia()) return;
            Cola.Lote lote = cola.tomarLote(LOTE);
            // A batch can come back empty even when the queue is not empty, and in that case
            // sending stops.
            if (lote.vacio()) return;

            JSONObject body = new JSONObject();
            try {
                body.put("id", Prefs.identificador(this));
                body.put("puntos", lote.puntos);
                body.put("eventos", lote.eventos);
            } catch (JSONException e) { return; }

            String url = Api.base(Prefs.servidor(this)) + "api/guardar.php";
            Api.Respuesta r = Api.post(url, body);

            if (r.sinConexion()) {
                Prefs.sinInternet(this, true);
                return; // sin red: todo lo tomado sigue en la cola
            }
            Prefs.sinInternet(this, false);

            if (r.ok()) {
                // Points leave the queue only after the server accepts them. Every other branch
                // either keeps the batch for the next tick or drops it on purpose.
                cola.borrar(lote);
                Prefs.ultimoEnvio(this, System.currentTimeMillis());
                Prefs.error(this, "");
                if (r.json != null) {
                    // Estado de emergencia para pintar el aviso persistente.
                    if (lote.cantidadPuntos() > 0) Prefs.enAlerta(this, r.json.optBoolean("en_alerta", false));
                    // El servidor marcó un GPS falso: queda registrado.
                    if (!r.json.isNull("gps_falso") && !r.json.optString("gps_falso", "").isEmpty()) {
                        Prefs.falsaDetectada(this, System.currentTimeMillis());
                    }
                    // Nombre de ruta que se está siguiendo (vacío si no hay).
                    if (r.json.has("ruta")) {
                        // A null route is saved as an empty string.
                        String ruta = r.json.isNull("ruta") ? "" : r.json.optString("ruta", "");
                        Prefs.guardarRuta(this, ruta);
                    }
                    aplicarCustodia(r.json);
                }
            } else if (r.codigo == 404) {
                // La nube ya no reconoce esta app: se limpia el vínculo.
                desvinculado();
                return;
            } else if (r.codigo == 403) {
                // A 403 keeps the batch and stops the loop, so the same request is not repeated 20
                // times.
                Prefs.error(this, r.error());
                return; // no reintentar en bucle
            } else if (r.codigo >= 400 && r.codigo < 500 && r.codigo != 429) {
                // Otro error del cliente: reintentar no arreglaría nada.
                cola.borrar(lote);
                // sigue con el siguiente lote
            } else {
                Prefs.error(this, r.error());
                return;
            }
        }
    }

    /**
     * La nube ya no reconoce esta app: se marca como desvinculada, se vacía
     * la cola, se avisa al operador y se detiene el rastreo.
     */
    private void desvinculado() {
        Prefs.marcarDesvinculado(this);
        // Los puntos pendientes ya no tienen a dónde llegar: se descartan.
        Cola.get(this).vaciar();
        Avisos.aviso(this, "Este celular ya no está vinculado",
                "Tu supervisor desvinculó este celular o vinculó otro a tu moto. "
                        + "Abre la app para vincularlo de nuevo.");
        detener(false);
    }

    /**
     * Aplica el estado de custodia, destino, chat e intervalo que manda la
     * respuesta del servidor.
     */
    private void aplicarCustodia(JSONObject json) {
        if (json.has("custodia"))    Prefs.guardarCustodia(this, json.optJSONObject("custodia"));
        if (json.has("mi_custodia")) Prefs.guardarMiCustodia(this, json.optJSONObject("mi_custodia"));
        if (json.has("destino"))     Prefs.guardarDestino(this, json.optJSONObject("destino"));
        if (json.has("chat"))        aplicarChat(this, json.optJSONObject("chat"));
        // Intervalo de la nube: si cambió (mínimo 3 s), se guarda y se
        // reabre la escucha con el nuevo valor.
        int intervalo = json.optInt("intervalo", 0);
        // A missing interval (0) or one under 3 s is ignored.
        if (intervalo >= 3 && intervalo != Prefs.intervalo(this)) {
            Prefs.intervalo(this, intervalo);
            escuchar();
        }
    }

    /**
     * Guarda el estado del chat y avisa una sola vez por mensaje nuevo no
     * leído, salvo que la pantalla del chat esté visible.
     */
    static void aplicarChat(Context ctx, JSONObject chat) {
        Prefs.guardarChat(ctx, chat);
        if (chat == null) return;
        int ultimo = chat.optInt("ultimo", 0);
        // chatAvisado holds the highest message id already notified, so each new id notifies only
        // once.
        if (chat.optInt("no_leidos", 0) > 0
                && ultimo > Prefs.chatAvisado(ctx) && !ChatActivity.visible) {
            Prefs.chatAvisado(ctx, ultimo);
            String quien = "custodia".equals(chat.optString("tipo"))
                    ? "El cliente de la custodia" : "El cliente";
            Avisos.chat(ctx, "💬 " + quien + " te escribió", "Toca para leer y responder.");
        }
    }

    /** Pide al servidor el intervalo, los datos de la moto y la versión nueva. */
    private void refrescarConfig() {
        // The time is stamped before the request, so a failed request waits the full 15 minutes
        // instead of retrying every tick.
        ultimaConfig = System.currentTimeMillis();
        String url = Api.base(Prefs.servidor(this)) + "api/app/config.php?id=" + Api.codificar(Prefs.identificador(this))
                + "&version=" + Api.codificar(BuildConfig.VERSION_NAME);
        Api.Respuesta r = Api.get(url);

        // La nube ya no reconoce la unidad.
        if (r.codigo == 404) { desvinculado(); return; }

        if (r.ok() && r.json != null) {
            int intervalo = r.json.optInt("intervalo", Prefs.intervalo(this));
            Prefs.guardarConfig(this,
                    r.json.optString("moto", Prefs.moto(this)),
                    r.json.optString("empresa", Prefs.empresa(this)),
                    intervalo,
                    r.json.isNull("ruta") ? "" : r.json.optString("ruta", ""));
            JSONObject v = r.json.optJSONObject("version");
            if (v != null) Prefs.guardarVersionNueva(this,
                    v.optInt("codigo", 0),
                    v.optString("nombre", ""),
                    v.optString("url", ""));
            if (r.json.has("custodia"))    Prefs.guardarCustodia(this, r.json.optJSONObject("custodia"));
            if (r.json.has("mi_custodia")) Prefs.guardarMiCustodia(this, r.json.optJSONObject("mi_custodia"));
            if (r.json.has("destino"))     Prefs.guardarDestino(this, r.json.optJSONObject("destino"));
            if (r.json.has("chat"))        aplicarChat(this, r.json.optJSONObject("chat"));
            // Créditos de cobranza.
            if (r.json.has("cobranza"))
                Prefs.guardarCobranza(this, r.json.optJSONObject("cobranza"));
            // escuchar() reads the interval from Prefs, so this call stays after guardarConfig.
            if (intervalo != intervaloActual) escuchar();
        }
    }

    // ---- ciclo de tics ----------------------------------------------------

    private final Runnable tic = new Runnable() {
        @Override public void run() {
            if (detenido) return;
            revisarGps();              // por si apagaron el GPS sin avisar al sistema
            revisarRiesgo();
            enviarTodo();
            Entregas.enviarPendientes(RastreoService.this);
            // ultimaConfig starts at 0, so the first tick always fetches the configuration.
            if (System.currentTimeMillis() - ultimaConfig > CADA_CONFIG_MS) refrescarConfig();
            actualizarNotificacion();
            // There is a 3 s floor between ticks, so an interval of 0 or 1 still waits 3000 ms.
            // The tick is not rescheduled if this cycle stopped the service, for example through
            // desvinculado().
            if (!detenido) h.postDelayed(this, Math.max(3000, Prefs.intervalo(RastreoService.this) * 1000L));
        }
    };

    private void actualizarNotificacion() {
        if (detenido) return;
        int pend = Cola.get(this).contarPuntos();
        String texto;
        if (Prefs.gpsAvisadoApagado(this)) texto = "⚠️ GPS apagado: actívalo para continuar";
        else if (!Prefs.error(this).isEmpty()) texto = "⚠️ " + Prefs.error(this);
        else if (Prefs.sinInternet(this)) texto = "Sin internet · " + pend + " ubicaciones guardadas";
        else {
            long ul = Prefs.ultimoEnvio(this);
            texto = ul > 0
                    ? "Enviando · último envío " + new SimpleDateFormat("HH:mm", Locale.US).format(new Date(ul))
                    : "Buscando señal GPS…";
            // Nombre de ruta, para que el chofer sepa qué ruta está siguiendo.
            String ruta = Prefs.ruta(this);
            if (!ruta.isEmpty()) texto += " · Ruta: " + ruta;
        }
        Avisos.actualizarRastreo(this, texto);
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    // ---- ayudas para arrancar / pedir detener -----------------------------

    public static void iniciar(Context ctx) {
        Intent i = new Intent(ctx, RastreoService.class);
        // On Android O and later, startForegroundService requires startForeground() to be called
        // soon after, which is why onStartCommand does it first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i);
        else ctx.startService(i);
    }

    public static void pedirDetener(Context ctx) {
        Intent i = new Intent(ctx, RastreoService.class).setAction(ACCION_DETENER);
        ctx.startService(i);
    }
}
