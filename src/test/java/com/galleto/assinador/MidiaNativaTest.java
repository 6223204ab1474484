/*
 * The video reader used outside Windows, through the lexsigner-video stand-in in stubs/: the
 * summary, thumbnails of the requested size and frames from a start time on the source timeline.
 */
package com.galleto.assinador;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MidiaNativaTest {

    @TempDir static File pasta;
    static File video;

    @BeforeAll
    static void prepararLeitor() throws Exception {
        FfmpegDeTeste.preparar();
        File leitor = new File("stubs/lexsigner-video").getAbsoluteFile();
        assumeTrue(leitor.canExecute(), "o leitor de vídeo substituto não está em stubs/");
        System.setProperty("assinador.leitorVideo", leitor.getPath());
        // leitor() searches once per process and keeps the answer, so an earlier search in this
        // JVM is forgotten for the property to count.
        Field procurado = MidiaNativa.class.getDeclaredField("procurado");
        procurado.setAccessible(true);
        procurado.setBoolean(null, false);
        // Two seconds of solid red at 10 frames per second, with sound.
        video = new File(pasta, "vermelho.mp4");
        FfmpegDeTeste.gerar("-f", "lavfi", "-i", "color=c=red:s=320x240:r=10:d=2",
                "-f", "lavfi", "-i", "sine=frequency=440:duration=2",
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest", video.getPath());
    }

    @Test
    void informaOVideo() {
        assertTrue(MidiaNativa.disponivel());
        MidiaNativa.Info i = MidiaNativa.info(video);
        assertNotNull(i);
        assertEquals(2.0, i.duracao, 0.1);
        assertEquals(320, i.largura);
        assertEquals(240, i.altura);
        assertEquals(10.0, i.fps, 0.01);
        assertTrue(i.video && i.audio);
    }

    @Test
    void miniaturasNoTamanhoPedido() {
        List<MidiaNativa.Quadro> recebidas = new ArrayList<>();
        MidiaNativa.miniaturas(video, 4, 60, (indice, q) -> recebidas.add(q));
        assertEquals(4, recebidas.size());
        double anterior = -1;
        for (MidiaNativa.Quadro q : recebidas) {
            assertNotNull(q.imagem);
            assertEquals(80, q.imagem.getWidth());
            assertEquals(60, q.imagem.getHeight());
            assertTrue(q.tempo > anterior && q.tempo < 2.0);
            anterior = q.tempo;
        }
    }

    @Test
    void quadrosDesdeOInstanteNaLinhaDoTempoDaFonte() throws Exception {
        List<MidiaNativa.Quadro> quadros = new ArrayList<>();
        try (MidiaNativa.Fluxo f = MidiaNativa.quadros(video, 1.0, 160)) {
            MidiaNativa.Quadro q;
            while ((q = f.proximo()) != null) quadros.add(q);
        }
        assertEquals(10, quadros.size(), 1);
        assertEquals(1.0, quadros.get(0).tempo, 0.05);
        assertEquals(1.9, quadros.get(quadros.size() - 1).tempo, 0.05);
        BufferedImage img = quadros.get(0).imagem;
        assertEquals(160, img.getWidth());
        assertEquals(120, img.getHeight());
        // Red arrives as red: the record's bytes are blue, green, red, unused.
        int rgb = img.getRGB(80, 60);
        assertTrue((rgb >> 16 & 0xFF) > 200 && (rgb >> 8 & 0xFF) < 60 && (rgb & 0xFF) < 60,
                Integer.toHexString(rgb));
    }
}
