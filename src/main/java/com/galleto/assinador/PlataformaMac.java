/*
 * Supplies the macOS side of Plataforma: which folders to scan for token driver libraries, which
 * known paths to try per driver family, which bundled folder sits next to the executable, and how
 * to judge a file name as a likely driver. Binary inspection goes through the nested Mach-O
 * reader, which forwards every call to the static MachO helpers. USB devices, the code signature
 * and the system facts come from running system tools or reading JVM properties. The static tables
 * are copied before being handed out, so callers never change the shared state.
 */
package com.galleto.assinador;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Macintosh. Drivers em {@code .dylib} (ou {@code .so}), cabeçalhos {@code Mach-O}
 * e fatias {@code fat} universais.
 */
final class PlataformaMac implements Plataforma {

    /**
     * Scan folders are handed out only as clones, so this array keeps its contents for the life of
     * the class.
     */
    private static final String[] PASTAS = {
            "/usr/local/lib", "/usr/local/lib/pkcs11", "/opt/homebrew/lib", "/opt/homebrew/lib/pkcs11",
            "/opt/local/lib", "/opt/local/lib/pkcs11", "/Library/OpenSC/lib", "/Library/OpenSC/lib/pkcs11",
            "/Library/bit4id/pkcs11", "/usr/local/AWP/lib", "/Library/Application Support/Athena", "/usr/lib"};

    /**
     * One reader per instance, shared by leitorBinario and fatosDoSistema.
     */
    private final LeitorBinario leitor = new LeitorMachO();

    @Override public String id() { return "macos"; }
    @Override public String nome() { return "macOS"; }
    @Override public boolean ehMac() { return true; }
    @Override public boolean ehWindows() { return false; }
    @Override public LeitorBinario leitorBinario() { return leitor; }

    /** Extensão {@code .dylib} ou {@code .so} e um trecho de nome típico de driver de token. */
    @Override
    public boolean pareceNomeDeBiblioteca(String nome) {
        // Both tests must pass, and they are case-sensitive: "libeTPkcs11.dylib" has a capital P,
        // so it matches none of the fragments and is rejected, while "libaetpkss.dylib.3" fails
        // the extension test.
        return (nome.endsWith(".dylib") || nome.endsWith(".so"))
                && (nome.contains("pkcs11") || nome.contains("cryptoki") || nome.contains("aetpkss")
                || nome.contains("castle") || nome.contains("wdpkcs") || nome.contains("bit4")
                || nome.contains("etoken") || nome.contains("asep11") || nome.contains("etpkcs"));
    }

    /**
     * A shallow clone is enough here because the elements are immutable strings.
     */
    @Override public String[] pastasDeVarredura() { return PASTAS.clone(); }

    /**
     * LinkedHashMap keeps insertion order, so families are visited in the order the static block
     * adds them.
     */
    private static final Map<String, String[]> CAMINHOS = new LinkedHashMap<String, String[]>();

    static {
        // Caminhos conhecidos por família de driver, na ordem em que são tentados.
        CAMINHOS.put("safenet_sac", new String[]{
                "/Library/Frameworks/eToken.framework/Versions/A/libeToken.dylib",
                "/Library/Frameworks/eToken.framework/Versions/Current/libeToken.dylib",
                "/usr/local/lib/libeToken.dylib",
                "/usr/local/lib/libeTPkcs11.dylib",
                "/usr/local/lib/pkcs11/libeTpkcs11.dylib",
                "/Library/Frameworks/eToken.framework/Versions/A/libIDPrimePKCS11.dylib",
                "/usr/local/lib/libIDPrimePKCS11.dylib",
                "/usr/local/lib/pkcs11/libIDPrimePKCS11.dylib",
                "/Library/Frameworks/eToken.framework/Versions/A/libClassicClientPKCS11.dylib",
                "/usr/local/lib/pkcs11/libClassicClientPKCS11.dylib",
                "/Library/Frameworks/eToken.framework/Versions/A/libgclib.dylib",
                "/usr/local/lib/pkcs11/libgclib.dylib"});
        // The versioned name ending in ".3" would never pass pareceNomeDeBiblioteca, so this table
        // is the only way that file is named.
        CAMINHOS.put("safesign_aet", new String[]{
                "/Applications/tokenadmin.app/Contents/Frameworks/libaetpkss.dylib",
                "/Applications/tokenadmin.app/Contents/Frameworks/libaetpkss.dylib.3",
                "/usr/local/lib/libaetpkss.dylib",
                "/Library/Frameworks/libaetpkss.dylib"});
        CAMINHOS.put("feitian_epass2003", new String[]{
                "/usr/local/lib/libcastle.1.0.0.dylib", "/usr/local/lib/libcastle.dylib", "/usr/local/lib/libcastle_v2.1.0.0.dylib"});
        CAMINHOS.put("watchdata", new String[]{
                "/usr/local/lib/libwdpkcs.dylib", "/usr/lib/libwdpkcs.dylib",
                "/usr/local/lib/wdProxKeyUsbKeyTool/libwdpkcs_Proxkey.dylib",
                "/Applications/WatchKey USB Token Admin Tool.app/Contents/MacOS/lib/libWDP11_BR_GOV.dylib",
                "/usr/local/lib/libwdpkcs_SafeSign.dylib"});
        CAMINHOS.put("idemia_awp", new String[]{"/usr/local/AWP/lib/libOcsCryptoki.dylib", "/usr/local/awp/lib/libocscryptoki.dylib"});
        CAMINHOS.put("morpho_ypsid", new String[]{"/usr/local/lib/libCnfPkcs11.dylib"});
        CAMINHOS.put("athena_idprotect", new String[]{"/Library/Application Support/Athena/libASEP11.dylib", "/usr/local/lib/libASEP11.dylib"});
        CAMINHOS.put("bit4id", new String[]{
                "/Library/bit4id/pkcs11/libbit4xpki.dylib",
                "/Applications/PKIManager-bit4id.app/Contents/Resources/etc/libbit4xpki.dylib",
                "/usr/local/lib/libbit4xpki.dylib",
                "/Library/Bit4id/PKCS11/libbit4xpki.dylib"});
        CAMINHOS.put("gemalto_classic", new String[]{
                "/usr/local/lib/ClassicClient/libgclib.dylib", "/usr/lib/ClassicClient/libgclib.dylib",
                "/usr/local/lib/libidprimepkcs11.0.dylib", "/usr/local/lib/pkcs11/libidprimepkcs11.dylib", "/Library/Gemalto/libidprimepkcs11.dylib"});
        // These entries end in ".so", which pareceNomeDeBiblioteca also accepts alongside
        // ".dylib".
        CAMINHOS.put("opensc", new String[]{
                "/Library/OpenSC/lib/opensc-pkcs11.so", "/Library/OpenSC/lib/onepin-opensc-pkcs11.so",
                "/usr/local/lib/opensc-pkcs11.so", "/opt/homebrew/lib/opensc-pkcs11.so", "/opt/local/lib/opensc-pkcs11.so",
                "/usr/lib/x86_64-linux-gnu/opensc-pkcs11.so", "/usr/lib/aarch64-linux-gnu/opensc-pkcs11.so"});
    }

    /**
     * A fresh map on each call lets callers add or remove families without touching CAMINHOS. The
     * String arrays are shared rather than copied, so writing into them would alter the table.
     */
    @Override
    public Map<String, String[]> caminhosPorFamilia() { return new LinkedHashMap<String, String[]>(CAMINHOS); }

    @Override
    public File pastaDadosDoUsuario() {
        // When user.home is unset the base falls back to ".", giving a path relative to the
        // working directory.
        return new File(System.getProperty("user.home", "."), "Library/Application Support/LexSigner");
    }

    /**
     * Na pasta do executável: {@code drivers/pkcs11} ou
     * {@code Frameworks/pkcs11}, nessa ordem.
     */
    @Override
    public File pastaDriversEmbutidos(File executavel) {
        if (executavel == null) return null;
        // A bare file name has no parent, and new File(null, child) then resolves the child
        // against the working directory.
        File pasta = executavel.getParentFile();
        File drivers = new File(pasta, "drivers/pkcs11");
        // If both folders exist, drivers/pkcs11 wins.
        if (drivers.isDirectory()) return drivers;
        File frameworks = new File(pasta, "Frameworks/pkcs11");
        // Null means no bundled folder was found, the same answer as a null executable.
        return frameworks.isDirectory() ? frameworks : null;
    }

    /** Confere o driver antes da carga nativa e devolve o mesmo arquivo. */
    @Override
    public File prepararCargaNativa(File pkcs11) throws Exception {
        // Any exception from the check propagates, so the file comes back only after the check has
        // passed.
        DriversEmbutidos.conferirParaCarga(pkcs11);
        return pkcs11;
    }

    /** Nada a fazer no macOS. */
    @Override
    public void resultadoCargaNativa(File pkcs11, Throwable causa) {
    }

    @Override
    public ModoAlternativo outroModo() {
        // Pasta de recursos opcional, indicada por -Dassinador.recursos.
        String caminho = System.getProperty("assinador.recursos");
        // A null property gives a null resources folder. The JVM architecture, whether the JVM is
        // x86, and whether Rosetta is installed are passed along with it.
        return ModoAlternativo.doMac(MachO.arquiteturaDaJvm(), caminho == null ? null : new File(caminho),
                ModoIntel.jvmX86(), ModoIntel.rosettaInstalada());
    }

    /** {@code ioreg} primeiro, {@code system_profiler} se o {@code ioreg} não achar nada. */
    @Override
    public List<String[]> usbDoSistema() {
        List<String[]> encontrados = new ArrayList<String[]>();
        try {
            // Lists the IOUSB plane with properties (-l) and no line-width truncation (-w0).
            Ferramentas.Resultado ioreg = Ferramentas.rodar(10, "/usr/sbin/ioreg", "-p", "IOUSB", "-l", "-w0");
            if (ioreg.ok()) DetectorToken.colherIoreg(ioreg.saida, encontrados);
            // Runs only when ioreg failed or yielded no devices, and its JSON output is parsed
            // before the vendor and product IDs are gathered.
            if (encontrados.isEmpty()) {
                Ferramentas.Resultado prof = Ferramentas.rodar(25, "/usr/sbin/system_profiler", "SPUSBDataType", "-json");
                if (prof.ok()) DetectorToken.colherVidPid(Json.interpretar(prof.saida), encontrados);
            }
        } catch (Exception cmd) {
            // Falha das ferramentas: devolve o que já foi colhido.
        }
        // Exceptions are swallowed, so the result is never null and may be partial or empty.
        return encontrados;
    }

    @Override
    public Map<String, String> fatosDoSistema() {
        Map<String, String> f = new LinkedHashMap<String, String>();
        f.put("plataforma", "macOS");
        // Missing properties are reported as "?" rather than omitted, so the key set is always the
        // same four entries in this order.
        f.put("versao", System.getProperty("os.version", "?"));
        f.put("arquitetura_maquina", System.getProperty("os.arch", "?"));
        f.put("arquitetura_jvm", leitor.arquiteturaDaJvm());
        return f;
    }

    /** Primeira linha de {@code codesign -dv}. */
    @Override
    public String assinaturaDe(File biblioteca) {
        // An empty string covers a null or missing file, while "sem assinatura" means the tool
        // produced no text.
        if (biblioteca == null || !biblioteca.exists()) return "";
        try {
            Ferramentas.Resultado r = Ferramentas.rodar(10, "/usr/bin/codesign", "-dv", biblioteca.getAbsolutePath());
            // The exit status is not checked; whatever text comes back is summarised. For example,
            // "Executable=/a/lib.dylib\nIdentifier=x" yields "Executable=/a/lib.dylib".
            String saida = r.saida == null ? "" : r.saida.trim();
            if (saida.isEmpty()) return "sem assinatura";
            int quebra = saida.indexOf('\n');
            return quebra < 0 ? saida : saida.substring(0, quebra);
        } catch (Exception e) {
            // A failure to run the tool is reported the same way as a missing file.
            return "";
        }
    }

    /** Leitor de binários Mach-O, inclusive {@code fat}. */
    static final class LeitorMachO implements LeitorBinario {
        @Override public String arquiteturaDaJvm() { return MachO.arquiteturaDaJvm(); }
        /**
         * The architecture list comes from the Mach-O slices, so a fat binary reports every
         * architecture it contains.
         */
        @Override public List<String> arquiteturas(File b) throws IOException { return MachO.fatias(b); }
        @Override public boolean compativelComEstaJvm(File b) throws IOException { return MachO.compativelComEstaJvm(b); }
        @Override public MachO.Veredito veredito(File b) throws IOException { return MachO.veredito(b); }
        @Override public boolean pareceModuloPkcs11(File b) throws IOException { return MachO.pareceModuloPkcs11(b); }
        /**
         * Reports only ".dylib", although pareceNomeDeBiblioteca also accepts names ending in
         * ".so".
         */
        @Override public String extensao() { return ".dylib"; }
    }
}
