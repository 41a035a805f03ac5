package es.elnolio.rastreo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pantalla unica. Dos estados: (1) sin vincular -> escanear QR o escribir
 * el codigo; (2) vinculado -> permisos, INICIAR/DETENER, SOS y novedades.
 */
public class MainActivity extends Activity {

    /**
     * Shared palette for every builder below; the same constants also pick state colours, for
     * example ROJO for DETENER and VERDE for INICIAR.
     */
    private static final int AZUL  = Color.parseColor("#1E3A8A");
    private static final int VERDE = Color.parseColor("#16A34A");
    private static final int ROJO  = Color.parseColor("#DC2626");
    private static final int GRIS  = Color.parseColor("#64748B");
    private static final int TEXTO = Color.parseColor("#0F172A");
    private static final int FONDO = Color.parseColor("#F1F5F9");

    /**
     * Holds exactly one scroll view for the current screen. On the main screen it also holds the
     * full-screen GPS overlay, which is added last so it draws on top.
     */
    private FrameLayout raiz;
    /**
     * Main-looper handler that runs both the 2 s repaint loop and the delayed SOS trigger; onPause
     * and tocarSos must remove their callbacks from it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Name of the screen currently built ("vincular" or "principal"). Setting it to an empty
     * string makes the next mostrar() tear down and rebuild, even if the link state has not
     * changed.
     */
    private String pantalla = "";

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        // Antes de todo: si un arranque anterior se cerro por error, la
        // traza queda guardada y la pantalla de vincular ofrece copiarla.
        Fallos.instalar(this);
        Avisos.crearCanales(this);
        // onCreate only installs an empty root; nothing is drawn here because onResume, which
        // always follows, clears pantalla and calls mostrar().
        raiz = new FrameLayout(this);
        raiz.setBackgroundColor(FONDO);
        setContentView(raiz);
        // Un enlace que abre la app por primera vez ofrece vincular sin escanear.
        if (s == null) abrirEnlace(getIntent());
    }

    /**
     * Links that arrive while this activity already exists land here. setIntent makes later
     * getIntent() calls see the newest link rather than the one that first opened the activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        abrirEnlace(intent);
    }

    /**
     * Onboarding por enlace: rastreo://...?c=CODIGO&s=https://servidor.
     * Confirma antes de vincular y, si el celular ya estaba vinculado,
     * advierte que se reemplaza.
     */
    private void abrirEnlace(Intent intent) {
        // A plain launcher start carries no data URI and returns at once, so the normal screen
        // opens.
        if (intent == null || intent.getData() == null) return;
        Uri uri = intent.getData();
        // Only the rastreo scheme is handled; any other URI routed here is ignored without a
        // message.
        if (!"rastreo".equals(uri.getScheme())) return;
        // Una query malformada no debe tirar la app: se ignora en silencio
        // y la app abre normal sin vincular.
        String codigo;
        String servidor;
        // For a non-hierarchical URI, Uri.getQueryParameter throws UnsupportedOperationException,
        // which is a RuntimeException and is caught by the handler below.
        try {
            codigo = uri.getQueryParameter("c");
            servidor = uri.getQueryParameter("s");
        } catch (RuntimeException e) { return; }
        // The code must be exactly 8 letters or digits once separators are stripped. For example,
        // "abcd-efgh" becomes "abcdefgh" (8 characters) and passes, while a 7-character code is
        // dropped without any dialog.
        if (codigo == null) return;
        if (codigo.replaceAll("[^A-Za-z0-9]", "").length() != 8) return;

        String base = Api.base(servidor != null && servidor.startsWith("https://")
                ? servidor : Prefs.servidor(this));
        // Only the host is shown in the confirmation, so the user can see which server they are
        // about to link to before accepting.
        String host = Uri.parse(base).getHost();

        // When the phone is already linked, the dialog names the current moto and warns that
        // linking will replace it; otherwise the warning part is empty.
        String aviso = Prefs.vinculado(this)
                ? "Este celular ya está vinculado a " + Prefs.moto(this)
                + ". Si continúas, se vinculará a la moto de este código.\n\n" : "";
        // The link is made only after the user confirms. No button is passed to vincular() because
        // the dialog has no button to disable.
        new AlertDialog.Builder(this)
                .setTitle("Vincular este celular")
                .setMessage(aviso + "Código: " + codigo.toUpperCase(Locale.US) + "\nServidor: " + host)
                .setPositiveButton("Vincular", (d, w) -> vincular(codigo, base, null))
                .setNegativeButton("Cancelar", null)
                .show();
    }

    /**
     * Every return to the foreground rebuilds the screen, so view references, permission rows and
     * the selected screen all start fresh. This also restarts the repaint loop that onPause
     * stopped.
     */
    @Override
    protected void onResume() {
        super.onResume();
        pantalla = "";   // siempre redibujar al volver
        mostrar();
        ui.post(refresco);
        // All network work on resume happens only when linked; an unlinked phone just shows the
        // link screen.
        if (Prefs.vinculado(this)) {
            // Red de seguridad: si el rastreo quedo encendido, se vuelve a
            // arrancar el servicio, siempre que sigan los permisos minimos.
            if (Prefs.activo(this) && permisosMinimos())
                try { RastreoService.iniciar(this); } catch (RuntimeException ignorar) {}
            // Network calls run off the main thread. Pending deliveries are sent before the config
            // sync, and refrescarConfig itself posts its UI work back with runOnUiThread.
            new Thread(() -> {
                Entregas.enviarPendientes(this);
                // Sync completo con el panel: moto eliminada, otro celular
                // vinculado o cambio de ruta se notan al volver a la app.
                refrescarConfig();
            }).start();
        }
    }

    /**
     * Stopping the loop here pairs with ui.post(refresco) in onResume, so only one loop runs at a
     * time and none runs while the activity is hidden.
     */
    @Override
    protected void onPause() { ui.removeCallbacks(refresco); super.onPause(); }

    // Pinta el estado local cada 2 s SIN volver a preguntarle al servidor.
    private final Runnable refresco = new Runnable() {
        // The loop reschedules itself every 2000 ms. actualizarPrincipal returns at once unless
        // the main screen is showing, so on the link screen the loop costs almost nothing.
        public void run() { actualizarPrincipal(); ui.postDelayed(this, 2000); }
    };

    /**
     * Chooses the screen from Prefs.vinculado and rebuilds only when the choice differs from
     * pantalla. Callers that need a forced redraw clear pantalla first.
     */
    private void mostrar() {
        String nueva = Prefs.vinculado(this) ? "principal" : "vincular";
        if (nueva.equals(pantalla)) return;
        pantalla = nueva;
        raiz.removeAllViews();
        if ("vincular".equals(nueva)) pantallaVincular();
        else pantallaPrincipal();
    }

    // ================= Vincular =================

    private void pantallaVincular() {
        // Builds the link screen in order: header, an optional remote-unlink notice, an optional
        // crash card, instructions, scan button, code input, link button and server label.
        LinearLayout col = columna();
        col.addView(encabezado("ElnoLio Track", "Vincula este celular con tu unidad"));

        // Desvinculado remoto: se explica al usuario en vez de callar.
        if (Prefs.desvinculado(this)) {
            col.addView(tarjeta(ROJO,
                    texto("Este celular fue desvinculado por tu supervisor (o se vinculó "
                            + "otro celular a tu moto). Pide un código nuevo para volver a "
                            + "vincularlo.", 15, Color.WHITE, false)));
        }

        // Cierre inesperado de una corrida anterior: queda visible el
        // detalle para copiarlo a soporte.
        String crash = Fallos.ultimo(this);
        // Fallos.ultimo returns an empty string when no crash is stored, so the card appears only
        // after a crash.
        if (!crash.isEmpty()) {
            // Long traces are cut for display. A 1000-character trace shows its first 700
            // characters plus "…", but the copy button reads Fallos.ultimo again, so the full text
            // is copied.
            String muestra = crash.length() > 700 ? crash.substring(0, 700) + "…" : crash;
            TextView cuerpo = texto(muestra, 11, TEXTO, false);
            cuerpo.setTypeface(Typeface.MONOSPACE);
            Button copiar = boton("Copiar error", AZUL);
            copiar.setOnClickListener(v -> {
                ClipboardManager cb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (cb != null) cb.setPrimaryClip(ClipData.newPlainText("error", Fallos.ultimo(this)));
                toast("Copiado. Pégalo en WhatsApp para enviarlo.");
            });
            Button ocultar = boton("Ocultar", GRIS);
            // Hiding deletes the stored trace and forces a rebuild, so the card disappears at once
            // and enviarFallo has nothing left to send.
            ocultar.setOnClickListener(v -> { Fallos.borrar(this); pantalla = ""; mostrar(); });
            col.addView(tarjeta(Color.parseColor("#FEF3C7"),
                    texto("⚠ La app se cerró por un error la última vez. Copia el detalle y "
                            + "envíalo a soporte:", 14, TEXTO, true),
                    cuerpo, copiar, ocultar), margen(0, 0, 0, 12));
        }

        col.addView(tarjeta(Color.WHITE,
                texto("1. Pide a tu supervisor el código QR de tu moto (está en el panel, "
                        + "en \"Cómo conectar el celular\").", 15, TEXTO, false),
                texto("2. Escanéalo con el botón de abajo, o escribe el código de 8 letras.",
                        15, TEXTO, false)));

        // Tapping goes through escanear(), which may first ask for the camera permission instead
        // of opening the scanner.
        Button escanear = boton("📷  Escanear código QR", AZUL);
        escanear.setOnClickListener(v -> escanear());
        col.addView(escanear, margen(0, 16, 0, 8));

        col.addView(texto("o escribe el código:", 14, GRIS, false), margen(0, 12, 0, 4));
        // The typed code goes through vincular(), which uppercases it and strips everything except
        // A–Z and 0–9, so the dash in the hint is optional.
        EditText input = new EditText(this);
        input.setHint("ABCD-EFGH");
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // A limit of 9 leaves room for 8 characters plus one separator, for example "ABCD-EFGH".
        // AllCaps uppercases input as it is typed, and vincular() uppercases again anyway.
        input.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(9), new InputFilter.AllCaps()});
        input.setTextSize(24);
        input.setGravity(Gravity.CENTER);
        input.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        input.setBackground(fondoRedondeado(Color.WHITE, Color.parseColor("#CBD5E1")));
        input.setPadding(dp(12), dp(12), dp(12), dp(12));
        col.addView(input);

        // Typed codes always use the saved server. Only a QR or a link can bring a different one.
        Button vincular = boton("Vincular", VERDE);
        // Se pasa el boton para deshabilitarlo mientras se vincula.
        vincular.setOnClickListener(v -> vincular(input.getText().toString(),
                Prefs.servidor(this), vincular));
        col.addView(vincular, margen(0, 12, 0, 8));

        // The label reads the server when the screen is built; cambiarServidor forces a rebuild so
        // the label shows the new value.
        TextView srv = texto("Servidor: " + Prefs.servidor(this) + "  (tocar para cambiar)",
                12, GRIS, false);
        srv.setOnClickListener(v -> cambiarServidor());
        col.addView(srv, margen(0, 24, 0, 0));

        raiz.addView(desplazable(col));
    }

    /**
     * Without the camera permission, this asks for it with request code 4.
     * onRequestPermissionsResult calls escanear() again when it is granted, and the scanner then
     * opens.
     */
    private void escanear() {
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 4);
            return;
        }
        // Throwable is caught, not only exceptions, so even an Error from the scanner library ends
        // in a dialog that includes the failure text, and the app keeps running.
        try {
            abrirLector();
        } catch (Throwable t) {
            // Jamas tirar la app: si la camara no abre, la ruta de respaldo
            // es leer el QR con la camara normal (abre el navegador) o
            // escribir el codigo.
            mensaje("No se pudo abrir la cámara",
                    "Escanea el QR con la cámara normal del celular: se abrirá una página "
                    + "con el botón \"Abrir en la app\". También puedes escribir el código "
                    + "de 8 letras.\n\n(" + t + ")");
        }
    }

    /**
     * Configures the ZXing scanner for QR codes only, without a beep, and with rotation allowed.
     * Its result comes back through onActivityResult.
     */
    private void abrirLector() {
        IntentIntegrator ii = new IntentIntegrator(this);
        ii.setDesiredBarcodeFormats("QR_CODE");
        ii.setPrompt("Apunta al código QR del panel");
        ii.setBeepEnabled(false);
        ii.setOrientationLocked(false);
        ii.initiateScan();
    }

    /**
     * parseActivityResult returns null for results that are not from the scanner; those go on to
     * super. A cancelled scan gives a result with null contents and is ignored.
     */
    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        IntentResult result = IntentIntegrator.parseActivityResult(req, res, data);
        if (result != null) {
            if (result.getContents() != null) procesarQr(result.getContents());
            return;
        }
        super.onActivityResult(req, res, data);
    }

    /**
     * El QR del panel puede ser una URL (https://.../app/?c=CODIGO): de ahi
     * salen el servidor y el codigo. El QR tambien puede traer el codigo
     * desnudo.
     */
    private void procesarQr(String contenido) {
        // The scanned text is trimmed, and it starts from the saved server so that a QR holding
        // only a bare code links to that server.
        String trozo = contenido.trim();
        String codigo = null;
        String server = Prefs.servidor(this);

        // URL form: the server is everything before "/app/" plus the slash. If "/app/" starts at
        // index 9, the server is the first 10 characters and ends in "/". The code comes from the
        // c query parameter.
        int idx = trozo.indexOf("/app/");
        if (idx > 0 && trozo.startsWith("https://")) {
            server = trozo.substring(0, idx + 1);
            // Try guarda: una query malformada no debe matar el escaneo.
            try { codigo = Uri.parse(trozo).getQueryParameter("c"); }
            catch (RuntimeException ignorar) { codigo = null; }
        } else if (trozo.replaceAll("[^A-Za-z0-9]", "").length() == 8) {
            codigo = trozo;
        }

        // A URL with no c parameter, or with an empty one, is rejected the same way as unrelated
        // text.
        if (codigo == null || codigo.isEmpty()) {
            toast("Ese código QR no es de la app de rastreo");
            return;
        }
        // Si el QR trae otro servidor, se confirma antes de vincular.
        final String cod = codigo;
        // Both sides are normalized through Api.base before comparing, so a QR for the saved
        // server links at once and any other server asks for confirmation, with its host shown.
        final String base = Api.base(server);
        if (!base.equals(Api.base(Prefs.servidor(this)))) {
            new AlertDialog.Builder(this)
                    .setTitle("Vincular este celular")
                    .setMessage("Código: " + cod.toUpperCase(Locale.US)
                            + "\nServidor: " + Uri.parse(base).getHost())
                    .setPositiveButton("Vincular", (d, w) -> vincular(cod, base, null))
                    .setNegativeButton("Cancelar", null)
                    .show();
            return;
        }
        // The raw server is passed here; vincular() applies Api.base itself before it posts.
        vincular(codigo, server, null);
    }

    /**
     * Normalizes the entry to uppercase A–Z0–9 ("abcd-efgh" becomes "ABCDEFGH") and rejects any
     * length other than 8 before any network call, so a bad code never reaches the server.
     */
    private void vincular(String entrada, String server, Button boton) {
        String codigo = entrada.toUpperCase(Locale.US).replaceAll("[^A-Z0-9]", "");
        if (codigo.length() != 8) { toast("El código tiene 8 letras o números"); return; }
        // The button stays disabled during the request and is re-enabled in the UI callback
        // whatever the outcome, so repeated taps cannot start parallel link requests.
        if (boton != null) { boton.setEnabled(false); boton.setText("Vinculando…"); }

        // The POST runs on its own thread; the result comes back through runOnUiThread, because
        // the views, toasts and dialogs need the main thread.
        new Thread(() -> {
            JSONObject body = new JSONObject();
            try {
                body.put("codigo", codigo);
                body.put("modelo", (Build.MANUFACTURER + " " + Build.MODEL).trim());
                body.put("version", BuildConfig.VERSION_NAME);
            } catch (JSONException ignorar) {}
            // The body carries the code, the device maker and model, and the app's version string.
            Api.Respuesta r = Api.post(Api.base(server) + "api/app/vincular.php", body);

            runOnUiThread(() -> {
                if (boton != null) { boton.setEnabled(true); boton.setText("Vincular"); }
                // Success requires an OK response and a non-empty identificador. Anything else,
                // including a reply that is OK but missing that field, shows r.error() in a
                // dialog.
                if (r.ok() && r.json != null && !r.json.optString("identificador", "").isEmpty()) {
                    // Before the new link is saved, the local queue is emptied and the GPS-off
                    // notice flag is reset, so nothing queued under the previous link is kept.
                    Cola.get(this).vaciar();                  // re-vinculado = cuenta limpia
                    Prefs.gpsAvisadoApagado(this, false);
                    // The base is stored already normalized. The interval falls back to 10 when
                    // the server omits it.
                    Prefs.guardarVinculo(this, Api.base(server),
                            r.json.optString("identificador"),
                            r.json.optString("moto"), r.json.optString("empresa"),
                            r.json.optInt("intervalo", 10));
                    toast("✅ Vinculado a " + r.json.optString("moto"));
                    // Clearing pantalla makes mostrar() switch to the main screen now that Prefs
                    // reports a link.
                    pantalla = "";
                    mostrar();
                } else {
                    mensaje("No se pudo vincular", r.error());
                }
            });
        }).start();
    }

    private void cambiarServidor() {
        EditText in = new EditText(this);
        in.setText(Prefs.servidor(this));
        in.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        new AlertDialog.Builder(this)
                .setTitle("Dirección del servidor")
                .setMessage("Normalmente no hay que cambiarla. El código QR ya la trae.")
                .setView(in)
                .setPositiveButton("Guardar", (d, w) -> {
                    String s = in.getText().toString().trim();
                    if (!s.startsWith("https://")) { toast("Debe empezar con https://"); return; }
                    getSharedPreferences("rastreo", MODE_PRIVATE)
                            .edit().putString("servidor", Api.base(s)).apply();
                    pantalla = "";
                    mostrar();
                })
                .setNegativeButton("Cancelar", null).show();
    }

    // ================= Principal =================

    private TextView tvMoto, tvEmpresa, tvEstado, tvDetalle, tvRuta, tvPermisosOk;
    /**
     * Hidden unless the stored update code is above this build's version code and an update URL
     * is stored; tapping it opens that URL.
     */
    private TextView tvVersion;          // boton "hay una version nueva"
    private Button btnPrincipal;         // INICIAR / DETENER
    /**
     * Touch-driven, not click-driven, so tocarSos can time how long the finger is held.
     */
    private Button btnSos;
    /**
     * Full-screen overlay added last to raiz; actualizarPrincipal shows it and fills its texts for
     * either the GPS case or the fake-location case.
     */
    private View bloqueo;
    private TextView tvBloqueoIcono, tvBloqueoTitulo, tvBloqueoTexto;
    private Button btnBloqueo;
    /**
     * True from the moment an SOS fires until its response is handled; tocarSos ignores every
     * touch while it is set, so one hold cannot send two alerts.
     */
    private boolean enviandoSos = false;

    /**
     * Builds every card once with empty texts. actualizarPrincipal later fills the texts and
     * toggles visibility, so a card with no data stays GONE and leaves no gap.
     */
    private void pantallaPrincipal() {
        LinearLayout col = columna();

        tvMoto = texto("", 24, Color.WHITE, true);
        tvEmpresa = texto("", 14, Color.parseColor("#BFDBFE"), false);
        col.addView(tarjeta(AZUL, tvMoto, tvEmpresa));

        // Boton de actualizacion, discreto: solo aparece cuando el servidor
        // anuncia una version nueva.
        tvVersion = texto("", 14, Color.WHITE, true);
        // Its text and visibility are set only in actualizarPrincipal, which runs at the end of
        // this method.
        tvVersion.setBackground(fondoRedondeado(Color.parseColor("#7C3AED"), Color.TRANSPARENT));
        tvVersion.setPadding(dp(14), dp(12), dp(14), dp(12));
        // The URL is read at tap time, so a URL saved by a later sync is used without a rebuild;
        // abrir() ignores an empty one.
        tvVersion.setOnClickListener(v -> abrir(Prefs.versionNuevaUrl(this)));
        col.addView(tvVersion, margen(0, 12, 0, 0));

        // Custodia de carga: solo se muestra si la moto esta en una.
        tvCustodia = texto("", 15, Color.parseColor("#78350F"), true);
        btnChatCustodia = boton("💬 Chat con el cliente", Color.parseColor("#7C3AED"));
        btnChatCustodia.setTextSize(15);
        btnChatCustodia.setOnClickListener(v ->
                startActivity(new Intent(this, ChatActivity.class)));
        // Shown whenever a custody name is stored, even while tracking is stopped; the chat button
        // inside it also depends on chatAbierto("custodia").
        tarjetaCustodia = tarjeta(Color.parseColor("#FEF3C7"), tvCustodia, btnChatCustodia);
        col.addView(tarjetaCustodia, margen(0, 12, 0, 0));

        // Soy el JEFE de una custodia: el botón de iniciar/finalizar
        // aparece solo cuando me toca a mí (empezó mi turno, o llegamos al
        // destino).
        tvJefe = texto("", 15, Color.parseColor("#1E3A8A"), true);
        // Its label, colour, enabled state and visibility are all rewritten by pintarJefe for the
        // start and finish cases.
        btnJefe = boton("▶ Iniciar custodia", VERDE);
        btnJefe.setTextSize(17);
        btnJefe.setOnClickListener(v -> abrirCustodiaJefe());
        // El BLOQUE de la custodia (texto + botones) es una TARJETA: si todo
        // queda oculto no deja un hueco azul vacío.
        tvControl = texto("", 15, Color.parseColor("#1E3A8A"), true);
        // The control text and button start GONE; pintarControl shows them only for a custody in
        // progress that has a next report time.
        tvControl.setVisibility(View.GONE);
        btnControl = boton("📻  REPORTAR CONTROL", Color.parseColor("#1E3A8A"));
        btnControl.setTextSize(17);
        btnControl.setVisibility(View.GONE);
        btnControl.setOnClickListener(v -> startActivity(new Intent(this, ControlActivity.class)));
        // The whole card starts hidden and is shown only by pintarJefe, when the stored custody
        // marks this phone as jefe.
        tarjetaJefe = tarjeta(Color.parseColor("#DBEAFE"), tvJefe, tvControl, btnControl, btnJefe);
        tarjetaJefe.setVisibility(View.GONE);
        col.addView(tarjetaJefe, margen(0, 12, 0, 0));

        // Destino del viaje: se pinta solo cuando el panel asigno uno.
        tvDestino = texto("", 16, TEXTO, true);
        tvDestinoAviso = texto("", 13, GRIS, false);
        Button gmaps = boton("🧭  Google Maps", AZUL);
        gmaps.setOnClickListener(v -> navegar(false));
        Button waze = boton("🚗  Waze", Color.parseColor("#0E7490"));
        waze.setOnClickListener(v -> navegar(true));
        LinearLayout filaNav = new LinearLayout(this);
        filaNav.setOrientation(LinearLayout.HORIZONTAL);
        // Weight 1 on both buttons with zero width splits the row evenly between the two
        // navigation apps.
        LinearLayout.LayoutParams wg = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        wg.setMargins(0, dp(10), dp(4), 0); filaNav.addView(gmaps, wg);
        LinearLayout.LayoutParams ww = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        ww.setMargins(dp(4), dp(10), 0, 0); filaNav.addView(waze, ww);

        // Datos mínimos de la ENTREGA (cliente, pedido, qué lleva y cuánto
        // cobrar) y la confirmación. Solo aparecen si el panel mandó esos datos.
        tvDestinoDatos = texto("", 15, TEXTO, false);
        tvEntregaEstado = texto("", 14, Color.parseColor("#B45309"), true);
        Button btnOk = boton("✅  Confirmar entrega", VERDE);
        btnOk.setOnClickListener(v -> abrirEntrega("entregar"));
        Button btnFail = boton("❌  No se pudo", ROJO);
        btnFail.setOnClickListener(v -> abrirEntrega("no_entregar"));
        filaEntrega = new LinearLayout(this);
        filaEntrega.setOrientation(LinearLayout.HORIZONTAL);
        // Weights of 1.3 and 1 give the confirm button 1.3/2.3, about 57% of the row, and the
        // failure button the rest.
        LinearLayout.LayoutParams wo = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.3f);
        wo.setMargins(0, dp(10), dp(4), 0); filaEntrega.addView(btnOk, wo);
        LinearLayout.LayoutParams wn = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        wn.setMargins(dp(4), dp(10), 0, 0); filaEntrega.addView(btnFail, wn);

        // Llamar / WhatsApp abren la app correspondiente y avisan al
        // servidor del contacto.
        btnLlamar = boton("📞 Llamar", Color.parseColor("#0F766E"));
        btnLlamar.setTextSize(15);
        btnLlamar.setOnClickListener(v -> contactar(false));
        btnWhatsapp = boton("WhatsApp", Color.parseColor("#16A34A"));
        btnWhatsapp.setTextSize(15);
        btnWhatsapp.setOnClickListener(v -> contactar(true));
        // Chat del viaje, solo si el panel lo abrio.
        btnChat = boton("💬 Chat", Color.parseColor("#7C3AED"));
        btnChat.setTextSize(15);
        btnChat.setOnClickListener(v -> startActivity(new Intent(this, ChatActivity.class)));
        filaContacto = new LinearLayout(this);
        filaContacto.setOrientation(LinearLayout.HORIZONTAL);
        // All three contact buttons get equal weight. A button set to GONE gives up its share, so
        // one visible button fills the row.
        for (Button b : new Button[]{btnLlamar, btnWhatsapp, btnChat}) {
            LinearLayout.LayoutParams w = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            w.setMargins(dp(2), dp(8), dp(2), 0);
            filaContacto.addView(b, w);
        }

        // The whole destination card is hidden when destinoActual() returns null, meaning nothing
        // is stored, or the stored JSON is unparsable or has no lat/lng.
        tarjetaDestino = tarjeta(Color.parseColor("#EFF6FF"),
                texto("📍 Tu destino ahora", 12, AZUL, true),
                tvDestino, tvDestinoDatos, tvDestinoAviso, filaNav, filaContacto,
                tvEntregaEstado, filaEntrega);
        col.addView(tarjetaDestino, margen(0, 12, 0, 0));

        // Cobranza de campo: solo visible cuando el servidor la activa para
        // este repartidor.
        tvCobranza = texto("", 15, Color.parseColor("#14532D"), true);
        Button btnCobros = boton("💵  Ver mis visitas de hoy", VERDE);
        btnCobros.setOnClickListener(v -> startActivity(new Intent(this, CobranzaActivity.class)));
        tarjetaCobranza = tarjeta(Color.parseColor("#DCFCE7"),
                texto("💵 Cobranza de hoy", 12, Color.parseColor("#166534"), true),
                tvCobranza, btnCobros);
        // Stays hidden until pintarCobranza finds a stored object with activa set to true.
        tarjetaCobranza.setVisibility(View.GONE);
        col.addView(tarjetaCobranza, margen(0, 12, 0, 0));

        tvEstado = texto("", 20, TEXTO, true);
        tvDetalle = texto("", 14, GRIS, false);
        tvRuta = texto("", 14, AZUL, true);
        col.addView(tarjeta(Color.WHITE, tvEstado, tvDetalle, tvRuta), margen(0, 12, 0, 0));

        // A single button toggles between INICIAR and DETENER; actualizarPrincipal rewrites its
        // text and background from Prefs.activo on every tick.
        btnPrincipal = boton("INICIAR", VERDE);
        btnPrincipal.setTextSize(22);
        btnPrincipal.setMinHeight(dp(72));
        btnPrincipal.setOnClickListener(v -> alTocarPrincipal());
        col.addView(btnPrincipal, margen(0, 16, 0, 0));

        // SOS: mantener presionado ~2 s para evitar disparos por accidente.
        btnSos = boton("🆘  SOS · mantén presionado", ROJO);
        btnSos.setTextSize(18);
        btnSos.setMinHeight(dp(64));
        // A method reference to tocarSos receives ACTION_DOWN/UP/CANCEL, which a click listener
        // would not expose.
        btnSos.setOnTouchListener(this::tocarSos);
        col.addView(btnSos, margen(0, 12, 0, 0));

        Button novedad = boton("📝  Enviar una novedad al supervisor",
                Color.parseColor("#334155"));
        // Opens a list of preset reports plus a free-text option, and both go out through
        // enviarEvento as "novedad:" events.
        novedad.setOnClickListener(v -> elegirNovedad());
        col.addView(novedad, margen(0, 8, 0, 0));

        // Permisos: una sola tarjeta compacta mientras todo este en orden.
        tvPermisosOk = texto("", 14, VERDE, true);
        tvPermisosOk.setPadding(dp(14), dp(12), dp(14), dp(12));
        tvPermisosOk.setBackground(fondoRedondeado(Color.parseColor("#F0FDF4"),
                Color.parseColor("#BBF7D0")));
        // Tapping toggles the expanded list while everything is in order. Clearing firmaPermisos
        // guarantees that pintarPermisos does not skip the redraw.
        tvPermisosOk.setOnClickListener(v -> {
            verPermisos = !verPermisos;
            firmaPermisos = "";
            pintarPermisos();
        });
        col.addView(tvPermisosOk, margen(0, 24, 0, 0));

        tvTituloPermisos = texto("Permisos necesarios", 16, TEXTO, true);
        col.addView(tvTituloPermisos, margen(0, 16, 0, 6));
        listaPermisos = new LinearLayout(this);
        listaPermisos.setOrientation(LinearLayout.VERTICAL);
        col.addView(listaPermisos);
        // The list container was just created empty, so the cached signature must be cleared or
        // pintarPermisos would skip filling it.
        firmaPermisos = "";              // las filas se reconstruyen al entrar

        col.addView(texto("Versión " + BuildConfig.VERSION_NAME
                        + " · Puedes bloquear el celular: la app sigue enviando tu ubicación.",
                12, GRIS, false), margen(0, 20, 0, 0));

        raiz.addView(desplazable(col));

        // Capa de advertencia GRANDE cuando el GPS esta apagado: el
        // repartidor no puede continuar la ruta asi. Tapa toda la pantalla
        // hasta que se active.
        LinearLayout capa = new LinearLayout(this);
        capa.setOrientation(LinearLayout.VERTICAL);
        capa.setGravity(Gravity.CENTER);
        capa.setBackgroundColor(Color.parseColor("#F27F1D1D"));
        capa.setPadding(dp(28), dp(28), dp(28), dp(28));
        capa.setClickable(true);
        tvBloqueoIcono = texto("📍", 64, Color.WHITE, false);
        tvBloqueoIcono.setGravity(Gravity.CENTER);
        tvBloqueoTitulo = texto("Activa el GPS", 28, Color.WHITE, true);
        tvBloqueoTitulo.setGravity(Gravity.CENTER);
        tvBloqueoTexto = texto("El GPS del celular está apagado o la app no tiene permiso de "
                + "ubicación. Es obligatorio para continuar la ruta.\n\nSe notificó al supervisor.",
                16, Color.parseColor("#FECACA"), false);
        tvBloqueoTexto.setGravity(Gravity.CENTER);
        btnBloqueo = boton("Activar GPS", Color.WHITE);
        btnBloqueo.setTextColor(Color.parseColor("#991B1B"));
        // The choice is made at tap time, not when the button is built, so the target follows the
        // current reason for the overlay.
        btnBloqueo.setOnClickListener(v -> {
            // Si el bloqueo es por UBICACION FALSA, el boton lleva a las
            // opciones de DESARROLLADOR, no a los ajustes de GPS.
            if (falsaReciente()) abrirAjustesDesarrollador();
            else abrirAjustesGps();
        });
        capa.addView(tvBloqueoIcono);
        capa.addView(tvBloqueoTitulo, margen(0, 8, 0, 8));
        capa.addView(tvBloqueoTexto);
        capa.addView(btnBloqueo, margen(0, 24, 0, 0));
        bloqueo = capa;
        bloqueo.setVisibility(View.GONE);
        // The overlay covers the whole root frame above the scroll view.
        raiz.addView(bloqueo, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Primer pintado con el estado local actual.
        actualizarPrincipal();
    }

    /**
     * Repaints the main screen from local state only. It runs from the 2 s loop, after a
     * permission result and once at the end of the build. Its first guard keeps it from touching
     * views that belong to the other screen.
     */
    private void actualizarPrincipal() {
        if (!"principal".equals(pantalla)) return;
        // When a sync has removed the link, mostrar() swaps to the link screen on the next tick.
        if (!Prefs.vinculado(this)) { mostrar(); return; }   // ya no esta vinculado

        boolean on = Prefs.activo(this);
        // perm means fine-location permission plus GPS enabled; the background-location permission
        // is not part of this check.
        boolean perm = permisoUbicacion() && gpsEncendido();

        // The prefix icon changes when the phone is part of a custody, so the header shows that
        // state even if the custody card is scrolled out of view.
        tvMoto.setText((Prefs.custodiaNombre(this).isEmpty() ? "📍 " : "🛡 ") + Prefs.moto(this));
        tvEmpresa.setText(Prefs.empresa(this));

        // Custodia de carga activa: se muestra aunque no se este rastreando.
        String custodia = Prefs.custodiaNombre(this);
        tarjetaCustodia.setVisibility(custodia.isEmpty() ? View.GONE : View.VISIBLE);
        JSONObject dest = destinoActual();
        tarjetaDestino.setVisibility(dest == null ? View.GONE : View.VISIBLE);
        // Destination details, including the delivery block in pintarEntrega, are painted only
        // when a usable destination exists.
        if (dest != null) {
            tvDestino.setText(dest.optString("nombre", "Destino"));
            String av = dest.optString("aviso", "");
            tvDestinoAviso.setText(av);
            tvDestinoAviso.setVisibility(av.isEmpty() ? View.GONE : View.VISIBLE);
            pintarEntrega(dest);
        }
        // The role reads "Vehículo custodiado" only for the exact value "custodiado"; any other
        // stored role is shown as Escolta.
        if (!custodia.isEmpty()) {
            String rol = "custodiado".equals(Prefs.custodiaRol(this)) ? "Vehículo custodiado" : "Escolta";
            String cliente = Prefs.custodiaCliente(this);
            // Chat con el cliente solo si el panel lo permitio para este viaje.
            btnChatCustodia.setVisibility(chatAbierto("custodia") ? View.VISIBLE : View.GONE);
            btnChatCustodia.setText(textoChat("💬 Chat con el cliente"));
            tvCustodia.setText("🛡 Custodia " + custodia + "\n" + rol
                    + (cliente.isEmpty() ? "" : " · " + cliente)
                    + "\nMantén la app abierta o en segundo plano y no apagues el GPS.");
        }
        // pintarJefe reads its own stored custody (mi_custodia), which is separate from the
        // custodia object used just above.
        pintarJefe();

        // Cobranza: pintar las visitas asignadas SOLO si la activo el servidor.
        pintarCobranza();

        // Version nueva: boton visible.
        boolean hayNueva = Prefs.versionNuevaCodigo(this) > BuildConfig.VERSION_CODE
                && !Prefs.versionNuevaUrl(this).isEmpty();
        // Shows the update button only when both conditions hold, so a newer code without a URL
        // stays hidden.
        tvVersion.setVisibility(hayNueva ? View.VISIBLE : View.GONE);
        if (hayNueva) tvVersion.setText("⬇ Hay una versión nueva (" + Prefs.versionNuevaNombre(this)
                + "). Toca para descargarla.");

        // Estado: lo que de verdad esta pasando.
        String linea1; int colorE = TEXTO;
        // The first match wins: stopped, then GPS or permission missing, then a stored error, then
        // offline, then off-route, then sending, then searching. For example, tracking on, GPS
        // fine, no error, offline and off-route shows the offline line.
        if (!on) { linea1 = "⏸ Detenido"; colorE = GRIS; }
        else if (!perm) { linea1 = "⚠️ GPS apagado"; colorE = ROJO; }
        else if (!Prefs.error(this).isEmpty()) { linea1 = "⚠️ " + Prefs.error(this); colorE = ROJO; }
        else if (Prefs.sinInternet(this)) { linea1 = "📵 Sin internet · guardando ubicaciones"; colorE = Color.parseColor("#B45309"); }
        else if (Prefs.enAlerta(this)) { linea1 = "⚠️ Fuera de la ruta"; colorE = ROJO; }
        else if (Prefs.ultimoEnvio(this) > 0) { linea1 = "✅ Enviando ubicación"; colorE = VERDE; }
        else linea1 = "Buscando señal GPS…";
        tvEstado.setText(linea1);
        tvEstado.setTextColor(colorE);

        // The detail line always has the last send time, or "—" if nothing was sent yet, then the
        // queued point count when above zero, then accuracy.
        StringBuilder det = new StringBuilder("Último envío: ");
        long le = Prefs.ultimoEnvio(this);
        det.append(le > 0 ? new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date(le)) : "—");
        int cola = Cola.get(this).contarPuntos();
        if (cola > 0) det.append(" · Por enviar: ").append(cola);
        float acc = Prefs.precision(this);
        // Accuracy shows only while tracking and when the stored value is not negative. A stored
        // 12.6 displays as "±13 m".
        if (on && acc >= 0) det.append(" · Precisión ±").append(Math.round(acc)).append(" m");
        tvDetalle.setText(det.toString());

        // An empty route hides the line completely, rather than leaving a bare "Ruta:" label.
        String ruta = Prefs.ruta(this);
        tvRuta.setText(ruta.isEmpty() ? "" : "Ruta: " + ruta);
        tvRuta.setVisibility(ruta.isEmpty() ? View.GONE : View.VISIBLE);

        // The label and colour are rewritten on every tick, so stopping the service from anywhere
        // is reflected within 2 s.
        btnPrincipal.setText(on ? "DETENER" : "INICIAR");
        btnPrincipal.setBackground(fondoRedondeado(on ? ROJO : VERDE, Color.TRANSPARENT));

        // Capa de advertencia: dos motivos posibles:
        //  - GPS apagado o sin permiso -> pedir que lo active.
        //  - App de ubicacion falsa -> pedir que la quite
        //    (Opciones de desarrollador → App de ubicacion simulada).
        // Ambos requieren RECUPERACION manual; por eso bloquean la pantalla.
        boolean falsa = on && falsaReciente();
        // A fake-location flag counts only while tracking is on and for 2 minutes after detection
        // (falsaReciente). It takes priority over the GPS wording in the overlay.
        if (falsa) {
            tvBloqueoIcono.setText("🚨");
            tvBloqueoTitulo.setText("Ubicación falsa detectada");
            tvBloqueoTexto.setText("Se detectó una app que cambia la ubicación del celular. "
                    + "Desinstálala o desactívala en Opciones de desarrollador → "
                    + "\"App de ubicación simulada\" → Ninguna.\n\nSe notificó al supervisor "
                    + "y quedó registrado.");
            btnBloqueo.setText("Abrir opciones de desarrollador");
        } else {
            tvBloqueoIcono.setText("📍");
            tvBloqueoTitulo.setText("Activa el GPS");
            tvBloqueoTexto.setText("El GPS del celular está apagado o la app no tiene permiso de "
                    + "ubicación. Es obligatorio para continuar la ruta.\n\nSe notificó al supervisor.");
            btnBloqueo.setText("Activar GPS");
        }
        // When tracking is stopped, the overlay never shows. When tracking is on, it shows for
        // missing GPS or permission, or for a recent fake location.
        bloqueo.setVisibility((on && (!perm || falsa)) ? View.VISIBLE : View.GONE);

        // Called every tick, but pintarPermisos rebuilds rows only when its signature changes, so
        // this is cheap.
        pintarPermisos();
    }

    /** Cobranza asignada hoy (activada por el servidor para este repartidor). */
    private void pintarCobranza() {
        // An empty or unparsable stored value leaves c null, which hides the card just as activa
        // set to false does.
        JSONObject c = null;
        try {
            String raw = Prefs.cobranza(this);
            if (!raw.isEmpty()) c = new JSONObject(raw);
        } catch (JSONException ignorar) {}
        boolean activa = c != null && c.optBoolean("activa", false);
        tarjetaCobranza.setVisibility(activa ? View.VISIBLE : View.GONE);
        if (!activa) return;

        int visitas   = c.optInt("visitas", 0);
        int pendientes = c.optInt("pendientes", 0);
        int porEnviar = Cola.get(this).contarCobros();

        String linea;
        // For example, visitas 5 and pendientes 2 gives "2 de 5 visita(s) pendiente(s).";
        // pendientes 0 gives "✅ Hiciste tus 5 visitas.". A cobrado of 1234.5 prints as "$1234.50".
        if (visitas == 0) {
            linea = "No tienes visitas asignadas hoy.";
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(pendientes == 0
                    ? "✅ Hiciste tus " + visitas + " visitas."
                    : pendientes + " de " + visitas + " visita(s) pendiente(s).");
            sb.append("\nCobrado hoy: $").append(String.format(Locale.US, "%.2f", c.optDouble("cobrado", 0)));
            linea = sb.toString();
        }
        // The count of collections still queued locally is added even with no visits, so records
        // saved offline stay visible.
        if (porEnviar > 0) linea += "\n⏳ " + porEnviar + " registro(s) guardado(s) sin señal: se enviarán solos.";
        tvCobranza.setText(linea);
    }

    /** Custodia personal guardada (la que trae el sync como mi_custodia). */
    private JSONObject miCustodia() {
        // Returns null for an empty or unparsable stored value; pintarJefe and abrirCustodiaJefe
        // treat that as "not jefe".
        try { String s = Prefs.miCustodia(this); return s.isEmpty() ? null : new JSONObject(s); }
        catch (JSONException e) { return null; }
    }

    /** Pinta o esconde la tarjeta del jefe según el estado de su custodia. */
    private void pintarJefe() {
        // Without a stored custody, or when jefe is false, the card is hidden and nothing else is
        // painted.
        JSONObject c = miCustodia();
        if (c == null || !c.optBoolean("jefe", false)) { tarjetaJefe.setVisibility(View.GONE); return; }
        tarjetaJefe.setVisibility(View.VISIBLE);
        pintarControl(c);
        String nombre = c.optString("nombre", "");
        boolean programada = "programada".equals(c.optString("estado"));

        // Registro fotografico PENDIENTE en la cola (se sube solo al volver
        // la señal): mientras tanto el boton se oculta.
        if (Cola.get(this).entregaPendiente(-c.optInt("id"))) {
            tvJefe.setText("⭐ " + nombre + "\n⏳ Registro fotográfico guardado sin señal: "
                    + "se enviará solo al recuperar internet.");
            btnJefe.setVisibility(View.GONE);
            return;
        }

        btnJefe.setVisibility(View.VISIBLE);
        if (programada) {
            // iniciar_desde arrives in seconds and is turned into milliseconds (3600 becomes 3 600
            // 000). A null value becomes 0, so the custody can be started right away.
            long desde = c.isNull("iniciar_desde") ? 0 : c.optLong("iniciar_desde", 0) * 1000L;
            boolean puedeIniciar = System.currentTimeMillis() >= desde;
            tvJefe.setText("⭐ Eres el jefe de escolta de " + nombre
                    + (puedeIniciar ? "\nCuando el convoy salga, inicia la custodia con las fotos "
                    + "de salida (carga, sellos y placa)."
                    : "\nPodrás iniciarla desde las "
                    + new SimpleDateFormat("HH:mm", Locale.US).format(new Date(desde)) + "."));
            btnJefe.setText("▶  INICIAR CUSTODIA");
            // Before the start time the button stays visible but disabled and grey, and the text
            // gives the HH:mm from which it can be started.
            btnJefe.setEnabled(puedeIniciar);
            btnJefe.setBackground(fondoRedondeado(puedeIniciar ? VERDE : GRIS, Color.TRANSPARENT));
        } else {
            // En curso: FINALIZAR solo al llegar al destino (radio GPS) o si
            // la custodia pide clave.
            JSONObject dest = c.optJSONObject("destino");
            btnJefe.setText("⏹  FINALIZAR CUSTODIA");
            btnJefe.setBackground(fondoRedondeado(ROJO, Color.TRANSPARENT));
            // With no destination stored there is no radius to check, so finishing is always
            // allowed.
            if (dest == null) {
                tvJefe.setText("⭐ Jefe de escolta · " + nombre
                        + "\nAl terminar, finaliza la custodia con la foto de llegada.");
                btnJefe.setEnabled(true);
                return;
            }
            // The fix is the newest last-known location under 5 minutes old. With no fix, d stays
            // 0, but enDestino is false anyway because it also requires fix != null.
            Location fix = ubicacionReciente();
            float[] d = new float[1];
            if (fix != null) Location.distanceBetween(fix.getLatitude(), fix.getLongitude(),
                    dest.optDouble("lat"), dest.optDouble("lng"), d);
            boolean enDestino = fix != null
                    && d[0] <= dest.optInt("radio", 100) + Math.min(50, fix.getAccuracy());
            boolean conClave = c.optBoolean("pide_clave", false);
            tvJefe.setText("⭐ Jefe de escolta · " + nombre);
            // When away from the destination and no key is required, the finish button is hidden,
            // not just disabled.
            btnJefe.setVisibility(enDestino || conClave ? View.VISIBLE : View.GONE);
            btnJefe.setEnabled(enDestino || conClave);
        }
    }

    /**
     * Bloque de CONTROL para el jefe: hora del próximo reporte. Cuando la
     * hora ya pasó se pinta en rojo y el botón también: "toca reportar".
     */
    private void pintarControl(JSONObject c) {
        // Only a custody in progress with a control object and a non-null proximo shows the block;
        // every other case hides both views.
        JSONObject ctrl = "en_curso".equals(c.optString("estado")) ? c.optJSONObject("control") : null;
        if (ctrl == null || ctrl.isNull("proximo")) {
            tvControl.setVisibility(View.GONE); btnControl.setVisibility(View.GONE); return;
        }
        // proximo is in seconds. Once the current time reaches it, the text switches to the
        // overdue wording and both views turn red.
        long ms = ctrl.optLong("proximo") * 1000L;
        boolean vencido = System.currentTimeMillis() >= ms;
        String hora = new SimpleDateFormat("HH:mm", Locale.US).format(new Date(ms));
        // A JSON null is checked first, because optString would turn it into the word "null" and
        // the risk-zone line would appear.
        String zona = ctrl.isNull("zona") ? "" : ctrl.optString("zona", "");
        tvControl.setText((vencido ? "⏰ ¡Toca reportar el control! (era a las " + hora + ")"
                : "📻 Próximo reporte de control: " + hora)
                + (zona.isEmpty() ? "" : "\n☠️ Zona de riesgo: " + zona + " · cada " + ctrl.optInt("cada") + " min"));
        // The text is red when the report is overdue or a risk zone is set; the button is red only
        // when overdue.
        tvControl.setTextColor(vencido || !zona.isEmpty() ? ROJO : Color.parseColor("#1E3A8A"));
        tvControl.setVisibility(View.VISIBLE);
        btnControl.setVisibility(View.VISIBLE);
        btnControl.setBackground(fondoRedondeado(vencido ? ROJO : Color.parseColor("#1E3A8A"), Color.TRANSPARENT));
    }

    /**
     * The mode depends only on the custody state: "programada" opens start, and every other state
     * opens finish.
     */
    private void abrirCustodiaJefe() {
        JSONObject c = miCustodia();
        if (c == null || !c.optBoolean("jefe", false)) return;
        String modo = "programada".equals(c.optString("estado")) ? "iniciar" : "finalizar";
        startActivity(new Intent(this, CustodiaActivity.class).putExtra("modo", modo));
    }

    /** Última ubicación reciente del celular (menos de 5 min), o null. */
    private Location ubicacionReciente() {
        // Takes the newer of the GPS and network last-known fixes and discards it if 300 000 ms (5
        // minutes) or older. A missing permission or provider gives null instead of an exception.
        try {
            LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            Location mejor = null;
            for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location l = lm.getLastKnownLocation(p);
                if (l != null && (mejor == null || l.getTime() > mejor.getTime())) mejor = l;
            }
            return (mejor != null && System.currentTimeMillis() - mejor.getTime() < 300_000) ? mejor : null;
        } catch (SecurityException | IllegalArgumentException e) { return null; }
    }

    /**
     * Pinta los datos mínimos de la entrega y el estado de la confirmación. Los
     * botones de confirmar/"no se pudo" solo viven en entregas reales (con
     * prueba y viaje_id).
     */
    private void pintarEntrega(JSONObject dest) {
        // Builds up to three lines. Client and order share a line, joined by " · ". For example,
        // client C, order 42 and value 10 give "👤 C · Pedido #42" then "💵 Cobrar $10". Without a
        // client, the order starts its own line.
        StringBuilder datos = new StringBuilder();
        String lleva = dest.optString("que_lleva", "");
        if (!lleva.isEmpty()) datos.append("📦 ").append(lleva);
        String cliente = dest.optString("cliente", "");
        String folio = dest.optString("pedido", "");
        String valor = dest.optString("valor", "");
        if (!cliente.isEmpty()) datos.append(datos.length() > 0 ? "\n" : "").append("👤 ").append(cliente);
        if (!folio.isEmpty())   datos.append(cliente.isEmpty() ? (datos.length() > 0 ? "\n" : "") : " · ").append("Pedido #").append(folio);
        if (!valor.isEmpty())   datos.append(datos.length() > 0 ? "\n" : "").append("💵 Cobrar $").append(valor);
        tvDestinoDatos.setText(datos.toString());
        tvDestinoDatos.setVisibility(datos.length() == 0 ? View.GONE : View.VISIBLE);

        // Confirm and "no se pudo" exist only for a real delivery: prueba must be true and
        // viaje_id must be positive.
        boolean esEntrega = dest.optBoolean("prueba", false) && dest.optInt("viaje_id", 0) > 0;
        boolean pendiente = esEntrega && Cola.get(this).entregaPendiente(dest.optInt("viaje_id"));
        String estado = "";
        // A queued confirmation takes priority over the blocked and arrived notices; when none of
        // them applies, the status line is hidden.
        if (pendiente) estado = "⏳ Entrega guardada sin señal: se enviará sola al recuperar internet.";
        else if (esEntrega && dest.optBoolean("bloqueado", false)) estado = "🔒 Entrega bloqueada por códigos errados. Llama a tu supervisor.";
        else if (esEntrega && dest.optBoolean("llego", false))    estado = "📍 Llegaste: entrega el pedido y confírmalo con la foto y el código del cliente.";
        tvEntregaEstado.setText(estado);
        tvEntregaEstado.setVisibility(estado.isEmpty() ? View.GONE : View.VISIBLE);
        // The buttons hide while a confirmation is queued, so the same delivery cannot be
        // submitted twice.
        filaEntrega.setVisibility(esEntrega && !pendiente ? View.VISIBLE : View.GONE);

        boolean hayTelefono = !dest.optString("telefono", "").isEmpty();
        btnLlamar.setVisibility(hayTelefono ? View.VISIBLE : View.GONE);
        btnWhatsapp.setVisibility(hayTelefono ? View.VISIBLE : View.GONE);
        boolean hayChat = chatAbierto("viaje");
        btnChat.setVisibility(hayChat ? View.VISIBLE : View.GONE);
        btnChat.setText(textoChat("💬 Chat"));
        // The contact row disappears only when there is no phone number and no chat, which avoids
        // an empty row.
        filaContacto.setVisibility(hayTelefono || hayChat ? View.VISIBLE : View.GONE);
    }

    /** ¿Está abierto el chat de ese tipo (lo permitió el panel)? */
    private boolean chatAbierto(String tipo) {
        // Compares the stored chat type with the requested one ("viaje" or "custodia"), so a chat
        // opened for a trip never shows on the custody card. An empty or bad stored value means
        // closed.
        try {
            String raw = Prefs.chat(this);
            return !raw.isEmpty() && tipo.equals(new JSONObject(raw).optString("tipo"));
        } catch (JSONException e) { return false; }
    }

    /** Etiqueta del chat con el contador de no leídos, para el badge. */
    private String textoChat(String etiqueta) {
        // Adds the unread count when above zero, so no_leidos 3 gives "💬 Chat (3)". An empty or
        // bad stored value returns the plain label.
        try {
            String raw = Prefs.chat(this);
            int n = raw.isEmpty() ? 0 : new JSONObject(raw).optInt("no_leidos", 0);
            return n > 0 ? etiqueta + " (" + n + ")" : etiqueta;
        } catch (JSONException e) { return etiqueta; }
    }

    /**
     * Llamar o enviar WhatsApp al cliente y avisar al supervisor en un
     * toque. El aviso al servidor es best-effort: si no hay internet, se
     * pierde.
     */
    private void contactar(boolean whatsapp) {
        // Acts on the current destination's phone number. Without a destination it does nothing;
        // without a number it shows a toast.
        JSONObject dest = destinoActual();
        if (dest == null) return;
        String telefono = dest.optString("telefono", "");
        if (telefono.isEmpty()) { toast("Esta entrega no tiene teléfono"); return; }

        if (whatsapp) {
            String texto = dest.optString("whatsapp", "Hola, soy el repartidor de su pedido.");
            // The message text is URL-encoded and the number goes into the wa.me path as stored,
            // with no plus sign.
            String url = "https://wa.me/" + telefono + "?text=" + Uri.encode(texto);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Primero WhatsApp y, si no esta, WhatsApp Business.
            boolean abierto = false;
            // The same intent is pinned to each package in turn. An ActivityNotFoundException (a
            // RuntimeException) moves on to the next package, and the first one that opens ends
            // the loop.
            for (String pkg : new String[]{"com.whatsapp", "com.whatsapp.w4b"}) {
                try {
                    intent.setPackage(pkg);
                    startActivity(intent); abierto = true; break;
                } catch (RuntimeException ignorar) { }
            }
            // Ninguna instalada: abrir el enlace suelto.
            if (!abierto) abrir(url);
        } else {
            try {
                // The dialer opens with "+" placed in front of the stored number. If it cannot
                // open, the method returns before anything is marked as contacted.
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+" + telefono)));
            } catch (RuntimeException e) { toast("No se pudo abrir el teléfono"); return; }
        }

        // Marcar contactado y avisar al supervisor.
        try { dest.put("contactado", true); Prefs.guardarDestino(this, dest); }
        catch (JSONException ignorar) {}
        // The contacted flag is saved locally first. The server notice is a one-shot POST whose
        // result is never checked or queued.
        final String medio = whatsapp ? "whatsapp" : "llamada";
        new Thread(() -> {
            JSONObject body = new JSONObject();
            try {
                body.put("id", Prefs.identificador(this));
                body.put("accion", "contacto");
                body.put("medio", medio);
            } catch (JSONException ignorar) {}
            Api.post(Api.base(Prefs.servidor(this)) + "api/app/chat.php", body);
        }).start();
    }

    /**
     * Requires a destination with a positive viaje_id. A blocked delivery stops only the
     * "entregar" mode, so "no_entregar" can still be reported.
     */
    private void abrirEntrega(String modo) {
        JSONObject dest = destinoActual();
        if (dest == null || dest.optInt("viaje_id", 0) <= 0) { toast("No hay una entrega en curso"); return; }
        if (dest.optBoolean("bloqueado", false) && "entregar".equals(modo)) {
            mensaje("Entrega bloqueada",
                    "Se ingresaron demasiados códigos errados. Tu supervisor puede validarla o "
                  + "enviarle al cliente un código nuevo.");
            return;
        }
        startActivity(new Intent(this, EntregaActivity.class).putExtra("modo", modo));
    }

    /**
     * A stored destination without both lat and lng counts as none, which hides its card and stops
     * navigation and contact.
     */
    private JSONObject destinoActual() {
        String raw = Prefs.destino(this);
        if (raw.isEmpty()) return null;
        try { JSONObject o = new JSONObject(raw); return o.has("lat") && o.has("lng") ? o : null; }
        catch (JSONException e) { return null; }
    }

    /** Abre destino + paradas en Google Maps o Waze. */
    private void navegar(boolean waze) {
        JSONObject dest = destinoActual();
        if (dest == null) { toast("No hay un destino asignado ahora"); return; }
        // The destination is written as "lat,lng" for both apps.
        String fin = dest.optDouble("lat") + "," + dest.optDouble("lng");
        JSONArray paso = dest.optJSONArray("paso");

        if (!Prefs.activo(this)) toast("Recuerda pulsar INICIAR para que tu supervisor te vea en el mapa");
        if (waze) {
            // Waze gets only the destination; any stops are dropped, with a toast to say so.
            if (paso != null && paso.length() > 0) toast("Waze no admite paradas: irá directo al destino");
            abrirApp("https://waze.com/ul?ll=" + fin + "&navigate=yes", "com.waze");
            return;
        }
        String url = "https://www.google.com/maps/dir/?api=1&travelmode=driving&dir_action=navigate&destination=" + fin;
        if (paso != null && paso.length() > 0) {
            StringBuilder wp = new StringBuilder();
            // Each stop must be a [lat, lng] array, and anything else is skipped. The pairs are
            // joined with "|" and encoded, so [[1.5,2.5],[3,4]] becomes "1.5,2.5|3.0,4.0" before
            // encoding.
            for (int i = 0; i < paso.length(); i++) {
                JSONArray p = paso.optJSONArray(i);
                if (p == null) continue;
                if (wp.length() > 0) wp.append('|');
                wp.append(p.optDouble(0)).append(',').append(p.optDouble(1));
            }
            url += "&waypoints=" + Uri.encode(wp.toString());
        }
        abrirApp(url, "com.google.android.apps.maps");
    }

    /** Abre un enlace dentro de una app concreta; si no está, lo abre suelto. */
    private void abrirApp(String url, String pkg) {
        // Pinning the package makes the link open in that app. If the app is not installed,
        // startActivity throws and the plain link opens instead.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        i.setPackage(pkg);
        try { startActivity(i); } catch (RuntimeException e) { abrir(url); }
    }

    // SOS: requiere mantener presionado 2 s; soltar antes lo cancela.
    private final Runnable dispararSos = () -> {
        btnSos.setText("🆘  ENVIANDO SOS…");
        vibrar(600);
        enviarEvento("sos", true);
    };

    private boolean tocarSos(View v, MotionEvent e) {
        // Consumes every touch while an SOS is being sent, so neither a new hold nor a release can
        // change the label.
        if (enviandoSos) return true;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                btnSos.setText("🆘  Sigue presionando…");
                vibrar(60);
                // Starts the 2 s hold. The short vibration marks the start, and the 600 ms one in
                // dispararSos marks the trigger.
                ui.postDelayed(dispararSos, 2000);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Releasing before 2 s removes the pending trigger; after it fires, enviandoSos
                // keeps the "sending" label in place.
                ui.removeCallbacks(dispararSos);
                if (!enviandoSos) btnSos.setText("🆘  SOS · mantén presionado");
                return true;
        }
        // Other actions such as moves are consumed without effect, so a finger sliding on the
        // button keeps the timer running until release.
        return true;
    }

    /**
     * Uses VibrationEffect on API 26 and later and the older millisecond call below that. Any
     * failure, or a missing vibrator, is silently ignored.
     */
    private void vibrar(long ms) {
        try {
            Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vib == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                vib.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
            else vib.vibrate(ms);
        } catch (RuntimeException ignorar) {}
    }

    /**
     * Every preset is sent as "novedad:" plus its label, and the last entry opens free text
     * instead; the index check depends on "Otra" staying last.
     */
    private void elegirNovedad() {
        final String[] opciones = {
                "Control policial", "Tráfico pesado / vía cerrada",
                "Desvío por obras", "Vehículo sospechoso cerca",
                "Falla mecánica", "Todo en orden", "Otra (escribir)…"
        };
        new AlertDialog.Builder(this)
                .setTitle("Novedad para el supervisor")
                .setItems(opciones, (d, i) -> {
                    if (i == opciones.length - 1) escribirNovedad();
                    else enviarEvento("novedad:" + opciones[i], false);
                })
                .setNegativeButton("Cancelar", null).show();
    }

    /**
     * Free text is capped at 200 characters, and a blank entry after trimming sends nothing.
     */
    private void escribirNovedad() {
        EditText in = new EditText(this);
        in.setHint("Ej. Paramos a cargar combustible en el km 40");
        in.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(200) });
        new AlertDialog.Builder(this)
                .setTitle("Escribe la novedad").setView(in)
                .setPositiveButton("Enviar", (d, w) -> {
                    String t = in.getText().toString().trim();
                    if (!t.isEmpty()) enviarEvento("novedad:" + t, false);
                })
                .setNegativeButton("Cancelar", null).show();
    }

    /**
     * Evento puntual (SOS o novedad). Se envia con la ultima ubicacion
     * conocida y, si no hay red, va a la cola: un SOS sin internet NO se
     * pierde, se entrega apenas vuelva la señal.
     */
    private void enviarEvento(String evento, boolean sos) {
        // The flag is set on the UI thread before the worker starts, so touches are blocked at
        // once.
        if (sos) enviandoSos = true;
        // The timestamp is taken at the moment of the action, in seconds, so a queued event keeps
        // its original time.
        final long ts = System.currentTimeMillis() / 1000;
        // The location is read before the thread starts. With no fix under 5 minutes old, an empty
        // puntos array is sent.
        final JSONObject ubi = ultimaUbicacion();

        new Thread(() -> {
            JSONObject body = new JSONObject();
            try {
                JSONObject ev = new JSONObject();
                ev.put("evento", evento);
                ev.put("ts", ts);
                body.put("id", Prefs.identificador(this));
                JSONArray pts = new JSONArray();
                if (ubi != null) pts.put(ubi);
                body.put("puntos", pts);
                body.put("eventos", new JSONArray().put(ev));
            } catch (JSONException ignorar) {}

            // Posts one event plus at most one point to the same endpoint used for location
            // points.
            Api.Respuesta r = Api.post(Api.base(Prefs.servidor(this)) + "api/guardar.php", body);

            runOnUiThread(() -> {
                if (r.ok()) {
                    if (sos) mensaje("🆘 SOS enviado",
                            "Tu supervisor ya recibió la alerta con tu ubicación. Si puedes, llámalo.");
                    else toast("✅ Novedad enviada");
                } else {
                    // On failure the event goes to the local queue. The tracking service is
                    // started again only when tracking is on; a start Android refuses, with the
                    // app already in the background, leaves the event queued for the next one.
                    Cola.get(this).agregarEvento(evento);
                    if (Prefs.activo(this))
                        try { RastreoService.iniciar(this); } catch (RuntimeException ignorar) {}
                    if (sos) mensaje("🆘 Sin conexión",
                            "No hay internet en este momento. El SOS se enviará apenas el celular "
                            + "recupere la señal. Si puedes, llama a tu supervisor.");
                    else toast("Sin conexión: la novedad se enviará apenas haya señal");
                }
                // The SOS flag and label are reset on both outcomes, so the button is usable again
                // after any response.
                if (sos) {
                    enviandoSos = false;
                    btnSos.setText("🆘  SOS · mantén presionado");
                }
            });
        }).start();
    }

    /**
     * Picks the newer of the GPS and network fixes and rejects one older than 300 000 ms; here an
     * age of exactly 300 000 ms still passes. Coordinates are rounded to 6 decimals, so 19.4326077
     * becomes 19.432608.
     */
    private JSONObject ultimaUbicacion() {
        try {
            LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            Location mejor = null;
            for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location l = lm.getLastKnownLocation(p);
                if (l != null && (mejor == null || l.getTime() > mejor.getTime())) mejor = l;
            }
            if (mejor == null || System.currentTimeMillis() - mejor.getTime() > 300_000) return null;
            JSONObject o = new JSONObject();
            o.put("lat", Math.round(mejor.getLatitude() * 1e6) / 1e6);
            o.put("lng", Math.round(mejor.getLongitude() * 1e6) / 1e6);
            // Accuracy is included only when the fix has one, rounded to whole metres; ts is the
            // fix time in seconds.
            if (mejor.hasAccuracy()) o.put("accuracy", Math.round(mejor.getAccuracy()));
            o.put("ts", mejor.getTime() / 1000);
            return o;
        } catch (SecurityException | IllegalArgumentException | JSONException e) { return null; }
    }

    // ================= Acciones del boton principal =================

    private void alTocarPrincipal() {
        // The order of checks matters. An active session only offers to stop; otherwise consent,
        // then minimum permissions, then the service start.
        if (Prefs.activo(this)) {
            new AlertDialog.Builder(this)
                    .setTitle("¿Detener el rastreo?")
                    .setMessage("Se dejará de enviar tu ubicación y se avisará al supervisor.")
                    .setPositiveButton("Detener", (d, w) -> RastreoService.pedirDetener(this))
                    .setNegativeButton("Seguir enviando", null).show();
            return;
        }
        // Privacidad: no se inicia hasta aceptar el aviso; al aceptar se
        // vuelve a intentar iniciar.
        if (Prefs.faltaAceptar(this)) {
            // Accepting the consent calls this method again, so the user does not have to tap
            // INICIAR twice.
            pedirAceptacion(this::alTocarPrincipal);
            return;
        }

        // Notification and battery exemptions are not needed to start; only fine location,
        // background location and GPS are.
        if (!permisosMinimos()) {
            mensaje("Faltan permisos",
                    "Completa los permisos marcados con ✖ (ubicación todo el tiempo y GPS "
                    + "encendido) para poder iniciar.");
            return;
        }

        // Android puede negarse a iniciar el servicio: se avisa en vez de
        // cerrar la app.
        try {
            // A start refused by the system is caught and shown in a dialog.
            RastreoService.iniciar(this);
            toast("Rastreo iniciado. Puedes bloquear el celular.");
        } catch (RuntimeException e) {
            mensaje("No se pudo iniciar", "Android no permitió iniciar el rastreo. "
                    + "Vuelve a intentarlo.");
        }
    }

    // ================= Permisos =================

    private boolean permisoUbicacion() {
        // Only fine location counts. Coarse-only access reads as missing, and every check built on
        // this one fails.
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean permisoFondo() {
        // Below API 29 there is no separate background-location permission, so it counts as
        // granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || checkSelfPermission(
                Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean permisoNotificaciones() {
        // Below API 33 notifications need no runtime permission, so this returns true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean bateriaLibre() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // A missing PowerManager counts as "not exempt", which keeps the battery row marked red.
        return pm != null && pm.isIgnoringBatteryOptimizations(getPackageName());
    }

    private boolean gpsEncendido() {
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Checks only the GPS provider; a phone with just network location enabled reads as GPS
        // off.
        try { return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER); }
        catch (RuntimeException e) { return false; }
    }

    private boolean permisosMinimos() {
        return permisoUbicacion() && permisoFondo() && gpsEncendido();
    }

    // ---- Pantalla compacta de permisos ----
    // La tarjeta con todas las filas solo agobia cuando falta algo; si ya
    // estan todos, con una linea verde alcanza.
    private LinearLayout listaPermisos;
    /**
     * verPermisos is true only while the user has expanded the list with everything in order.
     * firmaPermisos holds the last painted signature.
     */
    private TextView tvTituloPermisos;
    private boolean verPermisos = false;
    private String firmaPermisos = "";

    /**
     * Reads every permission state and skips the redraw when nothing changed since the last paint.
     * Otherwise it decides between the compact green line and the full list, and rebuilds the
     * rows.
     */
    private void pintarPermisos() {
        boolean ubicacion = permisoUbicacion();
        boolean fondo   = permisoFondo();
        boolean gps     = gpsEncendido();
        boolean notif   = permisoNotificaciones();
        boolean bateria = bateriaLibre();
        // Si la funcion de llegadas esta en uso, queda marcada para pedir
        // tambien sus permisos.
        if (Llegadas.usa(this)) Prefs.usaLlegadas(this, true);
        // This code only ever sets the flag to true, so once arrivals were used, the two extra
        // rows keep being requested.
        boolean usaLlegadas = Prefs.usaLlegadas(this);
        boolean pantallaCompleta = !usaLlegadas || permisoPantallaCompleta();
        boolean sobreApps = !usaLlegadas || permisoSobreApps();
        // The signature concatenates the seven states and the expand flag, for example
        // "truetruefalse…". Any single change produces a new string and a redraw.
        String firma = "" + ubicacion + fondo + gps + notif + bateria
                + pantallaCompleta + sobreApps + verPermisos;
        if (firma.equals(firmaPermisos)) return;
        firmaPermisos = firma;

        // Todo en orden: ubicacion, GPS, bateria, los permisos de llegadas
        // si se usan, y los que exige cada version de Android.
        boolean p = ubicacion && gps && bateria && pantallaCompleta && sobreApps
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || fondo)
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || notif);
        // When something is missing, the expanded flag is cleared, so once the problem is fixed
        // the compact line returns collapsed.
        if (!p) verPermisos = false;           // al faltar algo, siempre visible

        // The green line appears only when everything is in order; the full list shows when
        // something is missing or the user expanded it.
        tvPermisosOk.setVisibility(p ? View.VISIBLE : View.GONE);
        tvPermisosOk.setText(verPermisos
                ? "✅ Permisos en orden · toca para ocultar"
                : "✅ Permisos en orden · toca para ver");
        boolean mostrar = !p || verPermisos;
        tvTituloPermisos.setVisibility(mostrar ? View.VISIBLE : View.GONE);
        listaPermisos.setVisibility(mostrar ? View.VISIBLE : View.GONE);
        // Rows are rebuilt from scratch on every redraw, so the red and green states and the
        // Activar buttons always match the current checks.
        listaPermisos.removeAllViews();

        filaPermiso("Ubicación", "Para saber dónde estás.",
                ubicacion, this::pedirUbicacion);
        // Rows for permissions that do not exist on the running API level are left out, matching
        // the API gates in the check above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            filaPermiso("Ubicación todo el tiempo", "Para seguir enviando con la pantalla "
                            + "bloqueada. Elige \"Permitir todo el tiempo\".",
                    fondo, this::pedirFondo);
        filaPermiso("GPS encendido", "Debe estar activo durante toda la ruta.",
                gps, this::abrirAjustesGps);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            filaPermiso("Notificaciones", "Para avisarte si se apaga el GPS.",
                    notif, () -> requestPermissions(
                            new String[]{Manifest.permission.POST_NOTIFICATIONS}, 3));
        filaPermiso("Batería sin restricciones", "Evita que el celular cierre la "
                        + "app para ahorrar batería.",
                bateria, this::pedirBateria);
        // The full-screen and overlay rows appear only once arrivals are used, and the full-screen
        // row only on API 34 and later.
        if (usaLlegadas) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                filaPermiso("Avisos a pantalla completa", "Al llegar al destino, enciende la "
                                + "pantalla con el aviso aunque el celular esté bloqueado.",
                        pantallaCompleta, this::pedirPantallaCompleta);
            filaPermiso("Mostrar sobre otras apps", "Al llegar al destino, la app se abre "
                            + "sola aunque estés en Waze o Google Maps.",
                    sobreApps, this::pedirSobreApps);
        }
    }

    // Permiso especial de Android 14: el aviso a pantalla completa al
    // llegar al destino.
    private boolean permisoPantallaCompleta() {
        // Below API 34 this counts as granted; from 34 it asks
        // NotificationManager.canUseFullScreenIntent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true;
        return ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                .canUseFullScreenIntent();
    }

    private boolean permisoSobreApps() {
        return Settings.canDrawOverlays(this);
    }

    /**
     * Opens this app's full-screen-intent setting; if that screen cannot open, the app's details
     * page opens instead.
     */
    private void pedirPantallaCompleta() {
        try { startActivity(new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                Uri.parse("package:" + getPackageName()))); }
        catch (RuntimeException e) { abrirAjustesApp(); }
    }

    /**
     * Opens this app's overlay permission page, falling back to the app's details page.
     */
    private void pedirSobreApps() {
        try { startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName()))); }
        catch (RuntimeException e) { abrirAjustesApp(); }
    }

    /**
     * Adds one row with a check or cross, title and detail. The Activar button is added only when
     * the item is missing.
     */
    private void filaPermiso(String titulo, String detalle, boolean ok, Runnable accion) {
        LinearLayout fila = new LinearLayout(this);
        fila.setOrientation(LinearLayout.HORIZONTAL);
        fila.setGravity(Gravity.CENTER_VERTICAL);
        fila.setPadding(dp(12), dp(10), dp(12), dp(10));
        fila.setBackground(fondoRedondeado(Color.WHITE, Color.parseColor(ok ? "#BBF7D0" : "#FECACA")));

        TextView estado = texto(ok ? "✔" : "✖", 20, ok ? VERDE : ROJO, true);
        fila.addView(estado, new LinearLayout.LayoutParams(dp(32), ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout textos = new LinearLayout(this);
        textos.setOrientation(LinearLayout.VERTICAL);
        textos.addView(texto(titulo, 15, TEXTO, true));
        textos.addView(texto(detalle, 12, GRIS, false));
        fila.addView(textos, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        if (!ok) {
            Button b = new Button(this);
            b.setText("Activar");
            b.setAllCaps(false);
            b.setOnClickListener(v -> accion.run());
            fila.addView(b);
        }
        listaPermisos.addView(fila, margen(0, 0, 0, 8));
    }

    /**
     * Asks for fine and coarse location together under request code 1.
     */
    private void pedirUbicacion() {
        requestPermissions(new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
    }

    /**
     * Background location can be granted only after foreground location, so a missing foreground
     * grant is requested first. The dialog tells the user which option to pick before the request
     * under code 2.
     */
    private void pedirFondo() {
        if (!permisoUbicacion()) { toast("Primero activa el permiso de Ubicación"); pedirUbicacion(); return; }
        new AlertDialog.Builder(this)
                .setTitle("Ubicación todo el tiempo")
                .setMessage("En la siguiente pantalla elige \"Permitir todo el tiempo\". "
                        + "Así la app sigue enviando tu ubicación aunque bloquees el celular.")
                .setPositiveButton("Continuar", (d, w) -> requestPermissions(
                        new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 2))
                .setNegativeButton("Cancelar", null).show();
    }

    /**
     * Each attempt runs only if the previous screen could not be opened, and the app details page
     * is the last resort.
     */
    private void pedirBateria() {
        // Primero la solicitud directa; si Android la rechaza, la lista
        // general de optimizacion y, al final, los ajustes de la app.
        try {
            startActivity(new Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getPackageName())));
        } catch (RuntimeException e) {
            try { startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); }
            catch (RuntimeException e2) { abrirAjustesApp(); }
        }
    }

    private void abrirAjustesGps() {
        try { startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)); }
        catch (RuntimeException e) { abrirAjustesApp(); }
    }

    /** ¿Se detecto ubicacion falsa en los ultimos 2 minutos? */
    private boolean falsaReciente() {
        // True for 120 000 ms (2 minutes) after the stored detection time: a detection at time t
        // still counts at t+119 s and no longer counts at t+120 s.
        return System.currentTimeMillis() - Prefs.falsaDetectada(this) < 120_000;
    }

    /**
     * Opens developer options, where the mock-location app is chosen, falling back to the app's
     * details page.
     */
    private void abrirAjustesDesarrollador() {
        try {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
        } catch (RuntimeException e) { abrirAjustesApp(); }
    }

    /**
     * Used as the final fallback by the other settings openers.
     */
    private void abrirAjustesApp() {
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName())));
    }

    /**
     * Code 4 (camera) either reopens the scanner or explains the typed alternative. All other
     * codes are location or notification requests, which end by repainting the main screen.
     */
    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        if (code == 4) {   // permiso de camara: abrir el lector o avisar
            if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) escanear();
            else toast("Sin permiso de cámara: escribe el código de 8 letras");
            return;
        }
        // Si lo negaron para siempre, pedir de nuevo no sirve: mandarlo a
        // los ajustes.
        boolean todos = res.length > 0;
        for (int g : res) if (g != PackageManager.PERMISSION_GRANTED) todos = false;
        // When the denial leaves no rationale to show for the first permission, asking again would
        // not show the system dialog, so the app's settings page opens instead.
        if (!todos && perms.length > 0 && !shouldShowRequestPermissionRationale(perms[0])) {
            toast("Activa el permiso en Ajustes → Permisos");
            abrirAjustesApp();
        }
        // Clearing the signature forces the rows to redraw with the new grant state, even if the
        // signature would match.
        firmaPermisos = "";      // que la lista se redibuje con el nuevo estado
        actualizarPrincipal();
    }

    // ================= Comun =================

    /** Pide el config del servidor y guarda lo que trae. Se llama desde
     *  un hilo de fondo (onResume). */
    private void refrescarConfig() {
        // Runs on a background thread, started from onResume. The id and version are encoded into
        // the query string of the config GET.
        Api.Respuesta r = Api.get(Api.base(Prefs.servidor(this))
                + "api/app/config.php?id=" + Api.codificar(Prefs.identificador(this))
                + "&version=" + Api.codificar(BuildConfig.VERSION_NAME));
        // Desvinculado en el panel = 404: limpiar local y detener.
        if (r.codigo == 404) {
            // A 404 unlinks locally: the state is marked, the queue is emptied and the service is
            // stopped. mostrar() then runs on the UI thread because it touches views.
            Prefs.marcarDesvinculado(this);
            Cola.get(this).vaciar();
            stopService(new Intent(this, RastreoService.class));
            runOnUiThread(this::mostrar);
            return;
        }
        // Any other failure leaves every stored value as it was; the screen keeps showing the last
        // synced data.
        if (!r.ok() || r.json == null) return;
        // Each default is the currently stored value, so a key missing from the reply keeps the
        // previous value instead of blanking it.
        Prefs.guardarConfig(this,
                r.json.optString("moto", Prefs.moto(this)),
                r.json.optString("empresa", Prefs.empresa(this)),
                r.json.optInt("intervalo", Prefs.intervalo(this)),
                // ruta viene null si no hay: optString la dejaria como la
                // palabra "null". Se guarda vacio y el cartel no aparece.
                r.json.isNull("ruta") ? "" : r.json.optString("ruta", ""));
        // Actualizacion disponible.
        JSONObject ver = r.json.optJSONObject("version");
        // The blocks below check has(): a key that is present but null passes null to its save
        // call, while an absent key leaves the stored value untouched.
        if (ver != null) Prefs.guardarVersionNueva(this,
                ver.optInt("codigo", 0), ver.optString("nombre", ""),
                ver.optString("url", ""));
        // Custodia de carga: se guarda/borra desde el mismo sync.
        if (r.json.has("custodia"))
            Prefs.guardarCustodia(this, r.json.optJSONObject("custodia"));
        // Custodia en la que soy jefe de escolta.
        if (r.json.has("mi_custodia"))
            Prefs.guardarMiCustodia(this, r.json.optJSONObject("mi_custodia"));
        // Destino del viaje vigente (o borrado si ya no hay).
        if (r.json.has("destino"))
            Prefs.guardarDestino(this, r.json.optJSONObject("destino"));
        // Estado del chat (tipo y no leidos).
        if (r.json.has("chat"))
            RastreoService.aplicarChat(this, r.json.optJSONObject("chat"));
        // Visitas de cobranza de hoy.
        if (r.json.has("cobranza"))
            Prefs.guardarCobranza(this, r.json.optJSONObject("cobranza"));
        // Aviso de privacidad vigente (version y enlace).
        JSONObject priv = r.json.optJSONObject("privacidad");
        // Privacy data is saved only when the reply carries an object; the accepted version is
        // later compared through Prefs.faltaAceptar.
        if (priv != null) Prefs.guardarPrivacidad(this,
                priv.optString("version", ""), priv.optString("url", ""));
        // Reintentar lo que no pudo salir antes: aceptacion y fallo.
        enviarAceptacion();
        // Pending consent and crash reports are retried only after a successful sync; a 404 or a
        // failed fetch returns before this point.
        enviarFallo();
        // The consent dialog needs the main thread; pedirAceptacionSiFalta checks again whether it
        // is still needed.
        runOnUiThread(this::pedirAceptacionSiFalta);
    }

    // ================= Privacidad =================
    // El rastreo se explica y se acepta antes de iniciarlo.
    private boolean dialogoAceptar = false;

    /**
     * The sync can finish after the activity starts closing (or is gone, as on a rotation) or
     * after an unlink, so both are checked before any dialog is shown.
     */
    private void pedirAceptacionSiFalta() {
        if (isFinishing() || isDestroyed() || !Prefs.vinculado(this) || !Prefs.faltaAceptar(this)) return;
        if (dialogoAceptar) return;          // no apilar dialogos
        pedirAceptacion(null);
    }

    /**
     * The flag stops dialogs from stacking. Every button clears it, and setCancelable(false) below
     * means the dialog can only be closed through a button, which keeps the flag from getting
     * stuck.
     */
    private void pedirAceptacion(Runnable alAceptar) {
        if (dialogoAceptar) return;
        dialogoAceptar = true;
        String quien = Prefs.empresa(this).isEmpty() ? "tu empresa" : Prefs.empresa(this);
        String cuerpo = "Esta app enviará tu ubicación a " + quien + " solo mientras el "
                + "rastreo esté INICIADO (también con la pantalla apagada). Al tocar DETENER "
                + "deja de enviarla.\n\n"
                + "Tu empresa la usa para seguir las entregas y custodias, tu seguridad y los "
                + "reportes de recorridos. También se guardan las fotos, firmas y datos de las "
                + "entregas que registres.\n\n"
                + "El recorrido detallado se borra automáticamente después de un tiempo y solo "
                + "queda un resumen por día.";
        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle("Antes de empezar").setMessage(cuerpo).setCancelable(false)
                .setPositiveButton("Acepto", (d, w) -> {
                    dialogoAceptar = false;
                    // The acceptance is recorded against the privacy version stored by the last
                    // sync.
                    Prefs.aceptar(this, Prefs.privacidadVersion(this));
                    // Confirmar al servidor (tambien lo reintenta el sync).
                    new Thread(this::enviarAceptacion).start();
                    if (alAceptar != null) alAceptar.run();
                })
                .setNegativeButton("Ahora no", (d, w) -> dialogoAceptar = false);
        if (!Prefs.privacidadUrl(this).isEmpty())
            b.setNeutralButton("Leer política", (d, w) -> {
                dialogoAceptar = false; abrir(Prefs.privacidadUrl(this));
            });
        b.show();
    }

    /** Confirma la aceptacion al servidor; si no hay red queda pendiente y
     *  el proximo sync la reintenta. */
    private void enviarAceptacion() {
        // Does network I/O, so it is called only from background threads. The pending mark is
        // cleared only after an OK response, so a failed send is retried on the next sync.
        if (!Prefs.aceptacionPendiente(this) || !Prefs.vinculado(this)) return;
        try {
            JSONObject b = new JSONObject()
                    .put("id", Prefs.identificador(this))
                    .put("version", Prefs.aceptadaVersion(this));
            if (Api.post(Api.base(Prefs.servidor(this)) + "api/app/aceptar.php", b).ok())
                Prefs.aceptacionEnviada(this);
        } catch (JSONException ignorar) { }
    }

    /** Reporta el ultimo cierre brusco al servidor apenas hay red (cada
     *  fallo distinto se manda una vez; el sync lo reintenta si fallo). */
    private void enviarFallo() {
        // Crashes are deduplicated by the trace's hashCode: the same stored trace gives the same
        // hash and is not sent again, and a new trace has a different hash and is sent.
        String t = Fallos.ultimo(this);
        if (t.isEmpty() || t.hashCode() == Prefs.falloEnviado(this) || !Prefs.vinculado(this)) return;
        try {
            JSONObject b = new JSONObject().put("id", Prefs.identificador(this)).put("texto", t);
            if (Api.post(Api.base(Prefs.servidor(this)) + "api/app/fallo.php", b).ok())
                Prefs.falloEnviado(this, t.hashCode());
        } catch (JSONException ignorar) { }
    }

    // ================= Construccion de la UI =================

    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    /**
     * Vertical column used as the root of both screens. Padding is in dp; for example, at density
     * 2.0, dp(18) becomes 36 px and dp(32) becomes 64 px.
     */
    private LinearLayout columna() {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setPadding(dp(18), dp(18), dp(18), dp(32));
        return c;
    }

    /**
     * fillViewport makes the column at least as tall as the screen even when its content is
     * shorter.
     */
    private ScrollView desplazable(View contenido) {
        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        sv.addView(contenido);
        return sv;
    }

    /**
     * Text size is given in sp. Bold uses the default bold typeface; otherwise the platform
     * default is kept.
     */
    private TextView texto(String t, float sp, int color, boolean negrita) {
        TextView tv = new TextView(this);
        tv.setText(t);
        tv.setTextSize(sp);
        tv.setTextColor(color);
        if (negrita) tv.setTypeface(Typeface.DEFAULT_BOLD);
        return tv;
    }

    /**
     * Title and subtitle stacked with vertical padding, used only as the link screen's header.
     */
    private View encabezado(String titulo, String subtitulo) {
        TextView t = texto(titulo, 28, AZUL, true);
        TextView s = texto(subtitulo, 16, GRIS, false);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(0, dp(8), 0, dp(16));
        col.addView(t);
        col.addView(s);
        return col;
    }

    /**
     * A vertical card with a rounded fill and no border. Each child gets full width and 2 dp
     * margins above and below.
     */
    private LinearLayout tarjeta(int fondo, View... hijos) {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setPadding(dp(16), dp(14), dp(16), dp(14));
        c.setBackground(fondoRedondeado(fondo, Color.TRANSPARENT));
        for (View h : hijos) c.addView(h, margen(0, 2, 0, 2));
        return c;
    }

    /**
     * All buttons share this style: normal case, 18 sp bold white text, a rounded fill and a
     * minimum height of 56 dp. Callers override the size and height where needed.
     */
    private Button boton(String texto, int color) {
        Button b = new Button(this);
        b.setText(texto);
        b.setAllCaps(false);
        b.setTextSize(18);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setTextColor(Color.WHITE);
        b.setBackground(fondoRedondeado(color, Color.TRANSPARENT));
        b.setMinHeight(dp(56));
        return b;
    }

    /**
     * Corner radius is 14 dp. A 2 dp border is drawn only when the border colour is not
     * TRANSPARENT, which serves as "no border".
     */
    private GradientDrawable fondoRedondeado(int color, int borde) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(14));
        if (borde != Color.TRANSPARENT) g.setStroke(dp(2), borde);
        return g;
    }

    /**
     * Margins are given in dp and converted here. Width is MATCH_PARENT, so every child spans the
     * column.
     */
    private LinearLayout.LayoutParams margen(int l, int t, int r, int b) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp(l), dp(t), dp(r), dp(b));
        return lp;
    }

    /**
     * All toasts use the long duration, which gives longer instructions time to be read.
     */
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }

    /**
     * A single-button informational dialog; dismissing it triggers nothing. A screen already
     * closed, when a request's result comes back, shows none.
     */
    private void mensaje(String titulo, String cuerpo) {
        if (isFinishing() || isDestroyed()) return;
        new AlertDialog.Builder(this).setTitle(titulo).setMessage(cuerpo)
                .setPositiveButton("Entendido", null).show();
    }

    /**
     * Ignores null or empty URLs, and if no app can open the link it shows a toast.
     */
    private void abrir(String url) {
        if (url == null || url.isEmpty()) return;
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (RuntimeException e) { toast("No se pudo abrir el enlace"); }
    }

    // Vistas que cambian con el estado (refs a nivel de clase).
    private TextView tvCustodia, tvCobranza, tvDestino, tvDestinoAviso, tvDestinoDatos, tvEntregaEstado,
            tvJefe, tvControl;
    /**
     * Assigned only in pantallaPrincipal and null until then. actualizarPrincipal uses them only
     * after confirming the main screen is built.
     */
    private Button btnJefe, btnControl;
    private LinearLayout tarjetaCustodia, tarjetaCobranza, tarjetaDestino, tarjetaJefe, filaEntrega, filaContacto;
    /**
     * Contact and chat buttons whose visibility pintarEntrega and actualizarPrincipal recompute on
     * every tick.
     */
    private Button btnLlamar, btnWhatsapp, btnChat, btnChatCustodia;
}
