/*
 * Describes a way to restart the program under another CPU architecture and, when that is
 * possible, builds the full command line for the restart. doMac and doWindows check the host one
 * condition at a time and return at the first failure an instance that carries the reason and,
 * when there is one, a remedy. Only an instance that passes every check has a JVM, a jar and
 * command parts. comando works only on an available instance and joins the launch prefix, JVM
 * options, port and token properties and the jar. A relaunched process recognises itself through
 * the lexsigner.modo property read by idAtivo.
 */
package com.galleto.assinador;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Um modo em que o próprio LexSigner se reinicia em outra arquitetura: modo Intel
 * (Rosetta 2) no Mac com Apple Silicon, modo 32 bits no Windows.
 *
 * <p>Esta classe não abre processo: ela decide se o modo existe e, se existe, entrega o
 * comando completo para relançar o programa nele.
 */
public final class ModoAlternativo {

    /** Prazo para o outro modo ficar de pé. */
    public static final long PRAZO_MS = 90_000L;

    /** "intel" ou "32bits". */
    public final String id;
    /** Como aparece no menu: "modo Intel (Rosetta 2)", "modo 32 bits". */
    public final String rotulo;
    /** O Java que roda. Nulo quando {@link #disponivel()} é falso. */
    public final File jvm;
    /** O jar do programa. */
    private final File jar;
    /** O começo do comando (em Mac: `arch -x86_64` e o Java; em Windows: só o Java). */
    private final List<String> inicio;
    /** Opções da JVM (diretório de recursos, o modo). */
    private final List<String> opcoes;
    /** Quando vazio, o modo existe. */
    public final String motivoIndisponivel;
    /** O que fazer para o modo existir. Vazio quando não há o que fazer. */
    public final String comoResolver;

    /**
     * Both lists are copied and made unmodifiable, so later changes to the caller's lists never
     * reach the command.
     */
    private ModoAlternativo(String id, String rotulo, File jvm, File jar, List<String> inicio,
                            List<String> opcoes, String motivoIndisponivel, String comoResolver) {
        this.id = id;
        this.rotulo = rotulo;
        this.jvm = jvm;
        this.jar = jar;
        this.inicio = Collections.unmodifiableList(new ArrayList<String>(inicio));
        this.opcoes = Collections.unmodifiableList(new ArrayList<String>(opcoes));
        this.motivoIndisponivel = motivoIndisponivel;
        this.comoResolver = comoResolver;
    }

    /**
     * Unavailable instances get a null jvm and jar and empty lists; comando refuses them before it
     * touches jar.
     */
    private static ModoAlternativo indisponivel(String id, String rotulo, String motivo, String resolver) {
        return new ModoAlternativo(id, rotulo, null, null,
                Collections.<String>emptyList(), Collections.<String>emptyList(), motivo, resolver);
    }

    /**
     * Availability depends only on the reason text; every successful factory path passes "".
     */
    public boolean disponivel() {
        return motivoIndisponivel.isEmpty();
    }

    /**
     * O comando para relançar o programa neste modo, com a porta e o token passados como
     * propriedades do sistema.
     */
    public List<String> comando(int porta, String token) {
        // Callers should test disponivel first; otherwise the reason becomes the exception
        // message.
        if (!disponivel()) {
            throw new IllegalStateException(motivoIndisponivel);
        }
        List<String> c = new ArrayList<>(inicio);
        c.addAll(opcoes);
        // Port and token go in as -D properties before -jar, so the new JVM sees them as system
        // properties and not as program arguments. On a Mac the result reads: /usr/bin/arch
        // -x86_64 <java> -Dassinador.recursos=… -Dlexsigner.modo=intel, then port, token, -jar
        // <jar>.
        c.add("-D" + Relancamento.PROP_PORTA + "=" + porta);
        c.add("-D" + Relancamento.PROP_TOKEN + "=" + token);
        c.add("-jar");
        c.add(jar.getAbsolutePath());
        return c;
    }

    /** Onde fica o log do relançamento neste modo. */
    public File registro() {
        // One log per mode id, for example relancamento-intel.log, in the user's data folder.
        return new File(Plataforma.atual().pastaDadosDoUsuario(), "relancamento-" + id + ".log");
    }

    // ---------------------------------------------------------------- Mac

    /**
     * O modo Intel roda uma JVM x86_64 precedida de {@code /usr/bin/arch -x86_64}. Só existe
     * em arm64, com a Rosetta instalada e no aplicativo empacotado.
     */
    public static ModoAlternativo doMac(String arquitetura, File recursos, File jvmX86, boolean tenhoRosetta) {
        String id = "intel";
        String rotulo = "modo Intel (Rosetta 2)";
        String instalarRosetta = "softwareupdate --install-rosetta --agree-to-license";

        // The checks run in a fixed order and the first failure wins: architecture, x86_64 JVM,
        // Rosetta, packaged resources, then jar. On an Intel Mac the architecture message is shown
        // even when no x86_64 JVM exists either.
        if (!"arm64".equals(arquitetura)) {
            return indisponivel(id, rotulo, "Este LexSigner já roda em " + arquitetura
                    + ": o modo Intel só existe para Mac com Apple Silicon.", "");
        }
        if (jvmX86 == null) {
            return indisponivel(id, rotulo,
                    "Não há um Java x86_64 nesta máquina para abrir o modo Intel.",
                    "Se preferir o modo Intel, instale a Rosetta com:\n" + instalarRosetta
                    + "\ne um Java x86_64 (adoptium.net).");
        }
        if (!tenhoRosetta) {
            return indisponivel(id, rotulo, "A Rosetta 2 não está instalada.",
                    "Instale com:\n" + instalarRosetta);
        }
        if (recursos == null) {
            return indisponivel(id, rotulo,
                    "O modo Intel só funciona no aplicativo empacotado.", "");
        }
        File jar = new File(recursos, "LexSigner.jar");
        if (!jar.isFile()) {
            return indisponivel(id, rotulo, "LexSigner.jar não encontrado em " + recursos + ".", "");
        }

        // Prefixing /usr/bin/arch -x86_64 makes the x86_64 java run under Rosetta. recursos is
        // passed along so the relaunched process uses the same resource folder.
        return new ModoAlternativo(id, rotulo, jvmX86, jar,
                Arrays.asList("/usr/bin/arch", "-x86_64", jvmX86.getAbsolutePath()),
                Arrays.asList("-Dassinador.recursos=" + recursos.getAbsolutePath(),
                              "-Dlexsigner.modo=" + id),
                "", "");
    }

    // ------------------------------------------------------------ Windows

    /**
     * O modo 32 bits roda o Java de {@code runtime-x86} que acompanha a instalação, depois de
     * conferir no cabeçalho PE que ele é mesmo de 32 bits.
     */
    public static ModoAlternativo doWindows(String arquitetura, File pastaApp, PE pe) {
        String id = "32bits";
        String rotulo = "modo 32 bits";
        String resolver = "Reinstale o LexSigner com o instalador completo, que traz os dois runtimes.";

        // Only an "x86" host is refused here; any other value goes on to the search.
        if ("x86".equals(arquitetura)) {
            return indisponivel(id, rotulo, "Este LexSigner já roda em 32 bits.", "");
        }
        if (pastaApp == null) {
            return indisponivel(id, rotulo, "O modo 32 bits só funciona no programa instalado.", "");
        }
        // O runtime-x86 pode estar dentro da pasta do programa ou ao lado dela.
        File jvm = primeiroArquivo(
                new File(new File(new File(pastaApp, "runtime-x86"), "bin"), "javaw.exe"),
                pastaApp.getParentFile() == null ? null
                        : new File(new File(new File(pastaApp.getParentFile(), "runtime-x86"), "bin"), "javaw.exe"));
        // The first candidate is pastaApp\runtime-x86\bin\javaw.exe, then the same path under
        // pastaApp's parent. For a root folder the parent candidate is null, and primeiroArquivo
        // skips it.
        if (jvm == null) {
            return indisponivel(id, rotulo,
                    "Esta instalação não traz o Java de 32 bits (runtime-x86\\bin\\javaw.exe).", resolver);
        }

        // Confere a arquitetura real do executável; ilegível conta como não ser de 32 bits.
        String pe32;
        try {
            pe32 = pe.arquitetura(jvm);
        } catch (IOException ilegivel) {
            pe32 = null;
        }
        // Any answer other than "x86", such as another architecture name or null from an
        // unreadable file, appears in the message and blocks the mode.
        if (!"x86".equals(pe32)) {
            return indisponivel(id, rotulo,
                    "O Java em runtime-x86 não é de 32 bits ("
                    + (pe32 == null ? "arquivo ilegível" : pe32) + ").", resolver);
        }
        // O jar pode estar na pasta do programa ou em app/.
        File jar = primeiroArquivo(new File(pastaApp, "LexSigner.jar"),
                                   new File(new File(pastaApp, "app"), "LexSigner.jar"));
        // The jar is looked for directly in pastaApp, then in its app subfolder.
        if (jar == null) {
            return indisponivel(id, rotulo, "LexSigner.jar não encontrado em " + pastaApp + ".", resolver);
        }

        // The 32-bit JVM gets a fixed heap cap and UTF-8 for file, stdout and stderr encoding.
        // assinador.recursos points at the install folder.
        return new ModoAlternativo(id, rotulo, jvm.getAbsoluteFile(), jar,
                Arrays.asList(jvm.getAbsolutePath()),
                Arrays.asList("-Xmx1024m",
                        "-Dfile.encoding=UTF-8", "-Dstdout.encoding=UTF-8", "-Dstderr.encoding=UTF-8",
                        "-Dassinador.recursos=" + pastaApp.getAbsolutePath(),
                        "-Dlexsigner.modo=" + id),
                "", "");
    }

    /**
     * Returns the first candidate that is non-null and an existing regular file, or null;
     * directories do not count.
     */
    private static File primeiroArquivo(File... candidatos) {
        for (File f : candidatos) {
            if (f != null && f.isFile()) {
                return f;
            }
        }
        return null;
    }

    // ------------------------------------------------------------- estáticos

    /** O nome do modo nesta plataforma. */
    public static String rotuloDestaPlataforma() {
        return Plataforma.atual().ehWindows() ? "modo 32 bits" : "modo Intel";
    }

    public static String idDestaPlataforma() {
        return Plataforma.atual().ehWindows() ? "32bits" : "intel";
    }

    /** Como se descreve, nesta plataforma, um driver que só roda no modo alternativo. */
    public static String driverSoDestaPlataforma() {
        return Plataforma.atual().ehWindows() ? "só de 32 bits" : "só Intel";
    }

    /**
     * O processo atual é um relançamento em modo alternativo.
     */
    public static boolean ativo() {
        // Only the two known ids count; any other value of lexsigner.modo, or no value, means this
        // is not a relaunch.
        return !idAtivo().isEmpty();
    }

    /** O modo em vigor, ou "" fora de um relançamento. */
    public static String idAtivo() {
        String id = System.getProperty("lexsigner.modo", "");
        return "intel".equals(id) || "32bits".equals(id) ? id : "";
    }
}
