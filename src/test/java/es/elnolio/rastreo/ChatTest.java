package es.elnolio.rastreo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** El chat con el cliente (ChatActivity) y su aviso de mensaje nuevo. */
public class ChatTest extends Base {

    @Test
    public void cargaRespondeYEnvia() throws Exception {
        vincular();
        Prefs.guardarDestino(app, new JSONObject("{\"viaje_id\":501}"));
        panel.responder("GET api/app/chat.php", 200, "{\"abierto\":true,\"tipo\":\"viaje\",\"titulo\":\"Chat con Ana\","
                + "\"respuestas\":[\"Voy en camino\",\"Llegué\"],\"mensajes\":["
                + "{\"id\":1,\"autor\":\"cliente\",\"nombre\":\"Ana\",\"texto\":\"¿A qué hora llega?\",\"creado\":\"2026-12-17 09:10:00\"},"
                + "{\"id\":2,\"autor\":\"equipo\",\"nombre\":\"Moto 07\",\"texto\":\"En 10 min\",\"creado\":\"2026-12-17 09:11:00\",\"leido\":true}]}");
        ChatActivity c = Robolectric.buildActivity(ChatActivity.class).setup().get();
        esperar(() -> pantalla(c).contains("En 10 min"));
        String p = pantalla(c);
        assertTrue(p, p.contains("💬 Chat con Ana\nEl cliente no ve tu número de teléfono"));
        assertTrue(p.contains("Cliente\n¿A qué hora llega?\n09:10\nEn 10 min\n09:11  ✓✓ visto"));
        tocar(c, "Voy en camino");
        esperar(() -> panel.posts("api/app/chat.php").size() == 1 && vista(c, "➤").isEnabled());
        campos(c).get(0).setText("  Ya casi llego ");
        tocar(c, "➤");
        esperar(() -> panel.posts("api/app/chat.php").size() == 2);
        List<JSONObject> enviados = panel.posts("api/app/chat.php");
        assertEquals("Voy en camino", enviados.get(0).getString("texto"));
        assertEquals("Ya casi llego", enviados.get(1).getString("texto"));
        esperar(() -> campos(c).get(0).length() == 0);
        assertTrue(new JSONObject(Prefs.destino(app)).getBoolean("contactado"));

        panel.responder("GET api/app/chat.php", 200, "{\"abierto\":false}");
        esperarCiclos(4, () -> pantalla(c).contains("No hay una entrega ni custodia en curso."));
        assertFalse(campos(c).get(0).isEnabled());
        // Se reabre sin mensajes: la indicación reemplaza el texto del chat cerrado.
        panel.responder("GET api/app/chat.php", 200, "{\"abierto\":true,\"mensajes\":[]}");
        esperarCiclos(4, () -> campos(c).get(0).isEnabled());
        assertTrue(pantalla(c).contains("Todavía no hay mensajes."));
        assertFalse(pantalla(c).contains("El chat se abre cuando"));
    }

    @Test
    public void avisaElMensajeNuevoUnaVezSalvoConElChatAbierto() {
        vincular();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        panel.responder("api/app/config.php", 200, "{\"chat\":{\"tipo\":\"viaje\",\"no_leidos\":1,\"ultimo\":3}}");
        ActivityController<MainActivity> m = Robolectric.buildActivity(MainActivity.class).setup();
        esperar(() -> shadowOf(nm).getNotification(Avisos.ID_CHAT) != null);
        assertEquals(ChatActivity.class.getName(), shadowOf(shadowOf(nm).getNotification(Avisos.ID_CHAT).contentIntent)
                .getSavedIntent().getComponent().getClassName());
        // Abrir el chat quita el aviso; mientras se ve, un mensaje nuevo no avisa.
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class).setup();
        assertNull(shadowOf(nm).getNotification(Avisos.ID_CHAT));
        // El aviso de privacidad se pide al final de la sincronización, cuando el chat ya se aplicó.
        panel.responder("api/app/config.php", 200, "{\"chat\":{\"tipo\":\"viaje\",\"no_leidos\":2,\"ultimo\":4},"
                + "\"privacidad\":{\"version\":\"v1\",\"url\":\"\"}}");
        m.pause().resume();
        esperar(() -> pantalla(m.get()).contains("Antes de empezar"));
        assertTrue(Prefs.chat(app).contains("\"ultimo\":4"));
        assertNull(shadowOf(nm).getNotification(Avisos.ID_CHAT));
        assertEquals(3, Prefs.chatAvisado(app));
        chat.pause();
    }
}
