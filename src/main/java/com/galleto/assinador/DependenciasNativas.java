/*
 * Plans how a native Windows module's DLL dependencies would be resolved, without loading
 * anything. planejar reads the module's imports through PE and resolves each name once, ignoring
 * case: a file of that name in the module's own folder is a neighbour and is planned in turn, a
 * name the Sistema provides is left to Windows, and anything else is missing. Neighbours come out
 * in load order, each after the neighbours it needs. A Sistema is a set of DLL names plus folders
 * whose DLLs count as the system's; API-set names are always the system's. doWindows describes the
 * running machine by its system folder.
 */
package com.galleto.assinador;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Dependências nativas de um módulo do Windows: o que vem da pasta dele, o que vem do sistema e
 * o que falta.
 */
final class DependenciasNativas {

    private DependenciasNativas() {
    }

    /** As DLLs que o sistema fornece: nomes conhecidos e as DLLs de algumas pastas. */
    static final class Sistema {
        /** Nomes em minúsculas. */
        private final Set<String> nomes = new HashSet<>();

        /**
         * @param nomes nomes de DLLs que o sistema fornece (por exemplo as KnownDLLs)
         * @param pastas pastas cujas DLLs contam como do sistema, listadas agora
         */
        Sistema(Collection<String> nomes, List<File> pastas) {
            for (String n : nomes) {
                this.nomes.add(n.toLowerCase(Locale.ROOT));
            }
            for (File p : pastas) {
                // An unreadable folder adds nothing, so a Sistema is always built.
                String[] lista = p.list();
                if (lista == null) {
                    continue;
                }
                for (String n : lista) {
                    this.nomes.add(n.toLowerCase(Locale.ROOT));
                }
            }
        }

        /** Se o sistema resolve a DLL de nome dado, sem olhar a caixa. */
        boolean fornece(String nomeDll) {
            String n = nomeDll.toLowerCase(Locale.ROOT);
            // API-set names are virtual: the Windows loader maps them, no file carries them.
            return n.startsWith("api-ms-win-") || n.startsWith("ext-ms-") || nomes.contains(n);
        }
    }

    /** O plano de carga de um módulo. */
    static final class Plano {
        /** As DLLs da pasta do módulo, na ordem de carga (dependências antes), sem o módulo. */
        final List<File> vizinhos;
        /** Os nomes deixados ao sistema, como escritos nas importações. */
        final List<String> doSistema;
        /** O que falta, cada um com o módulo que o pede. */
        private final List<String> faltando;

        Plano(List<File> vizinhos, List<String> doSistema, List<String> faltando) {
            this.vizinhos = Collections.unmodifiableList(vizinhos);
            this.doSistema = Collections.unmodifiableList(doSistema);
            this.faltando = Collections.unmodifiableList(faltando);
        }

        /** Se toda dependência foi resolvida. */
        boolean completo() {
            return faltando.isEmpty();
        }

        /** Uma oração em minúsculas, sem ponto final, que diz o que falta (ou que nada falta). */
        String explicar() {
            if (faltando.isEmpty()) {
                return "todas as dependências foram resolvidas (" + vizinhos.size() + " da pasta, "
                        + doSistema.size() + " do sistema)";
            }
            if (faltando.size() == 1) {
                return "falta a DLL " + faltando.get(0)
                        + ", que não está na pasta do módulo nem no sistema";
            }
            return "faltam as DLLs " + String.join(", ", faltando)
                    + ", que não estão na pasta do módulo nem no sistema";
        }
    }

    /** O sistema desta máquina: a pasta de sistema do Windows, vista pela JVM em uso. */
    static Sistema doWindows() {
        String raiz = raizDoWindows();
        File sistema = new File(raiz, "System32");
        // A 32-bit JVM on 64-bit Windows loads its system DLLs from SysWOW64.
        File wow = new File(raiz, "SysWOW64");
        if ("32".equals(System.getProperty("sun.arch.data.model")) && wow.isDirectory()) {
            sistema = wow;
        }
        return new Sistema(Collections.<String>emptyList(), Collections.singletonList(sistema));
    }

    /**
     * Planeja a carga de {@code modulo}: percorre as dependências de cada DLL da pasta, uma vez
     * por nome.
     *
     * @throws IOException quando um cabeçalho não pode ser lido
     */
    static Plano planejar(File modulo, PE pe, Sistema sistema) throws IOException {
        File m = modulo.getAbsoluteFile();
        List<File> vizinhos = new ArrayList<>();
        List<String> doSistema = new ArrayList<>();
        List<String> faltando = new ArrayList<>();
        Set<String> vistos = new HashSet<>();
        // The module itself counts as seen, so a cycle back to it ends there.
        vistos.add(m.getName().toLowerCase(Locale.ROOT));
        visitar(m, m.getParentFile(), pe, sistema, vistos, vizinhos, doSistema, faltando);
        return new Plano(vizinhos, doSistema, faltando);
    }

    private static void visitar(File f, File pasta, PE pe, Sistema sistema, Set<String> vistos,
            List<File> vizinhos, List<String> doSistema, List<String> faltando) throws IOException {
        for (String nome : pe.dependencias(f).todas()) {
            if (!vistos.add(nome.toLowerCase(Locale.ROOT))) {
                continue;
            }
            File vizinho = naPasta(pasta, nome);
            if (vizinho != null) {
                // Added after its own dependencies: that is the load order.
                visitar(vizinho, pasta, pe, sistema, vistos, vizinhos, doSistema, faltando);
                vizinhos.add(vizinho);
            } else if (sistema.fornece(nome)) {
                doSistema.add(nome);
            } else {
                faltando.add(nome + " (exigida por " + f.getName() + ")");
            }
        }
    }

    /** O arquivo da pasta cujo nome é {@code nomeDll} sem olhar a caixa, ou null. */
    static File naPasta(File pasta, String nomeDll) {
        File[] arquivos = pasta == null ? null : pasta.listFiles();
        if (arquivos == null) {
            return null;
        }
        for (File a : arquivos) {
            if (a.getName().equalsIgnoreCase(nomeDll) && a.isFile()) {
                return a;
            }
        }
        return null;
    }

    /** A pasta do Windows, como caminho absoluto: %SystemRoot%, %windir% ou C:\Windows. */
    static String raizDoWindows() {
        for (String var : new String[] {"SystemRoot", "windir"}) {
            String v = System.getenv(var);
            if (v != null && !v.trim().isEmpty()) {
                return v.trim();
            }
        }
        return "C:\\Windows";
    }
}
