/*
 * The converter step of the signing batch, through the main window's own "Assinar": a file over
 * the target of the limit and level is reduced next to its origin as "name (reduzido).ext", the
 * row carries the reduced file and that file is what gets signed; a conversion the converter
 * refuses leaves the row in ERRO with the converter's report.
 */
package com.galleto.assinador;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.bouncycastle.cms.CMSSignedData;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConversaoNaRemessaTest {

    /**
     * 1 MiB, 1,048,576 bytes, is the size limit that every test hands to the window.
     */
    private static final long LIMITE = 1L << 20;

    @TempDir
    Path pasta;

    /** Ruído colorido: nem o Flate nem o JPEG o encolhem muito. */
    private static BufferedImage ruido(int largura, int altura) {
        // The fixed seed gives the same noise on every run, so the file sizes and the checks
        // against the limit do not vary.
        Random r = new Random(7);
        BufferedImage img = new BufferedImage(largura, altura, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < altura; y++) {
            // Each pixel gets an independent random 24-bit RGB value.
            for (int x = 0; x < largura; x++) img.setRGB(x, y, r.nextInt(1 << 24));
        }
        return img;
    }

    /** A janela com o A1, a fila, o destino e o tamanho máximo dados; devolve o destino. */
    private File preparar(JanelaDeTeste t, Compactacao nivel, File... arquivos) throws Exception {
        File destino = pasta.resolve("destino").toFile();
        TelasDeTeste.naTela(() -> {
            // The A1 must load without an error result, since usarA1 has to return null.
            assertNull(t.janela.usarA1(JanelaDeTeste.a1(pasta.toFile(), "FULANO DE TAL"),
                    "123456".toCharArray()));
            String[] caminhos = new String[arquivos.length];
            for (int i = 0; i < arquivos.length; i++) caminhos[i] = arquivos[i].getPath();
            t.janela.abrirArquivos(caminhos);
            // These window fields are set directly after the files are queued. A test may change
            // one further before signing, as the AIFF test does with formato.
            t.janela.pastaDestino = destino;
            t.janela.limite = LIMITE;
            t.janela.nivel = nivel;
            t.janela.formato = Conversor.FormatoAudio.MP3;
            return null;
        });
        return destino;
    }

    /** A linha assinou a versão reduzida, que cabe no alvo; o .p7s anexado no destino a contém. */
    private File conferirReduzido(JanelaDeTeste t, int linha, String nome, long alvo, File destino)
            throws Exception {
        // Row indexes follow the order in which the files were passed to preparar.
        LinhaArquivo l = t.janela.fila.get(linha);
        assertEquals(LinhaArquivo.Status.ASSINADO, l.getStatus(), detalhe(l));
        // The reduced file is expected in the temp folder next to its source, not in the
        // destination folder.
        File reduzido = new File(pasta.toFile(), nome);
        assertEquals(reduzido, l.getArquivo());
        // The reduced file must be non-empty and no larger than the target.
        assertTrue(reduzido.length() > 0 && reduzido.length() <= alvo,
                nome + ": " + reduzido.length() + " bytes para um alvo de " + alvo);
        // The signature sits in the destination folder under the reduced file's name plus ".p7s".
        // Its attached content must be byte for byte the reduced file.
        CMSSignedData p7s = new CMSSignedData(Files.readAllBytes(new File(destino, nome + ".p7s").toPath()));
        assertArrayEquals(Files.readAllBytes(reduzido.toPath()), (byte[]) p7s.getSignedContent().getContent());
        return reduzido;
    }

    /**
     * Reads the row's private detalhe through reflection, so that failures show the row's report.
     */
    private static String detalhe(LinhaArquivo l) throws Exception {
        Field f = LinhaArquivo.class.getDeclaredField("detalhe");
        f.setAccessible(true);
        return (String) f.get(l);
    }

    @Test
    void pdfEImagemAcimaDoAlvoSaemReduzidosEmPdfEAssinados() throws Exception {
        File pdf = new File(pasta.toFile(), "peticao.pdf");
        try (PDDocument doc = new PDDocument()) {
            // The second, smaller page is turned, as a scanned landscape page is.
            for (int giro : new int[] { 0, 90 }) {
                PDPage pagina = new PDPage(PDRectangle.A4);
                pagina.setRotation(giro);
                doc.addPage(pagina);
                // The upright first page holds 800×800 noise and the turned second page 400×400.
                // Both are drawn into a 500×500 box at (50, 200).
                int lado = giro == 0 ? 800 : 400;
                try (PDPageContentStream cs = new PDPageContentStream(doc, pagina)) {
                    cs.drawImage(LosslessFactory.createFromImage(doc, ruido(lado, lado)), 50, 200, 500, 500);
                }
            }
            doc.save(pdf);
        }
        File foto = new File(pasta.toFile(), "foto.png");
        ImageIO.write(ruido(1000, 750), "png", foto);
        // At ALTA each target is 30% of the file's size, well under the limit.
        long alvoPdf = Compactacao.ALTA.alvo(pdf.length(), LIMITE);
        long alvoFoto = Compactacao.ALTA.alvo(foto.length(), LIMITE);
        // The PDF must exceed the limit while both targets fall below it. So the reduction is
        // chosen by level and does not come from the limit alone.
        assertTrue(pdf.length() > LIMITE && alvoPdf < LIMITE && alvoFoto < LIMITE);

        try (ContasDeTeste contas = new ContasDeTeste(pasta.resolve("casa"), "ana@teste.example:senha1234");
             JanelaDeTeste t = new JanelaDeTeste(contas.entrar("ana@teste.example", "senha1234"), null)) {
            File destino = preparar(t, Compactacao.ALTA, pdf, foto);
            t.assinar();
            try (PDDocument doc = PDDocument.load(conferirReduzido(t, 0, "peticao (reduzido).pdf", alvoPdf, destino))) {
                PDRectangle deitada = doc.getPage(1).getMediaBox();
                // The reduced PDF's second page must have a media box with A4's sides swapped,
                // within half a point, so the page's turn carries through to the reduced file.
                assertEquals(PDRectangle.A4.getHeight(), deitada.getWidth(), 0.5f);
                assertEquals(PDRectangle.A4.getWidth(), deitada.getHeight(), 0.5f);
            }
            // The PNG comes out as a one-page PDF named "foto (reduzido).pdf".
            File pdfDaFoto = conferirReduzido(t, 1, "foto (reduzido).pdf", alvoFoto, destino);
            try (PDDocument doc = PDDocument.load(pdfDaFoto)) {
                assertEquals(1, doc.getNumberOfPages());
            }
        }
    }

    @Test
    void wavEstereoNaMaximaSaiMonoNoTetoDoNivel() throws Exception {
        FfmpegDeTeste.preparar();
        File wav = new File(pasta.toFile(), "audiencia.wav");
        // Two channels, 220 Hz and 330 Hz, separated by "|", at 44.1 kHz for 5 s in 16-bit PCM.
        // That gives 5 × 44100 × 2 × 2 = 882,000 data bytes, under the limit.
        FfmpegDeTeste.gerar("-f", "lavfi", "-i", "aevalsrc=0.4*sin(2*PI*220*t)|0.3*sin(2*PI*330*t):s=44100:d=5",
                "-c:a", "pcm_s16le", wav.getPath());
        assertTrue(wav.length() < LIMITE);

        try (ContasDeTeste contas = new ContasDeTeste(pasta.resolve("casa"), "ana@teste.example:senha1234");
             JanelaDeTeste t = new JanelaDeTeste(contas.entrar("ana@teste.example", "senha1234"), null)) {
            File destino = preparar(t, Compactacao.MAXIMA, wav);
            t.assinar();
            File mp3 = conferirReduzido(t, 0, "audiencia (reduzido).mp3",
                    Compactacao.MAXIMA.alvo(wav.length(), LIMITE), destino);
            SondaAudio saida = SondaAudio.de(mp3);
            // Even a file under the limit is reduced at MAXIMA: the stereo source must come out
            // mono, at or below the level's ceiling for one channel.
            assertEquals(1, saida.canais);
            assertTrue(saida.kbps <= Compactacao.MAXIMA.tetoKbps(1), saida.kbps + " kbps");
        }
    }

    @Test
    void aiffEmWavSaiComoWav() throws Exception {
        FfmpegDeTeste.preparar();
        File aiff = new File(pasta.toFile(), "oitiva.aiff");
        // Three seconds of mono 16-bit big-endian PCM in an AIFF container.
        FfmpegDeTeste.gerar("-f", "lavfi", "-i", "aevalsrc=0.4*sin(2*PI*220*t):s=44100:d=3",
                "-c:a", "pcm_s16be", aiff.getPath());

        try (ContasDeTeste contas = new ContasDeTeste(pasta.resolve("casa"), "ana@teste.example:senha1234");
             JanelaDeTeste t = new JanelaDeTeste(contas.entrar("ana@teste.example", "senha1234"), null)) {
            File destino = preparar(t, Compactacao.MAXIMA, aiff);
            // Overrides the MP3 that preparar set, so this row is converted to WAV.
            t.janela.formato = Conversor.FormatoAudio.WAV;
            t.assinar();
            LinhaArquivo l = t.janela.fila.get(0);
            assertEquals(LinhaArquivo.Status.ASSINADO, l.getStatus(), detalhe(l));
            File wav = new File(pasta.toFile(), "oitiva (reduzido).wav");
            assertEquals(wav, l.getArquivo());
            // The output is checked by sniffing its container, not by its extension: it must be
            // RIFF WAVE.
            assertEquals(SniffConteiner.Familia.RIFF_WAVE, SniffConteiner.de(wav).familia);
            assertTrue(new File(destino, "oitiva (reduzido).wav.p7s").isFile());
        }
    }

    @Test
    void wavViraMp3ValidoVideoEncolheEAudioQueNaoCabeFicaEmErro() throws Exception {
        FfmpegDeTeste.preparar();
        File wav = new File(pasta.toFile(), "fala.wav");
        // The left tone wobbles in pitch, and the right tone is 330 Hz. Over 10 s at 44.1 kHz in
        // stereo 16-bit, that is 1,764,000 data bytes, over the limit.
        FfmpegDeTeste.gerar("-f", "lavfi", "-i",
                "aevalsrc=0.4*sin(2*PI*(220+80*sin(2*PI*t))*t)|0.3*sin(2*PI*330*t):s=44100:d=10",
                "-c:a", "pcm_s16le", wav.getPath());
        // 200 s at 8 kHz: over the limit, and the limit leaves ~40 kbps, under the voice floor.
        File longo = new File(pasta.toFile(), "depoimento.wav");
        // At 8 kHz, 200 s of unsigned 8-bit mono is 1,600,000 data bytes. Fitting it into 1 MiB
        // leaves 8,388,608 bits ÷ 200 s ≈ 41.9 kbps.
        FfmpegDeTeste.gerar("-f", "lavfi", "-i", "aevalsrc=0.4*sin(2*PI*300*t):s=8000:d=200",
                "-c:a", "pcm_u8", longo.getPath());
        File video = new File(pasta.toFile(), "clipe.mp4");
        // Gray video with per-frame noise, encoded with x264 at fixed qp 26, so that it stays
        // large.
        FfmpegDeTeste.gerar("-f", "lavfi", "-i", "color=c=gray:s=320x240:r=25:d=3",
                "-vf", "noise=alls=40:allf=t", "-c:v", "libx264", "-qp", "26", "-pix_fmt", "yuv420p",
                video.getPath());
        assertTrue(wav.length() > LIMITE && longo.length() > LIMITE && video.length() > LIMITE);

        try (ContasDeTeste contas = new ContasDeTeste(pasta.resolve("casa"), "ana@teste.example:senha1234");
             JanelaDeTeste t = new JanelaDeTeste(contas.entrar("ana@teste.example", "senha1234"), null)) {
            File destino = preparar(t, Compactacao.MINIMA, wav, longo, video);
            t.assinar();

            long alvo = Compactacao.MINIMA.alvo(wav.length(), LIMITE);
            File mp3 = conferirReduzido(t, 0, "fala (reduzido).mp3", alvo, destino);
            SondaAudio origem = SondaAudio.de(wav);
            // Probes the source and recomputes the MP3 profile for the target. The converter's
            // output is then validated against that profile, and its sample rate and channel count
            // must match it.
            PerfilMp3 perfil = PerfilMp3.escolher(origem, alvo);
            ValidacaoAudio v = ValidacaoAudio.conferirComSentinela(wav, mp3, origem, perfil,
                    Conversor.FormatoAudio.MP3, 0, false);
            assertTrue(v.aprovado, v.motivo);
            assertEquals(perfil.taxa, v.saida.taxa);
            assertEquals(perfil.canais, v.saida.canais);

            LinhaArquivo recusada = t.janela.fila.get(1);
            assertEquals(LinhaArquivo.Status.ERRO, recusada.getStatus());
            assertTrue(detalhe(recusada).contains("sem destruir a voz"), detalhe(recusada));
            // A refused conversion leaves the row on its original file. Neither a reduced file nor
            // a signature is produced.
            assertEquals(longo, recusada.getArquivo());
            assertFalse(new File(pasta.toFile(), "depoimento (reduzido).mp3").exists());
            assertFalse(new File(destino, "depoimento.wav.p7s").exists());

            // The video is reduced within its MINIMA target as an MP4, then signed.
            conferirReduzido(t, 2, "clipe (reduzido).mp4", Compactacao.MINIMA.alvo(video.length(), LIMITE), destino);
        }
    }
}
