package com.galleto.assinador;

import static com.galleto.assinador.TelasDeTeste.campo;
import static com.galleto.assinador.TelasDeTeste.esperar;
import static com.galleto.assinador.TelasDeTeste.janelaPrincipal;
import static com.galleto.assinador.TelasDeTeste.naTela;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.lang.reflect.Field;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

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
            esperar("o ponto de conectado", () -> (Boolean) campo(pilula, "conectado") && !pilula.atualizando());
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
            TelasDeTeste.abrirMenuDaPilula(pilula);
            esperar("o preço do servidor", () -> !Double.isNaN(PilulaCreditos.precoPor(1)));
            assertEquals(1.00, PilulaCreditos.precoPor(10));
            assertEquals(23.75, PilulaCreditos.valorDe(25));
            assertEquals(10, PilulaCreditos.descontoDe(100));
        }
    }

    @Test
    void aberturaComSessaoSalvaMostraOSaldoDoServidor() throws Exception {
        try (ContasDeTeste contas = new ContasDeTeste(casa, "ana@teste.example:senha1234:Ana")) {
            Licenca outra = contas.entrar("ana@teste.example", "senha1234");
            // The program starts with the session saved at the last run, 10 credits, and no login.
            Licenca salva = new Licenca();
            assertTrue(outra.autorizarRemessa(1).autorizada);
            assertEquals(10, salva.getConta().creditos);
            PilulaCreditos pilula = janelaPrincipal(salva).pilula;
            esperar("o saldo do servidor", () -> Integer.valueOf(9).equals(campo(pilula, "creditos")));
        }
    }

    @Test
    void sessaoQueOServidorEsqueceuLevaAoLogin() throws Exception {
        try (ContasDeTeste contas = new ContasDeTeste(casa, "ana@teste.example:senha1234:Ana")) {
            Licenca licenca = contas.entrar("ana@teste.example", "senha1234");
            PilulaCreditos pilula = janelaPrincipal(licenca).pilula;
            esperar("o fim da atualização da abertura", () -> (Boolean) campo(pilula, "conectado") && !pilula.atualizando());
            contas.reiniciar();
            SwingUtilities.invokeLater(pilula::comecarAtualizacao);
            // The service's reason is shown before the login, not only in the pill's tooltip.
            Window aviso = TelasDeTeste.janela("Sessão encerrada");
            TelasDeTeste.esperarTexto(aviso, "Sua sessão não é mais válida");
            TelasDeTeste.clicar(aviso, "OK");
            Window login = TelasDeTeste.entrada();
            assertFalse(licenca.getConta().estaAutenticada());
            // The restarted service still has the account: signing in again closes the login.
            TelasDeTeste.preencher(login, "ana@teste.example", "senha1234");
            TelasDeTeste.clicar(login, "Entrar");
            esperar("a conta de volta", () -> !login.isShowing() && licenca.getConta().estaAutenticada());
            assertEquals("", campo(pilula, "dicaFalha"));
        }
    }
}
