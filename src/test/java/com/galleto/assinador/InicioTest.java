/*
 * The start as Main joins it: the splash while the licence loads, the login, then the main window
 * with the files asked for on the command line, and the version check's notices from the account
 * service (a newer version on offer, and a version below the minimum).
 */
package com.galleto.assinador;

import static com.galleto.assinador.TelasDeTeste.esperar;
import static com.galleto.assinador.TelasDeTeste.janela;
import static com.galleto.assinador.TelasDeTeste.texto;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the real startup and the background version check against ContasDeTeste, which is opened
 * on the temp home with a version flag and one account line. The tests then wait for windows by
 * title through TelasDeTeste. After each test every window is closed, so the next test starts from
 * an empty screen.
 */
class InicioTest {

    @TempDir
    Path casa;

    /**
     * Runs after every test, so windows left over from a failed assertion do not leak into the
     * next one.
     */
    @AfterEach
    void fechar() throws Exception {
        TelasDeTeste.fecharTudo();
    }

    @Test
    void aberturaPedeAContaAbreAJanelaComOArquivoEAvisaDaVersaoNova() throws Exception {
        // The flag makes the service offer 10.2 as the latest version; the account line carries
        // the address and password typed at the login below.
        try (ContasDeTeste contas = new ContasDeTeste(casa, "--versao-ultima=10.2", "ana@teste.example:senha1234:Ana")) {
            File pdf = Files.writeString(casa.resolve("peticao.pdf"), "%PDF-1.4\n").toFile();
            // The PDF path is passed as the only argument, as a file asked for on the command line
            // would be.
            Main.main(new String[] { pdf.getPath() });
            // Any JWindow that is showing counts as the splash.
            esperar("a abertura", () -> {
                for (Window w : Window.getWindows()) if (w instanceof JWindow && w.isShowing()) return true;
                return false;
            });
            Window login = TelasDeTeste.entrada();
            TelasDeTeste.preencher(login, "ana@teste.example", "senha1234");
            TelasDeTeste.clicar(login, "Entrar");
            JanelaPrincipal janela = (JanelaPrincipal) janela(Tema.APP);
            // Waits for the queue to hold exactly one entry, then checks that entry is the
            // absolute form of the path given to Main.
            esperar("o arquivo pedido na fila", () -> janela.fila.size() == 1);
            assertEquals(pdf.getAbsoluteFile(), janela.fila.get(0).getArquivo());
            Window aviso = janela("Atualização disponível");
            assertTrue(texto(aviso).contains("10.2"), texto(aviso));
        }
    }

    @Test
    void versaoAbaixoDaMinimaExigeAAtualizacao() throws Exception {
        // Skips Main entirely and logs in through the stub, so only the version check is under
        // test.
        try (ContasDeTeste contas = new ContasDeTeste(casa, "--versao-minima=10.2", "ana@teste.example:senha1234:Ana")) {
            JanelaPrincipal janela = TelasDeTeste.janelaPrincipal(contas.entrar("ana@teste.example", "senha1234"));
            // The check is started on the event thread, where the window's own code runs.
            SwingUtilities.invokeLater(janela::conferirVersaoEmSegundoPlano);
            Window exigida = janela("Atualização necessária");
            assertTrue(texto(exigida).contains("10.2"), texto(exigida));
        }
    }
}
