/*
 * Container sniffing on files made by ffmpeg: the audio probe takes an ADTS file's duration summed
 * frame by frame, and Windows Media is recognised as ASF.
 */
package com.galleto.assinador;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SniffConteinerTest {

    @TempDir File pasta;

    @Test
    void sondaDeAudioSomaOsQuadrosAdts() throws Exception {
        FfmpegDeTeste.preparar();
        File aac = new File(pasta, "voz.aac");
        FfmpegDeTeste.gerar("-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100:duration=7.5",
                "-c:a", "aac", "-b:a", "96k", "-f", "adts", aac.getPath());
        SondaAudio sonda = SondaAudio.de(aac);
        assertEquals(SniffConteiner.Familia.ADTS_AAC, SniffConteiner.de(aac).familia);
        // Whole frames of 1024 samples, plus the encoder's priming frame.
        assertEquals(7.5, sonda.duracao, 1024.0 * 2 / 44100);
    }

    @Test
    void windowsMediaEhAsf() throws Exception {
        FfmpegDeTeste.preparar();
        File wma = new File(pasta, "voz.wma");
        FfmpegDeTeste.gerar("-f", "lavfi", "-i", "sine=frequency=440:duration=1",
                "-c:a", "wmav2", wma.getPath());
        assertEquals(SniffConteiner.Familia.ASF, SniffConteiner.de(wma).familia);
    }
}
