/*
 * Audio conversion to MP3 through the built-in encoder, checked as the program checks its own
 * output: the final format and the profile's rate and channels.
 */
package com.galleto.assinador;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConversorAudioTest {

    @TempDir File pasta;

    @Test
    void wavViraMp3PeloCodificadorEmbutido() throws Exception {
        FfmpegDeTeste.preparar();
        File wav = new File(pasta, "fala.wav");
        FfmpegDeTeste.gerar("-f", "lavfi", "-i",
                "aevalsrc=0.4*sin(2*PI*(220+80*sin(2*PI*t))*t)|0.3*sin(2*PI*330*t):s=44100:d=6",
                "-c:a", "pcm_s16le", wav.getPath());
        File mp3 = new File(pasta, "fala.mp3");
        Conversor.Saida s = Conversor.converterAudio(wav, mp3, Conversor.FormatoAudio.MP3, 60_000);
        assertFalse(s.recusada, s.relato);
        assertTrue(s.mudou, s.relato);
        assertEquals("", Conversor.conferirFormatoFinal(mp3, Conversor.FormatoAudio.MP3));
        PerfilMp3 perfil = PerfilMp3.escolher(SondaAudio.de(wav), 60_000);
        SondaAudio saida = SondaAudio.de(mp3);
        assertEquals(perfil.taxa, saida.taxa);
        assertEquals(perfil.canais, saida.canais);
        assertEquals(6.0, saida.duracao, 0.2);
    }
}
