/*
 * Builds the list of drivers offered for selection by merging three sources into one row per
 * canonical path: libraries found by the probe, built-in drivers rejected by the package check,
 * and identified libraries. Each probe finding is classified into an Estado with a reason text,
 * and rows are sorted by state weight and then by origin. linhaDe later finds the row for a file
 * through the same canonical key. Only the chosen file can become APLICAVEL; every other native
 * PKCS#11 module is PRONTO.
 */
package com.galleto.assinador;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A lista de drivers: bibliotecas achadas pela sonda, drivers embutidos
 * recusados na conferência do pacote e bibliotecas identificadas.
 *
 *   montar(achados, rejeitados, identificados, arquivoEscolhido)
 *       → um caminho aparece uma vez só (a primeira lista que o traz vence);
 *         ordenado por estado e depois por origem. Selecionável =
 *         APLICAVEL/PRONTO.
 *   linhaDe(linhas, arquivoEscolhido)
 *       → a linha daquele arquivo, ou null.
 */
public final class ModeloDrivers {

    private ModeloDrivers() {}

    /**
     * Declaration order matches the weights in peso, but sorting uses peso, not the ordinal.
     */
    public enum Estado {
        APLICAVEL,      // módulo PKCS#11 nativo e é o arquivo escolhido
        PRONTO,         // módulo PKCS#11 nativo
        OUTRO_MODO,     // módulo PKCS#11 que só roda via Rosetta
        INCOMPATIVEL,   // não roda nesta máquina
        NAO_PKCS11,     // não exporta C_GetFunctionList
        NAO_BIBLIOTECA, // não é uma biblioteca utilizável
        RECUSADO        // veio do pacote (embutido) mas a conferência recusou
    }

    /**
     * Immutable row; razao is empty exactly for rows built as selectable.
     */
    public static final class Linha {
        public final File arquivo;
        public final String chave;        // caminho canônico (igualdade entre listas)
        public final String familia;
        public final String nomeFamilia;
        public final String arquiteturas; // fatias unidas por "+", ou "?"
        public final SondaA3.Origem origem;
        public final String versao;       // "" quando desconhecida
        public final Estado estado;
        public final String razao;        // "" quando selecionável; o porquê, caso contrário
        public final SondaA3.Achado achado; // null para recusados do embutido

        Linha(File arquivo, String chave, String familia, String nomeFamilia, String arquiteturas,
              SondaA3.Origem origem, String versao, Estado estado, String razao,
              SondaA3.Achado achado) {
            this.arquivo = arquivo;
            this.chave = chave;
            this.familia = familia;
            this.nomeFamilia = nomeFamilia;
            this.arquiteturas = arquiteturas;
            this.origem = origem;
            this.versao = versao;
            this.estado = estado;
            this.razao = razao;
            this.achado = achado;
        }

        /**
         * Only native PKCS#11 modules are selectable; OUTRO_MODO rows are listed but cannot be
         * chosen.
         */
        public boolean selecionavel() {
            return estado == Estado.APLICAVEL || estado == Estado.PRONTO;
        }

        /** Rótulo da lista: família · arquivo · arquiteturas · origem [versão]. */
        public String rotulo() {
            // For example "Nome  ·  libx.so  ·  arm64+x86_64  ·  instalado 2.1"; with an empty
            // version, no trailing space is added.
            return nomeFamilia + "  ·  " + arquivo.getName()
                    + "  ·  " + arquiteturas
                    + "  ·  " + textoDaOrigem(origem) + (versao.isEmpty() ? "" : " " + versao);
        }

        @Override
        public String toString() {
            return rotulo();
        }
    }

    /** Monta a lista ordenada de linhas a partir das três fontes. */
    public static List<Linha> montar(List<SondaA3.Achado> descobertas,
                                     List<DriversEmbutidos.Rejeitado> recusados,
                                     List<SondaA3.Achado> identificados,
                                     File escolhido) {
        // A chave canônica (caminho) une as listas: o mesmo arquivo visto
        // por caminhos diferentes vira uma linha só.
        String chaveEscolhida = escolhido == null ? null : canonico(escolhido);
        // Insertion order records which list first supplied each path; the stable sort keeps that
        // order as the final tiebreaker.
        Map<String, Linha> porChave = new LinkedHashMap<>();
        for (SondaA3.Achado a : naoNula(descobertas))
            acrescentar(porChave, a, chaveEscolhida);
        // A rejected built-in is added only if no discovery already produced its path, so a probe
        // result for the same file hides the rejection.
        if (recusados != null) for (DriversEmbutidos.Rejeitado r : recusados) {
            String c = canonico(r.arquivo);
            if (!porChave.containsKey(c)) porChave.put(c, new Linha(r.arquivo, c,
                    r.familia, nomeDe(r.familia, r.familia), "?",
                    SondaA3.Origem.EMBUTIDO, "", Estado.RECUSADO,
                    "Recusado na conferência do pacote: " + r.motivo, null));
        }
        // Identified libraries come last and only fill in paths that neither earlier list had.
        for (SondaA3.Achado a : naoNula(identificados))
            acrescentar(porChave, a, chaveEscolhida);

        List<Linha> linhas = new ArrayList<>(porChave.values());
        // Collections.sort is stable, so rows with equal weight and origin keep the merge order:
        // discoveries, then rejected built-ins, then identified libraries. Origin order is the
        // declaration order of SondaA3.Origem.
        Collections.sort(linhas, (x, y) -> {
            int peso = Integer.compare(peso(x.estado), peso(y.estado));
            if (peso != 0) return peso;
            return Integer.compare(x.origem.ordinal(), y.origem.ordinal());
        });
        return linhas;
    }

    private static void acrescentar(Map<String, Linha> porChave, SondaA3.Achado a,
                                     String chaveEscolhida) {
        String c = canonico(a.arquivo);
        // The first entry wins: later entries for the same canonical path are dropped, not merged.
        if (!porChave.containsKey(c)) porChave.put(c, linhaDe(a, c, chaveEscolhida));
    }

    /** A linha correspondente ao arquivo, ou null. */
    public static Linha linhaDe(List<Linha> linhas, File arquivo) {
        if (arquivo == null) return null;
        String chave = canonico(arquivo);
        // A linear scan comparing canonical paths, so a symbolic link or relative path to the same
        // file still matches; returns null when absent.
        for (Linha l : linhas) if (l.chave.equals(chave)) return l;
        return null;
    }

    private static Linha linhaDe(SondaA3.Achado a, String chave, String chaveEscolhida) {
        Estado estado;
        String razao;
        // NATIVA splits on the pkcs11 flag, ROSETTA becomes OUTRO_MODO or NAO_PKCS11, INCOMPATIVEL
        // maps directly, and any other verdict becomes NAO_BIBLIOTECA; every non-native case takes
        // its reason from SondaA3.orientacao.
        switch (a.veredito) {
            case NATIVA:
                if (a.pkcs11) {
                    // O arquivo escolhido é o aplicável; os demais ficam prontos.
                    estado = chave.equals(chaveEscolhida)
                            ? Estado.APLICAVEL : Estado.PRONTO;
                    razao = "";
                } else {
                    estado = Estado.NAO_PKCS11;
                    razao = a.arquivo.getName()
                            + " não exporta C_GetFunctionList: não é o módulo PKCS#11 do driver.";
                }
                break;
            case ROSETTA:
                estado = a.pkcs11 ? Estado.OUTRO_MODO : Estado.NAO_PKCS11;
                razao = SondaA3.orientacao(a);
                break;
            case INCOMPATIVEL:
                estado = Estado.INCOMPATIVEL;
                razao = SondaA3.orientacao(a);
                break;
            default:
                estado = Estado.NAO_BIBLIOTECA;
                razao = SondaA3.orientacao(a);
                break;
        }
        // Null or empty slices give "?"; otherwise a slice list of arm64 and x86_64 becomes
        // "arm64+x86_64".
        String arquiteturas = (a.fatias == null || a.fatias.isEmpty())
                ? "?" : String.join("+", a.fatias);
        return new Linha(a.arquivo, chave, a.familia, nomeDe(a.familia, a.rotulo),
                arquiteturas, a.origem, a.versao == null ? "" : a.versao, estado, razao, a);
    }

    /** Aplicável > pronto > outro modo > incompatível > não é PKCS#11 > não é biblioteca > recusado. */
    private static int peso(Estado e) {
        // The default covers RECUSADO, whose weight of 6 places rejected built-ins last.
        switch (e) {
            case APLICAVEL: return 0;
            case PRONTO: return 1;
            case OUTRO_MODO: return 2;
            case INCOMPATIVEL: return 3;
            case NAO_PKCS11: return 4;
            case NAO_BIBLIOTECA: return 5;
            default: return 6;
        }
    }

    private static String nomeDe(String familia, String rotuloDaSonda) {
        // The catalog name wins; otherwise the probe label is cut at " · embutido", so "Foo ·
        // embutido 2" becomes "Foo", and an empty result falls back to the family. For rejected
        // entries, montar passes the family itself as the label.
        CatalogoTokens.Familia f = CatalogoTokens.carregar().familia(familia);
        if (f != null) return f.nome;
        String r = rotuloDaSonda == null ? "" : rotuloDaSonda;
        int embutido = r.indexOf(" · embutido");
        if (embutido >= 0) r = r.substring(0, embutido);
        return r.isEmpty() ? familia : r;
    }

    static String textoDaOrigem(SondaA3.Origem origem) {
        // Any origin other than EMBUTIDO and MANUAL reads as "instalado".
        switch (origem) {
            case EMBUTIDO: return "embutido";
            case MANUAL: return "escolhido à mão";
            default: return "instalado";
        }
    }

    private static List<SondaA3.Achado> naoNula(List<SondaA3.Achado> l) {
        // Lets montar treat a null list as an empty one.
        return l == null ? Collections.emptyList() : l;
    }

    /** Caminho comparável entre listas: resolve links simbólicos quando possível. */
    static String canonico(File arquivo) {
        try {
            // toRealPath fails for files that do not exist; the fallbacks are getCanonicalPath and
            // then the absolute path, so a missing file still gets a comparable key.
            return arquivo.toPath().toRealPath().toString();
        } catch (Exception ignorado) {
            try {
                return arquivo.getCanonicalPath();
            } catch (IOException e) {
                return arquivo.getAbsolutePath();
            }
        }
    }
}
