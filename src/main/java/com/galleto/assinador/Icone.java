/*
 * Provides a Swing component of fixed square size that paints one vector glyph from a closed set,
 * plus a static routine that other painting code can call to draw the same glyphs at any offset.
 * paintComponent hands off to desenhar, which works on a copy of the Graphics: it translates it,
 * sets the colour and a round stroke whose width grows with the size, then switches on the type to
 * a private routine. Each routine builds its shapes inside a 0..t box, with every coordinate a
 * fraction of t, so the glyph scales with the size. The colour is the only state that can change
 * after construction, and changing it repaints.
 */
package com.galleto.assinador;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

/**
 * Ícones vetoriais próprios do aplicativo.
 */
public class Icone extends JComponent {

    /**
     * Conjunto fechado de ícones usados pela experiência visual própria. 
     */
    public enum Tipo {
        DOCUMENTO_MIDIA, SOL, LUA, FECHAR, INTERROGACAO, NUVEM, SETA_CIMA,
        SETA_BAIXO, SETA_ESQUERDA, SETA_DIREITA, LAPIS, INFORMACAO, SINO,
        PASTA, PASTA_ACIMA, CASA, LUPA, PEGADOR, RECARREGAR
    }

    /**
     * Fixed at construction; a null type is not rejected here but fails when desenhar switches on
     * it.
     */
    private final Tipo tipo;
    /**
     * Used both as the component's side length and as the drawing box t, so the glyph fills the
     * component only while the two agree.
     */
    private final int tamanho;
    /**
     * The only mutable field; setCor replaces it and asks for a repaint.
     */
    private Color cor;

    /**
     * @param tipo tipo gráfico do ícone
     * @param tamanho tamanho do componente em pixels
     * @param cor cor das linhas e superfícies
     */
    public Icone(Tipo tipo, int tamanho, Color cor) {
        this.tipo = tipo;
        this.tamanho = tamanho;
        this.cor = cor;
        // Nothing fills the background, so the parent shows through around the strokes.
        setOpaque(false);
        // Preferred, minimum and maximum are pinned to the same square because drawing uses
        // tamanho rather than the real width; a stretched component would leave the glyph in its
        // top-left corner.
        setPreferredSize(new Dimension(tamanho, tamanho));
        setMinimumSize(new Dimension(tamanho, tamanho));
        setMaximumSize(new Dimension(tamanho, tamanho));
        setAlignmentX(CENTER_ALIGNMENT);
    }

    public void setCor(Color cor) {
        this.cor = cor;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Paints on a copy so the rendering settings never leak into the Graphics that Swing goes
        // on to use for other components; the copy is disposed right after.
        Graphics2D g2 = Tema.suavizar((Graphics2D) g.create());
        desenhar(g2, tipo, 0, 0, tamanho, cor);
        g2.dispose();
    }

    /**
     * Desenha o ícone no Graphics recebido, numa cópia transladada para (x, y).
     */
    public static void desenhar(Graphics2D base, Tipo tipo, int x, int y, int tamanho, Color cor) {
        // Translation, colour and stroke are set on a copy, so the caller's Graphics is left as it
        // was.
        Graphics2D g = (Graphics2D) base.create();
        Tema.suavizar(g);
        g.translate(x, y);
        g.setColor(cor);
        // Stroke width is one sixteenth of the size with a floor of 1.4: size 16 gives 1.0, raised
        // to 1.4; size 32 gives 2.0.
        float espessura = Math.max(1.4f, tamanho / 16f);
        g.setStroke(new BasicStroke(espessura, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

        switch (tipo) {
            case DOCUMENTO_MIDIA: desenharDocumentoMidia(g, tamanho); break;
            case SOL: desenharSol(g, tamanho); break;
            case LUA: desenharLua(g, tamanho); break;
            case FECHAR: desenharFechar(g, tamanho); break;
            case INTERROGACAO: desenharInterrogacao(g, tamanho); break;
            case NUVEM: desenharNuvem(g, tamanho); break;
            case SETA_CIMA: desenharSeta(g, tamanho, true); break;
            case SETA_BAIXO: desenharSeta(g, tamanho, false); break;
            case SETA_ESQUERDA: desenharSetaLado(g, tamanho, true); break;
            case SETA_DIREITA: desenharSetaLado(g, tamanho, false); break;
            case LAPIS: desenharLapis(g, tamanho); break;
            case INFORMACAO: desenharInformacao(g, tamanho); break;
            case SINO: desenharSino(g, tamanho); break;
            case PASTA: desenharPasta(g, tamanho, false); break;
            case PASTA_ACIMA: desenharPasta(g, tamanho, true); break;
            case CASA: desenharCasa(g, tamanho); break;
            case LUPA: desenharLupa(g, tamanho); break;
            case PEGADOR: desenharPegador(g, tamanho); break;
            case RECARREGAR: desenharRecarregar(g, tamanho); break;
            default: break;
        }

        g.dispose();
    }

    /**
     * Bell body from two mirrored cubic curves meeting at the top centre, closed along a straight
     * base at 0.66t; the arc from 180° through 180° is the lower half of a small ellipse, hanging
     * under the base as the clapper.
     */
    private static void desenharSino(Graphics2D g, int t) {
        float m = t * 0.20f;
        float largura = t - 2f * m;
        float topo = m * 1.05f;
        float baixo = t * 0.66f;
        Path2D sino = new Path2D.Float();
        sino.moveTo(m, baixo);
        sino.curveTo(m + largura * 0.10f, baixo - largura * 0.30f, m + largura * 0.12f, topo + largura * 0.28f, t / 2f, topo);
        sino.curveTo(t - m - largura * 0.12f, topo + largura * 0.28f, t - m - largura * 0.10f, baixo - largura * 0.30f, t - m, baixo);
        sino.closePath();
        g.draw(sino);
        g.draw(new Arc2D.Float(t / 2f - largura * 0.13f, baixo - largura * 0.02f, largura * 0.26f, largura * 0.22f, 180f, 180f, Arc2D.OPEN));
    }

    /**
     * Ring inset by 0.10t, filled dot, then a vertical bar below it; for t=20 the ring is 16 wide
     * and the dot radius is max(1.1, 1.1) = 1.1.
     */
    private static void desenharInformacao(Graphics2D g, int t) {
        float m = t * 0.10f;
        float diametro = t - 2f * m;
        g.draw(new Ellipse2D.Float(m, m, diametro, diametro));
        float centro = t / 2f;
        float ponto = Math.max(1.1f, t * 0.055f);
        g.fill(new Ellipse2D.Float(centro - ponto, t * 0.27f, ponto * 2f, ponto * 2f));
        g.draw(new Line2D.Float(centro, t * 0.45f, centro, t * 0.72f));
    }

    /**
     * Open three-point chevron; altura is half its height, so for t=20 it spans x 6..14 and y
     * 7.8..12.2, with the point at the top or bottom.
     */
    private static void desenharSeta(Graphics2D g, int t, boolean cima) {
        float m = t * 0.30f;
        float centro = t / 2f;
        float altura = t * 0.11f;
        Path2D seta = new Path2D.Float();
        if (cima) {
            seta.moveTo(m, centro + altura);
            seta.lineTo(centro, centro - altura);
            seta.lineTo(t - m, centro + altura);
        } else {
            seta.moveTo(m, centro - altura);
            seta.lineTo(centro, centro + altura);
            seta.lineTo(t - m, centro - altura);
        }
        g.draw(seta);
    }

    /**
     * Same chevron as desenharSeta with x and y swapped, so the point faces left or right.
     */
    private static void desenharSetaLado(Graphics2D g, int t, boolean esquerda) {
        float m = t * 0.30f;
        float centro = t / 2f;
        float distancia = t * 0.11f;
        Path2D seta = new Path2D.Float();
        if (esquerda) {
            seta.moveTo(centro + distancia, m);
            seta.lineTo(centro - distancia, centro);
            seta.lineTo(centro + distancia, t - m);
        } else {
            seta.moveTo(centro - distancia, m);
            seta.lineTo(centro + distancia, centro);
            seta.lineTo(centro - distancia, t - m);
        }
        g.draw(seta);
    }

    /**
     * Folder outline with a raised tab on the left of its top edge; when acima is set, a vertical
     * shaft and an open arrowhead pointing up are drawn inside.
     */
    private static void desenharPasta(Graphics2D g, int t, boolean acima) {
        float m = t * 0.14f;
        float topo = t * 0.30f;
        Path2D pasta = new Path2D.Float();
        pasta.moveTo(m, t - m);
        pasta.lineTo(m, topo - t * 0.08f);
        pasta.lineTo(m + t * 0.26f, topo - t * 0.08f);
        pasta.lineTo(m + t * 0.34f, topo + t * 0.02f);
        pasta.lineTo(t - m, topo + t * 0.02f);
        pasta.lineTo(t - m, t - m);
        pasta.closePath();
        g.draw(pasta);
        if (acima) {
            float centro = t / 2f;
            g.draw(new Line2D.Float(centro, t - m - t * 0.10f, centro, topo + t * 0.16f));
            Path2D seta = new Path2D.Float();
            seta.moveTo(centro - t * 0.10f, topo + t * 0.26f);
            seta.lineTo(centro, topo + t * 0.14f);
            seta.lineTo(centro + t * 0.10f, topo + t * 0.26f);
            g.draw(seta);
        }
    }

    /**
     * Roof is an open two-segment line from the middle height up to the apex; the body is inset a
     * further 0.08t on each side and runs from the middle to t - m. For t=20: m=3.2, body x=4.8,
     * width 10.4, y=10, height 6.8.
     */
    private static void desenharCasa(Graphics2D g, int t) {
        float m = t * 0.16f;
        float centro = t / 2f;
        Path2D cobertura = new Path2D.Float();
        cobertura.moveTo(m, centro);
        cobertura.lineTo(centro, m);
        cobertura.lineTo(t - m, centro);
        g.draw(cobertura);
        g.draw(new Rectangle2D.Float(m + t * 0.08f, centro, t - 2f * (m + t * 0.08f), t - m - centro));
    }

    private static void desenharLupa(Graphics2D g, int t) {
        float raio = t * 0.26f;
        float x = t * 0.42f;
        float y = t * 0.42f;
        g.draw(new Ellipse2D.Float(x - raio, y - raio, raio * 2f, raio * 2f));
        // The handle starts 0.72r along each axis, about 1.02r along the diagonal, so it begins
        // just outside the ring and runs to 0.84t.
        g.draw(new Line2D.Float(x + raio * 0.72f, y + raio * 0.72f, t - t * 0.16f, t - t * 0.16f));
    }

    private static void desenharPegador(Graphics2D g, int t) {
        float m = t * 0.22f;
        for (int i = 0; i < 3; i++) {
            // Three lines at 0.30t, 0.50t and 0.70t.
            float y = t * 0.30f + i * t * 0.20f;
            g.draw(new Line2D.Float(m, y, t - m, y));
        }
    }

    private static void desenharRecarregar(Graphics2D g, int t) {
        float raio = t * 0.30f;
        float centroX = t / 2f;
        float centroY = t / 2f;
        // Arc starts at 40° and covers 280°, leaving a 40° gap at the upper right.
        g.draw(new Arc2D.Float(centroX - raio, centroY - raio, raio * 2f, raio * 2f, 40f, 280f, Arc2D.OPEN));
        Path2D ponta = new Path2D.Float();
        double rad = Math.toRadians(40);
        // Arrowhead is anchored at the arc's start point; y subtracts the sine because Arc2D
        // angles run counterclockwise while screen y grows downward.
        float x = (float) (centroX + raio * Math.cos(rad));
        float y = (float) (centroY - raio * Math.sin(rad));
        ponta.moveTo(x - t * 0.02f, y - t * 0.14f);
        ponta.lineTo(x + t * 0.12f, y - t * 0.02f);
        ponta.lineTo(x - t * 0.06f, y + t * 0.04f);
        ponta.closePath();
        g.fill(ponta);
    }

    private static void desenharLapis(Graphics2D g, int tamanho) {
        float margem = tamanho * 0.28f;
        // Shaft runs diagonally from the lower left to the upper right.
        float x1 = margem, y1 = tamanho - margem;
        float x2 = tamanho - margem, y2 = margem;
        g.draw(new Line2D.Float(x1, y1, x2, y2));
        float n = tamanho * 0.13f;
        // Short cross stroke near the upper end.
        g.draw(new Line2D.Float(x2 - n * 1.5f, y2 + n * 0.5f, x2 - n * 0.5f, y2 + n * 1.5f));
        Path2D ponta = new Path2D.Float();
        // Filled triangle at the lower-left end of the shaft, as the tip.
        ponta.moveTo(x1, y1);
        ponta.lineTo(x1 + tamanho * 0.10f, y1 - tamanho * 0.02f);
        ponta.lineTo(x1 + tamanho * 0.02f, y1 - tamanho * 0.10f);
        ponta.closePath();
        g.fill(ponta);
    }

    private static void desenharDocumentoMidia(Graphics2D g, int t) {
        float m = t * 0.16f;
        float largura = t - 2f * m;
        // Height keeps only 0.6m at the top and bottom, against m at the sides, so the sheet is
        // taller than it is wide.
        float altura = t - 2f * m * 0.6f;
        float corte = t * 0.22f;
        float y = m * 0.6f, x = m;
        Path2D folha = new Path2D.Float();
        folha.moveTo(x, y);
        // Top-right corner is cut by corte; cantoVirado then draws the fold inside that cut.
        folha.lineTo(x + largura - corte, y);
        folha.lineTo(x + largura, y + corte);
        folha.lineTo(x + largura, y + altura);
        folha.lineTo(x, y + altura);
        folha.closePath();
        g.draw(folha);
        Path2D cantoVirado = new Path2D.Float();
        cantoVirado.moveTo(x + largura - corte, y);
        cantoVirado.lineTo(x + largura - corte, y + corte);
        cantoVirado.lineTo(x + largura, y + corte);
        g.draw(cantoVirado);
        float base = y + altura * 0.62f;
        float[] barras = {0.16f, 0.34f, 0.24f, 0.44f, 0.20f};
        // Five bars split the width into six equal gaps; for t=20 largura=13.6 and passo is about
        // 2.27. Each bar is centred vertically on base, with a height that is a fraction of
        // altura.
        float passo = largura / (barras.length + 1);
        for (int i = 0; i < barras.length; i++) {
            float xx = x + passo * (i + 1);
            float hb = altura * barras[i];
            g.draw(new Line2D.Float(xx, base - hb / 2f, xx, base + hb / 2f));
        }
    }

    private static void desenharSol(Graphics2D g, int t) {
        float centro = t / 2f;
        float raioSol = t * 0.20f;
        g.draw(new Ellipse2D.Float(centro - raioSol, centro - raioSol, raioSol * 2f, raioSol * 2f));
        float raioInterno = t * 0.30f;
        float raioExterno = t * 0.42f;
        // Eight rays every 45°, from 0.30t to 0.42t, leaving a gap outside the 0.20t disc.
        for (int i = 0; i < 8; i++) {
            double ang = Math.PI * 2.0 * i / 8.0;
            g.draw(new Line2D.Float(
                    (float) (centro + Math.cos(ang) * raioInterno),
                    (float) (centro + Math.sin(ang) * raioInterno),
                    (float) (centro + Math.cos(ang) * raioExterno),
                    (float) (centro + Math.sin(ang) * raioExterno)));
        }
    }

    private static void desenharLua(Graphics2D g, int t) {
        float centro = t / 2f;
        float raio = t * 0.33f;
        Area iluminada = new Area(new Ellipse2D.Float(centro - raio, centro - raio, raio * 2f, raio * 2f));
        // Crescent from subtracting a disc of the same size whose centre sits 0.45r right and
        // 0.25r up; what remains is filled, not stroked.
        Area sombra = new Area(new Ellipse2D.Float(centro - raio * 0.55f, centro - raio * 1.25f, raio * 2f, raio * 2f));
        iluminada.subtract(sombra);
        g.fill(iluminada);
    }

    private static void desenharFechar(Graphics2D g, int t) {
        // Two diagonals crossing at the centre, inset 0.32t from each edge.
        float m = t * 0.32f;
        g.draw(new Line2D.Float(m, m, t - m, t - m));
        g.draw(new Line2D.Float(t - m, m, m, t - m));
    }

    private static void desenharInterrogacao(Graphics2D g, int t) {
        float centro = t / 2f;
        Path2D curva = new Path2D.Float();
        float r = t * 0.17f;
        // Hook from two cubic curves, from the left of the top round to the stem at centre +
        // 0.14t; the dot is filled below it.
        curva.moveTo(centro - r, centro - t * 0.14f);
        curva.curveTo(centro - r, centro - t * 0.34f, centro + r * 1.5f, centro - t * 0.34f, centro + r, centro - t * 0.10f);
        curva.curveTo(centro + r * 0.60f, centro + t * 0.04f, centro, centro + t * 0.02f, centro, centro + t * 0.14f);
        g.draw(curva);
        g.fill(new Ellipse2D.Float(centro - t * 0.045f, centro + t * 0.24f, t * 0.09f, t * 0.09f));
    }

    private static void desenharNuvem(Graphics2D g, int t) {
        float base = t * 0.62f;
        Area nuvem = new Area(new Ellipse2D.Float(t * 0.18f, base - t * 0.20f, t * 0.30f, t * 0.30f));
        nuvem.add(new Area(new Ellipse2D.Float(t * 0.36f, base - t * 0.34f, t * 0.38f, t * 0.38f)));
        nuvem.add(new Area(new Ellipse2D.Float(t * 0.56f, base - t * 0.18f, t * 0.28f, t * 0.28f)));
        // Union of three circles plus a rectangle that flattens the bottom between them; filled as
        // one Area, so overlaps do not show seams.
        nuvem.add(new Area(new Rectangle2D.Float(t * 0.30f, base, t * 0.42f, t * 0.10f)));
        g.fill(nuvem);
    }
}
