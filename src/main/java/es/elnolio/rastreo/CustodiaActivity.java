/*
 * Lets the escort leader take the photo record of a custody, either at departure (start mode) or
 * on arrival (finish mode), and then queues and sends it. Each photo slot (Espacio) is tied to a
 * JPEG in the app's files folder named after the custody id and the slot key, so whether that file
 * exists is the slot's state, and it survives restarts of the screen. The camera always writes to
 * one shared cache file. A background thread shrinks and rotates that file into the slot's file.
 * Confirming checks the required slots, then either the distance to the destination or a key,
 * builds a JSON payload, stores it in the queue and sends it on a worker thread, with the result
 * handled on the UI thread.
 */
package es.elnolio.rastreo;

import android.Manifest;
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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registro fotográfico de una custodia. Se usa para DOS momentos desde la misma
 * pantalla:
 *
 *  - "iniciar": fotos obligatorias de SALIDA (carga, sellos, placa…) + fotos adicionales.
 *  - "finalizar": la(s) foto(s) de LLEGADA junto a la carga entregada, y se puede
 *    agregar una segunda foto.
 *
 * El "+ Agregar" permite varias fotos extra; el máximo lo fija el panel.
 */
public class CustodiaActivity extends Activity {

    /**
     * Intent extra key for the mode; any value other than "finalizar", including a missing extra,
     * gives start mode.
     */
    public static final String EXTRA_MODO = "modo";

    /**
     * Separate request codes so the camera result and the permission answer can be told apart in
     * their callbacks.
     */
    private static final int REQ_FOTO = 20, REQ_CAMARA = 21;
    /**
     * Longest side, in pixels, of a saved photo; used by both the sampling loop and the final
     * scale in procesarFoto.
     */
    private static final int MAX_LADO = 1280;

    private static final int AZUL = Color.parseColor("#1E3A8A");
    private static final int VERDE = Color.parseColor("#16A34A");
    private static final int ROJO = Color.parseColor("#DC2626");
    private static final int GRIS = Color.parseColor("#64748B");
    private static final int TEXTO = Color.parseColor("#0F172A");

    /**
     * Set from stored preferences in onCreate; every later method assumes it is non-null, because
     * onCreate finishes the screen otherwise.
     */
    private JSONObject custodia;
    private boolean iniciar;
    /**
     * extras counts the optional slots shown, numbered 1..extras, and agregarExtra never lets it
     * go past maxExtras.
     */
    private int custodiaId, maxExtras, extras = 0;
    /**
     * Key of the slot the camera is shooting for; saved in the bundle so the result can still
     * reach the right slot if the activity is recreated while the camera is open.
     */
    private String espacioActual = "";

    private LinearLayout listaFotos;
    private Button btnEnviar, btnAgregar;
    private TextView tvError;
    /**
     * Set while a send is running so that a second tap on the send button is ignored.
     */
    private boolean enviando = false;

    /** Cada espacio donde poner una foto. */
    private final List<Espacio> espacios = new ArrayList<>();

    @Override
    protected void onCreate(Bundle estado) {
        super.onCreate(estado);
        Fallos.instalar(this);
        Llegadas.quitarAviso(this);

        // For example, no extra or "iniciar" means start mode, and only "finalizar" means finish
        // mode.
        iniciar = !"finalizar".equals(getIntent().getStringExtra(EXTRA_MODO));

        // If the stored text is not valid JSON, custodia becomes null and the leader check below
        // closes the screen.
        try {
            custodia = new JSONObject(Prefs.miCustodia(this));
        } catch (JSONException ignorado) {
            custodia = null;
        }
        // Only a custody flagged "jefe" may continue; anyone else gets a toast and the activity
        // ends before any view is built.
        if (custodia == null || !custodia.optBoolean("jefe", false)) {
            Toast.makeText(this, "Solo el jefe de escolta puede "
                    + (iniciar ? "iniciar" : "finalizar") + " la custodia", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        custodiaId = custodia.optInt("id");
        // In finish mode the first arrival photo is required and is not counted, so the default
        // llegada_max of 2 allows 1 extra; a llegada_max of 1 gives 0 and the add button stays
        // hidden.
        maxExtras = iniciar ? custodia.optInt("extra_max", 3)
                : custodia.optInt("llegada_max", 2) - 1; // fotos extra de llegada (la 1ª es obligatoria)

        // After recreation the count comes from the bundle; on a fresh open it is rebuilt from the
        // files on disk, so slots photographed in an earlier session reappear.
        if (estado != null) {
            extras = estado.getInt("extras", 0);
            espacioActual = estado.getString("actual", "");
        } else {
            extras = contarExtrasGuardadas();
        }

        // Must run after extras is known, because it creates one slot per extra.
        construir();

        // Notes are restored only after construir, since the note fields do not exist before it.
        if (estado != null) {
            for (Espacio esp : espacios) if (esp.nota != null)
                esp.nota.setText(estado.getString("nota_" + esp.clave, ""));
            // If the camera file existed at save time and a slot was pending, that photo is
            // processed now into the pending slot.
            if (estado.getBoolean("foto", false) && !espacioActual.isEmpty()) procesarFoto();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle estado) {
        super.onSaveInstanceState(estado);
        estado.putInt("extras", extras);
        estado.putString("actual", espacioActual);
        // Records whether the shared camera file existed at the moment of saving; onCreate reads
        // this flag as "foto".
        estado.putBoolean("foto", archivoCamara().exists());
        for (Espacio esp : espacios)
            if (esp.nota != null) estado.putString("nota_" + esp.clave, esp.nota.getText().toString());
    }

    /** Cuántas fotos extra había de una sesión anterior del formulario (el mayor número guardado). */
    private int contarExtrasGuardadas() {
        // Scans indices 1..maxExtras and keeps the highest one with a file, so files extra1 and
        // extra3 give 3, gap included. It needs custodiaId and maxExtras set first.
        int n = 0;
        for (int i = 1; i <= maxExtras; i++) {
            // Finish-mode extras are named llegada2, llegada3… because llegada1 is the required
            // arrival slot.
            File f = new File(carpeta(), custodiaId + "-" + (iniciar ? "extra" + i : "llegada" + (i + 1)) + ".jpg");
            if (f.exists()) n = i;
        }
        return n;
    }

    /* ------------------------------ interfaz ------------------------------ */

    private void construir() {
        LinearLayout raiz = new LinearLayout(this);
        raiz.setOrientation(LinearLayout.VERTICAL);
        raiz.setPadding(dp(18), dp(18), dp(18), dp(32));

        TextView titulo = texto(iniciar ? "▶ Iniciar custodia" : "⏹ Finalizar custodia", 22, Color.WHITE, true);
        TextView sub = texto(custodia.optString("nombre", "")
                + (custodia.optString("cliente", "").isEmpty() ? "" : " · " + custodia.optString("cliente")),
                16, Color.parseColor("#BFDBFE"), true);
        TextView aviso = texto(iniciar
                ? "Registro fotográfico de SALIDA: toma las 3 fotos obligatorias. Puedes agregar una nota a cada una (ej.: número de precinto)."
                : "Registro fotográfico de LLEGADA: toma la foto de la carga entregada (y una segunda si quieres).",
                14, Color.WHITE, false);
        // Header card: blue in start mode, dark red in finish mode.
        raiz.addView(tarjeta(iniciar ? AZUL : Color.parseColor("#7F1D1D"), titulo, sub, aviso));

        listaFotos = new LinearLayout(this);
        listaFotos.setOrientation(LinearLayout.VERTICAL);
        raiz.addView(listaFotos, margen(0, 8, 0, 0));

        // Clearing keeps slots from being duplicated if the form is built again.
        espacios.clear();
        if (iniciar) {
            // Las obligatorias las manda el panel; si no manda ninguna, se usan las de siempre.
            JSONArray oblig = custodia.optJSONArray("fotos_salida");
            if (oblig == null || oblig.length() == 0) {
                agregarEspacio(new Espacio("carga", "carga", "📦 La carga", true));
                agregarEspacio(new Espacio("sellos", "sellos", "🔒 Sellos o precintos", true));
                agregarEspacio(new Espacio("placa", "placa", "🚚 Placa del vehículo", true));
            } else {
                for (int i = 0; i < oblig.length(); i++) {
                    JSONObject o = oblig.optJSONObject(i);
                    // Entries that are not JSON objects are skipped without a slot.
                    if (o != null) agregarEspacio(new Espacio(o.optString("tipo"), o.optString("tipo"), o.optString("nombre"), true));
                }
            }
            // Rebuilds the optional slots counted in onCreate, with the same keys agregarExtra
            // would have made.
            for (int i = 1; i <= extras; i++)
                agregarEspacio(new Espacio("extra" + i, "extra", "📷 Foto adicional " + i + " (opcional)", false));
        } else {
            // LLEGADA: la 1ª foto (la carga entregada) es obligatoria; la 2ª, opcional.
            agregarEspacio(new Espacio("llegada1", "llegada", "🏁 Llegada: la carga entregada", true));
            for (int i = 1; i <= extras; i++)
                agregarEspacio(new Espacio("llegada" + (i + 1), "llegada", "🏁 Segunda foto (opcional)", false));
        }

        btnAgregar = boton(iniciar ? "＋ Agregar foto adicional" : "＋ Agregar una segunda foto", Color.parseColor("#475569"));
        btnAgregar.setTextSize(16);
        btnAgregar.setOnClickListener(v -> agregarExtra());
        raiz.addView(btnAgregar, margen(0, 8, 0, 0));
        // Called after btnAgregar is assigned, so the visibility already reflects extras against
        // maxExtras.
        pintarAgregar();

        // Created hidden; error() shows it, and a successful photo hides it again.
        tvError = texto("", 15, ROJO, true);
        tvError.setVisibility(View.GONE);
        raiz.addView(tvError, margen(0, 12, 0, 0));

        btnEnviar = boton(iniciar ? "▶  INICIAR CUSTODIA" : "⏹  FINALIZAR CUSTODIA",
                iniciar ? VERDE : ROJO);
        btnEnviar.setOnClickListener(v -> confirmar());
        raiz.addView(btnEnviar, margen(0, 16, 0, 0));

        Button volver = boton("Volver", GRIS);
        volver.setOnClickListener(v -> finish());
        raiz.addView(volver, margen(0, 8, 0, 0));

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.parseColor("#F1F5F9"));
        scroll.addView(raiz);
        setContentView(scroll);
    }

    /**
     * Adds the slot to both the list and the screen, then shows a thumbnail at once if its file
     * already exists from earlier.
     */
    private void agregarEspacio(Espacio esp) {
        espacios.add(esp);
        TextView tit = texto(esp.titulo + (esp.obligatoria ? "  *" : ""), 17, TEXTO, true);
        esp.vista = new ImageView(this);
        esp.vista.setAdjustViewBounds(true);
        esp.vista.setMaxHeight(dp(220));
        esp.vista.setVisibility(View.GONE);
        esp.boton = boton("📷  Tomar foto", AZUL);
        esp.boton.setTextSize(16);
        // The lambda captures this slot's key, so each button always shoots for its own slot.
        esp.boton.setOnClickListener(v -> tomarFoto(esp.clave));
        esp.nota = campo("Nota (opcional)");
        LinearLayout tar = tarjeta(Color.WHITE, tit, esp.vista, esp.boton, esp.nota);
        listaFotos.addView(tar, margen(0, 10, 0, 0));
        mostrarMiniatura(esp);
    }

    private void agregarExtra() {
        // Ignores taps once the limit is reached; for example, in finish mode with maxExtras 1,
        // the first tap creates llegada2 and the button then hides.
        if (extras >= maxExtras) return;
        extras++;
        if (iniciar)
            agregarEspacio(new Espacio("extra" + extras, "extra", "📷 Foto adicional " + extras + " (opcional)", false));
        else
            agregarEspacio(new Espacio("llegada" + (extras + 1), "llegada", "🏁 Segunda foto (opcional)", false));
        pintarAgregar();
    }

    private void pintarAgregar() {
        if (btnAgregar != null) btnAgregar.setVisibility(extras < maxExtras ? View.VISIBLE : View.GONE);
    }

    private void mostrarMiniatura(Espacio esp) {
        // Slots without a usable file keep the image hidden and the original button text.
        if (!esp.lista()) return;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // Decodes at half width and half height, which is enough for a preview and uses a quarter
        // of the memory.
        opt.inSampleSize = 2;
        Bitmap bmp = BitmapFactory.decodeFile(esp.archivo().getAbsolutePath(), opt);
        if (bmp != null) { esp.vista.setImageBitmap(bmp); esp.vista.setVisibility(View.VISIBLE); esp.boton.setText("📷  Tomar otra vez"); }
    }

    /**
     * Linear search by key; returns null when no built slot has that key, and procesarFoto then
     * does nothing.
     */
    private Espacio espacio(String clave) {
        for (Espacio e : espacios) if (e.clave.equals(clave)) return e;
        return null;
    }

    /* ------------------------------ cámara ------------------------------ */

    private File carpeta() {
        // Internal files folder, kept across restarts; all slot files live here.
        File dir = new File(getFilesDir(), "custodia");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    private File archivoCamara() {
        // One cache file is shared by all slots, since only one capture is in progress at a time.
        File dir = new File(getCacheDir(), "fotos");
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, "custodia.jpg");
    }

    private void tomarFoto(String clave) {
        // Stored before the permission check so that onRequestPermissionsResult can retry the same
        // slot.
        espacioActual = clave;
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAMARA);
            return;
        }
        File foto = archivoCamara();
        // Removing any leftover file means the existence and length checks after capture only see
        // the new shot.
        if (foto.exists()) foto.delete();
        // The authority must match a FileProvider declared for the app, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fotos", foto);
        Intent camara = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        camara.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Lets the camera app write to, and read, the shared file through the content URI.
        camara.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // When no app can handle the capture intent, the start call throws, and a message is shown
        // instead of a crash.
        try { startActivityForResult(camara, REQ_FOTO); }
        catch (RuntimeException e) { error("No se encontró la cámara del celular"); }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        if (code == REQ_CAMARA) {
            // After permission is granted, the capture starts again for the slot recorded in
            // espacioActual.
            if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) tomarFoto(espacioActual);
            else error("Sin permiso de cámara no se pueden tomar las fotos. Actívalo en Ajustes → Permisos.");
        }
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // A cancelled capture is ignored; only RESULT_OK leads to processing.
        if (code == REQ_FOTO && result == RESULT_OK) procesarFoto();
    }

    /**
     * Reduce y rota la foto en segundo plano, y la guarda en el archivo del espacio.
     */
    private void procesarFoto() {
        final File foto = archivoCamara();
        final Espacio esp = espacio(espacioActual);
        // Returns without feedback when the slot is unknown or the camera left no file or an empty
        // one.
        if (esp == null || !foto.exists() || foto.length() == 0) return;

        // The button stays disabled until the background work reports back, so a second capture
        // cannot start on this slot meanwhile.
        esp.boton.setEnabled(false);
        esp.boton.setText("Procesando foto…");

        new Thread(() -> {
            boolean ok = false;
            try {
                BitmapFactory.Options medida = new BitmapFactory.Options();
                // This first pass reads only the image size, without allocating pixels.
                medida.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(foto.getAbsolutePath(), medida);
                // Doubles the sample size while the halved side stays at least 1280; for example,
                // 4000 px gives a sample size of 2, which decodes at 2000 px.
                int mayor = Math.max(medida.outWidth, medida.outHeight), muestra = 1;
                while (mayor / (muestra * 2) >= MAX_LADO) muestra *= 2;

                BitmapFactory.Options dec = new BitmapFactory.Options();
                dec.inSampleSize = muestra;
                Bitmap bmp = BitmapFactory.decodeFile(foto.getAbsolutePath(), dec);
                if (bmp != null) {
                    // Never upscales; 2000 px gives 1280/2000 = 0.64, so the result is 1280 px,
                    // and a 1000 px image keeps scale 1.
                    float escala = Math.min(1f, MAX_LADO / (float) Math.max(bmp.getWidth(), bmp.getHeight()));
                    Matrix matriz = new Matrix();
                    matriz.postScale(escala, escala);
                    // Orientation is read from the original file because the decoded bitmap
                    // ignores EXIF; only the three rotation values are applied.
                    int rot = new ExifInterface(foto.getAbsolutePath())
                            .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    if (rot == ExifInterface.ORIENTATION_ROTATE_90) matriz.postRotate(90);
                    else if (rot == ExifInterface.ORIENTATION_ROTATE_180) matriz.postRotate(180);
                    else if (rot == ExifInterface.ORIENTATION_ROTATE_270) matriz.postRotate(270);

                    // Applies scale and rotation in one filtered copy.
                    Bitmap fin = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matriz, true);
                    try (FileOutputStream out = new FileOutputStream(esp.archivo())) {
                        // Writes over the slot's file at JPEG quality 72, replacing any earlier
                        // photo for that slot.
                        fin.compress(Bitmap.CompressFormat.JPEG, 72, out);
                    }
                    ok = true;
                }
            } catch (Exception | OutOfMemoryError e) {
                ok = false;
            }
            // The camera file is deleted on both success and failure, so the same capture is not
            // processed again.
            foto.delete();
            final boolean resultado = ok;
            // View changes are posted back to the UI thread; on success, mostrarMiniatura then
            // switches the button text to "take again".
            runOnUiThread(() -> {
                esp.boton.setEnabled(true);
                esp.boton.setText("📷  Tomar foto");
                if (!resultado) error("No se pudo leer la foto. Tómala otra vez.");
                else { mostrarMiniatura(esp); tvError.setVisibility(View.GONE); }
            });
        }).start();
    }

    /* ------------------------------ envío ------------------------------ */

    private void confirmar() {
        // A second tap while a send is in flight does nothing.
        if (enviando) return;
        for (Espacio esp : espacios) {
            // Stops at the first required slot without a photo and names it in the error.
            if (esp.obligatoria && !esp.lista()) { error("Falta la foto: " + esp.titulo); return; }
        }

        // Read once here and passed on, so the position sent is the one checked.
        Location loc = ubicacion(this);
        JSONObject destino = custodia.optJSONObject("destino");

        // Finalizar con clave: se pide la clave antes de enviar.
        if (!iniciar && custodia.optBoolean("pide_clave", false)) {
            pedirClave(loc);
            return;
        }

        // The distance limit applies only when finishing and the custody has a destination;
        // without a recent fix, finishing is refused.
        if (!iniciar && destino != null) {
            if (loc == null) {
                error("No se pudo leer tu ubicación. Activa el GPS, espera unos segundos e inténtalo de nuevo.");
                return;
            }
            float[] d = new float[1];
            Location.distanceBetween(loc.getLatitude(), loc.getLongitude(),
                    destino.optDouble("lat"), destino.optDouble("lng"), d);
            // Allowed distance is the radius (default 100 m) plus the accuracy capped at 50 m; for
            // example, accuracy 30 gives 130 m and accuracy 80 gives 150 m.
            double permitido = destino.optInt("radio", 100) + Math.min(50, loc.getAccuracy());
            if (d[0] > permitido) {
                error("Estás a " + Math.round(d[0]) + " m del destino. Solo se puede finalizar en el destino.");
                return;
            }
        }

        // Nothing is sent until the user confirms; the positive button sends the location captured
        // above.
        new AlertDialog.Builder(this)
                .setTitle(iniciar ? "¿Iniciar la custodia?" : "¿Finalizar la custodia?")
                .setMessage(iniciar
                        ? "Desde ahora se vigilan velocidad, paradas, separación y señal, y todo el equipo recibe el destino y el chat."
                        : "Se cierra para todo el equipo: se apagan el chat, el enlace del cliente y la vigilancia.")
                .setPositiveButton(iniciar ? "Sí, iniciar" : "Sí, finalizar", (d, w) -> enviar(loc))
                .setNegativeButton("Todavía no", null).show();
    }

    private void pedirClave(final Location loc) {
        final EditText campo = new EditText(this);
        campo.setHint("Clave");
        campo.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        campo.setTextSize(20);
        LinearLayout caja = new LinearLayout(this);
        caja.setPadding(dp(20), dp(8), dp(20), 0);
        caja.addView(campo, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        final AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle("🔑 Finalizar la custodia")
                .setMessage("Escribe tu clave para cerrar la custodia para todo el equipo.")
                .setView(caja)
                .setPositiveButton("Finalizar", null)
                .setNegativeButton("Todavía no", null).create();

        // Runs once the dialog is shown, when the positive button exists; an empty key shows an
        // error and keeps the dialog open.
        dlg.setOnShowListener(d -> dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String clave = campo.getText().toString().trim();
            if (clave.isEmpty()) { campo.setError("Escribe la clave"); return; }
            dlg.dismiss();
            // The trimmed key is sent with the location read in confirmar.
            enviar(loc, clave);
        }));
        dlg.show();
    }

    /**
     * Used for start and for finishing without a key; the payload then has no "clave".
     */
    private void enviar(Location loc) { enviar(loc, null); }

    private void enviar(Location loc, String clave) {
        JSONObject datos = new JSONObject();
        try {
            // The key goes in only when one was typed.
            if (clave != null) datos.put("clave", clave);
            datos.put("id", Prefs.identificador(this));
            datos.put("custodia_id", custodiaId);
            datos.put("accion", iniciar ? "iniciar" : "finalizar");
            datos.put("nombre", custodia.optString("nombre", ""));
            datos.put("ts", System.currentTimeMillis());
            if (loc != null) {
                // Rounded to 6 decimals; for example, 40.4167754 becomes 40.416775.
                datos.put("lat", Math.round(loc.getLatitude() * 1_000_000) / 1_000_000.0);
                datos.put("lng", Math.round(loc.getLongitude() * 1_000_000) / 1_000_000.0);
                // Accuracy in whole meters.
                datos.put("precision", Math.round(loc.getAccuracy()));
            }
            JSONArray fs = new JSONArray();
            for (Espacio esp : espacios) {
                // Only slots with a photo file are included; empty optional slots are left out.
                if (!esp.lista()) continue;
                JSONObject f = new JSONObject();
                f.put("tipo", esp.tipo);
                f.put("nota", esp.nota.getText().toString().trim());
                // The absolute path is kept so borrarFotos can remove these files later from the
                // payload alone.
                f.put("archivo", esp.archivo().getAbsolutePath());
                fs.put(f);
            }
            datos.put("fotos", fs);
        } catch (JSONException e) {
            error("No se pudo preparar el envío");
            return;
        }

        // Queda en la cola al instante, antes de intentar el envío.
        long id = Cola.get(this).agregarEntrega(-custodiaId, datos);

        // The button is locked until resultado runs on the UI thread.
        enviando = true;
        btnEnviar.setEnabled(false);
        btnEnviar.setText("Enviando fotos…");

        new Thread(() -> {
            // Sending runs off the main thread; only the outcome comes back through runOnUiThread.
            Entregas.Resultado resultado = Entregas.enviar(this, id, datos);
            runOnUiThread(() -> resultado(resultado));
        }).start();
    }

    private void resultado(Entregas.Resultado resultado) {
        // The button is restored in all three outcomes.
        enviando = false;
        btnEnviar.setEnabled(true);
        btnEnviar.setText(iniciar ? "▶  INICIAR CUSTODIA" : "⏹  FINALIZAR CUSTODIA");

        if (resultado.ok) {
            String msg = iniciar ? "✅ Custodia iniciada. El equipo ya tiene el destino y el chat."
                                 : "✅ Custodia finalizada. ¡Buen trabajo!";
            // After a successful start, an extra hint is added when Prefs.activo returns false.
            if (iniciar && !Prefs.activo(this)) msg += "\nToca INICIAR para enviar tu ubicación.";
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Pending means the record stays queued; the dialog cannot be dismissed by tapping
        // outside, and acknowledging it closes the screen. A screen already closed shows none.
        if (resultado.pendiente) {
            if (isFinishing() || isDestroyed()) return;
            new AlertDialog.Builder(this)
                    .setTitle("Guardado sin señal")
                    .setMessage("No hay conexión ahora. El registro fotográfico quedó guardado en el celular y se enviará solo cuando vuelva la señal"
                            + (iniciar ? "; en ese momento se inicia la custodia." : "; en ese momento se finaliza la custodia.")
                            + "\n\nNo desinstales la app ni la cierres a la fuerza.")
                    .setPositiveButton("Entendido", (d, w) -> finish())
                    .setCancelable(false).show();
            return;
        }
        // Any other failure keeps the form open with the message, so the user can try again.
        error(resultado.mensaje);
    }

    /** Última posición conocida, solo si tiene menos de 5 minutos. */
    static Location ubicacion(Context c) {
        try {
            LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
            Location mejor = null;
            // Keeps the newer fix of GPS and network; either can be null.
            for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location l = lm.getLastKnownLocation(p);
                if (l != null && (mejor == null || l.getTime() > mejor.getTime())) mejor = l;
            }
            // Fixes 5 minutes (300000 ms) old or older count as unknown, so confirmar treats them
            // like no location.
            if (mejor == null || System.currentTimeMillis() - mejor.getTime() >= 5 * 60_000) return null;
            return mejor;
        } catch (SecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    /** Borra las fotos listadas en los datos de un envío. */
    static void borrarFotos(Context ctx, JSONObject datos) {
        // Static, so it works on a stored payload without this screen; entries without "archivo"
        // are skipped and a failed delete is ignored.
        JSONArray fs = datos.optJSONArray("fotos");
        if (fs == null) return;
        for (int i = 0; i < fs.length(); i++) {
            JSONObject f = fs.optJSONObject(i);
            if (f != null && f.has("archivo")) new File(f.optString("archivo")).delete();
        }
    }

    /**
     * Every user-facing failure on this screen goes through this one label.
     */
    private void error(String msg) { tvError.setText("⚠ " + msg); tvError.setVisibility(View.VISIBLE); }

    /* ------------------------------ datos ------------------------------ */

    /** Un espacio donde puede ir una foto. Una foto nueva se guarda encima de la anterior. */
    private final class Espacio {
        /**
         * clave decides the file name; tipo is what goes in the payload, shared by all "extra" or
         * all "llegada" slots.
         */
        final String clave, tipo, titulo;
        final boolean obligatoria;
        /**
         * Set by agregarEspacio right after construction; before that they are null.
         */
        ImageView vista; Button boton; EditText nota;
        Espacio(String clave, String tipo, String titulo, boolean obligatoria) {
            this.clave = clave; this.tipo = tipo; this.titulo = titulo; this.obligatoria = obligatoria;
        }
        /**
         * For example, custody 57 and key "sellos" give "57-sellos.jpg" in the custodia folder.
         */
        File archivo() { return new File(carpeta(), custodiaId + "-" + clave + ".jpg"); }
        /**
         * A zero-length file counts as no photo, as after a failed write.
         */
        boolean lista() { return archivo().exists() && archivo().length() > 0; }
    }

    /* ------------------------------ piezas visuales ------------------------------ */

    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    private TextView texto(String t, float sp, int color, boolean negrita) {
        TextView tv = new TextView(this);
        tv.setText(t); tv.setTextSize(sp); tv.setTextColor(color);
        if (negrita) tv.setTypeface(Typeface.DEFAULT_BOLD);
        return tv;
    }

    private EditText campo(String pista) {
        EditText e = new EditText(this);
        e.setHint(pista);
        e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // Notes are limited to 200 characters.
        e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        e.setTextSize(16); e.setTextColor(TEXTO); e.setPadding(dp(12), dp(10), dp(12), dp(10));
        e.setBackground(redondeado(Color.WHITE, Color.parseColor("#CBD5E1")));
        return e;
    }

    private LinearLayout tarjeta(int color, View... hijos) {
        LinearLayout t = new LinearLayout(this);
        t.setOrientation(LinearLayout.VERTICAL);
        t.setPadding(dp(16), dp(14), dp(16), dp(14));
        // White cards get a light border; coloured ones pass 0, which redondeado treats as no
        // border.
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
        // A border colour of 0 (fully transparent) means no stroke is drawn.
        if (borde != 0) fondo.setStroke(dp(1), borde);
        return fondo;
    }

    private LinearLayout.LayoutParams margen(int izq, int arr, int der, int aba) {
        // Full width and content height, with the margins converted from dp.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.setMargins(dp(izq), dp(arr), dp(der), dp(aba));
        return p;
    }
}
