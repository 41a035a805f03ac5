/*
 * Shows today's collection visits and records each visit with the amount collected. The screen
 * first draws whatever list was stored from the last download, then fetches a fresh one on a
 * background thread, stores it and redraws. Registering writes the record into Cola before trying
 * Entregas.enviar on another thread, so the record survives a failed send. The result then leads
 * to one of three things: a confirmation and a reload, an offline dialog that closes the screen,
 * or an inline error.
 */
package es.elnolio.rastreo;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cobranza de campo: las visitas de hoy (guardadas tal cual llegan del panel,
 * para verlas también sin señal) y el registro de cada visita con lo cobrado.
 * El registro queda en la cola y sale por Entregas, que lo manda a
 * api/app/cobranza.php y devuelve el recibo.
 */
public class CobranzaActivity extends Activity {

    private static final int VERDE = Color.parseColor("#16A34A");
    private static final int ROJO = Color.parseColor("#DC2626");
    private static final int GRIS = Color.parseColor("#64748B");
    private static final int TEXTO = Color.parseColor("#0F172A");

    private TextView tvResumen, tvEstado, tvError;
    private LinearLayout lista;
    /**
     * This flag is shared by every visit card: while one send runs, taps on any card's button are
     * ignored, not only taps on the button that was pressed.
     */
    private boolean enviando = false;

    @Override
    protected void onCreate(Bundle estado) {
        super.onCreate(estado);
        Fallos.instalar(this);
        construir();
        // Primero lo guardado (sirve sin señal); luego se pide lo de hoy al panel.
        pintar(false);
        cargar();
    }

    private void construir() {
        LinearLayout raiz = new LinearLayout(this);
        raiz.setOrientation(LinearLayout.VERTICAL);
        raiz.setPadding(dp(18), dp(18), dp(18), dp(32));

        // Left empty here; pintar fills it with the counts, the day's total and any records still
        // queued.
        tvResumen = texto("", 15, Color.WHITE, false);
        raiz.addView(tarjeta(Color.parseColor("#166534"),
                texto("💵 Mis visitas de hoy", 22, Color.WHITE, true), tvResumen));
        tvEstado = texto("Actualizando…", 14, GRIS, false);
        raiz.addView(tvEstado, margen(0, 8, 0, 0));

        // Hidden until error() shows it; registrar hides it again once a new attempt passes
        // validation.
        tvError = texto("", 15, ROJO, true);
        tvError.setVisibility(View.GONE);
        raiz.addView(tvError, margen(0, 8, 0, 0));

        lista = new LinearLayout(this);
        lista.setOrientation(LinearLayout.VERTICAL);
        raiz.addView(lista);

        Button volver = boton("Volver", GRIS);
        volver.setOnClickListener(v -> finish());
        raiz.addView(volver, margen(0, 16, 0, 0));

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.parseColor("#F1F5F9"));
        scroll.addView(raiz);
        setContentView(scroll);
    }

    /**
     * The identifier goes URL-encoded in the query. The request runs off the main thread, and each
     * view change is posted back with runOnUiThread because only the UI thread may touch views.
     */
    private void cargar() {
        String url = Api.base(Prefs.servidor(this)) + "api/app/cobranza.php?id="
                + Api.codificar(Prefs.identificador(this));
        new Thread(() -> {
            Api.Respuesta r = Api.get(url);
            runOnUiThread(() -> {
                // Success needs both an ok response and a parsed JSON body; only then is the
                // stored copy replaced, so a failed download keeps the previous list on screen.
                boolean fallo = !(r.ok() && r.json != null);
                if (!fallo) {
                    Prefs.guardarCobranzaDatos(this, r.json.toString());
                    tvEstado.setText("");
                } else {
                    // A failure that is not about connectivity shows the server's error text;
                    // without a connection, the wording depends on whether a stored list exists to
                    // fall back on.
                    tvEstado.setText(!r.sinConexion() ? r.error() : Prefs.cobranzaDatos(this).isEmpty()
                            ? "📵 Sin internet." : "📵 Sin internet: se muestran las visitas guardadas.");
                }
                pintar(fallo);
            });
        }).start();
    }

    /** Pinta las visitas guardadas; fallo: la descarga de hoy no se pudo hacer. */
    private void pintar(boolean fallo) {
        // An empty or corrupt stored string becomes an empty object, so total drops to 0 instead
        // of throwing.
        JSONObject datos;
        String raw = Prefs.cobranzaDatos(this);
        try {
            datos = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
        } catch (JSONException e) {
            datos = new JSONObject();
        }
        JSONArray visitas = datos.optJSONArray("visitas");
        int total = visitas == null ? 0 : visitas.length();
        // The "could not load" text appears only when the download failed and nothing was ever
        // stored. Example: pendientes 3, five visits and cobrado 1250.5 give "3 de 5 visita(s)
        // pendiente(s)." and "Cobrado hoy: $1250.50"; Locale.US keeps the decimal point whatever
        // the device language.
        String resumen = total == 0 ? (fallo && raw.isEmpty()
                ? "No se pudieron cargar tus visitas. Vuelve a intentarlo cuando tengas señal."
                : "No tienes visitas asignadas hoy.")
                : datos.optInt("pendientes", 0) + " de " + total + " visita(s) pendiente(s)."
                + "\nCobrado hoy: $" + String.format(Locale.US, "%.2f", datos.optDouble("cobrado", 0));
        // Counts the queued rows that Cola flagged as cobro, meaning records whose data had a
        // cobro key; other queued sends are not included.
        int porEnviar = Cola.get(this).contarCobros();
        if (porEnviar > 0) resumen += "\n⏳ " + porEnviar + " registro(s) guardado(s) sin señal: se enviarán solos.";
        tvResumen.setText(resumen);

        // Cards are rebuilt from scratch on each call, so an amount typed but not registered is
        // discarded on redraw. Entries in visitas that are not objects are skipped.
        lista.removeAllViews();
        for (int i = 0; i < total; i++) {
            JSONObject v = visitas.optJSONObject(i);
            if (v != null) lista.addView(visita(v), margen(0, 10, 0, 0));
        }
    }

    private View visita(JSONObject v) {
        LinearLayout tar = tarjeta(Color.WHITE, texto("👤 " + v.optString("nombre", ""), 17, TEXTO, true));
        String direccion = v.optString("direccion", "");
        if (!direccion.isEmpty()) tar.addView(texto("📍 " + direccion, 14, GRIS, false));
        if (v.has("cuota")) tar.addView(texto("Cuota: $" + String.format(Locale.US, "%.2f",
                v.optDouble("cuota", 0)), 15, TEXTO, false));
        // Any estado other than exactly "pendiente", including a missing one, is drawn as visited,
        // with no form.
        if (!"pendiente".equals(v.optString("estado"))) {
            tar.addView(texto("✅ Visitada · cobrado $" + String.format(Locale.US, "%.2f",
                    v.optDouble("cobrado", 0)), 15, VERDE, true));
            return tar;
        }
        // A visit whose record is still queued gets no form, which keeps the same visit from being
        // registered twice while offline.
        if (Cola.get(this).cobroPendiente(v.optInt("id"))) {
            tar.addView(texto("⏳ Visita guardada sin señal: se enviará sola al recuperar internet.",
                    15, GRIS, true));
            return tar;
        }
        EditText monto = campo("Monto cobrado (0 si no pagó)",
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        EditText nota = campo("Nota (opcional)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        nota.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        Button registrar = boton("💵  Registrar visita", VERDE);
        // Each card's button closes over its own visit and fields, so registrar knows which card
        // was used.
        registrar.setOnClickListener(b -> registrar(v, monto, nota, registrar));
        tar.addView(monto);
        tar.addView(nota);
        tar.addView(registrar);
        return tar;
    }

    private void registrar(JSONObject v, EditText monto, EditText nota, Button boton) {
        if (enviando) return;
        double cobro;
        try {
            // Empty or unparsable text, such as a lone ".", throws NumberFormatException and stops
            // here with a message; 0 is accepted for a client who did not pay.
            cobro = Double.parseDouble(monto.getText().toString().trim());
        } catch (NumberFormatException vacio) {
            error("Escribe el monto cobrado (0 si el cliente no pagó).");
            return;
        }
        JSONObject datos = new JSONObject();
        try {
            datos.put("id", Prefs.identificador(this));
            datos.put("visita_id", v.optInt("id"));
            datos.put("nombre", v.optString("nombre", ""));
            // The cobro key makes Cola.agregarEntrega set its cobro column to 1, which
            // contarCobros and cobroPendiente need in order to find this record.
            datos.put("cobro", cobro);
            datos.put("nota", nota.getText().toString().trim());
            // Milliseconds since the epoch, unlike the seconds Cola stores for events.
            datos.put("ts", System.currentTimeMillis());
            Location loc = CustodiaActivity.ubicacion(this);
            if (loc != null) {
                // Rounded to six decimals: 19.4326077 × 1e6 = 19432607.7, which rounds to 19432608
                // and divides back to 19.432608. Without a recent location, the record has no lat
                // or lng.
                datos.put("lat", Math.round(loc.getLatitude() * 1e6) / 1e6);
                datos.put("lng", Math.round(loc.getLongitude() * 1e6) / 1e6);
            }
        } catch (JSONException e) {
            error("No se pudo preparar el envío");
            return;
        }
        tvError.setVisibility(View.GONE);
        // Queda en la cola al instante, antes de intentar el envío.
        long id = Cola.get(this).agregarEntrega(0, datos);
        enviando = true;
        boton.setEnabled(false);
        boton.setText("Enviando…");
        new Thread(() -> {
            Entregas.Resultado r = Entregas.enviar(this, id, datos);
            runOnUiThread(() -> resultado(r, boton));
        }).start();
    }

    private void resultado(Entregas.Resultado r, Button boton) {
        // The flag and button are restored before the closed-screen check, so enviando never stays
        // set.
        enviando = false;
        boton.setEnabled(true);
        boton.setText("💵  Registrar visita");
        // A screen already closed shows no dialog; the list reloads when it opens again.
        if (isFinishing() || isDestroyed()) return;
        // Optional extras are appended to the message: a warning when lejos is set, and the next
        // visit when siguiente is not empty.
        if (r.ok) {
            String msg = r.mensaje.isEmpty() ? "Visita registrada." : r.mensaje;
            if (r.lejos) msg += "\n\n⚠ Estabas lejos del cliente: se avisó al supervisor.";
            if (!r.siguiente.isEmpty()) msg += "\n\nSiguiente: " + r.siguiente;
            new AlertDialog.Builder(this).setTitle("✅ Visita registrada").setMessage(msg)
                    .setPositiveButton("Entendido", null).show();
            cargar();
            return;
        }
        if (r.pendiente) {
            // This dialog cannot be cancelled; Entendido closes the screen. The record stays in
            // Cola, so the card shows as queued when the screen is opened again.
            new AlertDialog.Builder(this)
                    .setTitle("Guardada sin señal")
                    .setMessage("No hay conexión ahora. La visita quedó guardada en el celular y se "
                            + "enviará sola cuando vuelva la señal.")
                    .setPositiveButton("Entendido", (d, w) -> finish())
                    .setCancelable(false).show();
            return;
        }
        // Rechazo definitivo: ya salió de la cola; la lista se recarga como tras un registro.
        error(r.mensaje);
        cargar();
    }

    private void error(String msg) { tvError.setText("⚠ " + msg); tvError.setVisibility(View.VISIBLE); }

    /* ------------------------------ piezas visuales ------------------------------ */

    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    private TextView texto(String t, float sp, int color, boolean negrita) {
        TextView tv = new TextView(this);
        tv.setText(t); tv.setTextSize(sp); tv.setTextColor(color);
        if (negrita) tv.setTypeface(Typeface.DEFAULT_BOLD);
        return tv;
    }

    private EditText campo(String pista, int tipo) {
        EditText e = new EditText(this);
        e.setHint(pista); e.setInputType(tipo);
        e.setTextSize(16); e.setTextColor(TEXTO); e.setPadding(dp(12), dp(10), dp(12), dp(10));
        e.setBackground(redondeado(Color.WHITE, Color.parseColor("#CBD5E1")));
        return e;
    }

    private LinearLayout tarjeta(int color, View... hijos) {
        LinearLayout t = new LinearLayout(this);
        t.setOrientation(LinearLayout.VERTICAL);
        t.setPadding(dp(16), dp(14), dp(16), dp(14));
        // White cards get a light gray border; colored ones get none, because a border of 0 makes
        // redondeado skip the stroke.
        t.setBackground(redondeado(color, color == Color.WHITE ? Color.parseColor("#E2E8F0") : 0));
        for (View v : hijos) t.addView(v, margen(0, 3, 0, 3));
        return t;
    }

    private Button boton(String txt, int color) {
        Button b = new Button(this);
        b.setText(txt); b.setAllCaps(false); b.setTextSize(18);
        b.setTypeface(Typeface.DEFAULT_BOLD); b.setTextColor(Color.WHITE);
        b.setBackground(redondeado(color, 0)); b.setMinHeight(dp(54));
        return b;
    }

    private GradientDrawable redondeado(int color, int borde) {
        GradientDrawable fondo = new GradientDrawable();
        fondo.setColor(color); fondo.setCornerRadius(dp(14));
        if (borde != 0) fondo.setStroke(dp(1), borde);
        return fondo;
    }

    /**
     * Width fills the parent and height wraps the content. Margins are given in dp: at density
     * 2.75, margen(0, 10, 0, 0) gives a top margin of round(27.5) = 28 pixels.
     */
    private LinearLayout.LayoutParams margen(int izq, int arr, int der, int aba) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.setMargins(dp(izq), dp(arr), dp(der), dp(aba));
        return p;
    }
}
