/*
 * Test support for the media tests: makes ffmpeg reachable the way the program looks for it, an
 * `ffmpeg` link in the folder named by `assinador.recursos`, and runs it to build test media.
 * Tests that need it are skipped on a machine without ffmpeg.
 */
package com.galleto.assinador;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class FfmpegDeTeste {

    static final File FFMPEG = new File("/usr/bin/ffmpeg");
    private static File recursos;

    private FfmpegDeTeste() {}

    /** Aponta o programa para uma pasta de recursos com o ffmpeg e esquece o que ele já achou. */
    static synchronized void preparar() throws IOException {
        assumeTrue(FFMPEG.canExecute(), "ffmpeg não está instalado");
        if (recursos == null) {
            recursos = Files.createTempDirectory("lex-recursos").toFile();
            recursos.deleteOnExit();
            File link = new File(recursos, "ffmpeg");
            Files.createSymbolicLink(link.toPath(), FFMPEG.toPath());
            link.deleteOnExit();
        }
        System.setProperty("assinador.recursos", recursos.getAbsolutePath());
        Ferramentas.esquecerParaTeste();
    }

    /** Roda o ffmpeg com estes argumentos, sobrescrevendo a saída, e exige sucesso. */
    static void gerar(String... argumentos) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>(Arrays.asList(FFMPEG.getAbsolutePath(),
                "-hide_banner", "-nostdin", "-loglevel", "error", "-y"));
        cmd.addAll(Arrays.asList(argumentos));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, p.waitFor(), "ffmpeg falhou: " + cmd);
    }
}
