/*
 * Keeps a session secret and named items in the best store available. On macOS that is the
 * Keychain through /usr/bin/security; on real Windows it is DPAPI, reached through the
 * lexsigner-midia.exe helper and written as header-plus-ciphertext files under Cofre; otherwise it
 * is a plain file restricted to the owner. Writes go to the first store that works and remove
 * copies in the lower stores, while reads check the stores in the same order and migrate any plain
 * copy into the encrypted file. The public methods are synchronized and share static state:
 * ultimoLugar, the LEMBRADOS cache of decrypted files and the JA_DITO log set. protetorParaTeste
 * swaps the protector and clears that cache.
 */
package com.galleto.assinador;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Guarda um segredo na base segura do sistema:
 * macOS -> Keychain;
 * Windows -> DPAPI por tras do auxiliar;
 * senao, arquivo restrito ao usuario.
 */
public final class CofreLocal {

    /**
     * Keychain service name. The session uses account CONTA_PADRAO, and items use account "item:"
     * plus the key.
     */
    private static final String SERVICO = "LexSigner";
    private static final String CONTA_PADRAO = "sessao";

    private CofreLocal() {
    }

    /** Onde o ultimo segredo ficou guardado. */
    public enum Lugar { CHAVEIRO, ARQUIVO, DPAPI }

    /**
     * proteger must return a single text line, which is stored as the second line of the file, or
     * null; abrir turns that line back into the UTF-8 bytes.
     */
    interface Protetor {
        String proteger(byte[] segredoUtf8);
        /** O UTF-8 do segredo, ou null. */
        byte[] abrir(String linha);
    }
    /**
     * Set by guardar and ler only; the item methods never change it.
     */
    private static Lugar ultimoLugar = Lugar.ARQUIVO;

    public static Lugar ultimoLugar() {
        return ultimoLugar;
    }

    /** Primeira linha do arquivo cifrado. */
    static final String CABECALHO_DPAPI = "LEXSIGNER-DPAPI 1";

    /** Substitui so nos testes. */
    private static Protetor protetorDeTeste;
    /**
     * Kept apart from protetorDeTeste so that a test can switch it on with a null substitute and
     * force "no protector" even on Windows.
     */
    private static boolean protetorDeTesteLigado;

    /** Ha Keychain? So no macOS, via /usr/bin/security. */
    public static boolean temChaveiro() {
        // Setting the system property lexsigner.cofre to "arquivo" turns the Keychain off.
        if ("arquivo".equals(System.getProperty("lexsigner.cofre", ""))) {
            return false; // forcado a usar arquivo
        }
        return ehMac() && new java.io.File("/usr/bin/security").canExecute();
    }

    private static boolean ehMac() {
        return Plataforma.atual().ehMac();
    }

    /** Guarda o segredo. Chaveiro nativo, DPAPI no Windows, senao arquivo restrito. */
    public static synchronized boolean guardar(String segredo) {
        // A null or empty secret means erase everywhere, and that counts as success.
        if (segredo == null || segredo.isEmpty()) {
            apagar();
            return true;
        }
        if (temChaveiro() && gravarNoChaveiro(segredo)) {
            ultimoLugar = Lugar.CHAVEIRO;
            // o arquivo simples não pode sobreviver ao lado do chaveiro
            apagarArquivo();
            return true;
        }
        Protetor p = protetor();
        if (p != null && gravarCifrado(p, arquivoSegredoCifrado(), segredo)) {
            ultimoLugar = Lugar.DPAPI;
            apagarArquivo(); // o cifrado nasceu: o arquivo simples some
            return true;
        }
        // Falling back to the plain file on Windows: the encrypted file must go, because ler
        // checks it before the plain file and would return the older secret.
        if (Plataforma.atual().ehWindows()) {
            apagarCifrado(arquivoSegredoCifrado()); // sessão velha não pode renascer
        }
        ultimoLugar = Lugar.ARQUIVO;
        // The result reflects only the plain-file write; ultimoLugar is already ARQUIVO even if
        // that write fails.
        return gravarNoArquivo(segredo);
    }

    /** Lê o segredo guardado, ou vazio. */
    public static synchronized String ler() {
        // An empty or failed Keychain read falls through to the other stores.
        if (temChaveiro()) {
            String doChaveiro = lerDoChaveiro();
            if (doChaveiro != null && !doChaveiro.isEmpty()) {
                ultimoLugar = Lugar.CHAVEIRO;
                return doChaveiro;
            }
        }
        Protetor p = protetor();
        if (p != null) {
            String cifrado = lerCifrado(p, arquivoSegredoCifrado());
            if (!cifrado.isEmpty()) {
                ultimoLugar = Lugar.DPAPI;
                // se ainda houver o arquivo simples, o mais novo prevalece e ele some
                File plain = arquivoSegredo();
                if (plain.isFile()) {
                    String doPlain = lerDoArquivo();
                    if (!doPlain.isEmpty()
                            && plain.lastModified() > arquivoSegredoCifrado().lastModified()
                            && gravarCifrado(p, arquivoSegredoCifrado(), doPlain)) {
                        cifrado = doPlain; // o arquivo simples era o mais novo
                    }
                    apagarArquivo();
                }
                return cifrado;
            }
        }
        // Only the plain file remains; when a protector exists, its content is moved into the
        // encrypted file and the plain copy removed.
        String doArquivo = lerDoArquivo();
        if (!doArquivo.isEmpty()) {
            ultimoLugar = Lugar.ARQUIVO;
            if (p != null && gravarCifrado(p, arquivoSegredoCifrado(), doArquivo)) {
                ultimoLugar = Lugar.DPAPI;
                apagarArquivo(); // a sessão simples migra para o cifrado
            }
        }
        // Returns "" when no store holds anything.
        return doArquivo;
    }

    /** Remove o segredo de todos os lugares onde ele possa estar. */
    public static synchronized void apagar() {
        // The Keychain delete result is ignored; the file stores are cleared regardless.
        if (temChaveiro()) {
            rodar("/usr/bin/security", "delete-generic-password", "-s", SERVICO, "-a", CONTA_PADRAO);
        }
        apagarArquivo();
        if (Plataforma.atual().ehWindows()) {
            apagarCifrado(arquivoSegredoCifrado());
        }
    }

    /** Guarda um item nomeado no cofre. */
    public static synchronized boolean guardarItem(String chave, String valor) {
        // -U updates an existing entry; on any failure the item falls through to the file stores.
        if (temChaveiro()) {
            Ferramentas.Resultado r = rodar("/usr/bin/security", "add-generic-password", "-U",
                    "-s", SERVICO, "-a", "item:" + chave, "-D", "LexSigner", "-w", valor);
            if (r != null && r.codigo == 0) {
                return true;
            }
        }
        Protetor p = protetor();
        if (p != null) {
            // If encryption yields nothing, the item goes to the plain file and the encrypted copy
            // is removed, since lerItem checks the encrypted file first and a stale one would
            // shadow the new value.
            String cifrado = proteger(p, valor);
            if (cifrado != null) {
                if (gravarAtomico(arquivoItemCifrado(chave), CABECALHO_DPAPI + "\n" + cifrado + "\n")) {
                    lembrar(arquivoItemCifrado(chave), valor);
                    apagarArquivoSimples(arquivoItem(chave)); // o arquivo simples não fica
                    return true;
                }
                // Encryption worked but the write did not: report failure without falling back to
                // plain text.
                return false;
            }
            if (!gravarAtomico(arquivoItem(chave), valor)) {
                return false;
            }
            apagarCifrado(arquivoItemCifrado(chave));
            return true;
        }
        if (!gravarAtomico(arquivoItem(chave), valor)) {
            return false;
        }
        if (Plataforma.atual().ehWindows()) {
            apagarCifrado(arquivoItemCifrado(chave));
        }
        return true;
    }

    /** Escreve em arquivo novo e TROCA no lugar do alvo. */
    private static boolean gravarAtomico(java.io.File alvo, String conteudo) {
        // Writes the content to a .cofre-*.tmp file in the target folder and restricts its
        // permissions before TrocaDeArquivo.trocar puts it in place of the target. Any exception
        // returns false, and the finally block deletes the leftover temp file.
        java.io.File tmp = null;
        try {
            java.io.File pasta = alvo.getAbsoluteFile().getParentFile();
            pasta.mkdirs();
            tmp = java.io.File.createTempFile(".cofre-", ".tmp", pasta);
            java.nio.file.Files.write(tmp.toPath(), conteudo.getBytes("UTF-8"));
            restringir(tmp);
            TrocaDeArquivo.trocar(tmp.toPath(), alvo.toPath(), true);
            // Cleared so that the finally block does not delete the file that now sits at the
            // target.
            tmp = null; // já trocado: nada a apagar
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (tmp != null) {
                tmp.delete();
            }
        }
    }

    /**
     * Confere o formato do item: "offline-usadas" tem de terminar em ':'
     * seguido so de digitos; os demais so nao podem ser vazios.
     */
    private static boolean itemBemFormado(String chave, String valor) {
        // Examples for "offline-usadas": "abc:12" passes, while "abc:", ":12" (colon at index 0)
        // and "abc:1x" fail.
        if (!"offline-usadas".equals(chave)) {
            return !valor.isEmpty();
        }
        int dois = valor.lastIndexOf(':');
        if (dois <= 0 || dois == valor.length() - 1) {
            return false;
        }
        for (int i = dois + 1; i < valor.length(); i++) {
            if (valor.charAt(i) < '0' || valor.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    /** Lê um item do cofre, ou vazio. */
    public static synchronized String lerItem(String chave) {
        if (temChaveiro()) {
            Ferramentas.Resultado r = rodar("/usr/bin/security", "find-generic-password",
                    "-s", SERVICO, "-a", "item:" + chave, "-w");
            // Keychain output is trimmed, and blank output counts as absent.
            if (r != null && r.codigo == 0 && !r.saida.trim().isEmpty()) {
                return r.saida.trim();
            }
        }
        Protetor p = protetor();
        if (p != null) {
            String valor = lerCifrado(p, arquivoItemCifrado(chave));
            // An empty or malformed encrypted value falls back to the plain file.
            if (!valor.isEmpty() && itemBemFormado(chave, valor)) {
                return valor;
            }
        }
        java.io.File a = arquivoItem(chave);
        if (!a.isFile()) {
            return "";
        }
        try {
            String doDisco = new String(java.nio.file.Files.readAllBytes(a.toPath()), "UTF-8").trim();
            // item malformado é descartado
            if (!itemBemFormado(chave, doDisco)) {
                return "";
            }
            // A well-formed plain item is migrated, and its plain file is deleted only when the
            // encrypted write succeeded.
            if (p != null && gravarCifrado(p, arquivoItemCifrado(chave), doDisco)) {
                apagarArquivoSimples(a);
            }
            return doDisco;
        } catch (Exception e) {
            return "";
        }
    }

    static java.io.File arquivoItem(String chave) {
        // Only lowercase letters, digits and hyphens of the key are kept, so "a/b" and "ab" share
        // the file cofre-ab.txt.
        return new java.io.File(Licenca.pastaDeApoioPublica(), "cofre-" + chave.replaceAll("[^a-z0-9-]", "") + ".txt");
    }

    private static boolean gravarNoChaveiro(String segredo) {
        Ferramentas.Resultado r = rodar("/usr/bin/security", "add-generic-password",
                "-U", "-s", SERVICO, "-a", CONTA_PADRAO, "-D", "sessao do LexSigner", "-w", segredo);
        return r != null && r.codigo == 0;
    }

    private static String lerDoChaveiro() {
        Ferramentas.Resultado r = rodar("/usr/bin/security", "find-generic-password",
                "-s", SERVICO, "-a", CONTA_PADRAO, "-w");
        return r != null && r.codigo == 0 ? r.saida.trim() : "";
    }

    /**
     * Any exception becomes null, which every caller treats as failure.
     */
    private static Ferramentas.Resultado rodar(String... cmd) {
        try {
            return Ferramentas.rodar(15, cmd);
        } catch (Exception e) {
            return null;
        }
    }

    // ---- recurso de emergência: arquivo restrito ----

    static java.io.File arquivoSegredo() {
        return new java.io.File(Licenca.pastaDeApoioPublica(), "sessao.txt");
    }

    private static boolean gravarNoArquivo(String segredo) {
        return gravarAtomico(arquivoSegredo(), segredo);
    }

    private static String lerDoArquivo() {
        java.io.File a = arquivoSegredo();
        if (!a.isFile()) {
            return "";
        }
        try {
            return new String(java.nio.file.Files.readAllBytes(a.toPath()), "UTF-8").trim();
        } catch (Exception e) {
            return "";
        }
    }

    private static void apagarArquivo() {
        java.io.File a = arquivoSegredo();
        if (a.isFile()) {
            a.delete();
        }
    }

    // ---- Windows sem Keychain: arquivo cifrado pelo auxiliar ----

    /** Troca o protetor nos testes. */
    static synchronized void protetorParaTeste(boolean ligado, Protetor substituto) {
        // The cache is cleared because texts opened under the previous protector must not be
        // returned under the new one.
        protetorDeTesteLigado = ligado;
        protetorDeTeste = substituto;
        LEMBRADOS.clear(); // esquece o que foi aberto com o protetor anterior
    }

    /** O protetor: um falso de teste, DPAPI no Windows de verdade, nada no resto. */
    static Protetor protetor() {
        // When the test flag is on, the substitute is returned even if it is null.
        if (protetorDeTesteLigado) {
            return protetorDeTeste;
        }
        // DPAPI is used only on real Windows, and only when the helper executable is found.
        if (Plataforma.atual().ehWindows() && AclDoDono.windowsReal()) {
            java.io.File exe = MidiaWindows.auxiliar();
            return exe == null ? null : new ProtetorDpapi(exe);
        }
        return null;
    }

    /** Pasta dos cofres cifrados. */
    static java.io.File pastaCofreCifrado() {
        return new java.io.File(Plataforma.atual().pastaDadosLocais(), "Cofre");
    }

    static java.io.File arquivoSegredoCifrado() {
        return new java.io.File(pastaCofreCifrado(), "sessao.dpapi");
    }

    static java.io.File arquivoItemCifrado(String chave) {
        // Uses the same key sanitizing as arquivoItem, so a key maps to the same name in both
        // stores.
        return new java.io.File(pastaCofreCifrado(), "cofre-" + chave.replaceAll("[^a-z0-9-]", "") + ".dpapi");
    }

    /**
     * Null or blank helper output gives null. Errors are caught as well, so a failing helper never
     * propagates, and each failure kind is logged once.
     */
    private static String proteger(Protetor p, String texto) {
        try {
            String cifrado = p.proteger(texto.getBytes("UTF-8"));
            if (cifrado == null || cifrado.trim().isEmpty()) {
                return null;
            }
            return cifrado.trim();
        } catch (Exception | Error e) {
            anotar("cifrar", "o DPAPI nao cifrou: " + e);
            return null;
        }
    }

    private static boolean gravarCifrado(Protetor p, java.io.File alvo, String texto) {
        String cifrado = proteger(p, texto);
        if (cifrado == null) {
            return false;
        }
        // The file format is the header line, then the ciphertext line, then a newline; lerCifrado
        // accepts only files whose first two lines match it.
        if (!gravarAtomico(alvo, CABECALHO_DPAPI + "\n" + cifrado + "\n")) {
            return false;
        }
        // The cache entry is taken after the write, so it records the new file's time and size.
        lembrar(alvo, texto); // evita abrir de novo o que acabou de ser gravado
        return true;
    }

    private static String lerCifrado(Protetor p, java.io.File alvo) {
        if (!alvo.isFile()) {
            return "";
        }
        // A cache hit avoids starting the helper process again.
        String guardado = lembrado(alvo);
        if (guardado != null) {
            return guardado; // mesmo arquivo, mesma data e tamanho: já foi aberto
        }
        try {
            String[] linhas = new String(
                    java.nio.file.Files.readAllBytes(alvo.toPath()), "UTF-8").split("\r?\n");
            if (linhas.length < 2
                    || !CABECALHO_DPAPI.equals(linhas[0].trim())
                    || linhas[1].trim().isEmpty()) {
                return "";
            }
            byte[] bruto = p.abrir(linhas[1].trim());
            if (bruto == null) {
                anotar("abrir", "o DPAPI nao abriu " + alvo.getName()
                        + " (outra conta, perfil refeito ou auxiliar sem resposta)");
                return "";
            }
            String aberto = new String(bruto, "UTF-8").trim();
            java.util.Arrays.fill(bruto, (byte) 0); // o que sobrou do texto não espera o GC
            if (!aberto.isEmpty()) {
                // Empty results are not cached, so the next read opens the file again.
                lembrar(alvo, aberto);
            }
            return aberto;
        } catch (Exception | Error e) {
            return "";
        }
    }

    private static void apagarCifrado(java.io.File alvo) {
        // The cache entry is dropped first, so a new file at the same path cannot be answered from
        // it.
        LEMBRADOS.remove(alvo.getAbsolutePath());
        apagarArquivoSimples(alvo);
    }

    private static void apagarArquivoSimples(java.io.File a) {
        if (a.isFile()) {
            a.delete();
        }
    }

    /**
     * Memoria do que o disco ja entregou: caminho &rarr; "mudadoEm:tamanho" + texto.
     */
    private static final java.util.Map<String, String[]> LEMBRADOS = new java.util.HashMap<>();

    private static void lembrar(java.io.File alvo, String texto) {
        LEMBRADOS.put(alvo.getAbsolutePath(),
                new String[]{alvo.lastModified() + ":" + alvo.length(), texto});
    }

    private static String lembrado(java.io.File alvo) {
        String[] lembrado = LEMBRADOS.get(alvo.getAbsolutePath());
        // Any change in modification time or size misses the cache, and the file is decrypted
        // again.
        return lembrado != null
                && lembrado[0].equals(alvo.lastModified() + ":" + alvo.length())
                        ? lembrado[1] : null;
    }

    /** Cada causa e anotada uma so vez por execucao. */
    private static final java.util.Set<String> JA_DITO =
            java.util.Collections.synchronizedSet(new java.util.HashSet<>());

    private static void anotar(String chave, String causa) {
        // Set.add is false for a key already seen. The keys include the flag, and for exit codes
        // the code itself, so each distinct failure prints once per run.
        if (JA_DITO.add(chave)) {
            System.err.println("[cofre] " + causa);
        }
    }

    /**
     * Protetor pelo DPAPI: conversa com o {@code lexsigner-midia.exe --proteger}
     * e {@code --desproteger}, um processo por chamada.
     */
    static final class ProtetorDpapi implements Protetor {
        private final java.io.File exe;

        ProtetorDpapi(java.io.File exe) {
            this.exe = exe;
        }

        @Override
        public String proteger(byte[] segredo) {
            // The secret bytes go to the helper's stdin, and the reply's "cofre" line is the
            // ciphertext.
            byte[] linha = conversar("--proteger", segredo);
            return linha == null ? null : new String(linha,
                    java.nio.charset.StandardCharsets.US_ASCII);
        }

        @Override
        public byte[] abrir(String cifrado) {
            // The ciphertext line is sent; the helper answers with the plaintext in Base64, and
            // invalid Base64 is treated as a failure.
            byte[] saida = conversar("--desproteger",
                    cifrado.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
            if (saida == null) {
                return null;
            }
            try {
                return java.util.Base64.getDecoder().decode(saida);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        /** A linha {@code cofre BASE64} na saida, ou null (qualquer motivo). */
        private byte[] conversar(String flag, byte[] entrada) {
            Process p = null;
            try {
                // Stderr is merged into stdout, so "erro" lines arrive in the same capture.
                p = new ProcessBuilder(exe.getAbsolutePath(), flag)
                        .redirectErrorStream(true).start();
                final Process lendo = p;
                java.io.ByteArrayOutputStream saida = new java.io.ByteArrayOutputStream();
                // leitor em thread propria e espera com prazo: o auxiliar nao
                // pode pendurar a chamada
                Thread leitor = new Thread(() -> {
                    byte[] pedaco = new byte[4096];
                    try (java.io.InputStream in = lendo.getInputStream()) {
                        int n;
                        // Keeps reading after 256 KiB without storing more, so the helper never
                        // blocks on a full pipe.
                        while ((n = in.read(pedaco)) > 0) {
                            if (saida.size() < 256 * 1024) {
                                saida.write(pedaco, 0, n);
                            }
                        }
                    } catch (IOException ignorado) {
                        // processo morto no prazo: a leitura cai junto
                    }
                }, "lexsigner-cofre-leitor");
                leitor.setDaemon(true); // nao segura a JVM viva por causa de uma conversa
                leitor.start();
                // Closing stdin marks the end of the input for the helper.
                try (java.io.OutputStream ent = p.getOutputStream()) {
                    ent.write(entrada);
                }
                if (!p.waitFor(20, TimeUnit.SECONDS)) {
                    anotar("prazo" + flag, "o lexsigner-midia.exe " + flag + " nao respondeu em 20 s");
                    return null;
                }
                // Waits up to 2 s for the reader to finish, so the capture is complete before it
                // is parsed.
                leitor.join(2000);
                if (p.exitValue() != 0) {
                    anotar("codigo" + flag + p.exitValue(), "o lexsigner-midia.exe " + flag
                            + " saiu com " + p.exitValue() + " ("
                            + primeiraLinha(saida.toByteArray()) + ")");
                    return null;
                }
                return linhaDoCofre(saida.toByteArray());
            } catch (Exception partiu) {
                anotar("partida" + flag, "o lexsigner-midia.exe " + flag + " nao rodou: " + partiu);
                return null;
            } finally {
                if (p != null && p.isAlive()) {
                    // A helper still alive after a timeout or an exception is killed.
                    p.destroyForcibly();
                }
            }
        }
    }

    /**
     * A primeira linha {@code cofre BASE64} da saida, ou null.
     */
    static byte[] linhaDoCofre(byte[] saida) {
        // BASE64 e ASCII por construcao.
        for (String linha : new String(saida,
                java.nio.charset.StandardCharsets.US_ASCII).split("\r?\n")) {
            // "cofre QUJD" yields the bytes of "QUJD"; a bare "cofre " line is skipped.
            if (linha.startsWith("cofre ") && linha.length() > 6) {
                return linha.substring(6).trim()
                        .getBytes(java.nio.charset.StandardCharsets.US_ASCII);
            }
        }
        return null;
    }

    /**
     * A primeira linha {@code erro ...} da saida do auxiliar, cortada em 200
     * caracteres, ou um aviso de que ela nao veio.
     */
    private static String primeiraLinha(byte[] saida) {
        for (String linha : new String(saida, java.nio.charset.StandardCharsets.UTF_8)
                .split("\r?\n")) {
            if (linha.startsWith("erro ")) {
                // Only the first "erro" line is used, cut to 200 characters for the log.
                return linha.length() > 200 ? linha.substring(0, 200) : linha;
            }
        }
        return "sem a linha de erro";
    }

    /** Arquivo restrito ao usuário: o caminho de emergência. */
    private static void restringir(java.io.File a) {
        // no Windows, restringe ao dono a pasta e depois o arquivo
        if (AclDoDono.windowsReal()) {
            // The folder is restricted first, then the file, both through AclDoDono.
            AclDoDono.restringir(a.getAbsoluteFile().getParentFile(), true);
            AclDoDono.restringir(a, false, true);
        }
        try {
            // Sets rw------- where POSIX permissions exist; otherwise the fallback clears read and
            // write for everyone, then grants them back to the owner only.
            java.nio.file.Files.setPosixFilePermissions(a.toPath(),
                    java.nio.file.attribute.PosixFilePermissions.fromString("rw-------"));
        } catch (Exception ignorado) {
            // sem POSIX: leitura e escrita ficam so para o dono
            a.setReadable(false, false);
            a.setWritable(false, false);
            a.setReadable(true, true);
            a.setWritable(true, true);
        }
    }
}
