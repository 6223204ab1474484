/*
 * The waveform of a WAV written by the test: silence, then a tone at half scale.
 */
package com.galleto.assinador;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OndaAudioTest {

    @TempDir File pasta;

    @Test
    void ondaDeUmWav() throws Exception {
        FfmpegDeTeste.preparar();
        // One second of silence, then one second of a 440 Hz tone at half scale.
        int taxa = 16000;
        // Two seconds of 16-bit mono: 2 bytes × 16000 × 2 = 64000 bytes, all zero to start, so the
        // first second stays silent.
        byte[] pcm = new byte[2 * taxa * 2];
        for (int i = taxa; i < 2 * taxa; i++) {
            // 16384 is half of the 16-bit full scale 32768, which is why the later peak is
            // expected near 0.5.
            short s = (short) (16384 * Math.sin(2 * Math.PI * 440 * i / taxa));
            // Low byte first, matching the little-endian format (bigEndian false) declared below.
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        File wav = new File(pasta, "tom.wav");
        AudioFormat formato = new AudioFormat(taxa, 16, 1, true, false);
        // The stream length is counted in frames: 2 × 16000 samples of one channel.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), formato, 2L * taxa),
                AudioFileFormat.Type.WAVE, wav);

        OndaAudio onda = OndaAudio.de(wav);
        // The wave is checked only once complete, polled every 20 ms for up to 30 seconds.
        long prazo = System.currentTimeMillis() + 30_000;
        while (!onda.completa() && System.currentTimeMillis() < prazo) Thread.sleep(20);
        assertTrue(onda.completa());
        assertNull(onda.erro());
        assertEquals(2 * OndaAudio.RESOLUCAO, onda.quantos(), 2);
        // Each window stays 0.1 s clear of the 1.0 s boundary, so neither mixes silence with tone.
        assertTrue(onda.picoEntre(0.1, 0.9) < 0.01f);
        assertEquals(0.5f, onda.picoEntre(1.1, 1.9), 0.05f);
    }
}
