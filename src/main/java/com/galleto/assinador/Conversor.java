/*
 * Fits documents, images, audio and video into a byte limit and reports each outcome as a Saida
 * holding the file to use next, a report string and flags for changed, refused or recovered. PDFs
 * are rasterized page by page to JPEG at a step chosen from a ladder by a size estimate taken from
 * sample pages. Images become PDFs at falling quality and size. Audio is sniffed, probed, decoded
 * through planned backends, encoded, validated and moved into place, while video runs through
 * macOS presets and then ffmpeg bitrates. Work happens in temporary files, and the destination is
 * written only once a candidate has been chosen.
 */
package com.galleto.assinador;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Faz o arquivo caber no limite exigido.
 */
public final class Conversor {

    /**
     * Outcome of one conversion. In every factory and every call in this class, arquivo is the
     * original whenever mudou is false and the destination whenever mudou is true, so callers can
     * take arquivo without checking which case applies.
     */
    public static final class Saida {
        public final File arquivo;
        public final String relato;
        /**
         * True only when a new file was written to the destination; all three static factories
         * below set it false.
         */
        public final boolean mudou;
        /** true = a conversão foi RECUSADA; o arquivo original fica como estava. */
        public final boolean recusada;
        /** arquivo EXTRA recuperado de uma origem danificada (não substitui a origem). */
        public final File recuperado;
        /**
         * Short form for a plain result: not refused and with no recovered file.
         */
        Saida(File arquivo, String relato, boolean mudou) {
            this(arquivo, relato, mudou, false, null);
        }
        Saida(File arquivo, String relato, boolean mudou, boolean recusada) {
            this(arquivo, relato, mudou, recusada, null);
        }
        Saida(File arquivo, String relato, boolean mudou, boolean recusada, File recuperado) {
            this.arquivo = arquivo;
            this.relato = relato;
            this.mudou = mudou;
            this.recusada = recusada;
            this.recuperado = recuperado;
        }
        /**
         * Leaves the original as it is without refusing it; used both when the file already fits
         * and when no smaller result could be made.
         */
        static Saida intacto(File original, String relato) {
            return new Saida(original, relato, false, false);
        }

        /** Recusa NORMAL: o arquivo ORIGINAL fica intocado. */
        static Saida recusa(File original, String relato) {
            return new Saida(original, relato, false, true, null);
        }

        /**
         * Recusa que RECUPEROU algo: o campo {@link #recuperado} aponta para o arquivo
         * recuperado; o original continua intocado.
         */
        static Saida recusaComRecuperacao(File original, String relato, File recuperado) {
            return new Saida(original, relato, false, true, recuperado);
        }
    }

    /**
     * Holds only static methods, so it is never instantiated.
     */
    private Conversor() {
    }

    // -------------------------------------------------------------------- PDF

    /**
     * Comprime um PDF para caber no limite, rasterizando as páginas em JPEG.
     *
     * Mede uma amostra antes, escolhe na escada o primeiro ajuste cuja estimativa
     * cabe na meta por página e corrige a estimativa pelo tamanho realmente medido
     * a cada tentativa (no máximo quatro). Fica o menor resultado obtido.
     */
    public static Saida comprimirPDF(File original, File destino,
                                     long limite, Progresso progresso) throws IOException {
        // A size equal to the limit already counts as fitting, and in that case no temporary file
        // is created at all.
        if (original.length() <= limite) {
            return Saida.intacto(original, "já cabe no limite");
        }
        // contarPaginas returns 0 both for an unreadable file and for a document with no pages, so
        // the single check covers both cases.
        int paginas = contarPaginas(original);
        if (paginas <= 0) {
            return Saida.intacto(original, "não foi possível ler o PDF");
        }
        // Margem de 6% sobre o limite, repartida por página.
        long meta = Math.max(1, (long) (limite * 0.94 / paginas));

        // Progress runs from 0.05 while measuring; each attempt then reports 0.20, 0.42, 0.64 and
        // 0.86, and the Math.min cap at 0.92 is never reached within four attempts.
        if (progresso != null) progresso.em(0.05, "medindo");
        // The sample is null after any failure while loading or rendering, and that is reported
        // the same way as an unreadable PDF.
        Amostra amostra = medirAmostra(original, paginas);
        if (amostra == null) {
            return Saida.intacto(original, "não foi possível ler o PDF");
        }

        // The ladder is sorted from best to worst score; in a colour document it holds both the
        // RGB and the grey form of every dpi/quality pair.
        List<Ajuste> escada = escadaDeAjustes(amostra.temCor);

        // melhor is the only temporary PDF kept alive between attempts, tamanho is its size, and
        // correcao scales raw estimates toward measured reality, starting from no correction.
        File melhor = null;
        long tamanho = Long.MAX_VALUE;
        String rotulo = null;
        double correcao = 1.0;
        for (int tentativa = 0; tentativa < 4; tentativa++) {
            Ajuste ajuste = null;
            // The first step whose corrected estimate fits the per-page goal wins. For example, a
            // 10,000,000-byte limit over 20 pages gives a goal of 10,000,000 × 0.94 / 20 = 470,000
            // bytes per page.
            for (Ajuste candidato : escada) {
                if (amostra.estimar(candidato) * correcao <= meta) {
                    ajuste = candidato;
                    break;
                }
            }
            // When no step fits even after correction, the lowest step of the ladder is used.
            if (ajuste == null) ajuste = escada.get(escada.size() - 1);

            if (progresso != null) {
                progresso.em(Math.min(0.92, 0.20 + tentativa * 0.22), ajuste.rotulo());
            }

            // deleteOnExit is only a fallback; every path below deletes temporaries explicitly as
            // soon as they lose.
            File arq = File.createTempFile("avs-pdf", ".pdf");
            arq.deleteOnExit();
            try {
                // A rendering failure ends the search, and the best result already obtained, if
                // any, is what gets used.
                rasterizar(original, arq, ajuste.dpi, ajuste.qualidade, ajuste.cinza);
            } catch (IOException e) {
                // Falhou neste ajuste: fica o melhor já obtido.
                arq.delete();
                break;
            }
            long feito = arq.length();
            // An empty output is treated like a failure and ends the search.
            if (feito <= 0) {
                arq.delete();
                break;
            }

            // Only a strictly smaller file replaces the best one, and the loser is deleted at
            // once, so at most one temporary survives each round.
            boolean novo = feito < tamanho;
            if (novo) {
                if (melhor != null) melhor.delete();
                melhor = arq;
                tamanho = feito;
                rotulo = ajuste.rotulo();
            } else {
                arq.delete();
            }
            // Once the best result fits the real limit (not the 6% margin goal), no further
            // attempt is made.
            if (tamanho <= limite) break;

            // Corrige a estimativa na razão entre o medido e o estimado por página.
            double medido = (double) feito / paginas;
            // The estimate is recomputed with the same correction that picked this step, so the
            // ratio compounds. For example, an estimate of 400,000 bytes per page that measures
            // 600,000 raises correcao by ×1.5, and the next pick needs a raw estimate of at most
            // goal/1.5.
            double estimado = amostra.estimar(ajuste) * correcao;
            if (estimado > 0) correcao *= medido / estimado;
            // If the lowest step has already been tried, nothing smaller is left to choose, so the
            // loop stops.
            if (ajuste == escada.get(escada.size() - 1)) break;
        }

        if (melhor == null) {
            return Saida.intacto(original, "não foi possível reduzir mais");
        }
        // A result that is not smaller than the original is discarded and the original stays as it
        // is.
        if (tamanho >= original.length()) {
            melhor.delete();
            return Saida.intacto(original, "não foi possível reduzir mais");
        }
        // The winner is copied over the destination, replacing any existing file, and then its
        // temporary is removed.
        copiar(melhor, destino);
        melhor.delete();

        String relato = resumo(original.length(), tamanho) + " · " + rotulo;
        // rotulo is non-null here because melhor is set only alongside it; the colour note appears
        // only when a colour document ended on a grey step.
        if (amostra.temCor && rotulo.contains("cinza")) {
            relato += " · a COR foi descartada para caber no limite";
        }
        // 24 dpi is the lowest resolution in the ladder, so this warns that the page is at the
        // floor.
        if (tamanho <= limite && rotulo.startsWith("24 dpi")) {
            relato += " · resolução no mínimo — confira a legibilidade antes de protocolar";
        }
        // Even above the limit the smaller file is still delivered as changed, with the page count
        // so the user can split the document.
        if (tamanho > limite) {
            relato += " · AINDA ACIMA do limite de "
                    + TipoArquivo.tamanhoLegivel(limite)
                    + " — são " + paginas + " páginas; separe em partes menores";
        }
        return new Saida(destino, relato, true);
    }

    /** Uma combinação da escada: resolução, qualidade e tom. */
    private static final class Ajuste {
        final int dpi;
        final float qualidade;
        final boolean cinza;

        Ajuste(int dpi, float qualidade, boolean cinza) {
            this.dpi = dpi;
            this.qualidade = qualidade;
            this.cinza = cinza;
        }

        String rotulo() {
            return dpi + " dpi · q" + Math.round(qualidade * 100)
                    + (cinza ? " · tons de cinza" : "");
        }
    }

    /**
     * Uma escada só, do melhor para o pior, ordenada pelo produto resolução × qualidade.
     * Em documento colorido entram as duas versões de cada ajuste, com a cinza penalizada.
     */
    private static List<Ajuste> escadaDeAjustes(boolean temCor) {
        // Eleven resolutions × six qualities give 66 steps, or 132 in a colour document, where
        // each pair is added twice.
        int[] dpis = {150, 120, 100, 85, 72, 60, 50, 42, 36, 30, 24};
        float[] qualidades = {0.75f, 0.66f, 0.58f, 0.50f, 0.42f, 0.36f};
        List<Ajuste> ajustes = new ArrayList<>();
        for (int dpi : dpis) {
            for (float q : qualidades) {
                // In a document without colour this single entry is already grey, so the whole
                // ladder is grey; in a colour document it is the RGB version.
                ajustes.add(new Ajuste(dpi, q, !temCor));
                if (temCor) {
                    ajustes.add(new Ajuste(dpi, q, true));
                }
            }
        }
        // Collections.sort is stable, so steps with equal scores keep their insertion order.
        Collections.sort(ajustes, new Comparator<Ajuste>() {
            @Override public int compare(Ajuste a, Ajuste b) {
                // Arguments are reversed so the highest score comes first.
                return Double.compare(nota(b), nota(a));
            }
            double nota(Ajuste ajuste) {
                // Score = dpi × (0.25 + 0.75 × quality), with ×0.82 for grey only in colour
                // documents. For example, 150 dpi at 0.75 in grey scores 150 × 0.8125 × 0.82 ≈
                // 99.9, which is still above 120 dpi at 0.75 in RGB at 97.5.
                return ajuste.dpi * (0.25 + 0.75 * ajuste.qualidade)
                        * (ajuste.cinza && temCor ? 0.82 : 1.0);
            }
        });
        return ajustes;
    }

    /** Tamanho estimado por ajuste, calibrado por render real de poucas páginas. */
    private static final class Amostra {
        final int dpiBase;
        final float qualidadeBase;
        final long bytesRgb;
        final long bytesCinza;
        /** O documento TEM cor de verdade. */
        final boolean temCor;

        Amostra(int dpiBase, float qualidadeBase, long bytesRgb, long bytesCinza, boolean temCor) {
            this.dpiBase = dpiBase;
            this.qualidadeBase = qualidadeBase;
            this.bytesRgb = bytesRgb;
            this.bytesCinza = bytesCinza;
            this.temCor = temCor;
        }

        double estimar(Ajuste ajuste) {
            // Worked example: a base of 80,000 bytes at 72 dpi and q0.48, scaled to 150 dpi and
            // q0.75, gives area (150/72)² ≈ 4.34 and quality (0.75/0.48)^0.45 ≈ 1.22, so about
            // 424,000 bytes per page.
            double base = ajuste.cinza ? bytesCinza : bytesRgb;
            // A área segue o quadrado do dpi; o peso do JPEG cresce sub-linearmente
            // com a qualidade.
            double area = Math.pow(ajuste.dpi / (double) dpiBase, 2);
            double qualidade = Math.pow(ajuste.qualidade / qualidadeBase, 0.45);
            return base * area * qualidade;
        }
    }

    /**
     * Mede até quatro páginas espalhadas pelo documento, nos dois tons, a 72 dpi.
     */
    private static Amostra medirAmostra(File origem, int paginas) {
        PDDocument doc = null;
        try {
            doc = PDDocument.load(origem);
            PDFRenderer pdf = new PDFRenderer(doc);
            // n is at least 1 here because the caller passes only a positive page count, which
            // keeps the divisions below safe.
            int n = Math.min(4, paginas);
            long bRgb = 0;
            long bCinza = 0;
            boolean cor = false;
            for (int k = 0; k < n; k++) {
                // Spreads the sample from first to last page. For example, 10 pages with n = 4
                // gives 0, 3, 6 and 9, while a single page uses only index 0.
                int p = (n == 1) ? 0 : k * (paginas - 1) / (n - 1);
                BufferedImage c = pdf.renderImageWithDPI(p, 72f, ImageType.RGB);
                // Once one sampled page shows real colour, the check is skipped for the remaining
                // pages.
                if (!cor) cor = temCorDeVerdade(c);
                bRgb += pesoJpeg(c, 0.48f);
                BufferedImage g = pdf.renderImageWithDPI(p, 72f, ImageType.GRAY);
                bCinza += pesoJpeg(g, 0.48f);
                // Releases each rendered image before the next page is rendered.
                c.flush();
                g.flush();
            }
            // Integer division gives the mean per-page size in bytes at 72 dpi and q0.48, the same
            // base that estimar scales from.
            return new Amostra(72, 0.48f, bRgb / n, bCinza / n, cor);
        } catch (Exception e) {
            // Any failure, including a rendering error, yields null, and comprimirPDF reports that
            // as an unreadable PDF.
            return null;
        } finally {
            if (doc != null) try {
                doc.close();
            } catch (IOException ignorada) { /* segue */ }
        }
    }

    /** Quanto custa esta imagem dentro de um PDF — o tamanho real, não só do JPEG. */
    private static long pesoJpeg(BufferedImage imagem, float qualidade) throws IOException {
        PDDocument doc = new PDDocument();
        try {
            PDPage pagina = new PDPage(new PDRectangle(595, 842));
            doc.addPage(pagina);
            PDImageXObject img = JPEGFactory.createFromImage(doc, imagem, qualidade);
            PDPageContentStream cs = new PDPageContentStream(doc, pagina);
            try {
                cs.drawImage(img, 0, 0, 595, 842);
            } finally {
                cs.close();
            }
            ByteArrayOutputStream saida = new ByteArrayOutputStream();
            doc.save(saida);
            return saida.size();
        } finally {
            try {
                doc.close();
            } catch (IOException ignorada) { /* segue */ }
        }
    }

    /**
     * O documento tem COR de verdade? Conta, numa grade de pontos, quantos têm
     * diferença entre canais acima de 30; exige ao menos 2% deles. Imagens
     * minúsculas contam como coloridas.
     */
    private static boolean temCorDeVerdade(BufferedImage imagem) {
        int largura = imagem.getWidth();
        int altura = imagem.getHeight();
        if (largura < 4 || altura < 4) return true;
        int passo = Math.max(1, Math.min(largura, altura) / 60);
        int blocos = 0;
        int coloridos = 0;
        for (int y = 0; y < altura; y += passo) {
            for (int x = 0; x < largura; x += passo) {
                int argb = imagem.getRGB(x, y);
                int r = (argb >> 16) & 0xFF;
                int g = (argb >> 8) & 0xFF;
                int b = argb & 0xFF;
                int maior = Math.max(r, Math.max(g, b));
                int menor = Math.min(r, Math.min(g, b));
                blocos++;
                // A point counts as coloured when its strongest and weakest RGB channels differ by
                // more than 30, so near-grey tints are ignored.
                if (maior - menor > 30) coloridos++;
            }
        }
        return blocos > 0 && coloridos * 100.0 / blocos >= 2.0;
    }

    /**
     * Returns 0 on any failure and always closes the document.
     */
    private static int contarPaginas(File arquivo) {
        PDDocument doc = null;
        try {
            doc = PDDocument.load(arquivo);
            return doc.getNumberOfPages();
        } catch (Exception e) {
            return 0;
        } finally {
            if (doc != null) try {
                doc.close();
            } catch (IOException ignorada) { /* segue */ }
        }
    }

    /**
     * Each page becomes a single JPEG drawn over a page the size of the original crop box, as
     * shown after the page rotation. The
     * output holds only these images and carries nothing else from the source pages.
     */
    private static void rasterizar(File origem, File destino,
                                   int dpi, float qualidade,
                                   boolean cinza) throws IOException {
        // Both documents are closed by try-with-resources; if any page fails, the exception
        // reaches comprimirPDF, which deletes the temporary output.
        try (PDDocument doc = PDDocument.load(origem);
             PDDocument novo = new PDDocument()) {
            PDFRenderer pdf = new PDFRenderer(doc);
            for (int p = 0; p < doc.getNumberOfPages(); p++) {
                PDPage original = doc.getPage(p);
                PDRectangle caixa = original.getCropBox();
                // For a rotation of 90 or 270 degrees, width and height are swapped so the new,
                // unrotated page has the displayed orientation.
                boolean deitada = original.getRotation() % 180 != 0;
                float largura = deitada ? caixa.getHeight() : caixa.getWidth();
                float altura = deitada ? caixa.getWidth() : caixa.getHeight();

                BufferedImage imagem = pdf.renderImageWithDPI(p, dpi,
                        cinza ? ImageType.GRAY : ImageType.RGB);
                // The new page starts at the origin with the crop box's displayed size, and the
                // image is stretched to fill it exactly.
                PDPage pagina = new PDPage(new PDRectangle(
                        largura, altura));
                novo.addPage(pagina);
                // The JPEG is built from the grey or RGB render, so a grey step also produces a
                // grey image.
                PDImageXObject img = JPEGFactory.createFromImage(novo, imagem, qualidade);
                try (PDPageContentStream cs = new PDPageContentStream(novo, pagina)) {
                    cs.drawImage(img, 0, 0, largura, altura);
                }
                // Frees each page image before rendering the next, so memory does not build up
                // over a long document.
                imagem.flush();
            }
            novo.save(destino);
        }
    }

    // ------------------------------------------------------------ IMAGEM → PDF

    /**
     * Transforma foto/escaneamento em PDF e, se preciso, o encolhe até o limite.
     * Recusa quando o arquivo declara mais páginas do que foi possível ler.
     */
    public static Saida imagemParaPdf(File origem, File destino,
                                      long limite) throws IOException {
        int declaradas = paginasDeclaradas(origem);
        List<BufferedImage> quadros = lerTodasAsPaginas(origem);
        // Example: a TIFF that declares 3 pages of which one decodes is refused with "são 3
        // páginas neste arquivo e só 1 pôde ser lida".
        if (declaradas > quadros.size()) {
            String lidas = quadros.isEmpty()
                    ? "nenhuma pôde ser lida"
                    : "só " + quadros.size() + " pôde ser lida";
            return Saida.recusa(origem, "são " + declaradas + " páginas neste arquivo e "
                    + lidas + " — converta para PDF antes de assinar");
        }
        if (quadros.isEmpty()) {
            return Saida.recusa(origem, "imagem não reconhecida");
        }
        // Every page is first reduced to at most 2200 px on its longer side; smaller images are
        // never enlarged.
        List<BufferedImage> paginas = reduzirTodas(quadros, 2200);

        // Four attempts at most, in order (quality, longer side): (0.82, 2200), (0.64, 2200),
        // (0.46, 1650), (0.35, 1237) for a 2200 px first page. The quality floor is 0.35.
        float qualidade = 0.82f;
        File melhor = null;
        for (int t = 0; t < 4; t++) {
            File arq = File.createTempFile("lex-img", ".pdf");
            arq.deleteOnExit();
            boolean ok = gravarPdfDeImagens(paginas, arq, qualidade);
            if (!ok) {
                arq.delete();
                break;
            }
            // Each successful attempt replaces the previous one, so the file kept is the latest,
            // not a size comparison.
            if (melhor != null) melhor.delete();
            melhor = arq;
            // A limit of 0 or less means no limit, so only the first attempt runs.
            if (limite <= 0 || arq.length() <= limite) break;
            qualidade = Math.max(0.35f, qualidade - 0.18f);
            // Resizing starts after the second attempt and is based on the first page's longer
            // side, so a 1200 px first page goes straight to the 900 px floor.
            if (t >= 1) {
                paginas = reduzirTodas(paginas,
                        Math.max(900, (int) (maiorLado(paginas.get(0)) * 0.75)));
            }
        }
        if (melhor == null) {
            return Saida.recusa(origem, "não foi possível gerar o PDF");
        }
        copiar(melhor, destino);
        melhor.delete();

        // Unlike the PDF path, the report is built from the destination after the copy, and the
        // result counts as changed even when it ended up larger.
        String relato = resumo(origem.length(), destino.length());
        if (paginas.size() > 1) relato += " · " + paginas.size() + " páginas";
        if (limite > 0 && destino.length() > limite) relato += " · ainda acima do limite";
        return new Saida(destino, relato, true);
    }

    /**
     * Returns a new list; images that are already small enough are reused as they are.
     */
    private static List<BufferedImage> reduzirTodas(List<BufferedImage> lista, int maior) {
        List<BufferedImage> saida = new ArrayList<>(lista.size());
        for (BufferedImage imagem : lista) saida.add(reduzirSePreciso(imagem, maior));
        return saida;
    }

    /**
     * Quantas páginas o cabeçalho TIFF declara, seguindo a cadeia de IFDs.
     * Devolve 1 para o que não é TIFF ou não pôde ser lido.
     */
    static int paginasDeclaradas(File arquivo) {
        RandomAccessFile tiff = null;
        try {
            tiff = new RandomAccessFile(arquivo, "r");
            byte[] cab = new byte[8];
            if (tiff.read(cab) < 8) return 1;
            boolean bigEndian;
            if (cab[0] == 'I' && cab[1] == 'I') {
                bigEndian = false;
            } else if (cab[0] == 'M' && cab[1] == 'M') {
                bigEndian = true;
            } else {
                return 1;
            }
            // Only the classic magic 42 is followed; any other value is counted as a single page.
            if (le16(cab, 2, bigEndian) != 42) return 1;
            long ifd = le32(cab, 4, bigEndian);
            int paginas = 0;
            long anterior = -1;
            // Só avança para a frente, para não cair em ciclo.
            while (ifd > 0 && ifd < tiff.length() && paginas < 10000 && ifd > anterior) {
                anterior = ifd;
                tiff.seek(ifd);
                byte[] q = new byte[2];
                if (tiff.read(q) < 2) break;
                int entradas = le16(q, 0, bigEndian);
                paginas++;
                long posicao = ifd + 2 + 12L * entradas;
                // A truncated IFD still counts as one page, but the chain stops there.
                if (posicao + 4 > tiff.length()) break;
                tiff.seek(posicao);
                byte[] p = new byte[4];
                if (tiff.read(p) < 4) break;
                ifd = le32(p, 0, bigEndian);
            }
            // Anything that found no IFD still reports 1, so callers never see 0.
            return Math.max(1, paginas);
        } catch (Exception e) {
            return 1;
        } finally {
            if (tiff != null) try {
                tiff.close();
            } catch (IOException ignorada) { /* segue */ }
        }
    }

    /**
     * Reads an unsigned 16-bit value in the given byte order; for example, bytes 2A 00 read
     * little-endian give 42.
     */
    private static int le16(byte[] b, int o, boolean bigEndian) {
        int x = b[o] & 0xFF;
        int y = b[o + 1] & 0xFF;
        return bigEndian ? (x << 8) | y : (y << 8) | x;
    }

    /**
     * Same for 32 bits; the long result keeps offsets above 2³¹ positive.
     */
    private static long le32(byte[] b, int o, boolean bigEndian) {
        long p1 = b[o] & 0xFFL, p2 = b[o + 1] & 0xFFL, p3 = b[o + 2] & 0xFFL, p4 = b[o + 3] & 0xFFL;
        return bigEndian ? (p1 << 24) | (p2 << 16) | (p3 << 8) | p4
                : (p4 << 24) | (p3 << 16) | (p2 << 8) | p1;
    }

    /**
     * Todas as páginas de uma imagem: primeiro pelo ImageIO, depois pelas
     * ferramentas do macOS e por fim como imagem única.
     */
    private static List<BufferedImage> lerTodasAsPaginas(File origem) throws IOException {
        List<BufferedImage> paginas = new ArrayList<>();
        ImageInputStream canal = null;
        ImageReader leitor = null;
        try {
            canal = ImageIO.createImageInputStream(origem);
            if (canal != null) {
                Iterator<ImageReader> it = ImageIO.getImageReaders(canal);
                if (it.hasNext()) {
                    leitor = it.next();
                    // Seeking is allowed and metadata is ignored, so the reader can count every
                    // frame and jump to any of them.
                    leitor.setInput(canal, false, true);
                    // Passing true lets the reader scan the whole stream to count frames instead
                    // of returning -1.
                    int total = leitor.getNumImages(true);
                    for (int i = 0; i < total; i++) {
                        paginas.add(leitor.read(i));
                    }
                }
            }
        } catch (Exception e) {
            // leitura parcial não serve
            paginas.clear();
        } finally {
            // The reader and stream are released on every path, including after a failed read.
            if (leitor != null) leitor.dispose();
            if (canal != null) try {
                canal.close();
            } catch (IOException ignorada) { /* segue */ }
        }
        // An empty list here means ImageIO either had no reader for the file or failed partway,
        // and both cases move on to the next stage.
        if (!paginas.isEmpty()) return paginas;

        List<BufferedImage> paginasDoMacOS = lerPaginasComMacOS(origem);
        if (!paginasDoMacOS.isEmpty()) return paginasDoMacOS;

        BufferedImage direto = lerImagem(origem);
        if (direto != null) paginas.add(direto);
        return paginas;
    }

    /**
     * As páginas de um TIFF de várias páginas, extraídas uma a uma com o tiffutil e
     * convertidas com o sips. Qualquer falha devolve lista vazia.
     */
    private static List<BufferedImage> lerPaginasComMacOS(File origem) {
        List<BufferedImage> paginas = new ArrayList<>();
        int declaradas = paginasDeclaradas(origem);
        File tiffutil = Ferramentas.tiffutil();
        File sips = Ferramentas.sips();
        // Runs only for files that declare more than one page and only when both tools were found.
        if (declaradas <= 1 || tiffutil == null || sips == null) return paginas;
        try {
            for (int i = 0; i < declaradas; i++) {
                File fatia = File.createTempFile("lex-tiff", ".tiff");
                File png = File.createTempFile("lex-tiff", ".png");
                try {
                    // createTempFile has already created an empty file, so it is removed to tell a
                    // missing tiffutil output (length 0) apart from a real page.
                    fatia.delete();
                    Ferramentas.rodar(180, tiffutil.getAbsolutePath(), "-extract",
                            String.valueOf(i), origem.getAbsolutePath(),
                            "-out", fatia.getAbsolutePath());
                    // An empty slice means tiffutil produced nothing for this page index, so the
                    // pages already read are dropped and the stage gives up.
                    if (fatia.length() == 0) {
                        paginas.clear();
                        return paginas;
                    }
                    Ferramentas.rodar(180, sips.getAbsolutePath(), "-s", "format", "png",
                            fatia.getAbsolutePath(), "--out", png.getAbsolutePath());
                    // A PNG of length 0 is never handed to ImageIO; a null image, whether from
                    // empty output or unreadable data, aborts the stage the same way.
                    BufferedImage imagem = png.length() > 0 ? ImageIO.read(png) : null;
                    if (imagem == null) {
                        paginas.clear();
                        return paginas;
                    }
                    paginas.add(imagem);
                } finally {
                    fatia.delete();
                    png.delete();
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers up the stack can still see the interruption.
            Thread.currentThread().interrupt();
            paginas.clear();
        } catch (Exception e) {
            paginas.clear();
        }
        return paginas;
    }

    /** Abre qualquer formato suportado como imagem. */
    public static BufferedImage lerImagemQualquer(File origem) throws IOException {
        return lerImagem(origem);
    }

    /**
     * Returns null when neither ImageIO nor sips gives an image; an IOException raised while
     * running sips propagates to the caller.
     */
    private static BufferedImage lerImagem(File origem) throws IOException {
        BufferedImage nativa = null;
        try {
            nativa = ImageIO.read(origem);
        } catch (Exception leituraRecusada) {
            // segue para o sips
        }
        if (nativa != null) return nativa;

        File sips = Ferramentas.sips();
        if (sips == null) return null;
        // The PNG is a temporary that the finally block removes whatever the outcome.
        File saida = File.createTempFile("lex-heic", ".png");
        saida.deleteOnExit();
        try {
            Ferramentas.rodar(180, sips.getAbsolutePath(), "-s", "format", "png",
                    origem.getAbsolutePath(), "--out", saida.getAbsolutePath());
            // An empty PNG means sips failed, so null is returned without asking ImageIO to read
            // it.
            if (saida.length() <= 0) return null;
            return ImageIO.read(saida);
        } catch (InterruptedException interrompido) {
            Thread.currentThread().interrupt();
            return null;
        } finally {
            saida.delete();
        }
    }

    private static int maiorLado(BufferedImage imagem) {
        return Math.max(imagem.getWidth(), imagem.getHeight());
    }

    /**
     * Keeps the aspect ratio. For example, 4000 × 3000 reduced to 2200 gives a factor of 0.55 and
     * 2200 × 1650. The white fill flattens transparency, and Math.max keeps each side at least 1
     * px.
     */
    private static BufferedImage reduzirSePreciso(BufferedImage imagem, int maior) {
        int atual = maiorLado(imagem);
        if (atual <= maior) return imagem; // não amplia
        double fator = maior / (double) atual;
        int largura = Math.max(1, (int) Math.round(imagem.getWidth() * fator));
        int altura = Math.max(1, (int) Math.round(imagem.getHeight() * fator));
        // Any reduced image comes out as TYPE_INT_RGB, which also lets semTransparencia return it
        // unchanged later.
        BufferedImage reduzida = new BufferedImage(largura, altura, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = reduzida.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, largura, altura);
        g.drawImage(imagem, 0, 0, largura, altura, null);
        g.dispose();
        return reduzida;
    }

    /**
     * The longer side of each page is always the A4 height (about 841.89 points) and the other
     * follows the aspect ratio: 4000 × 3000 gives about 841.89 × 631.4, and 3000 × 4000 gives the
     * portrait mirror. A square image takes the landscape branch.
     */
    private static boolean gravarPdfDeImagens(List<BufferedImage> paginas, File destino,
                                              float qualidade) {
        PDDocument doc = new PDDocument();
        try {
            for (BufferedImage imagem : paginas) {
                double proporcao = imagem.getWidth() / (double) imagem.getHeight();
                float largura;
                float altura;
                if (proporcao >= 1.0) {
                    largura = PDRectangle.A4.getHeight();
                    altura = (float) (largura / proporcao);
                } else {
                    altura = PDRectangle.A4.getHeight();
                    largura = (float) (altura * proporcao);
                }
                PDPage pagina = new PDPage(new PDRectangle(largura, altura));
                doc.addPage(pagina);
                PDImageXObject img = JPEGFactory.createFromImage(doc, semTransparencia(imagem), qualidade);
                try (PDPageContentStream cs = new PDPageContentStream(doc, pagina)) {
                    cs.drawImage(img, 0, 0, largura, altura);
                }
            }
            doc.save(destino);
            // Any exception, or a saved file of zero length, is reported as false, and the
            // document is always closed.
            return destino.length() > 0;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                doc.close();
            } catch (IOException ignorada) { /* segue */ }
        }
    }

    /** Achata a imagem sobre fundo branco, em RGB sem transparência. */
    private static BufferedImage semTransparencia(BufferedImage imagem) {
        if (imagem.getType() == BufferedImage.TYPE_INT_RGB) return imagem;
        BufferedImage branca = new BufferedImage(imagem.getWidth(), imagem.getHeight(),
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = branca.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, imagem.getWidth(), imagem.getHeight());
        g.drawImage(imagem, 0, 0, null);
        g.dispose();
        return branca;
    }

    // ------------------------------------------------------------------- ÁUDIO

    public enum FormatoAudio {
        M4A("m4a", "M4A (AAC)"),
        MP3("mp3", "MP3"),
        WAV("wav", "WAV");

        public final String extensao;
        public final String rotulo;

        FormatoAudio(String extensao, String rotulo) {
            this.extensao = extensao;
            this.rotulo = rotulo;
        }
    }

    /**
     * Converte o áudio para o formato pedido dentro do limite, com o teto e o
     * mono do nível de compactação. Abaixo do piso de qualidade do perfil
     * escolhido a conversão é recusada.
     */
    public static Saida converterAudio(File original, File destino, FormatoAudio formato,
                                       long limite, Compactacao compactacao)
            throws IOException, InterruptedException {
        // Identidade pelo conteúdo, não pela extensão.
        SniffConteiner conteiner = SniffConteiner.de(original);
        // The capabilities and the probe are built from the sniffed container, so later choices do
        // not depend on the file extension.
        CapacidadesAudio capacidades = CapacidadesAudio.daMaquina();
        SondaAudio sonda = SondaAudio.de(original, conteiner, capacidades);
        // Ogg inspection runs only when the content looks like Ogg; for any other file diagnostico
        // stays null and every Ogg-specific branch is skipped.
        InspetorOgg diagnostico = InspetorOgg.pareceOgg(original)
                ? InspetorOgg.inspecionar(original) : null;

        // An Ogg that the inspector rules out is refused before any decoder runs, naming the first
        // damage evidence other than a missing end-of-stream mark.
        if (diagnostico != null && !diagnostico.podeTentarDecodificar()) {
            return Saida.recusa(original, "este áudio não pôde ser lido: "
                    + primeiraEvidencia(diagnostico)
                    + ". Obtenha o arquivo de novo da origem");
        }

        // Windows Media que as sondas não leram: presume WMA pela duração que o Windows informa.
        if (!sonda.valido && conteiner.familia == SniffConteiner.Familia.ASF) {
            // Builds a presumed probe from the duration that MidiaWindows reports, so the rest of
            // the flow can continue.
            sonda = SondaAudio.presumidaDeAsf(MidiaWindows.duracao(original));
        }
        // If the probe is still invalid, a decodable Ogg continues with a presumed probe, and
        // anything else is refused with a diagnosis.
        if (!sonda.valido) {
            if (diagnostico != null && diagnostico.podeTentarDecodificar()) {
                // Sem sonda válida, um Ogg que ainda pode ser decodificado segue com
                // a sonda presumida pelo inspetor.
                sonda = SondaAudio.presumidaDeOgg(diagnostico);
            } else {
                return Saida.recusa(original, diagnosticoDeFalha(original, conteiner, sonda, capacidades));
            }
        }

        // Only a file within the limit counts. The match is by sniffed container and codec prefix
        // from the probe, not by extension.
        if (jaServe(sonda, conteiner.familia, formato, original, limite)) {
            // A file that already matches the requested format and limit is returned untouched,
            // with mudou false.
            return Saida.intacto(original, "já está em " + formato.rotulo + " e dentro do limite");
        }

        // WAV não comprime: converte sem perda e avisa se passar do limite.
        if (formato == FormatoAudio.WAV) {
            // WAV takes a separate lossless path that ignores the profile and only warns when the
            // result exceeds the limit.
            return paraWavSemPerda(original, destino, sonda, limite);
        }

        // The profile fixes bitrate, channels and sample rate; abaixoDoPiso means the limit would
        // force a bitrate below the floor of the chosen compaction level.
        PerfilMp3 perfil = PerfilMp3.escolher(sonda, limite, compactacao);
        if (perfil.abaixoDoPiso) {
            return Saida.recusa(original,
                    "não cabe em " + TipoArquivo.tamanhoLegivel(limite)
                            + " sem destruir a voz: seriam " + perfil.kbps + " kbps para "
                            + duracaoLegivel(sonda.duracao)
                            + " de áudio. Divida a gravação em partes ou aumente o limite");
        }

        // The intermediate WAV and the .parcial file are both removed in the finally block on
        // every exit, including refusals.
        File wav = File.createTempFile("avs-audio", ".wav");
        wav.deleteOnExit();
        // A saída é escrita ao lado e só depois movida para o nome final.
        File parcial = new File(destino.getParentFile(), destino.getName() + ".parcial");
        try {
            boolean ok;
            String descricao;
            double duracaoOuvida = 0.0;
            // MP3 branch: the router lists candidate backends and the first one producing encoded
            // bytes is used. Each failure message is collected for the report.
            if (formato == FormatoAudio.MP3) {
                RoteadorDecodificador.Plano plano = RoteadorDecodificador.planejar(conteiner, sonda, capacidades);
                // An empty plan carries its own reason, which becomes the refusal text.
                if (plano.vazio()) {
                    return Saida.recusa(original, plano.impedimento);
                }
                // Tenta os backends na ordem do plano; a saída parcial é descartada a
                // cada tentativa ruim e os motivos das falhas ficam para o relato.
                Decodificacao decodificado = null;
                List<String> fracassos = new ArrayList<>();
                for (RoteadorDecodificador.Backend candidato : plano.candidatos) {
                    // Leftovers from the previous backend are cleared so that a stale file can
                    // never be taken as this backend's output.
                    parcial.delete();
                    wav.delete();
                    try {
                        decodificado = tentar(candidato, original, parcial, wav, perfil, sonda);
                    } catch (IOException fracassou) {
                        decodificado = null;
                        fracassos.add(nomeDe(candidato) + ": "
                                + (fracassou.getMessage() == null
                                ? fracassou.getClass().getSimpleName() : fracassou.getMessage()));
                        continue;
                    }
                    // Success requires encoded bytes; a null result (backend unavailable) or zero
                    // bytes is recorded as "não produziu áudio".
                    if (decodificado != null && decodificado.codificado.bytes > 0) break;
                    fracassos.add(nomeDe(candidato) + ": não produziu áudio");
                    decodificado = null;
                }
                if (decodificado == null) {
                    parcial.delete();
                    return Saida.recusa(original,
                            semDecodificador(conteiner, sonda, capacidades, fracassos));
                }
                // Frames delivered and frames encoded must agree within one. For example,
                // 1,764,000 PCM bytes in stereo make 441,000 frames, so the encoder must report
                // 440,999 to 441,001.
                if (!decodificado.conciliado(perfil)) {
                    parcial.delete();
                    return Saida.recusa(original, String.format(Locale.ROOT,
                            "perda interna na conversão: o decodificador entregou %d amostras"
                                    + " e o codificador consumiu %d",
                            decodificado.quadrosDoDecodificador(perfil),
                            decodificado.codificado.amostrasLidas));
                }
                // Duração contada a partir do que o decodificador entregou.
                duracaoOuvida = decodificado.duracaoDecodificada(perfil);
                ok = decodificado.codificado.bytes > 0;
                descricao = perfil.toString();
            } else {
                // M4A branch: decodificarParaWav tries ffmpeg and then afconvert, and the WAV is
                // then encoded to AAC at the profile bitrate.
                if (!decodificarParaWav(original, wav, perfil.canais, perfil.taxa)) {
                    return Saida.recusa(original, diagnosticoDeFalha(original));
                }
                ok = codificarM4a(wav, parcial, perfil.kbps);
                descricao = perfil.kbps + " kbps · " + (perfil.canais == 2 ? "estéreo" : "mono");
            }
            // Also catches an encoder that reported success but left .parcial empty.
            if (!ok || parcial.length() == 0) {
                return Saida.recusa(original, "não foi possível converter");
            }

            // duracaoOuvida is still 0.0 on the M4A path, and the damage flag from the Ogg
            // inspection is passed on as well.
            ValidacaoAudio validacao = ValidacaoAudio.conferirComSentinela(original, parcial,
                    sonda, perfil, formato, duracaoOuvida,
                    diagnostico != null && diagnostico.evidenciaDePerda());
            if (!validacao.aprovado) {
                parcial.delete();
                return Saida.recusa(original, "a conversão saiu defeituosa: " + validacao.motivo);
            }
            // With evidence of loss, the validated output goes to a free name beside the
            // destination with " (recuperado)" appended, and the destination itself is never
            // written.
            if (diagnostico != null && diagnostico.evidenciaDePerda()) {
                // Origem danificada: grava o recuperado à parte e recusa a assinatura.
                File recuperado = comSufixo(destino, " (recuperado)");
                gravarAtomico(parcial, recuperado);
                // Uses the decoded duration when there is one; otherwise, on the M4A path, the
                // recovered file is probed again.
                double duracaoDoRecuperado = duracaoOuvida > 0.0
                        ? duracaoOuvida
                        : SondaAudio.de(recuperado).duracao;
                return Saida.recusaComRecuperacao(original,
                        "o áudio de origem está danificado — " + primeiraEvidencia(diagnostico)
                                + ". Recuperei " + duracaoLegivel(duracaoDoRecuperado)
                                + " e gravei em «" + recuperado.getName()
                                + "»; não é possível saber quanto de áudio havia depois desse ponto,"
                                + " então nada foi assinado — confira o arquivo recuperado e"
                                + " assine-o à parte se ele servir",
                        recuperado);
            }
            // Only a validated result reaches the final name, replacing whatever was there.
            gravarAtomico(parcial, destino);

            String relato = resumo(original.length(), destino.length()) + " · " + descricao;
            // Notes when the profile mixed a stereo source down to one channel to fit the limit.
            if (perfil.rebaixadoParaMono) relato += " · os dois canais foram somados para caber no limite";
            // As with the other formats, a result still over a positive limit is delivered as
            // changed, with a warning in the report.
            if (limite > 0 && destino.length() > limite) {
                relato += " · AINDA ACIMA do limite de " + TipoArquivo.tamanhoLegivel(limite);
            }
            return new Saida(destino, relato, true);
        } finally {
            // After a successful move .parcial no longer exists, so deleting it here does nothing;
            // on a refusal it removes the partial output.
            wav.delete();
            parcial.delete();
        }
    }

    /**
     * Confere se o arquivo convertido tem a extensão e o conteúdo do formato pedido.
     *
     * @return "" quando confere; a razão, quando não.
     */
    public static String conferirFormatoFinal(File arquivo, FormatoAudio pedido) {
        if (arquivo == null || !arquivo.isFile() || arquivo.length() == 0) {
            return "o arquivo convertido não existe ou está vazio";
        }
        String ext = TipoArquivo.extensaoDe(arquivo);
        if (!pedido.extensao.equals(ext)) {
            return "foi pedido " + pedido.rotulo + " e o arquivo saiu como ." + (ext.isEmpty() ? "(sem extensão)" : ext);
        }
        SniffConteiner blob = SniffConteiner.de(arquivo);
        if (pedido == FormatoAudio.MP3 && blob.familia != SniffConteiner.Familia.MP3) {
            return "foi pedido MP3, o arquivo se chama .mp3, mas o conteúdo é "
                    + RoteadorDecodificador.nomeFamilia(blob.familia)
                    + " — o programa não vai assinar um arquivo com o formato trocado";
        }
        if (pedido == FormatoAudio.M4A && blob.familia != SniffConteiner.Familia.ISOBMFF) {
            return "foi pedido M4A e o conteúdo é "
                    + RoteadorDecodificador.nomeFamilia(blob.familia);
        }
        if (pedido == FormatoAudio.WAV && blob.familia != SniffConteiner.Familia.RIFF_WAVE) {
            return "foi pedido WAV e o conteúdo é "
                    + RoteadorDecodificador.nomeFamilia(blob.familia);
        }
        return "";
    }

    /**
     * Tenta UM backend de decodificação planejado pelo roteador. Uma
     * {@link IOException} indica falha deste backend; {@code null}, que ele não
     * está disponível.
     */
    private static Decodificacao tentar(RoteadorDecodificador.Backend backend, File original,
                                        File destino, File wav, PerfilMp3 perfil,
                                        SondaAudio sonda) throws IOException, InterruptedException {
        switch (backend) {
            case FFMPEG_CANO:
                return decodificarPeloCano(original, destino, perfil, sonda.duracao);
            case FFMPEG_ARQUIVO:
                if (!ffmpegParaWav(original, wav, perfil.canais, perfil.taxa)) return null;
                return doWav(wav, destino, perfil, sonda);
            case APPLE_AFCONVERT:
                if (!appleParaWav(original, wav, perfil.canais, perfil.taxa)) return null;
                return doWav(wav, destino, perfil, sonda);
            case WINDOWS_MF:
                MidiaWindows.Resultado mf = MidiaWindows.decodificarAudio(original, wav, perfil.canais, perfil.taxa);
                // A Windows decoding failure becomes an IOException, so converterAudio records it
                // as this backend's failure and moves on to the next.
                if (!mf.sucesso()) throw new IOException(mf.motivo());
                if (!wavUtilizavel(wav)) return null;
                return doWav(wav, destino, perfil, sonda);
            default:
                return null;
        }
    }

    /** Codifica em MP3 um WAV intermediário, conferindo formato e duração antes. */
    private static Decodificacao doWav(File wav, File destino, PerfilMp3 perfil,
                                       SondaAudio sonda) throws IOException {
        LeitorWav info = LeitorWav.de(wav);
        if (!info.valido) {
            throw new IOException("o áudio intermediário não serve: " + info.motivo);
        }
        // The WAV must already have exactly the profile's sample rate and channel count, because
        // the encoder reads its PCM without resampling.
        if (info.taxa != perfil.taxa || info.canais != perfil.canais) {
            throw new IOException(String.format(Locale.ROOT,
                    "o decodificador entregou %d canal(is) a %d Hz quando o pedido"
                            + " era %d canal(is) a %d Hz",
                    info.canais, info.taxa, perfil.canais, perfil.taxa));
        }
        // Recusa saída bem mais curta que a duração da sonda (folga de 5% ou 2 s).
        if (sonda != null && sonda.valido && sonda.duracao > 0) {
            double folga = Math.max(2.0, sonda.duracao * 0.05);
            if (info.duracao() < sonda.duracao - folga) {
                throw new IOException(String.format(Locale.ROOT,
                        "o decodificador entregou %.1f s de um áudio de %.1f s — saída truncada",
                        info.duracao(), sonda.duracao));
            }
        }
        // The encoder receives the size of the data chunk, and the same byte count is stored in
        // Decodificacao, so conciliado compares against the WAV contents.
        try (InputStream pcm = info.abrirPcm(wav)) {
            CodificadorMp3.Resultado r = CodificadorMp3.converterDeCano(pcm, destino,
                    perfil, info.bytesDeDados, null);
            return new Decodificacao(r, info.bytesDeDados, 0, "");
        }
    }

    /** Nome legível do backend para o relato de falha. */
    static String nomeDe(RoteadorDecodificador.Backend backend) {
        switch (backend) {
            case FFMPEG_CANO:
                return "conversor embutido (direto)";
            case FFMPEG_ARQUIVO:
                return "conversor embutido (arquivo)";
            case APPLE_AFCONVERT:
                return "decodificador do macOS";
            case WINDOWS_MF:
                return "decodificador do Windows";
            default:
                return backend.name();
        }
    }

    /**
     * Returns false only when ffmpeg is missing; a failed run throws with the first useful output
     * line, and a finished run still has to pass wavUtilizavel.
     */
    private static boolean ffmpegParaWav(File origem, File destino, int canais, int taxa)
            throws IOException, InterruptedException {
        File ff = Ferramentas.ffmpeg();
        if (ff == null) return false;
        Ferramentas.Resultado r = Ferramentas.rodar(3600, ff.getAbsolutePath(),
                "-hide_banner", "-nostdin", "-loglevel", "error", "-y",
                "-i", origem.getAbsolutePath(), "-vn",
                "-ac", String.valueOf(canais), "-ar", String.valueOf(taxa),
                "-c:a", "pcm_s16le", destino.getAbsolutePath());
        if (!r.ok()) throw new IOException(primeiraLinhaUtil(r.saida));
        return wavUtilizavel(destino);
    }

    /**
     * Same contract as ffmpegParaWav, with afconvert asked for 16-bit little-endian integer
     * samples at the given rate and channel count.
     */
    private static boolean appleParaWav(File origem, File destino, int canais, int taxa)
            throws IOException, InterruptedException {
        File af = Ferramentas.afconvert();
        if (af == null) return false;
        Ferramentas.Resultado r = Ferramentas.rodar(3600, af.getAbsolutePath(),
                "-f", "WAVE", "-d", "LEI16@" + taxa, "-c", String.valueOf(canais),
                origem.getAbsolutePath(), destino.getAbsolutePath());
        if (!r.ok()) throw new IOException(primeiraLinhaUtil(r.saida));
        return wavUtilizavel(destino);
    }

    /**
     * O WAV intermediário existe, é válido e tem amostras? Falta de arquivo dá
     * false; WAV inválido ou vazio lança exceção com o motivo.
     */
    private static boolean wavUtilizavel(File wav) throws IOException {
        if (!wav.isFile() || wav.length() <= 44) return false;
        LeitorWav info = LeitorWav.de(wav);
        if (!info.valido) {
            throw new IOException("o áudio intermediário não serve: " + info.motivo);
        }
        if (info.quadros() <= 0) {
            throw new IOException("o áudio intermediário saiu sem amostras");
        }
        return true;
    }

    /** Primeira linha que EXPLICA — cabeçalho do conversor não ajuda ninguém. */
    static String primeiraLinhaUtil(String saida) {
        if (saida == null || saida.trim().isEmpty()) return "falhou sem explicar o motivo";
        String primeira = "";
        for (String linha : saida.split("\n")) {
            String l = linha.trim();
            if (l.isEmpty()) continue;
            // Ignora o cabeçalho de versão e configuração do ffmpeg; prefere a linha de erro.
            if (l.startsWith("ffmpeg version") || l.startsWith("built with")
                    || l.startsWith("configuration:") || l.startsWith("lib")) continue;
            if (l.contains("no decoder found") || l.contains("Invalid data")
                    || l.contains("Error") || l.contains("error")) return l;
            if (primeira.isEmpty()) primeira = l;
        }
        return primeira.isEmpty() ? "falhou sem explicar o motivo" : primeira;
    }

    /**
     * The codec name comes from a valid probe when it has one and otherwise from the container's
     * likely codec, and only the first collected failure is appended.
     */
    private static String semDecodificador(SniffConteiner conteiner, SondaAudio sonda,
                                           CapacidadesAudio capacidades, List<String> fracassos) {
        String codec = CapacidadesAudio.canonico(sonda != null && sonda.valido && !sonda.codec.isEmpty()
                ? sonda.codec : conteiner != null ? conteiner.codecProvavel : "");
        StringBuilder relato = new StringBuilder();
        if (codec.isEmpty() && (conteiner == null || !conteiner.pareceAudio())) {
            relato.append("não foi possível identificar o formato deste arquivo");
        } else {
            relato.append("o áudio é ");
            if (!codec.isEmpty()) {
                relato.append(codec.toUpperCase(Locale.ROOT));
                if (conteiner != null && conteiner.pareceAudio()) {
                    relato.append(" em ").append(RoteadorDecodificador.nomeFamilia(conteiner.familia));
                }
            } else {
                relato.append(RoteadorDecodificador.nomeFamilia(conteiner.familia));
            }
            relato.append(" e foi reconhecido, mas nenhum decodificador desta máquina conseguiu abri-lo");
        }
        if (!fracassos.isEmpty()) {
            relato.append(" — ").append(fracassos.get(0));
        }
        return relato.toString();
    }

    /** Um nome livre ao lado do arquivo, com o sufixo antes da extensão e numeração se preciso. */
    private static File comSufixo(File arquivo, String sufixo) {
        String nome = arquivo.getName();
        int ponto = nome.lastIndexOf('.');
        String base = ponto > 0 ? nome.substring(0, ponto) : nome;
        String extensao = ponto > 0 ? nome.substring(ponto) : "";
        File candidato = new File(arquivo.getParentFile(), base + sufixo + extensao);
        // The search stops at 999; past that, the last candidate is returned even if it exists,
        // and gravarAtomico would replace it.
        for (int n = 2; candidato.exists() && n < 1000; n++) {
            candidato = new File(arquivo.getParentFile(), base + sufixo + " " + n + extensao);
        }
        return candidato;
    }

    /**
     * Sniffs the file again and has no probe, so the codec can come only from the container.
     */
    private static String diagnosticoDeFalha(File origem) {
        return diagnosticoDeFalha(origem, SniffConteiner.de(origem), null, CapacidadesAudio.daMaquina());
    }

    /**
     * Order of diagnosis: an empty file first, then a container that looks like audio (unknown
     * decoder), then the older checks on tools and Ogg structure.
     */
    private static String diagnosticoDeFalha(File origem, SniffConteiner conteiner, SondaAudio sonda,
                                             CapacidadesAudio capacidades) {
        if (origem.length() == 0) {
            return "o arquivo está vazio (0 bytes) — a transferência não aconteceu";
        }
        if (conteiner != null && conteiner.pareceAudio()) {
            return semDecodificador(conteiner, sonda, capacidades, Collections.emptyList());
        }
        return diagnosticoAntigo(origem);
    }

    /**
     * Reports the missing tools before inspecting Ogg, so a machine without any converter is never
     * blamed on the file.
     */
    private static String diagnosticoAntigo(File origem) {
        if (origem.length() == 0) {
            return "o arquivo está vazio (0 bytes) — a transferência não aconteceu";
        }
        if (!Ferramentas.ffmpegFunciona() && Ferramentas.afconvert() == null) {
            return "o conversor de áudio não pôde ser executado neste Mac — o problema é do programa, não do seu arquivo; abra o LexSigner uma vez pelo menu com o botão direito → Abrir, ou reinstale, e tente de novo";
        }
        if (InspetorOgg.pareceOgg(origem)) {
            InspetorOgg diagnostico = InspetorOgg.inspecionar(origem);
            if (diagnostico.evidenciaDePerda()) {
                return "este áudio está danificado na origem: " + primeiraEvidencia(diagnostico);
            }
            // A missing end-of-stream mark alone is reported as an undecodable file without
            // damage.
            if (!diagnostico.eosPresente) {
                return "este áudio não pôde ser decodificado aqui; a estrutura do arquivo não mostra dano, apenas não traz a marca de fim de fluxo (o que é comum em áudio de aplicativo de mensagens e não indica perda)";
            }
            return "este áudio " + (diagnostico.codec.isEmpty() ? "" : "(" + diagnostico.codec + ") ")
                    + "não pôde ser decodificado; a estrutura do arquivo não mostra dano";
        }
        return "formato de áudio não reconhecido";
    }

    /**
     * Resultado de uma decodificação codificada em MP3: o que o codificador produziu
     * e quantos bytes PCM o decodificador entregou.
     */
    static final class Decodificacao {
        final CodificadorMp3.Resultado codificado;
        final long bytesDoDecodificador;
        final int saidaDoProcesso;
        final String diagnostico;

        Decodificacao(CodificadorMp3.Resultado codificado, long bytesDoDecodificador,
                      int saidaDoProcesso, String diagnostico) {
            this.codificado = codificado;
            this.bytesDoDecodificador = bytesDoDecodificador;
            this.saidaDoProcesso = saidaDoProcesso;
            this.diagnostico = diagnostico;
        }

        /** Quadros entregues pelo decodificador (PCM de 16 bits por canal). */
        long quadrosDoDecodificador(PerfilMp3 perfil) {
            // Bytes divided by two bytes per sample per channel: 1,764,000 bytes in stereo give
            // 441,000 frames.
            return bytesDoDecodificador / (2L * perfil.canais);
        }

        /** Duração que o decodificador entregou, em segundos. */
        double duracaoDecodificada(PerfilMp3 perfil) {
            // At 44,100 Hz those 441,000 frames are 10.0 s; a rate of 0 gives 0.0 instead of
            // dividing by zero.
            return perfil.taxa > 0
                    ? (double) quadrosDoDecodificador(perfil) / perfil.taxa : 0.0;
        }

        /**
         * O decodificador entregou o que o codificador consumiu, com tolerância de
         * um quadro. Sem contagem do decodificador, não há o que conferir.
         */
        boolean conciliado(PerfilMp3 perfil) {
            // A byte count of zero or less means nothing was counted, so the check passes.
            if (bytesDoDecodificador <= 0) return true;
            return Math.abs(quadrosDoDecodificador(perfil) - codificado.amostrasLidas) <= 1;
        }
    }

    /**
     * Frame count from LeitorWav, or 0 when the file is not a valid WAV.
     */
    private static long quadrosDoWav(File wav) {
        LeitorWav info = LeitorWav.de(wav);
        return info.valido ? info.quadros() : 0;
    }

    /** Quadros de um WAV contados pelo tamanho do bloco "data"; 0 quando não há. */
    private static long quadrosPeloBlocoData(File wav) {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(wav, "r");
            raf.readFully(new byte[12]);
            long pos = 12;
            // If "data" comes before "fmt ", these defaults of 1 channel and 16 bits are used for
            // the division.
            int n = 1; int bits = 16;
            while (pos + 8 <= raf.length()) {
                raf.seek(pos);
                byte[] cab = new byte[8]; raf.readFully(cab);
                String id = new String(cab, 0, 4, "US-ASCII");
                long tamanho = (cab[4] & 0xFFL) | ((cab[5] & 0xFFL) << 8)
                        | ((cab[6] & 0xFFL) << 16) | ((cab[7] & 0xFFL) << 24);
                if ("fmt ".equals(id)) {
                    byte[] fmt = new byte[16]; raf.readFully(fmt);
                    n = Math.max(1, (fmt[2] & 0xFF) | ((fmt[3] & 0xFF) << 8));
                    bits = Math.max(8, (fmt[14] & 0xFF) | ((fmt[15] & 0xFF) << 8));
                } else if ("data".equals(id)) {
                    // Math.max keeps the divisor above zero, so malformed header values cannot
                    // cause a division by zero.
                    return tamanho / Math.max(1, n * (bits / 8));
                }
                pos += 8 + tamanho + (tamanho & 1);
            }
            return 0;
        } catch (Exception indisponivel) {
            return 0;
        } finally {
            if (raf != null) try { raf.close(); } catch (IOException ignorada) { /* segue */ }
        }
    }

    /** Conta os bytes do stdout do decodificador ANTES de repassar ao codificador. */
    private static final class CanoContado extends FilterInputStream {
        long total;
        CanoContado(InputStream stdout) { super(stdout); }
        @Override public int read() throws IOException {
            int b = super.read();
            if (b >= 0) total++;
            return b;
        }
        @Override public int read(byte[] buffer, int off, int len) throws IOException {
            int lido = super.read(buffer, off, len);
            if (lido > 0) total += lido;
            return lido;
        }
    }

    /**
     * Decodifica com o ffmpeg para PCM na saída padrão e codifica direto em MP3,
     * contando os bytes que passaram pelo cano.
     */
    private static Decodificacao decodificarPeloCano(File origem, File destino, PerfilMp3 perfil,
                                                     double duracao)
            throws IOException, InterruptedException {
        File ffmpeg = Ferramentas.ffmpeg();
        if (ffmpeg == null) return null;
        ProcessBuilder pb = new ProcessBuilder(ffmpeg.getAbsolutePath(), "-hide_banner",
                "-nostdin", "-loglevel", "error", "-i", origem.getAbsolutePath(),
                // Só a primeira faixa de áudio.
                "-vn", "-map", "0:a:0",
                "-ac", String.valueOf(perfil.canais),
                "-ar", String.valueOf(perfil.taxa),
                "-f", "s16le", "-c:a", "pcm_s16le", "-");
        // Keeps stderr separate so error text can never mix into the PCM stream on stdout.
        pb.redirectErrorStream(false);
        Process processo = pb.start();
        Ferramentas.vigiar(processo);

        // Drena o stderr em paralelo para o processo não travar; guarda até 16 KB.
        final StringBuilder erro = new StringBuilder();
        // Without draining, a full stderr pipe could block ffmpeg while the encoder waits on
        // stdout. The text stops growing once 16,384 chars are reached, although the last chunk
        // appended may pass that.
        Thread drenagem = new Thread(new Runnable() {
            @Override public void run() {
                byte[] buf = new byte[8192];
                try {
                    InputStream err = processo.getErrorStream();
                    int n;
                    while ((n = err.read(buf)) > 0) {
                        if (erro.length() < 16_384) {
                            erro.append(new String(buf, 0, n, StandardCharsets.UTF_8));
                        }
                    }
                } catch (IOException encerrou) { /* processo encerrado */ }
            }
        }, "lexsigner-cano-erro");
        // A daemon thread does not keep the JVM alive if the process never closes stderr.
        drenagem.setDaemon(true);
        drenagem.start();

        // Bytes PCM esperados pela duração da sonda; 0 quando ela é desconhecida.
        long esperadoPelaSonda = duracao > 0
                ? (long) (duracao * perfil.taxa) * 2L * perfil.canais : 0;
        // Example of the expected size: 60 s at 44,100 Hz in stereo gives 2,646,000 frames × 4 =
        // 10,584,000 bytes; an unknown duration passes 0.
        CanoContado cano = new CanoContado(processo.getInputStream());
        CodificadorMp3.Resultado resultado;
        try {
            resultado = CodificadorMp3.converterDeCano(cano, destino, perfil, esperadoPelaSonda, null);
        } catch (IOException recusa) {
            // An encoder refusal kills the process so it does not keep writing into a pipe nobody
            // reads.
            processo.destroyForcibly();
            throw recusa;
        }

        // Waits twice the audio duration, at least 600 s and at most one day: one hour of audio
        // allows 7,200 s. The wait starts only after the encoder has drained stdout.
        boolean terminou = processo.waitFor(Math.min(
                Math.max(600L, (long) (duracao * 2)),
                86400L),
                TimeUnit.SECONDS);
        if (!terminou) {
            processo.destroyForcibly();
            throw new IOException("o decodificador ficou preso e foi encerrado");
        }
        // Gives the drain thread up to 5 s to collect the last stderr text before the first line
        // is taken from it.
        drenagem.join(5_000);
        int saidaDoProcesso = processo.exitValue();
        String diagnostico = erro.length() > 0 ? primeiraLinha(erro.toString()) : "";
        // A non-zero exit with some PCM delivered is not thrown here; the exit code is kept and
        // the caller's checks judge the output.
        if (saidaDoProcesso != 0 && cano.total == 0) {
            throw new IOException("o decodificador terminou com erro"
                    + (diagnostico.isEmpty() ? "" : ": " + diagnostico));
        }
        return new Decodificacao(resultado, cano.total, saidaDoProcesso, diagnostico);
    }

    /** Primeira linha do texto, aparada e limitada a 160 caracteres. */
    private static String primeiraLinha(String texto) {
        int fim = texto.indexOf('\n');
        String linha = (fim < 0 ? texto : texto.substring(0, fim)).trim();
        return linha.length() > 160 ? linha.substring(0, 160) : linha;
    }

    /**
     * A máquina sabe decodificar este codec? Sem lista de decodificadores ou sem
     * codec conhecido, presume que sim.
     */
    private static boolean sabeDecodificar(SondaAudio sonda) {
        Set<String> decodificadores = Ferramentas.decodificadores();
        if (decodificadores.isEmpty() || sonda.codec == null
                || sonda.codec.isEmpty()) return true;
        if (decodificadores.contains(sonda.codec)) return true;
        if ("mp3".equals(sonda.codec) && decodificadores.contains("mp3float")) return true;
        if ("opus".equals(sonda.codec) && decodificadores.contains("libopus")) return true;
        if ("vorbis".equals(sonda.codec) && decodificadores.contains("libvorbis")) return true;
        return false;
    }

    /** A primeira evidência que não seja só a falta de marca de fim (EOS). */
    private static String primeiraEvidencia(InspetorOgg inspetor) {
        for (String evidencia : inspetor.evidencias()) {
            if (!evidencia.contains("EOS")) return evidencia;
        }
        return inspetor.evidencias().isEmpty() ? "estrutura inesperada" : inspetor.evidencias().get(0);
    }

    /**
     * Examples: 75 gives "75 segundos", 600 gives "10 minutos", and 7,200 gives "2,0 horas", with
     * a decimal comma.
     */
    private static String duracaoLegivel(double duracao) {
        if (duracao < 90) return Math.round(duracao) + " segundos";
        if (duracao < 5400) return Math.round(duracao / 60.0) + " minutos";
        return String.format(Locale.ROOT, "%.1f horas", duracao / 3600).replace('.', ',');
    }

    /**
     * A file over a positive limit never qualifies; codec prefixes let variants such as pcm_s16le
     * count as pcm.
     */
    private static boolean jaServe(SondaAudio a, SniffConteiner.Familia familia, FormatoAudio formato,
                                   File arquivo, long limite) {
        if (limite > 0 && arquivo.length() > limite) return false;
        switch (formato) {
            case M4A:
                return familia == SniffConteiner.Familia.ISOBMFF
                        && (a.codec.startsWith("aac") || a.codec.startsWith("alac"));
            case MP3:
                return a.ehMp3();
            case WAV:
                return familia == SniffConteiner.Familia.RIFF_WAVE && a.codec.startsWith("pcm");
            default:
                return false;
        }
    }

    /** Converte para WAV PCM de 16 bits, sem compressão. */
    private static Saida paraWavSemPerda(File original, File destino, SondaAudio sonda,
                                         long limite) throws IOException, InterruptedException {
        File parcial = new File(destino.getParentFile(), destino.getName() + ".parcial");
        try {
            if (!decodificarParaWav(original, parcial, sonda.canais,
                    PerfilMp3.taxaMpegPara(sonda.taxa))) {
                return Saida.recusa(original, diagnosticoDeFalha(original));
            }
            if (!arquivoLegivel(parcial)) {
                return Saida.recusa(original, "a conversão terminou com um arquivo ilegível");
            }
            gravarAtomico(parcial, destino);
            String relato = resumo(original.length(), destino.length()) + " · sem compressão";
            // A WAV over the limit is still delivered as changed, with advice to pick a compressed
            // format.
            if (limite > 0 && destino.length() > limite) {
                relato += " · ACIMA do limite de "
                        + TipoArquivo.tamanhoLegivel(limite)
                        + " — o WAV não comprime; escolha MP3 ou M4A para caber";
            }
            return new Saida(destino, relato, true);
        } finally {
            parcial.delete();
        }
    }

    /**
     * Prefers an atomic replace so the final name never holds a half-written file; only a file
     * system without atomic moves falls back to a plain replacing move.
     */
    private static void gravarAtomico(File origem, File destino) throws IOException {
        try {
            Files.move(origem.toPath(), destino.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException semAtomico) {
            Files.move(origem.toPath(), destino.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Returns true for the first tool whose run succeeds with a non-empty file; tool failures are
     * not thrown here, they just lead to the next tool or to false.
     */
    private static boolean decodificarParaWav(File origem, File destino, int canais, int taxa)
            throws IOException, InterruptedException {
        File ff = Ferramentas.ffmpeg();
        if (ff != null) {
            Ferramentas.Resultado r = Ferramentas.rodar(3600, ff.getAbsolutePath(),
                    "-hide_banner", "-nostdin", "-loglevel", "error", "-y",
                    "-i", origem.getAbsolutePath(), "-vn",
                    "-ac", String.valueOf(canais), "-ar", String.valueOf(taxa),
                    "-c:a", "pcm_s16le", "-f", "wav", destino.getAbsolutePath());
            if (r.ok() && destino.length() > 0) return true;
        }
        File af = Ferramentas.afconvert();
        if (af != null) {
            Ferramentas.Resultado r = Ferramentas.rodar(3600, af.getAbsolutePath(),
                    "-f", "WAVE", "-d", "LEI16@" + taxa, "-c", String.valueOf(canais),
                    origem.getAbsolutePath(), destino.getAbsolutePath());
            if (r.ok() && destino.length() > 0) return true;
        }
        return false;
    }

    /**
     * O codificador AAC (M4A) existe neste computador? Responde sem esperar por sondagem: no
     * Windows, pela sondagem já guardada do conversor auxiliar; nos demais, pelo afconvert.
     */
    public static boolean m4aDisponivelSemEsperar() {
        return Plataforma.atual().ehWindows()
                ? MidiaWindows.codificaM4aSemEsperar()
                : Ferramentas.afconvert() != null;
    }

    /**
     * On Windows the whole job is handed to MidiaWindows; elsewhere afconvert writes m4af/AAC at
     * kbps × 1000 bits per second, so 64 becomes 64000.
     */
    private static boolean codificarM4a(File wav, File destino, int kbps)
            throws IOException, InterruptedException {
        // No Windows, o codificador AAC do próprio sistema, pelo conversor auxiliar.
        if (Plataforma.atual().ehWindows()) return MidiaWindows.codificarAac(wav, destino, kbps).sucesso();
        File af = Ferramentas.afconvert();
        if (af == null) return false;
        Ferramentas.Resultado r = Ferramentas.rodar(600, af.getAbsolutePath(),
                "-f", "m4af", "-d", "aac", "-b", String.valueOf(kbps * 1000),
                "-q", "127", "-s", "3", wav.getAbsolutePath(), destino.getAbsolutePath());
        return r.ok();
    }

    // ------------------------------------------------------------------- VÍDEO

    /**
     * Reduz o vídeo para caber no limite, tentando as predefinições do próprio
     * macOS da maior para a menor até caber. Entrega o MENOR arquivo obtido;
     * sem avconvert ou sem redução, recorre ao ffmpeg.
     */
    public static Saida comprimirVideo(File original, File destino, long limite,
                                       Progresso progresso) throws IOException, InterruptedException {
        if (original.length() <= limite) {
            return Saida.intacto(original, "já cabe no limite");
        }
        File avconvert = Ferramentas.avconvert();
        if (avconvert == null) {
            return comprimirVideoComFfmpeg(original, destino, limite, progresso,
                    "avconvert não disponível neste macOS");
        }
        String[] predefinicoes = {
            "PresetAppleM4V1080pHD", "PresetAppleM4V720pHD",
            "PresetAppleM4V480pSD", "PresetAppleM4VCellular"
        };
        File melhor = null;
        long menorTamanho = Long.MAX_VALUE;

        for (int i = 0; i < predefinicoes.length; i++) {
            if (progresso != null) {
                progresso.em(i / (double) predefinicoes.length, predefinicoes[i].replace("PresetAppleM4V", ""));
            }
            File teste = File.createTempFile("avs-video", ".mp4");
            // The empty temp file is removed first so avconvert creates the output itself.
            teste.delete();
            Ferramentas.Resultado r = Ferramentas.rodar(3600, avconvert.getAbsolutePath(),
                    "--source", original.getAbsolutePath(), "--output", teste.getAbsolutePath(),
                    "--preset", predefinicoes[i], "--replace", "--quiet");
            if (!r.ok() || teste.length() == 0) { teste.delete(); continue; }

            if (teste.length() < menorTamanho) {
                if (melhor != null) melhor.delete();
                melhor = teste;
                menorTamanho = teste.length();
            } else {
                teste.delete();
            }
            // Stops as soon as the smallest result fits; otherwise all four presets are tried and
            // the smallest kept.
            if (menorTamanho <= limite) break;
        }

        // Falls back to ffmpeg both when no preset produced output and when nothing came out
        // smaller than the original, passing the reason along.
        if (melhor == null || menorTamanho >= original.length()) {
            if (melhor != null) melhor.delete();
            return comprimirVideoComFfmpeg(original, destino, limite, progresso,
                    "não foi possível reduzir mais");
        }
        copiar(melhor, destino);
        melhor.delete();
        // An output that ffmpeg cannot read through is deleted and the original kept, with mudou
        // false.
        if (!arquivoLegivel(destino)) {
            destino.delete();
            return Saida.intacto(original,
                    "a conversão terminou com um vídeo ilegível");
        }
        String relato = resumo(original.length(), menorTamanho);
        if (limite > 0 && menorTamanho > limite) {
            relato += " · AINDA ACIMA do limite de " + TipoArquivo.tamanhoLegivel(limite);
        }
        return new Saida(destino, relato, true);
    }

    /** Recodifica com o ffmpeg em taxas decrescentes calculadas pela duração. */
    private static Saida comprimirVideoComFfmpeg(File original, File destino, long limite,
                                                 Progresso progresso, String causa)
            throws IOException, InterruptedException {
        Ferramentas.CodificadorVideo cv = Ferramentas.codificadorVideo();
        if (cv == null) return Saida.intacto(original, causa);
        double d = duracaoSegundos(original, cv.ffmpeg);
        // Without a usable duration (0.5 s or less, including an unreadable one) no bitrate can be
        // computed, so the original is kept.
        if (d <= 0.5) return Saida.intacto(original, causa);

        // When the audio is copied rather than re-encoded, no share is reserved for it and the
        // whole budget goes to video.
        int somKbps = cv.temAac ? 96 : 0;
        double[] fracoes = {0.92, 0.70, 0.45};
        File melhor = null;
        long menorTamanho = Long.MAX_VALUE;
        for (int i = 0; i < fracoes.length; i++) {
            if (progresso != null) progresso.em(i / (double) fracoes.length, "recodificando");
            double alvoTotal = Math.floor(limite * 8.0 / d / 1000 * fracoes[i]);
            int videoKbps = (int) alvoTotal - somKbps;
            // Very short limits or long files never push video below 120 kbps, even if the result
            // cannot fit.
            if (videoKbps < 120) videoKbps = 120;

            File teste = File.createTempFile("avs-video-ff", ".mp4");
            teste.deleteOnExit();
            List<String> cmd = new ArrayList<>();
            cmd.add(cv.ffmpeg.getAbsolutePath());
            cmd.add("-hide_banner"); cmd.add("-nostdin"); cmd.add("-loglevel"); cmd.add("error");
            cmd.add("-y"); cmd.add("-i"); cmd.add(original.getAbsolutePath());
            cmd.add("-c:v"); cmd.add(cv.codec);
            cmd.add("-b:v"); cmd.add(videoKbps + "k");
            if (cv.bom()) { cmd.add("-preset"); cmd.add("medium"); }
            // Caps the width at 1280 px and keeps the aspect ratio with an even height; yuv420p
            // and +faststart widen playback support.
            cmd.add("-vf"); cmd.add("scale='min(1280,iw)':-2");
            cmd.add("-pix_fmt"); cmd.add("yuv420p");
            if (cv.temAac) {
                cmd.add("-c:a"); cmd.add("aac"); cmd.add("-b:a"); cmd.add(somKbps + "k");
            } else {
                // Sem codificador AAC: copia o áudio como está.
                cmd.add("-c:a"); cmd.add("copy");
            }
            cmd.add("-movflags"); cmd.add("+faststart");
            cmd.add(teste.getAbsolutePath());

            Ferramentas.Resultado r = Ferramentas.rodar(3600, cmd.toArray(new String[0]));
            if (!r.ok() || teste.length() == 0) { teste.delete(); continue; }
            if (teste.length() < menorTamanho) {
                if (melhor != null) melhor.delete();
                melhor = teste;
                menorTamanho = teste.length();
            } else {
                teste.delete();
            }
            if (menorTamanho <= limite) break;
        }
        // As with the presets, a result that is not smaller than the original is discarded.
        if (melhor == null || menorTamanho >= original.length()) {
            if (melhor != null) melhor.delete();
            return Saida.intacto(original, causa);
        }
        copiar(melhor, destino);
        melhor.delete();
        if (!arquivoLegivel(destino)) {
            destino.delete();
            return Saida.intacto(original, "a conversão terminou com um vídeo ilegível");
        }
        String relato = resumo(original.length(), destino.length());
        if (limite > 0 && destino.length() > limite) {
            relato += " · AINDA ACIMA do limite de " + TipoArquivo.tamanhoLegivel(limite);
        }
        // Tells the user when cv.bom() was false for the video encoder.
        if (!cv.bom()) relato += " · MPEG-4 (sem H.264 nesta máquina)";
        return new Saida(destino, relato, true);
    }

    // --------------------------------------------------------------- SONDAGENS

    /** O PDF já tem assinatura digital? */
    public static boolean pdfTemAssinatura(File arquivo) {
        PDDocument doc = null;
        try {
            doc = PDDocument.load(arquivo);
            List<?> assinaturas = doc.getSignatureDictionaries();
            return assinaturas != null && !assinaturas.isEmpty();
        } catch (Exception e) {
            return false;
        } finally {
            if (doc != null) try {
                doc.close();
            } catch (Exception ignorada) { /* segue */ }
        }
    }

    /**
     * "Legível" pela leitura inteira com o ffmpeg. Sem ffmpeg, ou se ele não puder
     * ser executado, presume que sim.
     */
    public static boolean arquivoLegivel(File arquivo) {
        if (arquivo == null || !arquivo.isFile() || arquivo.length() == 0) return false;
        File ff = Ferramentas.ffmpeg();
        if (ff == null) return true;
        try {
            Ferramentas.Resultado r = Ferramentas.rodar(120, ff.getAbsolutePath(), "-v", "error",
                    "-nostdin", "-i", arquivo.getAbsolutePath(), "-f", "null", "-");
            return r.ok();
        } catch (Exception indisponivel) {
            return true;
        }
    }

    /**
     * O PDF abre? Com {@code paginasEsperadas} positivo, confere também a contagem
     * de páginas.
     */
    public static boolean pdfLegivel(File arquivo, int paginasEsperadas) {
        if (arquivo == null || !arquivo.isFile() || arquivo.length() == 0) return false;
        PDDocument doc = null;
        try {
            doc = PDDocument.load(arquivo);
            return paginasEsperadas <= 0 || doc.getNumberOfPages() == paginasEsperadas;
        } catch (Exception e) {
            return false;
        } finally {
            if (doc != null) try {
                doc.close();
            } catch (Exception ignorada) { /* segue */ }
        }
    }

    /**
     * Example: "Duration: 00:01:23.45" gives 0 × 3600 + 1 × 60 + 23.45 = 83.45 s.
     */
    private static final Pattern DURACAO = Pattern.compile(
            "Duration:\\s*(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

    /**
     * Uses the ffmpeg located by Ferramentas.
     */
    public static double duracaoSegundos(File arquivo) {
        return duracaoSegundos(arquivo, Ferramentas.ffmpeg());
    }

    /**
     * Duração em segundos lida da linha "Duration:" do ffmpeg; 0 quando não há
     * ffmpeg ou a linha não aparece.
     */
    public static double duracaoSegundos(File arquivo, File ffmpeg) {
        if (ffmpeg == null) return 0.0;
        try {
            Ferramentas.Resultado r = Ferramentas.rodar(60, ffmpeg.getAbsolutePath(),
                    "-hide_banner", "-nostdin", "-i", arquivo.getAbsolutePath());
            Matcher m = DURACAO.matcher(r.saida);
            if (!m.find()) return 0.0;
            return Integer.parseInt(m.group(1)) * 3600.0
                    + Integer.parseInt(m.group(2)) * 60.0
                    + Double.parseDouble(m.group(3));
        } catch (Exception e) {
            return 0.0;
        }
    }

    // ----------------------------------------------------------------- utilidade

    private static void copiar(File de, File para) throws IOException {
        Files.copy(de.toPath(), para.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Formats as "before → after" using TipoArquivo's readable sizes.
     */
    private static String resumo(long antes, long depois) {
        return TipoArquivo.tamanhoLegivel(antes) + " → " + TipoArquivo.tamanhoLegivel(depois);
    }

    /** Recebe o andamento de uma conversão. */
    public interface Progresso {
        void em(double fracao, String rotulo);
    }
}
