/*
 * Checks the local queue's rules. Points and events leave in batches, oldest first, up to a cap,
 * and deleting a batch removes only what that batch took. Deliveries are stored under a numeric
 * key that can be checked for pending, counted as charges, read oldest first and removed by row
 * id. Each test gets the queue through Cola.get(app) from the Base fixture.
 */
package es.elnolio.rastreo;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;

/** Las reglas de la cola local en las que se apoyan el envío por lotes y los pendientes. */
public class ColaTest extends Base {

    @Test
    public void elLoteTomaLosMasAntiguosHastaElTopeYBorrarQuitaSoloLoTomado() throws Exception {
        Cola c = Cola.get(app);
        for (int i = 0; i < 5; i++) c.agregarPunto(new JSONObject().put("n", i));
        c.agregarEvento("sos");
        // With a cap of 3, the batch takes points n=0, 1 and 2, leaving 3 and 4 queued; the single
        // event comes along in the same batch.
        Cola.Lote lote = c.tomarLote(3);
        assertEquals(3, lote.cantidadPuntos());
        assertEquals(0, lote.puntos.getJSONObject(0).getInt("n"));
        assertEquals(2, lote.puntos.getJSONObject(2).getInt("n"));
        assertEquals("sos", lote.eventos.getJSONObject(0).getString("evento"));
        // The timestamp is in seconds, and the delta of 5 tolerates a slow run between enqueueing
        // and this check.
        assertEquals(System.currentTimeMillis() / 1000, lote.eventos.getJSONObject(0).getLong("ts"), 5);
        // Lo que entra después de tomar el lote no se pierde al borrarlo.
        c.agregarPunto(new JSONObject().put("n", 5));
        c.agregarEvento("novedad:x");
        // After this, points 3, 4 and 5 remain (the count of 3 below), and "novedad:x" survives
        // while "sos" is gone.
        c.borrar(lote);
        assertEquals(3, c.contarPuntos());
        Cola.Lote resto = c.tomarLote(50);
        assertEquals(3, resto.puntos.getJSONObject(0).getInt("n"));
        assertEquals("novedad:x", resto.eventos.getJSONObject(0).getString("evento"));
        c.borrar(resto);
        assertTrue(c.vacia());
        // An empty queue still yields a batch object, just an empty one, so callers need no null
        // check.
        assertTrue(c.tomarLote(50).vacio());
    }

    @Test
    public void entregasPendientesCobrosYVaciar() throws Exception {
        Cola c = Cola.get(app);
        // agregarEntrega returns the row id that borrarEntrega and siguienteEntrega[0] use; its
        // first argument is the key that entregaPendiente looks up.
        long entrega = c.agregarEntrega(501, new JSONObject().put("viaje_id", 501));
        long cobro = c.agregarEntrega(0, new JSONObject().put("cobro", 150.0));
        c.agregarEntrega(-71, new JSONObject().put("custodia_id", 71));
        c.agregarPunto(new JSONObject());
        assertTrue(c.entregaPendiente(501));
        assertTrue(c.entregaPendiente(-71));
        assertFalse(c.entregaPendiente(502));
        // One charge is counted here, for the single entry added with key 0.
        assertEquals(1, c.contarCobros());
        // siguienteEntrega gives {row id, JSON} for the oldest delivery: the trip added first.
        Object[] sig = c.siguienteEntrega();
        assertEquals(entrega, (long) sig[0]);
        assertEquals(501, ((JSONObject) sig[1]).getInt("viaje_id"));
        c.borrarEntrega(entrega);
        assertEquals(cobro, (long) c.siguienteEntrega()[0]);
        assertFalse(c.entregaPendiente(501));
        // vaciar drops deliveries and points alike, so the queue reports empty afterwards.
        c.vaciar();
        assertNull(c.siguienteEntrega());
        assertEquals(0, c.contarCobros());
        assertTrue(c.vacia());
    }
}
