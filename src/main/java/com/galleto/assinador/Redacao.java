/*
 * Scrubs diagnostic text of machine-specific and personal data. `marcadores` builds a `Marcadores`
 * once, holding the machine's temp, app-data, OneDrive, profile or home paths as `{path,
 * placeholder}` pairs sorted longest first. `redigir` uses it to replace each path at name
 * boundaries, then applies the fixed Windows profile, UNC and username patterns, then masks
 * e-mails and CPFs. `varrerFinal` is a final sweep over the same `Marcadores`. It catches Windows
 * paths in JSON-escaped form, launch tokens and lowercase hex runs, and adds its replacements to a
 * caller-supplied counter. Neither pass modifies the `Marcadores` it receives.
 */
package com.galleto.assinador;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Redação de textos de diagnóstico: troca os caminhos da máquina por marcadores, esconde perfis de
 * usuário do Windows, servidores UNC, e-mails, CPFs e segredos hexadecimais.
 *
 * <p>Não lê o ambiente por conta própria: recebe as amostras da máquina prontas em {@link Marcadores}.
 */
final class Redacao {

    /**
     * Static helpers only; the class is never instantiated.
     */
    private Redacao() {}

    // ===================================================================================
    //  Amostras colhidas da própria máquina
    // ===================================================================================

    /**
     * Amostras da máquina: pares {@code {caminho, marcador}}, do caminho mais longo para o mais curto,
     * e o usuário do SO.
     */
    static final class Marcadores {
        /** Se as trocas seguem as regras do Windows (sem distinção de caixa, barras invertidas). */
        final boolean windows;
        /**
         * Each entry is `{path, placeholder}`, unique by exact string comparison. When built by
         * `marcadores`, entries run from longest to shortest, which `redigir` depends on so a
         * nested path is replaced before its parent.
         */
        final List<String[]> pares;
        /** Usuário do SO, já aparado; "" quando tem menos de dois caracteres. */
        final String usuario;

        Marcadores(boolean windows, List<String[]> pares, String usuario) {
            this.windows = windows;
            this.pares = pares;
            this.usuario = usuario;
        }
    }

    /**
     * Monta o conjunto de marcadores a partir do mapa de ambiente, da pasta do usuário, do usuário do
     * SO e da pasta temporária. Os pares saem em ordem de comprimento decrescente, para que o caminho
     * mais específico seja trocado antes do mais geral.
     */
    static Marcadores marcadores(boolean windows, Map<String, String> amb,
                                 String pastaUsuario, String usuarioSo, String tmpdirQualificado) {
        List<String[]> pares = new ArrayList<>();
        if (windows) {
            // When `TEMP`, `TMP` and the qualified tmpdir normalize to the same text, only the
            // first pair survives; all three share `%TEMP%` anyway.
            acrescentar(pares, valorAmbiente(amb, "TEMP"), "%TEMP%", true);
            acrescentar(pares, valorAmbiente(amb, "TMP"), "%TEMP%", true);
            acrescentar(pares, tmpdirQualificado, "%TEMP%", true);
            // If these folders lie under `USERPROFILE`, the length sort below makes them match
            // first, so they keep their own placeholder instead of becoming `%USERPROFILE%\...`.
            acrescentar(pares, valorAmbiente(amb, "LOCALAPPDATA"), "%LOCALAPPDATA%", true);
            acrescentar(pares, valorAmbiente(amb, "APPDATA"), "%APPDATA%", true);
            // As variáveis do OneDrive (geral, corporativa e pessoal) levam todas ao mesmo marcador.
            acrescentar(pares, valorAmbiente(amb, "OneDrive"), "%OneDrive%", true);
            acrescentar(pares, valorAmbiente(amb, "OneDriveCommercial"), "%OneDrive%", true);
            acrescentar(pares, valorAmbiente(amb, "OneDriveConsumer"), "%OneDrive%", true);
            acrescentar(pares, valorAmbiente(amb, "USERPROFILE"), "%USERPROFILE%", true);
            // A pasta do usuário costuma repetir USERPROFILE; repetidos são descartados.
            acrescentar(pares, pastaUsuario, "%USERPROFILE%", true);
        } else {
            // Outside Windows, matching is case-sensitive and no backslash variant is added.
            acrescentar(pares, tmpdirQualificado, "$TMPDIR", false);
            acrescentar(pares, pastaUsuario, "$HOME", false);
        }
        // `Collections.sort` is stable, so equal-length paths keep the order of the calls above,
        // and the first placeholder added for a length wins ties.
        Collections.sort(pares, new Comparator<String[]>() {
            @Override public int compare(String[] a, String[] b) {
                return Integer.compare(b[0].length(), a[0].length());
            }
        });
        // A null user becomes "", and names shorter than two characters are dropped. That leaves
        // `usuario` empty, which makes `redigir` skip its username pass.
        String u = usuarioSo == null ? "" : usuarioSo.trim();
        return new Marcadores(windows, pares, u.length() >= 2 ? u : "");
    }

    private static String valorAmbiente(Map<String, String> amb, String chave) {
        // A null map makes every lookup null, and `acrescentar` then adds nothing for it.
        return amb == null ? null : amb.get(chave);
    }

    /**
     * Acrescenta o caminho bruto, o absoluto e o canônico, já normalizados; os que
     * {@link #caminhoUtil(String, boolean)} recusa e os repetidos ficam de fora.
     */
    private static void acrescentar(List<String[]> pares, String cru, String marcador, boolean windows) {
        // Unset variables arrive as null and contribute no pair.
        if (cru == null) {
            return;
        }
        List<String> formas = new ArrayList<>();
        formas.add(cru);
        // The absolute form resolves a relative value against the working directory, so both
        // spellings can be matched.
        formas.add(new File(cru).getAbsolutePath());
        try {
            // The canonical form may throw; the broad catch keeps the raw and absolute forms in
            // that case.
            formas.add(new File(cru).getCanonicalPath());
        } catch (Exception ignorado) { /* sem forma canônica: ficam as outras */ }
        for (String f : formas) {
            String norm = normalizar(f, windows);
            // Forms that normalize to something too short or to a root are skipped, while the
            // other forms of the same value may still be added.
            if (!caminhoUtil(norm, windows)) {
                continue;
            }
            adicionarSemRepetir(pares, norm, marcador);
            if (windows) { // o mesmo caminho escrito com "/"
                // Example: `C:\Temp\x` is also stored as `C:/Temp/x` with the same placeholder,
                // since text may contain either separator.
                adicionarSemRepetir(pares, norm.replace('\\', '/'), marcador);
            }
        }
    }

    private static void adicionarSemRepetir(List<String[]> pares, String chave, String marcador) {
        for (String[] p : pares) {
            if (p[0].equals(chave)) {
                return;
            }
        }
        pares.add(new String[] {chave, marcador});
    }

    /** No Windows tira o prefixo <code>\\?\</code> e troca "/" por "\"; em todo SO tira as barras finais. */
    private static String normalizar(String caminho, boolean windows) {
        // Example on Windows: `\\?\C:\Temp\` becomes `C:\Temp`; on other systems `/tmp/` becomes
        // `/tmp`.
        String c = caminho.trim();
        if (windows) {
            if (c.startsWith("\\\\?\\")) {
                c = c.substring(4);
            }
            c = c.replace('/', '\\');
            // The length guard stops at three characters, so a drive root `C:\` keeps its
            // backslash.
            while (c.length() > 3 && c.endsWith("\\")) {
                c = c.substring(0, c.length() - 1); // "C:\" fica
            }
        } else {
            // The guard leaves a lone `/` intact rather than emptying it.
            while (c.length() > 1 && c.endsWith("/")) {
                c = c.substring(0, c.length() - 1);
            }
        }
        return c;
    }

    /** Recusa amostras com menos de quatro caracteres, a raiz de um drive do Windows e "/". */
    private static boolean caminhoUtil(String norm, boolean windows) {
        // Four characters minimum: `/tmp` passes, while `/a` and `C:\` are refused.
        if (norm.length() < 4) {
            return false;
        }
        if (windows && norm.matches("(?i)[A-Z]:\\\\?")) {
            return false;
        }
        return !"/".equals(norm);
    }

    // ===================================================================================
    //  Padrões fixos (sem amostra de máquina)
    // ===================================================================================

    /**
     * <code>C:\Users\&lt;nome&gt;</code>, com ou sem o prefixo <code>\\?\</code>; os perfis Public,
     * Default, Default User e All Users ficam.
     */
    private static final Pattern PERFIL = Pattern.compile(
            "(?i)(\\\\\\\\\\?\\\\)?[A-Z]:[\\\\/]Users[\\\\/](?!(?:Public|Default|Default User|All Users)(?![A-Za-z0-9]))[^\\\\/:*?\"<>|\\r\\n]+");

    /** Prefixo <code>\\servidor\</code> de caminhos UNC. */
    private static final Pattern UNC = Pattern.compile("(?<![\\\\\\w]|\\b[A-Za-z]:)\\\\\\\\[^\\\\/\"\\s]+\\\\");

    /** E-mails soltos no texto. */
    private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");

    /** CPF na forma pontuada <code>000.000.000-00</code> ou como onze dígitos soltos. */
    private static final Pattern CPF = Pattern.compile(
            "\\d{3}\\.\\d{3}\\.\\d{3}-\\d{2}|(?<!\\d)\\d{11}(?!\\d)");

    /**
     * Troca os caminhos da máquina por marcadores; no Windows também perfis de usuário, servidores UNC
     * e o nome do usuário entre barras. Por fim mascara e-mails e CPFs.
     */
    static String redigir(String texto, Marcadores m) {
        // Null input is returned as null; an empty string passes through unchanged.
        if (texto == null) {
            return null;
        }
        String t = texto;
        for (String[] par : m.pares) {
            // Pairs are applied in list order, longest first, and case-insensitively on Windows.
            t = trocarEmFronteira(t, par[0], par[1], m.windows);
        }
        if (m.windows) {
            // `quoteReplacement` keeps the backslashes of the UNC placeholder literal; without it
            // `replaceAll` would read them as escapes.
            t = PERFIL.matcher(t).replaceAll(Matcher.quoteReplacement("<perfil de usuário>"));
            t = UNC.matcher(t).replaceAll(Matcher.quoteReplacement("\\\\<servidor>\\"));
            if (!m.usuario.isEmpty()) { // o nome do usuário logo após "\" ou "/"
                t = Pattern.compile("(?i)(?<=[\\\\/])" + Pattern.quote(m.usuario) + "(?=[\\\\/]|$)")
                        .matcher(t).replaceAll("%USERNAME%");
            }
        }
        // E-mails are masked before CPFs, so digits inside an address become part of `<email>` and
        // are not counted again.
        t = EMAIL.matcher(t).replaceAll("<email>");
        t = CPF.matcher(t).replaceAll("<cpf>");
        return t;
    }

    /**
     * Varredura final: no Windows, os caminhos na forma escapada em JSON; depois tokens na linha de
     * comando e sequências hex. Soma em {@code rotinas[0]} as trocas feitas.
     */
    static String varrerFinal(String s, Marcadores m, int[] rotinas) {
        // `rotinas` must have at least one element; only `rotinas[0]` is incremented.
        String t = s;
        if (m.windows) {
            for (String[] p : m.pares) {
                String multiBarra = Json.texto(p[0]); // o caminho como string JSON, com as barras escapadas
                // Only the inner part of the JSON form is searched: its first and last characters
                // are dropped. The counter grows once per pair that changed the text, not once per
                // occurrence.
                String trocado = trocarEmFronteira(t, multiBarra.substring(1, multiBarra.length() - 1), p[1], true);
                if (!trocado.equals(t)) {
                    rotinas[0]++;
                    t = trocado;
                }
            }
        }
        // `$1` puts back `abertura` or `relancado`. Because the pattern refuses an already
        // redacted value, a second sweep neither changes nor counts it.
        t = trocarRotina(TOKEN_NA_LINHA, t, "-Dlexsigner.$1.token=<redigido>", rotinas);
        // The 32-digit lowercase hex form is the shape `Relancamento.segredo` produces. A `32:32`
        // pair counts as one replacement.
        t = trocarRotina(HEX_32, t, "<redigido>", rotinas);
        t = trocarRotina(HEX_48, t, "<redigido>", rotinas);
        return t;
    }

    // Tokens de abertura e de relançamento na linha de comando; o que já foi redigido não casa de novo.
    private static final Pattern TOKEN_NA_LINHA = Pattern.compile(
            "(?i)-Dlexsigner\\.(abertura|relancado)\\.token=(?!<redigido>)[^\\s\"\\\\,]*");
    // Hex minúsculo de 32 dígitos (ou o par 32:32) e de 48 dígitos, fora de sequências hex maiores.
    private static final Pattern HEX_32 = Pattern.compile(
            "(?<![0-9A-Fa-f])[0-9a-f]{32}(?::[0-9a-f]{32})?(?![0-9A-Fa-f])");
    /**
     * The lookarounds also exclude uppercase hex, so a 48-digit run is never split into a 32-digit
     * match here or there.
     */
    private static final Pattern HEX_48 = Pattern.compile(
            "(?<![0-9A-Fa-f])[0-9a-f]{48}(?![0-9A-Fa-f])");

    /**
     * Troca todas as ocorrências do padrão, contando cada uma; sem ocorrências devolve o próprio texto.
     */
    private static String trocarRotina(Pattern padrao, String t, String r, int[] rotinas) {
        Matcher ma = padrao.matcher(t);
        StringBuffer sb = new StringBuffer();
        boolean achou = false;
        while (ma.find()) {
            achou = true;
            // Each match counts, unlike the per-pair count for JSON paths in `varrerFinal`.
            rotinas[0]++;
            ma.appendReplacement(sb, r);
        }
        if (!achou) {
            // When nothing matched, no copy is built and the input itself is returned.
            return t;
        }
        ma.appendTail(sb);
        return sb.toString();
    }

    /**
     * Troca o trecho pelo marcador só onde ele não está colado a outro nome: nem precedido nem seguido
     * de um caractere de nome.
     */
    static String trocarEmFronteira(String texto, String trecho, String marcador, boolean semCaixa) {
        // The builder is created only on the first match, so text without matches comes back as
        // the same string.
        StringBuilder sb = null;
        int inicio = 0;
        int i = 0;
        int n = trecho.length();
        while (i + n <= texto.length()) {
            // A candidate is skipped if it differs (ignoring case when `semCaixa`), is preceded by
            // a name character, or is followed by one. Example with `C:\Temp`: `C:\Temp2\x` is
            // left alone, `C:\Temp\x` becomes `%TEMP%\x`.
            if (!texto.regionMatches(semCaixa, i, trecho, 0, n)
                    || (i > 0 && caractereDeNomeAntes(texto.charAt(i - 1)))
                    || (i + n < texto.length() && caractereDeNome(texto.charAt(i + n)))) {
                i++;
                continue;
            }
            if (sb == null) {
                sb = new StringBuilder(texto.length());
            }
            sb.append(texto, inicio, i).append(marcador);
            // Scanning resumes after the replaced text, so matches never overlap.
            i += n;
            inicio = i;
        }
        return sb == null ? texto : sb.append(texto, inicio, texto.length()).toString();
    }

    /** Caracteres que, antes do trecho, indicam que ele é parte de outro nome. */
    private static boolean caractereDeNomeAntes(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == '~';
    }

    /** Depois do trecho, o espaço também conta como parte do nome. */
    private static boolean caractereDeNome(char c) {
        // A trailing space counts as part of a name: `C:\Program` does not match inside
        // `C:\Program Files`.
        return caractereDeNomeAntes(c) || c == ' ';
    }

    /** Corta o texto no limite de caracteres, acrescentando reticências. */
    static String cortar(String s, int limite) {
        if (s == null) {
            return null;
        }
        // The result can be one character longer than `limite` because of the appended ellipsis.
        return s.length() > limite ? s.substring(0, limite) + "…" : s;
    }

    /** O texto em minúsculas, independente do idioma da máquina. */
    static String simples(String texto) {
        // `Locale.ROOT` makes the result independent of the default locale, so `I` becomes `i`
        // even under a Turkish locale.
        return texto.toLowerCase(Locale.ROOT);
    }
}
