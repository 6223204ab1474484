/*
 * The A3 report and its fallback are JSON that Json.interpretar reads: the report carries the
 * agent section (here, agent off), and the error report keeps any message intact.
 */
package com.galleto.assinador;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class DiagnosticoA3Test {

    @Test
    void relatorioDizQueOAgenteEstaDesligado() {
        Map<String, Object> relatorio = Json.objetoDe(Json.interpretar(
                DiagnosticoA3.gerar(DiagnosticoA3.FotoAgente.de(null))));
        assertEquals("lexsigner.a3-diagnostico/2", relatorio.get("schema"));
        Map<String, Object> agente = Json.objetoDe(relatorio.get("agente"));
        assertEquals(false, agente.get("ativo"));
        assertEquals(false, agente.get("pareado"));
    }

    @Test
    void jsonDeErroGuardaAMensagem() {
        String mensagem = "IllegalStateException: caminho \"C:\\x\"\nnull";
        Map<String, Object> erro = Json.objetoDe(Json.interpretar(DiagnosticoA3.jsonDeErro(mensagem)));
        assertEquals(mensagem, erro.get("erro"));
        assertEquals("lexsigner.a3-diagnostico/2", erro.get("schema"));
    }
}
