/*
 * Holds one signature request as plain public fields, with enums for its kind, state and source,
 * and converts it to and from JSON through the Json helper. resumo streams a file into a lowercase
 * SHA-256 hex string, and confere recomputes that string and compares it with the stored hash. On
 * reading, a missing or unparsable field falls back to an empty string, zero or the enum's
 * default.
 */
package com.galleto.assinador;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * Pedido de assinatura trocado entre usuários, com o resumo (SHA-256) do arquivo pedido,
 * gravado e lido como JSON.
 */
public final class Pedido {

    /** O que se pede a quem recebe. */
    public enum Tipo {
        PEDIDO,         // me assine
        CO_ASSINATURA,  // convido você a co-assinar
        AVISO           // estou avisando que assinei
    }

    public enum Estado {
        PENDENTE,
        ATENDIDO,
        RECUSADO,
        LIDO
    }

    /** De onde o pedido chegou. */
    public enum Origem {
        GOOGLE_DRIVE,
        PASTA_LOCAL
    }

    public String id = "";
    public Tipo tipo = Tipo.PEDIDO;
    public Estado estado = Estado.PENDENTE;
    public String deEmail = "";
    public String deNome = "";
    public String paraEmail = "";
    public String arquivoNome = "";
    public long arquivoBytes = 0;
    /** SHA-256 do arquivo pedido, se conhecido ("" até preencher). */
    public String hash = "";
    public Origem origem = Origem.PASTA_LOCAL;
    public String local = "";        // pasta local, ou endereço do arquivo no Drive
    public String observacao = "";   // o recado de quem pediu
    public long criadoEm = 0;
    public long respondidoEm = 0;

    /**
     * True only for PENDENTE; ATENDIDO, RECUSADO and LIDO all return false.
     */
    public boolean pendente() {
        return estado == Estado.PENDENTE;
    }

    public String descricaoDoTipo() {
        // AVISO is handled by the default branch.
        switch (tipo) {
            case PEDIDO:        return "pede sua assinatura";
            case CO_ASSINATURA: return "convida você a co-assinar";
            default:            return "avisou que assinou";
        }
    }

    /**
     * SHA-256 (hex minúsculo) de um arquivo, em streaming.
     */
    public static String resumo(File arquivo) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // A fixed 64 KiB buffer keeps memory use constant whatever the file size.
            byte[] buf = new byte[65536];
            InputStream in = new FileInputStream(arquivo);
            try {
                int n;
                while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            } finally {
                // Closing in finally releases the file even when a read throws.
                in.close();
            }
            byte[] r = md.digest();
            StringBuilder hex = new StringBuilder(r.length * 2);
            for (byte b : r) {
                // Each byte becomes two hex digits, high nibble first. The & 0xF undoes sign
                // extension: byte 0xAB is -85, -85 >> 4 is -6, and -6 & 0xF is 10, giving 'a'; the
                // low nibble 11 gives 'b'.
                hex.append(Character.forDigit((b >> 4) & 0xF, 16));
                hex.append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException difícil) {
            // Rewrapped so that callers handle a single checked exception type.
            throw new IOException("SHA-256 indisponível nesta máquina.", difícil);
        }
    }

    /** O arquivo pedido AINDA confere com o resumo que o pedido guarda. */
    public boolean confere(File arquivo) throws IOException {
        // An unknown hash counts as a mismatch, so the file is not read at all.
        if (hash == null || hash.isEmpty()) return false;
        // The comparison ignores case, so an uppercase stored hash still matches resumo's
        // lowercase output. A read error propagates as IOException.
        return hash.equalsIgnoreCase(resumo(arquivo));
    }

    public String paraJson() {
        return Json.objeto(
                "id", Json.texto(id),
                "tipo", Json.texto(tipo.name()),
                "estado", Json.texto(estado.name()),
                "deEmail", Json.texto(deEmail),
                "deNome", Json.texto(deNome),
                "paraEmail", Json.texto(paraEmail),
                "arquivoNome", Json.texto(arquivoNome),
                "arquivoBytes", String.valueOf(arquivoBytes),
                "hash", Json.texto(hash),
                "origem", Json.texto(origem.name()),
                "local", Json.texto(local),
                "observacao", Json.texto(observacao),
                "criadoEm", String.valueOf(criadoEm),
                "respondidoEm", String.valueOf(respondidoEm));
    }

    /** Reconstitui a partir do JSON; campos ausentes ou inválidos ficam vazios ou no padrão. */
    public static Pedido deJson(String texto) {
        Map<String, String> m = Json.lerObjeto(texto);
        Pedido p = new Pedido();
        p.id = t(m, "id");
        // An absent or unknown name gives the default, so "tipo":"OUTRO" yields PEDIDO.
        p.tipo = valorDe(Tipo.class, t(m, "tipo"), Tipo.PEDIDO);
        p.estado = valorDe(Estado.class, t(m, "estado"), Estado.PENDENTE);
        p.deEmail = t(m, "deEmail");
        p.deNome = t(m, "deNome");
        p.paraEmail = t(m, "paraEmail");
        p.arquivoNome = t(m, "arquivoNome");
        p.arquivoBytes = longo(m, "arquivoBytes");
        p.hash = t(m, "hash");
        p.origem = valorDe(Origem.class, t(m, "origem"), Origem.PASTA_LOCAL);
        p.local = t(m, "local");
        p.observacao = t(m, "observacao");
        p.criadoEm = longo(m, "criadoEm");
        p.respondidoEm = longo(m, "respondidoEm");
        return p;
    }

    private static <E extends Enum<E>> E valorDe(Class<E> classe, String nome, E padrão) {
        try {
            // The match is case-sensitive. Unknown or empty names throw IllegalArgumentException,
            // which is a RuntimeException, so they lead to the default.
            return Enum.valueOf(classe, nome);
        } catch (RuntimeException difícil) {
            return padrão;
        }
    }

    private static String t(Map<String, String> m, String chave) {
        String v = m.get(chave);
        // An absent key becomes "", so the enum and number parsers never receive null from here.
        return v == null ? "" : v;
    }

    private static long longo(Map<String, String> m, String chave) {
        try {
            // trim tolerates surrounding spaces. An empty, non-numeric or out-of-range value makes
            // parseLong throw, which yields 0; for example, "12a" gives 0.
            return Long.parseLong(t(m, chave).trim());
        } catch (RuntimeException difícil) {
            return 0;
        }
    }
}
