/*
 * Supplies the program's colors, fonts and rendering hints. Each color is picked at call time from
 * a light or a dark palette according to one static flag. The flag starts from detectarModoEscuro,
 * which runs once when the class loads, and can later be set, toggled or saved. Fonts all use one
 * family, chosen lazily from the installed families, and are cached by size and style. suavizar
 * and textoDoSistema prepare Graphics2D objects for custom painting, adding the desktop's text
 * hints on Windows.
 */
package com.galleto.assinador;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.text.StyleContext;

/**
 * Paleta, tipografia e dicas de desenho do programa, nos temas claro e escuro.
 */
public final class Tema {

    /** Tema escuro ativo; começa pelo detectado no sistema. */
    private static boolean escuro = detectarModoEscuro();
    /**
     * Filled on the first call to familia() and never changed afterwards, so switching the theme
     * does not reselect the family.
     */
    private static String familia;

    public static Color fundo() {
        // Each call builds a new Color from the current flag; a component that stored an older
        // value keeps the old palette until it asks again.
        return escuro ? new Color(0x0f1116) : new Color(0xf4f5f7);
    }
    public static Color fundoBarra() {
        return escuro ? new Color(0x161920) : new Color(0xffffff);
    }
    public static Color cartao() {
        return escuro ? new Color(0x1a1e27) : new Color(0xffffff);
    }
    public static Color cartaoSuave() {
        return escuro ? new Color(0x20252f) : new Color(0xf7f8fa);
    }
    public static Color borda() {
        return escuro ? new Color(0x2a303c) : new Color(0xe1e4ea);
    }
    public static Color bordaForte() {
        return escuro ? new Color(0x39414f) : new Color(0xc9ced8);
    }

    public static Color texto() {
        return escuro ? new Color(0xf2f4f8) : new Color(0x14171d);
    }
    public static Color textoSuave() {
        return escuro ? new Color(0x99a2b3) : new Color(0x646c7c);
    }
    public static Color textoFraco() {
        return escuro ? new Color(0x6b7486) : new Color(0x8e96a4);
    }

    /* Tons de dourado. */
    public static Color ouro() {
        return escuro ? new Color(0xd4af52) : new Color(0xa8842a);
    }
    public static Color ouroClaro() {
        return escuro ? new Color(0xe8ce86) : new Color(0xc2a04a);
    }
    public static Color ouroEscuro() {
        return escuro ? new Color(0xa8842a) : new Color(0x8a6c1e);
    }
    public static Color ouroVeu() {
        // In the dark theme this is the dark-theme gold made darker by Color.darker, not a fixed
        // constant.
        return escuro ? new Color(0xd4af52).darker() : new Color(0xf3ebd6);
    }

    /* Cores de estado. */
    public static Color sucesso() {
        return escuro ? new Color(0x4ade80) : new Color(0x1b9e4b);
    }
    public static Color erro() {
        return escuro ? new Color(0xf87171) : new Color(0xc8332f);
    }
    public static Color aviso() {
        return escuro ? new Color(0xfbbf24) : new Color(0xb07208);
    }
    public static Color info() {
        return escuro ? new Color(0x60a5fa) : new Color(0x2563eb);
    }

    /* Cores por tipo de arquivo, iguais nos dois temas. */
    public static Color pdf() {
        return new Color(0xe0524b);
    }
    public static Color audio() {
        return new Color(0x8b5cf6);
    }
    public static Color video() {
        return new Color(0x2e9bd6);
    }

    /** O verde do "assinado", mesmo das cores de estado. */
    public static Color assinado() {
        // Returns the same values as sucesso in both themes.
        return escuro ? new Color(0x4ade80) : new Color(0x1b9e4b);
    }

    public static boolean isEscuro() {
        return escuro;
    }

    /** Define o tema explicitamente. */
    public static void setEscuro(boolean valor) {
        // Changes only the in-memory flag; lembrarEscolha must be called afterwards for the choice
        // to be saved.
        escuro = valor;
    }

    public static void alternar() {
        escuro = !escuro;
    }

    /** Grava a escolha do tema; só no Windows. */
    public static void lembrarEscolha() {
        if (Plataforma.atual().ehWindows()) {
            // Saves whatever the flag holds now, so call it after setEscuro or alternar; on other
            // systems the choice lasts only for the current run.
            PreferenciaDeTema.gravarEscolha(Plataforma.atual().pastaDadosLocais(), escuro);
        }
    }

    /** Mesma cor com outra opacidade. */
    public static Color alpha(Color c, int a) {
        // The alpha value runs from 0 (fully transparent) to 255 (opaque); alpha(ouro(), 128), for
        // example, gives the same gold at about half opacity.
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), a);
    }

    private static String familia() {
        if (familia != null) {
            return familia;
        }
        // Asks the graphics environment for every installed family once and keeps the answer;
        // Windows and other systems search different preference lists.
        familia = escolherFamilia(new HashSet<>(Arrays.asList(
                GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames())),
                Plataforma.atual().ehWindows());
        return familia;
    }

    /** Famílias preferidas, em ordem. */
    static final String[] PREFERIDAS = {
        "SF Pro Display", "SF Pro Text", "SF Pro", ".AppleSystemUIFont",
        "Helvetica Neue", "Inter", "Segoe UI Variable", "Segoe UI", "Roboto", "DejaVu Sans"
    };

    /** Famílias preferidas no Windows, em ordem. */
    static final String[] PREFERIDAS_WINDOWS = { "Segoe UI", "Tahoma" };

    /**
     * Returns the first name in the platform's list that is installed. On Windows with only Tahoma
     * installed the result is Tahoma; with neither name installed it is the logical SansSerif
     * family, which Java always maps to some font.
     */
    static String escolherFamilia(Set<String> disponiveis, boolean windows) {
        for (String familia : windows ? PREFERIDAS_WINDOWS : PREFERIDAS) {
            if (disponiveis.contains(familia)) {
                return familia;
            }
        }
        return "SansSerif";
    }

    /** Cache de fontes por tamanho e estilo. */
    private static final Map<Long, Font> FONTES = new ConcurrentHashMap<>();

    /** Raio dos cantos, em pixels. */
    public static final int RAIO = 12;
    public static final int RAIO_PEQ = 8;
    public static final int ESPACO = 16;
    public static final int ESPACO_PEQ = 10;

    /** Quando definidas, substituem as dicas de texto da área de trabalho. */
    public static volatile Map<?, ?> dicasDeTeste;

    public static Font fonte(int tamanho, int estilo) {
        // The cache key is the size's float bits shifted left 8 bits, joined with the style's low
        // 8 bits. Size 11 plain gives floatToIntBits(11f) = 0x41300000, shifted to 0x4130000000,
        // with 0 added for PLAIN; bold adds 1. The int and float overloads build the same key for
        // the same size, so they share cache entries.
        long chave = ((long) Float.floatToIntBits(tamanho) << 8) | (estilo & 0xff);
        Font f = FONTES.get(chave);
        // The first call for a key creates and stores the font; later calls return that same Font
        // object.
        if (f == null) {
            f = criar(estilo, tamanho);
            FONTES.put(chave, f);
        }
        return f;
    }

    public static Font fonte(float tamanho, int estilo) {
        long chave = ((long) Float.floatToIntBits(tamanho) << 8) | (estilo & 0xff);
        Font f = FONTES.get(chave);
        if (f == null) {
            // The base font is created at the rounded integer size and then derived to the exact
            // float size, so 12.5 is built at 13 and then set to 12.5.
            f = criar(estilo, Math.round(tamanho)).deriveFont(estilo, tamanho);
            FONTES.put(chave, f);
        }
        return f;
    }

    /** No Windows, a fonte vem do {@code StyleContext}; nos outros, é criada direto. */
    static Font criar(int estilo, int tamanho) {
        // A backslash path separator serves as the Windows test here. On Windows the family is
        // resolved through the default StyleContext, and deriveFont then forces the requested
        // style and size on whatever font comes back.
        if (File.separatorChar == '\\') {
            Font reconciliada = StyleContext.getDefaultStyleContext()
                    .getFont(familia(), estilo, tamanho);
            return reconciliada.deriveFont(estilo, (float) tamanho);
        }
        return new Font(familia(), estilo, tamanho);
    }

    /** Cabeçalhos. */
    public static Font titulo() {
        return fonte(23, Font.BOLD);
    }
    public static Font subtitulo() {
        return fonte(12, Font.PLAIN);
    }
    public static Font secao() {
        return fonte(11, Font.BOLD);
    }

    /** Corpo. */
    public static Font corpo() {
        return fonte(13, Font.PLAIN);
    }
    public static Font corpoForte() {
        return fonte(13, Font.BOLD);
    }
    public static Font pequena() {
        return fonte(11, Font.PLAIN);
    }
    public static Font mini() {
        return fonte(10, Font.BOLD);
    }

    /** Tamanho grande, em negrito. */
    public static Font grande() {
        return fonte(17, Font.BOLD);
    }

    /**
     * Liga a suavização de traços e texto e aplica as dicas de texto do sistema.
     */
    public static Graphics2D suavizar(Graphics2D g2) {
        // Turns on antialiasing for shapes and text, quality rendering and pure stroke control
        // first; textoDoSistema may then replace the text antialiasing value with the desktop's
        // own.
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        textoDoSistema(g2);
        return g2;
    }

    /**
     * No Windows, aplica as dicas de texto da área de trabalho.
     */
    public static Graphics2D textoDoSistema(Graphics2D g2) {
        if (Plataforma.atual().ehWindows()) {
            // Passes true because this branch runs only on Windows.
            Map<RenderingHints.Key, Object> dicas = dicasDeTexto(true, dicasDaAreaDeTrabalho());
            // An empty result, which happens when the desktop offers no hints, leaves the
            // Graphics2D unchanged.
            if (!dicas.isEmpty()) {
                g2.addRenderingHints(dicas);
            }
        }
        return g2;
    }

    static Map<?, ?> dicasDaAreaDeTrabalho() {
        // The volatile field is read once into a local, so a concurrent change cannot swap maps
        // between the null check and the return.
        Map<?, ?> teste = dicasDeTeste;
        if (teste != null) {
            return teste;
        }
        try {
            // The desktop property may be missing or may not be a map; both cases, and any failure
            // while reading it, give null, which dicasDeTexto treats as no hints.
            Object dicas = Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
            return dicas instanceof Map<?, ?> ? (Map<?, ?>) dicas : null;
        } catch (RuntimeException | Error indisponivel) {
            return null;
        }
    }

    /** Guarda só as dicas de suavização e de contraste do texto. */
    static Map<RenderingHints.Key, Object> dicasDeTexto(boolean windows,
            Map<?, ?> dicasDoSistema) {
        Map<RenderingHints.Key, Object> escolhidas = new HashMap<>();
        // Returns an empty map when not on Windows or when the system offered no hints.
        if (!windows || dicasDoSistema == null) {
            return escolhidas;
        }
        for (Map.Entry<?, ?> entrada : dicasDoSistema.entrySet()) {
            // Keys are compared by identity, which works because RenderingHints keys are shared
            // constants; every other desktop hint is dropped.
            if (entrada.getKey() == RenderingHints.KEY_TEXT_ANTIALIASING
                    || entrada.getKey() == RenderingHints.KEY_TEXT_LCD_CONTRAST) {
                escolhidas.put((RenderingHints.Key) entrada.getKey(), entrada.getValue());
            }
        }
        return escolhidas;
    }

    private static boolean detectarModoEscuro() {
        /* A propriedade de sistema força o tema; sem ela, segue o sistema operacional. */
        String forcado = System.getProperty("lexsigner.tema", "");
        // The property is matched ignoring case, so "Escuro" also forces the dark theme; any other
        // value falls through to detection.
        if (forcado.equalsIgnoreCase("claro")) {
            return false;
        }
        if (forcado.equalsIgnoreCase("escuro")) {
            return true;
        }
        // Windows reads its preference through PreferenciaDeTema, and systems other than Windows
        // and macOS always start dark.
        if (Plataforma.atual().ehWindows()) {
            return PreferenciaDeTema.escuroNoWindows();
        }
        if (!Plataforma.atual().ehMac()) {
            return true;
        }
        try {
            // Reads the global AppleInterfaceStyle setting; the theme is dark only if the first
            // output line, with error output merged in, contains "dark" in any letter case.
            Process p = new ProcessBuilder("defaults", "read", "-g", "AppleInterfaceStyle")
                    .redirectErrorStream(true).start();
            try (BufferedReader leitor = new BufferedReader(
                    new InputStreamReader(p.getInputStream()))) {
                String resposta = leitor.readLine();
                // Waits for the command to end after reading one line; any exception, including an
                // interruption, falls back to the dark theme.
                p.waitFor();
                return resposta != null && resposta.toLowerCase().contains("dark");
            } finally {
                p.destroy();
            }
        } catch (Exception e) {
            return true;
        }
    }

    /** Nome exibido na marca. */
    public static final String ESCRITORIO = "LEXSIGNER";
    /** Rodapé de direitos reservados. */
    public static final String SUBTITULO = "© LexSigner · Todos os direitos reservados";
    public static final String APP = "LexSigner — Assinador Digital ICP-Brasil";
    public static final String APP_CURTO = "LexSigner";

    public static final String VERSAO = "10.1";

    private Tema() {
    }
}
