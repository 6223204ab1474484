/*
 * Lists the native libraries loaded in this JVM by calling the vmDynlibs operation of the
 * DiagnosticCommand MBean and parsing its text. analisar maps each line's absolute path to a
 * lowercase file name with its distinct paths, counts Windows-format lines and records the first
 * reason to distrust the list. mapeados and interpretar return the map only when there is no such
 * reason, and null otherwise or on any failure. resumo gives the same verdict as three strings for
 * diagnostics. mesmoCaminho compares paths loosely for callers matching against this list.
 */
package com.galleto.assinador;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.ObjectName;

/**
 * Os módulos nativos mapeados nesta JVM, lidos de dentro dela mesma pelo comando de
 * diagnóstico {@code vmDynlibs}, via JMX.
 *
 * <p>A lista só é aceita como evidência quando parece completa: no Windows ela pode vir
 * cortada em {@value #MAXIMO_DO_HOTSPOT_NO_WINDOWS} módulos, com caminhos no limite de
 * MAX_PATH ou com módulos sem caminho.
 */
public final class ModulosDoProcesso {

    /**
     * Reaching this many Windows-format lines is treated as a list that was cut short.
     */
    static final int MAXIMO_DO_HOTSPOT_NO_WINDOWS = 128;

    private ModulosDoProcesso() {
    }

    /**
     * @return {@code nome-em-minúsculas -> caminhos}, ou {@code null} se a leitura falhou
     *         ou não é confiável.
     */
    public static Map<String, List<String>> mapeados() {
        try {
            String saida = saidaDoVmDynlibs();
            return saida == null ? null : interpretar(saida);
        } catch (Exception indisponivel) {
            return null;
        }
    }

    private static String saidaDoVmDynlibs() throws Exception {
        // A single null argument with a String[] signature runs the command with no options; a
        // result that is not a String becomes null.
        Object saida = ManagementFactory.getPlatformMBeanServer().invoke(
                new ObjectName("com.sun.management:type=DiagnosticCommand"),
                "vmDynlibs", new Object[] {null}, new String[] {String[].class.getName()});
        return saida instanceof String ? (String) saida : null;
    }

    /**
     * Resumo da leitura para diagnóstico.
     *
     * @return {@code {"sim" ou "não", linhas do Windows, motivo}}; o motivo é vazio quando
     *         a lista é confiável.
     */
    public static String[] resumo() {
        try {
            // A null output reaches analisar as "saída ausente". Exceptions and LinkageErrors both
            // give "não", "0" and the error's class name.
            Analise a = analisar(saidaDoVmDynlibs());
            return new String[] {
                    a.motivo == null ? "sim" : "não",
                    String.valueOf(a.linhasDoWindows),
                    a.motivo == null ? "" : a.motivo };
        } catch (Exception | LinkageError ilegivel) {
            return new String[] { "não", "0",
                    "JMX indisponível: " + ilegivel.getClass().getSimpleName() };
        }
    }

    /**
     * O mapa lido, quantas linhas no formato do Windows ele teve e, quando não é confiável,
     * o motivo.
     */
    static final class Analise {
        final Map<String, List<String>> mapa;
        final int linhasDoWindows;
        final String motivo;

        Analise(Map<String, List<String>> mapa, int linhasDoWindows, String motivo) {
            this.mapa = mapa;
            this.linhasDoWindows = linhasDoWindows;
            this.motivo = motivo;
        }
    }

    /** Começo de um caminho com letra de unidade. */
    private static final Pattern UNIDADE = Pattern.compile("[A-Za-z]:[\\\\/]");
    /** A linha do Windows começa com a faixa de endereços do módulo. */
    private static final Pattern FAIXA_WINDOWS = Pattern.compile(
            "^\\s*0x[0-9A-Fa-f]+\\s+-\\s+0x[0-9A-Fa-f]+");

    /**
     * @param saida a saída bruta do {@code vmDynlibs}
     * @return o mapa, ou {@code null} quando a leitura não é evidência suficiente.
     */
    public static Map<String, List<String>> interpretar(String saida) {
        Analise a = analisar(saida);
        return a.motivo == null ? a.mapa : null;
    }

    static Analise analisar(String saida) {
        if (saida == null) {
            return new Analise(new LinkedHashMap<String, List<String>>(), 0, "saída ausente");
        }
        Map<String, List<String>> mapa = new LinkedHashMap<String, List<String>>();
        int linhasDoWindows = 0;
        boolean limiteMaxPath = false;
        boolean semCaminho = false;
        // Lines are split on LF or CRLF.
        for (String linha : saida.split("\r?\n")) {
            // Every line with an address range is counted, whether or not it has a path.
            if (FAIXA_WINDOWS.matcher(linha).find()) {
                linhasDoWindows++;
            }
            String caminho = caminhoDaLinha(linha);
            if (caminho.isEmpty()) {
                // Linha de módulo do Windows sem caminho torna a lista suspeita.
                semCaminho |= FAIXA_WINDOWS.matcher(linha).find();
                continue;
            }
            // A Windows line whose path has 259 or more characters marks the list as suspect.
            if (FAIXA_WINDOWS.matcher(linha).find() && caminho.length() >= 259) {
                limiteMaxPath = true;
            }
            // The file name follows the last '/' or '\\', so C:\Java\bin\server\jvm.dll gives
            // "jvm.dll". A path ending in a separator gives "" and is skipped.
            int barra = Math.max(caminho.lastIndexOf('/'), caminho.lastIndexOf('\\'));
            String nome = caminho.substring(barra + 1).toLowerCase(Locale.ROOT);
            if (nome.isEmpty()) {
                continue;
            }
            List<String> donos = mapa.get(nome);
            if (donos == null) {
                donos = new ArrayList<String>();
                mapa.put(nome, donos);
            }
            // A repeated path is kept once; different paths with the same file name are all kept.
            if (!donos.contains(caminho)) {
                donos.add(caminho);
            }
        }
        String motivo = null;
        // Reasons are checked in priority order and only the first is kept: cut-off, MAX_PATH,
        // missing path, missing JVM library.
        if (linhasDoWindows >= MAXIMO_DO_HOTSPOT_NO_WINDOWS) {
            motivo = "lista no corte de " + MAXIMO_DO_HOTSPOT_NO_WINDOWS + " módulos";
        } else if (limiteMaxPath) {
            motivo = "caminho no limite de MAX_PATH";
        } else if (semCaminho) {
            motivo = "módulo sem caminho";
        } else if (!mapa.containsKey("jvm.dll") && !mapa.containsKey("libjvm.dylib")
                && !mapa.containsKey("libjvm.so")) {
            // Sem a biblioteca da própria JVM, a lista não é deste processo.
            motivo = "a própria JVM não aparece na lista";
        }
        return new Analise(mapa, linhasDoWindows, motivo);
    }

    /** O caminho fica depois do último tab; sem caminho absoluto, devolve "". */
    private static String caminhoDaLinha(String linha) {
        // Accepts text starting with '/' or with two backslashes, or else from the first drive
        // letter on. "0x1 - 0x2\tC:\a\b.dll" gives C:\a\b.dll; text with no absolute path gives
        // "".
        int tab = linha.lastIndexOf('\t');
        String caminho = (tab >= 0 ? linha.substring(tab + 1) : linha).trim();
        if (caminho.startsWith("/") || caminho.startsWith("\\\\")) {
            return caminho;
        }
        Matcher unidade = UNIDADE.matcher(caminho);
        if (unidade.find()) {
            return caminho.substring(unidade.start()).trim();
        }
        // A memory-map line has space-separated fields; the path is the one starting with '/'.
        int inicio = caminho.indexOf(" /");
        return inicio >= 0 ? caminho.substring(inicio + 1).trim() : "";
    }

    /**
     * Compara dois caminhos sem diferenciar caixa, tipo de barra nem o prefixo {@code \\?\}.
     */
    public static boolean mesmoCaminho(String a, String b) {
        // \\?\C:/A/b.dll and c:\a\B.DLL compare as equal.
        return normal(a).equalsIgnoreCase(normal(b));
    }

    private static String normal(String caminho) {
        String c = caminho.trim();
        // The four-character \\?\ prefix is removed before the slashes are unified.
        if (c.startsWith("\\\\?\\")) {
            c = c.substring(4);
        }
        return c.replace('/', '\\');
    }
}
