/*
 * Decides whether this build belongs to the store channel by reading CANAL.txt from the folder
 * named by the system property assinador.recursos. The result is parsed once and cached in atual
 * under the class lock. ehLoja, the store address and the user-agent suffix all read that cache,
 * and esquecer clears it so the next query reads the file again. A missing, oversized, malformed
 * or unreadable file always yields the common channel.
 */
package com.galleto.assinador;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Marcador de canal de distribuição.
 *
 * CANAL.txt, na pasta de recursos indicada pela propriedade "assinador.recursos":
 *   LEXSIGNER-CANAL 1
 *   canal loja
 *   produto [ProductId de 12 caracteres alfanuméricos, opcional]
 *   (quebra de linha final obrigatória)
 */
public final class CanalDeDistribuicao {

    /** Resultado da leitura do pacote de recursos. */
    public static final class Marcador {
        /** A pasta traz um CANAL.txt válido do canal loja. */
        public final boolean loja;
        /** ProductId da Microsoft Store (pode estar vazio). */
        public final String produto;

        Marcador(boolean loja, String produto) {
            this.loja = loja;
            this.produto = produto;
        }
    }

    /**
     * Shared result for every failure and for an unset property: not the store channel, with an
     * empty product.
     */
    private static final Marcador COMUM = new Marcador(false, "");
    /** Teto de tamanho do marcador, conferido antes de ler o arquivo. */
    private static final int MAIOR_MARCADOR = 512;

    private static Marcador atual;

    private CanalDeDistribuicao() {}

    /** Verdadeiro apenas quando há um marcador válido do canal loja. */
    public static boolean ehLoja() {
        return marcador().loja;
    }

    /** Endereço da Microsoft Store para este assinador (página do produto se houver ProductId). */
    public static String enderecoDaLoja() {
        return enderecoDaLoja(marcador().produto);
    }

    /** Só um ProductId de 12 caracteres alfanuméricos vira página de produto; senão, downloads e atualizações. */
    public static String enderecoDaLoja(String produto) {
        // Anything other than exactly 12 ASCII letters or digits, including null or an empty
        // string, falls back to the downloads-and-updates address.
        if (produto != null && produto.matches("[0-9A-Za-z]{12}")) {
            return "ms-windows-store://pdp/?ProductId=" + produto;
        }
        return "ms-windows-store://downloadsandupdates";
    }

    /** Complemento do user-agent do assinador: sinaliza o canal loja. */
    public static String sufixoDoAgente() {
        return ehLoja() ? "; loja" : "";
    }

    /**
     * Synchronized so the property and the file are read once even under concurrent first calls.
     * An empty or unset property gives COMUM without touching the disk.
     */
    private static synchronized Marcador marcador() {
        if (atual == null) {
            String pasta = System.getProperty("assinador.recursos");
            atual = (pasta == null || pasta.isEmpty()) ? COMUM : ler(new File(pasta));
        }
        return atual;
    }

    /** Descarta o marcador em cache: será relido no próximo uso. */
    static synchronized void esquecer() {
        atual = null;
    }

    /** Lê CANAL.txt da pasta informada. Estrito: qualquer deriva é canal comum (falha segura). */
    public static Marcador ler(File pastaDeRecursos) {
        try {
            File arquivo = new File(pastaDeRecursos, "CANAL.txt");
            // The size is checked before reading so a large file is never loaded. A missing path
            // or a directory counts as absent.
            if (!arquivo.isFile() || arquivo.length() > MAIOR_MARCADOR) return COMUM;
            byte[] dados = Files.readAllBytes(arquivo.toPath());
            // Caracteres imprimíveis de 7 bits + quebras: BOM/CRLF/UTF-8 reprovam aqui.
            for (byte b : dados) {
                // Java bytes are signed, so every byte at or above 0x80 is negative and fails b <
                // 32 along with control characters; only \n and 32..126 pass.
                if (b != '\n' && (b < 32 || b > 126)) {
                    return COMUM;
                }
            }
            String texto = new String(dados, StandardCharsets.US_ASCII);
            // With limit -1 the trailing empty string is kept. A file ending in a newline gives
            // exactly four parts, the last one empty; without the final newline there are only
            // three, and the file is rejected.
            String[] linhas = texto.split("\n", -1);
            if (linhas.length != 4 || !linhas[3].isEmpty()) return COMUM;
            if (!"LEXSIGNER-CANAL 1".equals(linhas[0])) return COMUM;
            if (!"canal loja".equals(linhas[1])) return COMUM;
            if (!linhas[2].matches("produto( [0-9A-Za-z]{12})?")) return COMUM;
            // Past the 8 characters of "produto " comes the 12-character id. The bare 7-character
            // "produto" yields an empty product.
            return new Marcador(true, linhas[2].length() > 8 ? linhas[2].substring(8) : "");
        } catch (Exception e) {
            // Any I/O or security failure while checking or reading the file also ends as the
            // common channel.
            return COMUM;
        }
    }
}
