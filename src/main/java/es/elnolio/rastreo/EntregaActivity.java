/*
 * Runs the screen where a driver closes out the current stop, either confirming a delivery or
 * reporting why it failed. onCreate reads the active destination JSON from Prefs, leaves if it has
 * no positive viaje_id, and builds the whole view tree in code. That tree holds code, recipient
 * and optional signature fields, or a list of reasons, depending on the mode. A camera photo is
 * written to one fixed cache file, then shrunk and re-encoded to a base64 JPEG on a worker thread
 * and kept in fotoB64. enviar validates the inputs, builds one JSON body and hands it to Cola and
 * then Entregas on a worker thread. resultado turns the outcome into a toast, a blocking dialog or
 * an inline error.
 */
package es.elnolio.rastreo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pantalla de cierre de entrega/paquete: foto, código y nombre de quien recibe (o motivo
 * si no se pudo entregar). La pantalla se construye por código dentro de un ScrollView.
 */
public class EntregaActivity extends Activity {

    public static final String EXTRA_MODO = "modo"; // "entregar" | "no_entregar"

    /**
     * Request codes matched in onActivityResult and onRequestPermissionsResult; they only need to
     * differ from each other.
     */
    private static final int REQ_FOTO = 10, REQ_CAMARA = 11;
    /**
     * Upper bound in pixels for the longer side of the encoded photo.
     */
    private static final int MAX_LADO = 1280;

    private static final int AZUL = Color.parseColor("#1E3A8A");
    private static final int VERDE = Color.parseColor("#16A34A");
    private static final int ROJO = Color.parseColor("#DC2626");
    private static final int GRIS = Color.parseColor("#64748B");
    private static final int TEXTO = Color.parseColor("#0F172A");

    /**
     * True for the delivery form, false for the failure report; set once in onCreate and read by
     * the builders, enviar and resultado.
     */
    private boolean entregar;
    private JSONObject destino;
    /**
     * Base64 data URI of the processed photo; empty means no usable photo yet, and enviar refuses
     * to send in that state.
     */
    private String fotoB64 = "";

    private ImageView vistaFoto;
    private Button btnFoto, btnEnviar;
    /**
     * edCodigo and edRecibio exist only in delivery mode, and motivos and edOtro only in failure
     * mode, so code shared by both modes checks them for null.
     */
    private EditText edCodigo, edRecibio, edOtro;
    private RadioGroup motivos;
    /**
     * Created only in delivery mode when the destination JSON has firma set to true; null
     * otherwise, which enviar reads as no signature required.
     */
    private FirmaView firma;
    private TextView tvError;
    /**
     * Set while a send is running so repeated taps on the main button are ignored; cleared in
     * resultado.
     */
    private boolean enviando = false;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Fallos.instalar(this);
        Llegadas.quitarAviso(this);
        // Only the exact value no_entregar selects the failure form; any other value, including a
        // missing extra, selects delivery.
        entregar = !"no_entregar".equals(getIntent().getStringExtra(EXTRA_MODO));
        try {
            // Prefs.destino is parsed as JSON; a parse failure leaves destino null, and the check
            // below closes the screen.
            destino = new JSONObject(Prefs.destino(this));
        } catch (JSONException e) {
            destino = null;
        }
        // A missing, zero or negative viaje_id means there is nothing to close, so the screen
        // finishes before building any view.
        if (destino == null || destino.optInt("viaje_id", 0) <= 0) {
            Toast.makeText(this, "No hay una entrega en curso", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // The views must exist before restoring, since restaurar writes into the fields that
        // construir creates.
        construir();
        if (b != null) {
            restaurar(b);
            if (b.getBoolean("foto", false)) procesarFoto(); // foto tomada antes de un cambio de pantalla
        }
    }

    /** Recupera el código/nombre aunque Android haya matado la pantalla mientras usábamos la cámara. */
    private void restaurar(Bundle d) {
        // The fields are null in failure mode, where they are never created; a missing key
        // restores an empty string.
        if (edCodigo != null) edCodigo.setText(d.getString("codigo", ""));
        if (edRecibio != null) edRecibio.setText(d.getString("recibio", ""));
    }

    /**
     * Android puede destruir esta pantalla mientras el repartidor usa la cámara. La foto NO se
     * pierde: se queda guardada en el celular y, al volver (onCreate con saved), se procesa sola.
     * Aquí guardamos solo el resto: que SÍ había foto sin procesar, y código/nombre por las dudas.
     */
    @Override
    protected void onSaveInstanceState(Bundle o) {
        super.onSaveInstanceState(o);
        // Records only whether the shared photo file exists, not whether it was already processed,
        // so onCreate runs procesarFoto again on any file still present.
        o.putBoolean("foto", archivoFoto().exists());
        if (edCodigo != null) o.putString("codigo", edCodigo.getText().toString());
        if (edRecibio != null) o.putString("recibio", edRecibio.getText().toString());
    }

    /* ---------- construcción de la pantalla ---------- */

    private void construir() {
        // Builds everything top to bottom in one vertical card: header, photo block, the
        // mode-specific fields, the hidden error line, then the main and cancel buttons, all
        // wrapped in a ScrollView.
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(18), dp(18), dp(18), dp(32));

        // encabezado con el destino
        card.addView(resumen());

        // 1. Foto (obligatoria)
        String tituloFoto = entregar ? "1. Foto del pedido entregado" : "1. Foto del lugar (obligatoria)";
        card.addView(texto(tituloFoto, 16, TEXTO, true), margen(0, 20, 0, 6));

        vistaFoto = new ImageView(this);
        vistaFoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
        vistaFoto.setBackground(redondeado(Color.parseColor("#E2E8F0"), 0));
        // Hidden until procesarFoto has a bitmap to show.
        vistaFoto.setVisibility(View.GONE);
        card.addView(vistaFoto, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(220)));

        btnFoto = boton("📷  Tomar foto", Color.parseColor("#334155"));
        btnFoto.setOnClickListener(v -> tomarFoto());
        card.addView(btnFoto, margen(0, 8, 0, 0));
        // The only photo source is the camera intent in tomarFoto; there is no picker.
        card.addView(texto("Solo con la cámara: no se aceptan fotos de la galería.", 12, GRIS, false),
                margen(0, 4, 0, 0));

        if (entregar) {
            // 2. Código del cliente
            card.addView(texto("2. Código que te da el cliente", 16, TEXTO, true), margen(0, 20, 0, 6));
            // Numeric password input hides the digits, and the filter caps input at four; enviar
            // separately requires exactly four.
            edCodigo = campo("4 dígitos", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            edCodigo.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
            edCodigo.setTextSize(28);
            edCodigo.setGravity(Gravity.CENTER);
            edCodigo.setLetterSpacing(0.5f);
            card.addView(edCodigo, margen(0, 0, 0, 0));

            // 3. Quién recibe
            card.addView(texto("3. Nombre de quien recibe", 16, TEXTO, true), margen(0, 20, 0, 6));
            edRecibio = campo("Ej. Ana Gómez", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            edRecibio.setFilters(new InputFilter[]{new InputFilter.LengthFilter(120)});
            String cli = destino.optString("cliente", "");
            // When the destination names a client, that name becomes the example hint.
            if (!cli.isEmpty()) edRecibio.setHint("Ej. " + cli);
            card.addView(edRecibio);

            // 4. Firma (opcional, según el pedido)
            if (destino.optBoolean("firma", false)) {
                card.addView(texto("4. Firma de quien recibe", 16, TEXTO, true), margen(0, 20, 0, 6));
                firma = new FirmaView(this);
                firma.setBackground(redondeado(Color.WHITE, Color.parseColor("#CBD5E1")));
                card.addView(firma, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, dp(170)));
                Button limpiar = boton("Borrar firma", Color.parseColor("#94A3B8"));
                limpiar.setTextSize(14);
                limpiar.setMinHeight(dp(40));
                limpiar.setOnClickListener(v -> firma.limpiar());
                card.addView(limpiar, margen(0, 6, 0, 0));
            }
        } else {
            // Motivo
            card.addView(texto("2. Motivo", 16, TEXTO, true), margen(0, 20, 0, 6));
            motivos = new RadioGroup(this);
            JSONArray arr = destino.optJSONArray("motivos");
            // A missing or empty motivos array falls back to four built-in reasons; the last
            // starts with Otro, which enviar treats as needing a detail.
            if (arr == null || arr.length() == 0) {
                arr = new JSONArray().put("Cliente ausente").put("Dirección incorrecta")
                        .put("Rechazó el pedido").put("Otro");
            }
            for (int i = 0; i < arr.length(); i++) {
                RadioButton rb = new RadioButton(this);
                rb.setText(arr.optString(i));
                rb.setTextSize(17);
                rb.setTextColor(TEXTO);
                // Ids are 1000 plus the index, so the first reason gets 1000;
                // getCheckedRadioButtonId returns one of these, or -1 when nothing is chosen.
                rb.setId(1000 + i);
                rb.setPadding(dp(4), dp(10), 0, dp(10));
                motivos.addView(rb);
            }
            card.addView(motivos);
            edOtro = campo("Detalle (opcional; obligatorio si eliges Otro)",
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            edOtro.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
            card.addView(edOtro, margen(0, 6, 0, 0));
        }

        // mensaje de error dentro de la pantalla
        tvError = texto("", 15, ROJO, true);
        // Hidden until error() sets a message.
        tvError.setVisibility(View.GONE);
        card.addView(tvError, margen(0, 16, 0, 0));

        // Botón principal
        btnEnviar = boton(entregar ? "✅  CONFIRMAR ENTREGA" : "ENVIAR AVISO",
                entregar ? VERDE : ROJO);
        btnEnviar.setTextSize(20);
        btnEnviar.setMinHeight(dp(64));
        btnEnviar.setOnClickListener(v -> enviar());
        card.addView(btnEnviar, margen(0, 16, 0, 0));

        Button cancelar = boton("Cancelar", Color.parseColor("#94A3B8"));
        cancelar.setOnClickListener(v -> finish());
        card.addView(cancelar, margen(0, 8, 0, 0));

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.parseColor("#F1F5F9"));
        scroll.addView(card);
        setContentView(scroll);
    }

    /** Encabezado: a dónde vas y cuánto cobrar. */
    private View resumen() {
        // Header colors and title follow the mode; the destination name is the second line.
        String titulo = entregar ? "📦 Confirmar entrega" : "❌ No se pudo entregar";
        TextView t = texto(titulo, 22, Color.WHITE, true);
        TextView n = texto(destino.optString("nombre", ""), 16, Color.parseColor("#BFDBFE"), true);
        LinearLayout box = tarjeta(entregar ? AZUL : Color.parseColor("#991B1B"), t, n);

        String lleva = destino.optString("que_lleva", "");
        if (!lleva.isEmpty()) box.addView(texto("Lleva: " + lleva, 15, Color.WHITE, false));
        // unir joins the client and order parts, e.g. Ana and order 12 give Ana · Pedido #12; an
        // empty pedido drops the second part entirely.
        String extra = unir(destino.optString("cliente", ""),
                destino.optString("pedido", "").isEmpty() ? "" : "Pedido #" + destino.optString("pedido"));
        if (!extra.isEmpty()) box.addView(texto(extra, 15, Color.WHITE, false));
        // The amount to collect appears only in delivery mode and only when valor is non-empty.
        if (entregar && !destino.optString("valor", "").isEmpty()) {
            box.addView(texto("💵 Cobrar $" + destino.optString("valor"), 20, Color.parseColor("#FDE68A"), true),
                    margen(0, 6, 0, 0));
        }
        return box;
    }

    /* ---------- foto con la cámara, comprimida ---------- */

    private File archivoFoto() {
        // Every capture goes to the same file under the cache directory, which onSaveInstanceState
        // checks and resultado deletes.
        File dir = new File(getCacheDir(), "fotos");
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, "entrega.jpg");
    }

    private void tomarFoto() {
        // Without camera permission the request is made and this call ends;
        // onRequestPermissionsResult calls back in when it is granted.
        if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.CAMERA}, REQ_CAMARA);
            return;
        }
        File f = archivoFoto();
        // Deleting first means the file exists after the camera returns only if this capture wrote
        // it.
        if (f.exists()) f.delete();
        // FileProvider needs a provider declared with this authority; the grant flags let the
        // camera app write to the content URI.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fotos", f);
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        i.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            startActivityForResult(i, REQ_FOTO);
        } catch (RuntimeException e) {
            error("No se encontró la cámara del celular");
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        if (code == REQ_CAMARA) {
            // An empty result array is treated like a refusal.
            if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) tomarFoto();
            else error("Sin permiso de cámara no se puede tomar la foto. Actívalo en Ajustes → Permisos.");
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // A cancelled capture returns another result code and leaves the current photo untouched.
        if (req == REQ_FOTO && res == Activity.RESULT_OK) procesarFoto();
    }

    private void procesarFoto() {
        File f = archivoFoto();
        // Nothing to do when the camera wrote no data.
        if (!f.exists() || f.length() == 0) return;
        // The photo button stays disabled until the worker thread reports back on the UI thread.
        btnFoto.setEnabled(false);
        btnFoto.setText("Procesando foto…");

        new Thread(() -> {
            String b64 = "";
            Bitmap preview = null;
            try {
                // 1) medir sin cargar la imagen entera (evita OutOfMemory en equipos bajos)
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(f.getAbsolutePath(), o);
                // Doubles the sample size while the halved long side would still reach MAX_LADO; a
                // 4000x3000 shot stops at escala 2, since 4000/4 is 1000, below 1280.
                int escala = 1;
                while (Math.max(o.outWidth, o.outHeight) / (escala * 2) >= MAX_LADO) escala *= 2;

                // 2) cargar reducida y después afinar con la matriz
                BitmapFactory.Options o2 = new BitmapFactory.Options();
                o2.inSampleSize = escala;
                Bitmap bm = BitmapFactory.decodeFile(f.getAbsolutePath(), o2);
                if (bm != null) {
                    // Scales the long side down to MAX_LADO but never up; the 2000x1500 decode
                    // from the example gives s = 1280/2000 = 0.64, so 1280x960.
                    float s = Math.min(1f, (float) MAX_LADO / Math.max(bm.getWidth(), bm.getHeight()));
                    Matrix m = new Matrix();
                    m.postScale(s, s);
                    // Girar según la orientación EXIF (algunos cel guardan de costado)
                    int rot = new ExifInterface(f.getAbsolutePath())
                            .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    if (rot == ExifInterface.ORIENTATION_ROTATE_90) m.postRotate(90);
                    else if (rot == ExifInterface.ORIENTATION_ROTATE_180) m.postRotate(180);
                    else if (rot == ExifInterface.ORIENTATION_ROTATE_270) m.postRotate(270);

                    // Scale and rotation share one matrix, so this single pass does both, with
                    // filtering to smooth the downscale.
                    Bitmap out = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // JPEG at quality 72; the prefix makes the string a complete data URI.
                    out.compress(Bitmap.CompressFormat.JPEG, 72, bos);
                    b64 = "data:image/jpeg;base64," + Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
                    preview = out;
                }
            } catch (Exception | OutOfMemoryError e) {
                // Decode, EXIF and memory failures all end as an empty string, which the UI branch
                // reports as an unreadable photo.
                b64 = "";
            }
            final String fin = b64;
            final Bitmap bmp = preview;
            // Views may only be touched on the UI thread, so the result is handed back through
            // runOnUiThread.
            runOnUiThread(() -> {
                btnFoto.setEnabled(true);
                if (fin.isEmpty()) {
                    btnFoto.setText("📷  Tomar foto");
                    error("No se pudo leer la foto. Tómala otra vez.");
                    return;
                }
                fotoB64 = fin;
                vistaFoto.setImageBitmap(bmp);
                vistaFoto.setVisibility(View.VISIBLE);
                btnFoto.setText("📷  Tomar otra foto");
                // A successful photo clears any earlier error such as Falta la foto.
                tvError.setVisibility(View.GONE);
            });
        }).start();
    }

    /* ---------- envío (cola + envío en segundo plano) ---------- */

    private void enviar() {
        // Checks run in order: photo, then the mode fields, then the body is built; any failed
        // check shows an inline error and returns before anything is queued.
        if (enviando) return;
        if (fotoB64.isEmpty()) { error("Falta la foto"); return; }

        JSONObject body = new JSONObject();
        try {
            body.put("id", Prefs.identificador(this));
            body.put("viaje_id", destino.optInt("viaje_id"));
            body.put("nombre", destino.optString("nombre", ""));
            // Timestamp in milliseconds taken when the driver presses send.
            body.put("ts", System.currentTimeMillis());

            if (entregar) {
                String codigo = edCodigo.getText().toString().trim();
                String recibio = edRecibio.getText().toString().trim();
                if (codigo.length() != 4) {
                    error("Escribe el código de 4 dígitos que te da el cliente"); return;
                }
                if (recibio.length() < 2) { error("Escribe el nombre de quien recibe"); return; }
                body.put("accion", "entregar");
                body.put("codigo", codigo);
                body.put("recibio", recibio);
                if (firma != null) {
                    // An empty signature blocks sending; otherwise the result of firma.comoPng
                    // goes into the body.
                    if (firma.vacia()) { error("Falta la firma de quien recibe"); return; }
                    body.put("firma", firma.comoPng());
                }
            } else {
                int sel = motivos.getCheckedRadioButtonId();
                // -1 means no reason is chosen.
                if (sel == -1) { error("Elige el motivo"); return; }
                String motivo = ((RadioButton) motivos.findViewById(sel)).getText().toString();
                String detalle = edOtro.getText().toString().trim();
                // startsWith lets a label such as Otro motivo count as the other option; a detail
                // shorter than three characters is rejected.
                if (motivo.startsWith("Otro") && detalle.length() < 3) {
                    error("Escribe el detalle del motivo"); return;
                }
                // Si el destino lo pide, no dejar marcar "ausente" sin haber contactado antes al cliente.
                if (motivo.toLowerCase(Locale.ROOT).contains("ausente")
                        && destino.optBoolean("contacto_requerido", false)
                        && !destino.optBoolean("contactado", false)) {
                    // The label match is case-insensitive and substring-based, so the default
                    // Cliente ausente triggers it; a destination with contactado true passes.
                    error("Antes de marcar \"Cliente ausente\" intenta contactarlo: vuelve y usa 📞 Llamar, WhatsApp o 💬 Chat.");
                    return;
                }
                body.put("accion", "no_entregar");
                // The detail goes after a colon, e.g. Cliente ausente and nadie abrió give Cliente
                // ausente: nadie abrió.
                body.put("motivo", detalle.isEmpty() ? motivo : motivo + ": " + detalle);
            }

            // Location is optional; without a recent fix the body has no lat or lng keys.
            Location loc = ubicacion();
            if (loc != null) {
                // Rounds to six decimals: 40.4167754 becomes 40416775.4, rounds to 40416775, then
                // 40.416775.
                body.put("lat", Math.round(loc.getLatitude() * 1e6) / 1e6);
                body.put("lng", Math.round(loc.getLongitude() * 1e6) / 1e6);
            }
            body.put("foto", fotoB64);
        } catch (JSONException e) {
            error("No se pudo preparar el envío");
            return;
        }

        // The body goes to Cola before the network send, and the returned id is passed to
        // Entregas.enviar along with the same body.
        long idCola = Cola.get(this).agregarEntrega(destino.optInt("viaje_id"), body);
        // From here the button stays disabled until resultado runs.
        enviando = true;
        btnEnviar.setEnabled(false);
        btnEnviar.setText("Enviando…");

        new Thread(() -> {
            // The network call runs off the UI thread, and resultado runs back on it.
            final Entregas.Resultado res = Entregas.enviar(this, idCola, body);
            runOnUiThread(() -> resultado(res));
        }).start();
    }

    private void resultado(Entregas.Resultado r) {
        // The button is restored first, so every branch, including the inline-error one, leaves it
        // usable.
        enviando = false;
        btnEnviar.setEnabled(true);
        btnEnviar.setText(entregar ? "✅  CONFIRMAR ENTREGA" : "ENVIAR AVISO");

        if (r.ok) {
            archivoFoto().delete(); // ya no hace falta; liberar espacio

            String msg = entregar ? "✅ Entrega registrada" : "Aviso enviado al supervisor";
            // r.lejos and r.siguiente only add lines to the toast; a null or empty siguiente shows
            // the no-more-deliveries line instead.
            if (r.lejos) msg += "\n⚠ Estabas lejos del destino: se avisó al supervisor.";
            msg += r.siguiente != null && !r.siguiente.isEmpty()
                    ? "\nSiguiente: " + r.siguiente
                    : "\nNo tienes más entregas por ahora.";
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        if (r.pendiente) {
            // The photo file is deleted here as well, since the body already carries the photo as
            // fotoB64.
            archivoFoto().delete();
            // The dialog is not cancelable, so the screen closes only through its button. A screen
            // already closed shows no dialog, here or for a blocked delivery.
            if (isFinishing() || isDestroyed()) return;
            new AlertDialog.Builder(this)
                    .setTitle("Guardada sin señal")
                    .setMessage("No hay conexión ahora. La " + (entregar ? "entrega" : "información")
                            + " quedó guardada en el celular y se enviará sola cuando vuelva la señal.\n\n"
                            + "No desinstales la app ni la cierres a la fuerza.")
                    .setPositiveButton("Entendido", (d, w) -> finish())
                    .setCancelable(false)
                    .show();
            return;
        }

        // A blocked result shows r.mensaje in a dialog whose only button closes the screen.
        if (r.bloqueada) {
            if (isFinishing() || isDestroyed()) return;
            new AlertDialog.Builder(this)
                    .setTitle("🔒 Entrega bloqueada")
                    .setMessage(r.mensaje + "\n\nTu supervisor puede validarla o generar un código nuevo.")
                    .setPositiveButton("Entendido", (d, w) -> finish())
                    .setCancelable(false)
                    .show();
            return;
        }

        // Errores que se entienden mejor en rojo y dentro de la pantalla
        if (r.codigoErrado && edCodigo != null) { edCodigo.setText(""); edCodigo.requestFocus(); }
        error(r.mensaje);
    }

    /** Última ubicación conocida, sin obligar a prender el GPS en este momento. */
    @android.annotation.SuppressLint("MissingPermission")
    private Location ubicacion() {
        // Takes the newer of the GPS and network last fixes and drops it when older than 600000
        // ms; a missing permission or an unknown provider returns null instead of throwing.
        try {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Location mejor = null;
            for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location l = lm.getLastKnownLocation(p);
                if (l != null && (mejor == null || l.getTime() > mejor.getTime())) mejor = l;
            }
            // solo sirve si tiene menos de 10 min
            return mejor != null && System.currentTimeMillis() - mejor.getTime() < 600000 ? mejor : null;
        } catch (SecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private void error(String msg) {
        // The message stays visible until a processed photo hides it or another error replaces it.
        tvError.setText("⚠ " + msg);
        tvError.setVisibility(View.VISIBLE);
    }

    /* ---------- helpers de la vista ---------- */

    private static String unir(String a, String b) {
        // When either side is empty the other is returned alone, so no stray separator appears.
        if (a.isEmpty()) return b;
        if (b.isEmpty()) return a;
        return a + " · " + b;
    }

    private int dp(int v) {
        // Converts dp to pixels with rounding; at density 2.75, dp(18) is 49.5 and rounds to 50.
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

    private EditText campo(String hint, int type) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setInputType(type);
        e.setTextSize(18);
        e.setTextColor(TEXTO);
        e.setPadding(dp(14), dp(12), dp(14), dp(12));
        e.setBackground(redondeado(Color.WHITE, Color.parseColor("#CBD5E1")));
        return e;
    }

    private LinearLayout tarjeta(int color, View... hijos) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(16), dp(14), dp(16), dp(14));
        box.setBackground(redondeado(color, 0));
        // Each child gets full width and 2 dp above and below.
        for (View v : hijos) box.addView(v, margen(0, 2, 0, 2));
        return box;
    }

    private Button boton(String texto, int fondo) {
        Button b = new Button(this);
        b.setText(texto);
        // Keeps the text as written rather than letting the theme upper-case it.
        b.setAllCaps(false);
        b.setTextSize(18);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setTextColor(Color.WHITE);
        b.setBackground(redondeado(fondo, 0));
        b.setMinHeight(dp(56));
        return b;
    }

    private GradientDrawable redondeado(int color, int borde) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(14));
        // A border color of 0 means no stroke, which is how the filled buttons and cards call it.
        if (borde != 0) g.setStroke(dp(1), borde);
        return g;
    }

    private LinearLayout.LayoutParams margen(int izq, int arriba, int der, int abajo) {
        // Full width and wrap-content height, with the margins given in dp and converted here.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.setMargins(dp(izq), dp(arriba), dp(der), dp(abajo));
        return p;
    }
}
