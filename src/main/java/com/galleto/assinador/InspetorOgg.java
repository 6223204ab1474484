/*
 * Walks an Ogg file page by page and records what its structure shows. Each page is checked for
 * the capture pattern, version 0, a complete header, segment table and body, and its CRC-32
 * (polynomial 0x04C11DB7 over the page with the CRC field zeroed). Page sequence numbers are
 * followed per logical stream, so a jump means pages went missing. The codec comes from the first
 * packet of the first stream whose header is a known audio codec, and that stream gives the final
 * granule position and the end-of-stream mark. Findings are kept in discovery order as readable
 * Portuguese text; the one about the missing end-of-stream mark always contains "EOS". The file
 * is read through a small window, so large files are fine, and inspecting never throws: read
 * errors become findings.
 */
package com.galleto.assinador;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Inspeção da estrutura de um arquivo Ogg, página por página: CRC, sequência, corte no fim,
 * marcas de início e fim de fluxo e o codec do primeiro pacote.
 */
public final class InspetorOgg {

    /** O arquivo é um fluxo Ogg: a primeira página está inteira e válida. */
    public final boolean ehOgg;
    /** "opus", "vorbis", "flac" ou "speex" pelo primeiro pacote; vazio quando não se sabe. */
    public final String codec;
    /** Posição (granule) da última página válida do fluxo de áudio; 0 quando não se sabe. */
    public final long granuleFinal;
    /** O fluxo de áudio traz a marca de fim (EOS). */
    public final boolean eosPresente;

    private final boolean perda;
    private final boolean decodificavel;
    private final List<String> evidencias;

    private InspetorOgg(boolean ehOgg, String codec, long granuleFinal, boolean eosPresente,
                        boolean perda, boolean decodificavel, List<String> evidencias) {
        this.ehOgg = ehOgg;
        this.codec = codec;
        this.granuleFinal = granuleFinal;
        this.eosPresente = eosPresente;
        this.perda = perda;
        this.decodificavel = decodificavel;
        this.evidencias = Collections.unmodifiableList(evidencias);
    }

    /** Os achados, na ordem em que apareceram. */
    public List<String> evidencias() {
        return evidencias;
    }

    /**
     * Os achados mostram dados perdidos ou danificados: CRC errado, páginas faltando, arquivo
     * cortado ou começo ausente. A falta só da marca de fim não conta.
     */
    public boolean evidenciaDePerda() {
        return perda;
    }

    /**
     * Um decodificador ao menos consegue começar: há primeira página válida com marca de início,
     * cabeçalho de codec conhecido e páginas de áudio depois dele.
     */
    public boolean podeTentarDecodificar() {
        return decodificavel;
    }

    /** O arquivo começa com "OggS". */
    public static boolean pareceOgg(File arquivo) {
        if (arquivo == null || !arquivo.isFile() || arquivo.length() < 4) return false;
        byte[] b = new byte[4];
        try (InputStream in = new FileInputStream(arquivo)) {
            int lidos = 0;
            while (lidos < 4) {
                int n = in.read(b, lidos, 4 - lidos);
                if (n < 0) return false;
                lidos += n;
            }
        } catch (IOException e) {
            return false;
        }
        return b[0] == 'O' && b[1] == 'g' && b[2] == 'g' && b[3] == 'S';
    }

    /** Lê todas as páginas e diz o que a estrutura mostra. Nunca lança. */
    public static InspetorOgg inspecionar(File arquivo) {
        List<String> achados = new ArrayList<>();
        boolean perda = false;
        boolean primeiraValida = false;
        boolean primeiraComBos = false;
        String codec = "";
        // The serial of the audio stream; until a known audio header appears, the first page's.
        Integer serialAudio = null;
        boolean serialPorCodec = false;
        long granule = 0;
        boolean eos = false;
        boolean temAudio = false;
        Map<Integer, Integer> ultimaSequencia = new HashMap<>();
        int paginas = 0;

        try (Leitor in = new Leitor(arquivo)) {
            long pos = 0;
            boolean depoisDeDano = false;
            while (true) {
                long achado = in.procurar(pos);
                if (achado < 0) {
                    // No further capture pattern: whatever is left is not a page.
                    long resto = in.tamanho - pos;
                    if (paginas == 0) {
                        achados.add("o arquivo não contém nenhuma página Ogg");
                    } else if (resto > 0 && !depoisDeDano) {
                        achados.add("o arquivo termina com " + resto + " byte(s) que não formam uma"
                                + " página Ogg — o fim foi cortado");
                        perda = true;
                    }
                    break;
                }
                if (achado > pos && !depoisDeDano) {
                    if (paginas == 0) {
                        achados.add("o arquivo não começa com uma página Ogg (" + (achado - pos)
                                + " byte(s) estranhos no início)");
                        perda = true;
                    } else {
                        achados.add((achado - pos) + " byte(s) sem estrutura Ogg entre as páginas "
                                + paginas + " e " + (paginas + 1));
                    }
                }
                depoisDeDano = false;
                pos = achado;

                byte[] cab = new byte[27];
                int lidos = in.ler(pos, cab, 27);
                if (lidos < 27) {
                    achados.add("o arquivo termina no meio do cabeçalho da página " + (paginas + 1)
                            + " — o fim foi cortado");
                    perda = true;
                    break;
                }
                if (cab[4] != 0) {
                    // Not version 0: taken as stray bytes that happen to read "OggS".
                    pos = achado + 1;
                    continue;
                }
                int segmentos = cab[26] & 0xFF;
                byte[] tabela = new byte[segmentos];
                if (in.ler(pos + 27, tabela, segmentos) < segmentos) {
                    achados.add("o arquivo termina no meio da página " + (paginas + 1)
                            + " — o fim foi cortado");
                    perda = true;
                    break;
                }
                int corpo = 0;
                for (byte s : tabela) corpo += s & 0xFF;
                byte[] dados = new byte[corpo];
                int noCorpo = in.ler(pos + 27 + segmentos, dados, corpo);
                paginas++;
                if (noCorpo < corpo) {
                    achados.add("a página " + paginas + " foi cortada: faltam " + (corpo - noCorpo)
                            + " de " + corpo + " bytes — o fim do arquivo se perdeu");
                    perda = true;
                    break;
                }

                long crcGravado = le32(cab, 22);
                cab[22] = cab[23] = cab[24] = cab[25] = 0;
                int crc = crc(0, cab, 27);
                crc = crc(crc, tabela, segmentos);
                crc = crc(crc, dados, corpo);
                if ((crc & 0xFFFFFFFFL) != crcGravado) {
                    achados.add("a página " + paginas + " está corrompida: a soma de verificação"
                            + " (CRC) não confere");
                    perda = true;
                    // The header itself may be damaged, so the search resumes right after the
                    // capture pattern; the bytes up to the next page belong to this damage.
                    pos = achado + 4;
                    depoisDeDano = true;
                    continue;
                }

                int tipo = cab[5] & 0xFF;
                boolean bos = (tipo & 0x02) != 0;
                boolean fim = (tipo & 0x04) != 0;
                long granulePagina = le64(cab, 6);
                int serial = (int) le32(cab, 14);
                int sequencia = (int) le32(cab, 18);

                if (paginas == 1) {
                    primeiraValida = true;
                    primeiraComBos = bos;
                    serialAudio = serial;
                    if (!bos) {
                        achados.add("a primeira página não traz a marca de início de fluxo (BOS)"
                                + " — o começo do áudio está faltando");
                        perda = true;
                    }
                }
                if (bos && !serialPorCodec) {
                    String deste = codecDoPacote(dados);
                    if (!deste.isEmpty()) {
                        codec = deste;
                        serialAudio = serial;
                        serialPorCodec = true;
                    }
                }

                Integer anterior = ultimaSequencia.get(serial);
                if (anterior != null && sequencia != anterior + 1) {
                    long faltam = (sequencia & 0xFFFFFFFFL) - (anterior & 0xFFFFFFFFL) - 1;
                    achados.add(faltam > 0
                            ? "falta(m) " + faltam + " página(s) antes da página " + paginas
                                    + " (a sequência saltou de " + anterior + " para " + sequencia + ")"
                            : "a página " + paginas + " está fora de ordem (sequência " + sequencia
                                    + " depois de " + anterior + ")");
                    perda = true;
                }
                ultimaSequencia.put(serial, sequencia);

                if (serialAudio != null && serial == serialAudio) {
                    // A granule of -1 means no packet ends on this page.
                    if (granulePagina != -1) {
                        granule = granulePagina;
                        if (!bos && granulePagina > 0) temAudio = true;
                    }
                    if (fim) eos = true;
                }
                pos = achado + 27 + segmentos + corpo;
            }
        } catch (IOException e) {
            achados.add("não foi possível ler o arquivo até o fim ("
                    + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()) + ")");
        }

        if (primeiraValida && codec.isEmpty()) {
            achados.add("o primeiro pacote não é um cabeçalho de áudio conhecido (Opus, Vorbis,"
                    + " FLAC ou Speex)");
        }
        if (primeiraValida && !codec.isEmpty() && !temAudio) {
            achados.add("não há páginas de áudio depois dos cabeçalhos");
        }
        if (primeiraValida && !eos) {
            achados.add("o fluxo não traz a marca de fim (EOS) na última página");
        }
        boolean decodificavel = primeiraValida && primeiraComBos && !codec.isEmpty() && temAudio;
        return new InspetorOgg(primeiraValida, codec, Math.max(0, granule), eos, perda,
                decodificavel, achados);
    }

    /** Codec pelo início do primeiro pacote de um fluxo. */
    private static String codecDoPacote(byte[] d) {
        if (comeca(d, "OpusHead")) return "opus";
        if (d.length >= 7 && d[0] == 0x01 && comeca(d, 1, "vorbis")) return "vorbis";
        if (d.length >= 5 && (d[0] & 0xFF) == 0x7F && comeca(d, 1, "FLAC")) return "flac";
        if (comeca(d, "Speex")) return "speex";
        return "";
    }

    private static boolean comeca(byte[] d, String texto) {
        return comeca(d, 0, texto);
    }

    private static boolean comeca(byte[] d, int desde, String texto) {
        if (d.length < desde + texto.length()) return false;
        for (int i = 0; i < texto.length(); i++) {
            if ((d[desde + i] & 0xFF) != texto.charAt(i)) return false;
        }
        return true;
    }

    private static long le32(byte[] b, int o) {
        return (b[o] & 0xFFL) | ((b[o + 1] & 0xFFL) << 8) | ((b[o + 2] & 0xFFL) << 16)
                | ((b[o + 3] & 0xFFL) << 24);
    }

    private static long le64(byte[] b, int o) {
        return le32(b, o) | (le32(b, o + 4) << 32);
    }

    /** Ogg's CRC-32: polynomial 0x04C11DB7, no bit reflection, initial value 0, no final XOR. */
    private static final int[] TABELA_CRC = new int[256];
    static {
        for (int i = 0; i < 256; i++) {
            int r = i << 24;
            for (int k = 0; k < 8; k++) {
                r = (r & 0x80000000) != 0 ? (r << 1) ^ 0x04C11DB7 : r << 1;
            }
            TABELA_CRC[i] = r;
        }
    }

    private static int crc(int crc, byte[] b, int n) {
        for (int i = 0; i < n; i++) {
            crc = (crc << 8) ^ TABELA_CRC[((crc >>> 24) ^ b[i]) & 0xFF];
        }
        return crc;
    }

    /** Acesso aleatório ao arquivo por uma janela de 64 KiB, para a varredura sair barata. */
    private static final class Leitor implements AutoCloseable {
        final RandomAccessFile raf;
        final long tamanho;
        private final byte[] janela = new byte[1 << 16];
        private long inicio = 0;
        private int cheio = 0;

        Leitor(File arquivo) throws IOException {
            raf = new RandomAccessFile(arquivo, "r");
            tamanho = raf.length();
        }

        private int byteEm(long p) throws IOException {
            if (p >= tamanho) return -1;
            if (p < inicio || p >= inicio + cheio) {
                raf.seek(p);
                cheio = Math.max(0, raf.read(janela, 0, (int) Math.min(janela.length, tamanho - p)));
                inicio = p;
                if (cheio == 0) return -1;
            }
            return janela[(int) (p - inicio)] & 0xFF;
        }

        /** Posição do próximo "OggS" a partir de {@code p}, ou -1. */
        long procurar(long p) throws IOException {
            for (long i = p; i + 4 <= tamanho; i++) {
                if (byteEm(i) == 'O' && byteEm(i + 1) == 'g' && byteEm(i + 2) == 'g'
                        && byteEm(i + 3) == 'S') {
                    return i;
                }
            }
            return -1;
        }

        /** Lê até {@code n} bytes em {@code p}; devolve quantos havia. */
        int ler(long p, byte[] destino, int n) throws IOException {
            int lidos = 0;
            while (lidos < n) {
                int b = byteEm(p + lidos);
                if (b < 0) break;
                int noBuffer = (int) Math.min(n - lidos, inicio + cheio - (p + lidos));
                System.arraycopy(janela, (int) (p + lidos - inicio), destino, lidos, noBuffer);
                lidos += noBuffer;
            }
            return lidos;
        }

        @Override
        public void close() throws IOException {
            raf.close();
        }
    }
}
