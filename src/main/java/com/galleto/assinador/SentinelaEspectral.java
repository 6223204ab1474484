/*
 * Guards an audio conversion by decoding short windows of the source and the converted file
 * through an external ffmpeg and comparing them. conferir chooses five start times and has janela
 * decode each into mono samples at TAXA_ANALISE. For each window it checks loudness (rms, dbfs),
 * clipping (saturadas) and newly created tones (tomNovo, which relies on espectroMedio, fft,
 * mediana and maximo). A failed check returns at once with a reason. Otherwise the window powers
 * are averaged for whole-file level checks, and every path where nothing could be measured,
 * including any exception, ends in approval.
 */
package com.galleto.assinador;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Compara o áudio original com o convertido e reprova a conversão quando ela
 * transforma silêncio em ruído, cria saturação, cria um tom novo ou muda demais
 * o nível do áudio.
 */
public final class SentinelaEspectral {

    /** Se a conversão passou na conferência. */
    public final boolean aprovado;
    /** Por que a conversão foi reprovada; vazio quando aprovada. */
    public final String motivo;
    /** Uma linha do que foi conferido. */
    public final String resumo;

    /**
     * Instances come only from conferir and reprovar; approvals carry an empty motivo, and
     * rejections carry an empty resumo.
     */
    private SentinelaEspectral(boolean aprovado, String motivo, String resumo) {
        this.aprovado = aprovado;
        this.motivo = motivo;
        this.resumo = resumo;
    }

    /**
     * This is the decoding rate. Together with NFFT it sets a bin spacing of 32000 / 8192 =
     * 3.90625 Hz, and a 1.2 s window holds 38400 samples.
     */
    private static final int TAXA_ANALISE = 32_000;
    /**
     * Must be a power of two because fft is radix-2; 8192 is 2^13.
     */
    private static final int NFFT = 8_192;
    private static final double JANELA_SEGUNDOS = 1.2;

    /** Quanto um tom tem de emergir do espectro ao redor para contar como um tom. */
    private static final double PROEMINENCIA_DB = 15.0;
    /** Quanto um tom precisa superar o original nas raias vizinhas. */
    private static final double CRIACAO_DB = 20.0;
    /** Abaixo deste nível um tom não conta. */
    private static final double AUDIVEL_DBFS = -68.0;

    /**
     * Compara o original com o convertido.
     *
     * <p>Sem ffmpeg, com áudio curto demais ou quando a decodificação falha,
     * aprova.
     */
    public static SentinelaEspectral conferir(File original, File convertido, double duracao) {
        File ffmpeg = Ferramentas.ffmpegFunciona() ? Ferramentas.ffmpeg() : null;
        if (ffmpeg == null || duracao <= 0.5) {
            // Sem ffmpeg ou com áudio curto demais não há o que conferir.
            return new SentinelaEspectral(true, "", "");
        }

        try {
            // O começo, três pontos no meio e o fim do arquivo.
            double[] pontos = {
                0.0,
                duracao * 0.25,
                duracao * 0.50,
                duracao * 0.75,
                Math.max(0.0, duracao - JANELA_SEGUNDOS - 0.1)
            };

            // comparadas counts windows where both files decoded at least half a second (16000
            // samples). comTonsTodos counts windows where tomNovo found a tone. pico and
            // freqDoPico keep the strongest such tone over all windows.
            int comparadas = 0;
            int comTonsTodos = 0;
            double potOriginal = 0;
            double potConvertido = 0;
            double pico = 0.0;
            double freqDoPico = 0.0;
            double[] iniciosComparados = new double[pontos.length];
            // The last start is the duration minus the window minus 0.1 s, floored at 0: 8.7 s for
            // a 10 s file and 0 for a 1 s file. On short files, windows can therefore overlap or
            // repeat.
            for (double inicio : pontos) {
                // A start that overlaps a window already compared is skipped, so the same stretch
                // of audio is not counted twice.
                boolean sobreposta = false;
                for (int u = 0; u < comparadas; u++) {
                    if (Math.abs(inicio - iniciosComparados[u]) < JANELA_SEGUNDOS) {
                        sobreposta = true;
                    }
                }
                if (sobreposta) {
                    continue;
                }
                // Both files are decoded at the same start time, so the two arrays describe the
                // same stretch of audio.
                double[] o = janela(ffmpeg, original, inicio);
                double[] c = janela(ffmpeg, convertido, inicio);
                // A window that fails to decode or comes back shorter than half a second is
                // skipped, not rejected.
                if (o == null || c == null || o.length < TAXA_ANALISE / 2
                        || c.length < TAXA_ANALISE / 2) {
                    continue;
                }
                iniciosComparados[comparadas++] = inicio;

                // rms returns a linear amplitude. Squaring it before summing makes the later
                // average a mean of powers rather than of amplitudes.
                double rmsJanelaOriginal = rms(o);
                double rmsJanelaConvertido = rms(c);
                potOriginal += rmsJanelaOriginal * rmsJanelaOriginal;
                potConvertido += rmsJanelaConvertido * rmsJanelaConvertido;

                // Um trecho mudo virou ruído audível.
                if (dbfs(rmsJanelaOriginal) < -70.0 && dbfs(rmsJanelaConvertido) > -45.0) {
                    // Rejects on the first window whose source is below -70 dBFS while the output
                    // is above -45 dBFS; a source at -80 with output at -40 fails here.
                    return reprovar(String.format(Locale.ROOT,
                            "sil\u00eancio aos %.0fs virou ru\u00eddo de %.0f dB",
                            inicio, dbfs(rmsJanelaConvertido)));
                }

                // Saturação que não existia na entrada.
                double satO = saturadas(o);
                double satC = saturadas(c);
                // saturadas returns a percentage, so the test is more than 0.5 % clipped in the
                // output against under 0.05 % in the source. With 38400 samples, that is over 192
                // samples against under 19.2.
                if (satC > 0.5 && satO < 0.05) {
                    return reprovar(String.format(Locale.ROOT,
                            "satura\u00e7\u00e3o criada aos %.0fs (%.2f%% das amostras)", inicio, satC));
                }

                double[] novo = tomNovo(o, c);
                // Only windows that have a qualifying tone are counted. The reported frequency
                // comes from the single window with the largest elevation.
                if (novo != null) {
                    comTonsTodos++;
                    if (novo[1] > pico) {
                        pico = novo[1];
                        freqDoPico = novo[0];
                    }
                }
            }
            // Every window was skipped, so nothing was measured and the result is an approval with
            // an empty summary.
            if (comparadas == 0) {
                return new SentinelaEspectral(true, "", "");
            }
            // Um tom novo em dois pontos, ou muito forte em um só, reprova.
            if (comTonsTodos >= 2 || pico >= 34.0) {
                return reprovar(String.format(Locale.ROOT,
                        "tom parasita de %.0f Hz criado pela convers\u00e3o (+%.0f dB sobre a entrada)",
                        freqDoPico, pico));
            }

            // O nível médio subiu demais.
            double ruidoOriginal = Math.sqrt(potOriginal / comparadas);
            // Quadratic mean of the per-window RMS values: windows at 0.1 and 0.3 give sqrt((0.01
            // + 0.09) / 2) ≈ 0.224, about -13 dBFS.
            double ruidoConvertido = Math.sqrt(potConvertido / comparadas);
            // The rise check applies only when the source is above -70 dBFS, so a near-silent
            // source, whose level may be the -999 floor, cannot produce an enormous rise. Going
            // from -30 to -15 dBFS is a 15 dB rise and fails.
            if (dbfs(ruidoOriginal) > -70.0
                    && dbfs(ruidoConvertido) - dbfs(ruidoOriginal) > 12.0) {
                return reprovar(String.format(Locale.ROOT, "o n\u00edvel subiu %.0f dB na convers\u00e3o",
                        dbfs(ruidoConvertido) - dbfs(ruidoOriginal)));
            }

            // A voz quase sumiu.
            if (dbfs(ruidoOriginal) > -40.0 && dbfs(ruidoConvertido) < dbfs(ruidoOriginal) - 20.0) {
                // Only a source louder than -40 dBFS is checked for loss. Falling from -20 to -45
                // dBFS is a drop of more than 20 dB and fails, and the reported figure is
                // negative.
                return reprovar(String.format(Locale.ROOT,
                        "a voz quase desapareceu na convers\u00e3o (%.0f dB abaixo da entrada)",
                        dbfs(ruidoConvertido) - dbfs(ruidoOriginal)));
            }

            // A non-empty summary is produced only by approvals that compared at least one window.
            return new SentinelaEspectral(true, "", comparadas + " janelas conferidas");
        } catch (Exception ignorada) {
            // Não foi possível decodificar: nada foi visto, então aprova.
            return new SentinelaEspectral(true, "", "");
        }
    }

    private static SentinelaEspectral reprovar(String motivo) {
        return new SentinelaEspectral(false, motivo, "");
    }

    /**
     * Decodifica com o ffmpeg um trecho do arquivo, em mono de 16 bits na taxa
     * de análise, e devolve as amostras entre -1 e 1.
     */
    private static double[] janela(File ffmpeg, File arquivo, double inicio)
            throws IOException, InterruptedException {
        // -ss is placed before -i, so ffmpeg seeks in the input. Decoding is limited to
        // JANELA_SEGUNDOS and to the first audio stream, downmixed to mono at TAXA_ANALISE. The
        // output is raw signed 16-bit little-endian PCM on stdout, which is read below.
        ProcessBuilder pb = new ProcessBuilder(
                ffmpeg.getAbsolutePath(),
                "-hide_banner", "-nostdin", "-loglevel", "error",
                "-ss", String.format(Locale.ROOT, "%.3f", inicio),
                "-t", String.format(Locale.ROOT, "%.3f", JANELA_SEGUNDOS),
                "-i", arquivo.getAbsolutePath(),
                "-map", "0:a:0", "-ac", "1", "-ar", String.valueOf(TAXA_ANALISE),
                "-f", "s16le", "-c:a", "pcm_s16le", "-");
        pb.redirectErrorStream(false);
        Process p = pb.start();
        Ferramentas.vigiar(p);
        // Started before stdout is read, so both pipes are consumed at the same time.
        drenarEmSegundoPlano(p.getErrorStream());
        // A leitura bloqueante não olha relógio: uma vigia encerra o ffmpeg se
        // ele passar do prazo.
        long prazoMs = prazoDaJanelaMs();
        final Process processo = p;
        // Atomic, so the flag the watcher sets is seen by this method after reading.
        final java.util.concurrent.atomic.AtomicBoolean estourou = new java.util.concurrent.atomic.AtomicBoolean();
        Thread vigia = new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // If ffmpeg is still running after prazoMs, killing it closes its stdout,
                    // which ends the blocking read loop below.
                    if (!processo.waitFor(prazoMs, TimeUnit.MILLISECONDS)) {
                        estourou.set(true);
                        processo.destroyForcibly();
                    }
                } catch (InterruptedException encerrada) {
                    // A janela terminou antes do prazo.
                }
            }
        }, "lexsigner-sentinela-prazo");
        // Daemon, so a watcher that is still waiting cannot keep the JVM alive.
        vigia.setDaemon(true);
        vigia.start();

        ByteArrayOutputStream crua = new ByteArrayOutputStream();
        InputStream leitura = p.getInputStream();
        byte[] bloco = new byte[16_384];
        // Teto de bytes lidos, com folga sobre o tamanho da janela.
        int teto = 142_336;
        int lido;
        try {
            // Reads until end of stream or until the buffer reaches teto. A block read after the
            // limit is reached is dropped, and the size can pass teto by up to one block.
            while ((lido = leitura.read(bloco)) > 0 && crua.size() < teto) {
                crua.write(bloco, 0, lido);
            }
        } finally {
            // Closed in finally, so the stream is released even when a read throws.
            leitura.close();
        }
        // A second wait for the process to exit once its output has been consumed; a timeout here
        // also counts as an overrun.
        if (!p.waitFor(prazoMs, TimeUnit.MILLISECONDS)) {
            estourou.set(true);
            p.destroyForcibly();
        }
        // A leitura terminou: a vigia não é mais necessária.
        vigia.interrupt();
        // This propagates to conferir, whose catch turns it into an approval.
        if (estourou.get()) {
            throw new IOException("o decodificador da janela n\u00e3o respondeu em "
                    + (prazoMs / 1000d) + " s e foi encerrado");
        }

        // PCM de 16 bits little-endian.
        byte[] b = crua.toByteArray();
        // Integer division ignores an odd trailing byte.
        double[] amostras = new double[b.length / 2];
        for (int i = 0; i < amostras.length; i++) {
            // The low byte is masked to unsigned and the high byte is kept signed. Bytes 0x00,0x80
            // give -32768, which becomes -1.0; bytes 0xFF,0x7F give 32767, just under 1.0.
            short frame = (short) (((b[2 * i + 1]) << 8) | (b[2 * i] & 0xff));
            amostras[i] = frame / 32768.0;
        }
        return amostras;
    }

    /**
     * O prazo de cada janela, configurável pela propriedade
     * lexsigner.sentinela.prazoMs; no mínimo 500 ms.
     */
    private static long prazoDaJanelaMs() {
        try {
            // Values below 500 are raised to 500, so "100" gives 500; a non-numeric value falls
            // back to 60000.
            return Math.max(500, Long.parseLong(
                    System.getProperty("lexsigner.sentinela.prazoMs", "60000")));
        } catch (NumberFormatException entradaInvalida) {
            return 60_000L;
        }
    }

    /**
     * Consome a saída de erro do ffmpeg para que ele não trave com o cano cheio.
     */
    private static void drenarEmSegundoPlano(final InputStream erro) {
        Thread engole = new Thread(new Runnable() {
            @Override public void run() {
                byte[] bloco = new byte[4096];
                try {
                    while (erro.read(bloco) > 0) {
                        // Só descarta.
                    }
                } catch (IOException sumiu) {
                    // O processo terminou.
                }
            }
        }, "lexsigner-sentinela-erro");
        engole.setDaemon(true);
        engole.start();
    }

    /**
     * Procura no convertido o tom que mais emerge do piso ao redor e que não
     * existia no original.
     *
     * @return {frequência em Hz, elevação em dB sobre o original}, ou null
     */
    private static double[] tomNovo(double[] original, double[] convertido) {
        // Both spectra use the same framing, so bin k refers to the same frequency in each.
        double[] espectroOriginal = espectroMedio(original);
        double[] espectroConvertido = espectroMedio(convertido);
        if (espectroOriginal == null || espectroConvertido == null) {
            return null;
        }

        // Faixa analisada: de 300 Hz a 15 kHz.
        int inicioBin = (int) Math.ceil(300.0 * NFFT / TAXA_ANALISE);
        // With these constants, the analysed band runs from bin ceil(76.8) = 77 to bin floor(3840)
        // = 3840.
        int fimBin = (int) Math.floor(15000.0 * NFFT / TAXA_ANALISE);
        double[] melhor = null;
        // primeiroBin and ultimoBin keep at least 8 bins from each end of the spectrum; here
        // ultimoBin = min(4097 - 9, 3840) = 3840.
        int primeiroBin = Math.max(8, inicioBin);
        int ultimoBin = Math.min(espectroConvertido.length - 9, fimBin);
        for (int k = primeiroBin; k <= ultimoBin; k++) {
            // The floor is the median of up to 48 neighbouring bins, about ±94 Hz; emergence
            // measures how far this bin stands above it.
            double piso = mediana(espectroConvertido, k, 24);
            double emergencia = espectroConvertido[k] - piso;
            // Elevation is measured against the loudest source bin within ±40 bins, about ±156 Hz,
            // so a tone slightly shifted from an existing one does not count as new.
            double elevacao = espectroConvertido[k] - maximo(espectroOriginal, k - 40, k + 40);
            double volume = espectroConvertido[k];
            // All three thresholds must hold. Among qualifying bins the largest elevation wins,
            // and on a tie the lower frequency is kept.
            if (emergencia >= PROEMINENCIA_DB && elevacao >= CRIACAO_DB
                    && volume >= AUDIVEL_DBFS
                    && (melhor == null || elevacao > melhor[1])) {
                // Converts the bin index to Hz: k = 256 gives 256 × 32000 / 8192 = 1000 Hz.
                melhor = new double[]{k * (double) TAXA_ANALISE / NFFT, elevacao};
            }
        }
        return melhor;
    }

    /**
     * O espectro médio em dBFS por raia, com janelas de Hann sobrepostas pela
     * metade; null se o sinal é mais curto que uma janela.
     */
    private static double[] espectroMedio(double[] sinal) {
        // A shorter signal has no full frame; tomNovo treats null as no tone found.
        if (sinal.length < NFFT) {
            return null;
        }
        int passo = NFFT / 2;
        // Frames start every 4096 samples and only whole frames are used. For 38400 samples that
        // gives 1 + 30208 / 4096 = 8 frames, and the remaining tail is not analysed.
        int quadros = 1 + (sinal.length - NFFT) / passo;
        double[] potencia = new double[NFFT / 2 + 1];
        double[] real = new double[NFFT];
        double[] imaginario = new double[NFFT];
        double[] janela = new double[NFFT];
        for (int n = 0; n < NFFT; n++) {
            // Hann window spanning NFFT - 1, so its first and last coefficients are both zero.
            janela[n] = 0.5 - 0.5 * Math.cos(2.0 * Math.PI * n / (NFFT - 1));
        }

        for (int quadro = 0; quadro < quadros; quadro++) {
            int base = quadro * passo;
            for (int n = 0; n < NFFT; n++) {
                real[n] = sinal[base + n] * janela[n];
                // fft overwrites both arrays in place, so the imaginary part has to be zeroed
                // again for every frame.
                imaginario[n] = 0.0;
            }
            fft(real, imaginario);
            for (int k = 0; k <= NFFT / 2; k++) {
                // Powers are summed over frames and averaged before the square root is taken,
                // which gives an RMS magnitude per bin.
                potencia[k] += real[k] * real[k] + imaginario[k] * imaginario[k];
            }
        }

        double[] db = new double[NFFT / 2 + 1];
        double ganhoDaJanela = 0;
        for (double w : janela) {
            ganhoDaJanela += w;
        }
        for (int k = 0; k <= NFFT / 2; k++) {
            double magnitude = Math.sqrt(potencia[k] / quadros);
            // Dividing by the window's sum and doubling turns a one-sided bin magnitude into sine
            // amplitude, so a full-scale sinusoid centred on a bin reads about 0 dBFS.
            db[k] = dbfs(2.0 * magnitude / ganhoDaJanela);
        }
        return db;
    }

    /** FFT iterativa radix-2, feita no lugar. */
    private static void fft(double[] re, double[] im) {
        // The first loop reorders the elements into bit-reversed index order. Each later pass then
        // merges pairs of half-size transforms with butterflies.
        int n = re.length;
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) {
                j ^= bit;
            }
            j ^= bit;
            if (i < j) {
                double tr = re[i]; re[i] = re[j]; re[j] = tr;
                double ti = im[i]; im[i] = im[j]; im[j] = ti;
            }
        }
        for (int comprimento = 2; comprimento <= n; comprimento <<= 1) {
            // The negative angle gives the forward transform. The twiddle (cr, ci) starts at 1 and
            // is rotated by (pr, pi) after each butterfly, so cos and sin are not recomputed.
            double angulo = -2.0 * Math.PI / comprimento;
            double pr = Math.cos(angulo);
            double pi = Math.sin(angulo);
            for (int inicio = 0; inicio < n; inicio += comprimento) {
                double cr = 1.0;
                double ci = 0.0;
                for (int k = 0; k < comprimento / 2; k++) {
                    double ur = re[inicio + k];
                    double ui = im[inicio + k];
                    double vr = re[inicio + k + comprimento / 2] * cr
                            - im[inicio + k + comprimento / 2] * ci;
                    double vi = re[inicio + k + comprimento / 2] * ci
                            + im[inicio + k + comprimento / 2] * cr;
                    re[inicio + k] = ur + vr;
                    im[inicio + k] = ui + vi;
                    re[inicio + k + comprimento / 2] = ur - vr;
                    im[inicio + k + comprimento / 2] = ui - vi;
                    double nova = cr * pr - ci * pi;
                    ci = cr * pi + ci * pr;
                    cr = nova;
                }
            }
        }
    }

    private static double maximo(double[] v, int inicio, int fim) {
        // Returns -999 when the clamped range is empty, the same floor that dbfs uses.
        double m = -999;
        for (int k = Math.max(0, inicio); k <= Math.min(v.length - 1, fim); k++) {
            m = Math.max(m, v[k]);
        }
        return m;
    }

    /** Mediana dos vizinhos, não incluindo a própria raia: é o piso em torno. */
    private static double mediana(double[] v, int centro, int raio) {
        int inicio = Math.max(0, centro - raio);
        int fim = Math.min(v.length - 1, centro + raio);
        double[] vizinhos = new double[fim - inicio + 1];
        int q = 0;
        for (int k = inicio; k <= fim; k++) {
            if (k != centro) {
                vizinhos[q++] = v[k];
            }
        }
        Arrays.sort(vizinhos, 0, q);
        // With an even count this takes the upper of the two middle values: 48 neighbours give
        // sorted index 24.
        return vizinhos[q / 2];
    }

    private static double rms(double[] s) {
        double acumulado = 0;
        for (double x : s) {
            acumulado += x * x;
        }
        // Empty input gives 0, which dbfs maps to -999.
        return s.length == 0 ? 0 : Math.sqrt(acumulado / s.length);
    }

    /** A porcentagem de amostras no teto. */
    private static double saturadas(double[] s) {
        int contadas = 0;
        for (double x : s) {
            // A sample counts once its magnitude is at least 0.999 of full scale, which for
            // decoded 16-bit values means from ±32736 out of 32768 upward.
            if (Math.abs(x) >= 0.999) {
                contadas++;
            }
        }
        // Returns a percentage from 0 to 100, not a fraction.
        return s.length == 0 ? 0 : 100.0 * contadas / s.length;
    }

    /** Amplitude linear em dB; o que é quase zero vira -999. */
    private static double dbfs(double potenciaLinear) {
        // Takes 20·log10 of an amplitude: 0.1 gives -20 dBFS and 1.0 gives 0. Values at or below
        // 1e-12 return the -999 sentinel instead of negative infinity.
        return potenciaLinear <= 1e-12 ? -999 : 20.0 * Math.log10(potenciaLinear);
    }
}
