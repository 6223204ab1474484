/*
 * Locates external executables (the ffmpeg binary, the Windows media helper, and fixed system
 * tools with optional property overrides) and runs them as child processes with a deadline.
 * ffmpeg() finds and caches the binary. ffmpegFunciona() probes it with -version, and demuxers(),
 * decodificadores() and codificadorVideo() parse its listing output; the listings depend on the
 * probe result. All of these caches live in static volatile fields guarded by SONDA_FFMPEG, which
 * esquecerParaTeste() clears. Every process goes through rodar, which registers it in VIVOS so the
 * shutdown hook can kill it if the JVM exits first.
 */
package com.galleto.assinador;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Descoberta das ferramentas externas que o app usa ({@code ffmpeg}, {@code afconvert},
 * {@code sips} etc.) e execução delas com prazo.
 *
 * <p>Cada ferramenta vem da sobrescrita por propriedade de sistema (quando existe), do que foi
 * empacotado junto ao app ({@code assinador.recursos} ou ao lado do código) ou do caminho padrão
 * do Unix.
 *
 * <p>O {@code ffmpeg} achado, o resultado da sondagem e as listas de decodificadores e demuxers
 * ficam guardados; {@link #esquecerParaTeste()} os apaga. Uma sondagem cujo prazo estourou não é
 * guardada, mas só é repetida depois de {@code lexsigner.ffmpeg.esperaNovaSondaS} segundos.
 */
public final class Ferramentas {

    /**
     * Only static members; the class is never instantiated.
     */
    private Ferramentas() {}

    /** O {@code ffmpeg} achado na primeira busca, guardado para as seguintes. */
    private static volatile File ffmpegAchado;
    /**
     * Lock for all probe and list caches. It is reentrant in practice: decodificadores() holds it
     * while descobrirLista calls ffmpegFunciona(), which takes it again.
     */
    private static final Object SONDA_FFMPEG = new Object();

    /** Esquece todos os caches desta classe. */
    public static void esquecerParaTeste() {
        // Taking the lock means the reset cannot land halfway through a locked search, for example
        // between codificadorVideo() storing videoGuardado and setting videoSondado.
        synchronized (SONDA_FFMPEG) {
            ffmpegAchado = null;
            ffmpegRodaGuardado = null;
            ffmpegDemorouNaSonda = false;
            ffmpegUltimaDemoraNs = 0L;
            decodificadoresGuardados = null;
            demuxersGuardados = null;
            videoSondado = false;
            videoGuardado = null;
        }
    }

    /**
     * Caminho do {@code ffmpeg} que o app conhece, ou {@code null}.
     *
     * <p>O primeiro achado fica guardado; se depois deixar de ser executável, devolve
     * {@code null}.
     */
    public static File ffmpeg() {
        // The volatile field is read once into a local so the null check and the return see the
        // same value.
        File vindoDoCache = ffmpegAchado;
        if (vindoDoCache != null) {
            // A cached file is never searched again. If it stops being executable, this and every
            // later call return null until esquecerParaTeste() clears the cache.
            return vindoDoCache.canExecute() ? vindoDoCache : null;
        }
        boolean ehWindows = Plataforma.atual().ehWindows();
        String nomeExecutavel = ehWindows ? "ffmpeg.exe" : "ffmpeg";
        List<File> lugares = new ArrayList<>();

        // 1) O empacotado: a pasta de recursos ou ao lado do código.
        String recursos = System.getProperty("assinador.recursos");
        if (recursos != null) lugares.add(new File(recursos, nomeExecutavel));
        try {
            // For a jar this location is the jar file, so the candidate sits in the jar's folder.
            // A missing code source or a non-file URI throws, and that candidate is simply
            // skipped.
            File codigo = new File(Ferramentas.class.getProtectionDomain().getCodeSource()
                    .getLocation().toURI());
            lugares.add(new File(codigo.getParentFile(), nomeExecutavel));
        } catch (Exception ignorado) { }

        // 2) Os caminhos comuns do Unix.
        if (!ehWindows) {
            lugares.add(new File("/usr/local/bin/ffmpeg"));
            lugares.add(new File("/opt/homebrew/bin/ffmpeg"));
        }

        // Order decides the winner: the assinador.recursos folder, then beside the code, then
        // /usr/local/bin, then /opt/homebrew/bin; the first usable file stops the search.
        for (File cada : lugares) {
            if (cada != null && cada.isFile()) {
                // Grants execute permission to all users. The return value is ignored and
                // canExecute is checked again, so a failed grant just moves on to the next
                // candidate.
                if (!cada.canExecute()) cada.setExecutable(true, false);
                if (cada.canExecute()) {
                    // Written without the lock, so two concurrent first calls may both search and
                    // store; the last write stays.
                    ffmpegAchado = cada;
                    return cada;
                }
            }
        }
        return null;
    }

    /** O auxiliar de mídia do Windows ({@code lexsigner-midia.exe}), ou {@code null}. */
    public static File auxiliarMidia() {
        // Outside Windows there is no helper, and no search is made.
        if (!Plataforma.atual().ehWindows()) return null;
        List<File> lugares = new ArrayList<>();
        String recursos = System.getProperty("assinador.recursos");
        if (recursos != null) lugares.add(new File(recursos, "lexsigner-midia.exe"));
        try {
            File codigo = new File(Ferramentas.class.getProtectionDomain().getCodeSource()
                    .getLocation().toURI());
            lugares.add(new File(codigo.getParentFile(), "lexsigner-midia.exe"));
        } catch (Exception ignorado) { }
        // Unlike ffmpeg(), the result is not cached, so the folders are checked on every call.
        for (File cada : lugares) {
            if (cada != null && cada.isFile()) {
                if (!cada.canExecute()) cada.setExecutable(true, false);
                if (cada.canExecute()) return cada;
            }
        }
        return null;
    }

    /** O codificador de vídeo escolhido, junto com o {@code ffmpeg} que o oferece. */
    public static final class CodificadorVideo {
        public final File ffmpeg;
        /** {@code libx264} ou {@code mpeg4}. */
        public final String codec;
        /** Se o {@code ffmpeg} tem o codificador {@code aac}. */
        public final boolean temAac;

        CodificadorVideo(File ffmpeg, String codec, boolean temAac) {
            this.ffmpeg = ffmpeg;
            this.codec = codec;
            this.temAac = temAac;
        }

        /** Se o codificador é o {@code libx264}. */
        public boolean bom() {
            return "libx264".equals(codec);
        }
    }

    /** Se a busca do codificador de vídeo já rodou. */
    private static volatile boolean videoSondado;

    /** O resultado da busca (pode ser {@code null}). */
    private static volatile CodificadorVideo videoGuardado;

    /** O codificador de vídeo, procurado uma única vez e guardado. */
    public static CodificadorVideo codificadorVideo() {
        // Double-checked read: videoGuardado is written before the volatile videoSondado, so a
        // thread that sees true also sees the stored result. A null result is cached too, so a
        // failed search is not retried.
        if (videoSondado) return videoGuardado;
        synchronized (SONDA_FFMPEG) {
            if (!videoSondado) {
                videoGuardado = procurarCodificadorVideo();
                videoSondado = true;
            }
            return videoGuardado;
        }
    }

    /** Prefere o primeiro {@code ffmpeg} com {@code libx264}; senão, o primeiro com {@code mpeg4}. */
    private static CodificadorVideo procurarCodificadorVideo() {
        List<File> lugares = new ArrayList<>();
        // On Windows the list starts empty and only the binary from ffmpeg() is tried.
        for (String caminho : Plataforma.atual().ehWindows()
                ? new String[0]
                : new String[] {"/opt/homebrew/bin/ffmpeg", "/usr/local/bin/ffmpeg",
                                "/usr/bin/ffmpeg"}) {
            File candidato = new File(caminho);
            if (candidato.canExecute()) lugares.add(candidato);
        }
        File oVivo = ffmpeg();
        // File.equals compares paths, so if ffmpeg() found /usr/local/bin/ffmpeg it is not listed
        // twice.
        if (oVivo != null && !lugares.contains(oVivo)) lugares.add(oVivo);
        CodificadorVideo alternativo = null;
        // Tried in order: /opt/homebrew, /usr/local, /usr/bin, then the discovered binary; a
        // binary whose listing fails is skipped.
        for (File binario : lugares) {
            String lista = listarCodificadores(binario);
            if (lista == null) continue;
            boolean aac = contemCodificador(lista, "aac");
            // libx264 is matched as a plain substring anywhere in the listing, while aac and mpeg4
            // are matched by column. The first binary with libx264 wins at once.
            if (lista.contains("libx264")) return new CodificadorVideo(binario, "libx264", aac);
            // Only the first binary offering mpeg4 is kept as the fallback; later ones cannot
            // replace it.
            if (alternativo == null && contemCodificador(lista, "mpeg4")) {
                alternativo = new CodificadorVideo(binario, "mpeg4", aac);
            }
        }
        return alternativo;
    }

    private static String listarCodificadores(File binario) {
        try {
            // The exit code is not checked, so a timed-out run still returns its partial text. Any
            // exception gives null, which the caller skips.
            return rodar(30, binario.getAbsolutePath(), "-hide_banner", "-encoders").saida;
        } catch (Exception nao) {
            return null;
        }
    }

    /** Se a lista do {@code -encoders} tem o codificador como nome, na segunda coluna de uma
     *  linha (depois das flags), e não só citado numa descrição. */
    private static boolean contemCodificador(String lista, String codificador) {
        // Example: the line " V....D libx264   libx264 H.264" trims to "V....D libx264 ...". The
        // first space is at 6, the text after it starts "libx264", so the name is libx264.
        for (String linha : lista.split("\n")) {
            String depurada = linha.trim();
            int vaoInicial = depurada.indexOf(' ');
            // After trim a space can't be at index 0; this skips lines with no space (-1),
            // including empty ones.
            if (vaoInicial <= 0) continue;
            String aposFlags = depurada.substring(vaoInicial + 1).trim();
            int vaoFinal = aposFlags.indexOf(' ');
            String nome = vaoFinal < 0 ? aposFlags : aposFlags.substring(0, vaoFinal);
            if (codificador.equals(nome)) return true;
        }
        return false;
    }

    /** O {@code afconvert} do macOS (ou a sobrescrita {@code assinador.afconvert}), ou {@code null}. */
    public static File afconvert() {
        // When the property is set, the default path is never consulted, even if the override is
        // not executable.
        String sobrescrita = System.getProperty("assinador.afconvert");
        if (sobrescrita != null) {
            File f = new File(sobrescrita);
            return f.canExecute() ? f : null;
        }
        return doSistemaUnix("/usr/bin/afconvert");
    }

    private static File doSistemaUnix(String caminho) {
        // On Windows every fixed system tool resolves to null.
        if (Plataforma.atual().ehWindows()) return null;
        File f = new File(caminho);
        return f.canExecute() ? f : null;
    }

    /** O {@code tiffutil} do macOS, ou {@code null}. */
    public static File tiffutil() {
        return doSistemaUnix("/usr/bin/tiffutil");
    }

    /** O {@code avconvert} do macOS, ou {@code null}. */
    public static File avconvert() {
        return doSistemaUnix("/usr/bin/avconvert");
    }

    /** O {@code sips} do macOS (ou a sobrescrita {@code assinador.sips}), ou {@code null}. */
    public static File sips() {
        String sobrescrita = System.getProperty("assinador.sips");
        if (sobrescrita != null) {
            File f = new File(sobrescrita);
            return f.canExecute() ? f : null;
        }
        return doSistemaUnix("/usr/bin/sips");
    }

    /** Resultado de um processo: código de saída + saída combinada (stdout+stderr, limitada). */
    public static final class Resultado {
        /**
         * -1 when rodar killed the process for exceeding its deadline; otherwise the process's own
         * exit value.
         */
        public final int codigo;
        public final String saida;

        public Resultado(int codigo, String saida) {
            this.codigo = codigo;
            this.saida = saida;
        }

        public boolean ok() {
            return codigo == 0;
        }
    }

    /** O mecanismo de rodar um comando; {@link #PADRAO} usa {@link #rodar(int, Map, String...)}. */
    public interface Executor {
        /**
         * Lets callers swap the process runner; PADRAO runs real processes.
         */
        Resultado rodar(int segundos, Map<String, String> ambiente, String... argumentos)
                throws IOException, InterruptedException;
    }

    /** Processos em execução, encerrados à força quando a JVM sai. */
    private static final Set<Process> VIVOS =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    /** Registra um processo para o gancho de saída encerrá-lo. */
    public static void vigiar(Process processo) {
        // rodar calls this itself and removes the process when it returns.
        VIVOS.add(processo);
    }

    static {
        // Ao sair, mata os processos externos que ainda estiverem rodando.
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override public void run() {
                // Iterating a synchronizedSet requires holding its own lock, otherwise a
                // concurrent add or remove could break the loop.
                synchronized (VIVOS) {
                    for (Process processo : VIVOS) {
                        // A failure on one process is ignored so the others are still killed.
                        try { processo.destroyForcibly(); } catch (RuntimeException ignorado) { }
                    }
                }
            }
        }, "lexsigner-encerrar-externos"));
    }

    /** Limite da saída guardada de um processo; o excedente é descartado. */
    private static final int MAXIMO_SAIDA = 512 * 1024;

    /** Resultados guardados da sondagem do {@code ffmpeg} e das listas (null = ainda não há). */
    private static volatile Boolean ffmpegRodaGuardado;
    /**
     * Written only under SONDA_FFMPEG; a non-null value is returned without locking.
     */
    private static volatile Set<String> decodificadoresGuardados;
    private static volatile Set<String> demuxersGuardados;

    /** Se a última sondagem estourou o prazo, e quando. */
    private static volatile boolean ffmpegDemorouNaSonda;
    /**
     * nanoTime of the last timed-out probe; 0 means no timeout has been recorded.
     */
    private static volatile long ffmpegUltimaDemoraNs;

    /** Se o {@code ffmpeg} tem o decodificador. */
    public static boolean decodifica(String decodificador) {
        // The first call may run the probe and the -decoders listing, up to the probe deadlines
        // plus 30 s.
        return decodificadores().contains(decodificador);
    }

    /** Os demuxers do {@code ffmpeg}; a lista só é guardada se não vier vazia ou se a sondagem
     *  já tiver um resultado. */
    public static Set<String> demuxers() {
        // Fast path without the lock; callers get a read-only view of the cached set.
        Set<String> vindoDoCache = demuxersGuardados;
        if (vindoDoCache != null) return Collections.unmodifiableSet(vindoDoCache);
        synchronized (SONDA_FFMPEG) {
            if (demuxersGuardados == null) {
                Set<String> achados = descobrirLista("-demuxers");
                // An empty list is stored only when the probe has a cached answer. If the probe
                // timed out (ffmpegRodaGuardado still null), the empty set is returned but not
                // stored, so the next call tries again.
                if (!achados.isEmpty() || ffmpegRodaGuardado != null) {
                    demuxersGuardados = achados;
                }
                // The fresh set is returned even when it was not stored.
                return Collections.unmodifiableSet(achados);
            }
            return Collections.unmodifiableSet(demuxersGuardados);
        }
    }

    /** O {@code afinfo} do macOS (ou a sobrescrita {@code assinador.afinfo}), ou {@code null}. */
    public static File afinfo() {
        String sobrescrita = System.getProperty("assinador.afinfo");
        if (sobrescrita != null) {
            File f = new File(sobrescrita);
            return f.canExecute() ? f : null;
        }
        return doSistemaUnix("/usr/bin/afinfo");
    }

    /** Os decodificadores do {@code ffmpeg}, guardados como em {@link #demuxers()}. */
    public static Set<String> decodificadores() {
        Set<String> vindoDoCache = decodificadoresGuardados;
        if (vindoDoCache != null) return Collections.unmodifiableSet(vindoDoCache);
        synchronized (SONDA_FFMPEG) {
            if (decodificadoresGuardados == null) {
                Set<String> achados = descobrirDecodificadores();
                // Same rule as demuxers(): an empty result after a timed-out probe is not cached.
                if (!achados.isEmpty() || ffmpegRodaGuardado != null) {
                    decodificadoresGuardados = achados;
                }
                return Collections.unmodifiableSet(achados);
            }
            return Collections.unmodifiableSet(decodificadoresGuardados);
        }
    }

    private static Set<String> descobrirDecodificadores() {
        return descobrirLista("-decoders");
    }

    /** Roda {@code ffmpeg -hide_banner <opcao>} e colhe os nomes da segunda coluna, pulando
     *  cabeçalho e legenda; nomes com vírgula entram também separados. */
    private static Set<String> descobrirLista(String opcao) {
        Set<String> achados = new HashSet<>();
        // With no working ffmpeg, the empty set is returned without spawning anything.
        if (!ffmpegFunciona()) return achados;
        try {
            // Any exception, including a null from ffmpeg() when the cached file lost its execute
            // permission, lands in the catch and returns whatever was collected so far.
            String[] linhas = rodar(30, ffmpeg().getAbsolutePath(), "-hide_banner", opcao).saida.split("\n");
            for (String linha : linhas) {
                String depurada = linha.trim();
                int vaoInicial = depurada.indexOf(' ');
                // Skips the separator line, the title lines and the flag legend lines, which also
                // contain spaces.
                if (vaoInicial > 0 && !depurada.startsWith("---") && !depurada.startsWith("Decoders")
                        && !depurada.startsWith("File formats") && !depurada.startsWith("D. = ")
                        && !depurada.startsWith(".E = ") && !depurada.startsWith("V..... =")
                        && !depurada.startsWith("A..... =")) {
                    String aposFlags = depurada.substring(vaoInicial + 1).trim();
                    int vaoFinal = aposFlags.indexOf(' ');
                    String nome = vaoFinal < 0 ? aposFlags : aposFlags.substring(0, vaoFinal);
                    // Only lowercase names, digits, underscores and commas pass. Example: "D
                    // mov,mp4,m4a QuickTime" adds "mov,mp4,m4a" and also "mov", "mp4" and "m4a".
                    if (!nome.isEmpty() && nome.matches("[a-z0-9_,]+")) {
                        achados.add(nome);
                        if (nome.indexOf(',') >= 0) {
                            for (String parte : nome.split(",")) {
                                if (!parte.isEmpty()) achados.add(parte);
                            }
                        }
                    }
                }
            }
        } catch (Exception ignorado) { }
        return achados;
    }

    /** Espera mínima, em nanossegundos, antes de repetir uma sondagem que estourou o prazo. */
    private static final long esperaEntreSondagensNs() {
        // Integer.getInteger falls back to 30 when the property is missing or not a number. The
        // long literal keeps the product from overflowing: 30 s gives 30_000_000_000 ns.
        return Integer.getInteger("lexsigner.ffmpeg.esperaNovaSondaS", 30) * 1_000_000_000L; }

    /** Prazo, em segundos, da primeira tentativa de {@code ffmpeg -version}. */
    private static int prazoSondaS() {
        // Default 10 s; same fallback rule as the wait above.
        return Integer.getInteger("lexsigner.ffmpeg.prazoSondaS", 10); }

    /** Prazo, em segundos, da segunda tentativa, depois que a primeira estourou. */
    private static int prazoSondaLongaS() {
        // Default 60 s.
        return Integer.getInteger("lexsigner.ffmpeg.prazoSondaLongaS", 60); }

    /** Se o {@code ffmpeg} responde a um {@code -version}. */
    public static boolean ffmpegFunciona() {
        // Once a result is cached, true or false, no lock is taken and no process is run.
        Boolean vindoDoCache = ffmpegRodaGuardado;
        if (vindoDoCache != null) return vindoDoCache;
        synchronized (SONDA_FFMPEG) {
            // sondarFfmpeg rechecks the cache, since another thread may have finished the probe
            // while this one waited for the lock.
            return sondarFfmpeg();
        }
    }

    /**
     * A sondagem em si, chamada com {@link #SONDA_FFMPEG} travado. Se as duas tentativas
     * estouram o prazo, devolve {@code false} sem guardar o resultado.
     */
    private static boolean sondarFfmpeg() {
        // Must run with SONDA_FFMPEG held; the check-then-write below relies on it.
        Boolean já = ffmpegRodaGuardado;
        if (já != null) return já;
        // Back-off: after a timeout at time T, with the default 30 s wait, a call at T+10 s
        // returns false without spawning, and a call at T+31 s probes again.
        if (ffmpegDemorouNaSonda && ffmpegUltimaDemoraNs != 0L
                && System.nanoTime() - ffmpegUltimaDemoraNs < esperaEntreSondagensNs()) {
            return false;
        }
        // Cleared before the new attempt so that, if it ends with an answer, ffmpegDemorou() stops
        // reporting a delay.
        ffmpegDemorouNaSonda = false;
        // No binary gives a cached false, which stays until esquecerParaTeste().
        File binario = ffmpeg();
        boolean responde = false;
        if (binario != null) {
            try {
                // Worst case is about 10 s + 60 s plus two 5 s kill waits, all with the lock held,
                // so other cache users block meanwhile.
                Resultado r = rodar(prazoSondaS(), binario.getAbsolutePath(), "-version");
                if (estourouPrazo(r)) {
                    // Pode ser só lentidão: tenta de novo com prazo maior.
                    r = rodar(prazoSondaLongaS(), binario.getAbsolutePath(), "-version");
                    if (estourouPrazo(r)) {
                        ffmpegUltimaDemoraNs = System.nanoTime();
                        ffmpegDemorouNaSonda = true;
                        return false;
                    }
                }
                // Needs exit code 0 and the word ffmpeg in the output; anything else is cached as
                // false.
                responde = r.ok() && r.saida.contains("ffmpeg");
            } catch (Exception nao) {
                responde = false;
            }
        }
        ffmpegRodaGuardado = responde;
        return responde;
    }

    /** Se o {@link #rodar} matou o processo por ter estourado o prazo. */
    private static boolean estourouPrazo(Resultado r) {
        // Both conditions are needed: -1 alone could be a real exit code, and the marker is the
        // note that rodar appends on timeout.
        return r.codigo == -1 && r.saida.contains("[interrompido");
    }

    /** Se o {@code ffmpeg} ainda não tem resultado guardado porque a última sondagem estourou o
     *  prazo. */
    public static boolean ffmpegDemorou() {
        // True only between a double timeout and the next probe that gets an answer.
        return ffmpegRodaGuardado == null && ffmpegDemorouNaSonda;
    }

    /**
     * Se, no Windows, o comando é um caminho absoluto do Unix. Com separador {@code '\\'} qualquer
     * caminho começado por {@code /} conta; com outro separador, só os que começam por uma das
     * raízes de {@link #RAIZES_UNIX}.
     */
    public static boolean caminhoUnixNoWindows(boolean windows, char separador, String... argumentos) {
        // Outside Windows this is always false, so nothing is refused.
        if (!windows || argumentos == null || argumentos.length == 0 || argumentos[0] == null) return false;
        String comando = argumentos[0];
        if (!comando.startsWith("/")) return false;
        // Windows' own separator is '\\', so any leading "/" counts, e.g. "/usr/bin/sips". With
        // another separator "/foo" passes and "/opt/x" is refused.
        if (separador == '\\') return true;
        for (String raiz : RAIZES_UNIX) {
            if (comando.startsWith(raiz)) return true;
        }
        return false;
    }

    /** Raízes de caminhos típicos do Unix. */
    private static final String[] RAIZES_UNIX = {"/usr/", "/bin/", "/sbin/", "/etc/", "/opt/",
                                                  "/System/", "/Library/", "/Applications/", "/private/etc/"};

    /**
     * Method reference to the three-argument rodar, which matches the Executor signature.
     */
    public static final Executor PADRAO = Ferramentas::rodar;

    /** Roda um comando, capta a saída (combinada) e mata o processo no prazo se não retornar. Lança
     *  {@link IOException} em falha de spawn; o estouro de prazo dá {@code -1} + nota. Sem shell. */
    public static Resultado rodar(int segundos, String... argumentos)
            throws IOException, InterruptedException {
        // null means the inherited environment is used unchanged.
        return rodar(segundos, null, argumentos);
    }

    /** Igual ao acima, com variáveis extras no ambiente do comando. */
    public static Resultado rodar(int segundos, Map<String, String> ambiente, String... argumentos)
            throws IOException, InterruptedException {
        // Checked before spawning, so a refused command never starts a process.
        if (caminhoUnixNoWindows(Plataforma.atual().ehWindows(), File.separatorChar, argumentos)) {
            throw new IOException("caminho Unix recusado no Windows: " + argumentos[0]);
        }
        ProcessBuilder pb = new ProcessBuilder(argumentos);
        // Added on top of the inherited environment; equal keys are overwritten.
        if (ambiente != null) pb.environment().putAll(ambiente);
        pb.redirectErrorStream(true);   // stdout+stderr juntos
        Process pc = pb.start();
        vigiar(pc);                       // o gancho da saída o encerra se o app sair antes
        final ByteArrayOutputStream saida = new ByteArrayOutputStream();
        // Um daemon drena a saída para o buffer do pipe não encher e travar o processo.
        Thread drenador = new Thread(() -> {
            try (InputStream fluxo = pc.getInputStream()) {
                byte[] bloco = new byte[8192];
                int lidos;
                // read returns -1 at end of stream, which ends the loop; try-with-resources then
                // closes the stream.
                while ((lidos = fluxo.read(bloco)) > 0) {
                    synchronized (saida) {
                        // Past the cap, reading continues but bytes are discarded, so the child
                        // never blocks on a full pipe. Example: size 524000 and 8192 read writes
                        // only 288 bytes (524288 - 524000).
                        if (saida.size() < MAXIMO_SAIDA) {
                            saida.write(bloco, 0, Math.min(lidos, MAXIMO_SAIDA - saida.size()));
                        }
                    }
                }
            } catch (IOException nada) { }
        });
        drenador.setDaemon(true);
        drenador.start();
        try {
            // waitFor returns false when the deadline passes with the process still running.
            if (!pc.waitFor(segundos, TimeUnit.SECONDS)) {
                pc.destroyForcibly();
                // Both waits are bounded, so a timed-out call returns within about segundos + 6 s.
                pc.waitFor(5, TimeUnit.SECONDS);
                drenador.join(1000);
                synchronized (saida) {
                    // Locked because the drainer may still be writing. The appended note is what
                    // estourouPrazo looks for.
                    return new Resultado(-1, saida.toString("UTF-8") + "\n[interrompido: passou de "
                            + segundos + "s]");
                }
            }
            // Gives the drainer up to 10 s to reach end of stream; after that, whatever was
            // captured is returned.
            drenador.join(10_000);
            synchronized (saida) {
                // The buffer is decoded as UTF-8; a cut at the cap can split a multibyte
                // character.
                return new Resultado(pc.exitValue(), saida.toString("UTF-8"));
            }
        } catch (InterruptedException e) {
            // The child must not outlive an interrupted wait, since it leaves VIVOS below.
            pc.destroyForcibly();
            throw e;
        } finally {
            // Runs on every exit path, including exceptions, so the shutdown hook won't touch a
            // finished process.
            VIVOS.remove(pc);
        }
    }
}
