/*
 * Supplies the Windows side of Plataforma. It holds fixed tables of the folders and the per-family
 * file paths searched for token driver dlls, a name filter for candidate dlls, the user data
 * folders, and facts about the machine and JVM architecture. External queries go through the
 * shared executor. reg.exe lists USB vendor/product pairs and the native processor architecture,
 * and powershell.exe checks Authenticode status in batches under one overall time budget.
 * Timeouts, non-zero exits and exceptions from these runs become text statuses and are not thrown,
 * so every request still returns a value.
 */
package com.galleto.assinador;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.LongSupplier;
import java.util.regex.Pattern;

/**
 * A especialidade do Windows: onde os drivers PKCS#11 dos tokens costumam ficar, as pastas de
 * dados do usuario, os leitores USB conhecidos pelo registro e a verificacao Authenticode das
 * dlls pelo PowerShell.
 */
final class PlataformaWindows implements Plataforma {

    /** Pastas onde costumam ficar as dlls dos drivers de token. */
    private static final String[] PASTAS = {
            "C:\\Windows\\System32", "C:\\Windows\\SysWOW64",
            "C:\\Program Files\\SafeNet\\Authentication\\SAC\\x64",
            "C:\\Program Files\\SafeNet\\Authentication\\SAC\\x32",
            "C:\\Program Files (x86)\\SafeNet\\Authentication\\SAC\\x32",
            "C:\\Program Files\\A.E.T. Europe B.V.\\SafeSign",
            "C:\\Program Files (x86)\\A.E.T. Europe B.V.\\SafeSign",
            "C:\\Program Files\\Bit4id\\PKCS11",
            "C:\\Program Files (x86)\\Bit4id\\PKCS11",
            "C:\\Program Files\\Athena\\IDProtect",
            "C:\\Program Files (x86)\\Athena\\IDProtect",
            "C:\\Program Files\\AWP",
            "C:\\Program Files (x86)\\AWP",
            "C:\\Program Files\\DXSafe\\sys",
            "C:\\Program Files (x86)\\DXSafe\\sys",
            "C:\\Program Files\\OpenSC Project\\OpenSC\\pkcs11",
            "C:\\Program Files (x86)\\OpenSC Project\\OpenSC\\pkcs11"
    };

    /** Caminhos conhecidos das dlls de cada familia de driver, na ordem de procura. */
    private static final Map<String, String[]> CAMINHOS = new LinkedHashMap<>();

    static {
        // Insertion order here is the iteration order callers see, because both this map and the
        // copy returned by caminhosPorFamilia are LinkedHashMaps; within a family, the array order
        // is the order the paths are listed.
        CAMINHOS.put("safenet_sac", new String[] {
                "C:\\Windows\\System32\\eTPKCS11.dll", "C:\\Windows\\SysWOW64\\eTPKCS11.dll",
                "C:\\Program Files\\SafeNet\\Authentication\\SAC\\x64\\eTPKCS11.dll",
                "C:\\Program Files\\SafeNet\\Authentication\\SAC\\x32\\eTPKCS11.dll",
                "C:\\Program Files (x86)\\SafeNet\\Authentication\\SAC\\x32\\eTPKCS11.dll",
                "C:\\Windows\\System32\\IDPrimePKCS11.dll", "C:\\Windows\\SysWOW64\\IDPrimePKCS11.dll" });
        CAMINHOS.put("safesign_aet", new String[] {
                "C:\\Windows\\System32\\aetpkss1.dll", "C:\\Windows\\SysWOW64\\aetpkss1.dll",
                "C:\\Program Files\\A.E.T. Europe B.V.\\SafeSign\\aetpkss1.dll",
                "C:\\Program Files (x86)\\A.E.T. Europe B.V.\\SafeSign\\aetpkss1.dll" });
        CAMINHOS.put("feitian_epass2003", new String[] {
                "C:\\Windows\\System32\\eps2003csp11.dll", "C:\\Windows\\SysWOW64\\eps2003csp11.dll",
                "C:\\Windows\\System32\\eps2003csp1164.dll" });
        CAMINHOS.put("bit4id", new String[] {
                "C:\\Windows\\System32\\bit4xpki.dll", "C:\\Windows\\SysWOW64\\bit4xpki.dll",
                "C:\\Program Files\\Bit4id\\PKCS11\\bit4xpki.dll",
                "C:\\Program Files (x86)\\Bit4id\\PKCS11\\bit4xpki.dll", "C:\\Windows\\System32\\bit4ipki.dll",
                "C:\\Windows\\System32\\bit4npki.dll", "C:\\Windows\\System32\\bit4opki.dll" });
        CAMINHOS.put("athena_idprotect", new String[] {
                "C:\\Windows\\System32\\asepkcs.dll", "C:\\Windows\\SysWOW64\\asepkcs.dll",
                "C:\\Program Files\\Athena\\IDProtect\\asepkcs.dll",
                "C:\\Program Files (x86)\\Athena\\IDProtect\\asepkcs.dll" });
        CAMINHOS.put("idemia_awp", new String[] {
                "C:\\Program Files\\AWP\\OcsCryptoki64.dll", "C:\\Program Files\\AWP\\OcsCryptoki.dll",
                "C:\\Program Files (x86)\\AWP\\OcsCryptoki.dll", "C:\\Windows\\System32\\OcsCryptoki.dll",
                "C:\\Windows\\SysWOW64\\OcsCryptoki.dll" });
        CAMINHOS.put("dexon_dxsafe", new String[] {
                "C:\\Program Files (x86)\\DXSafe\\sys\\DXSafePKCS11.dll",
                "C:\\Program Files\\DXSafe\\sys\\DXSafePKCS11.dll", "C:\\Windows\\SysWOW64\\DXSafePKCS11.dll" });
        CAMINHOS.put("watchdata", new String[] {
                "C:\\Windows\\System32\\wdpkcs.dll", "C:\\Windows\\SysWOW64\\wdpkcs.dll" });
        CAMINHOS.put("gemalto_classic", new String[] {
                "C:\\Windows\\System32\\gclib.dll", "C:\\Windows\\SysWOW64\\gclib.dll" });
        CAMINHOS.put("opensc", new String[] {
                "C:\\Program Files\\OpenSC Project\\OpenSC\\pkcs11\\opensc-pkcs11.dll",
                "C:\\Program Files (x86)\\OpenSC Project\\OpenSC\\pkcs11\\opensc-pkcs11.dll",
                "C:\\Windows\\System32\\opensc-pkcs11.dll" });
    }

    /**
     * One reader instance serves leitorBinario, the JVM architecture used by outroModo and the
     * arquitetura_jvm fact; outroModo also gives ModoAlternativo a separate new PE.
     */
    private final LeitorBinario leitor = new PE();

    @Override public String id() { return "windows"; }
    @Override public String nome() { return "Windows"; }
    @Override public boolean ehMac() { return false; }
    @Override public boolean ehWindows() { return true; }
    @Override public LeitorBinario leitorBinario() { return leitor; }

    @Override
    public boolean pareceNomeDeBiblioteca(String nomeArquivo) {
        // Matching is case-sensitive, so a name ending in ".DLL" or containing only "PKCS11"
        // returns false. A name must end in ".dll" and also contain one of the listed markers, so
        // a plain "foo.dll" is rejected.
        if (!nomeArquivo.endsWith(".dll")) return false;
        // marcas conhecidas de modulos de driver de token
        return nomeArquivo.contains("pkcs11") || nomeArquivo.contains("cryptoki")
                || nomeArquivo.contains("etpkcs")      // SafeNet
                || nomeArquivo.contains("aetpkss")     // SafeSign AET
                || nomeArquivo.contains("eps2003")     // FEITIAN ePass2003
                || nomeArquivo.contains("bit4")        // Bit4id
                || nomeArquivo.contains("asepkcs")     // Athena IDProtect
                || nomeArquivo.contains("dxsafe")      // DEXON
                || nomeArquivo.contains("idprime")     // IDPrime
                || nomeArquivo.contains("gclib")       // Gemalto Classic
                || nomeArquivo.contains("wdpkcs");     // WatchData
    }

    /**
     * Returns a copy, so a caller that edits the array cannot change the static table seen by
     * later calls.
     */
    @Override public String[] pastasDeVarredura() { return PASTAS.clone(); }

    @Override
    public Map<String, String[]> caminhosPorFamilia() {
        // A fresh LinkedHashMap keeps the family order and lets callers add or remove entries
        // without touching CAMINHOS.
        return new LinkedHashMap<>(CAMINHOS);
    }

    @Override
    public File pastaDadosDoUsuario() {
        // An unset or empty APPDATA falls back to user.home\AppData\Roaming. If user.home is also
        // absent, the path starts at "." and is relative to the working directory.
        String appdata = System.getenv("APPDATA");
        if (appdata != null && !appdata.isEmpty()) return new File(appdata, "LexSigner");
        return new File(new File(new File(System.getProperty("user.home", "."),
                "AppData"), "Roaming"), "LexSigner");
    }

    /**
     * Pasta de dados locais: {@code %LOCALAPPDATA%\LexSigner} ou, sem a variavel,
     * {@code AppData\Local\LexSigner} na pasta do usuario.
     */
    @Override
    public File pastaDadosLocais() {
        // As in pastaDadosDoUsuario, a missing user.home makes the fallback path relative to the
        // working directory.
        String local = System.getenv("LOCALAPPDATA");
        if (local != null && !local.isEmpty()) return new File(local, "LexSigner");
        return new File(new File(new File(System.getProperty("user.home", "."),
                "AppData"), "Local"), "LexSigner");
    }

    /**
     * Pasta <code>drivers\pkcs11</code> na instalacao ou, se ali nao houver, na pasta acima
     * dela; {@code null} quando nenhuma existe.
     */
    @Override
    public File pastaDriversEmbutidos(File pastaDaInstalacao) {
        if (pastaDaInstalacao == null) return null;
        // Example: for an installation at C:\app\bin this tries C:\app\bin\drivers\pkcs11 and then
        // C:\app\drivers\pkcs11. A root folder with no parent gets only the first try.
        File pasta = new File(new File(pastaDaInstalacao, "drivers"), "pkcs11");
        if (!pasta.isDirectory() && pastaDaInstalacao.getParentFile() != null)
            pasta = new File(new File(pastaDaInstalacao.getParentFile(), "drivers"), "pkcs11");
        return pasta.isDirectory() ? pasta : null;
    }

    /** Prepara a dll para a carga nativa e devolve o arquivo que sera efetivamente carregado. */
    @Override
    public File prepararCargaNativa(File dll) throws Exception {
        // Only the efetivo field of the preparation result is passed on; any exception from
        // preparar propagates to the caller.
        return CargaNativaWindows.preparar(dll).efetivo;
    }

    /** Repassa o resultado da carga nativa, com o erro quando ela falhou. */
    @Override
    public void resultadoCargaNativa(File dllEfetiva, Throwable erroDaCarga) {
        CargaNativaWindows.resultadoDaCarga(dllEfetiva, erroDaCarga);
    }

    /** Modo alternativo conforme a arquitetura da JVM e a pasta de recursos configurada. */
    @Override
    public ModoAlternativo outroModo() {
        // A missing assinador.recursos property passes null as the resource folder instead of a
        // File.
        String recursos = System.getProperty("assinador.recursos");
        return ModoAlternativo.doWindows(leitor.arquiteturaDaJvm(),
                recursos == null ? null : new File(recursos), new PE());
    }

    /**
     * The warning text from consultarUsb is dropped, so a failed reg.exe run and a machine with no
     * USB devices both give an empty list.
     */
    @Override
    public List<String[]> usbDoSistema() { return consultarUsb().pares; }

    /** Resolve ferramentas pelo caminho absoluto a partir de DependenciasNativas.raizDoWindows. */
    static File doSistema(String... partes) {
        File f = new File(DependenciasNativas.raizDoWindows());
        // Each part becomes a child of the previous one. For example, ("System32", "reg.exe")
        // yields <root>\System32\reg.exe, so tools are run by absolute path and not looked up by
        // name.
        for (String p : partes) f = new File(f, p);
        return f;
    }

    @Override
    public ConsultaUsb consultarUsb() {
        List<String[]> ids = new ArrayList<>();
        String aviso = "";
        try {
            // The flags /f VID_ /k /s search key names only, recursively, for the text VID_ under
            // the USB enumeration branch; the run is capped at 15 s.
            Ferramentas.Resultado reg = executor.rodar(15, null,
                    doSistema("System32", "reg.exe").getPath(),
                    "query", "HKLM\\SYSTEM\\CurrentControlSet\\Enum\\USB", "/f", "VID_",
                    "/k", "/s");
            // Pairs are collected only from a successful run and the warning then stays empty; any
            // failure returns an empty list with a reason.
            if (reg.ok()) colherVidPidDoRegistro(reg.saida, ids);
            else if (interrompido(reg))
                aviso = "reg.exe passou de 15 s";
            else
                aviso = "reg.exe saiu com código " + reg.codigo;
        } catch (Exception e) {
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // here for code further up the stack.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            aviso = "reg.exe não pôde ser executado (" + e.getClass().getSimpleName() + ")";
        }
        return new ConsultaUsb(ids, aviso);
    }

    /** Resultado do executor quando o processo passou do prazo ou foi interrompido. */
    private static boolean interrompido(Ferramentas.Resultado r) {
        // A timeout is recognised by exit code -1 together with the text "[interrompido" in the
        // output; a -1 without that text counts as an ordinary failure.
        return r.codigo == -1 && r.saida != null && r.saida.contains("[interrompido");
    }

    /**
     * Pega cada par VID_/PID_ na saida do reg.exe. Um aparelho aparece mais de uma vez na
     * mesma saida, por isso cada par entra uma vez so.
     */
    static void colherVidPidDoRegistro(String saidaDoReg, List<String[]> ids) {
        if (saidaDoReg == null) return;
        // Each group needs exactly four hex digits. A key such as VID_ABCD&PID_0001 yields
        // {"abcd", "0001"}, and lowercasing makes the upper-case and lower-case spellings of one
        // device the same pair.
        java.util.regex.Matcher m = Pattern.compile("VID_([0-9A-Fa-f]{4})&PID_([0-9A-Fa-f]{4})")
                .matcher(saidaDoReg);
        while (m.find()) {
            String vid = m.group(1).toLowerCase(Locale.ROOT);
            String pid = m.group(2).toLowerCase(Locale.ROOT);
            boolean repetido = false;
            // The duplicate check scans everything already in ids, including entries the caller
            // added earlier, so a pair already present is never added twice.
            for (String[] p : ids) if (p[0].equals(vid) && p[1].equals(pid)) { repetido = true; break; }
            if (!repetido) ids.add(new String[] { vid, pid });
        }
    }

    /** Executor dos processos externos (reg.exe e powershell.exe). */
    static volatile Ferramentas.Executor executor = Ferramentas.PADRAO;

    @Override
    public Map<String, String> fatosDoSistema() {
        Map<String, String> f = new LinkedHashMap<>();
        f.put("plataforma", "Windows");
        f.put("versao", System.getProperty("os.version", "?"));
        // PROCESSOR_ARCHITEW6432 so existe sob WOW64 e traz a arquitetura real da maquina;
        // sem ela vale PROCESSOR_ARCHITECTURE e, por ultimo, "os.arch"
        String proc = arquitetura(System.getenv("PROCESSOR_ARCHITECTURE"));
        String w6432 = arquitetura(System.getenv("PROCESSOR_ARCHITEW6432"));
        // Example: a 32-bit JVM on 64-bit Windows sees PROCESSOR_ARCHITECTURE=x86 and
        // PROCESSOR_ARCHITEW6432=AMD64. arquitetura_maquina is then AMD64 with
        // PROCESSOR_ARCHITEW6432 as its source.
        if (w6432 != null)      { f.put("arquitetura_maquina", w6432); f.put("arquitetura_maquina_fonte", "PROCESSOR_ARCHITEW6432"); }
        else if (proc != null)  { f.put("arquitetura_maquina", proc);  f.put("arquitetura_maquina_fonte", "PROCESSOR_ARCHITECTURE"); }
        else                    { f.put("arquitetura_maquina", System.getProperty("os.arch", "?")); f.put("arquitetura_maquina_fonte", "os.arch"); }
        f.put("arquitetura_jvm", leitor.arquiteturaDaJvm());
        // The raw variables are also recorded separately, even when one of them already supplied
        // arquitetura_maquina. sob_wow64 appears only when the WOW64 variable is present and is
        // never written with a negative value.
        if (proc != null)  f.put("processor_architecture", proc);
        if (w6432 != null) { f.put("processor_architew6432", w6432); f.put("sob_wow64", "sim"); }
        return f;
    }

    /**
     * Aceita siglas de 2 a 16 caracteres alfanumericos ou '_'; fora disso vira um marcador.
     * Vazio ou ausente da {@code null}.
     */
    private static String arquitetura(String bruto) {
        if (bruto == null || bruto.trim().isEmpty()) return null;
        String s = bruto.trim();
        // Example: " AMD64 " is trimmed to "AMD64" and kept. A one-letter value, one longer than
        // 16 characters, or one containing spaces or dashes becomes the marker, so raw environment
        // text never enters the facts map.
        return s.matches("[A-Za-z0-9_]{2,16}") ? s : "<valor-fora-do-formato>";
    }

    /**
     * Le PROCESSOR_ARCHITECTURE do ambiente do sistema no registro. Devolve o valor e a
     * situacao da consulta; na duvida, o valor e "desconhecida".
     */
    static String[] arquiteturaNativa(int segundos) {
        try {
            // Unlike consultarUsb, the caller supplies the time limit. Index 0 of the result is
            // the value and index 1 is the status: "ok", "prazo", a failure code or the exception
            // name.
            Ferramentas.Resultado reg = executor.rodar(segundos, null,
                    doSistema("System32", "reg.exe").getPath(),
                    "query", "HKLM\\SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment",
                    "/v", "PROCESSOR_ARCHITECTURE");
            if (interrompido(reg)) return new String[] { "desconhecida", "prazo" };
            if (!reg.ok())         return new String[] { "desconhecida", "falhou: código " + reg.codigo };
            // With (?m), $ matches at a line end, so a value followed by other text on its line is
            // not taken. The value must have the same 2 to 16 character shape that arquitetura
            // accepts.
            java.util.regex.Matcher m = Pattern.compile(
                    "(?m)PROCESSOR_ARCHITECTURE\\s+REG_SZ\\s+([A-Za-z0-9_]{2,16})\\s*$")
                    .matcher(reg.saida == null ? "" : reg.saida);
            return m.find() ? new String[] { m.group(1), "ok" }
                    : new String[] { "desconhecida", "resposta não reconhecida" };
        } catch (Exception e) {
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            return new String[] { "desconhecida", "nao_executado: " + e.getClass().getSimpleName() };
        }
    }

    /** Arquivos verificados por chamada do PowerShell. */
    static final int ARQUIVOS_POR_LOTE = 40;

    /**
     * Verifica a assinatura Authenticode de cada caminho em LEXSIGNER_ALVOS (separados por '|')
     * e emite uma linha "LEX-ASSIN indice status" por arquivo. Os caminhos vao por variavel de
     * ambiente, nunca concatenados ao comando.
     */
    static final String SCRIPT_AUTHENTICODE =
            "$a=$env:LEXSIGNER_ALVOS -split '\\|';" +
            "for($i=0;$i -lt $a.Count;$i++){" +
            "try{$s=(Get-AuthenticodeSignature -LiteralPath $a[$i]).Status}catch{$s='Erro'};" +
            "'LEX-ASSIN '+$i+' '+$s}";

    /** Valores de Status aceitos como resposta do SCRIPT_AUTHENTICODE. */
    static final java.util.Set<String> STATUS_AUTHENTICODE = java.util.Collections.unmodifiableSet(
            new java.util.HashSet<>(java.util.Arrays.asList("Valid", "NotSigned",
                    "HashMismatch", "NotTrusted", "UnknownError", "NotSupportedFileFormat",
                    "Incompatible")));

    /** Relogio do lote, em nanossegundos; substituivel. */
    static volatile LongSupplier relogioDoLoteNs = System::nanoTime;

    /** Situacao da assinatura de um arquivo, com prazo de 20 s; vazio se o arquivo nao existe. */
    @Override
    public String assinaturaDe(File arquivo) {
        // A missing file returns "" without starting PowerShell. An existing file always gets an
        // entry from the single-file batch, so get never returns null here; with a 20 s budget
        // that batch runs with 20 - 11 = 9 s.
        if (arquivo == null || !arquivo.exists()) return "";
        return assinaturasEmLote(Collections.singletonList(arquivo), 20).get(arquivo);
    }

    /**
     * Verifica as assinaturas em lotes de {@link #ARQUIVOS_POR_LOTE}, um PowerShell por lote,
     * dentro de um prazo total de {@code teto} segundos. Cada lote recebe no maximo 30 s; um
     * lote que ficaria com menos de 5 s nao e executado.
     */
    static Map<File, String> assinaturasEmLote(List<File> arquivos, int teto) {
        Map<File, String> situacoes = new LinkedHashMap<>();
        // The clock is read into a local once, so every check in one call uses the same source
        // even if relogioDoLoteNs is replaced meanwhile.
        LongSupplier relogio = relogioDoLoteNs;
        long limiteNs = relogio.getAsLong() + teto * 1_000_000_000L;
        // Example: 95 files give batches of 40, 40 and 15, starting at offsets 0, 40 and 80.
        for (int ini = 0; ini < arquivos.size(); ini += ARQUIVOS_POR_LOTE) {
            List<File> parte = arquivos.subList(ini,
                    Math.min(arquivos.size(), ini + ARQUIVOS_POR_LOTE));
            // reserva 11 s do prazo restante
            int restos = (int) Math.min(30L, (limiteNs - relogio.getAsLong()) / 1_000_000_000L - 11L);
            if (restos < 5) {
                for (File f : parte) situacoes.put(f, "não verificado (prazo total do diagnóstico)");
                continue;
            }
            StringBuilder caminhos = new StringBuilder();
            for (File f : parte) {
                if (caminhos.length() > 0) caminhos.append('|');
                // Absolute paths are joined with '|' to match the script's split, and their order
                // here fixes each file's index in the output.
                caminhos.append(f.getAbsolutePath());
            }
            Map<String, String> env = new HashMap<>();
            // The paths reach the child process through its environment, so the script text stays
            // the same whatever characters the paths contain.
            env.put("LEXSIGNER_ALVOS", caminhos.toString());
            Map<Integer, String> nestePunhado;
            try {
                Ferramentas.Resultado r = executor.rodar(restos, env,
                        doSistema("System32", "WindowsPowerShell", "v1.0", "powershell.exe").getPath(),
                        "-NoLogo", "-NoProfile", "-NonInteractive", "-Command", SCRIPT_AUTHENTICODE);
                // restos is passed on so a timeout message names the limit this batch actually
                // had.
                nestePunhado = interpretarLote(r, parte.size(), restos);
            } catch (Exception e) {
                if (e instanceof InterruptedException) Thread.currentThread().interrupt();
                nestePunhado = new HashMap<>();
                String motivo = "não verificado (PowerShell não pôde ser executado: "
                        + e.getClass().getSimpleName() + ")";
                // Every file in a batch that could not start gets the same reason, naming the
                // exception class.
                for (int i = 0; i < parte.size(); i++) nestePunhado.put(i, motivo);
            }
            // Both interpretarLote and the catch path fill every index below parte.size(), so each
            // file in the batch gets a non-null status.
            for (int i = 0; i < parte.size(); i++) situacoes.put(parte.get(i), nestePunhado.get(i));
        }
        return situacoes;
    }

    /**
     * Interpreta a saida do script: indice para situacao. Prazo esgotado ou codigo de saida
     * diferente de zero marcam o lote inteiro; de resto vale a primeira linha de cada indice,
     * e os indices sem resposta sao marcados como tal.
     */
    static Map<Integer, String> interpretarLote(Ferramentas.Resultado r, int n, int teto) {
        Map<Integer, String> porIndice = new HashMap<>();
        String faltaGeral = null;
        // A timeout or non-zero exit discards all output, including lines printed before the
        // failure, and every index gets the same reason.
        if (interrompido(r)) faltaGeral = "não verificado (PowerShell passou de " + teto + " s)";
        else if (r.codigo != 0) faltaGeral = "não verificado (PowerShell saiu com código " + r.codigo + ")";
        if (faltaGeral != null) {
            for (int i = 0; i < n; i++) porIndice.put(i, faltaGeral);
            return porIndice;
        }
        // Only whole lines made of the marker, an index of 1 to 5 digits and a single word are
        // taken; five digits keep parseInt within int range.
        java.util.regex.Matcher m = Pattern.compile("(?m)^LEX-ASSIN ([0-9]{1,5}) ([A-Za-z]+)\\s*$")
                .matcher(r.saida == null ? "" : r.saida);
        while (m.find()) {
            int i = Integer.parseInt(m.group(1));
            // Indexes beyond the batch and repeats of an index already seen are skipped, so the
            // first line for each index wins.
            if (i >= n || porIndice.containsKey(i)) continue;
            String s = m.group(2);
            // The script prints "Erro" when Get-AuthenticodeSignature throws. A word outside
            // STATUS_AUTHENTICODE is reported as unrecognised and is not passed through.
            if ("Erro".equals(s))
                porIndice.put(i, "não verificado (erro ao ler a assinatura)");
            else if (STATUS_AUTHENTICODE.contains(s))
                porIndice.put(i, "Authenticode: " + s);
            else porIndice.put(i, "não verificado (resposta não reconhecida)");
        }
        // Example: with n = 3 and output lines only for 0 and 2, index 1 gets the no-response
        // status.
        for (int i = 0; i < n; i++)
            if (!porIndice.containsKey(i))
                porIndice.put(i, "não verificado (sem resposta para este arquivo)");
        return porIndice;
    }
}
