/*
 * Lets the escort chief send a control report for the custody in progress: an optional note plus
 * the current location. onCreate closes the screen unless the stored custody says jefe and
 * en_curso; otherwise the view shows the custody name, when the next control is due and any risk
 * zone. Sending queues the record in Cola first and then tries Entregas.enviar on a background
 * thread. On success the screen closes; offline, a dialog shows and also closes it; otherwise an
 * inline error stays so the report can be retried.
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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reporte de control del jefe de escolta durante una custodia en curso: una
 * nota opcional y la ubicación. Queda en la cola y se envía como los registros
 * de la custodia (api/app/custodia.php); la respuesta trae el próximo control.
 */
public class ControlActivity extends Activity {

    private static final int AZUL = Color.parseColor("#1E3A8A");
    private static final int ROJO = Color.parseColor("#DC2626");
    private static final int GRIS = Color.parseColor("#64748B");
    private static final int TEXTO = Color.parseColor("#0F172A");

    /**
     * Parsed from Prefs.miCustodia in onCreate; null when missing or not valid JSON, in which case
     * the screen never gets past onCreate.
     */
    private JSONObject custodia;
    private EditText nota;
    private Button btnEnviar;
    private TextView tvError;
    /**
     * Blocks a second send while one is running; resultado clears it.
     */
    private boolean enviando = false;

    @Override
    protected void onCreate(Bundle estado) {
        super.onCreate(estado);
        Fallos.instalar(this);
        // Cancels the reminder notification that Controles.revisar posts, since opening this
        // screen answers it.
        Controles.quitar(this);
        try {
            // An empty stored string is not valid JSON, so it lands in the catch as null.
            custodia = new JSONObject(Prefs.miCustodia(this));
        } catch (JSONException ignorado) {
            custodia = null;
        }
        // Como en CustodiaActivity: solo el jefe, y solo con la custodia en curso.
        if (custodia == null || !custodia.optBoolean("jefe", false)
                || !"en_curso".equals(custodia.optString("estado"))) {
            // Controles.revisar checks the same jefe and en_curso conditions before posting its
            // reminder, so the reminder and this screen accept the same custody.
            Toast.makeText(this, "Solo el jefe de escolta puede reportar el control de una custodia en curso",
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        construir();
    }

    private void construir() {
        LinearLayout raiz = new LinearLayout(this);
        raiz.setOrientation(LinearLayout.VERTICAL);
        raiz.setPadding(dp(18), dp(18), dp(18), dp(32));

        TextView titulo = texto("📻 Reportar control", 22, Color.WHITE, true);
        TextView sub = texto(custodia.optString("nombre", ""), 16, Color.parseColor("#BFDBFE"), true);
        LinearLayout cabecera = tarjeta(AZUL, titulo, sub);
        JSONObject ctrl = custodia.optJSONObject("control");
        // proximo comes in seconds and may be a JSON null, in which case no timing line is shown.
        if (ctrl != null && !ctrl.isNull("proximo")) {
            // Converts seconds to milliseconds for Date and for the comparison below: a proximo of
            // 3600 becomes 3,600,000 ms.
            long ms = ctrl.optLong("proximo") * 1000L;
            String hora = new SimpleDateFormat("HH:mm", Locale.US).format(new Date(ms));
            // Once the current time reaches the due time, the line reads as overdue instead of
            // upcoming.
            cabecera.addView(texto(System.currentTimeMillis() >= ms
                    ? "⏰ Tocaba reportar a las " + hora : "Próximo reporte: " + hora, 15, Color.WHITE, false));
            // isNull is checked first because optString turns a JSON null into the text "null"; an
            // empty zona hides the risk line.
            String zona = ctrl.isNull("zona") ? "" : ctrl.optString("zona", "");
            if (!zona.isEmpty()) cabecera.addView(texto("☠️ Zona de riesgo: " + zona + " · cada "
                    + ctrl.optInt("cada") + " min", 15, Color.parseColor("#FECACA"), true));
        }
        raiz.addView(cabecera);

        // Shown only as information; enviar reads the location again at send time, so the point
        // sent can differ from this one.
        Location loc = CustodiaActivity.ubicacion(this);
        // Accuracy is rounded to whole meters; for example, 12.6 becomes 13.
        raiz.addView(texto(loc == null
                ? "📍 Sin ubicación reciente: el reporte va sin ella."
                : "📍 Tu ubicación: " + String.format(Locale.US, "%.5f, %.5f", loc.getLatitude(), loc.getLongitude())
                        + " (±" + Math.round(loc.getAccuracy()) + " m)", 14, GRIS, false), margen(0, 12, 0, 0));

        nota = new EditText(this);
        nota.setHint("Nota (opcional): ej. sin novedad, retén en el km 40");
        nota.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        nota.setTextSize(16); nota.setTextColor(TEXTO); nota.setPadding(dp(12), dp(10), dp(12), dp(10));
        nota.setBackground(redondeado(Color.WHITE, Color.parseColor("#CBD5E1")));
        raiz.addView(nota, margen(0, 12, 0, 0));

        tvError = texto("", 15, ROJO, true);
        tvError.setVisibility(View.GONE);
        raiz.addView(tvError, margen(0, 12, 0, 0));

        btnEnviar = boton("📻  REPORTAR CONTROL", AZUL);
        btnEnviar.setOnClickListener(v -> enviar());
        raiz.addView(btnEnviar, margen(0, 16, 0, 0));

        Button volver = boton("Volver", GRIS);
        volver.setOnClickListener(v -> finish());
        raiz.addView(volver, margen(0, 8, 0, 0));

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.parseColor("#F1F5F9"));
        scroll.addView(raiz);
        setContentView(scroll);
    }

    private void enviar() {
        if (enviando) return;
        Location loc = CustodiaActivity.ubicacion(this);
        JSONObject datos = new JSONObject();
        try {
            datos.put("id", Prefs.identificador(this));
            datos.put("custodia_id", custodia.optInt("id"));
            // There is no cobro key, so Cola stores this row with cobro 0 and the collection
            // counts leave it out.
            datos.put("accion", "control");
            datos.put("nombre", custodia.optString("nombre", ""));
            datos.put("ts", System.currentTimeMillis());
            if (loc != null) {
                // Six-decimal rounding. Dividing the long from Math.round by 1_000_000.0 keeps a
                // double; dividing by the integer would drop the decimals.
                datos.put("lat", Math.round(loc.getLatitude() * 1_000_000) / 1_000_000.0);
                datos.put("lng", Math.round(loc.getLongitude() * 1_000_000) / 1_000_000.0);
                datos.put("precision", Math.round(loc.getAccuracy()));
            }
            // The note is always sent, as an empty string when nothing was typed.
            datos.put("nota", nota.getText().toString().trim());
        } catch (JSONException e) {
            error("No se pudo preparar el envío");
            return;
        }
        // Queda en la cola al instante, antes de intentar el envío.
        long id = Cola.get(this).agregarEntrega(0, datos);
        enviando = true;
        btnEnviar.setEnabled(false);
        btnEnviar.setText("Enviando…");
        new Thread(() -> {
            Entregas.Resultado resultado = Entregas.enviar(this, id, datos);
            runOnUiThread(() -> resultado(resultado));
        }).start();
    }

    private void resultado(Entregas.Resultado resultado) {
        enviando = false;
        btnEnviar.setEnabled(true);
        btnEnviar.setText("📻  REPORTAR CONTROL");
        if (resultado.ok) {
            Toast.makeText(this, "✅ Control reportado.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        if (resultado.pendiente) {
            // A dialog cannot be shown on a closing screen, so the offline notice is skipped; the
            // report is still queued.
            if (isFinishing() || isDestroyed()) return;
            new AlertDialog.Builder(this)
                    .setTitle("Guardado sin señal")
                    .setMessage("No hay conexión ahora. El reporte de control quedó guardado en el celular "
                            + "y se enviará solo cuando vuelva la señal.")
                    .setPositiveButton("Entendido", (d, w) -> finish())
                    .setCancelable(false).show();
            return;
        }
        // Any other outcome keeps the screen open with the message and a re-enabled button, so the
        // user can try again.
        error(resultado.mensaje);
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

    private LinearLayout tarjeta(int color, View... hijos) {
        LinearLayout t = new LinearLayout(this);
        t.setOrientation(LinearLayout.VERTICAL);
        t.setPadding(dp(16), dp(14), dp(16), dp(14));
        t.setBackground(redondeado(color, 0));
        // Children get 3 dp above and below; unlike on the collection screen, cards here never get
        // a border.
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
     * Margins are given in dp and converted to pixels: at density 3, margen(0, 12, 0, 0) gives a
     * 36-pixel top margin.
     */
    private LinearLayout.LayoutParams margen(int izq, int arr, int der, int aba) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.setMargins(dp(izq), dp(arr), dp(der), dp(aba));
        return p;
    }
}
