/*
 * Covers two things. Relancamento.executar starts a child JVM running this class's main and
 * reports PRONTO, or MORREU with the exit code and last output lines. In the main window, "Abrir
 * em" the other mode explains why it is unavailable, and the theme button flips the theme,
 * repaints the queue background and recolours the row's badge.
 */
package com.galleto.assinador;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** "Abrir em …" the other mode, the relaunch it runs, and the theme button. */
class OutroModoETemaTest {

    @TempDir
    Path pasta;

    /** O processo relançado dos testes: avisa que está pronto, ou escreve e morre. */
    public static void main(String[] args) throws Exception {
        // relancar passes the port and token as system properties. "pronto" waits for
        // avisarPronto, then sleeps 2 s so the parent sees it ready while alive; any other
        // argument prints two lines and exits with 3.
        if ("pronto".equals(args[0])) {
            Relancamento.avisarPronto().join();
            Thread.sleep(2000);
        } else {
            System.out.println("carregando a licença");
            System.out.println("falhou: sem memória");
            System.exit(3);
        }
    }

    private static Relancamento.Resultado relancar(String comoAcaba, File registro) throws Exception {
        // Relancamento picks the port and token and hands them in. The command reuses the test
        // JVM's java binary and classpath, names this class as main, and writes output to
        // registro, with a 60 000 ms limit.
        return Relancamento.executar((porta, token) -> List.of(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"),
                "-D" + Relancamento.PROP_PORTA + "=" + porta, "-D" + Relancamento.PROP_TOKEN + "=" + token,
                OutroModoETemaTest.class.getName(), comoAcaba), registro, 60_000);
    }

    @Test
    void relancamentoDaProntoOuMorreComAsUltimasLinhas() throws Exception {
        Relancamento.Resultado pronto = relancar("pronto", pasta.resolve("pronto.log").toFile());
        assertEquals(Relancamento.Desfecho.PRONTO, pronto.desfecho);
        // The ready child is still sleeping, so it is destroyed here to end it with the test.
        pronto.processo.destroy();

        Relancamento.Resultado morreu = relancar("morre", pasta.resolve("morre.log").toFile());
        assertEquals(Relancamento.Desfecho.MORREU, morreu.desfecho);
        // The exit code 3 and the last printed line come back from the dying child.
        assertEquals(3, morreu.codigo);
        assertTrue(morreu.ultimasLinhas.contains("falhou: sem memória"), morreu.ultimasLinhas);
    }

    @Test
    void menuDizPorQueNaoHaOutroModoEOBotaoTrocaOTema() throws Exception {
        try (ContasDeTeste contas = new ContasDeTeste(pasta.resolve("casa"), "ana@teste.example:senha1234");
             JanelaDeTeste t = new JanelaDeTeste(contas.entrar("ana@teste.example", "senha1234"), null)) {
            ModoAlternativo modo = Plataforma.atual().outroModo();
            // The menu item is labelled with this platform's name, while the notice it opens is
            // titled with the other mode's rotulo.
            TelasDeTeste.menu(t.janela, "Arquivo", "Abrir em " + ModoAlternativo.rotuloDestaPlataforma());
            Window aviso = TelasDeTeste.janela("Abrir em " + modo.rotulo);
            assertTrue(TelasDeTeste.texto(aviso).contains(modo.motivoIndisponivel.trim()),
                    TelasDeTeste.texto(aviso));
            TelasDeTeste.naTela(() -> { aviso.dispose(); return null; });

            // The starting theme is kept to check that one click flips it.
            boolean escuro = Tema.isEscuro();
            // A queued file makes fila.get(0) exist for the badge check.
            File arquivo = Files.writeString(pasta.resolve("a.pdf"), "conteúdo").toFile();
            TelasDeTeste.naTela(() -> { t.janela.abrirArquivos(new String[] { arquivo.getPath() }); return null; });
            int antes = TelasDeTeste.naTela(() -> pixel(t.janela));
            TelasDeTeste.naTela(() -> { t.janela.botaoTema.doClick(); return null; });
            try {
                assertEquals(!escuro, Tema.isEscuro());
                assertNotEquals(antes, (int) TelasDeTeste.naTela(() -> pixel(t.janela)));
                // The row's status badge takes the new theme's colour, as on a fresh start.
                assertEquals(Tema.textoSuave(), TelasDeTeste.campo(TelasDeTeste.campo(t.janela.fila.get(0), "pilula"), "cor"));
            } finally {
                // A second click in finally restores the original theme even when an assertion
                // fails, so later tests in the JVM see it unchanged.
                TelasDeTeste.naTela(() -> { t.janela.botaoTema.doClick(); return null; });
            }
        }
    }

    /** A cor que a janela pinta no fundo da fila, logo abaixo da barra de topo. */
    private static int pixel(JanelaPrincipal janela) {
        // The content pane is painted into an offscreen image, so the check needs no screen
        // capture.
        BufferedImage img = new BufferedImage(janela.getWidth(), janela.getHeight(), BufferedImage.TYPE_INT_RGB);
        janela.getContentPane().paint(img.getGraphics());
        // 10 px below the first component's height and 20 px in lands on the queue background.
        return img.getRGB(20, janela.getContentPane().getComponent(0).getHeight() + 10);
    }
}
