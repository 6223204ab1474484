/*
 * Compression levels, listed from least to most aggressive, for PDF, audio and video alike. Each
 * level carries a size fraction, audio bitrate caps and image quality floors. `alvo` turns a level
 * and an original size into a target byte count, and `tetoKbps` picks the audio cap by channel
 * count. `forcaMono` marks the only level that also drops audio to mono. `deIndice` maps an index
 * onto declaration order, so reordering the constants changes which level an index selects.
 */
package com.galleto.assinador;

/**
 * Como encolher o que passa do limite — do menos para o mais agressivo. Vale
 * para PDF, áudio e vídeo ao mesmo tempo.
 *
 * <p>Cada nível traz o <b>alvo</b> (quanto do tamanho original sobra), o teto
 * de bitrate do áudio e os <b>pisos de qualidade</b> da imagem (DPI e
 * qualidade JPEG).</p>
 */
public enum Compactacao {

    /**
     * MINIMA has zeros for every cap and floor, and `tetoKbps` returns 0 for it. `alvo` and
     * `resumo` return early for this level, so its factor of 1.00 is never multiplied.
     */
    MINIMA("Mínima", 1.00, 0, 0, 0, 0f, "só o necessário para caber no limite"),
    LEVE("Leve", 0.70, 96, 128, 150, 0.58f, "encolhe um pouco, qualidade quase intacta"),
    MEDIA("Média", 0.50, 64, 112, 120, 0.50f, "metade do tamanho, leitura e voz nítidas"),
    ALTA("Alta", 0.30, 56, 96, 100, 0.50f, "bem menor, ainda confortável"),
    MAXIMA("Máxima", 0.15, 48, 48, 85, 0.42f, "o menor arquivo legível e audível");

    public final String rotulo;
    /** Fração do tamanho original que o arquivo deve ocupar. */
    public final double fator;
    /** Bitrate-teto de áudio, mono e estéreo. */
    public final int kbpsMono;
    public final int kbpsEstereo;
    /** Pisos de DPI e de qualidade da imagem. */
    public final int pisoDpi;
    public final float pisoQualidade;
    /** Para a legenda: o que a pessoa ganha escolhendo este nível. */
    public final String descricao;

    Compactacao(String rotulo, double fator, int kbpsMono, int kbpsEstereo,
            int pisoDpi, float pisoQualidade, String descricao) {
        this.rotulo = rotulo;
        this.fator = fator;
        this.kbpsMono = kbpsMono;
        this.kbpsEstereo = kbpsEstereo;
        this.pisoDpi = pisoDpi;
        this.pisoQualidade = pisoQualidade;
        this.descricao = descricao;
    }

    /** Padrão: só encolhe o que não cabe. */
    public static Compactacao padrao() {
        return MINIMA;
    }

    public static Compactacao deIndice(int indice) {
        Compactacao[] todos = values();
        // Out-of-range indices are clamped to the ends: -3 yields MINIMA and 9 yields MAXIMA.
        return todos[Math.max(0, Math.min(todos.length - 1, indice))];
    }

    /** No nível máximo o áudio também desce para mono. */
    public boolean forcaMono() {
        return this == MAXIMA;
    }

    /**
     * Alvo do arquivo para este nível, limitado pelo limite dado (quando
     * positivo), com mínimo de 64 KiB. No nível mínimo, ou sem tamanho
     * original, devolve o próprio limite.
     */
    public long alvo(long original, long limiteProtocolo) {
        if (this == MINIMA || original <= 0) {
            return limiteProtocolo;
        }
        // Example: a 1,000,000-byte original at ALTA gives 300,000 bytes. A 100,000-byte original
        // at MAXIMA gives 15,000, which is raised to the 65,536-byte floor.
        long desejado = Math.max(64L * 1024L, (long) (original * fator));
        // A non-positive limit means no cap. Otherwise the smaller value wins, so a limit below 64
        // KiB still cuts under the floor.
        return limiteProtocolo > 0 ? Math.min(limiteProtocolo, desejado) : desejado;
    }

    /** Bitrate-teto para a contagem de canais do trecho. */
    public int tetoKbps(int canais) {
        return canais >= 2 ? kbpsEstereo : kbpsMono;
    }

    /** Uma frase do quanto a pessoa ganha/perde. */
    public String resumo() {
        if (this == MINIMA) {
            return "PDF, áudio e vídeo só encolhem se passarem do limite";
        }
        // For MEDIA, 0.50 becomes 50, giving "~50%". The audio figure quoted is always the mono
        // cap.
        int pct = (int) Math.round(fator * 100);
        return "PDF e vídeo ~" + pct + "% do tamanho · áudio até "
                + kbpsMono + " kbps";
    }
}
