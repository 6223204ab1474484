/*
 * Builds the list of bundled PKCS#11 drivers from the manifesto.json in the bundled-drivers
 * folder, and checks each listed module before it is offered or loaded. entradas reads the
 * manifest in two layouts: a flat "arquivos" list, whose companions come from Mach-O loader-path
 * dependencies, and a "familias"/"arquiteturas" tree. inventario runs each entry through
 * foraDoKit, then conferir (license, SHA-256, architecture, companions), then planoIncompleto when
 * a system description is given. It splits the entries into accepted findings and rejections.
 * conferirParaCarga repeats the hash checks just before a given file is loaded, so a module
 * altered after listing is still refused.
 */
package com.galleto.assinador;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class DriversEmbutidos {
    private DriversEmbutidos() {}

    /**
     * The "assinador.frameworks" property wins whenever it is set: if it is not a directory the
     * result is null, with no fallback to "assinador.recursos".
     */
    public static File pasta() {
        String viaProp = System.getProperty("assinador.frameworks");
        if (viaProp != null) {
            File f = new File(viaProp);
            return f.isDirectory() ? f : null;
        }
        String r = System.getProperty("assinador.recursos");
        if (r == null) return null;
        return Plataforma.atual().pastaDriversEmbutidos(new File(r));
    }

    /**
     * Goes through inventario(), so every rejection is also printed to standard error.
     */
    public static List<SondaA3.Achado> achados() {
        return inventario().aceitos;
    }

    public static final class Rejeitado {
        public final File arquivo;
        public final String familia;
        public final String motivo;
        Rejeitado(File arquivo, String familia, String motivo) {
            this.arquivo = arquivo; this.familia = familia; this.motivo = motivo;
        }
        @Override public String toString() { return familia + " · " + arquivo.getName() + ": " + motivo; }
    }

    public static final class Inventario {
        public final List<SondaA3.Achado> aceitos;
        public final List<Rejeitado> rejeitados;
        Inventario(List<SondaA3.Achado> aceitos, List<Rejeitado> rejeitados) {
            this.aceitos = Collections.unmodifiableList(aceitos);
            this.rejeitados = Collections.unmodifiableList(rejeitados);
        }
    }

    /**
     * Only on Windows is a system description passed, which turns on the dependency-plan check;
     * elsewhere planoIncompleto is skipped.
     */
    public static Inventario inventario() {
        return inventario(Plataforma.atual().ehWindows() ? DependenciasNativas.doWindows() : null);
    }

    public static Inventario inventario(DependenciasNativas.Sistema sistema) {
        return inventario(sistema, true);
    }

    public static Inventario inventarioSilencioso() {
        return inventario(Plataforma.atual().ehWindows() ? DependenciasNativas.doWindows() : null, false);
    }

    /**
     * The checks run in a fixed order and the first reason found wins. Accepted entries are probed
     * by SondaA3 and labelled, for example label "X" and version "1.2" give "X · embutido 1.2", or
     * "X · embutido" when the version is empty. With no folder the result is an empty inventory.
     */
    static Inventario inventario(DependenciasNativas.Sistema sistema, boolean imprimir) {
        List<SondaA3.Achado> out = new ArrayList<SondaA3.Achado>();
        List<Rejeitado> rejeitados = new ArrayList<Rejeitado>();
        File embutidos = pasta();
        if (embutidos == null) return new Inventario(out, rejeitados);
        for (Entrada e : entradas(embutidos, rejeitados)) {
            String motivo = foraDoKit(e);
            if (motivo == null) motivo = conferir(e);
            if (motivo == null && sistema != null) motivo = planoIncompleto(e, sistema);
            if (motivo != null) {
                if (imprimir) System.err.println("[drivers embutidos] ignorado — "
                        + e.familia + " · " + e.arquivo.getName() + ": " + motivo);
                rejeitados.add(new Rejeitado(e.arquivo, e.familia, motivo));
                continue;
            }
            SondaA3.Achado sondado = SondaA3.inspecionarManual(e.arquivo);
            out.add(new SondaA3.Achado(e.arquivo, e.familia,
                    rotuloDe(e) + " · embutido" + (e.versao.isEmpty() ? "" : " " + e.versao),
                    sondado.fatias, sondado.veredito, sondado.pkcs11, true,
                    SondaA3.Origem.EMBUTIDO, e.versao));
        }
        return new Inventario(out, rejeitados);
    }

    /**
     * Returns null when p11 is null or lies under no bundled-drivers folder. It looks first at the
     * active folder, then upward for another copy's folder that has a manifest. It throws when the
     * matching entry fails foraDoKit or conferir, or when the file is absent from the manifest.
     * planoIncompleto is not rerun here.
     */
    static Entrada conferirParaCarga(File p11) throws Exception {
        if (p11 == null) return null;
        File embutidos = pasta();
        boolean aplicativoAtivo = embutidos != null && dentroDe(embutidos, p11);
        File embutidosConferidos = aplicativoAtivo
                ? embutidos
                : pastaDeEmbutidosQueContem(p11);
        if (embutidosConferidos == null) return null;
        // Both sides are compared as canonical paths, so links and ".." segments resolve to the
        // same string.
        String alvo = canonico(p11);
        for (Entrada e : entradas(embutidosConferidos, new ArrayList<Rejeitado>())) {
            if (canonico(e.arquivo).equals(alvo)) {
                String motivo = foraDoKit(e);
                if (motivo != null) {
                    throw new Exception("O driver " + p11.getName()
                            + " não é carregado da pasta dos drivers embutidos: "
                            + motivo + ".");
                }
                String recusa = conferir(e);
                if (recusa != null) {
                    throw new Exception("O driver embutido " + p11.getName()
                            + (aplicativoAtivo ? "" : ", de outra cópia do LexSigner,")
                            + " não passou na conferência e não foi carregado: " + recusa);
                }
                return e;
            }
        }
        throw new Exception("O arquivo " + p11.getName()
                + " está na pasta dos drivers embutidos"
                + (aplicativoAtivo ? "" : " de outra cópia do LexSigner")
                + " mas não consta do manifesto — não foi "
                + "carregado.");
    }

    /**
     * Climbs at most four levels from the file's canonical parent. For
     * …/Frameworks/pkcs11/fam/arm64/lib.dylib the levels are arm64, fam, then pkcs11, which
     * matches because its parent is Frameworks; the folder also needs a manifesto.json.
     */
    static File pastaDeEmbutidosQueContem(File p11) {
        File pai = new File(canonico(p11)).getParentFile();
        for (int i = 0; i < 4 && pai != null; i++, pai = pai.getParentFile()) {
            if (ehPastaDeEmbutidos(pai) && new File(pai, "manifesto.json").isFile()) {
                return pai;
            }
        }
        return null;
    }

    /**
     * Same upward walk as pastaDeEmbutidosQueContem, but with no manifest required.
     */
    public static boolean pareceCaminhoDeEmbutido(File p) {
        if (p == null) return false;
        File pai = new File(canonico(p)).getParentFile();
        for (int i = 0; i < 4 && pai != null; i++, pai = pai.getParentFile()) {
            if (ehPastaDeEmbutidos(pai)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A folder named pkcs11 whose parent is Frameworks or drivers, ignoring case.
     */
    private static boolean ehPastaDeEmbutidos(File pasta) {
        File pai = pasta.getParentFile();
        return pasta.getName().equalsIgnoreCase("pkcs11")
                && pai != null && (pai.getName().equalsIgnoreCase("Frameworks")
                || pai.getName().equalsIgnoreCase("drivers"));
    }


    /**
     * arquitetura is empty for flat-layout entries. companheiros maps a file name to its lowercase
     * SHA-256, with "" when the manifest gives no hash.
     */
    static final class Entrada {
        final File arquivo;
        final String familia;
        final String arquitetura;
        final String sha256;
        final String versao, licenca, rotulo;
        final Map<String, String> companheiros;

        Entrada(File arquivo, String familia, String arq, String sha, String versao,
                String licenca, String rotulo, Map<String, String> comp) {
            this.arquivo = arquivo; this.familia = familia; this.arquitetura = arq;
            this.sha256 = sha; this.versao = versao; this.licenca = licenca;
            this.rotulo = rotulo;
            this.companheiros = Collections.unmodifiableMap(comp);
        }
    }

    /**
     * Only tree-layout entries, those with an architecture, are checked against the family rule.
     */
    private static String foraDoKit(Entrada e) {
        if (e.arquitetura.isEmpty()) return null;
        return DriverSoPeloFabricante.motivoForaDoKit(e.familia);
    }

    /**
     * Returns null when the module passes, otherwise the first failing reason. An empty manifest
     * hash always fails. Companion names must be single path components, so they resolve inside
     * the module's own folder.
     */
    static String conferir(Entrada e) {
        if (e.licenca.isEmpty()) {
            return "sem licença no manifesto";
        }
        String sha = sha256(e.arquivo);
        // Manifest hashes are lowercased when parsed, and sha256 gives lowercase hex, so the case
        // of the letters in the manifest does not matter.
        if (e.sha256.isEmpty() || !e.sha256.equals(sha)) {
            return "SHA-256 não confere (manifesto " + resumo(e.sha256)
                    + ", arquivo " + resumo(sha) + ")";
        }
        LeitorBinario leitor = Plataforma.atual().leitorBinario();
        if (!e.arquitetura.isEmpty()) {
            List<String> arqs = arquiteturasDe(leitor, e.arquivo);
            if (!arqs.contains(e.arquitetura)) {
                return "o manifesto diz " + e.arquitetura + " e o arquivo é "
                        + (arqs.isEmpty() ? "ilegível nesta plataforma" : String.join("+", arqs));
            }
        }
        for (Map.Entry<String, String> c : e.companheiros.entrySet()) {
            String nome = c.getKey();
            if (!nomeSimples(nome)) {
                return "nome de companheiro inválido (fora da pasta do módulo): " + nome;
            }
            File comp = new File(e.arquivo.getParentFile(), nome);
            if (!comp.isFile()) return "falta o companheiro " + nome;
            // In the flat layout, a dependency not listed in "arquivos" reaches here with "" and
            // is rejected.
            if (c.getValue().isEmpty()) {
                return "o companheiro " + nome + " não consta do manifesto com SHA-256";
            }
            if (!c.getValue().equals(sha256(comp))) {
                return "o companheiro " + nome + " não confere com o SHA-256 do manifesto";
            }
            if (!e.arquitetura.isEmpty()) {
                List<String> arqs = arquiteturasDe(leitor, comp);
                if (!arqs.contains(e.arquitetura)) {
                    return "o companheiro " + nome + " é "
                            + (arqs.isEmpty() ? "ilegível" : String.join("+", arqs))
                            + " e o módulo é " + e.arquitetura;
                }
            }
        }
        return null;
    }

    /**
     * Reads the module's PE imports. Any neighbouring DLL not declared as a companion (names
     * compared ignoring case) rejects it, and so does any dependency that would come from the
     * system. An unreadable header becomes a rejection reason instead of an exception.
     */
    private static String planoIncompleto(Entrada e, DependenciasNativas.Sistema sistema) {
        try {
            DependenciasNativas.Plano plano = DependenciasNativas.planejar(
                    e.arquivo, new PE(), sistema);
            if (!plano.completo()) return "não carregaria: " + plano.explicar();
            for (File dep : plano.vizinhos) {
                if (companheiroDeclarado(e, dep.getName())) continue;
                return "depende de " + dep.getName()
                        + ", que está na pasta mas não consta do manifesto como companheiro (sem SHA-256 conferido)";
            }
            if (!plano.doSistema.isEmpty()) {
                return "depende de " + String.join(", ", plano.doSistema)
                        + ", que não veio no kit (a cópia do sistema não tem SHA-256 conferido e não é usada)";
            }
            return null;
        } catch (IOException ruim) {
            return "cabeçalho ilegível: " + ruim.getMessage();
        }
    }

    static boolean companheiroDeclarado(Entrada e, String dllNome) {
        for (String declarado : e.companheiros.keySet()) {
            if (declarado.equalsIgnoreCase(dllNome)) return true;
        }
        return false;
    }


    /**
     * A missing manifest gives an empty list without any message; an unreadable one prints a
     * message and also gives an empty list. Both layouts are read from the same root, and flat
     * entries come first.
     */
    private static List<Entrada> entradas(File pasta, List<Rejeitado> rejeitados) {
        List<Entrada> out = new ArrayList<Entrada>();
        File m = new File(pasta, "manifesto.json");
        if (!m.isFile()) return out;
        Map<String, Object> raiz;
        try {
            byte[] bytes = Files.readAllBytes(m.toPath());
            raiz = Json.objetoDe(Json.interpretar(new String(bytes, "UTF-8")));
        } catch (Exception ruim) {
            System.err.println("[drivers embutidos] manifesto ilegível: " + ruim.getMessage());
            return out;
        }
        lerFormatoMac(pasta, raiz, out, rejeitados);
        lerFormatoWindows(pasta, raiz, out);
        return out;
    }

    /**
     * The first pass maps the canonical path of every listed file to its hash. This lets a
     * module's loader-path dependencies pick up the hashes of other listed files.
     */
    private static void lerFormatoMac(File pasta, Map<String, Object> r,
                                      List<Entrada> out, List<Rejeitado> rejeitados) {
        java.util.Map<String, String> shaPorCaminho = new java.util.LinkedHashMap<String, String>();
        for (Object o : Json.listaDe(r.get("arquivos"))) {
            Map<String, Object> item = Json.objetoDe(o);
            String caminho = Json.textoDe(item.get("caminho"), "");
            if (!caminho.isEmpty()) {
                shaPorCaminho.put(canonico(new File(pasta, caminho)),
                        minusculo(Json.textoDe(item.get("sha256"), "")));
            }
        }
        for (Object o : Json.listaDe(r.get("arquivos"))) {
            Map<String, Object> item = Json.objetoDe(o);
            String caminho = Json.textoDe(item.get("caminho"), "");
            String familia = Json.textoDe(item.get("familia"), "desconhecida");
            if (caminho.isEmpty()) continue;
            File arq = new File(pasta, caminho);
            // A path that escapes the folder is recorded as rejected. A listed file that does not
            // exist is skipped without any record.
            if (!dentroDe(pasta, arq)) {
                rejeitados.add(new Rejeitado(arq, familia, "caminho fora da pasta dos embutidos"));
                continue;
            }
            if (!arq.isFile()) continue;
            java.util.Map<String, String> comp = new java.util.LinkedHashMap<String, String>();
            try {
                for (String dep : MachO.dependenciasLoaderPath(arq)) {
                    String shaDep = shaPorCaminho.get(canonico(new File(arq.getParentFile(), dep)));
                    comp.put(dep, shaDep == null ? "" : shaDep);
                }
            } catch (IOException ruim) {
            }
            out.add(new Entrada(arq, familia, "",
                    minusculo(Json.textoDe(item.get("sha256"), "")),
                    Json.textoDe(item.get("versao"), ""),
                    Json.textoDe(item.get("licenca"), ""), "",
                    comp));
        }
    }

    /**
     * Each file sits at pasta/familia/arquitetura/arquivo, and every segment must be a simple
     * name. Entries are then sorted by family and architecture, so the order does not depend on
     * the map's order.
     */
    private static void lerFormatoWindows(File pasta, Map<String, Object> r, List<Entrada> out) {
        Object fam = r.get("familias");
        if (!(fam instanceof Map)) return;
        List<Entrada> achadas = new ArrayList<Entrada>();
        for (Map.Entry<String, Object> fe : Json.objetoDe(fam).entrySet()) {
            String familia = fe.getKey();
            Map<String, Object> fm = Json.objetoDe(fe.getValue());
            String licenca = Json.textoDe(fm.get("licenca"), "");
            String rotulo = Json.textoDe(fm.get("rotulo"), "");
            Object arqs = fm.get("arquiteturas");
            if (!nomeSimples(familia) || !(arqs instanceof Map)) continue;
            for (Map.Entry<String, Object> ae : Json.objetoDe(arqs).entrySet()) {
                String arquitetura = ae.getKey();
                Map<String, Object> am = Json.objetoDe(ae.getValue());
                String nome = Json.textoDe(am.get("arquivo"), "");
                if (!nomeSimples(arquitetura) || !nomeSimples(nome)) continue;
                File arq = new File(new File(new File(pasta, familia), arquitetura), nome);
                if (!arq.isFile()) continue;
                Map<String, String> comp = new java.util.LinkedHashMap<String, String>();
                for (Object co : Json.listaDe(am.get("companheiros"))) {
                    Map<String, Object> cm = Json.objetoDe(co);
                    String cn = Json.textoDe(cm.get("arquivo"), "");
                    if (!cn.isEmpty()) {
                        comp.put(cn, minusculo(Json.textoDe(cm.get("sha256"), "")));
                    }
                }
                achadas.add(new Entrada(arq, familia, arquitetura,
                        minusculo(Json.textoDe(am.get("sha256"), "")),
                        Json.textoDe(am.get("versao"), ""), licenca, rotulo, comp));
            }
        }
        java.util.Collections.sort(achadas, new java.util.Comparator<Entrada>() {
            public int compare(Entrada a, Entrada b) {
                int f = a.familia.compareTo(b.familia);
                return f != 0 ? f : a.arquitetura.compareTo(b.arquitetura);
            }
        });
        out.addAll(achadas);
    }

    /**
     * Prefers the catalog's name, then the manifest's "rotulo", then the family key itself.
     */
    private static String rotuloDe(Entrada e) {
        CatalogoTokens.Familia f = CatalogoTokens.carregar().familia(e.familia);
        if (f != null) return f.nome;
        return e.rotulo.isEmpty() ? e.familia : e.rotulo;
    }

    /**
     * An unreadable binary gives an empty list, which conferir reports as "ilegível".
     */
    private static List<String> arquiteturasDe(LeitorBinario leitor, File arq) {
        try { return leitor.arquiteturas(arq); } catch (IOException ruim) { return Collections.emptyList(); }
    }


    /**
     * Accepts only a single path component: "lib.dll" passes, while "..", "a/b", "a\b" and "C:x"
     * fail.
     */
    static boolean nomeSimples(String nome) {
        return nome != null && !nome.isEmpty()
                && !nome.equals(".") && !nome.equals("..")
                && nome.indexOf('/') < 0 && nome.indexOf('\\') < 0
                && nome.indexOf(':') < 0;
    }

    /**
     * The appended separator stops "/x/pkcs11b" from counting as inside "/x/pkcs11". The folder
     * itself is not inside.
     */
    private static boolean dentroDe(File pasta, File arq) {
        return canonico(arq).startsWith(canonico(pasta) + File.separator);
    }

    /**
     * Falls back to the absolute path when resolution fails.
     */
    private static String canonico(File f) {
        try { return f.getCanonicalPath(); } catch (IOException ruim) { return f.getAbsolutePath(); }
    }

    /**
     * Locale.ROOT keeps lowercasing free of locale-specific letter rules.
     */
    private static String minusculo(String s) {
        return s.toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Returns 64 lowercase hex characters, or "" on any failure, which never equals a manifest
     * hash.
     */
    static String sha256(File f) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            FileInputStream in = new FileInputStream(f);
            try {
                byte[] b = new byte[65536];
                for (int n; (n = in.read(b)) > 0;) md.update(b, 0, n);
            } finally { in.close(); }
            StringBuilder hex = new StringBuilder();
            for (byte x : md.digest()) hex.append(String.format("%02x", x));
            return hex.toString();
        } catch (Exception ruim) {
            return "";
        }
    }

    /**
     * Shows the first 8 characters followed by "…", or "?" when the hash is shorter than 8
     * characters or empty.
     */
    private static String resumo(String sha) {
        return sha == null || sha.length() < 8 ? "?" : sha.substring(0, 8) + "…";
    }
}
