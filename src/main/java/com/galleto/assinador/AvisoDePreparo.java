/*
 * Paints a loading notice centred in the given rectangle and hands its bar to barra. An area
 * shorter than ALTURA_COMPACTA gets a thin line of text followed by a small bar. A taller area
 * gets a dark rounded card with text above a wider bar. The pulse comes from calling desenhar
 * repeatedly with a changing progresso, which barra clamps to 0..1.
 */
package com.galleto.assinador;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;

/** Aviso de preparo com barra de progresso "pulsante", pintado sobre a área informada. */
final class AvisoDePreparo {
    private AvisoDePreparo() {}

    /** Altura abaixo da qual o aviso vira uma faixa compacta em vez do cartão completo. */
    static final int ALTURA_COMPACTA = 90;

    static void desenhar(Graphics2D g, Rectangle area, float progresso,
                         Color corInicio, Color corFim) {
        // The previous antialiasing hint is saved so the finally block can put it back, even when
        // painting throws or the compact branch returns early.
        Object antialias = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        try {
            // Up to 89 px of height gives the compact strip; 90 px or more gives the full card.
            boolean compacta = area.height < ALTURA_COMPACTA;
            String texto = compacta ? "Carregando as miniaturas…" : "Preparando o vídeo…";
            g.setFont(Tema.fonte(compacta ? 11 : 13, Font.BOLD));
            FontMetrics fm = g.getFontMetrics();
            int larguraTexto = fm.stringWidth(texto);
            float cx = area.x + area.width / 2f;
            float cy = area.y + area.height / 2f;

            if (compacta) {
                // Faixa fina: texto à esquerda, barrinha à direita, sem fundo nem moldura.
                float barraLargura = Math.max(60f, Math.min(140f, area.width * 0.30f));
                float gap = 12f;
                // Centres text, gap and bar as one group. With text 150 px wide and a 120 px bar,
                // the group is 282 px wide, so it starts 141 px left of cx.
                float inicio = cx - (larguraTexto + (int) gap + barraLargura) / 2f;
                g.setColor(new Color(242, 244, 248, 215));
                // The baseline is offset by half of ascent minus descent so the glyphs sit
                // vertically centred on cy.
                g.drawString(texto, Math.round(inicio),
                        Math.round(cy + (fm.getAscent() - fm.getDescent()) / 2f));
                barra(g, inicio + larguraTexto + gap, cy - 2f, barraLargura, 4f,
                        progresso, corInicio, corFim);
                return;
            }

            // O cartão tem 22 px de margem de cada lado da barra.
            float larguraBarra = Math.max(180, larguraTexto + 28);
            // The bar is 180 px or the text width plus 28, whichever is larger. Adding 44 gives
            // the 22 px side margins: a 200 px text gives a 228 px bar and a 272 px card.
            float largura = larguraBarra + 44f;
            float altura = 74f;
            RoundRectangle2D.Float cartao =
                    new RoundRectangle2D.Float(cx - largura / 2f, cy - altura / 2f, largura, altura, 16, 16);
            g.setColor(new Color(8, 10, 14, 190));
            g.fill(cartao);
            g.setColor(new Color(240, 218, 154, 70));
            g.setStroke(new BasicStroke(1f));
            // Inset by half a pixel and shrunk by one so the 1 px stroke lies inside the filled
            // card instead of straddling its edge.
            g.draw(new RoundRectangle2D.Float(cartao.x + 0.5f, cartao.y + 0.5f,
                    largura - 1f, altura - 1f, 16, 16));
            g.setColor(new Color(242, 244, 248));
            // A baseline 6 px above centre and a bar 12 px below both stay inside the 74 px card,
            // which reaches 37 px either way from cy.
            g.drawString(texto, Math.round(cx - larguraTexto / 2f), Math.round(cy - 6f));
            barra(g, cx - larguraBarra / 2f, cy + 12f, larguraBarra, 5f,
                    progresso, corInicio, corFim);
        } finally {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialias);
        }
    }

    /** Trilho translúcido com um brilho das cores dadas que corre da esquerda para a direita. */
    static void barra(Graphics2D g, float x, float y, float largura, float altura,
                              float progresso, Color corInicio, Color corFim) {
        // An arc equal to the height makes both ends of the track fully round.
        RoundRectangle2D.Float trilho = new RoundRectangle2D.Float(x, y, largura, altura, altura, altura);
        g.setColor(new Color(255, 255, 255, 40));
        g.fill(trilho);
        // The caller's clip is saved, narrowed to the track so the highlight never spills outside
        // it, then restored once the highlight is filled.
        Shape recorteAnterior = g.getClip();
        g.clip(trilho);
        float faixa = largura * 0.32f;
        // The highlight is 32% of the track wide and slides from entirely left of the track at 0
        // to entirely right at 1. With a 100 px track at x=0, faixa is 32 and progresso 0.5 puts
        // it at -32 + 132 × 0.5 = 34.
        float posicao = x - faixa + (largura + faixa) * Math.max(0f, Math.min(1f, progresso));
        g.setPaint(new GradientPaint(posicao, 0, corInicio, posicao + faixa, 0, corFim));
        g.fill(new RoundRectangle2D.Float(posicao, y, faixa, altura, altura, altura));
        g.setClip(recorteAnterior);
    }
}
