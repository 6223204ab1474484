/*
 * Checks Json by what callers see. lerObjeto maps an object to strings: nested objects stay as raw
 * text, numbers keep their written form, escapes are decoded and null members are dropped, and bad
 * input gives an empty map instead of an error. lerLista returns array elements as text,
 * interpretar throws on malformed input, and the writers produce text the reader reads back.
 */
package com.galleto.assinador;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonTest {

    @Test
    void lerObjetoDevolveTextoComoOsChamadoresEsperam() {
        Map<String, String> o = Json.lerObjeto(
                " {\"conta\":{\"id\":\"u1\",\"creditos\":10},\"quando\":1700000000123,"
                + "\"taxa\":1.50,\"ok\":true,\"nada\":null,\"nome\":\"Ana \\\"A\\\" \\u00e9\"} ");
        // A nested object comes back as its own text, to be read again by the callers.
        assertEquals("{\"id\":\"u1\",\"creditos\":10}", o.get("conta"));
        assertEquals("10", Json.lerObjeto(o.get("conta")).get("creditos"));
        // Numbers exactly as written, so Long.parseLong and the like read them back.
        assertEquals("1700000000123", o.get("quando"));
        assertEquals("1.50", o.get("taxa"));
        assertEquals("true", o.get("ok"));
        assertEquals("Ana \"A\" é", o.get("nome"));
        // A member whose value is null is absent from the map, not stored with a null value.
        assertTrue(!o.containsKey("nada"));
    }

    @Test
    void entradaRuimDaMapaEListaVazios() {
        // Non-JSON, a trailing comma, empty text and null all give an empty map, so a failed
        // server reply yields missing keys rather than an exception.
        assertTrue(Json.lerObjeto("<html>502 Bad Gateway</html>").isEmpty());
        assertTrue(Json.lerObjeto("{\"a\":1,}").isEmpty());
        assertTrue(Json.lerObjeto("").isEmpty());
        assertTrue(Json.lerObjeto(null).isEmpty());
        // A value that is an object rather than an array gives an empty list; array objects come
        // back raw and strings unquoted.
        assertTrue(Json.lerLista("{\"remessas\":{}}", "remessas").isEmpty());
        assertEquals(List.of("{\"id\":\"a\"}", "x"),
                Json.lerLista("{\"remessas\":[{\"id\":\"a\"},\"x\"]}", "remessas"));
    }

    @Test
    void interpretarLancaEmJsonInvalido() {
        // Unlike lerObjeto, interpretar throws on trailing text, single quotes and null.
        assertThrows(RuntimeException.class, () -> Json.interpretar("{\"a\":1} lixo"));
        assertThrows(RuntimeException.class, () -> Json.interpretar("{'a':1}"));
        assertThrows(RuntimeException.class, () -> Json.interpretar(null));
    }

    @Test
    void escritaGeraJsonQueOLeitorDevolve() {
        // Keys and values alternate and keep their argument order; texto quotes and escapes, while
        // 3 and true are written bare.
        String texto = Json.objeto("nome", Json.texto("linha\n\"aspas\" \\ fim"), "n", 3, "ok", true);
        assertEquals("{\"nome\":\"linha\\n\\\"aspas\\\" \\\\ fim\",\"n\":3,\"ok\":true}", texto);
        assertEquals("linha\n\"aspas\" \\ fim", Json.lerObjeto(texto).get("nome"));
    }
}
