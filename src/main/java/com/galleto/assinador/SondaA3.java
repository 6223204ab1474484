/*
 * Finds PKCS#11 token libraries in two passes and classifies each one. The first pass walks the
 * known paths per family from caminhosDaVez, each rerooted by naRaiz; the second lists the scan
 * folders and keeps names the platform takes for libraries. Both passes share one set of canonical
 * paths, so a file reached twice is inspected only once, by the first pass. inspecionar asks the
 * platform's binary reader for slices, verdict and a PKCS#11 check. preferida then picks one
 * Achado, orientacao turns its verdict and family into a message, and main prints it all as JSON.
 */
package com.galleto.assinador;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Localiza bibliotecas PKCS#11 de tokens e classifica cada uma ({@link MachO.Veredito}). A
 * varredura parte do catálogo de tokens somado aos caminhos por plataforma.
 *
 * <p>Além dos caminhos conhecidos por família, varre também {@link Plataforma#pastasDeVarredura()}
 * procurando bibliotecas com nome de PKCS#11 fora desses caminhos.
 */
public final class SondaA3 {

    /** De onde veio esta biblioteca. */
    public enum Origem { SISTEMA, EMBUTIDO, MANUAL }

    /** Uma biblioteca PKCS#11 localizada e seu veredito. */
    public static final class Achado {
        public final File arquivo;
        public final String familia;       // id da família
        public final String rotulo;
        public final List<String> fatias;  // fatias de arquitetura detectadas
        public final MachO.Veredito veredito;
        /**
         * True only when the verdict is not NAO_MACHO and the reader's PKCS#11 check also passed.
         */
        public final boolean pkcs11;           // parece módulo PKCS#11
        /**
         * True for first-pass hits and for paraTeste; false for scan hits and manual picks.
         */
        public final boolean catalogada;       // achada por um caminho conhecido da família
        public final Origem origem;            // Origem.SISTEMA para tudo que a varredura acha
        /**
         * Every constructor call shown passes an empty string here.
         */
        public final String versao;

        Achado(File arquivo, String familia, String rotulo, List<String> fatias,
               MachO.Veredito veredito, boolean pkcs11, boolean catalogada) {
            // Used by inspecionar; origin defaults to SISTEMA and version to empty, and
            // inspecionarManual rebuilds with MANUAL afterwards.
            this(arquivo, familia, rotulo, fatias, veredito, pkcs11, catalogada, Origem.SISTEMA, "");
        }

        Achado(File arquivo, String familia, String rotulo, List<String> fatias,
               MachO.Veredito veredito, boolean pkcs11, boolean catalogada, Origem origem,
               String versao) {
            this.arquivo = arquivo;
            this.familia = familia;
            this.rotulo = rotulo;
            this.fatias = fatias;
            this.veredito = veredito;
            this.pkcs11 = pkcs11;
            this.catalogada = catalogada;
            this.origem = origem;
            this.versao = versao;
        }

        /** Achado sintético para testes, fora do disco de verdade. */
        public static Achado paraTeste(File arquivo, String rotulo, List<String> fatias,
                                       MachO.Veredito veredito, boolean pkcs11, Origem origem) {
            // The label doubles as the family id, and the result always counts as catalogued.
            return new Achado(arquivo, rotulo, rotulo, fatias, veredito, pkcs11,
                              true, origem, "");
        }

        /** Rótulo legível para o combo da GUI: nome, arquivo, arquiteturas e estado. */
        public String rotuloCombo() {
            // No slices shows "?", and two slices A and B show "A+B".
            final String arqs = fatias.isEmpty() ? "?" : String.join("+", fatias);
            final String estado;
            switch (veredito) {
                case NATIVA:  estado = "✓"; break;
                case ROSETTA:
                    // The ROSETTA state is worded per platform: on Windows it names the mode to
                    // reopen in, "32 bits" when an x86 slice is present, else the joined slices.
                    estado = Plataforma.atual().ehWindows()
                        ? "⚠ requer modo " + (fatias.contains("x86") ? "32 bits" : arqs)
                        : "⚠ só Intel (Rosetta)";
                    break;
                case INCOMPATIVEL: estado = "✗ incompatível"; break;
                // Catches NAO_MACHO and any other verdict not listed above.
                default:      estado = "✗ não é biblioteca"; break;
            }
            // Example: label L, file f.dll, slice x86, NATIVA gives "L  ·  f.dll  ·  x86 ✓".
            return rotulo + "  ·  " + arquivo.getName() + "  ·  " + arqs + " " + estado;
        }
    }

    /** id técnico → nome legível para a GUI. */
    private static final Map<String, String> NOMES = new LinkedHashMap<>();
    static {
        NOMES.put("safenet_sac",      "SafeNet / Thales (eToken 5110, IDPrime)");
        NOMES.put("safesign_aet",     "SafeSign (G+D StarSign, cartões Gemalto/Oberthur)");
        NOMES.put("feitian_epass2003","Feitian ePass2003");
        NOMES.put("watchdata",        "Watchdata PROXKey / WatchKey");
        NOMES.put("idemia_awp",       "IDEMIA / Oberthur AWP (cartão OT)");
        NOMES.put("morpho_ypsid",     "Morpho ypsID");
        NOMES.put("athena_idprotect", "Athena IDProtect (cartão CFM)");
        NOMES.put("bit4id",           "Bit4id");
        NOMES.put("gemalto_classic",  "Gemalto Classic Client / IDGo 800 (legado)");
        NOMES.put("dexon_dxsafe",     "Dexon DXSafe");
        NOMES.put("opensc",           "OpenSC (genérico)");
    }

    private SondaA3() {}

    /** {@code -Dlexsigner.raiz} reancora todos os caminhos. */
    static File naRaiz(String caminho) {
        // An empty default means no rerooting. When set, even absolute paths are nested under it:
        // root /r and /usr/lib/x become /r/usr/lib/x.
        String raiz = System.getProperty("lexsigner.raiz", "");
        return raiz.isEmpty() ? new File(caminho) : new File(raiz, caminho);
    }

    /** família → caminhos: catálogo de tokens + caminhos da plataforma. */
    static Map<String, String[]> caminhosDaVez() {
        // Map order follows the catalog. It sets the first-pass order, and through that, which
        // entry preferida meets first.
        Map<String, String[]> porFamilia = new LinkedHashMap<>();
        // A runtime failure while loading or walking the catalog keeps the families already added,
        // and the loop below fills in the rest.
        try {
            Map<String, String[]> porPlataforma = Plataforma.atual().caminhosPorFamilia();
            for (CatalogoTokens.Familia f : CatalogoTokens.carregar().familias()) {
                // The set drops repeated paths and keeps catalog paths ahead of platform paths for
                // the same family.
                LinkedHashSet<String> caminhos = new LinkedHashSet<>();
                // Os caminhos do catálogo só entram no macOS.
                if (Plataforma.atual().ehMac()) {
                    caminhos.addAll(f.caminhos);
                }
                String[] reservados = porPlataforma.get(f.id);
                if (reservados != null) {
                    caminhos.addAll(Arrays.asList(reservados));
                }
                porFamilia.put(f.id, caminhos.toArray(new String[0]));
            }
        } catch (RuntimeException ignorado) {
            // segue só com os caminhos da plataforma
        }
        // Adds platform families that the catalog lacks; putIfAbsent leaves the merged arrays
        // above untouched.
        for (Map.Entry<String, String[]> e : Plataforma.atual().caminhosPorFamilia().entrySet()) {
            porFamilia.putIfAbsent(e.getKey(), e.getValue());
        }
        return porFamilia;
    }

    /**
     * Sonda o sistema. Duas passadas: pelos caminhos conhecidos por família, depois pelas pastas de
     * varredura, atrás de bibliotecas com nome de PKCS#11 fora dos caminhos conhecidos.
     *
     * @return todas as bibliotecas encontradas (vazio se nenhuma).
     */
    public static List<Achado> sondar() {
        List<Achado> achados = new ArrayList<>();
        // Shared by both passes and holds canonical paths, so a symlink and its target count as
        // one file.
        Set<String> vistos = new LinkedHashSet<>();

        for (Map.Entry<String, String[]> e : caminhosDaVez().entrySet()) {
            for (String c : e.getValue()) {
                File arq = naRaiz(c);
                // isFile skips missing paths and folders. The add returns false for a canonical
                // path already seen, so duplicates are never inspected twice.
                if (arq.isFile() && vistos.add(canonico(arq))) {
                    achados.add(inspecionar(arq, e.getKey(), true));
                }
            }
        }

        // Passada de varredura: busca ampla em pastas prováveis, depois filtra por nome.
        for (String pasta : Plataforma.atual().pastasDeVarredura()) {
            File diretorio = naRaiz(pasta);
            // listFiles gives null for a missing or unreadable folder, which is skipped.
            File[] entradas = diretorio.listFiles();
            if (entradas == null) {
                continue;
            }
            for (File entrada : entradas) {
                // Lowercasing with Locale.ROOT keeps the name tests independent of the default
                // locale.
                String nome = entrada.getName().toLowerCase(Locale.ROOT);
                // The name test runs first, so non-matching entries cost no file-system check.
                if (Plataforma.atual().pareceNomeDeBiblioteca(nome)
                        && entrada.isFile() && vistos.add(canonico(entrada))) {
                    // Scan hits are not catalogued, and their family is guessed from the file
                    // name.
                    achados.add(inspecionar(entrada, familiaPeloNome(nome), false));
                }
            }
        }
        return achados;
    }

    /**
     * Inspeciona uma biblioteca escolhida à mão. Aceita qualquer arquivo: a decisão de usar fica
     * com a classificação ({@link Origem#MANUAL}).
     */
    public static Achado inspecionarManual(File arquivo) {
        // Any file is accepted, with the family guessed from its name. The result is rebuilt only
        // to change the origin to MANUAL, since the fields are final.
        Achado apurado = inspecionar(arquivo, familiaPeloNome(
            arquivo.getName().toLowerCase(Locale.ROOT)), false);
        return new Achado(apurado.arquivo, apurado.familia, apurado.rotulo, apurado.fatias,
                          apurado.veredito, apurado.pkcs11, apurado.catalogada,
                          Origem.MANUAL, "");
    }

    private static Achado inspecionar(File arquivo, String familia, boolean catalogada) {
        List<String> fatias = new ArrayList<>();
        // Fallbacks for an unreadable file. An IOException midway keeps whatever the earlier steps
        // already set, such as the slices.
        MachO.Veredito veredito = MachO.Veredito.NAO_MACHO;
        boolean pkcs11 = false;
        try {
            LeitorBinario leitor = Plataforma.atual().leitorBinario();
            fatias = leitor.arquiteturas(arquivo);
            veredito = leitor.veredito(arquivo);
            // The && skips the PKCS#11 probe when the file is not a recognised binary.
            pkcs11 = veredito != MachO.Veredito.NAO_MACHO && leitor.pareceModuloPkcs11(arquivo);
        } catch (IOException falha) {
            // mantém o que já foi apurado.
        }
        String rotulo = NOMES.containsKey(familia) ? NOMES.get(familia) : "Detectada";
        return new Achado(arquivo, familia, rotulo, fatias, veredito, pkcs11, catalogada);
    }

    /** Critério de seleção: nativa+PKCS#11 → Rosetta+PKCS#11 → primeira. */
    public static Achado preferida(List<Achado> achados) {
        // Example: for [ROSETTA with PKCS#11, NATIVA without], the first loop finds nothing and
        // the second returns the ROSETTA entry. With no PKCS#11 match at all, the first entry wins
        // whatever its verdict, and an empty list gives null.
        for (Achado a : achados) {
            if (a.veredito == MachO.Veredito.NATIVA && a.pkcs11) {
                return a;
            }
        }
        for (Achado a : achados) {
            if (a.veredito == MachO.Veredito.ROSETTA && a.pkcs11) {
                return a;
            }
        }
        return achados.isEmpty() ? null : achados.get(0);
    }

    /** Mensagem orientativa conforme o estado encontrado; vazia se a biblioteca é nativa. */
    public static String orientacao(Achado a) {
        // null is what preferida returns for an empty list, so main can pass its result straight
        // in.
        if (a == null) {
            return "Nenhum driver de token encontrado. Instale o gerenciador do fabricante "
                + "(SafeNet Authentication Client, SafeSign, ePass2003…) e clique em Procurar de novo.";
        }
        if (a.veredito == MachO.Veredito.NATIVA) {
            return "";
        }
        // Windows is checked before NAO_MACHO so that it gets its own wording for every non-native
        // verdict.
        if (Plataforma.atual().ehWindows()) {
            return orientacaoWindows(a);
        }
        String familia = a.familia;
        if (a.veredito == MachO.Veredito.NAO_MACHO) {
            return "O arquivo escolhido não é uma biblioteca do macOS. Aponte o .dylib do fabricante, "
                + "não o instalador.";
        }
        if (a.veredito == MachO.Veredito.INCOMPATIVEL) {
            return "O driver deste token (" + a.rotulo + ") não é compatível com este Mac. "
                + "Instale a versão do driver para " + MachO.arquiteturaDaJvm() + ".";
        }
        // Three families get tailored text, and every other family falls through to the generic
        // message at the end.
        if ("safenet_sac".equals(familia)) {
            return "Este SafeNet Authentication Client é só Intel. Instale o SAC 10.8 R2 ou 10.9 "
                + "(universal: Intel + Apple Silicon) — o LexSigner tem o link em Ajuda › Drivers "
                + "— ou abra o LexSigner em modo Intel (Rosetta).";
        }
        if ("safesign_aet".equals(familia)) {
            return "Este SafeSign é só Intel. Instale o SafeSign 3.8 ou 4.x (universal) "
                + "— ou abra o LexSigner em modo Intel (Rosetta).";
        }
        if ("feitian_epass2003".equals(familia)) {
            return "Este driver ePass2003 é só Intel (o build 20241119 da Soluti regrediu). Instale "
                + "o build 20251103 (Tahoe M4) ou o 20210327 (M1), ambos universais — ou abra o "
                + "LexSigner em modo Intel (Rosetta).";
        }
        return "O driver deste token (" + a.rotulo + ") não existe em versão Apple Silicon. "
            + "O LexSigner vai reabrir em modo Intel (Rosetta 2) para usá-lo.";
    }

    /**
     * Orientação por classificação no Windows, por exemplo uma DLL só de 32 bits sob uma
     * JVM de 64.
     */
    private static String orientacaoWindows(Achado a) {
        // Only the first slice is used; it is empty when the reader found none.
        String fatia = a.fatias.isEmpty() ? "" : a.fatias.get(0);
        // The JVM architecture comes from the platform reader and is put into each message below.
        String jvm = Plataforma.atual().leitorBinario().arquiteturaDaJvm();
        if (a.veredito == MachO.Veredito.NAO_MACHO) {
            return "O arquivo escolhido não é uma biblioteca do Windows. Aponte a DLL PKCS#11 do "
                + "fabricante (por exemplo eTPKCS11.dll ou aetpkss1.dll), não o instalador.";
        }
        // The x86 case must come before the general ROSETTA case, or it would get the generic
        // architecture text.
        if (a.veredito == MachO.Veredito.ROSETTA && "x86".equals(fatia)) {
            return "O driver deste token (" + a.rotulo + ") só existe em 32 bits, e este LexSigner "
                + "roda em " + jvm + ". Uma biblioteca de 32 bits não entra num programa de 64 "
                + "bits: é preciso abrir o LexSigner em modo 32 bits.";
        }
        if (a.veredito == MachO.Veredito.ROSETTA) {
            return "O driver deste token (" + a.rotulo + ") é para " + fatia + ", e este LexSigner "
                + "roda em " + jvm + ". É preciso abrir o LexSigner na arquitetura " + fatia + ".";
        }
        // Reached for INCOMPATIVEL and any other verdict. With no slice known, the text says
        // "outra arquitetura" instead of a name.
        return "O driver deste token (" + a.rotulo + ") é para "
            + (fatia.isEmpty() ? "outra arquitetura" : fatia) + ", e este LexSigner roda em " + jvm
            + ". Instale a versão do driver para " + jvm + ".";
    }

    private static String canonico(File arquivo) {
        try {
            // Resolves symlinks and ".." so that two paths to one file compare equal in vistos.
            return arquivo.getCanonicalPath();
        } catch (IOException e) {
            // On failure, the absolute path is used, which may let one file under two names be
            // counted twice.
            return arquivo.getAbsolutePath();
        }
    }

    /** Tenta inferir a família pelo nome do arquivo, para bibliotecas achadas na varredura. */
    private static String familiaPeloNome(String nomeMinusculo) {
        // Tests run in order and the first match wins, so a name containing both "etpkcs11" and
        // "opensc" maps to safenet_sac.
        if (nomeMinusculo.contains("etoken") || nomeMinusculo.contains("etpkcs11")
                || nomeMinusculo.contains("idprimepkcs11") || nomeMinusculo.contains("classicclient")) {
            return "safenet_sac";
        }
        if (nomeMinusculo.contains("aetpkss")) {
            return "safesign_aet";
        }
        if (nomeMinusculo.contains("castle")) {
            return "feitian_epass2003";
        }
        if (nomeMinusculo.contains("wdpkcs") || nomeMinusculo.contains("wdp11")) {
            return "watchdata";
        }
        if (nomeMinusculo.contains("ocscryptoki")) {
            return "idemia_awp";
        }
        if (nomeMinusculo.contains("cnfpkcs11")) {
            return "morpho_ypsid";
        }
        if (nomeMinusculo.contains("asep11")) {
            return "athena_idprotect";
        }
        if (nomeMinusculo.contains("bit4")) {
            return "bit4id";
        }
        if (nomeMinusculo.contains("gclib")) {
            return "gemalto_classic";
        }
        if (nomeMinusculo.contains("opensc")) {
            return "opensc";
        }
        // "desconhecida" is not a key in NOMES, so such hits are labelled "Detectada".
        return "desconhecida";
    }

    /** Uso CLI: imprime as bibliotecas achadas e a preferida em JSON. */
    public static void main(String[] args) {
        List<Achado> achados = sondar();
        // The JSON is printed piece by piece. Here the JVM architecture comes from MachO, while
        // orientacaoWindows asks the platform reader.
        System.out.println("{\"jvm\":\"" + MachO.arquiteturaDaJvm() + "\",\"bibliotecas\":[");
        for (int i = 0; i < achados.size(); i++) {
            Achado a = achados.get(i);
            // Every entry but the first is prefixed with a comma. Of the text fields, only the
            // path is escaped, through Json.texto.
            System.out.println((i > 0 ? "," : "")
                + "{\"caminho\":" + Json.texto(a.arquivo.getAbsolutePath())
                + ",\"familia\":\"" + a.familia
                + "\",\"fatias\":\"" + String.join("+", a.fatias)
                + "\",\"veredito\":\"" + a.veredito + "\",\"pkcs11\":" + a.pkcs11
                + ",\"catalogada\":" + a.catalogada + "}");
        }
        Achado preferida = preferida(achados);
        // With no libraries, preferida is JSON null, and orientacao(null) still supplies the
        // install message.
        System.out.println("],\"preferida\":"
            + Json.texto(preferida == null ? null : preferida.arquivo.getAbsolutePath())
            + ",\"orientacao\":\"" + orientacao(preferida).replace("\"", "\\\"") + "\"}");
    }
}
