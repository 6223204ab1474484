/*
 * The video reader the preview uses outside Windows, through the lexsigner-video stand-in in
 * stubs/: a frame reaches the preview through MidiaNativa, its colours read from the record.
 */
package com.galleto.assinador;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MidiaNativaTest {

    @Test
    void oLeitorDaPreviaEntregaUmQuadroPelaMidiaNativa(@TempDir File pasta) throws Exception {
        FfmpegDeTeste.preparar();
        File leitor = new File("stubs/lexsigner-video").getAbsoluteFile();
        assumeTrue(leitor.canExecute(), "o leitor de vídeo substituto não está em stubs/");
        System.setProperty("assinador.leitorVideo", leitor.getPath());
        // leitor() searches once per process and keeps the answer, so an earlier search in this
        // JVM is forgotten for the property to count.
        Field procurado = MidiaNativa.class.getDeclaredField("procurado");
        procurado.setAccessible(true);
        procurado.setBoolean(null, false);
        // Two seconds of solid red.
        File video = new File(pasta, "vermelho.mp4");
        FfmpegDeTeste.gerar("-f", "lavfi", "-i", "color=c=red:s=320x240:r=10:d=2",
                "-c:v", "libx264", "-pix_fmt", "yuv420p", video.getPath());

        assertTrue(MidiaNativa.disponivel());
        try (MidiaNativa.Fluxo f = MidiaNativa.quadros(video, 1.0, 160)) {
            MidiaNativa.Quadro q = f.proximo();
            assertNotNull(q);
            BufferedImage img = q.imagem;
            // Red arrives as red: the record's bytes are blue, green, red, unused.
            int rgb = img.getRGB(img.getWidth() / 2, img.getHeight() / 2);
            assertTrue((rgb >> 16 & 0xFF) > 200 && (rgb >> 8 & 0xFF) < 60 && (rgb & 0xFF) < 60,
                    Integer.toHexString(rgb));
        }
    }
}
