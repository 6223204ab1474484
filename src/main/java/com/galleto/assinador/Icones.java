/*
 * Loads the program's window icons and a shield image from classpath resources and scales them
 * into square images. doPrograma builds the icon list once, preferring per-size PNGs on Windows
 * and otherwise scaling one mark image to every size. escudo scales the shield on demand and
 * remembers each size. Both entry points are synchronized on the class, which guards cache,
 * ESCUDOS and escudoBase. Scaling halves the image step by step before the final resize.
 */
package com.galleto.assinador;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/** Ícones do programa e o escudo, em vários tamanhos, carregados dos recursos do jar. */
final class Icones {

    /** Tamanhos oferecidos como ícone do programa. */
    private static final int[] TAMANHOS = {16, 20, 24, 32, 40, 48, 64, 128, 256};

    /**
     * Set once by doPrograma and returned unchanged afterwards, even when it is empty because no
     * image loaded.
     */
    private static List<Image> cache;

    private Icones() {}

    /**
     * Ícones do programa: no Windows, os PNGs de {@code /icone-programa}; na falta deles ou fora do Windows,
     * {@code /marca-256.png} reduzido a cada tamanho. O resultado fica em cache.
     */
    static synchronized List<Image> doPrograma() {
        if (cache != null) return cache;
        // If no Windows PNG loads, the method falls through to the mark image.
        if (Plataforma.atual().ehWindows()) {
            List<Image> nativo = doProgramaNoWindows();
            if (!nativo.isEmpty()) {
                cache = Collections.unmodifiableList(nativo);
                return cache;
            }
        }
        List<Image> tamanhos = new ArrayList<>();
        try (InputStream fluxo = Icones.class.getResourceAsStream("/marca-256.png")) {
            // A missing resource gives a null stream, and an unrecognised format makes
            // ImageIO.read return null; both leave the list empty.
            BufferedImage marca = fluxo == null ? null : ImageIO.read(fluxo);
            if (marca == null) {
                System.err.println("[ícone] marca-256.png ausente ou ilegível no jar");
            } else {
                for (int tamanho : TAMANHOS) tamanhos.add(reduzir(marca, tamanho));
            }
        } catch (IOException e) {
            System.err.println("[ícone] marca-256.png ilegível: " + e.getMessage());
        }
        // Cached even when empty, so a missing resource is reported only once.
        cache = Collections.unmodifiableList(tamanhos);
        return cache;
    }

    /**
     * Ícones a partir dos PNGs de {@code /icone-programa}: cada tamanho usa o PNG exato quando existe; senão,
     * o menor PNG maior que ele (ou o maior de todos), reduzido pela metade enquanto couber e então ao tamanho
     * exato. Lista vazia quando não há nenhum PNG.
     */
    private static List<Image> doProgramaNoWindows() {
        TreeMap<Integer, BufferedImage> nativos = new TreeMap<>();
        // Missing sizes are skipped. The TreeMap keeps the sizes sorted, so ceilingEntry can find
        // the next larger one.
        for (int tamanho : new int[] {16, 32, 64, 128, 256, 512}) {
            try (InputStream fluxo = Icones.class
                    .getResourceAsStream("/icone-programa/icone-" + tamanho + ".png")) {
                BufferedImage imagem = fluxo == null ? null : ImageIO.read(fluxo);
                if (imagem != null) nativos.put(tamanho, imagem);
            } catch (IOException e) {
                // PNG ilegível: os demais tamanhos servem
            }
        }
        List<Image> tamanhos = new ArrayList<>();
        if (nativos.isEmpty()) return tamanhos;
        for (int tamanho : TAMANHOS) {
            BufferedImage exato = nativos.get(tamanho);
            if (exato != null) {
                tamanhos.add(exato);
                continue;
            }
            // For example, 20 takes the 32 px PNG and 40 takes the 64 px one. Above 512 the
            // largest PNG is used.
            Map.Entry<Integer, BufferedImage> superior = nativos.ceilingEntry(tamanho);
            BufferedImage origem = superior != null ? superior.getValue() : nativos.lastEntry().getValue();
            int atual = origem.getWidth();
            // Uses the width as the side. For example, 64 toward 20 halves once to 32 and stops
            // because 16 < 20; the 32 px image is then resized to 20.
            while (atual / 2 >= tamanho) {
                atual /= 2;
                origem = reduzir(origem, atual);
            }
            tamanhos.add(atual == tamanho ? origem : reduzir(origem, tamanho));
        }
        return tamanhos;
    }

    /** Escudos já reduzidos, por tamanho. */
    private static final Map<Integer, BufferedImage> ESCUDOS = new HashMap<>();
    /**
     * Loaded once and kept for every size. If neither resource loads, null is returned and loading
     * is tried again on the next call.
     */
    private static BufferedImage escudoBase;

    public static synchronized BufferedImage escudo(int tamanho) {
        BufferedImage cache = ESCUDOS.get(tamanho);
        if (cache != null) return cache;
        if (escudoBase == null) {
            // O escudo próprio; na falta dele, a marca do programa.
            for (String caminho : new String[] { "/selos/escudo-lexsigner.png", "/marca-256.png" }) {
                try (InputStream fluxo = Icones.class.getResourceAsStream(caminho)) {
                    escudoBase = fluxo == null ? null : ImageIO.read(fluxo);
                } catch (IOException ilegivel) {
                    escudoBase = null;
                }
                if (escudoBase != null) break;
            }
            if (escudoBase == null) return null;
        }
        // Reduz pela metade enquanto couber, depois ao tamanho exato.
        BufferedImage origem = escudoBase;
        // Takes the larger side, and reduzir always outputs a square, so a non-square source is
        // drawn into a square.
        int atual = Math.max(origem.getWidth(), origem.getHeight());
        while (atual / 2 >= tamanho) {
            atual /= 2;
            origem = reduzir(origem, atual);
        }
        if (atual != tamanho) origem = reduzir(origem, tamanho);
        // Each size is stored once, and every later caller of that size gets the same instance.
        ESCUDOS.put(tamanho, origem);
        return origem;
    }

    /** Redimensiona {@code origem} para um quadrado de {@code tamanho} px, com interpolação bicúbica. */
    private static BufferedImage reduzir(BufferedImage origem, int tamanho) {
        // ARGB keeps transparency. Every call creates a new image, which is why callers cache the
        // results.
        BufferedImage destino = new BufferedImage(tamanho, tamanho, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = destino.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.drawImage(origem, 0, 0, tamanho, tamanho, null);
        } finally {
            g.dispose();
        }
        return destino;
    }
}
