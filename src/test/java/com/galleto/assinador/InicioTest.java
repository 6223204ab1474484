package com.galleto.assinador;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start as Main joins it: a signed-in Licenca, then the main window with its pill. */
class InicioTest {

    @TempDir
    Path casa;

    @Test
    void janelaAbreComOSaldoDoServidorNaPilula() throws Exception {
        try (ContasDeTeste contas = new ContasDeTeste(casa, "ana@teste.example:senha1234:Ana")) {
            Licenca licenca = contas.entrar("ana@teste.example", "senha1234");
            // One authorised batch on the server leaves 9 of the 10 trial credits there.
            assertTrue(licenca.autorizarRemessa(1).autorizada);
            try (JanelaDeTeste t = new JanelaDeTeste(licenca, null)) {
                assertEquals(9, TelasDeTeste.campo(t.janela.pilula, "creditos"));
            }
        }
    }

    @Test
    void senhaErradaELoteAlemDoSaldoComoALicencaRelata() throws Exception {
        try (ContasDeTeste contas = new ContasDeTeste(casa, "ana@teste.example:senha1234")) {
            Licenca licenca = new Licenca();
            assertEquals("E-mail ou senha incorretos.", licenca.entrar("ana@teste.example", "errada".toCharArray()));
            assertFalse(licenca.getConta().estaAutenticada());

            licenca = contas.entrar("ana@teste.example", "senha1234");
            for (int i = 0; i < Licenca.CREDITOS_DE_TESTE; i++) {
                assertTrue(licenca.autorizarRemessa(3).autorizada);
            }
            Licenca.Autorizacao recusada = licenca.autorizarRemessa(1);
            assertFalse(recusada.autorizada);
            assertFalse(recusada.offline);
            assertEquals("INSUFFICIENT_CREDITS", recusada.codigo);
            assertEquals(0, licenca.getConta().creditos);
        }
    }
}
