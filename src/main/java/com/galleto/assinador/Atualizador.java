/*
 * Runs a self-update in steps the caller takes in order. verificar fetches atualizacao.json into a
 * Manifesto, and maisNova decides whether to act on it. baixar then streams the package to disk
 * while hashing it, and preparar unpacks it beside the running .app found by appAtual. Finally
 * escreverScriptDeTroca and trocarEReabrir launch a detached bash script that waits for the pid
 * from pidAtual to exit before swapping bundles and reopening, so the process has to exit after
 * launching it. Every address first passes Licenca.enderecoAceitavel.
 */
package com.galleto.assinador;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;

/**
 * Atualização do LexSigner: lê o manifesto publicado no servidor, baixa o
 * pacote por HTTPS, confere o SHA-256 anunciado e troca o .app por um script
 * que roda depois que este processo termina.
 */
public final class Atualizador {
    /** Um manifesto de atualização: versão, endereço, SHA-256, notas e tamanho. */
    public static final class Manifesto {
        public final String versao;
        public final String url;
        public final String sha256;
        public final String notas;
        public final long bytes;

        public Manifesto(String versao, String url, String sha256,
                         String notas, long bytes) {
            // Nulls become empty strings and the hash is lower-cased, so utilizavel can test
            // lengths and baixar can compare against the lower-case output of hex.
            this.versao = versao == null ? "" : versao.trim();
            this.url = url == null ? "" : url.trim();
            this.sha256 = sha256 == null ? "" : sha256.trim().toLowerCase(Locale.ROOT);
            this.notas = notas == null ? "" : notas;
            this.bytes = bytes;
        }

        /** Tem versão, endereço e um SHA-256 com 64 caracteres. */
        public boolean utilizavel() {
            // 64 is the hex length of a 32-byte SHA-256. The characters themselves are not checked
            // here, so a malformed hash shows up only as a mismatch after the download.
            return !versao.isEmpty() && !url.isEmpty() && sha256.length() == 64;
        }
    }

    /**
     * Called after every chunk written; total is -1 when neither the manifest nor the server gives
     * a size.
     */
    public interface Progresso {
        void baixado(long feito, long total);
    }

    private Atualizador() {
    }

    /**
     * Lê {endereco}/atualizacao.json e devolve o manifesto, ou null se o
     * endereço não é aceitável, a consulta falha ou o manifesto não é utilizável.
     */
    public static Manifesto verificar(String endereco) {
        if (endereco == null || endereco.trim().isEmpty()
                || !Licenca.enderecoAceitavel(endereco)) {
            return null;
        }
        // Trailing slashes are removed, so appending /atualizacao.json or a relative package path
        // never produces a double slash.
        String base = endereco.trim().replaceAll("/+$", "");
        try {
            // Uses 8-second timeouts; a non-200 answer or a network error gives null rather than
            // an exception.
            String publicado = baixarTexto(base + "/atualizacao.json", 8000);
            if (publicado == null) {
                return null;
            }
            Map<String, Object> raiz =
                    Json.objetoDe(Json.interpretar(publicado));
            // Missing fields default to empty or 0, and utilizavel rejects the empty ones; bytes
            // may stay 0, which only affects progress.
            Manifesto manifesto = new Manifesto(
                    Json.textoDe(raiz.get("versao"), ""),
                    resolver(base, Json.textoDe(raiz.get("url"), "")),
                    Json.textoDe(raiz.get("sha256"), ""),
                    Json.textoDe(raiz.get("notas"), ""),
                    Json.inteiroDe(raiz.get("bytes"), 0));
            return manifesto.utilizavel() ? manifesto : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Endereço absoluto: caminhos relativos são resolvidos contra a base. */
    public static String resolver(String base, String caminho) {
        // Anything containing :// is treated as absolute. A relative path is appended to the base
        // even when it starts with /, so /pacote.zip becomes base/pacote.zip, not the server root.
        if (caminho.isEmpty() || caminho.contains("://")) {
            return caminho;
        }
        return base + (caminho.startsWith("/") ? "" : "/") + caminho;
    }

    /**
     * Se a versão candidata é mais nova que a atual, comparando número a
     * número ("1.2.10" é mais nova que "1.2.9").
     */
    public static boolean maisNova(String candidata, String atual) {
        try {
            String[] novos = candidata.trim().split("\\.");
            String[] velhos = atual.trim().split("\\.");
            // Missing parts count as zero: 1.2 against 1.2.0 is not newer, while 2.0 against 1.9.9
            // is newer at the first part.
            int tamanho = Math.max(novos.length, velhos.length);
            for (int i = 0; i < tamanho; i++) {
                int numNovo = i < novos.length ? Integer.parseInt(novos[i].trim()) : 0;
                int numVelho = i < velhos.length ? Integer.parseInt(velhos[i].trim()) : 0;
                if (numNovo != numVelho) {
                    return numNovo > numVelho;
                }
            }
            // Equal versions reach this point and do not count as newer.
            return false;
        } catch (Exception inesperado) {
            /* Versão que não se compara não conta como mais nova. */
            return false;
        }
    }

    /**
     * Baixa o pacote do manifesto para o destino e confere o SHA-256; se não
     * conferir, apaga o arquivo e lança exceção.
     */
    public static File baixar(Manifesto manifesto, File destino,
                              Progresso progresso) throws Exception {
        // The package address is checked on its own, because an absolute url in the manifest need
        // not share the manifest's base.
        if (!Licenca.enderecoAceitavel(manifesto.url)) {
            throw new Exception("A atualização só é aceita por HTTPS.");
        }
        HttpURLConnection conexao =
                (HttpURLConnection) new URL(manifesto.url).openConnection();
        ConfiancaWindows.aplicar(conexao);
        conexao.setConnectTimeout(15000);
        conexao.setReadTimeout(60000);
        conexao.setInstanceFollowRedirects(true);
        if (conexao.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new Exception("O servidor respondeu "
                    + conexao.getResponseCode()
                    + " ao pedir a atualização.");
        }
        // The manifest's size is preferred for progress, and a size of 0 falls back to the
        // response's content length.
        long total = manifesto.bytes > 0 ? manifesto.bytes
                : conexao.getContentLengthLong();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long feito = 0;
        // The digest is updated with exactly the bytes written, so it covers the file as stored;
        // both streams close before the comparison below.
        try (InputStream entrada = conexao.getInputStream();
             FileOutputStream saida = new FileOutputStream(destino)) {
            byte[] buffer = new byte[65536];
            int lidos;
            while ((lidos = entrada.read(buffer)) > 0) {
                saida.write(buffer, 0, lidos);
                digest.update(buffer, 0, lidos);
                feito += lidos;
                if (progresso != null) {
                    progresso.baixado(feito, total);
                }
            }
        }
        String obtido = hex(digest.digest());
        // On a mismatch the file is deleted before throwing, so no unverified package is left for
        // preparar; resumo shows only the first 8 hex characters of each hash.
        if (!obtido.equals(manifesto.sha256)) {
            destino.delete();
            throw new Exception("A verificação de integridade falhou: o "
                    + "arquivo baixado não confere com o anunciado pelo "
                    + "servidor (SHA-256 " + resumo(obtido) + " ≠ "
                    + resumo(manifesto.sha256) + "). A atualização foi "
                    + "descartada.");
        }
        return destino;
    }

    /** O .app em execução, deduzido da propriedade "assinador.recursos",
     *  ou null se não estiver rodando de um .app. */
    public static File appAtual() {
        // Example: a value ending in Nome.app/Contents/Resources climbs to Contents and then to
        // Nome.app. The bundle is accepted only if it is a directory named .app with
        // Contents/MacOS inside.
        String recursos = System.getProperty("assinador.recursos");
        if (recursos == null) {
            return null;
        }
        File resources = new File(recursos).getParentFile();
        File app = resources == null ? null : resources.getParentFile();
        if (app != null && app.getName().endsWith(".app")
                && app.isDirectory() && new File(app, "Contents/MacOS").isDirectory()) {
            return app;
        }
        return null;
    }

    /**
     * Descompacta o zip numa pasta ao lado do .app atual e devolve o .app
     * novo, depois de conferir que tem os arquivos essenciais.
     */
    public static File preparar(File zip, File appOriginal) throws Exception {
        // A timestamped hidden folder in the same parent as the current app receives the unpacked
        // bundle, so the script's later move stays within one parent folder.
        File raiz = new File(appOriginal.getParentFile(),
                ".lexsigner-atualizacao-" + System.currentTimeMillis());
        if (!raiz.mkdirs()) {
            throw new Exception("Não foi possível criar a pasta da atualização.");
        }
        /* Tenta o ditto; se falhar, o unzip. */
        Ferramentas.Resultado descompactado;
        // An exception from ditto is treated like a failed run and triggers unzip, whose own
        // exceptions propagate to the caller.
        try {
            descompactado = Ferramentas.rodar(300, "/usr/bin/ditto", "-x", "-k",
                    zip.getAbsolutePath(), raiz.getAbsolutePath());
        } catch (Exception e) {
            descompactado = null;
        }
        if (descompactado == null || !descompactado.ok()) {
            descompactado = Ferramentas.rodar(300, "unzip", "-q",
                    zip.getAbsolutePath(), "-d", raiz.getAbsolutePath());
        }
        if (!descompactado.ok()) {
            throw new Exception("Não foi possível descompactar a atualização: "
                    + descompactado.saida);
        }

        File app = new File(raiz, appOriginal.getName());
        if (!app.isDirectory()) {
            /* Sem um .app de mesmo nome: usa qualquer .app da pasta. */
            File[] filhos = raiz.listFiles();
            if (filhos != null) {
                for (File filho : filhos) {
                    if (filho.getName().endsWith(".app") && filho.isDirectory()) {
                        app = filho;
                    }
                }
            }
        }
        // The launcher, the jar and Info.plist must all exist; a missing one aborts before
        // anything touches the current app.
        for (String necessario : new String[] {"Contents/MacOS/LexSigner",
                "Contents/Resources/LexSigner.jar", "Contents/Info.plist"}) {
            if (!new File(app, necessario).exists()) {
                throw new Exception("A atualização baixada está incompleta ("
                        + necessario + " ausente) — o LexSigner atual foi "
                        + "mantido.");
            }
        }
        return app;
    }

    /**
     * Grava o script de troca: espera o processo {@code pid} terminar, põe o
     * .app novo no lugar do atual (restaurando o antigo se falhar), limpa a
     * pasta temporária e reabre o app.
     */
    public static File escreverScriptDeTroca(File novo, File atual, long pid,
                                             File tmp) throws Exception {
        // Written beside the current app with a timestamp in its name; the script deletes itself
        // at the end with rm -f $0.
        File script = new File(atual.getParentFile(),
                ".lexsigner-trocar-" + System.currentTimeMillis() + ".sh");
        String app = atual.getAbsolutePath();
        StringBuilder s = new StringBuilder();
        s.append("#!/bin/bash\n");
        s.append("# Troca de versao do LexSigner — gerado pelo Atualizador.\n");
        s.append("PID=").append(pid).append('\n');
        // Polls the pid with kill -0 every half second, up to 120 times (about 60 seconds), then
        // continues even if the process is still alive.
        s.append("for i in $(seq 1 120); do kill -0 \"$PID\" 2>/dev/null || break; "
                + "sleep 0.5; done\n");
        // Paths pass through aspas, so spaces and quotes in folder names reach bash literally.
        s.append("APP=").append(aspas(app)).append('\n');
        s.append("NOVO=").append(aspas(novo.getAbsolutePath())).append('\n');
        s.append("TMP=").append(aspas(tmp.getAbsolutePath())).append('\n');
        s.append("if [ ! -d \"$NOVO\" ]; then exit 1; fi\n");
        s.append("rm -rf \"$APP.old\" 2>/dev/null\n");
        // The old bundle is moved aside first. If that fails the script exits with nothing
        // changed, and if moving the new one in fails, the old one is moved back.
        s.append("mv \"$APP\" \"$APP.old\" || exit 1\n");
        s.append("if mv \"$NOVO\" \"$APP\"; then\n");
        // Strips the quarantine attribute from the new bundle; the old bundle and the temp folder
        // are deleted only when the move succeeded.
        s.append("  xattr -dr com.apple.quarantine \"$APP\" 2>/dev/null\n");
        s.append("  rm -rf \"$APP.old\" \"$TMP\"\n");
        s.append("else\n");
        s.append("  mv \"$APP.old\" \"$APP\"\n");
        s.append("fi\n");
        // open runs in both outcomes and reopens either the new bundle or the restored one.
        s.append("open \"$APP\"\n");
        s.append("rm -f \"$0\"\n");
        Files.write(script.toPath(), s.toString().getBytes("UTF-8"));
        script.setExecutable(true);
        return script;
    }

    /** Aspas simples para o shell. */
    private static String aspas(String texto) {
        // Closes the quote, emits an escaped quote and reopens it: a'b becomes 'a'\''b'.
        return "'" + texto.replace("'", "'\\''") + "'";
    }

    /** Inicia o script de troca sem esperar por ele. */
    public static void trocarEReabrir(File script) throws Exception {
        // Output goes to /dev/null with stderr merged, and the Process is not waited on, so the
        // caller can exit while the script runs.
        ProcessBuilder builder = new ProcessBuilder("/bin/bash", script.getAbsolutePath());
        builder.redirectOutput(ProcessBuilder.Redirect.to(new File("/dev/null")));
        builder.redirectErrorStream(true);
        builder.start();
    }

    /** PID deste processo, ou 0 se não for possível descobri-lo. */
    public static long pidAtual() {
        try {
            // Takes the part of the runtime name before @; any format that does not parse gives 0.
            return Long.parseLong(
                    ManagementFactory.getRuntimeMXBean()
                            .getName().split("@")[0]);
        } catch (Exception inesperado) {
            return 0;
        }
    }

    /** Baixa um texto pequeno como UTF-8, ou null se a resposta não for 200
     *  ou a consulta falhar. */
    private static String baixarTexto(String url, int timeout) {
        try {
            HttpURLConnection conexao =
                    (HttpURLConnection) new URL(url).openConnection();
            ConfiancaWindows.aplicar(conexao);
            conexao.setConnectTimeout(timeout);
            conexao.setReadTimeout(timeout);
            conexao.setInstanceFollowRedirects(true);
            if (conexao.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream entrada = conexao.getInputStream()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int lidos;
                // Reading stops once 65536 bytes are buffered, so a larger body is cut off; the
                // buffer can overshoot that limit by less than one 8192-byte chunk.
                while ((lidos = entrada.read(chunk)) > 0 && buffer.size() < 65536) {
                    buffer.write(chunk, 0, lidos);
                }
                return buffer.toString("UTF-8");
            }
        } catch (Exception e) {
            return null;
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // %02x on a byte prints two hex digits even for negative values, so the 32 digest
            // bytes give 64 lower-case characters that match Manifesto.sha256.
            s.append(String.format(Locale.ROOT, "%02x", b));
        }
        return s.toString();
    }

    private static String resumo(String hash) {
        // Shorter strings, such as an empty announced hash, are shown whole.
        return hash.length() >= 8 ? hash.substring(0, 8) + "…" : hash;
    }
}
