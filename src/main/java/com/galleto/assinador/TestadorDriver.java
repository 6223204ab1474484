/*
 * Runs device probes on a single background daemon thread, in the order they are submitted. Each
 * result goes to its callback only if no newer test or cancellation has happened in the meantime.
 * A shared AtomicLong generation is bumped by every testar and cancelar call. Each queued task
 * keeps its own number and compares it before and after probing. The probe itself is pluggable
 * through Sonda, and the default uses SondaProcesso, optionally with a time limit.
 */
package com.galleto.assinador;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Roda a sondagem de um aparelho fora da thread da interface, um de cada vez.
 *
 * Um contador de geração descarta os resultados de testes cancelados ou substituídos
 * por um teste mais novo.
 */
public final class TestadorDriver {

    /** Executa a sondagem de um aparelho. */
    public interface Sonda {
        SondaProcesso.Resultado sondar(SondaA3.Achado aparelho);
    }

    /**
     * Recebe o resultado da sondagem, se o teste ainda for o vigente.
     */
    public interface Resposta {
        void pronto(SondaA3.Achado aparelho, SondaProcesso.Resultado resultado);
    }

    private final Sonda sonda;
    /**
     * Example: testar(A) takes generation 1, and testar(B) takes 2 while A is probing; A finishes,
     * sees 2 and drops its result, then B runs and reports.
     */
    private final AtomicLong geracao = new AtomicLong();
    private final ExecutorService exec =
            Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "a3-testar-driver");
                    // Daemon thread, so a pending probe never keeps the JVM from exiting.
                    t.setDaemon(true);
                    return t;
                }
            });

    /** Padrão: sondagem pelo {@link SondaProcesso}. */
    public TestadorDriver() {
        this(new Sonda() {
            @Override
            public SondaProcesso.Resultado sondar(SondaA3.Achado a) {
                return SondaProcesso.sondar(a);
            }
        });
    }

    /** Sondagem pelo {@link SondaProcesso} com o prazo dado, em milissegundos. */
    public TestadorDriver(final long prazoMs) {
        this(new Sonda() {
            @Override
            public SondaProcesso.Resultado sondar(SondaA3.Achado a) {
                return SondaProcesso.sondar(a, prazoMs);
            }
        });
    }

    /** Usa a sonda informada. */
    public TestadorDriver(Sonda sonda) {
        this.sonda = sonda;
    }

    /**
     * Sonda o aparelho e entrega o resultado via {@code resposta}. Um teste novo torna
     * obsoleto o anterior. Devolve a geração deste teste.
     */
    public long testar(final SondaA3.Achado aparelho, final Resposta resposta) {
        final long minhaGeracao = geracao.incrementAndGet();
        exec.execute(new Runnable() {
            @Override
            public void run() {
                if (minhaGeracao != geracao.get()) {
                    return;                       /* substituído enquanto esperava na fila */
                }
                SondaProcesso.Resultado r = sonda.sondar(aparelho);
                if (minhaGeracao != geracao.get()) {
                    return;                       /* substituído durante a sondagem */
                }
                // The callback runs on the executor thread, not on the Swing event thread.
                resposta.pronto(aparelho, r);
            }
        });
        return minhaGeracao;
    }

    /** Descarta o resultado do teste em curso e dos que estiverem na fila. */
    public void cancelar() {
        geracao.incrementAndGet();
    }

    /** Cancela os testes e encerra a fila. */
    public void encerrar() {
        cancelar();
        // After shutdown no new tests are accepted; queued tasks still run but return at once, and
        // a probe already running finishes with its result dropped.
        exec.shutdown();
    }
}
