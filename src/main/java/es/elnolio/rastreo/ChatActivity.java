/*
 * Chat screen for talking to the client during a delivery, or to the whole team during a custodia,
 * built entirely in code. While the screen is in the foreground it polls the server every 4
 * seconds: cargar fetches on a background thread, and pintar, on the UI thread, enables or
 * disables input according to "abierto" and rebuilds the message list only when the messages' ids
 * or read flags change. mandar posts a message, marks the saved destination as contacted and
 * reloads at once. The static visible flag is true between onResume and onPause, and onResume also
 * removes the chat notification.
 */
package es.elnolio.rastreo;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends Activity {

    /**
     * volatile so that a read from a thread other than the UI thread sees the latest value.
     */
    static volatile boolean visible = false;

    private static final int AZUL = Color.parseColor("#1E3A8A");
    private static final int GRIS = Color.parseColor("#64748B");
    private static final int TEXTO = Color.parseColor("#0F172A");

    /**
     * Runs the refresh loop on the main thread, where every view change in this class happens.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private TextView titulo, estado;
    private ScrollView scroll;
    private LinearLayout lista, rapidas;
    private EditText texto;
    private Button enviar;
    /**
     * Each message's id and read flag, so the list is rebuilt only when a message is added or
     * marked read. null until the first paint, so an empty conversation is painted too.
     */
    private String firma = null;
    /**
     * Skips a refresh while a request is still pending, so a slow network doesn't pile up threads;
     * it is only read and reset on the UI thread.
     */
    private boolean cargando = false;

    /**
     * Each run schedules the next one, so a single post in onResume starts a loop with a 4000 ms
     * period that runs until onPause removes it.
     */
    private final Runnable refresco = new Runnable() {
        @Override public void run() { cargar(); ui.postDelayed(this, 4000); }
    };

    @Override
    protected void onCreate(Bundle guardado) {
        super.onCreate(guardado);
        Fallos.instalar(this);
        construir();
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        Avisos.quitarChat(this);
        // The first load runs on the next turn of the main loop instead of waiting 4 seconds.
        ui.post(refresco);
    }

    @Override
    protected void onPause() {
        visible = false;
        // Stops the scheduled refreshes only; a request already in flight still completes and
        // paints.
        ui.removeCallbacks(refresco);
        super.onPause();
    }

    private void construir() {
        LinearLayout raiz = new LinearLayout(this);
        raiz.setOrientation(LinearLayout.VERTICAL);
        raiz.setBackgroundColor(Color.parseColor("#F1F5F9"));

        // Cabecera
        LinearLayout cabecera = new LinearLayout(this);
        cabecera.setOrientation(LinearLayout.VERTICAL);
        cabecera.setBackgroundColor(AZUL);
        cabecera.setPadding(dp(16), dp(14), dp(16), dp(12));
        titulo = texto("💬 Chat con el cliente", 18, Color.WHITE, true);
        estado = texto("Cargando…", 13, Color.parseColor("#BFDBFE"), false);
        cabecera.addView(titulo);
        cabecera.addView(estado);
        raiz.addView(cabecera);

        // Conversación
        lista = new LinearLayout(this);
        lista.setOrientation(LinearLayout.VERTICAL);
        lista.setPadding(dp(12), dp(12), dp(12), dp(12));
        scroll = new ScrollView(this);
        scroll.addView(lista);
        // Height 0 with weight 1 gives the conversation all the height left over by the header,
        // quick replies and input bar.
        raiz.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        // Respuestas rápidas
        rapidas = new LinearLayout(this);
        rapidas.setOrientation(LinearLayout.HORIZONTAL);
        rapidas.setPadding(dp(8), dp(6), dp(8), 0);
        HorizontalScrollView hsv = new HorizontalScrollView(this);
        hsv.setHorizontalScrollBarEnabled(false);
        hsv.setBackgroundColor(Color.WHITE);
        hsv.addView(rapidas);
        raiz.addView(hsv);

        // Entrada
        LinearLayout barra = new LinearLayout(this);
        barra.setOrientation(LinearLayout.HORIZONTAL);
        barra.setGravity(Gravity.CENTER_VERTICAL);
        barra.setBackgroundColor(Color.WHITE);
        barra.setPadding(dp(8), dp(8), dp(8), dp(10));
        texto = new EditText(this);
        texto.setHint("Escribe un mensaje…");
        texto.setTextSize(17);
        texto.setTextColor(TEXTO);
        texto.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        texto.setImeOptions(EditorInfo.IME_ACTION_SEND);
        texto.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
        texto.setPadding(dp(14), dp(10), dp(14), dp(10));
        texto.setBackground(redondeado(Color.parseColor("#F8FAFC"), Color.parseColor("#CBD5E1"), 22));
        texto.setOnEditorActionListener((v, a, e) -> {
            // The keyboard's send key waits for a send in flight, as the button does.
            if (a == EditorInfo.IME_ACTION_SEND) { if (enviar.isEnabled()) mandar(texto.getText().toString()); return true; }
            return false;
        });
        barra.addView(texto, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        enviar = new Button(this);
        enviar.setText("➤");
        enviar.setTextSize(20);
        enviar.setTextColor(Color.WHITE);
        enviar.setBackground(redondeado(AZUL, 0, 26));
        // The button is disabled while a send is in flight, which stops a double tap from sending
        // twice.
        enviar.setOnClickListener(v -> mandar(texto.getText().toString()));
        LinearLayout.LayoutParams pe = new LinearLayout.LayoutParams(dp(52), dp(52));
        pe.setMargins(dp(8), 0, 0, 0);
        barra.addView(enviar, pe);
        raiz.addView(barra);

        setContentView(raiz);
    }

    // --- Datos ---------------------------------------------------------------

    private void cargar() {
        if (cargando) return;
        cargando = true;
        // The identifier is URL-encoded so characters such as spaces or "&" cannot break the query
        // string.
        String url = Api.base(Prefs.servidor(this)) + "api/app/chat.php?id="
                + Api.codificar(Prefs.identificador(this));
        new Thread(() -> {
            Api.Respuesta r = Api.get(url);
            runOnUiThread(() -> {
                cargando = false;
                // On a network failure the last list stays on screen and the next tick retries.
                if (r.sinConexion()) { estado.setText("📵 Sin internet · reintentando…"); return; }
                // A non-2xx code or a body that isn't JSON shows the server's "error" field or the
                // HTTP code in the header.
                if (!r.ok() || r.json == null) { estado.setText(r.error()); return; }
                pintar(r.json);
            });
        }).start();
    }

    private void pintar(JSONObject j) {
        boolean abierto = j.optBoolean("abierto", false);
        texto.setEnabled(abierto);
        enviar.setEnabled(abierto);
        // A closed chat disables both the field and the button and replaces the list with an
        // explanation.
        if (!abierto) {
            titulo.setText("💬 Chat con el cliente");
            estado.setText("No hay una entrega ni custodia en curso.");
            lista.removeAllViews();
            lista.addView(texto("El chat se abre cuando sales hacia una entrega "
                    + "(o durante una custodia) y se cierra al terminarla.", 15, GRIS, false));
            rapidas.removeAllViews();
            // Clearing the signature and quick replies makes them rebuild when the chat opens
            // again, even with no messages.
            firma = null;
            return;
        }

        titulo.setText("💬 " + j.optString("titulo", "Chat con el cliente"));
        estado.setText("custodia".equals(j.optString("tipo"))
                ? "Lo ven todos los del equipo · el cliente no ve tu número"
                : "El cliente no ve tu número de teléfono");

        // Respuestas rápidas (se montan una sola vez)
        if (rapidas.getChildCount() == 0) {
            JSONArray rr = j.optJSONArray("respuestas");
            for (int k = 0; rr != null && k < rr.length(); k++) {
                String t = rr.optString(k);
                TextView b = texto(t, 14, AZUL, true);
                b.setPadding(dp(14), dp(8), dp(14), dp(8));
                b.setBackground(redondeado(Color.parseColor("#EFF6FF"), Color.parseColor("#BFDBFE"), 18));
                // Each chip sends its own captured text through mandar.
                b.setOnClickListener(v -> mandar(t));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, 0, dp(6), 0);
                rapidas.addView(b, lp);
            }
        }

        // Conversación (solo se repinta si cambió)
        JSONArray msgs = j.optJSONArray("mensajes");
        // Signature example: message 12 read and message 13 unread give "12v13-". An empty
        // conversation gives "", which differs from null, so the empty hint is still painted once.
        StringBuilder nueva = new StringBuilder();
        for (int k = 0; msgs != null && k < msgs.length(); k++) {
            JSONObject mm = msgs.optJSONObject(k);
            nueva.append(mm.optInt("id")).append(mm.optBoolean("leido") ? 'v' : '-');
        }
        // An unchanged signature returns early, keeping the user's scroll position.
        if (nueva.toString().equals(firma)) return;
        firma = nueva.toString();

        lista.removeAllViews();
        if (msgs == null || msgs.length() == 0) {
            lista.addView(texto("Todavía no hay mensajes. Usa las respuestas rápidas "
                    + "de abajo para avisarle al cliente.", 15, GRIS, false));
        }
        // A message counts as the driver's own when it is not from the client and its "nombre"
        // equals Prefs.moto.
        String yo = Prefs.moto(this);
        for (int k = 0; msgs != null && k < msgs.length(); k++) {
            lista.addView(burbuja(msgs.optJSONObject(k), yo));
        }
        // Posted so the scroll runs after the new bubbles have been laid out; called straight
        // away, it would stop short of the real end.
        scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
    }

    private View burbuja(JSONObject m, String yo) {
        // Client messages sit on the left in white; all others sit on the right in blue, with the
        // author's name shown unless the message is the driver's own.
        boolean deCliente = "cliente".equals(m.optString("autor"));
        boolean mia = !deCliente && m.optString("nombre", "").equals(yo);

        LinearLayout b = new LinearLayout(this);
        b.setOrientation(LinearLayout.VERTICAL);
        b.setPadding(dp(12), dp(8), dp(12), dp(6));
        b.setBackground(redondeado(deCliente ? Color.WHITE : Color.parseColor("#DBEAFE"), 0, 16));
        if (!mia) {
            TextView autor = texto(deCliente ? "Cliente" : m.optString("nombre", ""),
                    12, deCliente ? Color.parseColor("#B45309") : AZUL, true);
            b.addView(autor);
        }
        b.addView(texto(m.optString("texto"), 16, TEXTO, false));

        String creado = m.optString("creado", "");
        // For a value laid out as "YYYY-MM-DD HH:MM:SS", indexes 11 to 15 are "HH:MM"; anything
        // shorter than 16 characters shows no time.
        String hora = creado.length() >= 16 ? creado.substring(11, 16) : "";
        // Read ticks appear only on messages the client receives.
        if (!deCliente) hora += m.optBoolean("leido") ? "  ✓✓ visto" : "  ✓";
        TextView hr = texto(hora, 11, GRIS, false);
        hr.setGravity(Gravity.END);
        b.addView(hr, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = deCliente ? Gravity.START : Gravity.END;
        // A 48 dp margin on the opposite side keeps bubbles from spanning the whole width.
        lp.setMargins(deCliente ? 0 : dp(48), dp(4), deCliente ? dp(48) : 0, dp(4));
        b.setLayoutParams(lp);
        return b;
    }

    private void mandar(String t) {
        // Blank or null input sends nothing and leaves the button enabled.
        t = t == null ? "" : t.trim();
        if (t.isEmpty()) return;
        enviar.setEnabled(false);
        final String enviado = t;
        new Thread(() -> {
            JSONObject body = new JSONObject();
            try { body.put("id", Prefs.identificador(this)); body.put("texto", enviado); }
            catch (JSONException ignored) {}
            Api.Respuesta r = Api.post(Api.base(Prefs.servidor(this)) + "api/app/chat.php", body);
            runOnUiThread(() -> {
                // Re-enabled after success and after failure alike.
                enviar.setEnabled(true);
                if (r.ok()) {
                    // The field is cleared only on success, so a message that failed stays typed
                    // for a retry.
                    texto.setText("");
                    marcarContactado();
                    // Reloads at once so the new message shows without waiting for the next tick;
                    // if a load is already pending this call is skipped and the next tick picks it
                    // up.
                    cargar();
                } else {
                    Toast.makeText(this, r.sinConexion() ? "Sin internet: el mensaje no se envió"
                            : r.error(), Toast.LENGTH_LONG).show();
                }
            });
        }).start();
    }

    /**
     * Reads the saved destination JSON, sets "contactado" to true and saves it back; no saved
     * destination leaves it untouched, and unparseable JSON is ignored.
     */
    private void marcarContactado() {
        // Marca el destino guardado como contactado.
        try {
            String d = Prefs.destino(this);
            if (d.isEmpty()) return;
            JSONObject o = new JSONObject(d);
            o.put("contactado", true);
            Prefs.guardarDestino(this, o);
        } catch (JSONException ignored) {}
    }

    // --- Helpers visuales ----------------------------------------------------

    private int dp(int v) {
        // Converts dp to pixels for this screen: at density 2.75, 16 dp gives round(44.0) = 44 px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    private TextView texto(String s, float sp, int color, boolean negrita) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        if (negrita) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    /**
     * A border of 0 means no stroke at all, so fully transparent black cannot be used as a border
     * color.
     */
    private GradientDrawable redondeado(int color, int borde, int radioDp) {
        GradientDrawable r = new GradientDrawable();
        r.setColor(color);
        r.setCornerRadius(dp(radioDp));
        if (borde != 0) r.setStroke(dp(1), borde);
        return r;
    }
}
