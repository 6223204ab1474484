/*
 * Plays a file's sound by running ffmpeg to decode it into raw 16-bit little-endian PCM and
 * copying that into a Java Sound output line on a daemon thread. Each block of 1024 frames is
 * analysed into an overall level and 48 band values, which go into a ring keyed by block number.
 * tocar increments a request counter and opens the session on a separate thread; the result is
 * installed only if its number is still current, and is otherwise closed off-thread. espectroAgora
 * turns the line's frame position into a block number and reads the matching ring slot. Closing
 * also runs on tracked threads, which aguardarEncerramentos can wait for.
 */
package com.galleto.assinador;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;
import javax.swing.SwingUtilities;

/**
 * Toca a trilha de som de um arquivo, decodificada pelo ffmpeg.
 *
 * <p>A cada bloco de amostras calcula-se a FFT e guarda-se o espectro num
 * anel; o quadro pede "o que soa agora" e recebe o bloco cuja posição bate
 * com a posição da linha de som. As bandas cobrem 60 Hz–14 kHz.
 *
 * <p>Uma leitura por vez: tocar de novo encerra a leitura anterior.
 */
public final class TocadorAudio {

    /** Avisado pela fila da interface. */
    public interface Ouvinte {
        /** A leitura chegou ao fim sozinha. */
        void terminou();
        /** A leitura falhou. */
        void falhou(String motivo);
        /** A leitura nem chegou a abrir. Por padrão é o mesmo que {@link #falhou}. */
        default void naoAbriu(String motivo) { falhou(motivo); }
    }

    /** Número de barras do espectro. */
    public static final int BANDAS = 48;

    /**
     * Frames per read and per analysis. It must be a power of two, because Fft builds its
     * bit-reversal table from numberOfTrailingZeros; at 44100 Hz one block lasts about 23 ms.
     */
    private static final int BLOCO = 1024;
    /**
     * 512 blocks of 1024 frames hold about 11.9 s of analysis at 44100 Hz.
     */
    private static final int ANEL = 512; // blocos guardados no anel

    /** Com a propriedade ligada, escreve zeros no lugar do som; a leitura e o relógio seguem iguais. */
    private static final boolean SILENCIO =
            Boolean.getBoolean("assinador.previa.silencio");

    private final File arquivo;
    private final int taxa, canais;
    private final Ouvinte ouvinte;

    /**
     * Guards the changes to sessao, pedido, abrindo and emPausa; the ring arrays use their own
     * lock on anel.
     */
    private final Object trava = new Object();
    private volatile Sessao sessao;     // a leitura valendo agora
    private volatile boolean emPausa;
    /** Onde ficou, em segundos. */
    private volatile double pausadoEm;
    /** Cada abertura ganha um número; uma abertura cujo número já não é o atual é descartada. */
    private volatile int pedido;
    /** A abertura está em andamento, ainda sem sessão. */
    private boolean abrindo;

    /** Espectros recentes, indexados pelo número do bloco. */
    private final float[][] anel = new float[ANEL][BANDAS];
    private final float[] nivelAnel = new float[ANEL]; // RMS 0..1 daquele bloco
    /**
     * A slot is valid only when its tag equals the block number being asked for, and -1 never
     * equals a block number, which counts from 0.
     */
    private final long[] blocoAnel = new long[ANEL];   // -1 quando vazio

    public TocadorAudio(File arquivo, int taxaPedida, int canaisPedidos, Ouvinte ouvinte) {
        this.arquivo = arquivo;
        // Any rate other than 48000 becomes 44100, so a request for 22050 yields 44100; two or
        // more channels become stereo, and anything else becomes mono.
        this.taxa = taxaPedida == 48000 ? 48000 : 44100;
        this.canais = canaisPedidos >= 2 ? 2 : 1;
        this.ouvinte = ouvinte;
        for (int i = 0; i < ANEL; i++) blocoAnel[i] = -1;
    }

    public int taxa() { return taxa; }
    public int canais() { return canais; }

    /**
     * Uma leitura: o processo do ffmpeg, a linha de som e o fio que copia
     * de um para a outra. A posição vem de {@code linha.getLongFramePosition()}.
     */
    private final class Sessao implements Runnable {
        /**
         * The line counts frames from zero, so every position reported by this session is added to
         * this offset.
         */
        final double inicio;
        final Process processo;
        final SourceDataLine linha;
        final Thread fio;
        volatile boolean parar, acabou;
        volatile long bytesLidos;

        /**
         * Starts the decoder and opens the line, but only creates the copying thread; the caller
         * must start both the thread and the line.
         */
        Sessao(double inicio) throws IOException {
            this.inicio = inicio;
            // Decodifica e reamostra num comando só, saindo PCM pela saída padrão.
            File ff = Ferramentas.ffmpeg();
            if (ff == null) throw new IOException("o decodificador de som (ffmpeg) não está no programa");
            // Putting -ss before -i makes ffmpeg seek in the input, negative starts are clamped to
            // 0, and Locale.ROOT keeps the decimal point a dot; -vn -sn -dn leave only audio on
            // stdout.
            processo = new ProcessBuilder(
                ff.getAbsolutePath(), "-hide_banner", "-nostdin", "-loglevel", "error",
                "-ss", String.format(Locale.ROOT, "%.3f", Math.max(0, inicio)),
                "-i", arquivo.getAbsolutePath(),
                "-vn", "-sn", "-dn",
                "-ac", String.valueOf(canais), "-ar", String.valueOf(taxa),
                "-f", "s16le", "-acodec", "pcm_s16le", "pipe:1")
                .redirectError(MidiaNativa.descarte()).start();
            Ferramentas.vigiar(processo);

            // Signed, little-endian, 16-bit samples, matching the s16le output requested from
            // ffmpeg.
            var formato = new AudioFormat(taxa, 16, canais, true, false);
            try {
                linha = AudioSystem.getSourceDataLine(formato);
                // Buffer de um quarto de segundo.
                linha.open(formato, taxa * canais * 2 / 4);
            } catch (Exception e) {
                // Kills the decoder that was already started, so a failed open does not leave a
                // process running.
                MidiaNativa.encerrar(processo);
                throw new IOException("não há saída de som disponível neste computador", e);
            }

            fio = new Thread(this, "previa-som");
            fio.setDaemon(true);
            // O fio só é iniciado por quem abriu a sessão (ver abrirLonge).
        }

        public void run() {
            int quadro = canais * 2;
            byte[] bytes = new byte[BLOCO * quadro];
            float[] amostras = new float[BLOCO]; // mono, para a FFT
            long bloco = 0;
            try (var din = new DataInputStream(processo.getInputStream())) {
                while (!parar) {
                    // lerBloco returns less than a full buffer only at end of stream, so only the
                    // last block can be partial; frames drops any trailing byte that does not
                    // complete a frame.
                    int lidos = lerBloco(din, bytes);
                    if (lidos <= 0) break;
                    bytesLidos += lidos;
                    int frames = lidos / quadro;
                    // The analysis is stored before these bytes are written, so the ring already
                    // holds the block by the time the line plays it.
                    synchronized (anel) {
                        // A session already stopped by tocar must not touch the ring or the
                        // shared scratch arrays.
                        if (parar) break;
                        analisar(bytes, frames, amostras, bloco++);
                    }
                    // The zeroing happens after the analysis, so the spectrum still reflects the
                    // real sound.
                    if (SILENCIO) Arrays.fill(bytes, 0, frames * quadro, (byte) 0);
                    escreverTudo(bytes, frames * quadro);
                }
                // Espera a placa tocar o que ainda está no buffer; em pausa, aguarda.
                while (!parar && bytesLidos > 0) {
                    if (emPausa) { Thread.sleep(40); continue; }
                    linha.drain();
                    // drain também volta se a linha foi parada pela pausa.
                    if (!emPausa) break;
                }
            } catch (IOException e) { /* o processo caiu */
            } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
            // A session stopped by encerrar never sets acabou and never notifies the listener.
            if (parar) return;
            acabou = true;

            // Sem bytes: vê se o decodificador saiu com erro.
            boolean saiuComErro = false;
            if (bytesLidos == 0) {
                try {
                    // Waits at most 2 s for the decoder to exit; a timeout counts as no error.
                    saiuComErro = processo.waitFor(2, TimeUnit.SECONDS) && processo.exitValue() != 0;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            // With no bytes read, it is a failure only when reading started at the beginning
            // (under 0.05 s) or the decoder exited non-zero. A start past the end that produces
            // nothing and exits with 0 is reported as a normal end.
            boolean semTrilha = bytesLidos == 0 && (inicio < 0.05 || saiuComErro);
            SwingUtilities.invokeLater(() -> {
                // Só avisa se esta ainda é a leitura valendo.
                if (sessao != this || parar) return;
                if (semTrilha) ouvinte.falhou("este arquivo não tem trilha de som legível");
                else ouvinte.terminou();
            });
        }

        /**
         * Grava o bloco inteiro, esperando a placa quando o buffer lota.
         */
        private void escreverTudo(byte[] bytes, int total) throws InterruptedException {
            int off = 0;
            while (off < total && !parar) {
                // When the line is stopped for a pause, write can return having taken only part of
                // the data, or none.
                int feito = linha.write(bytes, off, total - off);
                off += feito;
                if (off < total) {
                    if (!linha.isOpen()) return; // a linha foi fechada enquanto esperávamos
                    // Em pausa ou sem progresso, dorme um pouco em vez de girar em falso.
                    if (!emPausa && feito != 0) continue;
                    Thread.sleep(emPausa ? 25 : 5);
                }
            }
        }

        /**
         * Keeps reading until the buffer is full or read returns -1; a result of 0 means the
         * stream ended with no data.
         */
        private int lerBloco(DataInputStream din, byte[] buffer) throws IOException {
            int lidos = 0;
            while (lidos < buffer.length) {
                int n = din.read(buffer, lidos, buffer.length - lidos);
                if (n < 0) break;
                lidos += n;
            }
            return lidos;
        }

        /** Posição que a placa está tocando agora, em segundos. */
        double posicao() {
            // Example: with inicio 10 s and 88200 frames played at 44100 Hz, the position is 12.0
            // s.
            return inicio + (double) linha.getLongFramePosition() / taxa;
        }

        /** Fecha tudo: a placa, o decodificador e o fio. */
        void encerrar() {
            // parar is set first so that the copy loops exit; stop and flush discard queued sound,
            // and killing the decoder unblocks a pending read before the line is closed and the
            // thread is given up to 800 ms.
            parar = true;
            try { linha.stop(); linha.flush(); } catch (Exception ignorada) {}
            MidiaNativa.encerrar(processo);
            try { linha.close(); } catch (Exception ignorada) {}
            try { fio.join(800); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
    }

    /** Fecha a sessão num fio à parte, para não segurar quem chamou. */
    private static void encerrarLonge(Sessao s) {
        // Setting parar here, rather than in the new thread, stops the copy loop from writing
        // further blocks even before encerrar starts.
        s.parar = true;
        Thread t = new Thread(s::encerrar, "previa-fechar-som");
        t.setDaemon(true);
        acompanhar(t);
        t.start();
    }

    /** Fios de abertura e fechamento ainda em andamento. */
    private static final List<Thread> EM_ENCERRAMENTO = new ArrayList<>();

    /**
     * Dead threads are pruned on every addition, so the list holds little more than the threads
     * still running.
     */
    private static void acompanhar(Thread t) {
        synchronized (EM_ENCERRAMENTO) {
            Iterator<Thread> it = EM_ENCERRAMENTO.iterator();
            while (it.hasNext()) {
                if (!it.next().isAlive()) it.remove();
            }
            EM_ENCERRAMENTO.add(t);
        }
    }

    /** Espera, até o prazo em milissegundos, que os fios acompanhados terminem. */
    public static boolean aguardarEncerramentos(long milis) {
        // Each pass removes finished threads up to the first live one, then joins that thread with
        // the time remaining; it returns true once none are alive, and false on timeout or
        // interrupt.
        long limite = System.nanoTime() + milis * 1000000L;
        while (true) {
            Thread vivo = null;
            synchronized (EM_ENCERRAMENTO) {
                Iterator<Thread> it = EM_ENCERRAMENTO.iterator();
                while (it.hasNext()) {
                    Thread t = it.next();
                    if (t.isAlive()) {
                        vivo = t;
                        break;
                    }
                    it.remove();
                }
            }
            if (vivo == null) return true;
            long resta = (limite - System.nanoTime()) / 1000000L;
            // Returning here is required, because join(0) would wait without limit.
            if (resta <= 0) return false;
            try {
                vivo.join(resta);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Começa a tocar a partir da posição dada, em segundos; a abertura corre num fio à parte. */
    public void tocar(double posicao) throws IOException {
        // Checked here as well, so the caller gets the exception synchronously instead of through
        // naoAbriu.
        if (Ferramentas.ffmpeg() == null)
            throw new IOException("o decodificador de som (ffmpeg) não está no programa");
        int abrir;
        synchronized (trava) {
            if (sessao != null) { encerrarLonge(sessao); sessao = null; }
            // Leitura nova: o anel da anterior deixa de valer.
            synchronized (anel) {
                for (int i = 0; i < ANEL; i++) blocoAnel[i] = -1;
            }
            abrir = ++pedido;
            abrindo = true;
            emPausa = false;
            // While the session is still opening, posicao() reports this target.
            this.pausadoEm = posicao;
        }
        Thread f = new Thread(() -> abrirLonge(abrir, posicao), "previa-abrir-som");
        f.setDaemon(true);
        acompanhar(f);
        f.start();
    }

    /** Abre a sessão fora da trava; descarta o resultado se outro pedido veio depois. */
    private void abrirLonge(int pedido, double posicao) {
        // Opening runs outside the lock because starting ffmpeg and opening the line can take
        // time.
        Sessao nova;
        try {
            nova = new Sessao(posicao);
        } catch (IOException e) {
            synchronized (trava) {
                // A newer request owns abrindo, so a stale failure leaves it alone.
                if (pedido != this.pedido) return; // já há outro pedido
                abrindo = false;
            }
            // Checked again on the Swing thread, because tocar or fechar may have run in the
            // meantime.
            SwingUtilities.invokeLater(() -> { if (pedido == this.pedido) ouvinte.naoAbriu(e.getMessage()); });
            return;
        }
        synchronized (trava) {
            if (pedido != this.pedido) { encerrarLonge(nova); return; } // pedido ultrapassado
            abrindo = false;
            sessao = nova;
            // The copying thread always starts, but the line starts only when not paused; a pause
            // during opening leaves it stopped until continuar starts it.
            nova.fio.start();
            if (!emPausa) nova.linha.start();
        }
    }

    /** Pausa e guarda a posição. */
    public void pausar() {
        synchronized (trava) {
            emPausa = true;
            if (sessao != null) {
                sessao.linha.stop();
                // Read after stop, so this records where the output actually halted.
                pausadoEm = sessao.posicao();
            }
        }
    }

    /**
     * Retoma a reprodução, se houver sessão não acabada ou uma abertura em andamento.
     */
    public void continuar() {
        synchronized (trava) {
            // A session that has finished cannot resume; it takes a new tocar.
            if (sessao != null && !sessao.acabou) {
                emPausa = false;
                sessao.linha.start();
            } else if (sessao == null && abrindo) {
                emPausa = false; // a sessão que está abrindo já começa tocando
            }
        }
    }

    public boolean tocando() {
        Sessao s = sessao;
        // Returns false while a session is still opening.
        return s != null && !s.acabou && !emPausa;
    }

    /** Onde o áudio está agora, em segundos. */
    public double posicao() {
        Sessao s = sessao;
        // Without a session this is the last tocar target or pause point, which fechar leaves
        // unchanged.
        return s == null ? pausadoEm : s.posicao();
    }

    public void fechar() {
        synchronized (trava) {
            // Invalida também uma abertura em andamento.
            pedido++;
            abrindo = false;
            if (sessao != null) { encerrarLonge(sessao); sessao = null; }
        }
    }

    /**
     * Copia as barras do bloco que está tocando agora, do grave ao agudo.
     *
     * @return o RMS do mesmo bloco (0..1), ou 0 se não houver sessão ou o
     *         bloco não estiver no anel
     */
    public float espectroAgora(float[] destino) {
        Sessao s = sessao;
        if (s == null) return 0;
        // For example, frame 600000 is block 585, which lands in slot 585 % 512 = 73.
        long bloco = s.linha.getLongFramePosition() / BLOCO; // bloco que a placa está tocando
        int indice = (int) (bloco % ANEL);
        synchronized (anel) {
            // A mismatch means the slot was cleared by tocar or still holds another block.
            if (blocoAnel[indice] != bloco) { // o anel não tem esse bloco
                return 0;
            }
            System.arraycopy(anel[indice], 0, destino, 0, BANDAS);
            return nivelAnel[indice];
        }
    }

    // ---------------------------------------------------------------------
    // A análise: a cada bloco sai o nível geral e 48 bandas entre 60 Hz e
    // 14 kHz, em escala logarítmica — cada barra é o PICO da sua faixa.
    // Roda no fio da leitura.
    // ---------------------------------------------------------------------

    private final Fft fft = new Fft(BLOCO);
    /**
     * Scratch arrays reused for every block; the transform overwrites them in place.
     */
    private final float[] re = new float[BLOCO], im = new float[BLOCO];

    /**
     * O RMS do bloco e as bandas, guardados no anel.
     */
    private void analisar(byte[] bytes, int frames, float[] amostra, long bloco) {
        // PCM intercalado → mono em −1..1, somando a energia para o RMS.
        double soma = 0;
        // Positions past the frames actually read are filled with zero, padding the last partial
        // block.
        for (int i = 0; i < BLOCO; i++) {
            float v = 0;
            if (i < frames) {
                for (int c = 0; c < canais; c++) {
                    int o = (i * canais + c) * 2;
                    // The low byte is masked and the high byte sign-extends through the shift; for
                    // example, bytes 0x00, 0x80 give -32768, which maps to -1.0.
                    v += (short) ((bytes[o] & 0xff) | (bytes[o + 1] << 8)) / 32768f;
                }
                v /= canais;
            }
            amostra[i] = v;
            soma += v * v;
        }
        // Scaled RMS capped at 1: an RMS of 0.25 gives 0.8, and any RMS above 0.3125 gives 1.
        float nivel = (float) Math.min(1, Math.sqrt(soma / BLOCO) * 3.2);

        for (int i = 0; i < BLOCO; i++) {
            // A Hann window is applied before the transform, which runs on the real part only.
            re[i] = amostra[i] * fft.janela[i];
            im[i] = 0;
        }
        fft.transformar(re, im);
        int indice = (int) (bloco % ANEL);
        // The same lock as espectroAgora, so a reader never sees a new tag paired with a
        // half-written row.
        synchronized (anel) {
            float[] linha = anel[indice];
            for (int b = 0; b < BANDAS; b++) {
                float pico = 0;
                for (int k = fft.faixaDe[b]; k <= fft.faixaAte[b]; k++) {
                    float p = re[k] * re[k] + im[k] * im[k];
                    if (p > pico) pico = p;
                }
                // Potência → dB, levada à faixa 0..1.
                double db = 10 * Math.log10(pico * 4.0 / ((BLOCO / 2.0) * (BLOCO / 2.0)) + 1e-12);
                // Maps -66 dB to 0 and -6 dB to 1, clamped at both ends; for example, -36 dB gives
                // 0.5.
                linha[b] = (float) Math.max(0, Math.min(1, (db + 66) / 60));
            }
            nivelAnel[indice] = nivel;
            // The tag is written last, inside the lock, marking the slot as holding this block.
            blocoAnel[indice] = bloco;
        }
    }

    /**
     * FFT iterativa de raio 2, com a tabela de cossenos pré-calculada, e as
     * faixas de bins de cada banda.
     */
    static final class Fft {
        final int n;
        final float[] janela, cos, sen;
        final int[] inverso;
        /** Primeiro e último bin de cada banda. */
        final int[] faixaDe = new int[BANDAS], faixaAte = new int[BANDAS];

        Fft(int n) {
            this.n = n;
            janela = new float[n];
            cos = new float[n / 2];
            sen = new float[n / 2];
            inverso = new int[n];
            int raio = Integer.numberOfTrailingZeros(n);
            for (int i = 0; i < n; i++) {
                // Janela de Hann.
                janela[i] = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * i / (n - 1)));
                // For n = 1024, raio is 10, so index 1 reverses to 512.
                inverso[i] = Integer.reverse(i) >>> (32 - raio);
            }
            for (int i = 0; i < n / 2; i++) {
                // Negative angles give the forward transform; only the first n/2 factors are
                // needed.
                cos[i] = (float) Math.cos(-2 * Math.PI * i / n);
                sen[i] = (float) Math.sin(-2 * Math.PI * i / n);
            }
            // Bandas logarítmicas entre 60 Hz e 14 kHz; cada uma começa depois da anterior.
            double minimo = 60.0;
            double maximo = 14000.0;
            // With n = 1024 this is about 43.07 Hz per bin; band edges are always computed from
            // 44100, whatever the playback rate.
            double larguraBin = 44100.0 / n;
            int anterior = 0;
            for (int b = 0; b < BANDAS; b++) {
                // Edges grow geometrically by (14000/60)^(1/48), about 1.12 per band; band 0
                // covers 60 to about 67.2 Hz.
                double de = minimo * Math.pow(maximo / minimo, b / (double) BANDAS);
                double ate = minimo * Math.pow(maximo / minimo, (b + 1) / (double) BANDAS);
                // Low bands are narrower than one bin, so each is pushed past the previous band's
                // last bin: band 0 takes bin 1 and band 1 takes bin 2, so no two bands share a
                // bin.
                int inicio = Math.max(anterior + (b == 0 ? 0 : 1), (int) Math.floor(de / larguraBin));
                int fim = Math.max(inicio, (int) Math.ceil(ate / larguraBin) - 1);
                // The clamp keeps bins within 1..n/2-1, excluding DC and the Nyquist bin.
                faixaDe[b] = Math.max(1, Math.min(inicio, n / 2 - 1));
                faixaAte[b] = Math.max(faixaDe[b], Math.min(fim, n / 2 - 1));
                anterior = faixaAte[b];
            }
        }

        /** Transforma no lugar: o resultado fica nos próprios vetores. */
        void transformar(float[] reais, float[] imaginarias) {
            for (int i = 0; i < n; i++) {
                int j = inverso[i];
                // Swapping only when j > i exchanges each pair once; swapping on both visits would
                // undo it.
                if (j > i) {
                    float t = reais[i]; reais[i] = reais[j]; reais[j] = t;
                    t = imaginarias[i]; imaginarias[i] = imaginarias[j]; imaginarias[j] = t;
                }
            }
            // Butterfly passes of size 2, 4, … n; k·passo picks the factor for angle −2πk/tamanho
            // from the n-point table.
            for (int tamanho = 2; tamanho <= n; tamanho <<= 1) {
                int meio = tamanho >> 1, passo = n / tamanho;
                for (int i = 0; i < n; i += tamanho) {
                    for (int k = 0; k < meio; k++) {
                        float wr = cos[k * passo], wi = sen[k * passo];
                        int p = i + k, q = p + meio;
                        float tr = reais[q] * wr - imaginarias[q] * wi;
                        float ti = reais[q] * wi + imaginarias[q] * wr;
                        // In place: q receives p − t and p receives p + t, so the step after each
                        // pass needs no extra buffer.
                        reais[q] = reais[p] - tr; imaginarias[q] = imaginarias[p] - ti;
                        reais[p] += tr; imaginarias[p] += ti;
                    }
                }
            }
        }
    }
}
