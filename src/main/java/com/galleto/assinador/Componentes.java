package com.galleto.assinador;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.border.AbstractBorder;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * Componentes redesenhados com Graphics2D: botões com estados, cartões
 * arredondados, campos estilizados, segmentados, interruptores, pílulas,
 * barras de progresso e ícones com distintivo. Tudo respeita o tema ativo.
 */
public final class Componentes {

    private Componentes() {
    }

    // ===================================================================
    // BOTÃO
    // ===================================================================

    /** Estilos de botão. */
    public enum Estilo { PRIMARIO, SECUNDARIO, FANTASMA, PERIGO }

    /** Botão com cantos arredondados, ouro como cor principal e estados. */
    public static class Botao extends JButton {
        private final Estilo estilo;
        private boolean sobre, pressionado;

        /** Cria um botão com o rótulo e estilo informados. */
        public Botao(String rotulo, Estilo estilo) {
            super(rotulo);
            this.estilo = estilo;
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setOpaque(false);
            setFont(Tema.corpoForte());
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setBorder(BorderFactory.createEmptyBorder(9, 18, 9, 18));
            // Repaints on focus changes so the focus ring is drawn or removed.
            addFocusListener(new FocusAdapter() {
                @Override public void focusGained(FocusEvent e) { repaint(); }
                @Override public void focusLost(FocusEvent e) { repaint(); }
            });
            addMouseListener(new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent e) { sobre = true; repaint(); }
                // Leaving the button also clears the pressed state. A press dragged outside and
                // released elsewhere would otherwise keep the darker fill.
                @Override public void mouseExited(MouseEvent e) { sobre = false; pressionado = false; repaint(); }
                @Override public void mousePressed(MouseEvent e) { pressionado = true; repaint(); }
                @Override public void mouseReleased(MouseEvent e) { pressionado = false; repaint(); }
            });
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Draws on a copy of the Graphics and disposes it. Antialiasing, stroke and colour set
            // here then do not leak into later painting by Swing.
            Graphics2D g2 = Tema.suavizar((Graphics2D) g.create());
            int w = getWidth(), h = getHeight();
            boolean habilitado = isEnabled();
            RoundRectangle2D.Float forma = new RoundRectangle2D.Float(0, 0, w, h, 16, 16);
            Color fundo, texto, borda = null;
            switch (estilo) {
                case PRIMARIO:
                    fundo = pressionado ? Tema.ouroEscuro() : (sobre ? Tema.ouroClaro() : Tema.ouro());
                    texto = Tema.isEscuro() ? new Color(0x14171D) : Color.WHITE;
                    break;
                case SECUNDARIO:
                    fundo = pressionado ? Tema.bordaForte() : (sobre ? Tema.cartaoSuave() : Tema.cartao());
                    texto = Tema.texto();
                    borda = Tema.borda();
                    break;
                case PERIGO:
                    fundo = pressionado ? Tema.erro().darker() : Tema.erro();
                    texto = Color.WHITE;
                    break;
                default: // FANTASMA
                    fundo = sobre ? Tema.alpha(Tema.textoSuave(), 28) : new Color(0, 0, 0, 0);
                    texto = Tema.textoSuave();
            }
            if (!habilitado) {
                // Disabled buttons keep their style colour but at alpha 70, with faint text.
                fundo = Tema.alpha(fundo, 70);
                texto = Tema.textoFraco();
            }
            g2.setColor(fundo);
            g2.fill(forma);
            if (borda != null) {
                g2.setColor(borda);
                g2.setStroke(new BasicStroke(1f));
                // The half-pixel offset and size minus one keep the 1 px stroke inside the bounds
                // and crisp.
                g2.draw(new RoundRectangle2D.Float(0.5f, 0.5f, w - 1, h - 1, 16, 16));
            }
            g2.setFont(getFont());
            g2.setColor(texto);
            FontMetrics fm = g2.getFontMetrics();
            String t = getText();
            // (h - height) / 2 + ascent gives the baseline that centres the text vertically.
            g2.drawString(t, (w - fm.stringWidth(t)) / 2, (h - fm.getHeight()) / 2 + fm.getAscent());
            // foco do teclado: anel
            if (isFocusOwner() && habilitado) {
                g2.setColor(Tema.info());
                g2.setStroke(new BasicStroke(2f));
                g2.draw(new RoundRectangle2D.Float(2, 2, w - 4, h - 4, 16, 16));
            }
            g2.dispose();
        }

        @Override
        public Dimension getPreferredSize() {
            Dimension d = super.getPreferredSize();
            // Keeps at least 36 px of height whatever the font gives.
            return new Dimension(d.width, Math.max(d.height, 36));
        }
    }

    // ===================================================================
    // CARTÃO (container com borda e cantos arredondados)
    // ===================================================================

    /** Painel-cartão com fundo e borda do tema; suporta cantos arredondados. */
    public static class Cartao extends JPanel {
        private final boolean suave;

        /** Cria um cartão padrão. */
        public Cartao() { this(false); }

        /**
         * @param suave {@code true} para um cartão com fundo suave.
         */
        public Cartao(boolean suave) {
            this.suave = suave;
            setOpaque(false);
            setLayout(new BorderLayout());
            setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = Tema.suavizar((Graphics2D) g.create());
            g2.setColor(suave ? Tema.cartaoSuave() : Tema.cartao());
            g2.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 24, 24));
            g2.setColor(Tema.borda());
            g2.setStroke(new BasicStroke(1f));
            g2.draw(new RoundRectangle2D.Float(0.5f, 0.5f, getWidth() - 1, getHeight() - 1, 24, 24));
            g2.dispose();
            // The rounded shape is painted first. The panel is not opaque, so the super call does
            // not cover it with a rectangular background.
            super.paintComponent(g);
        }
    }

    // ===================================================================
    // HELPERS DE TEXTO
    // ===================================================================

    /** Cria um rótulo transparente com fonte e cor definidas. */
    public static JLabel rotulo(String texto, Font fonte, Color cor) {
        JLabel l = new JLabel(texto);
        l.setFont(fonte);
        l.setForeground(cor);
        return l;
    }

    /** Cabeçalho de seção (caixa-alta, fraco). */
    public static JLabel secao(String texto) {
        JLabel l = new JLabel(texto.toUpperCase());
        l.setFont(Tema.secao());
        l.setForeground(Tema.textoFraco());
        return l;
    }

    // ===================================================================
    // BORDA ARREDONDADA (usada por campos)
    // ===================================================================

    /** Borda arredondada do tema. */
    public static class BordaArredondada extends AbstractBorder {
        private final int raio;
        private final Insets margem;

        /**
         * @param raio raio do contorno arredondado.
         * @param margem espaçamento interno.
         */
        public BordaArredondada(int raio, Insets margem) {
            this.raio = raio;
            this.margem = margem;
        }

        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
            Graphics2D g2 = Tema.suavizar((Graphics2D) g.create());
            g2.setColor(Tema.borda());
            g2.setStroke(new BasicStroke(1f));
            // RoundRectangle2D takes arc diameters, hence raio * 2.
            g2.draw(new RoundRectangle2D.Float(x + 0.5f, y + 0.5f, w - 1, h - 1, raio * 2, raio * 2));
            g2.dispose();
        }

        /**
         * Both overloads return the stored Insets object itself, so changing the returned object
         * changes this border's margin.
         */
        @Override public Insets getBorderInsets(Component c) { return margem; }
        @Override public Insets getBorderInsets(Component c, Insets i) { return margem; }
    }

    private static void estilizarCampo(JTextField f) {
        f.setFont(Tema.corpo());
        f.setForeground(Tema.texto());
        f.setCaretColor(Tema.ouro());
        f.setBackground(Tema.cartaoSuave());
        // The field stays opaque, so its background fills the full rectangle, and the rounded
        // border is drawn over it.
        f.setBorder(new BordaArredondada(Tema.RAIO_PEQ, new Insets(9, 12, 9, 12)));
        f.setOpaque(true);
    }

    /** Cria um campo de texto arredondado. */
    public static JTextField campoTexto() { JTextField f = new JTextField(); estilizarCampo(f); return f; }

    /** Cria um campo de senha arredondado. */
    public static JPasswordField campoSenha() {
        JPasswordField f = new JPasswordField();
        estilizarCampo(f);
        f.setEchoChar('\u2022');
        return f;
    }

    // ===================================================================
    // COMPONENTES ESPECIAIS
    // ===================================================================

    /** Caixa de marcação estilizada com rótulo. */
    public static class CaixaMarcar extends JComponent {
        private static final long serialVersionUID = 1L;
        private static final int LADO = 17;
        private boolean marcada;
        private boolean sobre;
        private final String texto;
        private Runnable aoMudar;

        /** Cria a caixa de marcação com o rótulo informado. */
        public CaixaMarcar(String rotulo) {
            // A null label is stored as an empty string, so painting and measuring never see null.
            this.texto = rotulo == null ? "" : rotulo;
            setOpaque(false);
            setFont(Tema.pequena());
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent e) { sobre = true; repaint(); }
                @Override public void mouseExited(MouseEvent e) { sobre = false; repaint(); }
                @Override public void mouseClicked(MouseEvent e) {
                    // Toggles and runs the single listener only on a user click and only when
                    // enabled. setMarcada on its own never runs it.
                    if (isEnabled()) { setMarcada(!marcada); if (aoMudar != null) aoMudar.run(); }
                }
            });
        }

        /** {@code true} se a caixa está marcada. */
        public boolean isMarcada() { return marcada; }

        /** Define o estado da marcação. */
        public void setMarcada(boolean m) { if (this.marcada != m) { this.marcada = m; repaint(); } }

        /** Define um ouvinte invocado ao alternar. */
        public void aoMudar(Runnable r) { this.aoMudar = r; }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = Tema.suavizar((Graphics2D) g.create());
            int h = getHeight();
            int y = (h - LADO) / 2;
            RoundRectangle2D.Float caixa = new RoundRectangle2D.Float(0, y, LADO, LADO, 6, 6);
            boolean habilitado = isEnabled();
            if (marcada && habilitado) {
                g2.setColor(Tema.ouro());
                g2.fill(caixa);
                g2.setColor(Tema.isEscuro() ? new Color(0x14171D) : Color.WHITE);
                g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                // The check mark coordinates are laid out for the 17 px box and shifted by y to
                // follow vertical centring.
                Path2D.Float check = new Path2D.Float();
                check.moveTo(4, y + 8.84f);
                check.lineTo(7.14f, y + LADO - 4.5f);
                check.lineTo(13.5f, y + 4.5f);
                g2.draw(check);
            } else {
                g2.setColor(sobre && habilitado ? Tema.cartaoSuave() : Tema.cartao());
                g2.fill(caixa);
                g2.setColor(!habilitado ? Tema.borda() : sobre ? Tema.ouro() : Tema.bordaForte());
                g2.setStroke(new BasicStroke(1.5f));
                g2.draw(caixa);
            }
            g2.setFont(getFont());
            g2.setColor(!habilitado ? Tema.textoFraco() : Tema.textoSuave());
            FontMetrics fm = g2.getFontMetrics();
            // Text starts at 24: the 17 px box plus a 7 px gap. getPreferredSize uses the same
            // offset.
            g2.drawString(texto, 24, h / 2f - fm.getHeight() / 2f + fm.getAscent());
            g2.dispose();
        }

        @Override
        public Dimension getPreferredSize() {
            // Falls back to the theme's small font when no font is set.
            FontMetrics fm = getFontMetrics(getFont() == null ? Tema.pequena() : getFont());
            return new Dimension(24 + fm.stringWidth(texto), 22);
        }

        @Override
        public Dimension getMinimumSize() { return getPreferredSize(); }

        /**
         * Minimum, preferred and maximum are equal, so layouts never stretch the box.
         */
        @Override
        public Dimension getMaximumSize() { return getPreferredSize(); }
    }

    /** Controle segmentado (escolha entre opções), estilo "pill". */
    public static class Segmentado extends JComponent {
        private final String[] opcoes;
        private int selecionado;
        private int sobre = -1;
        private final List<Runnable> ouvintes = new ArrayList<>();
        private static final int ALTURA = 30;

        /**
         * @param opcoes rótulos das opções.
         * @param selecionado índice inicial selecionado.
         */
        public Segmentado(String[] opcoes, int selecionado) {
            // opcoes must hold at least one entry, because its length is used as a divisor. The
            // initial index is used as given to place the highlight.
            this.opcoes = opcoes;
            this.selecionado = selecionado;
            setFont(Tema.pequena());
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            MouseAdapter ouvinte = new MouseAdapter() {
                @Override public void mouseMoved(MouseEvent e) { sobre = indice(e.getX()); repaint(); }
                @Override public void mouseExited(MouseEvent e) { sobre = -1; repaint(); }
                @Override public void mouseClicked(MouseEvent e) {
                    int i = indice(e.getX());
                    // A click on the already selected option, or outside any slice, changes
                    // nothing and notifies no one.
                    if (i >= 0 && i != Segmentado.this.selecionado) {
                        Segmentado.this.selecionado = i;
                        repaint();
                        for (Runnable r : ouvintes) r.run();
                    }
                }
            };
            addMouseListener(ouvinte);
            addMouseMotionListener(ouvinte);
        }

        private int indice(int x) {
            // Each option gets an equal slice of the width. The max(1, ...) avoids dividing by
            // zero when the component is narrower than the option count or not yet laid out.
            // Example: 300 px and 3 options give slices of 100, so x = 250 maps to index 2.
            // Leftover pixels past the last full slice map to -1.
            int w = Math.max(1, getWidth() / opcoes.length);
            int i = x / w;
            return (i >= 0 && i < opcoes.length) ? i : -1;
        }

        /** Índice da opção atualmente selecionada. */
        public int getSelecionado() { return selecionado; }

        /** Define um ouvinte invocado ao alterar a seleção. */
        public void aoMudar(Runnable r) { ouvintes.add(r); }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = Tema.suavizar((Graphics2D) g.create());
            int w = getWidth(), h = getHeight();
            g2.setColor(Tema.cartaoSuave());
            g2.fill(new RoundRectangle2D.Float(0, 0, w, h, h, h));
            g2.setColor(Tema.borda());
            g2.draw(new RoundRectangle2D.Float(0.5f, 0.5f, w - 1, h - 1, h, h));
            int seg = w / opcoes.length;
            g2.setColor(Tema.ouro());
            // The highlight sits 2 px inside its slice. Example: w 300, 3 options, selection 1
            // gives x 102 and width 96. An arc equal to h rounds the ends fully.
            g2.fill(new RoundRectangle2D.Float(2 + selecionado * seg, 2, seg - 4, h - 4, h, h));
            g2.setFont(getFont());
            FontMetrics fm = g2.getFontMetrics();
            for (int i = 0; i < opcoes.length; i++) {
                if (i == selecionado) g2.setColor(Tema.isEscuro() ? new Color(0x14171D) : Color.WHITE);
                else g2.setColor(i == sobre ? Tema.texto() : Tema.textoSuave());
                String t = opcoes[i];
                g2.drawString(t, i * seg + (seg - fm.stringWidth(t)) / 2, (h - fm.getHeight()) / 2 + fm.getAscent());
            }
            g2.dispose();
        }

        @Override
        public Dimension getPreferredSize() {
            FontMetrics fm = getFontMetrics(getFont());
            int max = 0;
            for (String o : opcoes) max = Math.max(max, fm.stringWidth(o));
            // Every slice is as wide as the widest label plus 30, so all options look equal.
            // Example: labels of 40 and 60 px give (60 + 30) * 2 = 180.
            return new Dimension((max + 30) * opcoes.length, ALTURA);
        }

        @Override public Dimension getMinimumSize() { return new Dimension(getPreferredSize().width, ALTURA); }
        /**
         * Width may stretch, but height stays fixed at ALTURA in box-style layouts.
         */
        @Override public Dimension getMaximumSize() { return new Dimension(Integer.MAX_VALUE, ALTURA); }
    }

    /** Interruptor deslizante (toggle) com 40x24. */
    public static class Interruptor extends JComponent {
        private boolean ligado;
        private final List<Runnable> ouvintes = new ArrayList<>();

        /** @param ligado estado inicial. */
        public Interruptor(boolean ligado) {
            this.ligado = ligado;
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                @Override public void mouseClicked(MouseEvent e) {
                    if (!isEnabled()) return;
                    // Only a click flips the state and runs every listener. setLigado repaints
                    // without running them.
                    Interruptor.this.ligado = !Interruptor.this.ligado;
                    repaint();
                    for (Runnable r : ouvintes) r.run();
                }
            });
        }

        /** {@code true} se o interruptor está ligado. */
        public boolean isLigado() { return ligado; }

        /** Define o estado do interruptor. */
        public void setLigado(boolean l) { this.ligado = l; repaint(); }

        /** Define um ouvinte invocado ao alternar. */
        public void aoMudar(Runnable r) { ouvintes.add(r); }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = Tema.suavizar((Graphics2D) g.create());
            int w = getWidth(), h = getHeight();
            g2.setColor(ligado ? Tema.ouro() : Tema.bordaForte());
            g2.fill(new RoundRectangle2D.Float(0, 0, w, h, h, h));
            int pad = 3, diam = h - pad * 2;
            // The knob is a circle of h - 6. At 24 px high it is 18 wide, at x 3 when off and at
            // 40 - 18 - 3 = 19 when on.
            int x = ligado ? w - diam - pad : pad;
            g2.setColor(Color.WHITE);
            g2.fillOval(x, pad, diam, diam);
            g2.dispose();
        }

        @Override
        public Dimension getPreferredSize() { return new Dimension(40, 24); }
    }

    /** Pílula de estado (texto + cor de fundo translúcida). */
    public static class Pilula extends JComponent {
        private String texto;
        private Color cor;

        /**
         * @param texto texto da pílula.
         * @param cor cor base (texto e fundo translúcido).
         */
        public Pilula(String texto, Color cor) {
            this.texto = texto;
            this.cor = cor;
            setFont(Tema.mini());
        }

        /** Define o texto e a cor da pílula. */
        public void definir(String texto, Color cor) {
            this.texto = texto;
            this.cor = cor;
            // Revalidates because the preferred width follows the text.
            revalidate();
            repaint();
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = Tema.suavizar((Graphics2D) g.create());
            int w = getWidth(), h = getHeight();
            g2.setColor(Tema.alpha(cor, 38));
            g2.fill(new RoundRectangle2D.Float(0, 0, w, h, h, h));
            g2.setFont(getFont());
            g2.setColor(cor);
            FontMetrics fm = g2.getFontMetrics();
            g2.drawString(texto, (w - fm.stringWidth(texto)) / 2f, (h - fm.getHeight()) / 2f + fm.getAscent());
            g2.dispose();
        }

        @Override
        public Dimension getPreferredSize() {
            FontMetrics fm = getFontMetrics(getFont());
            // 10 px of padding on each side of the text, at a fixed 20 px height.
            return new Dimension(fm.stringWidth(texto) + 20, 20);
        }

        @Override public Dimension getMinimumSize() { return getPreferredSize(); }
        @Override public Dimension getMaximumSize() { return getPreferredSize(); }
    }

    /** Barra de progresso fina com gradiente ouro. */
    public static class Progresso extends JComponent {
        private double valor;

        /** Define o valor (0..1). */
        public void setValor(double v) { this.valor = Math.max(0, Math.min(1, v)); repaint(); }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = Tema.suavizar((Graphics2D) g.create());
            int w = getWidth(), h = getHeight();
            g2.setColor(Tema.cartaoSuave());
            g2.fill(new RoundRectangle2D.Float(0, 0, w, h, h, h));
            // Fills only for a positive value. NaN passes through the clamp in setValor, and this
            // test is false for it, so NaN draws an empty bar.
            if (valor > 0) {
                // The gradient spans the full width, not the filled part. At 0.5 the bar shows
                // only the first half of the gold ramp.
                g2.setPaint(new GradientPaint(0, 0, Tema.ouro(), w, 0, Tema.ouroClaro()));
                g2.fill(new RoundRectangle2D.Float(0, 0, (float) (w * valor), h, h, h));
            }
            g2.dispose();
        }

        @Override
        public Dimension getPreferredSize() { return new Dimension(200, 6); }
    }

    /** Botão só com ícone e distintivo opcional. */
    public static class BotaoIcone extends JButton {
        private Icone.Tipo tipo;
        private boolean sobre;
        private int distintivo;
        private int lado;
        private final boolean comMoldura;

        /**
         * @param tipo ícone a exibir.
         * @param lado tamanho lateral em pixels.
         * @param comMoldura quando {@code true} desenha o fundo.
         */
        public BotaoIcone(Icone.Tipo tipo, int lado, boolean comMoldura) {
            this.tipo = tipo;
            this.lado = lado;
            this.comMoldura = comMoldura;
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setOpaque(false);
            // Never takes keyboard focus, so it paints no focus state.
            setFocusable(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent e) { sobre = true; repaint(); }
                @Override public void mouseExited(MouseEvent e) { sobre = false; repaint(); }
            });
        }

        /** Troca o ícone exibido. */
        public void setTipo(Icone.Tipo t) { this.tipo = t; repaint(); }

        /** Define o número exibido no distintivo de notificação. */
        public void setDistintivo(int n) { this.distintivo = Math.max(0, n); repaint(); }

        /** Define o tamanho lateral preferido. */
        public void setPreferredTamanho(int px) {
            this.lado = px;
            setPreferredSize(new Dimension(px, px));
            revalidate();
        }

        @Override
        public void setEnabled(boolean e) {
            super.setEnabled(e);
            // The hand cursor shows only while the button can be clicked.
            setCursor(Cursor.getPredefinedCursor(e ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
            repaint();
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = Tema.suavizar((Graphics2D) g.create());
            int w = getWidth(), h = getHeight();
            boolean habilitado = isEnabled();
            boolean hover = sobre && habilitado;
            if (comMoldura) {
                g2.setColor(hover ? Tema.cartaoSuave() : Tema.cartao());
                g2.fill(new RoundRectangle2D.Float(0, 0, w, h, 16, 16));
                g2.setColor(Tema.borda());
                g2.draw(new RoundRectangle2D.Float(0.5f, 0.5f, w - 1, h - 1, 16, 16));
            } else if (hover) {
                g2.setColor(Tema.alpha(Tema.textoSuave(), 30));
                g2.fill(new RoundRectangle2D.Float(0, 0, w, h, 16, 16));
            }
            // The icon takes 55% of the shorter side. Example: 32 px gives 17.
            int ic = (int) (Math.min(w, h) * 0.55);
            Color cor = !habilitado ? Tema.alpha(Tema.textoSuave(), 70) : (sobre ? Tema.texto() : Tema.textoSuave());
            Icone.desenhar(g2, tipo, (w - ic) / 2, (h - ic) / 2, ic, cor);
            if (distintivo > 0) {
                // Counts above 9 show "9+" to keep the badge small.
                String txt = distintivo > 9 ? "9+" : String.valueOf(distintivo);
                g2.setFont(Tema.mini());
                FontMetrics fm = g2.getFontMetrics();
                // At least 14 wide, so a single digit sits in a circle. Longer text widens the
                // badge into a pill.
                int dw = Math.max(14, fm.stringWidth(txt) + 8), dh = 14;
                int dx = w - dw - 1, dy = 1;
                g2.setColor(Tema.erro());
                g2.fill(new RoundRectangle2D.Float(dx, dy, dw, dh, dh, dh));
                g2.setColor(Color.WHITE);
                g2.drawString(txt, dx + (dw - fm.stringWidth(txt)) / 2f, dy + (dh - fm.getHeight()) / 2f + fm.getAscent());
            }
            g2.dispose();
        }

        @Override public Dimension getPreferredSize() { return new Dimension(lado, lado); }
        @Override public Dimension getMinimumSize() { return getPreferredSize(); }
        @Override public Dimension getMaximumSize() { return getPreferredSize(); }
    }

    // ===================================================================
    // ROLAGEM (barra fina sem trilho desenhado)
    // ===================================================================

    /** UI do ScrollBar com thumb fino, sem botões e sem trilho desenhado. */
    public static class RolagemUI extends BasicScrollBarUI {
        @Override
        protected void configureScrollBarColors() {
            trackColor = Tema.cartao();
        }

        @Override
        protected JButton createDecreaseButton(int orientacao) { return botaoVazio(); }
        @Override
        protected JButton createIncreaseButton(int orientacao) { return botaoVazio(); }

        /**
         * Zero-size buttons drop the arrows while BasicScrollBarUI still receives the buttons it
         * lays out.
         */
        private JButton botaoVazio() {
            JButton b = new JButton();
            b.setPreferredSize(new Dimension(0, 0));
            b.setMinimumSize(new Dimension(0, 0));
            b.setMaximumSize(new Dimension(0, 0));
            return b;
        }

        @Override
        protected void paintTrack(Graphics g, JComponent c, Rectangle r) { }

        @Override
        protected void paintThumb(Graphics g, JComponent c, Rectangle r) {
            // An empty thumb rectangle or a disabled bar draws nothing.
            if (r.isEmpty() || !scrollbar.isEnabled()) return;
            Graphics2D g2 = Tema.suavizar((Graphics2D) g.create());
            int larg = 6, gap = 2;
            // The thumb is 6 px thick, centred across the bar, with 2 px left free at each end.
            boolean horiz = scrollbar.getOrientation() == JScrollBar.HORIZONTAL;
            int x = horiz ? r.x + gap : r.x + (r.width - larg) / 2;
            int y = horiz ? r.y + (r.height - larg) / 2 : r.y + gap;
            int fw = horiz ? r.width - gap * 2 : larg, fh = horiz ? larg : r.height - gap * 2;
            g2.setColor(isThumbRollover() ? Tema.textoSuave() : Tema.bordaForte());
            g2.fill(new RoundRectangle2D.Float(x, y, fw, fh, larg, larg));
            g2.dispose();
        }
    }

    /** Aplica a {@link RolagemUI} às barras do scroll pane. */
    public static void estilizarRolagem(JScrollPane sp) {
        JScrollBar v = sp.getVerticalScrollBar();
        v.setUI(new RolagemUI());
        // The vertical bar is 10 px wide. The scroll pane ignores the 0 height.
        v.setPreferredSize(new Dimension(10, 0));
        v.setOpaque(false);
        // Scrolls 16 px per unit step instead of Swing's default of 1.
        v.setUnitIncrement(16);
        sp.getHorizontalScrollBar().setUI(new RolagemUI());
    }

    // ===================================================================
    // AUXILIARES DE LAYOUT
    // ===================================================================

    /** Espaçador com a dimensão quadrada informada. */
    public static Component espaco(int px) {
        // A square area, so it spaces by px in either direction of a box layout.
        return Box.createRigidArea(new Dimension(px, px));
    }

    /** FlowLayout que quebra linha e informa a altura de todas as linhas. */
    public static final class FluxoQueQuebra extends FlowLayout {
        private static final long serialVersionUID = 1L;

        /** Cria o layout com alinhamento e espaçamentos. */
        public FluxoQueQuebra(int align, int hgap, int vgap) { super(align, hgap, vgap); }

        @Override
        public Dimension preferredLayoutSize(Container t) { return medir(t); }

        @Override
        public Dimension minimumLayoutSize(Container t) {
            Dimension d = medir(t);
            // Reports a minimum width just under the preferred one. That lets an enclosing layout
            // make the container narrower, and medir then wraps the children into more rows.
            d.width -= (getHgap() + 1);
            return d;
        }

        /**
         * Measures the wrapped height for the container's current width. It walks the visible
         * children the same way FlowLayout places them, starting a new row when the next child
         * would pass the usable width. Example: hgap 5, vgap 5, zero insets and a width of 220
         * give max 210. Three children of 100x20 go on rows at x 100 and 205, then the third
         * wraps. The result is y 25 plus a row of 20, plus 10 of outer vgap, for a height of 55.
         */
        private Dimension medir(Container t) {
            // Holds the AWT tree lock so the child list cannot change while it is being measured,
            // as AWT layout managers do.
            synchronized (t.getTreeLock()) {
                int w = t.getWidth();
                // Before the first layout the width is 0. Treating it as unbounded puts every
                // child on one row, and the returned width is then that row's total plus insets
                // and outer gaps.
                if (w == 0) w = Integer.MAX_VALUE;
                Insets ins = t.getInsets();
                int max = w - (ins.left + ins.right + getHgap() * 2);
                int x = 0, y = 0, linha = 0;
                for (int i = 0; i < t.getComponentCount(); i++) {
                    Component c = t.getComponent(i);
                    // Hidden children take no space and never force a wrap.
                    if (!c.isVisible()) continue;
                    Dimension d = c.getPreferredSize();
                    // The x > 0 test keeps a child wider than max on its own row instead of
                    // wrapping before it. Each row therefore holds at least one child.
                    if (x > 0 && x + getHgap() + d.width > max) {
                        y += linha + getVgap();
                        x = 0;
                        linha = 0;
                    }
                    x += (x > 0 ? getHgap() : 0) + d.width;
                    linha = Math.max(linha, d.height);
                }
                return new Dimension(w == Integer.MAX_VALUE ? x + ins.left + ins.right + getHgap() * 2 : w,
                        y + linha + ins.top + ins.bottom + getVgap() * 2);
            }
        }
    }

    // ===================================================================
    // ANIMAÇÃO
    // ===================================================================

    /**
     * Valor animado no tempo: vai do valor atual ao alvo em {@code duracaoMs},
     * desacelerando no fim, e repinta o dono enquanto corre. Usado na thread
     * de eventos.
     */
    public static final class Transicao {
        private final JComponent dono;
        private final int duracaoMs;
        /** O valor no início da corrida atual e o valor para onde ela vai. */
        private float de, alvo;
        /** Início da corrida atual no relógio, em ms; 0 depois que ela assenta. */
        private long inicio;

        /**
         * @param dono componente repintado enquanto a transição corre.
         * @param inicial valor de partida (já assentado).
         * @param duracaoMs duração de cada ida ao alvo.
         */
        public Transicao(JComponent dono, float inicial, int duracaoMs) {
            this.dono = dono;
            this.duracaoMs = duracaoMs;
            this.de = inicial;
            this.alvo = inicial;
        }

        /** Parte do valor atual rumo a {@code novoAlvo}; nada faz se já for o alvo. */
        public void ir(float novoAlvo) {
            if (novoAlvo == alvo) return;
            // Starting from the value shown now keeps a reversed run smooth halfway.
            de = valor();
            alvo = novoAlvo;
            if (duracaoMs <= 0) {
                de = alvo;
                inicio = 0;
            } else {
                inicio = System.currentTimeMillis();
                // The transition keeps its owner repainting by itself, so hosts need no timer of
                // their own for it.
                Relogio.animar(dono, inicio + duracaoMs);
            }
            if (dono != null) dono.repaint();
        }

        /** Salta direto para {@code v}, sem animar: valor e alvo passam a ser {@code v}. */
        public void fixar(float v) {
            de = v;
            alvo = v;
            inicio = 0;
        }

        /** Valor no instante atual. */
        public float valor() {
            if (inicio == 0) return alvo;
            long t = System.currentTimeMillis() - inicio;
            if (t >= duracaoMs) {
                // Settles once the time is up, so later reads are a plain field read.
                de = alvo;
                inicio = 0;
                return alvo;
            }
            float p = Math.max(0f, t / (float) duracaoMs);
            // Cubic ease-out: fast at first, gentle at the end. Halfway in time gives 87.5%.
            float q = 1f - p;
            return de + (alvo - de) * (1f - q * q * q);
        }

        /** O alvo da transição (o valor final). */
        public float alvo() { return alvo; }

        /** {@code true} enquanto o valor ainda não chegou ao alvo. */
        public boolean correndo() {
            return inicio != 0 && System.currentTimeMillis() - inicio < duracaoMs;
        }
    }

    /**
     * Relógio de quadros compartilhado: repinta componentes no ritmo de
     * {@link Desempenho#intervaloQuadro()} até o prazo pedido para cada um.
     */
    public static final class Relogio {
        /** O componente e até quando, no relógio em ms, ele continua sendo repintado. */
        private static final Map<JComponent, Long> PRAZOS = new HashMap<>();
        private static Timer timer;

        private Relogio() {
        }

        /**
         * Repinta {@code c} a cada quadro até {@code ateMs} (relógio de
         * {@link System#currentTimeMillis()}). Chamadas repetidas estendem o prazo
         * para o maior deles. Barato: pode ser chamado de dentro da pintura.
         */
        public static synchronized void animar(JComponent c, long ateMs) {
            if (c == null) return;
            Long antes = PRAZOS.get(c);
            if (antes == null || antes < ateMs) PRAZOS.put(c, ateMs);
            if (timer == null) {
                timer = new Timer(Desempenho.intervaloQuadro(), e -> quadro());
            }
            if (!timer.isRunning()) {
                // The frame rate is read again at every start, since light mode can change.
                timer.setDelay(Desempenho.intervaloQuadro());
                timer.start();
            }
        }

        /** Um tique: repinta cada componente e larga os que passaram do prazo. */
        private static synchronized void quadro() {
            long agora = System.currentTimeMillis();
            for (Iterator<Map.Entry<JComponent, Long>> it = PRAZOS.entrySet().iterator(); it.hasNext();) {
                Map.Entry<JComponent, Long> e = it.next();
                // The last tick past the deadline still repaints, so the final frame is drawn.
                e.getKey().repaint();
                if (agora >= e.getValue()) it.remove();
            }
            if (PRAZOS.isEmpty()) timer.stop();
        }
    }

    /**
     * Mistura duas cores canal a canal (inclusive a transparência):
     * {@code t = 0} dá {@code a}, {@code t = 1} dá {@code b}.
     */
    public static Color misturar(Color a, Color b, float t) {
        float p = Math.max(0f, Math.min(1f, t));
        return new Color(canal(a.getRed(), b.getRed(), p), canal(a.getGreen(), b.getGreen(), p),
                canal(a.getBlue(), b.getBlue(), p), canal(a.getAlpha(), b.getAlpha(), p));
    }

    private static int canal(int a, int b, float p) {
        return Math.round(a + (b - a) * p);
    }

    // ===================================================================
    // JANELAS E NAVEGADOR
    // ===================================================================

    /**
     * Abre o endereço no navegador do sistema; se não der (sem suporte, sem
     * navegador, endereço inválido), roda {@code seFalhar}.
     */
    public static void abrirNoNavegador(String url, Runnable seFalhar) {
        try {
            // Any failure here, such as no desktop support, no browser or an invalid URI, is
            // handled the same way: the caller's fallback runs.
            Desktop.getDesktop().browse(new URI(url));
        } catch (Exception ex) {
            if (seFalhar != null) seFalhar.run();
        }
    }

    /**
     * Dá à janela o tamanho desejado, limitado à tela, define o mínimo (quando
     * informado) e a centraliza sobre a dona. Chamar antes de mostrar a janela.
     */
    public static void ajustarATela(Window janela, Dimension desejada, Dimension minima, Window dono) {
        if (minima != null) janela.setMinimumSize(minima);
        // Uses the bounds of the screen the window is configured for (an owned window starts on
        // its owner's screen), leaving margins of 80 pixels across and 120 pixels down. For
        // example, 900 by 800 on a 1366 by 768 screen becomes 900 by 648.
        Rectangle tela = janela.getGraphicsConfiguration().getBounds();
        janela.setSize(Math.min(desejada.width, tela.width - 80),
                Math.min(desejada.height, tela.height - 120));
        janela.setLocationRelativeTo(dono);
    }

    /**
     * {@code true} quando o botão foi solto sobre o próprio componente: um
     * clique arrastado para fora e solto em outro lugar fica cancelado.
     */
    public static boolean soltouDentro(MouseEvent e) {
        Component c = e.getComponent();
        return c != null && c.contains(e.getPoint());
    }
}
