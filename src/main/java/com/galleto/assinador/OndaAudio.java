/*
 * Builds a peak waveform of a recording's sound on a background thread. de() keys a small
 * access-ordered cache by path, size and modification time, and starts a daemon thread that runs
 * ffmpeg to decode mono 16-bit PCM at 8000 Hz. ler() folds every 80 samples into one peak, which
 * it appends to a growing array. Callers read quantos, maximo and picoEntre under the instance
 * lock while the thread appends. ouvir and esquecer register callbacks that avisar runs on the
 * reading thread, at most once every 80 ms and once more at the end; removing the last listener
 * before completion cancels the read.
 */
package com.galleto.assinador;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A onda de picos do som de uma gravação, lida em segundo plano por um ffmpeg e
 * entregue aos poucos a quem a ouve.
 */
public final class OndaAudio {

    /** Resolução da onda: 100 picos por segundo. */
    public static final int RESOLUCAO = 100;
    /**
     * Sample rate requested from ffmpeg; together with RESOLUCAO it fixes the frame size, 8000 /
     * 100 = 80 samples per peak.
     */
    private static final int TAXA = 8000;
    private static final int MAX_GUARDADAS = 8;

    /** Ondas já pedidas, em ordem de acesso; a menos usada sai quando passam de MAX_GUARDADAS. */
    private static final Map<String, OndaAudio> GUARDADAS =
            new LinkedHashMap<String, OndaAudio>(16, 0.75f, true) {
        private static final long serialVersionUID = 1L;
        // Access order (the third constructor argument is true) makes get() move an entry to the
        // tail, so adding a ninth wave drops the one requested least recently.
        @Override protected boolean removeEldestEntry(Map.Entry<String, OndaAudio> antigo) {
            return size() > MAX_GUARDADAS;
        }
    };

    /** Um pico por centésimo de segundo; cresce conforme a leitura avança. */
    private float[] picos = new float[6000];
    /**
     * Count of valid entries in picos; slots past it are spare capacity. Guarded by the instance
     * lock, as is maximo.
     */
    private int quantos;
    private float maximo;

    /**
     * Written by the reading thread and read by callers without the instance lock. completa
     * becomes true once, either on the no-ffmpeg path or in the finally of ler.
     */
    private volatile boolean completa;
    private volatile String erro;
    private volatile boolean cancelada;
    /**
     * Set by ler once the process has started, so that esquecer on another thread can end it; it
     * is null until then.
     */
    private volatile Process processo;
    /** Avisados a cada progresso da leitura e ao fim dela. */
    private final List<Runnable> ouvintes = new ArrayList<>();

    private OndaAudio() {}

    /** A onda desta gravação: a guardada, se houver, ou uma que começa a crescer. A chave
     *  inclui tamanho e data, para que um arquivo regravado com o mesmo nome não
     *  reaproveite a onda velha. */
    public static OndaAudio de(final File arquivo) {
        String chave = arquivo.getAbsolutePath() + '|' + arquivo.length() + '|' + arquivo.lastModified();
        // The lookup and the thread start both run under the map lock, so two callers asking for
        // the same file at once share one reader.
        synchronized (GUARDADAS) {
            OndaAudio viva = GUARDADAS.get(chave);
            /* Uma onda com erro ou cancelada não é reaproveitada: a leitura recomeça. */
            if (viva == null || viva.erro != null || viva.cancelada) {
                viva = new OndaAudio();
                GUARDADAS.put(chave, viva);
                final OndaAudio dona = viva;
                // The caller gets the wave at once, still empty, and the thread fills it
                // afterwards.
                Thread t = new Thread(() -> dona.ler(arquivo), "previa-onda");
                t.setDaemon(true);
                t.start();
            }
            return viva;
        }
    }

    /**
     * Callbacks run on the reading thread. A callback added after completion is never called, so a
     * late caller learns the final state only through completa().
     */
    public void ouvir(Runnable aviso) {
        synchronized (ouvintes) { ouvintes.add(aviso); }
    }

    public void esquecer(Runnable aviso) {
        boolean solitaria;
        synchronized (ouvintes) {
            ouvintes.remove(aviso);
            solitaria = ouvintes.isEmpty();
        }
        /* Sem ninguém esperando, a leitura ainda incompleta é cancelada e o ffmpeg encerrado. */
        if (solitaria && !completa) {
            cancelada = true;
            MidiaNativa.encerrar(processo);
        }
    }

    /**
     * Copies the list under the lock and runs the callbacks outside it, so a callback may call
     * ouvir or esquecer without deadlocking or hitting concurrent modification.
     */
    private void avisar() {
        Runnable[] vivos;
        synchronized (ouvintes) {
            vivos = ouvintes.toArray(new Runnable[0]);
        }
        for (Runnable aviso : vivos) {
            aviso.run();
        }
    }

    private void ler(final File arquivo) {
        File ffmpeg = Ferramentas.ffmpeg();
        // Without ffmpeg the wave ends at once with an error, which also makes de() retry on the
        // next request.
        if (ffmpeg == null) {
            erro = "sem decodificador de som";
            completa = true;
            avisar();
            return;
        }
        Process processo = null;
        try {
            // Drops video, subtitle and data streams, downmixes the audio to one channel at TAXA,
            // and writes raw little-endian signed 16-bit samples to stdout; stderr goes to
            // MidiaNativa.descarte().
            processo = new ProcessBuilder(ffmpeg.getAbsolutePath(),
                    "-hide_banner", "-nostdin", "-loglevel", "error",
                    "-i", arquivo.getAbsolutePath(),
                    "-vn", "-sn", "-dn",
                    "-ac", "1", "-ar", String.valueOf(TAXA),
                    "-f", "s16le", "-acodec", "pcm_s16le", "pipe:1")
                    .redirectError(MidiaNativa.descarte()).start();
            // Published before the cancel check, so a concurrent esquecer either sees this process
            // and ends it, or its flag is seen just below.
            this.processo = processo;
            Ferramentas.vigiar(processo);
            /* Cancelada antes de o processo ficar registrado: não lê nada. */
            if (cancelada) return;

            /* 80 amostras por quadro: a onda vem a 100/s e o áudio a 8000. */
            int quadro = TAXA / RESOLUCAO;
            /* 50 quadros por leitura, meio segundo de som. */
            byte[] buf = new byte[quadro * 2 * 50];
            InputStream in = processo.getInputStream();
            /* Avisa no máximo a cada 80 ms: cada aviso pode custar um redesenho. */
            long intervaloAvisoNs = 80_000_000L;
            long aviso = System.nanoTime();
            // A sample can be split across two reads, so sobra carries an odd trailing byte (0 or
            // 1 bytes) to the front of buf. corrente and dentro carry a partial frame's peak and
            // sample count from one read to the next.
            int sobra = 0;
            float corrente = 0f;
            int dentro = 0;
            int lidos;
            // Each read fills buf after the carried byte. The loop ends at end of stream, when
            // read returns -1, or on cancel.
            while (!cancelada && (lidos = in.read(buf, sobra, buf.length - sobra)) > 0) {
                int total = sobra + lidos;
                // Clearing the low bit keeps whole samples only: a total of 7 bytes gives usados 6
                // (three samples) and sobra 1.
                int usados = total & ~1;
                for (int i = 0; i < usados; i += 2) {
                    // The low byte is taken as unsigned and the high byte keeps its sign through
                    // the shift: bytes 0x00,0x80 give -32768, magnitude 1.0; bytes 0xFF,0x7F give
                    // 32767, about 0.99997.
                    short muestra = (short) ((buf[i] & 0xff) | (buf[i + 1] << 8));
                    float v = Math.abs(muestra / 32768f);
                    if (v > corrente) corrente = v;
                    if (++dentro == quadro) {
                        acrescentar(corrente);
                        corrente = 0f;
                        dentro = 0;
                    }
                }
                sobra = total - usados;
                if (sobra > 0) buf[0] = buf[usados];
                long agora = System.nanoTime();
                if (agora - aviso > intervaloAvisoNs) {
                    aviso = agora;
                    avisar();
                }
            }
            // A trailing partial frame still yields a peak: 1005 samples give 12 full frames plus
            // one of 45 samples, 13 peaks in all.
            if (dentro > 0) acrescentar(corrente);
            // A nonzero exit counts as a failure only when no peak was read at all; partial output
            // is kept as a usable wave.
            if (!cancelada && processo.waitFor() != 0 && quantos() == 0) {
                erro = "este arquivo não tem trilha de som legível";
            }
        } catch (IOException e) {
            // An IOException raised after cancel is recorded as cancelled rather than as a read
            // failure.
            erro = cancelada ? "cancelada" : "não foi possível ler o som: " + e.getMessage();
        } catch (InterruptedException e) {
            // Restores the interrupt status. erro stays null, so the wave ends complete with
            // whatever was read.
            Thread.currentThread().interrupt();
        } finally {
            // Runs on every path, including cancel and the early return, so the process is ended,
            // completa is set and listeners get one final call.
            MidiaNativa.encerrar(processo);
            completa = true;
            avisar();
        }
    }

    private synchronized void acrescentar(float corrente) {
        // Doubles the array when it is full: 6000 slots cover one minute, then 12000, 24000 and so
        // on.
        if (quantos == picos.length) picos = Arrays.copyOf(picos, picos.length * 2);
        picos[quantos++] = corrente;
        if (corrente > maximo) maximo = corrente;
    }

    public synchronized int quantos() {
        return quantos;
    }

    /** Trecho já lido, em segundos. */
    public synchronized double segundosLidos() {
        // For example, 250 peaks read give 2.5 s.
        return quantos / (double) RESOLUCAO;
    }

    /** O pico da gravação inteira lida até agora. */
    public synchronized float maximo() {
        return maximo;
    }

    public boolean completa() {
        return completa;
    }

    public String erro() {
        return erro;
    }

    /**
     * O maior pico (0..1) no intervalo [de, ate), em segundos; -1 se a leitura ainda não
     * chegou ao início do intervalo.
     */
    public synchronized float picoEntre(double de, double ate) {
        // Seconds become peak indices by flooring the start and ceiling the end, widening the
        // interval to whole hundredths: de 0.123 and ate 0.257 give ini 12 and fim 26.
        int ini = (int) Math.floor(de * RESOLUCAO);
        int fim = (int) Math.ceil(ate * RESOLUCAO);
        if (ini >= quantos) return -1f;
        int a = Math.max(0, ini);
        // At least one peak is always covered, even when ate <= de. The end is clamped to what has
        // been read, and a negative de starts at 0.
        int b = Math.min(quantos, Math.max(fim, a + 1));
        float topo = 0f;
        for (int i = a; i < b; i++) if (picos[i] > topo) topo = picos[i];
        return topo;
    }
}
