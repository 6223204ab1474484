package com.galleto.assinador;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Lê a anatomia de um WAV e valida se é PCM de 16 bits.
 *
 * <p>Só lê, não decodifica amostra por amostra: parseia os chunks, tira os
 * fatos do {@code fmt }, e entrega o tamanho e a duração daí. Aceita o
 * {@code WAVE_FORMAT_EXTENSIBLE} e pula chunks desconhecidos.
 */
public final class LeitorWav {

    /**
     * False means every numeric field is 0 and motivo says why.
     */
    public final boolean valido;
    /** Por que não é válido, quando não é. Vazio quando é válido. */
    public final String motivo;

    public final int canais;
    /** Taxa de amostragem. */
    public final int taxa;
    public final int bits;
    /** Tinha o {@code WAVE_FORMAT_EXTENSIBLE}. */
    public final boolean extensivel;

    /** Onde começa o PCM DENTRO do arquivo (depois de todos os chunks ignorados). */
    final long inicioDosDados;
    /** Tamanho real do PCM, cortado no fim do arquivo se o {@code data} mentiu. */
    public final long bytesDeDados;

    /**
     * Private: instances come only from de(), which only builds a valid one after all checks pass.
     */
    private LeitorWav(boolean valido, String motivo, int canais, int taxa, int bits,
            boolean extensivel, long inicioDosDados, long bytesDeDados) {
        this.valido = valido;
        this.motivo = motivo;
        this.canais = canais;
        this.taxa = taxa;
        this.bits = bits;
        this.extensivel = extensivel;
        this.inicioDosDados = inicioDosDados;
        this.bytesDeDados = bytesDeDados;
    }

    /**
     * Invalid result: all numbers zero, so quadros() and duracao() return 0.
     */
    private static LeitorWav ruim(String motivo) {
        return new LeitorWav(false, motivo, 0, 0, 0, false, 0, 0);
    }

    /** Quadros (uma amostra por canal) do PCM. */
    public long quadros() {
        // Bytes per frame, e.g. 2 channels × 16 bits = 4. Then 176400 bytes give 44100 frames,
        // which is 1.0 s at 44100 Hz.
        int banco = canais * (bits / 8);
        return banco > 0 ? bytesDeDados / banco : 0;
    }

    public double duracao() {
        return taxa > 0 ? (double) quadros() / taxa : 0;
    }

    /**
     * Abre um stream que entrega SÓ o PCM do WAV — sem o cabeçalho, sem os
     * chunks vizinhos, e <b>cortado no fim do {@code data}</b> mesmo que o
     * arquivo traga byte sobrando.
     */
    public InputStream abrirPcm(File arquivo) throws IOException {
        // Reopens the file by name, so it must still hold the same content that de() parsed.
        final FileInputStream in = new FileInputStream(arquivo);
        long pulado = 0;
        // skip may skip fewer bytes than asked, so it loops. A return of 0 or less means the file
        // ended before the data offset. The stream is closed there because the caller never
        // receives it.
        while (pulado < inicioDosDados) {
            long n = in.skip(inicioDosDados - pulado);
            if (n <= 0) {
                in.close();
                throw new IOException("não foi possível chegar ao áudio dentro do WAV");
            }
            pulado += n;
        }
        return new InputStream() {
            long lidos = 0;

            @Override
            public int read() throws IOException {
                if (lidos >= bytesDeDados) {
                    return -1;
                }
                int b = in.read();
                if (b >= 0) {
                    lidos++;
                }
                return b;
            }

            @Override
            public int read(byte[] buffer, int off, int len) throws IOException {
                if (lidos >= bytesDeDados) {
                    return -1;
                }
                // Capped at what is left of the data chunk. The min is taken in long and is at
                // most len, so the int cast can't overflow.
                int quanto = (int) Math.min(len, bytesDeDados - lidos);
                int n = in.read(buffer, off, quanto);
                // Only bytes actually read count toward the limit. -1 (end of file) passes
                // through, so a truncated file just ends early.
                if (n > 0) {
                    lidos += n;
                }
                return n;
            }

            @Override
            public void close() throws IOException {
                in.close();
            }
        };
    }

    /** Lê o arquivo. Nunca lança: o resultado carrega o motivo quando não presta. */
    public static LeitorWav de(File arquivo) {
        if (arquivo == null || !arquivo.isFile()) {
            return ruim("o arquivo não existe");
        }
        // 44 is the smallest canonical WAV: 12 (RIFF/WAVE) + 8 + 16 (fmt) + 8 (data header).
        if (arquivo.length() < 44) {
            return ruim("curto demais para ser um WAV (" + arquivo.length() + " bytes)");
        }

        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(arquivo, "r");
            byte[] cabeca = new byte[12];
            raf.readFully(cabeca);
            if (!marca(cabeca, 0, "RIFF") || !marca(cabeca, 8, "WAVE")) {
                return ruim("não começa com RIFF/WAVE — não é um WAV");
            }

            int canais = 0;
            int taxa = 0;
            int bits = 0;
            int formato = 0;
            boolean extensivel = false;
            boolean temFmt = false;
            long bytesDeDados = 0;
            long inicioDosDados = 0;

            long tamanho = arquivo.length();
            long pos = 12;
            // Stops when a full 8-byte chunk header no longer fits. Trailing bytes shorter than
            // that are ignored.
            while (pos + 8 <= tamanho) {
                raf.seek(pos);
                byte[] cabecaChunk = new byte[8];
                raf.readFully(cabecaChunk);
                String id = new String(cabecaChunk, 0, 4, "US-ASCII");
                // Read as unsigned 32 bits into a long, so sizes up to 0xFFFFFFFF stay positive.
                long tam = le32(cabecaChunk, 4);

                if ("fmt ".equals(id)) {
                    if (tam < 16) {
                        return ruim("bloco fmt de " + tam + " bytes — malformado");
                    }
                    // At most 40 bytes, the size of an extensible fmt. Anything beyond is skipped
                    // by the pos advance below. If the file ends before tam bytes, readFully
                    // throws and the result is "erro ao ler".
                    byte[] fmt = new byte[(int) Math.min(tam, 40)];
                    raf.readFully(fmt);
                    formato = le16(fmt, 0);
                    canais = le16(fmt, 2);
                    taxa = (int) le32(fmt, 4);
                    bits = le16(fmt, 14);
                    // Extensible layout: valid bits at offset 18, sub-format code in the first two
                    // bytes of the GUID at 24. Those replace the generic 0xFFFE format.
                    if (formato == 0xFFFE) { // WAVE_FORMAT_EXTENSIBLE
                        extensivel = true;
                        if (fmt.length < 26) {
                            return ruim("fmt EXTENSIBLE sem subformato — malformado");
                        }
                        formato = le16(fmt, 24);
                        // wValidBitsPerSample menor que bitsPerSample não é PCM de 16 bits puro
                        if (fmt.length >= 20) {
                            int validos = le16(fmt, 18);
                            // E.g. a 24-bit container with 16 or 20 valid bits is rejected here,
                            // since the samples in the stream are still 24 bits wide.
                            if (validos > 0 && validos < bits) {
                                return ruim("o PCM está em " + validos + " bits válidos em "
                                        + bits + " bits, não 16");
                            }
                        }
                    }
                    // A second fmt chunk before data overwrites the first.
                    temFmt = true;
                } else if ("data".equals(id)) {
                    if (!temFmt) {
                        return ruim("bloco data antes do fmt — malformado");
                    }
                    // Tamanho declarado ausente, indefinido ou além do fim: usa o resto do arquivo.
                    long restante = tamanho - pos - 8;
                    // E.g. file 1000 bytes, data header at pos 36, declared 5000: the header
                    // overruns, so 1000 − 36 − 8 = 956 bytes are used.
                    bytesDeDados = (tam == 0 || tam == 0xFFFFFFFFL || pos + 8 + tam > tamanho)
                            ? restante : tam;
                    inicioDosDados = pos + 8;

                    // Validation waits for the data chunk and uses the last fmt seen. The first
                    // data chunk always ends the scan.
                    if (formato != 1) {
                        return ruim("o áudio dentro do WAV não é PCM (formato " + formato + ")");
                    }
                    if (bits != 16) {
                        return ruim("o PCM está em " + bits + " bits, não 16");
                    }
                    if (canais < 1 || canais > 8) {
                        return ruim(canais + " canais declarados");
                    }
                    if (taxa < 8000 || taxa > 384000) {
                        return ruim("taxa de amostragem de " + taxa + " Hz");
                    }
                    // At least one full frame: 2 bytes per channel, e.g. 4 bytes for stereo.
                    if (bytesDeDados < (long) canais * 2) {
                        return ruim("o bloco data está vazio");
                    }
                    return new LeitorWav(true, "", canais, taxa, bits, extensivel,
                            inicioDosDados, bytesDeDados);
                }
                // E.g. tam 7 advances 8 + 7 + 1 = 16 bytes. An even size adds no padding.
                pos += 8 + tam + (tam & 1); // chunk com tamanho ímpar é alinhado por um byte de padding
            }
            return ruim(temFmt ? "não há bloco data" : "não há bloco fmt");
        } catch (IOException erro) {
            return ruim("erro ao ler o WAV: " + erro.getMessage());
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException ignorada) {
                }
            }
        }
    }

    /**
     * Compares raw bytes to chars, so it only works for ASCII tags like "RIFF".
     */
    private static boolean marca(byte[] b, int offset, String texto) {
        for (int i = 0; i < texto.length(); i++) {
            if ((b[offset + i] & 0xFF) != texto.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Little-endian, as in RIFF: b[offset] is the low byte.
     */
    private static int le16(byte[] b, int offset) {
        return (b[offset] & 0xFF) | ((b[offset + 1] & 0xFF) << 8);
    }

    private static long le32(byte[] b, int offset) {
        return (b[offset] & 0xFFL) | ((b[offset + 1] & 0xFFL) << 8)
                | ((b[offset + 2] & 0xFFL) << 16) | ((b[offset + 3] & 0xFFL) << 24);
    }

    @Override
    public String toString() {
        return valido
                ? "WAV PCM16 " + canais + "ch " + taxa + "Hz "
                        + "· " + quadros() + " quadros"
                        + (extensivel ? " · EXTENSIBLE" : "")
                : "WAV inválido: " + motivo;
    }
}
