/*
 * The A3 report's fallback is JSON that Json.interpretar reads, and it keeps any message intact.
 */
package com.galleto.assinador;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class DiagnosticoA3Test {

    @Test
    void jsonDeErroGuardaAMensagem() {
        String mensagem = "IllegalStateException: caminho \"C:\\x\"\nnull";
        Map<String, Object> erro = Json.objetoDe(Json.interpretar(DiagnosticoA3.jsonDeErro(mensagem)));
        assertEquals(mensagem, erro.get("erro"));
        assertEquals("lexsigner.a3-diagnostico/2", erro.get("schema"));
    }
}
