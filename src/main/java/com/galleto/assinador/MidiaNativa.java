/*
 * Runs an external media reader as a child process and turns its stdout into metadata or a
 * sequence of decoded frames. leitor locates the executable: on Windows it comes from Ferramentas,
 * elsewhere it is searched for once and cached. disponivel gates the frame commands, and info
 * parses a JSON summary. miniaturas and quadros start the reader with stderr sent to the null
 * device and decode its output through the shared ler. encerrar ends the process whenever reading
 * stops or a Fluxo is closed.
 */
package com.galleto.assinador;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Leitura de mídia por um executável auxiliar: `lexsigner-video` fora do
 * Windows, o auxiliar de mídia das Ferramentas no Windows.
 *
 * <li>Comandos: "info", "miniaturas" e "quadros"; a saída sai pelo stdout.
 * <li>Registro (little-endian): `int32 largura, int32 altura, double tempoSeg`
 *     seguido de largura*altura pixeis de 4 bytes.
 * <li>Todo processo é vigiado pelas Ferramentas e nasce com stderr descartado.
 */
public final class MidiaNativa {

    /**
     * Cache for the non-Windows search: once procurado is true, executavel is returned as it
     * stands, even when the search found nothing.
     */
    private static File executavel;
    private static boolean procurado;

    private MidiaNativa() {}

    /** Metadados da mídia informados pelo leitor. */
    public static final class Info {
        public final double duracao;
        public final int largura;
        public final int altura;
        public final double fps;
        public final boolean video;
        public final boolean audio;
        /**
         * False only when set through the full constructor; the non-Windows path of info always
         * uses the short one, which sets it true with empty motivo and codec.
         */
        public final boolean decodifica;
        public final String motivo;

        public final String codec;

        Info(double duracao, int largura, int altura, double fps, boolean video, boolean audio) {
            this(duracao, largura, altura, fps, video, audio, true, "", "");
        }

        Info(double duracao, int largura, int altura, double fps, boolean video, boolean audio,
             boolean decodifica, String motivo, String codec) {
            this.duracao = duracao;
            this.largura = largura;
            this.altura = altura;
            this.fps = fps;
            this.video = video;
            this.audio = audio;
            this.decodifica = decodifica;
            this.motivo = motivo == null ? "" : motivo;
            this.codec = codec == null ? "" : codec;
        }
    }

    /** Um quadro entregue: imagem (ou null, quadro vazio) + posição em segundos. */
    public static final class Quadro {
        /**
         * Null for a record that declares zero width or height; tempo still carries that record's
         * time.
         */
        public final BufferedImage imagem;
        public final double tempo;

        Quadro(BufferedImage imagem, double tempo) {
            this.imagem = imagem;
            this.tempo = tempo;
        }
    }

    /**
     * Callback for miniaturas, called with the zero-based index of each delivered thumbnail.
     */
    public interface Receptor {
        /** Devolve false para encerrar a leitura. */
        boolean receber(int indice, Quadro quadro);
    }

    /** O leitor existe nesta máquina? (No Windows também precisa liberar a prévia de quadros.) */
    public static boolean disponivel() {
        // On Windows the reader alone is not enough and the MidiaWindows check must also pass;
        // miniaturas and quadros consult this method, info does not.
        if (Plataforma.atual().ehWindows()) {
            return leitor() != null && MidiaWindows.quadrosPreviaSemEsperar();
        }
        return leitor() != null;
    }

    static synchronized File leitor() {
        // Windows: o auxiliar de mídia das Ferramentas.
        if (Plataforma.atual().ehWindows()) {
            // On Windows every call is delegated to Ferramentas, with no caching here.
            return Ferramentas.auxiliarMidia();
        }
        // The synchronized method and this flag make the search run once per process, so a reader
        // installed later is not picked up.
        if (procurado) return executavel;
        procurado = true;
        // Candidates in priority order: the explicit property, the resources directory, the
        // directory beside the code location, then a relative path resolved against the working
        // directory.
        List<File> candidatos = new ArrayList<File>();
        String explicito = System.getProperty("assinador.leitorVideo");
        if (explicito != null) candidatos.add(new File(explicito));
        String recursos = System.getProperty("assinador.recursos");
        if (recursos != null) candidatos.add(new File(recursos, "lexsigner-video"));
        try {
            // The code source location is a jar or a class directory, and its parent is searched;
            // if it cannot be resolved, only this candidate is dropped.
            File jar = new File(MidiaNativa.class.getProtectionDomain().getCodeSource()
                    .getLocation().toURI());
            candidatos.add(new File(jar.getParentFile(), "lexsigner-video"));
        } catch (Exception ignorado) {
            // sem localização de código conhecida: ignora
        }
        candidatos.add(new File("recursos/mac/lexsigner-video"));
        for (File f : candidatos) {
            // The first candidate that is an executable regular file wins.
            if (f.isFile() && f.canExecute()) {
                executavel = f;
                break;
            }
        }
        return executavel;
    }

    /** Metadados da mídia, ou null (sem leitor, ilegível, falha). */
    public static Info info(File arquivo) {
        File lx = leitor();
        if (lx == null) return null;
        // Windows metadata comes from MidiaWindows, but the reader check above must still pass
        // first.
        if (Plataforma.atual().ehWindows()) return MidiaWindows.info(arquivo);
        try {
            // Runs the reader's info command through Ferramentas.rodar; a result that is not ok
            // yields null.
            Ferramentas.Resultado r = Ferramentas.rodar(30, lx.getAbsolutePath(),
                    "info", arquivo.getAbsolutePath());
            if (!r.ok()) return null;
            // Só mídia com "legivel" verdadeiro vale.
            String texto = r.saida.trim();
            // Parsing starts at the last '{', so text printed before the JSON is skipped; without
            // a brace, the whole trimmed output is parsed.
            int inicio = texto.lastIndexOf('{'); // JSON no fim da saída
            Map<String, Object> m = Json.objetoDe(Json.interpretar(
                    inicio >= 0 ? texto.substring(inicio) : texto));
            // Only a JSON boolean true for "legivel" counts; a string "true" or a missing key
            // yields null.
            if (m == null || !Boolean.TRUE.equals(m.get("legivel"))) return null;
            // Missing or non-numeric fields become 0 through numero, width and height are
            // truncated to int, and video and audio need a JSON boolean true.
            return new Info(numero(m.get("duracao")), (int) numero(m.get("largura")),
                    (int) numero(m.get("altura")), numero(m.get("fps")),
                    Boolean.TRUE.equals(m.get("video")), Boolean.TRUE.equals(m.get("audio")));
        } catch (Exception e) {
            return null;
        }
    }

    private static double numero(Object o) {
        // Numbers pass through and text is parsed, so "29.97" gives 29.97, while "n/a" or null
        // gives 0.
        if (o instanceof Number) return ((Number) o).doubleValue();
        try {
            return o == null ? 0 : Double.parseDouble(o.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Entrega até {@code quantas} miniaturas ao receptor, que decide
     * continuar (false encerra o leitor). No-op sem leitor.
     */
    public static void miniaturas(File arquivo, int quantas, int alturaMax, Receptor receptor) {
        // Unlike info, this also requires disponivel, so on Windows a failing preview check turns
        // the call into a no-op.
        File lx = disponivel() ? leitor() : null;
        if (lx == null) return;
        Process p = null;
        try {
            // Windows gets named flags; other platforms get positional arguments in the order
            // file, count, height.
            p = (Plataforma.atual().ehWindows()
                    ? new ProcessBuilder(lx.getAbsolutePath(), "--miniaturas", arquivo.getAbsolutePath(),
                            "--quantas", String.valueOf(quantas), "--altura", String.valueOf(alturaMax))
                    : new ProcessBuilder(lx.getAbsolutePath(), "miniaturas",
                            arquivo.getAbsolutePath(), String.valueOf(quantas), String.valueOf(alturaMax)))
                    .redirectError(descarte()).start();
            // Registered with Ferramentas before any reading, as is every process started in this
            // class.
            Ferramentas.vigiar(p);
            DataInputStream in = new DataInputStream(new BufferedInputStream(p.getInputStream(), 256 * 1024));
            // At most quantas records are read even if the reader writes more; an end of stream at
            // a header boundary makes ler return null, which stops early with fewer thumbnails
            // delivered.
            for (int i = 0; i < quantas; i++) {
                Quadro q = ler(in);
                if (q == null) break;
                if (!receptor.receber(i, q)) break;
            }
        } catch (IOException ignorado) {
            // leitor morreu no meio: fica o que chegou
        } finally {
            // Runs on every exit path, including when the receptor stops early, so the reader does
            // not keep running after reading ends.
            encerrar(p);
        }
    }

    /**
     * Fluxo sequencial de quadros a partir de um instante da fonte.
     * Fechar encerra o leitor.
     */
    public static final class Fluxo implements AutoCloseable {
        /**
         * The Fluxo owns this process: proximo blocks until the reader writes, and close must be
         * called (try-with-resources works) to end it.
         */
        private final Process p;
        private final DataInputStream in;

        Fluxo(Process p) {
            this.p = p;
            // A 1 MiB buffer, against 256 KiB for thumbnails, because frames are read continuously
            // here.
            this.in = new DataInputStream(new BufferedInputStream(p.getInputStream(), 1024 * 1024));
        }

        /** Próximo quadro, ou null no fim do fluxo (bloqueia na E/S). */
        public Quadro proximo() throws IOException {
            return MidiaNativa.ler(in);
        }

        @Override
        public void close() {
            encerrar(p);
        }
    }

    /** Inicia um fluxo em {@code inicioSeg}; sem leitor lança IOException. */
    public static Fluxo quadros(File arquivo, double inicioSeg, int larguraMax) throws IOException {
        File lx = disponivel() ? leitor() : null;
        if (lx == null) throw new IOException("sem leitor de vídeo nesta máquina");
        // The start time is clamped at 0 and formatted with the root locale so the decimal
        // separator is a dot: 1.5 s becomes "--inicio-ms 1500" on Windows and "1.500" elsewhere.
        Process p = (Plataforma.atual().ehWindows()
                ? new ProcessBuilder(lx.getAbsolutePath(), "--quadros", arquivo.getAbsolutePath(),
                        "--inicio-ms", String.valueOf(Math.round(Math.max(0, inicioSeg) * 1000)),
                        "--largura", String.valueOf(larguraMax))
                : new ProcessBuilder(lx.getAbsolutePath(), "quadros", arquivo.getAbsolutePath(),
                        String.format(Locale.ROOT, "%.3f", Math.max(0, inicioSeg)),
                        String.valueOf(larguraMax)))
                .redirectError(descarte()).start();
        Ferramentas.vigiar(p);
        // Returned before anything is read; a reader that exits without output shows up as proximo
        // returning null.
        return new Fluxo(p);
    }

    /** Lê um registro do stream (compartilhado entre os dois comandos). */
    static Quadro ler(DataInputStream in) throws IOException {
        byte[] cabecalho = new byte[16];
        try {
            // readFully throws EOFException when the stream ends anywhere inside the 16 bytes, so
            // a clean end and a truncated header are both treated as the end of the stream.
            in.readFully(cabecalho);
        } catch (EOFException fim) {
            return null;
        }
        ByteBuffer b = ByteBuffer.wrap(cabecalho)
                .order(ByteOrder.LITTLE_ENDIAN);
        int largura = b.getInt();
        int altura = b.getInt();
        double tempo = b.getDouble();
        // Tested before the bounds check, so a record such as 0 by -5 counts as an empty frame
        // rather than an error.
        if (largura == 0 || altura == 0) {
            return new Quadro(null, tempo); // quadro vazio: sem imagem
        }
        // The long product keeps the check itself from overflowing, and the cap keeps the byte
        // count within int range: 16,777,216 pixels times 4 is 67,108,864 bytes, while a 1920x1080
        // frame needs 8,294,400.
        if (largura < 0 || altura < 0 || (long) largura * altura > 16_777_216L) {
            // Mais de 16 megapixels por quadro: registro inválido.
            throw new IOException("quadro com dimensão impossível: " + largura + "x" + altura);
        }
        byte[] pixeis = new byte[largura * altura * 4];
        // A stream that ends inside the pixel data throws EOFException here, unlike an end at the
        // header.
        in.readFully(pixeis);
        BufferedImage img = new BufferedImage(largura, altura, BufferedImage.TYPE_INT_RGB);
        int[] destino = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
        // Pixeis de 4 bytes lidos como int little-endian direto no raster.
        ByteBuffer px = ByteBuffer.wrap(pixeis)
                .order(ByteOrder.LITTLE_ENDIAN);
        // TYPE_INT_RGB uses the low 24 bits of each int as red, green and blue and ignores the top
        // byte, so with little-endian reads each pixel arrives as blue, green, red, then an unused
        // byte; the buffer holds exactly largura*altura ints, which is the raster length.
        px.asIntBuffer().get(destino);
        return new Quadro(img, tempo);
    }

    static ProcessBuilder.Redirect descarte() {
        // A new redirect is created on each call; discarding stderr means its output can never
        // fill a pipe and stall the reader.
        return ProcessBuilder.Redirect.to(new File(dispositivoNulo()));
    }

    /** Dispositivo nulo: NUL no Windows, /dev/null nos demais. */
    static String dispositivoNulo() {
        // Chosen by the file separator character rather than through Plataforma.
        return File.separatorChar == '\\' ? "NUL" : "/dev/null";
    }

    /** Encerra o leitor — primeiro com gentileza, à força depois de 1 s. */
    static void encerrar(Process p) {
        if (p == null) return;
        try {
            // Closing stdout first lets a reader blocked while writing a large frame fail its
            // write instead of hanging before destroy.
            p.getInputStream().close(); // leitor numa escrita bloqueante vê o pipe fechar
        } catch (IOException ignorado) {
            // já fechado
        }
        p.destroy();
        try {
            // A normal termination gets one second before being forced; on Windows a further wait
            // of up to two seconds follows, and its result is not checked.
            if (!p.waitFor(1, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                if (Plataforma.atual().ehWindows()) {
                    // dá um tempo para o SO recolher o processo, e segue.
                    p.waitFor(2, TimeUnit.SECONDS);
                }
            }
        } catch (InterruptedException ignorado) {
            // If the wait is interrupted, the process is forced down and the interrupt flag is
            // restored so callers still see it.
            p.destroyForcibly();
            Thread.currentThread().interrupt();
        }
    }
}
