package com.galleto.assinador;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Locale;

/**
 * Lê o que o arquivo realmente é, olhando os primeiros bytes, em vez de confiar na extensão.
 */
public final class SniffConteiner {

    public enum Familia {
        OGG,        // Opus, Vorbis, Speex ou FLAC conforme o conteúdo interno
        ISOBMFF,    // M4A/AAC, MP4, ALAC
        ADTS_AAC,   // AAC bruto
        RIFF_WAVE,  // WAV PCM
        AIFF,       // PCM big-endian
        FLAC,
        EBML,       // WebM/Matroska
        CAF,
        MP3,
        AMR,
        ASF,        // Windows Media (WMA/WMV)
        DESCONHECIDO
    }

    public final Familia familia;
    /** Codec provável dado o contêiner; vazio quando não se sabe. */
    public final String codecProvavel;
    /** Descrição curta do que foi encontrado. */
    public final String detalhe;

    private SniffConteiner(Familia familia, String codecProvavel, String detalhe) {
        this.familia = familia;
        this.codecProvavel = codecProvavel;
        this.detalhe = detalhe;
    }

    /**
     * Any recognised family counts, even when codecProvavel is empty.
     */
    public boolean pareceAudio() { return familia != Familia.DESCONHECIDO; }

    /** Extensão que o arquivo de fato tem, ou vazio quando não sabemos. */
    public String extensaoNatural() {
        switch (familia) {
            case AMR: return "amr";
            case ADTS_AAC: return "aac";
            case MP3: return "mp3";
            case RIFF_WAVE: return "wav";
            case FLAC: return "flac";
            case AIFF: return "aiff";
            case CAF: return "caf";
            // OGG, ISOBMFF, EBML, ASF and DESCONHECIDO all return the empty string.
            default: return "";
        }
    }

    public static SniffConteiner de(File arquivo) {
        if (arquivo == null || !arquivo.isFile() || arquivo.length() < 12) {
            return new SniffConteiner(Familia.DESCONHECIDO, "", "arquivo vazio ou curto demais");
        }
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(arquivo, "r");
            // At most the first 64 KiB. The check above guarantees the 12 bytes interpretar needs
            // for offsets up to 11.
            byte[] cabeca = new byte[(int) Math.min(arquivo.length(), 65536)];
            raf.readFully(cabeca);
            SniffConteiner bruto = interpretar(cabeca, arquivo.length());
            // Em ISO BMFF sem codec no início, a descrição da faixa pode estar no final do arquivo.
            if (bruto.familia == Familia.ISOBMFF && bruto.codecProvavel.isEmpty()
                    && arquivo.length() > cabeca.length) {
                // Reached only when the head did not cover the whole file. The tail is at most the
                // last 128 KiB and may overlap the head. Only the codec is taken from it, while
                // familia and detalhe stay from the head.
                byte[] cauda = new byte[(int) Math.min(arquivo.length(), 131072)];
                raf.seek(arquivo.length() - cauda.length);
                raf.readFully(cauda);
                String achado = codecDoIsoBmff(cauda);
                if (!achado.isEmpty()) return new SniffConteiner(bruto.familia, achado, bruto.detalhe);
            }
            return bruto;
        } catch (IOException e) {
            return new SniffConteiner(Familia.DESCONHECIDO, "", "não foi possível ler o início do arquivo");
        } finally {
            if (raf != null) try { raf.close(); } catch (IOException ignorado) { }
        }
    }

    public static SniffConteiner interpretar(byte[] b, long tamanhoTotal) {
        if (b.length < 12) return new SniffConteiner(Familia.DESCONHECIDO, "", "cabeçalho curto demais");

        // Checks run in this order and the first match wins. The frame-pattern sniffs for ADTS and
        // MP3 come last.
        if (casa(b, 0, "OggS")) return new SniffConteiner(Familia.OGG, codecDoOgg(b), "página Ogg no início");

        // ISO BMFF: 4 bytes de tamanho e depois o tipo da primeira caixa.
        if (casa(b, 4, "ftyp")) {
            String marca = texto(b, 8, 4).trim();
            return new SniffConteiner(Familia.ISOBMFF, codecDoIsoBmff(b), "ISO BMFF, marca \"" + marca + "\"");
        }

        if (casa(b, 0, "RIFF") && casa(b, 8, "WAVE")) {
            return new SniffConteiner(Familia.RIFF_WAVE, "pcm", "RIFF/WAVE");
        }
        if (casa(b, 0, "FORM") && (casa(b, 8, "AIFF") || casa(b, 8, "AIFC"))) {
            return new SniffConteiner(Familia.AIFF, "pcm", texto(b, 8, 4));
        }
        if (casa(b, 0, "fLaC")) return new SniffConteiner(Familia.FLAC, "flac", "FLAC nativo");
        if (casa(b, 0, "caff")) {
            // CAF é contêiner genérico: o codec só saberia nos blocos que não carregamos
            return new SniffConteiner(Familia.CAF, "", "CAF da Apple");
        }
        // EBML: 1A 45 DF A3
        if ((b[0] & 0xFF) == 0x1A && (b[1] & 0xFF) == 0x45 && (b[2] & 0xFF) == 0xDF && (b[3] & 0xFF) == 0xA3) {
            return new SniffConteiner(Familia.EBML, codecDoEbml(b), "EBML (WebM/Matroska)");
        }
        if (casa(b, 0, "#!AMR")) {
            // trim removes only spaces here, because texto already turned control bytes into '.'.
            return new SniffConteiner(Familia.AMR, "amr", texto(b, 0, 9).trim());
        }
        // ASF: o GUID do objeto de cabeçalho no início.
        if (casaBytes(b, 0, GUID_ASF)) return new SniffConteiner(Familia.ASF, "wma", "ASF (Windows Media)");

        // Três quadros ADTS consecutivos e coerentes valem como diagnóstico. Um só é palpite.
        int quadros = contarQuadrosAdts(b);
        // Fewer than three chained frames fall through. An ADTS header has layer bits 00, which
        // pareceQuadroMp3 rejects, so such a file ends DESCONHECIDO unless it starts with "ID3".
        if (quadros >= 3) {
            return new SniffConteiner(Familia.ADTS_AAC, "aac", quadros + " quadros ADTS consecutivos e coerentes");
        }
        // MP3: "ID3" no início, ou um quadro MPEG audio plausível.
        if (casa(b, 0, "ID3") || pareceQuadroMp3(b)) {
            return new SniffConteiner(Familia.MP3, "mp3", casa(b, 0, "ID3") ? "etiqueta ID3" : "quadro MPEG audio");
        }
        return new SniffConteiner(Familia.DESCONHECIDO, "", "nenhum contêiner conhecido no início");
    }

    /** Número de quadros ADTS válidos encadeados a partir do início, até 64. */
    static int contarQuadrosAdts(byte[] b) {
        int pos = 0, quadros = 0;
        // Frames chain from offset 0 only. Counting stops at the first invalid header, at 64
        // frames, or when the next header would not fit. A frame running past the buffer still
        // counts.
        while (pos + 7 <= b.length && quadros < 64) {
            int tamanho = quadroAdts(b, pos);
            if (tamanho <= 0) break;
            quadros++;
            pos += tamanho;
            if (pos >= b.length) break; // chegou ao fim dos bytes lidos
        }
        return quadros;
    }

    /** Tamanho do quadro ADTS em {@code pos}, ou -1 se os bytes ali não são um cabeçalho válido. */
    static int quadroAdts(byte[] b, int pos) {
        if (pos + 7 > b.length) return -1;
        int b0 = b[pos] & 0xFF, b1 = b[pos + 1] & 0xFF;
        if (b0 != 0xFF || (b1 & 0xF0) != 0xF0) return -1;   // syncword
        if ((b1 & 0x06) != 0) return -1;                     // camada exige 00
        int b2 = b[pos + 2] & 0xFF, b3 = b[pos + 3] & 0xFF;
        int freqIdx = (b2 >> 2) & 0xF;
        if (freqIdx > 12) return -1;                         // índices 13-15 não existem
        int canais = ((b2 & 0x1) << 2) | ((b3 >> 6) & 0x3);
        if (canais == 0 || canais > 7) return -1;            // configuração de canais tem de ser explícita
        // 13-bit frame length, header included, taken from the low 2 bits of byte 3, all of byte 4
        // and the top 3 bits of byte 5.
        int tamanho = ((b3 & 0x3) << 11) | ((b[pos + 4] & 0xFF) << 3) | ((b[pos + 5] & 0xFF) >> 5);
        // With protection_absent set there is no CRC and the header has 7 bytes. With it clear, a
        // 2-byte CRC makes it 9.
        int minimo = ((b1 & 0x1) != 0) ? 7 : 9;              // bit de proteção define o tamanho do cabeçalho
        if (tamanho < minimo || tamanho > 8192) return -1;
        return tamanho;
    }

    /**
     * Duração de um arquivo ADTS somando quadro a quadro desde o início: 1024 amostras por bloco
     * bruto, na taxa de cada quadro. Para no primeiro cabeçalho inválido ou no fim do arquivo.
     * Devolve 0 quando não há quadro válido ou a leitura falha.
     */
    static double duracaoAdts(File arquivo) {
        double segundos = 0;
        byte[] quadro = new byte[8192];
        try (InputStream in = new BufferedInputStream(new FileInputStream(arquivo), 65536)) {
            while (true) {
                // Only frames present in full count; a frame cut by the end of the file does not.
                if (lerCheio(in, quadro, 0, 7) < 7) break;
                int tamanho = quadroAdts(quadro, 0);
                if (tamanho <= 0) break;
                if (lerCheio(in, quadro, 7, tamanho - 7) < tamanho - 7) break;
                // The frame sits at offset 0 of the buffer, which is where taxaAdts reads.
                int taxa = taxaAdts(quadro);
                int blocos = (quadro[6] & 0x03) + 1;
                segundos += 1024.0 * blocos / taxa;
            }
        } catch (IOException e) {
            return 0;
        }
        return segundos;
    }

    private static int lerCheio(InputStream in, byte[] b, int desde, int quantos) throws IOException {
        int lidos = 0;
        while (lidos < quantos) {
            int n = in.read(b, desde + lidos, quantos - lidos);
            if (n < 0) break;
            lidos += n;
        }
        return lidos;
    }

    /** Taxa de amostragem do primeiro quadro ADTS, ou 0. */
    static int taxaAdts(byte[] b) {
        if (quadroAdts(b, 0) <= 0) return 0;
        int[] taxas = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };
        // quadroAdts already rejected indices above 12, so the lookup stays in range. Index 4
        // gives 44100.
        int indice = (b[2] & 0xFF) >> 2 & 0xF;
        return indice < taxas.length ? taxas[indice] : 0;
    }

    /** Canais do primeiro quadro ADTS (config 7 são oito canais). */
    static int canaisAdts(byte[] b) {
        if (quadroAdts(b, 0) <= 0) return 0;
        int cfg = ((b[2] & 0x1) << 2) | ((b[3] & 0xFF) >> 6 & 0x3);
        return cfg == 7 ? 8 : cfg;
    }

    /** Quadro MPEG audio: sincronismo, versão e camada não reservadas, índice de bitrate diferente
     *  de 15 e índice de amostragem diferente de 3. */
    private static boolean pareceQuadroMp3(byte[] b) {
        int b0 = b[0] & 0xFF, b1 = b[1] & 0xFF, b2 = b[2] & 0xFF;
        if (b0 != 0xFF || (b1 & 0xE0) != 0xE0) return false;
        // Only one header at offset 0 is checked. A bitrate index of 1111 and a sampling index of
        // 11 are rejected below, but bitrate index 0000 passes.
        if ((b1 & 0x18) == 0x08) return false;      // versão reservada (01)
        if ((b1 & 0x06) == 0) return false;         // camada reservada (00)
        return (b2 & 0xF0) != 0xF0 && (b2 & 0x0C) != 0x0C;
    }

    /** Codec pelo cabeçalho interno no começo do Ogg. */
    private static String codecDoOgg(byte[] b) {
        // Only the first 128 bytes are scanned, and matches are case-sensitive.
        String cedo = texto(b, 0, Math.min(b.length, 128));
        if (cedo.contains("OpusHead")) return "opus";
        if (cedo.contains("vorbis")) return "vorbis";
        if (cedo.contains("FLAC")) return "flac";
        if (cedo.contains("Speex")) return "speex";
        return "";
    }

    /** ISO BMFF carrega o codec dentro da caixa de descrição da faixa. */
    private static String codecDoIsoBmff(byte[] b) {
        // Codes are searched as text anywhere in the buffer, and the first hit in this order wins,
        // so "alac" is tested before "mp4a".
        String texto = texto(b, 0, b.length);
        if (texto.contains("alac")) return "alac";
        if (texto.contains("mp4a")) return "aac";
        if (texto.contains("Opus") || texto.contains("dOps")) return "opus";
        // texto renders every non-printable byte as '.', so the '.' in ".mp3" also matches any
        // such byte.
        if (texto.contains(".mp3") || texto.contains("mp3 ")) return "mp3";
        return "";
    }

    private static String codecDoEbml(byte[] b) {
        String texto = texto(b, 0, b.length);
        if (texto.contains("A_OPUS")) return "opus";
        if (texto.contains("A_VORBIS")) return "vorbis";
        return "";
    }

    /** GUID do objeto de cabeçalho do ASF, como aparece no arquivo. */
    private static final int[] GUID_ASF = { 0x30, 0x26, 0xB2, 0x75, 0x8E, 0x66, 0xCF, 0x11,
            0xA6, 0xD9, 0x00, 0xAA, 0x00, 0x62, 0xCE, 0x6C };

    private static boolean casaBytes(byte[] b, int posicao, int[] padrao) {
        if (posicao + padrao.length > b.length) return false;
        for (int i = 0; i < padrao.length; i++) {
            if ((b[posicao + i] & 0xFF) != padrao[i]) return false;
        }
        return true;
    }

    private static boolean casa(byte[] b, int posicao, String padrao) {
        // Bytes are compared unsigned against chars, so patterns must be ASCII. A pattern running
        // past the buffer returns false instead of throwing.
        if (posicao + padrao.length() > b.length) return false;
        for (int i = 0; i < padrao.length(); i++) {
            if ((b[posicao + i] & 0xFF) != padrao.charAt(i)) return false;
        }
        return true;
    }

    private static String texto(byte[] b, int posicao, int quantos) {
        StringBuilder sb = new StringBuilder();
        for (int i = posicao; i < posicao + quantos && i < b.length; i++) {
            int c = b[i] & 0xFF;
            // One char per byte, so indices in the text match indices in b.
            sb.append(c >= 32 && c < 127 ? (char) c : '.');
        }
        return sb.toString();
    }

    @Override public String toString() {
        return familia.name().toLowerCase(Locale.ROOT)
                + (codecProvavel.isEmpty() ? "" : " · provavelmente " + codecProvavel)
                + (detalhe.isEmpty() ? "" : " · " + detalhe);
    }
}
