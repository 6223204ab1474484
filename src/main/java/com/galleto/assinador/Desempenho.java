/*
 * Decides whether this process runs on a "light" machine, where painting turns off glows,
 * reflections and shadows, lowers the frame rate and caps preview widths. The decision looks at
 * the heap cap (the 32-bit mode runs with -Xmx1024m), the processor count and how full the heap
 * is. It is called from paint code and timers many times a second, so the answer is cached and
 * measured again at most once every two seconds; it can therefore change while the program runs.
 */
package com.galleto.assinador;

/** Modo leve para máquinas modestas e o ritmo de quadros das animações. */
final class Desempenho {

    /** Teto de memória até o qual a máquina conta como leve; -Xmx1024m informa um pouco menos. */
    private static final long TETO_LEVE = 1100L * 1024 * 1024;
    /** Quanto tempo uma decisão vale antes de ser medida de novo. */
    private static final long VALIDADE_MS = 2000;

    private static volatile boolean leve;
    private static volatile long medidoEm;

    private Desempenho() {
    }

    /**
     * {@code true} em máquina ou processo modesto (pouca memória para o Java,
     * poucos processadores ou memória quase cheia). Barato: a decisão fica em cache.
     */
    static boolean leve() {
        long agora = System.currentTimeMillis();
        // Two threads may both measure at the boundary; they get the same answer, so no lock.
        if (agora - medidoEm >= VALIDADE_MS) {
            leve = medir();
            medidoEm = agora;
        }
        return leve;
    }

    /** Intervalo entre quadros das animações, em ms: ~60 Hz, ou ~30 Hz no modo leve. */
    static int intervaloQuadro() {
        return leve() ? 33 : 16;
    }

    private static boolean medir() {
        Runtime rt = Runtime.getRuntime();
        long teto = rt.maxMemory();
        // Long.MAX_VALUE means the JVM reports no cap.
        boolean semTeto = teto == Long.MAX_VALUE;
        if (!semTeto && teto <= TETO_LEVE) {
            return true;
        }
        if (rt.availableProcessors() <= 2) {
            return true;
        }
        // More than 85% of the cap in use: the animations step down until memory frees up.
        long usada = rt.totalMemory() - rt.freeMemory();
        return !semTeto && usada > teto / 100 * 85;
    }
}
