package com.galleto.assinador;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;

import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

/**
 * Conversão de PCM de 16 bits (WAV ou fluxo) para MP3.
 *
 * <p>Usa o LAME Java puro (pacotes {@code mp3} e {@code mpg}), pela API alto
 * nível de codificação: {@code lame_init}, {@code lame_init_params},
 * {@code lame_encode_buffer} e {@code lame_encode_flush}. O MP3 sai sem tag
 * ID3 e sem quadro VBR.
 */
public final class CodificadorMp3 {

    /** Progresso da codificação: fração concluída de 0,0 a 1,0. */
    public interface Progresso { void em(double fracao); }

    /** O que a codificação produziu. */
    public static final class Resultado {
        public final long bytes;
        public final long amostrasLidas;
        public final int canais;
        public final int taxa;

        Resultado(long bytes, long amostrasLidas, int canais, int taxa) {
            this.bytes = bytes;
            this.amostrasLidas = amostrasLidas;
            this.canais = canais;
            this.taxa = taxa;
        }

        public double duracaoSegundos() {
            return taxa > 0 ? (double) amostrasLidas / taxa : 0.0;
        }
    }

    /**
     * BLOCO counts frames, not bytes. The input buffer is BLOCO times the frame size, and each
     * channel array holds BLOCO samples, so one pass never yields more frames than the arrays can
     * take.
     */
    private static final int BLOCO = 4096;

    /**
     * Quando não é nulo, o fluxo de entrada passa a devolver POUCOS bytes por
     * leitura (tamanhos sorteados com semente fixa). O acumulador de sobras
     * absorve as leituras curtas, então o resultado é o mesmo byte a byte.
     * Por padrão fica desligado.
     */
    public static InputStream envolvedor = null;

    private static InputStream envolver(InputStream entrada) {
        if (envolvedor == null) {
            return entrada;
        }
        return new FilterInputStream(entrada) {
            private final Random sorteio = new Random(7);

            @Override
            public int read(byte[] buf, int off, int len) throws IOException {
                // Each read asks for at least 2 bytes and fewer than len, unless len itself is 2
                // or less. The fixed seed 7 makes the same split repeat on every run.
                int quanto = Math.max(2, sorteio.nextInt(Math.max(2, len)));
                int r = super.read(buf, off, Math.min(len, quanto));
                return r == 0 && len > 0 ? super.read(buf, off, len) : r;
            }
        };
    }

    private CodificadorMp3() {
    }

    /**
     * Converte {@code arquivoDeEntrada} (WAV) em {@code arquivoDeSaida} (MP3).
     *
     * @throws IOException se o WAV não casar com o perfil ou o codificador falhar
     */
    public static Resultado converter(File arquivoDeEntrada, File arquivoDeSaida, PerfilMp3 perfil)
            throws IOException {
        AudioInputStream wav = abrir(arquivoDeEntrada);
        try {
            AudioFormat formato = wav.getFormat();
            if (formato.getSampleSizeInBits() != 16) {
                throw new IOException("o áudio intermediário não está em 16 bits");
            }
            if (formato.getEncoding() != AudioFormat.Encoding.PCM_SIGNED) {
                throw new IOException("o áudio intermediário não é PCM com sinal");
            }
            int canais = formato.getChannels();
            if (canais != perfil.canais) {
                throw new IOException("o áudio intermediário tem " + canais
                        + " canal(is) e o perfil pede " + perfil.canais);
            }
            // AudioFormat gives the rate as a float, so it is rounded before comparing it with the
            // profile's integer rate, e.g. 44100.0 becomes 44100.
            int taxa = Math.round(formato.getSampleRate());
            if (taxa != perfil.taxa) {
                throw new IOException("o áudio intermediário está em " + taxa
                        + " Hz e o perfil pede " + perfil.taxa + " Hz");
            }
            OutputStream saida = new FileOutputStream(arquivoDeSaida);
            try {
                // With totalBytes 0 and a null callback, this path never reports progress.
                long amostras = codificar(envolver(wav), formato.isBigEndian(),
                        perfil, saida, 0, null);
                saida.flush();
                // The byte count is the file length after all encoded frames and the flush tail
                // are written.
                return new Resultado(arquivoDeSaida.length(), amostras, canais, taxa);
            } finally {
                saida.close();
            }
        } finally {
            try { wav.close(); } catch (IOException ignorada) { }
        }
    }

    /**
     * Converte um fluxo de PCM little-endian (não um arquivo) em MP3, gravado em
     * {@code arquivoDeSaida}.
     *
     * <p>Este caminho confia no perfil em vez de conferir formato, taxa e canais.
     *
     * @param totalBytes total de bytes de PCM que o fluxo entregará, ou
     *        {@code 0} se for desconhecido. Serve só para o progresso.
     * @throws IOException se o codificador falhar
     */
    public static Resultado converterDeCano(InputStream pcm, File arquivoDeSaida,
            PerfilMp3 perfil, long totalBytes, Progresso progresso) throws IOException {
        OutputStream saida = new FileOutputStream(arquivoDeSaida);
        try {
            // This path always decodes samples as little-endian.
            long amostras = codificar(envolver(pcm), false, perfil, saida, totalBytes, progresso);
            saida.flush();
            return new Resultado(arquivoDeSaida.length(), amostras, perfil.canais, perfil.taxa);
        } finally {
            saida.close();
        }
    }

    private static AudioInputStream abrir(File arquivo) throws IOException {
        try {
            return AudioSystem.getAudioInputStream(arquivo);
        } catch (UnsupportedAudioFileException e) {
            throw new IOException("o áudio intermediário não é um WAV legível", e);
        }
    }

    /**
     * Lê PCM de {@code wav} e deixa o MP3 em {@code saida}.
     *
     * @return o número de quadros (amostras por canal) codificados
     */
    private static long codificar(InputStream wav, boolean bigEndian, PerfilMp3 perfil,
                                  OutputStream saida, long totalBytes, Progresso progresso)
            throws IOException {
        // Each call builds its own module graph, so no encoder state is shared between
        // conversions.
        Montagem m = montar();
        Lame lame = m.lame;
        LameGlobalFlags gf = lame.lame_init();
        gf.num_channels = perfil.canais;
        gf.in_samplerate = perfil.taxa;
        gf.out_samplerate = perfil.taxa;
        gf.brate = perfil.kbps;
        gf.quality = 2;
        // A one-channel profile must use MONO mode. Every other channel count is encoded as joint
        // stereo.
        gf.mode = perfil.canais == 1 ? MPEGMode.MONO : MPEGMode.JOINT_STEREO;
        // The two flags below are set after id3tag_init, so they are the values lame_init_params
        // sees.
        m.id3.id3tag_init(gf);
        // Sem tag ID3 automática e sem quadro VBR no arquivo.
        gf.write_id3tag_automatic = false;
        gf.bWriteVbrTag = false;

        // A negative return means LAME rejected this combination of rate, channels and bitrate.
        // Nothing has been encoded yet.
        if (lame.lame_init_params(gf) < 0) {
            throw new IOException("o codificador recusou estes parâmetros de áudio");
        }

        // Two bytes per 16-bit sample per channel: a stereo frame is 4 bytes and a mono frame 2.
        int quadroBytes = perfil.canais * 2;
        byte[] entrada = new byte[BLOCO * quadroBytes];
        int[] esquerda = new int[BLOCO];
        int[] direita = new int[BLOCO];
        // Worst-case MP3 output for one call is 1.25 × samples + 7200 bytes. For 4096 frames that
        // is 5120 + 7200 = 12320. The flush reuses this buffer.
        byte[] mp3 = new byte[BLOCO * 5 / 4 + 7200];

        long amostras = 0;
        try {
            int sobra = 0;
            while (true) {
                // New bytes land after the partial frame carried over from the previous pass.
                int lidos = lerCheio(wav, entrada, sobra, quadroBytes);
                // Zero means the stream ended. Any partial frame still in sobra at that point is
                // not encoded.
                if (lidos == 0) {
                    break;
                }
                int total = sobra + lidos;
                // Stereo example: sobra 1 and lidos 4097 make 4098 bytes, giving 1024 frames with
                // 2 bytes left over.
                int quadros = total / quadroBytes;
                sobra = total - quadros * quadroBytes;

                for (int q = 0; q < quadros; q++) {
                    int base = q * quadroBytes;
                    // lame_encode_buffer_int takes 32-bit samples, so each 16-bit one is shifted up.
                    esquerda[q] = amostra(entrada, base, bigEndian) << 16;
                    // For mono, the right buffer gets a copy of the left, so both arrays always
                    // hold quadros valid samples.
                    direita[q] = perfil.canais == 1
                            ? esquerda[q]
                            : amostra(entrada, base + 2, bigEndian) << 16;
                }
                if (quadros > 0) {
                    int bytesMp3 = lame.lame_encode_buffer_int(gf, esquerda, direita, quadros, mp3, 0, mp3.length);
                    if (bytesMp3 < 0) {
                        throw new IOException("falha ao codificar o áudio (código " + bytesMp3 + ")");
                    }
                    saida.write(mp3, 0, bytesMp3);
                    amostras += quadros;
                    // The fraction is bytes consumed over totalBytes. For stereo, 100000 frames of
                    // a 1000000-byte stream give 0.4.
                    if (progresso != null && totalBytes > 0) {
                        // Até 0,99: o flush ainda falta.
                        progresso.em(Math.min(0.99, (double) amostras * quadroBytes / totalBytes));
                    }
                }
                if (sobra > 0) {
                    // The partial frame moves to the front of the buffer, so the next read
                    // completes it.
                    System.arraycopy(entrada, quadros * quadroBytes, entrada, 0, sobra);
                }
            }

            // The flush emits frames LAME still holds. It must follow the last encode_buffer and
            // precede lame_close.
            int fim = lame.lame_encode_flush(gf, mp3, 0, mp3.length);
            if (fim < 0) {
                throw new IOException("falha ao fechar o áudio (código " + fim + ")");
            }
            if (fim > 0) {
                saida.write(mp3, 0, fim);
            }
            return amostras;
        } finally {
            // The encoder is closed even when a write or encode step throws.
            lame.lame_close(gf);
        }
    }

    /** PCM signed 16-bit na ordem de bytes indicada. */
    public static short amostra(byte[] b, int i, boolean bigEndian) {
        if (bigEndian) {
            // The low byte is masked with 0xff to stop its sign from spilling into the high bits.
            // Only the high byte carries the sign. Bytes 0xFF, 0x7F little-endian give 32767, and
            // 0xFF, 0xFF give -1.
            return (short) ((b[i] << 8) | (b[i + 1] & 0xff));
        }
        return (short) ((b[i + 1] << 8) | (b[i] & 0xff));
    }

    /**
     * Lê até preencher o buffer a partir de {@code inicio}, arredondando a
     * quantidade pedida para um número inteiro de quadros. Devolve quantos
     * bytes entraram; zero só no fim do fluxo.
     */
    private static int lerCheio(InputStream in, byte[] buf, int inicio, int quadroBytes)
            throws IOException {
        int lidos = 0;
        while (inicio + lidos < buf.length) {
            int pedido = buf.length - inicio - lidos;
            // The request is cut to whole frames. With a 16384-byte stereo buffer and 1 carried
            // byte, 16383 becomes 16380.
            pedido -= pedido % quadroBytes;
            if (pedido <= 0) {
                break;
            }
            int r = in.read(buf, inicio + lidos, pedido);
            // Both -1 and 0 stop filling. A 0 can only come at end of stream here, because pedido
            // is always positive.
            if (r <= 0) {
                break;
            }
            lidos += r;
        }
        return lidos;
    }

    /** Instâncias do codificador já atadas entre si. */
    private static final class Montagem {
        final Lame lame;
        final ID3Tag id3;
        Montagem(Lame lame, ID3Tag id3) {
            this.lame = lame;
            this.id3 = id3;
        }
    }

    /**
     * Every cross-reference between modules is set here, before codificar calls lame_init. qupvt
     * needs lame.enc.psy, so lame must exist first.
     */
    private static Montagem montar() {
        Lame lame = new Lame();
        GainAnalysis ga = new GainAnalysis();
        BitStream bs = new BitStream();
        Presets p = new Presets();
        QuantizePVT qupvt = new QuantizePVT();
        Quantize q = new Quantize();
        VBRTag vbr = new VBRTag();
        Version ver = new Version();
        ID3Tag id3 = new ID3Tag();
        Reservoir rv = new Reservoir();
        Takehiro tk = new Takehiro();
        MPGLib mpg = new MPGLib();
        Interface intf = new Interface();
        Common common = new Common();

        lame.setModules(ga, bs, p, qupvt, q, vbr, ver, id3, mpg);
        bs.setModules(ga, mpg, ver, vbr);
        id3.setModules(bs, ver);
        p.setModules(lame);
        q.setModules(bs, rv, qupvt, tk);
        qupvt.setModules(tk, rv, lame.enc.psy);
        rv.setModules(bs);
        tk.setModules(qupvt);
        vbr.setModules(lame, bs, ver);
        mpg.setModules(intf, common);
        intf.setModules(vbr, common);
        return new Montagem(lame, id3);
    }
}
