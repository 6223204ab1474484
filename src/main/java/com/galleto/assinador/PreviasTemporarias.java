/*
 * Picks the folder where preview copies go, creates new prefixed temporary folders in it, and
 * removes old ones. base chooses a "previas" folder under the local data folder on Windows and the
 * system temporary folder elsewhere, and novaPasta creates a uniquely named folder with PREFIXO
 * inside it. On Windows only, limparAntigasUmaVez starts one daemon thread per run, which calls
 * limparAntigas on both the base and the system temporary folder. apagarArvore then removes each
 * chosen folder to a limited depth.
 */
package com.galleto.assinador;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * As pastas onde o programa abre uma cópia dos arquivos para a prévia, e a
 * limpeza das que ficaram para trás.
 *
 * <p>Só é apagada pasta com o prefixo {@link #PREFIXO} e mais velha que
 * {@link #IDADE_MINIMA_MS}.</p>
 */
public final class PreviasTemporarias {

    /** Prefixo do nome das pastas. */
    public static final String PREFIXO = "lexsigner-previa-";

    /** Uma pasta só é apagada depois de uma hora sem ser mexida. */
    public static final long IDADE_MINIMA_MS = 60L * 60L * 1000L;

    private PreviasTemporarias() {}

    /** A pasta-mãe do Windows; no resto, a temporária comum. */
    public static File base() {
        File local = Plataforma.atual().ehWindows()
                ? new File(Plataforma.atual().pastaDadosLocais(), "previas")
                : null;
        // If the Windows folder neither exists nor can be created, the system temporary folder is
        // used instead.
        return local != null && (local.isDirectory() || local.mkdirs())
                ? local : new File(System.getProperty("java.io.tmpdir"));
    }

    /** Nova pasta temporária para uma prévia. */
    public static File novaPasta() throws IOException {
        File base = base();
        // When the base is the system temporary folder, it is matched by path string, and the
        // overload with no folder argument places the new folder there.
        java.nio.file.Path p = base.getPath().equals(System.getProperty("java.io.tmpdir"))
                ? Files.createTempDirectory(PREFIXO)
                : Files.createTempDirectory(base.toPath(), PREFIXO);
        return p.toFile();
    }

    /** Uma vez só por execução: as velhas da base e da temporária do sistema. */
    private static volatile boolean limpou;

    public static void limparAntigasUmaVez() {
        if (!Plataforma.atual().ehWindows() || limpou) return;
        // The flag is set before the thread starts, so later calls in the same run return at once.
        limpou = true;
        Thread t = new Thread(() -> {
            long agora = System.currentTimeMillis();
            limparAntigas(base(), IDADE_MINIMA_MS, agora);
            /* também as da temporária do sistema */
            limparAntigas(new File(System.getProperty("java.io.tmpdir")),
                    IDADE_MINIMA_MS, agora);
        }, "LexSigner-limpar-previas");
        // As a daemon, the thread never keeps the JVM alive at exit.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Apaga as pastas do prefixo, em {@code pasta}, sem mexer nas recentes.
     *
     * @return quantas foram apagadas
     */
    public static int limparAntigas(File pasta, long idadeMinima, long agora) {
        File[] filhos = pasta == null ? null : pasta.listFiles();
        // listFiles returns null for a non-folder or on an I/O error, which counts as zero
        // deletions.
        if (filhos == null) return 0;
        int apagadas = 0;
        for (File f : filhos) {
            if (!f.getName().startsWith(PREFIXO) || !f.isDirectory()
                    || Files.isSymbolicLink(f.toPath())) continue;
            // Example: a folder last changed 30 minutes ago gives 1,800,000 ms, which is under
            // 3,600,000, so it is kept.
            if (agora - f.lastModified() < idadeMinima) continue;
            if (apagarArvore(f, 0)) apagadas++;
        }
        return apagadas;
    }

    /** Apaga a árvore que o programa criou sem seguir links para fora dela. */
    private static boolean apagarArvore(File pasta, int profundidade) {
        boolean ok = true;
        File[] filhos = pasta.listFiles();
        if (filhos != null) {
            for (File el : filhos) {
                // A link is deleted itself and never followed, so nothing outside the tree is
                // touched.
                if (Files.isSymbolicLink(el.toPath())) {
                    ok &= el.delete();
                } else if (el.isDirectory()) {
                    // Folders are entered only while the depth is below 3. A folder found at a
                    // deeper level is left in place and counts as a failure, so its parents stay
                    // too.
                    ok &= profundidade < 3 && apagarArvore(el, profundidade + 1);
                } else {
                    el.setWritable(true);
                    ok &= el.delete();
                }
            }
        }
        // The folder's own delete runs first, so it is always attempted. The result is true only
        // when it and every child were removed.
        return pasta.delete() && ok;
    }
}
