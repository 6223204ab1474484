/*
 * Opens the inbox from the Conta menu of a main window and checks what it shows. A Licenca with no
 * account gets a prompt to sign in; a signed-in account sees the requests another account sent.
 * Requests are created through a Caixa built on the sender's Licenca. Atualizar must reload the
 * list, so a request sent after the inbox opened appears there.
 */
package com.galleto.assinador;

import static com.galleto.assinador.TelasDeTeste.clicar;
import static com.galleto.assinador.TelasDeTeste.esperar;
import static com.galleto.assinador.TelasDeTeste.esperarTexto;
import static com.galleto.assinador.TelasDeTeste.janela;
import static com.galleto.assinador.TelasDeTeste.janelaPrincipal;
import static com.galleto.assinador.TelasDeTeste.menu;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The inbox, opened from the main window's "Conta" menu, against the account service stand-in. */
class TelaCaixaTest {

    private static final String TITULO = "Caixa de entrada · LexSigner";

    @TempDir
    Path casa;

    /**
     * Closes every window a test left open, even after a failed assertion, so the next title
     * lookup finds a fresh window.
     */
    @AfterEach
    void fechar() throws Exception {
        TelasDeTeste.fecharTudo();
    }

    private File arquivo(String nome) throws Exception {
        // Three bytes, which the inbox lists as 3 B.
        return Files.write(casa.resolve(nome), new byte[] {1, 2, 3}).toFile();
    }

    @Test
    void semContaAvisaEComContaListaOsPedidosEAtualizaQuandoPedido() throws Exception {
        try (ContasDeTeste contas = new ContasDeTeste(casa, "ana@teste.example:senha1234:Ana",
                "bruno@teste.example:senha5678:Bruno")) {
            // A plain new Licenca has no signed-in account.
            JanelaPrincipal semConta = janelaPrincipal(new Licenca());
            menu(semConta, "Conta", "Caixa de entrada…");
            Window caixa = janela(TITULO);
            esperarTexto(caixa, "Entre na sua conta, no menu Conta, para ver os pedidos.");
            clicar(caixa, "Fechar");
            esperar("a caixa fechada", () -> !caixa.isShowing());
            TelasDeTeste.fecharTudo();

            Caixa deBruno = new Caixa(contas.entrar("bruno@teste.example", "senha5678"));
            // pedirAssinatura returns null when the request goes through.
            assertNull(deBruno.pedirAssinatura("ana@teste.example", arquivo("contrato.pdf"),
                    Pedido.Origem.GOOGLE_DRIVE, "https://drive.example/contrato", "Assine até sexta", Pedido.Tipo.PEDIDO));
            JanelaPrincipal janela = janelaPrincipal(contas.entrar("ana@teste.example", "senha1234"));
            menu(janela, "Conta", "Caixa de entrada…");
            Window daAna = janela(TITULO);
            String t = esperarTexto(daAna, "Bruno pede sua assinatura");
            assertTrue(t.contains("contrato.pdf  ·  3 B  ·  Google Drive"), t);
            assertTrue(t.contains("Assine até sexta\n"), t);
            assertTrue(t.contains("Estado: pendente"), t);

            // Sent after the inbox is already open, so it only shows once Atualizar reloads the
            // list.
            assertNull(deBruno.pedirAssinatura("ana@teste.example", arquivo("procuracao.pdf"),
                    Pedido.Origem.PASTA_LOCAL, "", "", Pedido.Tipo.CO_ASSINATURA));
            clicar(daAna, "Atualizar");
            esperarTexto(daAna, "Bruno convida você a co-assinar");
        }
    }
}
