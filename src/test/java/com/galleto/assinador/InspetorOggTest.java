/*
 * Ogg inspection on an Opus file made by ffmpeg: intact, with one damaged page, and cut just
 * before its last page (no end-of-stream mark, which alone is not loss).
 */
package com.galleto.assinador;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Builds one six-second 440 Hz Opus file with ffmpeg and derives the damaged and the truncated
 * variants from its bytes. The whole class is skipped when ffmpeg is missing. Each test writes its
 * own variant into the shared temp folder and runs InspetorOgg.inspecionar on it.
 */
class InspetorOggTest {

    @TempDir static File pasta;
    static File limpo;
    /**
     * The clean file's bytes are kept in memory, so each variant is a copy or a prefix of them
     * without rereading the file.
     */
    static byte[] bytes;

    @BeforeAll
    static void gerarOpus() throws Exception {
        FfmpegDeTeste.preparar();
        limpo = new File(pasta, "voz.ogg");
        FfmpegDeTeste.gerar("-f", "lavfi", "-i", "sine=frequency=440:sample_rate=48000:duration=6",
                "-c:a", "libopus", "-b:a", "32k", limpo.getPath());
        bytes = Files.readAllBytes(limpo.toPath());
    }

    @Test
    void oggIntactoNaoMostraPerda() {
        InspetorOgg o = InspetorOgg.inspecionar(limpo);
        assertTrue(InspetorOgg.pareceOgg(limpo));
        assertTrue(o.ehOgg);
        assertEquals("opus", o.codec);
        assertTrue(o.eosPresente);
        assertTrue(o.podeTentarDecodificar());
        assertFalse(o.evidenciaDePerda(), o.evidencias().toString());
        assertTrue(o.evidencias().isEmpty(), o.evidencias().toString());
        // Opus counts granules at 48 kHz: six seconds plus the encoder's pre-skip.
        assertEquals(6.0, o.granuleFinal / 48000.0, 0.05);
    }

    @Test
    void paginaDanificadaEhPerda() throws Exception {
        byte[] dano = bytes.clone();
        // XOR with 0x5A flips four bits of the middle byte, which lies inside some page, so that
        // page's stored CRC no longer matches.
        dano[dano.length / 2] ^= 0x5A;
        File f = new File(pasta, "dano.ogg");
        Files.write(f.toPath(), dano);
        InspetorOgg o = InspetorOgg.inspecionar(f);
        assertTrue(o.ehOgg);
        assertTrue(o.evidenciaDePerda());
        assertTrue(o.evidencias().get(0).contains("CRC"), o.evidencias().toString());
    }

    @Test
    void faltarSoAMarcaDeFimNaoEhPerda() throws Exception {
        // Cut exactly before the last page, as messaging apps leave their recordings.
        int ultima = ultimaPagina(bytes);
        File f = new File(pasta, "sem-eos.ogg");
        Files.write(f.toPath(), Arrays.copyOf(bytes, ultima));
        InspetorOgg o = InspetorOgg.inspecionar(f);
        assertFalse(o.eosPresente);
        assertFalse(o.evidenciaDePerda(), o.evidencias().toString());
        assertTrue(o.podeTentarDecodificar());
        // The missing end-of-stream mark is the only evidence reported, and it is reported as a
        // note rather than as loss.
        assertEquals(1, o.evidencias().size());
        assertTrue(o.evidencias().get(0).contains("EOS"));
    }

    /**
     * Scans backwards for the capture pattern OggS, starting at the last offset where four bytes
     * still fit, and returns the first match. Because i stays above 0, offset 0 is never returned,
     * so a file with a single page fails. For example, with a last page at 9000, copyOf keeps
     * bytes 0 to 8999.
     */
    private static int ultimaPagina(byte[] b) {
        for (int i = b.length - 4; i > 0; i--) {
            if (b[i] == 'O' && b[i + 1] == 'g' && b[i + 2] == 'g' && b[i + 3] == 'S') return i;
        }
        throw new AssertionError("sem páginas");
    }
}
