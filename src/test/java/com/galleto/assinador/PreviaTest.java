/*
 * Builds a two-page blank PDF with PDFBox and opens it in the main window. Robot clicks the queue
 * row and presses space, then the test polls the open windows until a showing Previa has rendered
 * a page. It checks that the first page image is portrait and closes the preview.
 */
package com.galleto.assinador;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The space bar on a queued file opens its preview, as the main window joins Previa. */
class PreviaTest {

    @TempDir
    Path pasta;

    @Test
    void espacoSobreUmPdfDaFilaMostraAPrimeiraPagina() throws Exception {
        File pdf = pasta.resolve("peticao.pdf").toFile();
        // Default PDPage pages are taller than wide, which the portrait check below depends on.
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.addPage(new PDPage());
            doc.save(pdf);
        }
        try (ContasDeTeste contas = new ContasDeTeste(pasta.resolve("casa"), "ana@teste.example:senha1234");
             JanelaDeTeste t = new JanelaDeTeste(contas.entrar("ana@teste.example", "senha1234"), null)) {
            // Once validate has laid out the row on the event thread, its centre is computed in
            // screen coordinates for Robot.
            Point sobre = TelasDeTeste.naTela(() -> {
                t.janela.abrirArquivos(new String[] { pdf.getPath() });
                t.janela.validate();
                LinhaArquivo linha = t.janela.fila.get(0);
                Point p = linha.getLocationOnScreen();
                return new Point(p.x + linha.getWidth() / 2, p.y + linha.getHeight() / 2);
            });
            Robot robo = new Robot();
            robo.setAutoDelay(40);
            robo.mouseMove(sobre.x, sobre.y);
            // The click selects the row so the space key goes to it; waitForIdle lets the click be
            // handled before the key is sent.
            robo.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            robo.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            robo.waitForIdle();
            robo.keyPress(KeyEvent.VK_SPACE);
            robo.keyRelease(KeyEvent.VK_SPACE);

            Previa previa = null;
            List<?> paginas = null;
            // Polls up to 200 × 50 ms = 10 s and stops once a showing Previa has a non-empty page
            // list.
            for (int i = 0; i < 200 && (paginas == null || paginas.isEmpty()); i++) {
                Thread.sleep(50);
                previa = TelasDeTeste.naTela(() -> {
                    for (Window w : Window.getWindows()) {
                        if (w instanceof Previa p && p.isShowing()) return p;
                    }
                    return null;
                });
                if (previa != null) {
                    // paginas is private and read by reflection; an empty list means no page has
                    // been rendered yet.
                    Field f = Previa.class.getDeclaredField("paginas");
                    f.setAccessible(true);
                    paginas = (List<?>) f.get(previa);
                }
            }
            assertNotNull(previa, "a barra de espaço não abriu a prévia");
            BufferedImage primeira = (BufferedImage) paginas.get(0);
            // A first page over 100 px wide and taller than wide shows a real render of the
            // default page size.
            assertTrue(primeira.getWidth() > 100 && primeira.getHeight() > primeira.getWidth());
            TelasDeTeste.naTela(() -> { Previa.fechar(); return null; });
        }
    }
}
