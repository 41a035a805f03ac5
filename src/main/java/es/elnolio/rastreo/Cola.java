package es.elnolio.rastreo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cola local persistente: puntos y eventos que esperan al envío por lotes, y
 * entregas, registros de custodia, reportes de control y visitas de cobranza
 * que esperan a Entregas. Una sola instancia por proceso; el servicio, la UI y
 * los hilos de envío la comparten, por eso cada método se sincroniza.
 */
public final class Cola extends SQLiteOpenHelper {

    /** Lo que tomó un envío: sale de la cola solo con borrar(lote). */
    public static final class Lote {
        public final JSONArray puntos = new JSONArray();
        public final JSONArray eventos = new JSONArray();
        /** Ids más altos que tomó el lote (0 = ninguno). */
        private long hastaPunto, hastaEvento;

        public boolean vacio() { return puntos.length() == 0 && eventos.length() == 0; }
        public int cantidadPuntos() { return puntos.length(); }
    }

    private static Cola instancia;

    private Cola(Context c) {
        super(c, "cola.db", null, 1);
    }

    public static synchronized Cola get(Context c) {
        if (instancia == null) instancia = new Cola(c.getApplicationContext());
        return instancia;
    }

    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE puntos (id INTEGER PRIMARY KEY AUTOINCREMENT, datos TEXT NOT NULL)");
        db.execSQL("CREATE TABLE eventos (id INTEGER PRIMARY KEY AUTOINCREMENT, evento TEXT NOT NULL, ts INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE entregas (id INTEGER PRIMARY KEY AUTOINCREMENT, viaje INTEGER NOT NULL, "
                + "cobro INTEGER NOT NULL, datos TEXT NOT NULL)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int antes, int ahora) {}

    // ---- puntos y eventos -------------------------------------------------

    public synchronized void agregarPunto(JSONObject punto) {
        ContentValues v = new ContentValues();
        v.put("datos", punto.toString());
        getWritableDatabase().insert("puntos", null, v);
    }

    /** Evento con la hora de ahora, en segundos. */
    public synchronized void agregarEvento(String evento) {
        ContentValues v = new ContentValues();
        v.put("evento", evento);
        v.put("ts", System.currentTimeMillis() / 1000L);
        getWritableDatabase().insert("eventos", null, v);
    }

    /** Sin puntos ni eventos (las entregas van aparte). */
    public synchronized boolean vacia() {
        SQLiteDatabase db = getReadableDatabase();
        return DatabaseUtils.queryNumEntries(db, "puntos") == 0
                && DatabaseUtils.queryNumEntries(db, "eventos") == 0;
    }

    /** Los puntos y los eventos más antiguos, hasta max de cada uno; quedan en la cola. */
    public synchronized Lote tomarLote(int max) {
        Lote lote = new Lote();
        SQLiteDatabase db = getReadableDatabase();
        String limite = String.valueOf(max);
        try (Cursor cp = db.query("puntos", new String[]{"id", "datos"}, null, null, null, null, "id", limite)) {
            while (cp.moveToNext()) {
                try {
                    lote.puntos.put(new JSONObject(cp.getString(1)));
                } catch (JSONException ilegible) {
                    // Se toma igual: borrar(lote) lo quita junto con el resto.
                }
                lote.hastaPunto = cp.getLong(0);
            }
        }
        try (Cursor ce = db.query("eventos", new String[]{"id", "evento", "ts"}, null, null, null, null, "id", limite)) {
            while (ce.moveToNext()) {
                try {
                    lote.eventos.put(new JSONObject().put("evento", ce.getString(1)).put("ts", ce.getLong(2)));
                } catch (JSONException nunca) {}
                lote.hastaEvento = ce.getLong(0);
            }
        }
        return lote;
    }

    /** Quita exactamente lo que tomó el lote: lo agregado después sigue en la cola. */
    public synchronized void borrar(Lote lote) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("puntos", "id <= ?", new String[]{String.valueOf(lote.hastaPunto)});
        db.delete("eventos", "id <= ?", new String[]{String.valueOf(lote.hastaEvento)});
    }

    public synchronized int contarPuntos() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "puntos");
    }

    /** Todo: puntos, eventos y entregas. */
    public synchronized void vaciar() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("puntos", null, null);
        db.delete("eventos", null, null);
        db.delete("entregas", null, null);
    }

    // ---- entregas, custodias, controles y cobros ---------------------------

    /** Guarda un envío pendiente y devuelve su id en la cola. */
    public synchronized long agregarEntrega(int viaje, JSONObject datos) {
        ContentValues v = new ContentValues();
        v.put("viaje", viaje);
        v.put("cobro", datos.has("cobro") ? 1 : 0);
        v.put("datos", datos.toString());
        return getWritableDatabase().insert("entregas", null, v);
    }

    /** El envío más antiguo como {Long id, JSONObject datos}, o null si no hay. */
    public synchronized Object[] siguienteEntrega() {
        try (Cursor c = getReadableDatabase().query("entregas", new String[]{"id", "datos"},
                null, null, null, null, "id", "1")) {
            if (!c.moveToFirst()) return null;
            try {
                return new Object[]{c.getLong(0), new JSONObject(c.getString(1))};
            } catch (JSONException ilegible) {
                // No se podría enviar nunca: sale para no trabar a los que vienen detrás.
                borrarEntrega(c.getLong(0));
                return siguienteEntrega();
            }
        }
    }

    public synchronized void borrarEntrega(long id) {
        getWritableDatabase().delete("entregas", "id = ?", new String[]{String.valueOf(id)});
    }

    /** ¿Hay un envío de ese viaje (o custodia, en negativo) esperando? */
    public synchronized boolean entregaPendiente(int viaje) {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "entregas",
                "viaje = ?", new String[]{String.valueOf(viaje)}) > 0;
    }

    /** ¿Hay un registro de esa visita de cobranza esperando? */
    public synchronized boolean cobroPendiente(int visita) {
        try (Cursor c = getReadableDatabase().query("entregas", new String[]{"datos"},
                "cobro = 1", null, null, null, null)) {
            while (c.moveToNext()) {
                try {
                    if (new JSONObject(c.getString(0)).optInt("visita_id") == visita) return true;
                } catch (JSONException ilegible) {}
            }
        }
        return false;
    }

    /** Visitas de cobranza guardadas sin señal. */
    public synchronized int contarCobros() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "entregas", "cobro = 1");
    }
}
