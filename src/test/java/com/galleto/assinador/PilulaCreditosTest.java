package com.galleto.assinador;

import static com.galleto.assinador.TelasDeTeste.campo;
import static com.galleto.assinador.TelasDeTeste.esperar;
import static com.galleto.assinador.TelasDeTeste.janelaPrincipal;
import static com.galleto.assinador.TelasDeTeste.naTela;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The credit pill in the main window's top bar, against the account service stand-in. */
class PilulaCreditosTest {

    @TempDir
    Path casa;

    @AfterEach
    void fechar() throws Exception {
        TelasDeTeste.fecharTudo();
    }

    @Test
    void pontoVerdeAtualizacaoComOSaldoNovoEMenuComOsPrecosDoServidor() throws Exception {
        try (ContasDeTeste contas = new ContasDeTeste(casa, "ana@teste.example:senha1234:Ana")) {
            PilulaCreditos pilula = janelaPrincipal(contas.entrar("ana@teste.example", "senha1234")).pilula;
            esperar("o ponto de conectado", () -> campo(pilula, "conectado"));
            assertEquals(10, campo(pilula, "creditos"));

            // The same account spends a credit on another computer; the refresh brings it here.
            assertTrue(contas.entrar("ana@teste.example", "senha1234").autorizarRemessa(1).autorizada);
            assertTrue(naTela(() -> {
                pilula.comecarAtualizacao();
                return pilula.atualizando();
            }));
            esperar("o fim da atualização", () -> !pilula.atualizando());
            assertEquals(9, campo(pilula, "creditos"));

            // The purchase menu asks the window for the public configuration and prices from it.
            Field preco = PilulaCreditos.class.getDeclaredField("precoCredito");
            preco.setAccessible(true);
            preco.setDouble(null, Double.NaN);
            naTela(() -> {
                pilula.dispatchEvent(new MouseEvent(pilula, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                        InputEvent.BUTTON1_DOWN_MASK, pilula.getWidth() - 6, pilula.getHeight() / 2, 1, false,
                        MouseEvent.BUTTON1));
                return null;
            });
            esperar("o menu de compra", pilula::menuAberto);
            esperar("o preço do servidor", () -> !Double.isNaN(PilulaCreditos.precoPor(1)));
            assertEquals(1.00, PilulaCreditos.precoPor(10));
            assertEquals(23.75, PilulaCreditos.valorDe(25));
            assertEquals(10, PilulaCreditos.descontoDe(100));
        }
    }
}
