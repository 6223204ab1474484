/*
 * Runs the Windows x64 self-update from the JVM side. verificar fetches the channel JSON and
 * parses it strictly. oferta compares the channel with the running version and with the
 * app\VERSAO.txt stamp that carimbo reads. baixarEPreparar downloads the zip with size and SHA-256
 * checks, extracts only what the signed manifest lists, and leaves a preparo folder marked PRONTO.
 * iniciarOrquestrador then writes an intention file, opens a loopback listener guarded by a random
 * secret and starts the executable for the swap, whose events are read through Sessao. Every file
 * of an attempt sits in one work folder and is named by buildid, which is how confirmarAbertura,
 * recolherResultado and faxina find and remove them.
 */
package com.galleto.assinador;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.LongSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Atualização automática do LexSigner para Windows x64: lê o canal, decide a
 * oferta, baixa e prepara o pacote assinado e entrega a troca ao
 * {@code LexSigner.exe} por um loopback com segredo.
 */
public final class AtualizadorWindows {

    /** Teto do zip do pacote. */
    static final long TETO_ZIP = 314572800L;

    /** Teto do {@code manifesto.txt} dentro do pacote. */
    static final long TETO_MANIFESTO = 1048576L;

    /** Teto do {@code manifesto.sig} dentro do pacote. */
    static final long TETO_ASSINATURA = 4096L;

    /** A marca gravada no preparo quando ele está completo. */
    static final String MARCA_PRONTO = "PRONTO";

    /** Relógio monotônico em milissegundos (substituível nos testes). */
    static volatile LongSupplier relogioMs = () -> System.nanoTime() / 1000000L;

    /** Código do LexSigner.exe: a pasta do programa é gravável por usuários comuns. */
    public static final long ERRO_PASTA_GRAVAVEL = 3758096385L;

    /** Código do LexSigner.exe: a pasta do programa não é a protegida de Program Files. */
    public static final long ERRO_PASTA_NAO_PROTEGIDA = 3758096386L;

    /** Caminho do canal no endereço público dos downloads. */
    static final String CAMINHO_DO_CANAL = "/windows/atualizacao.json";

    /** Teto do corpo do canal (texto pequeno; além disso, recusa). */
    static final int TETO_CANAL = 64 * 1024;

    /** Teto das notas vindas do canal. */
    static final int TETO_NOTAS = 600;

    /** Texto para um desfecho com motivo específico; null quando não há texto próprio. */
    public static String mensagemDoResultado(String desfecho, String motivo) {
        // Only these two reasons for elevacao_falhou get their own text. mensagemDoEvento maps the
        // executable's ERRO_PASTA_* codes onto these same reason strings, so a live event and a
        // result file show identical wording.
        if ("elevacao_falhou".equals(desfecho) && "pasta-gravavel".equals(motivo)) {
            return "A atualização não foi feita: o LexSigner está numa pasta que usuários"
                    + " comuns do Windows podem alterar. Por segurança, a atualização só é"
                    + " aplicada na instalação em C:\\Program Files\\LexSigner (pasta só de"
                    + " administrador). Reinstale o LexSigner com o instalador.";
        }
        if ("elevacao_falhou".equals(desfecho) && "pasta-nao-protegida".equals(motivo)) {
            return "A atualização não foi feita: o LexSigner não está instalado em"
                    + " C:\\Program Files. Por segurança, a atualização só é aplicada na"
                    + " instalação por máquina em C:\\Program Files\\LexSigner. Reinstale o"
                    + " LexSigner com o instalador.";
        }
        // For falhou_nao_desfeito only the listed reasons have specific text. Any other reason
        // falls through to null, and textoDoResultado then uses its generic falhou_nao_desfeito
        // sentence with the target version.
        if ("falhou_nao_desfeito".equals(desfecho)) {
            if ("reversao-nao-iniciada".equals(motivo)) {
                return "A versão nova do LexSigner não abriu e não foi possível voltar à"
                        + " anterior. A versão nova continua instalada, inteira. Se ela não"
                        + " abrir, fale com o suporte do LexSigner.";
            }
            // Both reasons mean the restore did not finish, so they share one message.
            if ("pre-voo-208".equals(motivo) || "reversao-incompleta".equals(motivo)) {
                return "A atualização do LexSigner falhou e a volta à versão anterior não"
                        + " terminou. Na próxima abertura o LexSigner vai pedir a permissão"
                        + " de administrador para concluir a restauração.";
            }
        }
        // null means there is no reason-specific text, and the caller picks its own fallback.
        return null;
    }

    /**
     * O canal anunciado. {@code bytes} e {@code sha256} conferem o download
     * ({@code baixarVerificado}); a assinatura do manifesto é conferida em
     * {@code extrairComGuarda}.
     */
    public static final class Canal {
        /**
         * Already accepted by compararVersoes against "0" in interpretarCanal, so it is a
         * parseable version. It is also part of the expected package file name.
         */
        public final String versao;
        /**
         * An exact non-negative integer within the cap checked in interpretarCanal. oferta
         * compares it with the stamp's buildid, and it names every per-build file.
         */
        public final long buildid;
        /**
         * Already resolved to an absolute address by enderecoDoPacote.
         */
        public final String url;
        /**
         * Exactly 64 lowercase hex digits, compared as a string with hex() of the downloaded
         * bytes' digest.
         */
        public final String sha256;
        /**
         * Between 1 and TETO_ZIP inclusive. baixarVerificado requires the download to be exactly
         * this long.
         */
        public final long bytes;
        /**
         * At most TETO_NOTAS characters, cut in interpretarCanal.
         */
        public final String notas;

        Canal(String versao, long buildid, String url, String sha256,
              long bytes, String notas) {
            this.versao = versao;
            this.buildid = buildid;
            this.url = url;
            this.sha256 = sha256;
            this.bytes = bytes;
            this.notas = notas;
        }
    }

    /** Consulta o canal; null em qualquer falha. */
    public static Canal verificar(String endereco) {
        // A null or unacceptable address is rejected before any network access. baixarVerificado
        // applies the same Licenca.enderecoAceitavel gate to the package address.
        if (endereco == null || !Licenca.enderecoAceitavel(endereco)) return null;
        // Trailing slashes are stripped because CAMINHO_DO_CANAL and relative package paths both
        // start with '/'. For example, a base ending in "//" loses both slashes, so joining never
        // produces a doubled slash.
        String base = endereco.trim().replaceAll("/+$", "");
        try {
            // Uses an 8000 ms connect and read timeout. baixarTexto returns null for a non-200
            // reply or an over-cap body, and that becomes a null channel here.
            String texto = baixarTexto(base + CAMINHO_DO_CANAL, 8000);
            return texto == null ? null : interpretarCanal(texto, base);
        } catch (Exception e) {
            return null;
        }
    }

    /** Contrato do canal; recusa por qualquer desvio. */
    static Canal interpretarCanal(String texto, String base) throws Exception {
        // Any exception from parsing propagates to verificar, which turns it into null.
        Map<?, ?> c = Json.objetoDe(Json.interpretar(texto));
        // All three identity fields must equal fixed strings exactly. Any other value, including
        // an absent one, throws.
        if (!"lexsigner.atualizacao.windows/1".equals(Json.textoDe(c.get("schema"), ""))
                || !"windows".equals(Json.textoDe(c.get("plataforma"), ""))
                || !"x64".equals(Json.textoDe(c.get("arquitetura"), ""))) {
            throw new Exception("O canal não é o de atualização do Windows x64.");
        }
        String versao = Json.textoDe(c.get("versao"), "");
        // The comparison result is discarded. Only an exception matters here: it rejects the
        // version before it is used in the package name and in oferta.
        ManifestoAtualizacao.compararVersoes(versao, "0"); // recusa versão ilegível
        // inteiroExato also refuses anything above 9.0e15, so the effective upper bound is the
        // smaller of the two limits.
        long buildid = inteiroExato(c.get("buildid"), 4611686018427387903L, "buildid");
        // The package address is checked now against this channel's own versao and buildid, so a
        // channel cannot point at a zip named for another build.
        String url = enderecoDoPacote(Json.textoDe(c.get("url"), ""), base, versao, buildid);
        String sha = Json.textoDe(c.get("sha256"), "");
        // Only lowercase is accepted because baixarVerificado compares this string with hex(),
        // which always emits lowercase.
        if (!sha.matches("[0-9a-f]{64}")) {
            throw new Exception("O SHA-256 do canal é ilegível.");
        }
        // inteiroExato allows 0, so a zero size is rejected on the next line. The TETO_ZIP cap is
        // the same one baixarVerificado enforces.
        long bytes = inteiroExato(c.get("bytes"), TETO_ZIP, "bytes");
        if (bytes < 1) throw new Exception("O tamanho do pacote no canal é ilegível.");
        String notas = Json.textoDe(c.get("notas"), "");
        // Over-long notes are cut instead of rejected. This is the only field handled leniently.
        if (notas.length() > TETO_NOTAS) notas = notas.substring(0, TETO_NOTAS);
        return new Canal(versao, buildid, url, sha, bytes, notas);
    }

    /** Formato aceito para o caminho relativo do pacote. */
    private static final java.util.regex.Pattern URL_DO_PACOTE =
            java.util.regex.Pattern.compile(
                    "/windows/downloads/LexSigner-win-[0-9.]{1,40}-[0-9]{1,18}\\.zip");

    /** A faixa pública dos pacotes do Windows. */
    static final String BASE_R2 = "https://downloads.exemplo.example/windows/";

    /** O endereço público dos downloads, base do canal e dos caminhos relativos dos pacotes. */
    static final String BASE_DO_CANAL = "https://downloads.exemplo.example";

    /**
     * Resolve o endereço anunciado para o download: só o caminho relativo no
     * formato fixo ou a faixa pública com o nome do zip ancorado à versão e ao
     * buildid do próprio canal.
     */
    static String enderecoDoPacote(String url, String base, String versao, long buildid)
            throws Exception {
        // Two forms are accepted. A relative path must match URL_DO_PACOTE and is joined to the
        // trimmed channel base. An absolute address must start with BASE_R2 and equal the name
        // built from versao and buildid.
        if (url.startsWith("/")) {
            if (!URL_DO_PACOTE.matcher(url).matches()) {
                throw new Exception("O endereço do pacote no canal está fora do "
                        + "formato (caminho relativo diferente de "
                        + "/windows/downloads/LexSigner-win-<versão>-<build>.zip).");
            }
            // The relative form is not tied to this channel's versao and buildid here.
            // baixarEPreparar later requires the signed manifest's version and buildid to equal
            // the channel's.
            return base + url;
        }
        // Checking the whole prefix string pins the scheme, host and folder. The exact equality
        // below then excludes any query, fragment or extra path segment.
        if (!url.startsWith(BASE_R2)) {
            throw new Exception("O endereço do pacote no canal está fora do formato: "
                    + "só " + BASE_R2 + " (sem porta, usuário, consulta ou fragmento) "
                    + "ou o caminho relativo do site.");
        }
        // For example, with versao "1.2.3" and buildid 45 the only accepted absolute address is
        // BASE_R2 followed by the fixed file prefix and "-1.2.3-45.zip".
        String esperado = BASE_R2 + "LexSigner-win-" + versao + "-" + buildid + ".zip";
        if (!url.equals(esperado)) {
            throw new Exception("O endereço do pacote no canal está fora do formato: "
                    + "o nome do zip no R2 não é LexSigner-win-" + versao + "-"
                    + buildid + ".zip, da versão e do build do próprio canal.");
        }
        return url;
    }

    /** Inteiro JSON (vem como {@code Double}) aceito só quando exato e dentro do teto. */
    private static long inteiroExato(Object v, long teto, String nome) throws Exception {
        // The JSON layer delivers numbers as Double. A string, boolean, missing or nested value
        // fails here.
        if (!(v instanceof Double)) {
            throw new Exception(nome + " ilegível no canal.");
        }
        double d = (Double) v;
        // Negative, fractional and over-cap values fail. 9.0e15 stays below the point where
        // doubles stop holding every integer, so the cast below is exact. NaN also fails, because
        // NaN never equals its own floor. For example, 12.0 gives 12 and 12.5 is refused.
        if (d < 0 || d > teto || d > 9.0e15 || d != Math.floor(d)) {
            throw new Exception(nome + " ilegível no canal.");
        }
        return (long) d;
    }

    /** GET pequeno, sem redirecionamento e com teto; null quando não veio 200. */
    private static String baixarTexto(String endereco, int tmoutMs) throws Exception {
        // ConfiancaWindows.aplicar is called before any request is made on the connection.
        HttpURLConnection c = (HttpURLConnection) new URL(endereco).openConnection();
        ConfiancaWindows.aplicar(c);
        try {
            c.setConnectTimeout(tmoutMs);
            c.setReadTimeout(tmoutMs);
            // Redirects are not followed. A 3xx reply is just a non-200 here and yields null.
            c.setInstanceFollowRedirects(false);
            if (c.getResponseCode() != 200) return null;
            InputStream in = c.getInputStream();
            try {
                java.io.ByteArrayOutputStream acc = new java.io.ByteArrayOutputStream();
                byte[] b = new byte[8192];
                int n;
                while ((n = in.read(b)) > 0) {
                    // The cap is checked before writing, so the buffer never grows beyond
                    // TETO_CANAL. A body of exactly TETO_CANAL bytes is accepted, and one byte
                    // more returns null.
                    if (acc.size() + n > TETO_CANAL) return null;
                    acc.write(b, 0, n);
                }
                // The body is decoded as UTF-8.
                return new String(acc.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        } finally {
            // This outer finally disconnects on every path, including the early null returns
            // above.
            c.disconnect();
        }
    }

    /** O carimbo da instalação ({@code app\VERSAO.txt}). */
    public static final class Carimbo {
        /**
         * Already accepted by compararVersoes in interpretarCarimbo.
         */
        public final String versao;
        /**
         * Parsed from at most 18 digits without a leading zero, so it always fits in a long.
         */
        public final long buildid;
        /**
         * Holds 1 to 64 characters from letters, digits, '.', '_' and '-'. baixarEPreparar passes
         * it to motivoParaRecusar.
         */
        public final String base;

        Carimbo(String versao, long buildid, String base) {
            this.versao = versao;
            this.buildid = buildid;
            this.base = base;
        }
    }

    /**
     * A pasta do programa a partir da propriedade {@code assinador.recursos},
     * só quando o layout confere ({@code LexSigner.exe} ao lado de
     * {@code app\LexSigner.jar}); null caso contrário.
     */
    public static File pastaDoPrograma() {
        // The property must name the app folder itself. Its parent is taken as the program folder.
        String r = System.getProperty("assinador.recursos");
        if (r == null || r.isEmpty()) return null;
        File app = new File(r);
        File pasta = app.getParentFile();
        // The leaf must be named app (case ignored), and both files must be regular files. Any
        // other layout returns null, and oferta then answers SO_PELA_PAGINA when a newer build
        // exists.
        if (pasta != null && "app".equalsIgnoreCase(app.getName())
                && new File(pasta, "LexSigner.exe").isFile()
                && new File(app, "LexSigner.jar").isFile()) {
            return pasta;
        }
        return null;
    }

    /** O carimbo da pasta; null quando ausente, grande demais ou ilegível. */
    public static Carimbo carimbo(File pasta) {
        // A null folder passes straight through, so carimbo(pastaDoPrograma()) needs no separate
        // null check.
        if (pasta == null) return null;
        File f = new File(new File(pasta, "app"), "VERSAO.txt");
        try {
            // Files over 1024 bytes are refused before reading. A missing file and a read error
            // both give null, just like a malformed stamp.
            if (!f.isFile() || f.length() > 1024) return null;
            return interpretarCarimbo(java.nio.file.Files.readAllBytes(f.toPath()));
        } catch (IOException e) {
            return null;
        }
    }

    /** Contrato do carimbo, linha a linha; recusa por qualquer desvio. */
    static Carimbo interpretarCarimbo(byte[] bytes) {
        // Só ASCII imprimível e LF; qualquer outro byte recusa o arquivo inteiro.
        for (byte b : bytes) {
            // LF is the only control byte allowed, so a file with CRLF line ends is refused. Java
            // bytes are signed, so every byte from 0x80 upward is negative and fails the b < 0x20
            // test.
            if (b == '\n') continue;
            if (b < 0x20 || b > 0x7E) return null;
        }
        // The -1 limit keeps trailing empty strings, which is what makes the final-LF check work.
        String[] l = new String(bytes, java.nio.charset.StandardCharsets.US_ASCII)
                .split("\n", -1);
        // 5 partes = 4 linhas + o vazio depois do último LF.
        if (l.length != 5 || !l[4].isEmpty()
                || !("LEXSIGNER-VERSAO 1".equals(l[0]))
                || !l[1].startsWith("versao ")
                || !l[2].matches("buildid (0|[1-9][0-9]{0,17})")
                || !l[3].matches("base [A-Za-z0-9._-]{1,64}")) {
            return null;
        }
        // The prefixes have fixed lengths: "versao " is 7 characters, "buildid " is 8 and "base "
        // is 5, and the substrings strip them. The buildid pattern allows up to 18 digits and no
        // leading zero, so "buildid 007" is refused and parseLong cannot overflow.
        String versao = l[1].substring(7);
        try {
            // An exception here rejects the whole stamp, so an unreadable version yields null
            // rather than a partly filled Carimbo.
            ManifestoAtualizacao.compararVersoes(versao, "0"); // recusa versão ilegível
        } catch (Exception e) {
            return null;
        }
        return new Carimbo(versao, Long.parseLong(l[2].substring(8)),
                l[3].substring(5));
    }

    /** O que o canal permite oferecer. */
    public enum Oferta { NADA, ATUALIZAR, SO_PELA_PAGINA }

    /** Sem oferta pelo canal, a versão disponível deixa de ser anunciada. */
    public static Licenca.Versao versaoPeloCanal(Licenca.Versao v, Oferta oferta) {
        // A null value, a value with no server answer, or one with nothing available is returned
        // untouched.
        if (v == null || v.semResposta || !v.disponivel) return v;
        // With Oferta.NADA a copy is built with its last two constructor flags set to false, so
        // the available version stops being announced. Any other offer returns the same object.
        return oferta == Oferta.NADA
                ? new Licenca.Versao(v.ultima, v.minima, v.url, v.notas,
                        v.obrigatoria, false, false)
                : v;
    }

    /**
     * A oferta: nada quando o canal não traz versão ou build mais novos; a troca
     * automática só com a pasta do programa e o carimbo, senão só pela página.
     */
    public static Oferta oferta(Canal canal, String versaoAtual, File pastaDoPrograma,
                                Carimbo carimbo) {
        // A negative cmp means the channel is older. A same version without a stamp gives NADA
        // because the builds cannot be compared. With a stamp, a channel buildid not above the
        // stamp's gives NADA even when the version is higher. For example, with current version
        // 2.0 and stamp buildid 50, channel 2.0 build 51 is offered, but channel 2.1 build 50 is
        // not.
        if (canal == null) return Oferta.NADA;
        int cmp;
        try {
            cmp = ManifestoAtualizacao.compararVersoes(canal.versao, versaoAtual);
        } catch (Exception e) {
            return Oferta.NADA; // canal com versão ilegível não convida
        }
        if (cmp < 0 || (cmp == 0 && carimbo == null)
                || (carimbo != null && canal.buildid <= carimbo.buildid)) {
            return Oferta.NADA;
        }
        // An automatic swap needs both the program folder and its stamp. A newer channel missing
        // either is offered only through the page.
        return (pastaDoPrograma != null && carimbo != null)
                ? Oferta.ATUALIZAR : Oferta.SO_PELA_PAGINA;
    }

    /** Pasta da atualização nos dados locais. */
    public static File pastaDeTrabalho() {
        // This is the default work folder that confirmarAbertura and recolherResultado scan for
        // per-build files.
        return new File(Plataforma.atual().pastaDadosLocais(), "atualizacao");
    }

    /** O texto da intenção lido pelo orquestrador: uma linha por chave, ASCII e LF. */
    static String textoDaIntencao(long buildid, String versao, File preparo, File resultado,
                                  File pendente, int porta, String segredo,
                                  long pidJvm, long pidX86) {
        // Line order is part of the contract: confirmarAbertura reads index 1 as "buildid N" and
        // index 2 as "versao V". The first line carries the format version.
        StringBuilder s = new StringBuilder();
        s.append("LEXSIGNER-INTENCAO 1\n");
        s.append("buildid ").append(buildid).append('\n');
        s.append("versao ").append(versao).append('\n');
        s.append("preparo ").append(preparo.getPath()).append('\n');
        s.append("resultado ").append(resultado.getPath()).append('\n');
        s.append("pendente ").append(pendente.getPath()).append('\n');
        s.append("porta ").append(porta).append('\n');
        s.append("segredo ").append(segredo).append('\n');
        s.append("pid_jvm ").append(pidJvm).append('\n');
        s.append("pid_x86 ").append(pidX86).append('\n');
        return s.toString();
    }

    /** A confirmação de que a versão nova abriu. */
    static String textoDaConfirmacao(long buildid, String versao) {
        // Written to the pendente file of a build that has both a matching name and a matching
        // version line in its intention file.
        return "LEXSIGNER-CONFIRMADO 1\nbuildid " + buildid + "\nversao " + versao + "\n";
    }

    /** Evento mandado pelo LexSigner.exe no canal da atualização. */
    public static final class Evento {
        public final String nome;
        public final String argumento;

        Evento(String nome, String argumento) {
            this.nome = nome;
            this.argumento = argumento;
        }

        /**
         * Compares only the event name, exactly and case-sensitively. The argument is read on its
         * own field.
         */
        public boolean eh(String n) {
            return nome.equals(n);
        }
    }

    /** O ponto de execução externa (substituível nos testes). */
    interface Lancador {
        /** Inicia o LexSigner.exe sem capturar nada e sem segurar o pipe. */
        Process iniciar(List<String> cmd, File pasta) throws IOException;
    }

    /**
     * The default launcher sets the working directory and points stdin, stdout and stderr at the
     * Windows NUL device. The child never blocks on a full pipe, and the JVM holds no pipe to
     * drain.
     */
    static volatile Lancador lancador = new Lancador() {
        @Override
        public Process iniciar(List<String> cmd, File pasta) throws IOException {
            ProcessBuilder b = new ProcessBuilder(cmd);
            b.directory(pasta);
            File nulo = new File("NUL");
            b.redirectInput(ProcessBuilder.Redirect.from(nulo));
            b.redirectOutput(ProcessBuilder.Redirect.to(nulo));
            b.redirectError(ProcessBuilder.Redirect.to(nulo));
            // start returns at once. iniciarOrquestrador only watches the Process through isAlive
            // and exitValue while waiting for the handshake.
            return b.start();
        }
    };

    /** Prazo para o LexSigner.exe se apresentar no loopback. */
    static final int PRAZO_ACEITE_MS = 60_000;

    /** Prazo total do download do pacote. */
    static final long PRAZO_DOWNLOAD_MS = 1800000L;

    /**
     * A sessão entre o LexSigner.exe e a JVM: loopback com segredo, eventos em
     * linhas curtas ASCII.
     */
    public static final class Sessao implements Closeable {
        /**
         * The listener stays open for the session's lifetime, and close() releases it.
         * iniciarOrquestrador hands over ownership only after a successful handshake.
         */
        final ServerSocket escuta;
        /**
         * The socket that already passed apresentou. Events are read from it and nothing further
         * is written.
         */
        final Socket canal;
        final InputStream entrada;
        /** O arquivo da intenção desta sessão. */
        public final File intencao;

        Sessao(ServerSocket escuta, Socket canal, File intencao) throws IOException {
            this.escuta = escuta;
            this.canal = canal;
            // Lido byte a byte por linha(): o buffer evita uma leitura no socket por byte.
            this.entrada = new BufferedInputStream(canal.getInputStream());
            this.intencao = intencao;
        }

        /** Próximo evento; null quando o prazo estourou ou o canal fechou. */
        public Evento proximo(int prazoMs) throws Exception {
            // The timeout is set on each call, so every proximo can wait a different length of
            // time. A timeout becomes null, and so does a connection closed before an LF.
            canal.setSoTimeout(prazoMs);
            try {
                // Lines are capped at 96 bytes, matching interpretarEvento's limit. An over-long
                // line throws IOException to the caller, and a malformed one throws from
                // interpretarEvento.
                String linha = AtualizadorWindows.linha(entrada, 96);
                return linha == null ? null : AtualizadorWindows.interpretarEvento(linha);
            } catch (java.net.SocketTimeoutException e) {
                return null;
            }
        }

        @Override
        public void close() {
            try {
                // Both closes are attempted and their failures ignored, so close() never throws
                // and the listener is released even when closing the socket fails.
                canal.close();
            } catch (IOException ignorado) {
            }
            try {
                escuta.close();
            } catch (IOException ignorado) {
            }
        }
    }

    /** Lê uma linha (até o LF) com teto de tamanho; null quando o fluxo acaba antes. */
    static String linha(InputStream in, int teto) throws IOException {
        // Returns at the first LF, which is not included; a CR before the LF stays in the text.
        // Once teto bytes are held, any further non-LF byte throws. With teto 96, for example, 96
        // letters then LF return normally, while a 97th letter throws.
        java.io.ByteArrayOutputStream acc = new java.io.ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            if (b == '\n') {
                return new String(acc.toByteArray(), java.nio.charset.StandardCharsets.US_ASCII);
            }
            if (acc.size() >= teto) {
                throw new IOException("linha longa demais no canal da atualização");
            }
            acc.write(b);
        }
        return null; // fluxo encerrado sem LF
    }

    /** Linha de evento: {@code NOME} ou {@code NOME ARGUMENTO}. */
    static Evento interpretarEvento(String linha) throws Exception {
        // The name is capital letters and hyphens, optionally followed by one space and an
        // argument of capitals, digits and underscores. "FALHOU HASH" gives name FALHOU and
        // argument HASH, and "ELEVACAO-FALHOU 5" gives argument "5". Lowercase text, two spaces or
        // a trailing space are refused.
        if (linha == null || linha.isEmpty() || linha.length() > 96
                || !linha.matches("[A-Z-]+( [A-Z0-9_]+)?")) {
            throw new Exception("O LexSigner.exe mandou uma linha ilegível no canal da atualização.");
        }
        int esp = linha.indexOf(' ');
        // With no space the argument is "" rather than null, so mensagemDoEvento can compare and
        // lowercase it without checks.
        return esp < 0 ? new Evento(linha, "")
                : new Evento(linha.substring(0, esp), linha.substring(esp + 1));
    }

    /**
     * Grava a intenção, sobe o loopback com segredo e dispara o LexSigner.exe
     * como orquestrador; devolve a sessão quando ele se apresenta.
     */
    public static Sessao iniciarOrquestrador(File pasta, ManifestoAtualizacao manifesto, File preparo)
            throws Exception {
        // All per-build files sit next to the preparo folder and are named by the manifest's
        // buildid. This is how recolherResultado and faxina find them later.
        File pastaTrabalho = preparo.getAbsoluteFile().getParentFile();
        File papel = new File(pastaTrabalho, "intencao-" + manifesto.buildid + ".txt");
        File resultado = new File(pastaTrabalho, "resultado-" + manifesto.buildid + ".json");
        File pendente = new File(pastaTrabalho, "pendente-" + manifesto.buildid + ".json");
        // Restos de uma execução anterior do mesmo build.
        java.nio.file.Files.deleteIfExists(resultado.toPath());
        java.nio.file.Files.deleteIfExists(pendente.toPath());

        // Port 0 lets the system choose a free port, with a backlog of 4, bound to the loopback
        // address only. The chosen port is written into the intention file for the executable.
        ServerSocket escuta = new ServerSocket(0, 4, java.net.InetAddress.getLoopbackAddress());
        // Becomes true only when a Sessao takes over the listener. Until then the finally closes
        // the listener on every failure and timeout path.
        boolean pronto = false;
        try {
            // 16 bytes from SecureRandom become a 32-character lowercase hex secret. It is known
            // only through the intention file and is checked in apresentou.
            byte[] seg = new byte[16];
            new java.security.SecureRandom().nextBytes(seg);
            String segredo = hex(seg);

            // The pid_x86 field is always 0 on this path. pid_jvm is this process's id from
            // Atualizador.pidAtual.
            String intencao = textoDaIntencao(manifesto.buildid, manifesto.versao,
                    preparo.getAbsoluteFile(), resultado, pendente, escuta.getLocalPort(),
                    segredo, Atualizador.pidAtual(), 0L);
            // Grava ao lado e renomeia: o .exe nunca lê uma intenção pela metade.
            File tmp = new File(pastaTrabalho, papel.getName() + ".tmp");
            // The text is written as UTF-8. mover replaces any existing intention of the same
            // build.
            java.nio.file.Files.write(tmp.toPath(), intencao.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            mover(tmp, papel);

            // The child's working directory is %SystemRoot%\System32 when that folder exists, and
            // the work folder otherwise.
            String wd = System.getenv("SystemRoot");
            File cwd = (wd != null && new File(wd, "System32").isDirectory())
                    ? new File(wd, "System32") : pastaTrabalho;
            // The executable is started from the program folder with the orchestration flag and
            // the intention file path as its arguments.
            Process proc = lancador.iniciar(Arrays.asList(
                    new File(pasta, "LexSigner.exe").getPath(),
                    "--lexsigner-orquestrar", papel.getPath()), cwd);

            // The deadline uses the monotonic relogioMs, so wall-clock changes neither shorten nor
            // extend the PRAZO_ACEITE_MS wait.
            long deadline = relogioMs.getAsLong() + PRAZO_ACEITE_MS;
            while (true) {
                long falta = deadline - relogioMs.getAsLong();
                if (falta <= 0) {
                    throw new Exception("O LexSigner.exe não respondeu ao pedido de atualização.");
                }
                // Each accept waits at most one second, or less near the deadline. With 2500 ms
                // left, for example, it waits 1000, 1000, then 500. falta is at most 1000 here, so
                // the int cast cannot overflow.
                escuta.setSoTimeout((int) Math.min(falta, 1000));
                Socket s;
                try {
                    s = escuta.accept();
                } catch (java.net.SocketTimeoutException e) {
                    // A cada segundo confere se o .exe morreu antes de se apresentar.
                    if (!proc.isAlive()) {
                        // exitValue is read only after isAlive returned false, so the process has
                        // already ended.
                        throw new Exception("O LexSigner.exe encerrou sem atender o pedido"
                                + " de atualização (código " + proc.exitValue() + ").");
                    }
                    continue;
                }
                // A client that fails the handshake does not end the wait. The loop keeps
                // listening until the deadline or the child's exit.
                if (apresentou(s, segredo)) {
                    // The Sessao now owns both the listener and the socket and closes both in
                    // close().
                    Sessao sessao = new Sessao(escuta, s, papel);
                    pronto = true;
                    return sessao;
                }
                s.close(); // quem errou o segredo não aciona o orquestrador
            }
        } finally {
            // Only the listener is closed here. A launched process that never presented itself is
            // not killed by this method.
            if (!pronto) escuta.close();
        }
    }

    /** Apresentação: {@code LEXSIGNER-ATUALIZAR 1 / <segredo> / ORQUESTRADOR}. */
    private static boolean apresentou(Socket s, String segredo) {
        // setSoTimeout applies to each blocking read, so each of the three lines must keep
        // arriving within 5 s. A timeout surfaces as an IOException, which gives false.
        try {
            s.setSoTimeout(5000);
            InputStream in = s.getInputStream();
            String cabecalho = linha(in, 64);
            String segredoRecebido = linha(in, 64);
            String papelLinha = linha(in, 64);
            // A client that closes early yields null lines that fail the comparisons; the segredoRecebido
            // null check keeps ascii() from receiving null. MessageDigest.isEqual compares the
            // secret bytes without stopping at the first difference.
            boolean ok = "LEXSIGNER-ATUALIZAR 1".equals(cabecalho)
                    && segredoRecebido != null
                    && MessageDigest.isEqual(ascii(segredoRecebido), ascii(segredo))
                    && "ORQUESTRADOR".equals(papelLinha);
            // A reply is sent whether the handshake succeeded or not, so the client always learns
            // the outcome before the socket is closed.
            s.getOutputStream().write(ascii(ok ? "ACEITO\n"
                    : "RECUSADO segredo\n"));
            s.getOutputStream().flush();
            return ok;
        } catch (IOException e) {
            return false;
        }
    }

    /** Texto para o usuário a partir do evento recebido (null = sem resposta). */
    public static String mensagemDoEvento(Evento ev) {
        // null comes from Sessao.proximo on a timeout or on a connection closed before a full
        // line.
        if (ev == null) {
            return "O LexSigner.exe parou de responder durante a atualização."
                    + " Nada foi trocado.";
        }
        if (ev.eh("UAC-RECUSADO")) {
            return "A permissão do Windows não foi concedida. Nada foi trocado;"
                    + " a atualização fica para depois.";
        }
        if (ev.eh("SEM-PERMISSAO")) {
            return "Esta conta do Windows não tem permissão de administrador"
                    + " para atualizar o LexSigner, que está instalado para todos"
                    + " os usuários. Peça a um administrador deste computador"
                    + " para abrir o LexSigner e aceitar a atualização.";
        }
        if (ev.eh("ELEVACAO-FALHOU")) {
            // The error code arrives as decimal digits, so the ERRO_PASTA_* constants are compared
            // as decimal strings. A match reuses mensagemDoResultado's text for the same reason.
            if (String.valueOf(ERRO_PASTA_NAO_PROTEGIDA).equals(ev.argumento)) {
                return mensagemDoResultado("elevacao_falhou", "pasta-nao-protegida");
            }
            if (String.valueOf(ERRO_PASTA_GRAVAVEL).equals(ev.argumento)) {
                return mensagemDoResultado("elevacao_falhou", "pasta-gravavel");
            }
            return "O Windows não deixou iniciar a troca de arquivos"
                    + " (erro " + ev.argumento + "). Nada foi trocado.";
        }
        if (ev.eh("FALHOU")) {
            // Arguments that mean the package failed its authenticity checks all share one
            // message.
            if ("ASSINATURA".equals(ev.argumento) || "SEM_CHAVE".equals(ev.argumento)
                    || "HASH".equals(ev.argumento) || "MANIFESTO".equals(ev.argumento)) {
                return "A atualização foi recusada: o pacote não passou na conferência"
                        + " de autenticidade. Nada foi trocado.";
            }
            if ("DOWNGRADE".equals(ev.argumento) || "BASE".equals(ev.argumento)) {
                return "Esta instalação do LexSigner não aceita esta atualização"
                        + " (versão ou instalação incompatível). Nada foi trocado."
                        + " Instale a versão nova com o instalador do site.";
            }
            if ("VALIDADE".equals(ev.argumento)) {
                return "A atualização oferecida passou da validade,"
                        + " ou o relógio deste computador está errado. Nada foi trocado.";
            }
            if ("SEM_ACESSO".equals(ev.argumento)) {
                return "O LexSigner não conseguiu gravar na pasta do programa."
                        + " Nada foi trocado.";
            }
            // Other arguments are shown lowercased with Locale.ROOT, so the text does not change
            // with the machine's locale.
            return "A atualização não pôde ser preparada ("
                    + ev.argumento.toLowerCase(Locale.ROOT) + "). Nada foi trocado.";
        }
        // Any other event name is shown lowercased in a generic interrupted message.
        return "A atualização foi interrompida ("
                + ev.nome.toLowerCase(Locale.ROOT) + "). Nada foi trocado.";
    }

    /**
     * Confirma a abertura da versão nova: para cada intenção com o mesmo buildid
     * no nome e a versão lida, grava o pendente com a confirmação.
     */
    public static void confirmarAbertura(String versaoLida) {
        // Uses the default work folder from pastaDeTrabalho.
        confirmarAbertura(pastaDeTrabalho(), versaoLida);
    }

    static void confirmarAbertura(File pastaTrabalho, String versaoLida) {
        // listFiles returns null for a missing or unreadable folder, and in that case nothing
        // happens.
        File[] entradas = pastaTrabalho.listFiles();
        if (entradas == null) return;
        // Matches 1 to 18 digits, the range of the buildid numbers used to name intention files.
        java.util.regex.Pattern nome =
                java.util.regex.Pattern.compile("intencao-([0-9]{1,18})\\.txt");
        for (File f : entradas) {
            java.util.regex.Matcher m = nome.matcher(f.getName());
            // Files over 4096 bytes are skipped without being read.
            if (!m.matches() || f.length() > 4096) continue;
            try {
                // split without a limit drops trailing empty strings. Index 0 is the header, which
                // is not checked here; indexes 1 and 2 must be the buildid and versao lines that
                // textoDaIntencao writes in that order.
                String[] l = new String(java.nio.file.Files.readAllBytes(f.toPath()),
                        java.nio.charset.StandardCharsets.UTF_8).split("\n");
                if (l.length < 3) continue;
                // O buildid declarado tem de ser o do nome do arquivo.
                if (!("buildid " + m.group(1)).equals(l[1])
                        || !("versao " + versaoLida).equals(l[2])) {
                    continue;
                }
                // Every matching intention gets its pendente file, written through
                // InstanciaUnica.gravarAtomico. An error on one file only skips that file.
                InstanciaUnica.gravarAtomico(new File(f.getParentFile(),
                                "pendente-" + m.group(1) + ".json"),
                        textoDaConfirmacao(Long.parseLong(m.group(1)), versaoLida));
            } catch (Exception ignorado) {
            }
        }
    }

    /**
     * Recolhe os resultados gravados pelo orquestrador: devolve o texto do
     * primeiro legível e apaga cada resultado com os arquivos do mesmo build.
     */
    public static String recolherResultado() {
        // Uses the default work folder from pastaDeTrabalho.
        return recolherResultado(pastaDeTrabalho());
    }

    static String recolherResultado(File pastaTrabalho) {
        File[] entradas = pastaTrabalho.listFiles();
        if (entradas == null) return null;
        java.util.regex.Pattern nome =
                java.util.regex.Pattern.compile("resultado-([0-9]{1,18})\\.json");
        // Keeps only the first non-null message in listFiles order. Every result file is still
        // consumed and cleaned up.
        String texto = null;
        for (File f : entradas) {
            java.util.regex.Matcher m = nome.matcher(f.getName());
            if (!m.matches()) continue;
            try {
                // An oversized or unparseable result gives no message but still goes through the
                // cleanup below.
                if (f.length() <= 4096) {
                    Map<?, ?> c = Json.objetoDe(Json.interpretar(
                            new String(java.nio.file.Files.readAllBytes(f.toPath()),
                                    java.nio.charset.StandardCharsets.UTF_8)));
                    String mensagem = textoDoResultado(
                            Json.textoDe(c.get("desfecho"), ""),
                            Json.textoDe(c.get("motivo"), ""),
                            Json.textoDe(c.get("versao_alvo"), ""));
                    if (texto == null) texto = mensagem;
                }
            } catch (Exception ignorado) {
            }
            // faxina runs for every matching name, readable or not. Each result is therefore
            // handled once, and its build's leftovers go with it.
            faxina(pastaTrabalho, m.group(1));
            try {
                // The result file itself is deleted last, after the other files of its build.
                java.nio.file.Files.deleteIfExists(f.toPath());
            } catch (IOException ignorado) {
            }
        }
        return texto;
    }

    /** Apaga intenção, pendente, zip, parcial e preparo de um build. */
    private static void faxina(File pastaTrabalho, String buildid) {
        // These names match the ones used by iniciarOrquestrador, baixarEPreparar and
        // baixarVerificado's .parcial suffix for the same buildid.
        for (String n : new String[] {"intencao-" + buildid + ".txt",
                "pendente-" + buildid + ".json", buildid + ".zip", buildid + ".zip.parcial"}) {
            try {
                java.nio.file.Files.deleteIfExists(new File(pastaTrabalho, n).toPath());
            } catch (IOException ignorado) {
            }
        }
        try {
            // A delete error inside the tree stops the walk, and the error is ignored here.
            apagarArvore(new File(pastaTrabalho, "preparo-" + buildid).toPath());
        } catch (IOException ignorado) {
        }
    }

    /**
     * Reason-specific text from mensagemDoResultado wins. Otherwise the desfecho alone picks a
     * generic sentence.
     */
    static String textoDoResultado(String desfecho, String motivo, String versaoAlvo) {
        String composta = mensagemDoResultado(desfecho, motivo);
        if (composta != null) return composta;
        // The target version is shown only if it is 1 to 40 digits and dots. "2.1.0" becomes "
        // 2.1.0"; anything else is dropped, and the sentence ends at "versão".
        String v = versaoAlvo.matches("[0-9.]{1,40}") ? (" " + versaoAlvo) : "";
        if ("atualizado".equals(desfecho)) {
            return "O LexSigner foi atualizado para a versão" + v + ".";
        }
        if ("falhou_desfeito".equals(desfecho)) {
            return "A atualização para a versão" + v + " não deu certo, e o LexSigner"
                    + " voltou à versão anterior, inteira. A atualização poderá ser"
                    + " oferecida de novo.";
        }
        if ("pendente_em_uso".equals(desfecho)) {
            return "A atualização para a versão" + v + " não foi feita porque"
                    + " arquivos do LexSigner continuavam em uso (outra conta deste"
                    + " computador com o LexSigner aberto, ou o antivírus)."
                    + " Nada foi trocado; tente de novo mais tarde pelo menu Ajuda.";
        }
        if ("pendente_sem_admin".equals(desfecho)) {
            return "A atualização para a versão" + v + " ficou pendente: a permissão"
                    + " de administrador não foi concedida.";
        }
        if ("falhou_nao_desfeito".equals(desfecho)) {
            return "A atualização para a versão" + v + " não terminou. Se algo não"
                    + " funcionar, instale de novo com o instalador do site; seus dados"
                    + " não são tocados.";
        }
        // An unknown desfecho gives null, which lets a later result file supply the message in
        // recolherResultado.
        return null;
    }

    /**
     * Baixa para {@code destino} conferindo tamanho e SHA-256 anunciados, com
     * prazo total; grava em {@code .parcial} e só renomeia quando tudo confere.
     */
    static File baixarVerificado(String endereco, long bytesAnunciados, String sha256Anunciado,
                                 File destino, long prazoTotalMs) throws Exception {
        // These checks repeat interpretarCanal's limits, so the method keeps its own preconditions
        // whatever the caller passes.
        if (!Licenca.enderecoAceitavel(endereco)) {
            throw new Exception("A atualização só é aceita por HTTPS.");
        }
        if (bytesAnunciados <= 0 || bytesAnunciados > TETO_ZIP) {
            throw new Exception("O tamanho anunciado da atualização está fora do limite.");
        }
        if (sha256Anunciado == null || !sha256Anunciado.matches("[0-9a-f]{64}")) {
            throw new Exception("O SHA-256 anunciado da atualização é ilegível.");
        }
        // A single absolute deadline on the monotonic clock bounds the whole transfer, not each
        // read.
        long prazoAbsoluto = relogioMs.getAsLong() + prazoTotalMs;
        // The bytes go to a .parcial file beside destino, so the final name appears only through
        // mover after every check passes.
        File parcial = new File(destino.getPath() + ".parcial");
        boolean ok = false;
        HttpURLConnection c = (HttpURLConnection) new URL(endereco).openConnection();
        ConfiancaWindows.aplicar(c);
        try {
            c.setConnectTimeout(15000);
            c.setReadTimeout(60000);
            c.setInstanceFollowRedirects(false);
            int codigo = c.getResponseCode();
            // A redirect is refused outright rather than treated as an ordinary non-200 reply.
            if (codigo >= 300 && codigo < 400) {
                throw new Exception("O servidor tentou redirecionar o download da atualização; recusado.");
            }
            if (codigo != 200) {
                throw new Exception("O servidor respondeu " + codigo
                        + " ao pedir a atualização.");
            }
            // -1 means the server did not declare a length, so only a declared mismatch fails
            // here. The byte count is still enforced while reading.
            long clen = c.getContentLengthLong();
            if (clen >= 0 && clen != bytesAnunciados) {
                throw new Exception("O servidor anuncia um tamanho diferente do manifesto.");
            }
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            long lidos = 0;
            InputStream in = c.getInputStream();
            try (FileOutputStream out = new FileOutputStream(parcial)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) {
                    lidos += n;
                    // The count is checked before writing, so the partial file never holds more
                    // than bytesAnunciados bytes.
                    if (lidos > bytesAnunciados) {
                        throw new Exception("O download passou do tamanho anunciado; recusado.");
                    }
                    // The total deadline is checked only after a read returns. A single stalled
                    // read is bounded by the 60000 ms read timeout instead.
                    if (relogioMs.getAsLong() > prazoAbsoluto) {
                        throw new Exception("O download da atualização passou do prazo total.");
                    }
                    out.write(buf, 0, n);
                    md.update(buf, 0, n);
                }
                // The file is synced before closing, so its contents reach the disk before the
                // rename makes it visible under the final name.
                out.getFD().sync();
            } finally {
                in.close();
            }
            // A stream that ends early leaves the loop at EOF and is refused here.
            if (lidos != bytesAnunciados) {
                throw new Exception("O download terminou incompleto ("
                        + lidos + " de " + bytesAnunciados + " bytes).");
            }
            // Both sides are lowercase hex, so a plain string comparison is enough.
            if (!hex(md.digest()).equals(sha256Anunciado)) {
                throw new Exception("O arquivo baixado não confere com o SHA-256"
                        + " anunciado; descartado.");
            }
            mover(parcial, destino);
            ok = true;
            return destino;
        } finally {
            c.disconnect();
            // On any failure only the partial file is deleted. A destino left by an earlier
            // success is not touched.
            if (!ok) {
                java.nio.file.Files.deleteIfExists(parcial.toPath());
            }
        }
    }

    /** Renomeia atomicamente quando o sistema de arquivos permite. */
    private static void mover(File origem, File destino) throws IOException {
        // Tries an atomic replacing move first. If the file system rejects atomic moves, a plain
        // replacing move is done instead.
        try {
            java.nio.file.Files.move(origem.toPath(), destino.toPath(),
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE,
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (java.nio.file.AtomicMoveNotSupportedException e) {
            java.nio.file.Files.move(origem.toPath(), destino.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Extrai o zip na pasta de preparo (que não pode existir antes), conferindo a
     * assinatura do manifesto e cada arquivo contra ele; em qualquer falha a
     * pasta de preparo é apagada.
     */
    static ManifestoAtualizacao extrairComGuarda(File zip, File preparo, PublicKey ancora)
            throws Exception {
        // Requiring a fresh folder keeps files from an earlier attempt out of the result.
        // baixarEPreparar deletes the folder before calling this method.
        if (preparo.exists()) {
            throw new Exception("A pasta de preparo já existe: " + preparo.getName() + ".");
        }
        if (!preparo.mkdirs()) {
            throw new Exception("Não foi possível criar a pasta de preparo.");
        }
        boolean ok = false;
        try (ZipFile z = new ZipFile(zip)) {
            // 1) Manifesto e assinatura, lidos com teto, antes de extrair qualquer coisa.
            byte[] manifesto = lerLimitado(z, "manifesto.txt", TETO_MANIFESTO);
            byte[] assinatura = lerLimitado(z, "manifesto.sig", TETO_ASSINATURA);
            // The signature is checked against ancora before any entry is written. The manifest's
            // file list then drives every later step.
            ManifestoAtualizacao a = ManifestoAtualizacao.conferirAssinado(manifesto, assinatura, ancora);
            Map<String, ManifestoAtualizacao.Arquivo> esperados = new HashMap<>();
            for (ManifestoAtualizacao.Arquivo arq : a.arquivos) {
                esperados.put(arq.caminho, arq);
            }
            // 2) Cada entrada tem de estar no manifesto, uma vez só, dentro do preparo.
            String pasta = preparo.getCanonicalPath() + File.separator;
            Set<String> vistos = new HashSet<>();
            Enumeration<? extends ZipEntry> en = z.entries();
            while (en.hasMoreElements()) {
                ZipEntry entrada = en.nextElement();
                String nome = entrada.getName();
                // The manifest and signature are skipped here and written later from the bytes
                // that were already verified.
                if ("manifesto.txt".equals(nome) || "manifesto.sig".equals(nome)) continue;
                // Entradas de diretório só passam quando contêm algum arquivo do manifesto.
                if (entrada.isDirectory()
                        && diretorioDeAlgum(nome, esperados.keySet())) {
                    continue;
                }
                // A directory entry with no manifest file beneath it also lands here and is
                // refused as outside the manifest.
                ManifestoAtualizacao.Arquivo alvo = esperados.get(nome);
                if (alvo == null) {
                    throw new Exception("O pacote traz um arquivo fora do manifesto"
                            + " assinado: " + resumo(nome) + ".");
                }
                // A name that appears twice in the zip is refused, so no file can be overwritten
                // by a second entry.
                if (!vistos.add(nome)) {
                    throw new Exception("O pacote repete o arquivo " + nome + ".");
                }
                // Zip names use '/', which is converted to the local separator before building the
                // path.
                File destino = new File(preparo, nome.replace('/', File.separatorChar));
                // Checked on the canonical path, so ".." segments or absolute names that leave
                // preparo are refused before any byte is written.
                if (!destino.getCanonicalPath().startsWith(pasta)) {
                    throw new Exception("Caminho do pacote fora da pasta de preparo: "
                            + nome + ".");
                }
                File pai = destino.getParentFile();
                if (!pai.isDirectory() && !pai.mkdirs()) {
                    throw new Exception("Não foi possível criar " + pai.getName() + " no preparo.");
                }
                copiarConferindo(z, entrada, destino, alvo);
            }
            // 3) Nenhum arquivo do manifesto pode faltar.
            if (vistos.size() != esperados.size()) {
                throw new Exception("O pacote não traz todos os arquivos do manifesto assinado.");
            }
            // 4) Coerência do preparo, depois manifesto, assinatura e a marca de pronto.
            CoerenciaDoPacote.conferir(preparo, a);
            // The manifest and signature are written from the verified in-memory bytes, not read
            // again from the zip.
            java.nio.file.Files.write(new File(preparo, "manifesto.txt").toPath(), manifesto);
            java.nio.file.Files.write(new File(preparo, "manifesto.sig").toPath(), assinatura);
            // PRONTO is written last and holds the version and buildid. preparoPronto looks only
            // for this file, so a folder without it counts as incomplete.
            InstanciaUnica.gravarAtomico(new File(preparo, MARCA_PRONTO),
                    a.versao + " " + a.buildid + "\n");
            ok = true;
            return a;
        } finally {
            // Any failure, including one thrown by ZipFile itself, removes the whole preparo tree.
            if (!ok) apagarArvore(preparo.toPath());
        }
    }

    /**
     * Baixa e confere o pacote do canal, extrai com guarda e confere que ele é o
     * anunciado e serve para esta instalação. O zip é sempre apagado; o preparo
     * só fica quando tudo confere.
     */
    public static ManifestoAtualizacao baixarEPreparar(Canal canal, Carimbo carimbo,
                                                       File pastaTrabalho, PublicKey ancora)
            throws Exception {
        // Fails only if the folder is missing and cannot be created.
        if (!pastaTrabalho.isDirectory() && !pastaTrabalho.mkdirs()) {
            throw new Exception("Não foi possível criar a pasta da atualização em "
                    + pastaTrabalho + ".");
        }
        File zip = new File(pastaTrabalho, canal.buildid + ".zip");
        File preparo = new File(pastaTrabalho, "preparo-" + canal.buildid);
        // Any earlier preparo of this build is removed first, because extrairComGuarda refuses a
        // folder that already exists.
        apagarArvore(preparo.toPath());
        try {
            baixarVerificado(canal.url, canal.bytes, canal.sha256,
                    zip, PRAZO_DOWNLOAD_MS);
            ManifestoAtualizacao a = extrairComGuarda(zip, preparo, ancora);
            boolean ok = false;
            try {
                // Ties the signed content to what the channel announced. The relative-address form
                // of the URL depends on this check.
                if (!a.versao.equals(canal.versao) || a.buildid != canal.buildid) {
                    throw new Exception("O pacote baixado não é o que o canal anuncia ("
                            + a.versao + " build " + a.buildid + "); recusado.");
                }
                // Without a stamp the update is always refused. Otherwise the manifest decides,
                // using the stamp's version, buildid and base and the current time.
                String recuso = carimbo == null
                        ? "esta instalação não tem o carimbo app\\VERSAO.txt"
                        : a.motivoParaRecusar(carimbo.versao, carimbo.buildid, carimbo.base,
                        java.time.Instant.now());
                if (recuso != null) {
                    throw new Exception("A atualização não serve para esta instalação: "
                            + recuso + ".");
                }
                ok = true;
                return a;
            } finally {
                if (!ok) apagarArvore(preparo.toPath());
            }
        } finally {
            // The zip is deleted on success and on failure alike, so only the preparo folder
            // remains.
            java.nio.file.Files.deleteIfExists(zip.toPath());
        }
    }

    /** O preparo está completo quando tem a marca de pronto. */
    static boolean preparoPronto(File preparo) {
        // Only the marker file is checked, so this does not re-verify the folder's contents.
        return new File(preparo, MARCA_PRONTO).isFile();
    }

    /** Se algum caminho do conjunto começa pela entrada dada. */
    private static boolean diretorioDeAlgum(String entrada, Set<String> caminhos) {
        // A plain prefix test: the entry "bin/" matches the manifest path "bin/x.dll".
        for (String c : caminhos) if (c.startsWith(entrada)) return true;
        return false;
    }

    /** Lê uma entrada inteira do zip com teto de tamanho. */
    private static byte[] lerLimitado(ZipFile z, String nome, long teto) throws Exception {
        // The lookup is by exact name. A missing entry, or one that is a directory, is refused.
        ZipEntry e = z.getEntry(nome);
        if (e == null || e.isDirectory()) {
            throw new Exception("O pacote não traz " + nome + ".");
        }
        try (InputStream in = z.getInputStream(e)) {
            java.io.ByteArrayOutputStream acc = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                // The cap is checked before writing. A file of exactly teto bytes is accepted.
                if (acc.size() + n > teto) {
                    throw new Exception(nome + " passa do tamanho aceito.");
                }
                acc.write(buf, 0, n);
            }
            return acc.toByteArray();
        }
    }

    /** Copia uma entrada conferindo bytes e SHA-256 contra o manifesto. */
    private static void copiarConferindo(ZipFile z, ZipEntry e, File destino,
                                         ManifestoAtualizacao.Arquivo alvo) throws Exception {
        // Stops as soon as more than alvo.bytes arrive. After EOF both the length and the
        // lowercase hex digest must match. A file left behind on failure is removed by
        // extrairComGuarda's cleanup.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        long lidos = 0;
        try (InputStream in = z.getInputStream(e);
             FileOutputStream out = new FileOutputStream(destino)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                lidos += n;
                if (lidos > alvo.bytes) {
                    throw new Exception(alvo.caminho + " é maior que o manifesto assinado.");
                }
                out.write(buf, 0, n);
                md.update(buf, 0, n);
            }
        }
        if (lidos != alvo.bytes || !hex(md.digest()).equals(alvo.sha256)) {
            throw new Exception(alvo.caminho + " não confere com o manifesto assinado.");
        }
    }

    /**
     * Characters outside printable ASCII become '?', and names over 120 characters are cut with an
     * ellipsis, before the name goes into an error message.
     */
    private static String resumo(String nome) {
        String limpo = nome.replaceAll("[^\\x20-\\x7e]", "?");
        return limpo.length() > 120 ? limpo.substring(0, 120) + "…" : limpo;
    }

    /** Apaga uma pasta inteira, sem seguir o link da raiz. */
    static void apagarArvore(java.nio.file.Path raiz) throws IOException {
        // A missing root returns quietly. Because the walk does not follow links, a root that is a
        // link is passed to visitFile and the link itself is deleted.
        if (!java.nio.file.Files.exists(raiz, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        java.nio.file.Files.walkFileTree(raiz, new java.nio.file.SimpleFileVisitor<java.nio.file.Path>() {
            @Override
            public java.nio.file.FileVisitResult visitFile(java.nio.file.Path f,
                    java.nio.file.attribute.BasicFileAttributes atributos) throws IOException {
                // Regular files and links inside the tree are deleted as they are visited.
                java.nio.file.Files.delete(f);
                return java.nio.file.FileVisitResult.CONTINUE;
            }

            @Override
            public java.nio.file.FileVisitResult postVisitDirectory(java.nio.file.Path dir,
                    IOException erro) throws IOException {
                // An error while listing a directory is rethrown before that directory is deleted.
                if (erro != null) throw erro;
                // A directory is deleted only after all its contents have been visited.
                java.nio.file.Files.delete(dir);
                return java.nio.file.FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Emits two lowercase digits per byte, so a 32-byte SHA-256 digest becomes the 64-character
     * form compared with the announced values.
     */
    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    /**
     * Under US_ASCII any non-ASCII character is encoded as '?'.
     */
    static byte[] ascii(String s) {
        return s.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
    }

    /**
     * The class holds only static members and is never instantiated.
     */
    private AtualizadorWindows() {
    }
}
