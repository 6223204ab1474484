/*
 * Draws the top-bar credit pill: a connection dot, the balance in words or as a rolling digit
 * counter, and a currency side that opens a purchase popup. Mouse presses are split by comparing x
 * with divisoria(), which depends on the current text width. The left side signs in or starts a
 * refresh; the right side toggles MenuCompra. The host calls definirConexao, definirSaldo and
 * definirFalha, and must answer every comecarAtualizacao with terminarAtualizacao. Transicao
 * values feed the painting, and paintComponent keeps asking animar for frames while any of them is
 * still moving. Pricing configuration is static and shared by all instances, and MenuCompra
 * fetches it off the EDT.
 */
package com.galleto.assinador;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;

import com.galleto.assinador.Componentes.Transicao;

import static com.galleto.assinador.Componentes.Relogio.animar;
import static com.galleto.assinador.Componentes.misturar;
import static com.galleto.assinador.Tema.alpha;
import static com.galleto.assinador.Tema.aviso;
import static com.galleto.assinador.Tema.borda;
import static com.galleto.assinador.Tema.cartao;
import static com.galleto.assinador.Tema.corpo;
import static com.galleto.assinador.Tema.erro;
import static com.galleto.assinador.Tema.fonte;
import static com.galleto.assinador.Tema.isEscuro;
import static com.galleto.assinador.Tema.ouro;
import static com.galleto.assinador.Tema.ouroClaro;
import static com.galleto.assinador.Tema.ouroEscuro;
import static com.galleto.assinador.Tema.suavizar;
import static com.galleto.assinador.Tema.textoSuave;

/**
 * Pílula de créditos da barra de topo: indicador de conexão, saldo e menu de compra.
 *
 * • clicar no saldo atualiza o número (com a seta girando ao lado);
 * • sem conta, clicar no saldo leva a entrar na conta;
 * • clicar no lado do cifrão abre o menu de compra (pacotes, botão principal,
 *   links de conta e rodapé com preço e meios de pagamento).
 *
 * A setinha ao lado do cifrão aponta para baixo com o menu fechado e para cima
 * com ele aberto.
 */
public final class PilulaCreditos extends JComponent {

    private static final long serialVersionUID = 1L;

    private static final Color VERDE = new Color(0x35C759); // conectado
    private static final Color CINZA = new Color(0x6B7684); // desconectado
    /**
     * Height of the drawn pill in pixels. Painting centres it vertically with top = (h - ALTURA) /
     * 2 when the component is taller.
     */
    private static final int ALTURA = 36;

    /** Duração mínima da volta da seta na atualização. */
    private static final int MIN_GIRO_MS = 750;

    /** Ações disparadas pela pílula. */
    public interface Acoes {
        void atualizarSaldo();
        void entrar();
        void comprar();
        void criarConta();
        void testarConexao();
        void abrirConta();
        /** JSON da configuração pública (preço e meios de pagamento). Chamado fora da EDT. */
        String configPublica();
    }

    private final Acoes acoes;

    /**
     * Drives only the dot colour while idle; during a refresh the indicator is green whatever this
     * says.
     */
    private boolean conectado;
    private boolean comConta;
    /**
     * -1 means no balance has been received yet. definirSaldo treats a negative previous value as
     * unknown and never rolls from it.
     */
    private int creditos = -1;
    /**
     * When the balance is zero or less, this picks the warning colour over the error colour for
     * "sem créditos".
     */
    private boolean emergencia;
    private String dicaConexao = "";
    private String dicaSaldo = "";

    // Animações: 0..1 e alvo
    private final Transicao seta = new Transicao(this, 0f, 260);
    /**
     * Roulette progress: below 1 the text is interpolated between numeroDe and creditos; at 1 it
     * shows creditos.
     */
    private final Transicao numero = new Transicao(this, 0f, 1150);
    /**
     * Gold flash behind the balance side and on the border. correrNumero sets it to 1 and lets it
     * decay to 0.
     */
    private final Transicao destaque = new Transicao(this, 0f, 1500);
    /**
     * Green glow behind the number, started only when the balance increased.
     */
    private final Transicao brilho = new Transicao(this, 0f, 900);
    /**
     * Error shake. terminarAtualizacao sets it to 1 on failure and it decays to 0, which also
     * damps the sine offset in paintComponent.
     */
    private final Transicao sacudida = new Transicao(this, 0f, 520);
    /**
     * Realce de hover de cada lado da pílula:
     *  • sobreSaldo controla o leve fundo sobre a parte do saldo;
     *  • sobreMenu controla o fundo dourado do lado do cifrão.
     */
    private final Transicao sobreSaldo = new Transicao(this, 0f, 160);
    private final Transicao sobreMenu = new Transicao(this, 0f, 160);
    private boolean girando;        // atualização do saldo em curso
    /**
     * Start time of the spin. It sets the minimum spin length in terminarAtualizacao and the
     * spinner angle in indicador.
     */
    private long giroDesde;
    /**
     * 0 until the first refresh finishes. indicador draws no ring while it is 0.
     */
    private long pulsoEm;           // fim de ciclo: pulso + anel (ok) ou pulso + sacudida (erro)
    private boolean pulsoOk;
    /**
     * Only meaningful while numero is below 1; textoNumero, larguraTexto and texto ignore it once
     * the roll has settled.
     */
    private int numeroDe;           // saldo anterior, origem da roleta

    /**
     * Non-null exactly while a menu is open and not yet chosen from. The pill's arrow, gold
     * highlight and toggle behaviour all read it.
     */
    private MenuCompra menu;

    public PilulaCreditos(Acoes acoes) {
        this.acoes = acoes;
        setOpaque(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        MouseAdapter o = new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                // Recomputed on every event from the current text width, so the boundary moves as
                // the balance text grows or shrinks.
                boolean noLado = e.getX() >= divisoria(); // sobre o cifrão (abre o menu)
                sobreMenu.ir(noLado ? 1f : 0f);   // lado do cifrão acende
                sobreSaldo.ir(noLado ? 0f : 1f);  // lado do saldo: leve fundo
                // Tooltip order is failure reason, balance hint, connection hint, then the
                // instruction. multilinha turns it into HTML only when it spans several lines; the
                // currency side and the no-account case stay single line.
                setToolTipText(multilinha(noLado ? "Comprar créditos"
                        : girando ? "Atualizando o saldo…"
                        : (comConta ? (dicaFalha.isEmpty() ? "" : dicaFalha + "\n") + dicaSaldo
                                + (dicaConexao.isEmpty() ? "" : "\n" + dicaConexao)
                                + "\nClique para atualizar o saldo."
                        : "Entre na sua conta para ver o saldo.")));
            }
            @Override
            public void mouseExited(MouseEvent e) { sobreMenu.ir(0f); sobreSaldo.ir(0f); }
            @Override
            public void mousePressed(MouseEvent e) {
                // Only left presses act; right and middle presses are ignored completely.
                if (!SwingUtilities.isLeftMouseButton(e)) return;
                if (e.getX() >= divisoria()) {
                    // o segundo clique de um duplo clique não reabre o menu
                    if (e.getClickCount() > 1) return;
                    // Also the only way a pill click closes the menu, because the menu's global
                    // listener ignores presses whose source is the pill.
                    abrirMenu();                   // abre (ou fecha) o menu de compra
                } else if (!comConta) {
                    // Without an account the balance side signs in instead of refreshing.
                    acoes.entrar();
                } else {
                    // comecarAtualizacao returns at once while a refresh is running, so repeated
                    // clicks never send a second request.
                    comecarAtualizacao();          // a volta da seta começa já no clique
                }
            }
        };
        addMouseListener(o);
        addMouseMotionListener(o);
    }

    // ----- estado -----

    public void definirConexao(boolean ok, String dica) {
        this.conectado = ok;
        // A null hint is stored as empty so the tooltip builder can call isEmpty safely.
        this.dicaConexao = dica == null ? "" : dica;
        repaint();
    }

    /**
     * Define o saldo exibido. Não recarrega do servidor.
     *
     * @param sobe se verdadeiro e o saldo de uma conta mudou, a diferença corre
     *             na roleta e é anunciada; senão o número assenta direto.
     */
    public void definirSaldo(boolean comConta, int creditos, boolean emergencia, String dica, boolean sobe) {
        // Only decides whether to revalidate; the animation choice below uses its own, stricter
        // test.
        boolean mudou = comConta != this.comConta || creditos != this.creditos;
        boolean tinhaConta = this.comConta;
        int creditosAnteriores = this.creditos;
        this.comConta = comConta;
        this.emergencia = emergencia;
        this.dicaSaldo = dica == null ? "" : dica;
        this.creditos = creditos;
        // The roll runs only for a real change of a known balance within the same account. A first
        // load (previous -1), signing in or out, or sobe false all take the else branch and show
        // the new number at once.
        if (sobe && tinhaConta && creditosAnteriores >= 0 && creditosAnteriores != creditos && comConta) {
            // Se uma roleta anterior ainda não começou a correr, mantém a origem dela.
            numeroDe = numero.valor() < 1f && numero.alvo() < 1f
                    ? numeroDe : creditosAnteriores;
            // When a queued roll has not started, the older origin is kept, so 10 then 15 then 20
            // during one spin rolls once from 10 to 20. Setting progress to 0 makes textoNumero
            // keep showing the origin until correrNumero runs.
            numero.fixar(0f);
            // Durante o giro da seta a roleta espera: ela corre ao fim da atualização.
            if (!girando) correrNumero();
        } else {
            // Settled at 1, textoNumero and texto show creditos directly and the zero-balance
            // wording can appear.
            numero.fixar(1f); // sem animação: o número assenta direto
        }
        // The text width may change, so the parent is asked to query getPreferredSize again.
        if (mudou) revalidate();
        repaint();
        // The open menu shows the balance too, so it repaints with the pill.
        if (menu != null) menu.repaint();
    }

    /** Corre a roleta até o número já definido e anuncia a diferença. */
    private void correrNumero() {
        // Makes the call from terminarAtualizacao harmless when no roll was queued during the
        // spin.
        if (numero.valor() >= 1f) return; // nada pendente
        numero.ir(1f);
        // Jumping to 1 and then aiming at 0 replays the flash from full strength on every change.
        destaque.fixar(1f);
        destaque.ir(0f);
        if (creditos > numeroDe) { brilho.fixar(1f); brilho.ir(0f); } // só aumento acende
        // The signed difference travels to the overlay; 10 to 17 announces +7, and 17 to 10
        // announces −7 in gold.
        anunciar(creditos - numeroDe);
    }

    /**
     * Mostra a diferença de saldo sobre a pílula, num componente temporário
     * no POPUP_LAYER da janela.
     */
    private void anunciar(int diferenca) {
        // A zero difference or a pill that is not on screen shows nothing, because convertPoint
        // needs a visible hierarchy.
        if (diferenca == 0 || !isShowing()) return;
        JRootPane rp = SwingUtilities.getRootPane(this);
        if (rp == null) return;
        final JLayeredPane camada = rp.getLayeredPane();
        final Anuncio a = new Anuncio(diferenca);
        // The pill origin in layered-pane coordinates, so the overlay lines up over the pill
        // wherever it sits in the window.
        Point p = SwingUtilities.convertPoint(this, 0, 0, camada);
        int folga = Anuncio.FOLGA;   // margem em volta da pílula para os anéis
        // FOLGA on every side leaves room for the expanding rings, and 34 extra pixels below hold
        // the label.
        a.setBounds(p.x - folga, p.y - folga, getWidth() + 2 * folga, getHeight() + 2 * folga + 34);
        camada.add(a, JLayeredPane.POPUP_LAYER);
        // Raises it above anything else already in the popup layer.
        camada.moveToFront(a);
        a.comecar();
    }

    /**
     * Aviso da diferença de saldo: dois anéis que se expandem a partir da pílula
     * e uma etiqueta ("+7 créditos") que surge abaixo dela, desce um pouco e some.
     * O componente se remove sozinho ao fim.
     */
    private final class Anuncio extends JComponent {

        private static final long serialVersionUID = 1L;

        /**
         * Larger than the 22 px maximum ring reach, so the rings stay inside the overlay bounds.
         */
        static final int FOLGA = 26;

        private final int diferenca;
        /**
         * Start instant; paintComponent derives the progress from it, so it must be set in comecar
         * before the first paint.
         */
        private long desde;

        Anuncio(int diferenca) {
            this.diferenca = diferenca;
            setOpaque(false);
        }

        // transparente ao clique: não rouba os cliques do que está por baixo
        @Override public boolean contains(int x, int y) { return false; }

        void comecar() {
            desde = System.currentTimeMillis();
            // Removal fires at 1650 ms, 50 ms after the painted progress reaches 1 at 1600 ms, so
            // the last frame drawn is fully faded.
            animar(this, desde + 1650);
            Timer t = new Timer(1650, e -> {
                Container pai = getParent();
                if (pai != null) {
                    Rectangle r = getBounds();
                    pai.remove(this);
                    // Repaints only the area the overlay covered, using bounds read before
                    // removal.
                    pai.repaint(r.x, r.y, r.width, r.height);
                }
            });
            t.setRepeats(false);
            t.start();
        }

        @Override
        protected void paintComponent(Graphics g0) {
            Graphics2D g = suavizar((Graphics2D) g0.create());
            // progresso 0 -> 1 em 1,6 s
            float p = Math.min(1f, (System.currentTimeMillis() - desde) / 1600f);
            // queda em ouro, aumento em verde
            Color cor = diferenca < 0 ? ouro() : VERDE;
            // contorno da pílula dentro deste componente
            float pw = PilulaCreditos.this.getWidth(), ph = ALTURA;
            // Rebuilds the pill outline inside the overlay with the same vertical centering the
            // pill itself uses, shifted by the FOLGA margin.
            float px = FOLGA, py = FOLGA + (PilulaCreditos.this.getHeight() - ALTURA) / 2f;
            // dois anéis defasados que crescem e esmaecem
            for (int pulso = 0; pulso < 2; pulso++) {
                // Ring 0 runs for p from 0 to 0.7 and ring 1 for p from 0.18 to 0.88. Outside its
                // window a ring is skipped.
                float lp = (p - pulso * 0.18f) / 0.70f;
                if (lp <= 0 || lp >= 1) continue;
                // Ease-out on reach: at lp = 0.5, out = 0.75, so the ring is 16.5 px out with
                // alpha 85 and stroke 1.7 px.
                float out = 1f - (1f - lp) * (1f - lp);
                float alcance = 22f * out;
                int alpha = (int) (170f * (1f - lp));
                g.setColor(alpha(cor, alpha));
                g.setStroke(new BasicStroke(0.6f + 2.2f * (1f - lp)));
                // The arc equals the full height, so each ring keeps the pill's rounded ends as it
                // grows.
                g.draw(new RoundRectangle2D.Float(
                        px - alcance, py - alcance,
                        pw + 2f * alcance, ph + 2f * alcance,
                        ph + 2f * alcance, ph + 2f * alcance));
            }
            // etiqueta: aparece no primeiro quarto, some no último
            float base = Math.min(1f, p / 0.25f);
            // The label fades in over p 0 to 0.25, holds, then fades out over p 0.75 to 1 while
            // deslocamento goes from 0 to 1.
            float deslocamento = p > 0.75f ? (p - 0.75f) / 0.25f : 0f;
            float alpha = Math.max(0f, Math.min(1f, base) * (1f - deslocamento));
            // Below this opacity drawing is skipped.
            if (alpha > 0.01f) {
                String sinal = diferenca < 0 ? "−" : "+";
                String texto = sinal + Math.abs(diferenca)
                        + (Math.abs(diferenca) == 1 ? " crédito" : " créditos");
                Font f = fonte(11, Font.BOLD);
                g.setFont(f);
                FontMetrics fm = g.getFontMetrics();
                // 18 px of padding (the text starts 9 px in), and a corner radius equal to the
                // height gives fully round ends.
                int wl = fm.stringWidth(texto) + 18, h = 20, r = h;
                // alinhada ao início do texto do saldo, logo abaixo da pílula
                float x = px + 10 + 16 + 7;
                // It eases 6 px down while appearing and drops another 6 px while fading, 12 px in
                // all below its resting start.
                float y = py + ph + 6f + (1f - (1f - base) * (1f - base)) * 6f + deslocamento * 6f;
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
                // Soft shadow 2 px under the label before the gradient body.
                g.setColor(new Color(0, 0, 0, 60));
                g.fill(new RoundRectangle2D.Float(x, y + 2, wl, h, r, r));
                g.setPaint(new GradientPaint(0, y, diferenca < 0 ? ouroClaro() : new Color(0x6EE7A0), 0, y + h,
                        diferenca < 0 ? ouro() : VERDE));
                g.fill(new RoundRectangle2D.Float(x, y, wl, h, r, r));
                g.setColor(new Color(0x1E1604));
                // Baseline centred vertically in the 20 px label by half the ascent.
                g.drawString(texto, x + 9, y + h / 2f + fm.getAscent() / 2f - 2f);
            }
            g.dispose();
            // Asks for frames 40 ms apart only until progress reaches 1; the timer in comecar
            // removes the overlay.
            if (p < 1f) animar(this, System.currentTimeMillis() + 40);
        }
    }

    // ----- atualização do saldo -----

    /** Indica se a atualização do saldo está em curso. */
    public boolean atualizando() { return girando; }

    /** Dispara a atualização do saldo (volta da seta + pedido às ações). */
    public void comecarAtualizacao() {
        // Re-entry is ignored, so at most one refresh request is outstanding until
        // terminarAtualizacao.
        if (girando) return;
        girando = true;
        giroDesde = System.currentTimeMillis();
        // Fades the spinner in; the dot shrinks as seta grows.
        seta.ir(1f);
        // Starts the frame loop; paintComponent keeps it going while girando is true.
        animar(this, giroDesde + 50);
        // Called after the spinner state is set, so a host that finishes synchronously still sees
        // girando true in terminarAtualizacao.
        acoes.atualizarSaldo();
    }

    /**
     * Encerra a atualização, com sucesso ou não. Se terminou antes do giro
     * mínimo, espera até completá-lo.
     */
    public void terminarAtualizacao(final boolean ok) {
        // A reply after 300 ms leaves 450 ms to wait; an old or unset giroDesde gives a negative
        // value and the wrap-up runs at once.
        long falta = MIN_GIRO_MS - (System.currentTimeMillis() - giroDesde);
        Runnable volta = () -> {
            girando = false;
            seta.ir(0f);
            // A balance set during the spin was held back by definirSaldo; it rolls now, after
            // girando is cleared.
            correrNumero(); // o saldo novo corre e anuncia a diferença
            // Starts the 900 ms result ring drawn by indicador.
            pulsoEm = System.currentTimeMillis();
            pulsoOk = ok;
            if (!ok) { sacudida.fixar(1f); sacudida.ir(0f); } // falha sacode a pílula
            // 900 ms matches the ring length in indicador and the pulse check in paintComponent.
            animar(this, pulsoEm + 900);
            repaint();
        };
        if (falta > 0) {
            // The Swing Timer fires on the EDT, so the delayed wrap-up touches the same state as
            // the immediate path.
            Timer t = new Timer((int) falta, e -> volta.run());
            t.setRepeats(false);
            t.start();
        } else {
            volta.run();
        }
    }

    // ----- números -----

    /**
     * Texto do número no quadro atual: durante a roleta, o valor interpolado;
     * parado, o saldo. Nunca negativo.
     */
    private String textoNumero() {
        int n = creditos;
        if (numero.correndo() || numero.valor() < 1f) {
            // Interpolation between origin and target; from 7 to 17 at progress 0.5 this gives 12.
            n = Math.round(numeroDe + (creditos - numeroDe) * numero.valor());
        }
        // Brazilian grouping puts a dot every three digits, as in 1.234. Negative values are shown
        // as 0.
        return String.format(new Locale("pt", "BR"), "%,d", Math.max(0, n));
    }

    private String textoRotulo() {
        if (!comConta) return "Entre na sua conta";
        // Zero and negative balances share this label.
        if (creditos <= 0) return "sem créditos";
        return creditos == 1 ? "crédito" : "créditos";
    }

    /** Largura do trecho central (número + rótulo) para dimensionar a pílula. */
    private int larguraTexto() {
        // The same fonts texto uses, so the measured width matches what is painted.
        FontMetrics fNum = getFontMetrics(corpo().deriveFont(Font.BOLD));
        FontMetrics fRot = getFontMetrics(corpo());
        // Durante a roleta, reserva espaço para o maior dos dois saldos.
        boolean mostrando = numero.correndo() || numero.valor() < 1f;
        // When a positive balance is shown, or a roll is in progress, the width is sized for
        // digits; otherwise it is the width of the plain label.
        if (comConta && (creditos > 0 || mostrando)) {
            // Reserves room for the larger of origin and target, so rolling 999 to 1.000 never
            // clips the fourth digit.
            int maior = Math.max(creditos, mostrando ? numeroDe : creditos);
            return larguraNumero(fNum, maior) + 5 + fRot.stringWidth(creditos == 1 ? "crédito" : "créditos");
        }
        return fRot.stringWidth(textoRotulo());
    }

    /** X da divisória entre o trecho do saldo e o trecho do cifrão. */
    private int divisoria() {
        // The text starts at x 33, after the indicator centred at 18, and 12 px of padding follow.
        // Text 80 px wide puts the divider at 125.
        return 33 + larguraTexto() + 12;
    }

    @Override
    public Dimension getPreferredSize() {
        // With the example above: 125 + 1 for the divider line + 40 for the currency side gives
        // 166.
        return new Dimension(divisoria() + 1 + 40, ALTURA); // + divisória + trecho do cifrão
    }

    @Override
    public Dimension getMinimumSize() { return getPreferredSize(); }

    /**
     * Minimum, preferred and maximum are the same, so layouts give the pill exactly its computed
     * width.
     */
    @Override
    public Dimension getMaximumSize() { return getPreferredSize(); }

    // ----- pintura -----

    @Override
    protected void paintComponent(Graphics g0) {
        Graphics2D g = suavizar((Graphics2D) g0.create());
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        int w = getWidth(), h = getHeight();
        int top = (h - ALTURA) / 2;
        int div = divisoria();
        // Inset half a pixel so the 1 px border falls on whole pixels; the arc equal to ALTURA
        // makes semicircular ends.
        RoundRectangle2D.Float pilula = new RoundRectangle2D.Float(0.5f, top + 0.5f, w - 1, ALTURA - 1, ALTURA, ALTURA);

        g.setColor(cartao());
        g.fill(pilula);

        Shape recorte = g.getClip();
        // Hover and highlight fills below are clipped to the pill shape so their rectangles do not
        // show square corners.
        g.clip(pilula);
        float msaldo = sobreSaldo.valor(), mmenu = sobreMenu.valor();
        if (msaldo > 0.01f) {
            g.setColor(alpha(Tema.texto(), (int) (14 * msaldo)));
            // Hover tint on the balance side, up to alpha 14.
            g.fillRect(0, top, div, ALTURA);
        }
        // Lado do cifrão: acende no hover e fica aceso enquanto o menu está aberto.
        if (mmenu > 0.01f || menu != null) {
            // An open menu forces full strength, so the side stays lit after the pointer leaves.
            float profundidade = menu != null ? 1f : mmenu;
            g.setPaint(new GradientPaint(div, top, alpha(ouro(), (int) (46 * profundidade)),
                    w, top + ALTURA, alpha(ouroClaro(), (int) (30 * profundidade))));
            g.fillRect(div, top, w - div, ALTURA);
        }
        float fd = destaque.valor(); // destaque dourado enquanto a roleta corre
        // Skips near-zero values to avoid painting invisible layers.
        if (fd > 0.02f) {
            g.setColor(alpha(ouro(), (int) (40 * fd)));
            g.fillRect(0, top, div, ALTURA);
        }
        // The clip is restored before the border so the stroke is not cut in half by the pill
        // shape.
        g.setClip(recorte);
        // The border moves toward gold and thickens by up to 1.2 px while the flash decays.
        g.setColor(fd > 0.02f ? misturar(borda(), ouro(), fd) : borda());
        g.setStroke(new BasicStroke(1f + fd * 1.2f));
        g.draw(pilula);
        // Reset so later strokes start from 1 px.
        g.setStroke(new BasicStroke(1f));

        // divisória
        g.setColor(borda());
        // The divider stops 8 px from the top and bottom of the pill.
        g.fillRect(div, top + 8, 1, ALTURA - 16);

        // tremida (erro): senoide amortecida lateral de até ±4 px
        int tx = 0;
        float sk = sacudida.valor();
        if (sk > 0.01f) {
            // Three full oscillations as sk falls from 1 to 0, with amplitude 4 × sk; at sk = 0.75
            // the offset is -3 px.
            tx = (int) Math.round(Math.sin((1f - sk) * Math.PI * 6) * 4 * sk);
        }

        // trecho esquerdo: indicador + texto/roleta
        int xTrecho = 18 + tx;
        // Only the left side shakes; the currency side keeps its position.
        indicador(g, xTrecho, top + ALTURA / 2f);
        texto(g, 33 + tx, top);

        // trecho direito: cifrão
        cifrao(g, div + 1, top, w - div - 1);

        // reajusta o tamanho quando a largura do texto mudou
        if (!numero.correndo() && getWidth() != getPreferredSize().width && getWidth() > 0) {
            // Deferred out of painting, and skipped during a roll because larguraTexto already
            // reserves the wider value. This resizes once the text settles.
            SwingUtilities.invokeLater(this::revalidate);
        }

        // continua o ciclo enquanto houver animação em curso
        if (girando || seta.correndo() || numero.correndo() || brilho.correndo()
                || sacudida.correndo() || destaque.correndo()
                || System.currentTimeMillis() - pulsoEm < 900) {
            // Frames every 50 ms while spinning, while any transition runs, or within 900 ms after
            // a refresh ends.
            animar(this, System.currentTimeMillis() + 50);
        }

        g.dispose();
    }

    /**
     * Indicador de conexão: ponto verde (conectado) ou cinza, que dá lugar a uma
     * seta circular girando durante a atualização.
     */
    private void indicador(Graphics2D g, float cx, float cy) {
        // seta aparece/some com transição
        float s = seta.valor();
        // Green whenever the spinner is active or still visible; connection state decides only
        // when idle.
        Color cor = girando || s > 0.02f ? VERDE : (conectado ? VERDE : CINZA);

        // anel expansivo ao terminar: verde (sucesso) ou cor de erro
        long dt = System.currentTimeMillis() - pulsoEm;
        // pulsoEm > 0 keeps the ring hidden before the first completed refresh.
        if (pulsoEm > 0 && dt < 900) {
            float p = dt / 900f;
            // The radius grows from 5 to 14 px as alpha falls from 120 to 0 over 900 ms.
            float r = 5 + p * 9;
            g.setColor(alpha(pulsoOk ? VERDE : erro(), (int) (120 * (1f - p))));
            g.setStroke(new BasicStroke(1.6f));
            g.draw(new Ellipse2D.Float(cx - r, cy - r, r * 2, r * 2));
        }

        // o ponto encolhe enquanto a seta aparece; verde ganha um halo
        if (s < 0.98f) {
            // The dot shrinks from 9 px to 0 as the spinner appears, and is skipped once it is
            // almost gone.
            float pr = 9f * (1f - s);
            // The green halo fades out by the time the spinner is half in.
            if (cor == VERDE && s < 0.5f) {
                g.setColor(alpha(cor, (int) (60 * (1f - s * 2f))));
                g.fill(new Ellipse2D.Float(cx - pr / 2 - 3, cy - pr / 2 - 3, pr + 6, pr + 6));
            }
            g.setColor(cor);
            g.fill(new Ellipse2D.Float(cx - pr / 2, cy - pr / 2, pr, pr));
        }

        if (s > 0.02f) {
            // uma volta a cada 900 ms desde o início da atualização
            double frac = girando ? (System.currentTimeMillis() - giroDesde) % 900L / 900.0 : 0;
            // A copy carries the rotation, so the caller's transform is untouched.
            Graphics2D h = (Graphics2D) g.create();
            h.rotate(Math.toRadians(frac * 360), cx, cy);
            // The radius grows from 3.3 to 5.5 px as the spinner fades in.
            float r = 5.5f * (0.6f + 0.4f * s); // cresce enquanto aparece
            h.setColor(alpha(VERDE, (int) (255 * Math.min(1f, s * 1.4f))));
            h.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // Starts at 12 o'clock (90°) and sweeps 290° clockwise, ending at -200°, which is the
            // fim angle below.
            h.draw(new Arc2D.Float(cx - r, cy - r, r * 2, r * 2, 90, -290, Arc2D.OPEN)); // 290° a partir das 12h
            double fim = Math.toRadians(-200); // ponta livre do arco
            // The sine is subtracted because screen y grows downward.
            float ax = (float) (cx + r * Math.cos(fim)), ay = (float) (cy - r * Math.sin(fim));
            float tx = (float) Math.sin(fim), ty = (float) Math.cos(fim);         // tangente (sentido dos ponteiros)
            // The normal is the tangent turned 90°; it gives the half-width of the arrowhead.
            float nx = -ty, ny = tx;
            Path2D.Float seta2 = new Path2D.Float();
            // Tip 3.4 px ahead along the tangent, base 1.2 px behind and 3.1 px to each side.
            seta2.moveTo(ax + tx * 3.4f, ay + ty * 3.4f);
            seta2.lineTo(ax - tx * 1.2f + nx * 3.1f, ay - ty * 1.2f + ny * 3.1f);
            seta2.lineTo(ax - tx * 1.2f - nx * 3.1f, ay - ty * 1.2f - ny * 3.1f);
            seta2.closePath();
            h.fill(seta2);
            h.dispose();
        }
    }

    /** "N créditos" / "sem créditos" / "Entre na sua conta". */
    private void texto(Graphics2D g, int x, int top) {
        Font fNum = corpo().deriveFont(Font.BOLD);
        Font fRot = corpo();
        // A baseline centred in the pill by half the label font's ascent, shared by number and
        // label.
        int base = top + ALTURA / 2 + g.getFontMetrics(fRot).getAscent() / 2 - 2;
        if (!comConta) {
            g.setFont(fRot);
            g.setColor(aviso());
            g.drawString(textoRotulo(), x, base);
            return;
        }
        // The zero wording appears only after a roll has settled, so counting down to 0 still
        // shows rolling digits.
        if (creditos <= 0 && !numero.correndo() && numero.valor() >= 1f) {
            g.setFont(fRot);
            // Emergency mode uses the softer warning colour; otherwise the error colour is used.
            g.setColor(emergencia ? aviso() : erro());
            g.drawString(textoRotulo(), x, base);
            return;
        }
        g.setFont(fNum);
        FontMetrics fm = g.getFontMetrics();
        float b = brilho.valor();
        boolean mostrando = numero.correndo() || numero.valor() < 1f;
        // The roll starts from numeroDe; when settled, origin and target are both creditos.
        int de = mostrando ? numeroDe : creditos;
        // Sized for the larger value, as larguraTexto does, so the label does not jump as digits
        // change.
        int wNum = larguraNumero(fm, Math.max(de, creditos));
        // fundo verde quando o saldo aumentou
        if (b > 0.05f) {
            g.setColor(alpha(VERDE, (int) (70 * b)));
            // A green pill behind the digits, padded 4 px on each side.
            g.fill(new RoundRectangle2D.Float(x - 4, base - 14, wNum + 8, 19, 8, 8));
        }
        float fd = destaque.valor();
        Color ouroNum = isEscuro() ? ouroClaro() : ouroEscuro();
        // Up to 80% green while the increase glow lasts, then back to gold.
        Color cor = misturar(ouroNum, VERDE, b * 0.8f);
        // Only for decreases: the colour is pulled toward a lighter gold while the flash lasts.
        if (fd > 0.05f && creditos < de) {
            cor = misturar(cor, isEscuro() ? ouroNum.brighter() : ouroNum, fd);
        }
        g.setColor(cor);
        // Passing 1 when settled makes roleta draw every place at its final digit.
        roleta(g, fm, x, base, de, creditos, mostrando ? numero.valor() : 1f);
        // The unit word sits 5 px after the reserved digit width, matching the 5 in larguraTexto.
        int xRot = x + wNum + 5;
        g.setFont(fRot);
        g.setColor(textoSuave());
        g.drawString(creditos == 1 ? "crédito" : "créditos", xRot, base);
    }

    /** Largura da célula de um algarismo: a do algarismo mais largo. */
    private static int celula(FontMetrics fm) {
        int c = 0;
        // The widest digit makes every place the same width, so text does not shift as digits
        // roll.
        for (char d = '0'; d <= '9'; d++) c = Math.max(c, fm.charWidth(d));
        return c;
    }

    private static int larguraNumero(FontMetrics fm, int valor) {
        String s = String.valueOf(Math.max(0, valor));
        // One dot per full group after the first: 1234 has one and 1000000 has two, while 999 has
        // none.
        int milhares = (s.length() - 1) / 3;
        return s.length() * celula(fm) + milhares * fm.charWidth('.');
    }

    /**
     * Roleta de algarismos: cada casa rola do valor de origem ao de destino.
     * Diferenças grandes são encurtadas (guardando o mesmo algarismo final) e as
     * unidades dão ao menos duas voltas. O ponto de milhar aparece só quando o
     * grupo seguinte tem algarismos.
     */
    private static void roleta(Graphics2D g, FontMetrics fm, int x, int base,
                               int de, int para, float p) {
        int deLimpo = Math.max(0, de);
        int paraLimpo = Math.max(0, para);
        // Place count of the longer of origin and target; the shorter value's higher places are
        // blank.
        int casas = Math.max(String.valueOf(deLimpo).length(), String.valueOf(paraLimpo).length());
        // Digit count of the target; once settled, only places inside it are drawn.
        int cauda = String.valueOf(paraLimpo).length();
        int cela = celula(fm);
        int ponto = fm.charWidth('.');
        // Distance the strip moves per digit step, slightly more than the ascent.
        int passo = fm.getAscent() + 3; // distância vertical entre algarismos vizinhos da fita
        // ease-out-cubic: a fita desacelera até parar no algarismo
        p = Math.max(0f, Math.min(1f, p)); float out = 1f - (1f - p) * (1f - p) * (1f - p);
        Shape recorte = g.getClip();
        int wt = casas * cela + ((casas - 1) / 3) * ponto;
        // The clip keeps neighbouring strip digits from showing above or below the number line.
        g.clipRect(x - 2, base - fm.getAscent() - 1, wt + 4, fm.getAscent() + fm.getDescent() + 2);

        // posição contínua de cada casa (0 = unidades) no quadro atual
        double[] posicoes = new double[casas];
        for (int i = 0; i < casas; i++) {
            long origem = deLimpo / pot(i);
            long destino = paraLimpo / pot(i);
            // Whole prefixes, not single digits, are compared per place, so the tens place of 3 to
            // 58 travels from 0 to 5.
            long diferenca = origem - destino;
            long giro = diferenca;
            if (diferenca != 0) {
                long abs = Math.abs(diferenca);
                long sinal = diferenca > 0 ? 1 : -1;
                if (i == 0) {
                    // Units turn at least 20 steps. From 3 to 58 the difference is -55 and abs >
                    // 40 gives 5 + 20, so the units roll from 3 to 28, which shows 8 like 58.
                    giro = sinal * ((abs > 40 ? abs % 10 : abs) + 20);
                } else if (abs > 12) {
                    // Higher places travel at most 10 to 19 steps, with the same last digit as the
                    // full difference.
                    giro = sinal * (abs % 10 + 10);
                }
            }
            // At the end every place snaps to its exact target, wiping out rounding from the
            // easing.
            posicoes[i] = p >= 1f ? destino : origem - (double) giro * out;
        }

        int ate = x + wt;
        for (int i = 0; i < casas; i++) {
            // Places are drawn right to left, starting at the units cell.
            ate -= cela;
            // o algarismo de baixo e o seguinte, deslocados pela fração
            long baixo = (long) Math.floor(posicoes[i]);
            // frac slides the lower digit down and brings the next one in from above.
            double frac = posicoes[i] - baixo;
            for (int n = 0; n < 2; n++) {
                long candidato = baixo + n;
                // Units always show. Higher places hide zero and below, which blanks leading
                // zeros, and once settled they hide places beyond the target length.
                boolean desenha = i == 0 || candidato > 0 && (p < 1f || i < cauda);
                if (!desenha) continue;
                // floorMod keeps negative strip positions mapped to 0 to 9.
                int d = (int) Math.floorMod(candidato, 10L);
                float y = (float) (base + frac * passo - n * passo);
                String t = String.valueOf(d);
                g.drawString(t, ate + (cela - fm.stringWidth(t)) / 2f, y);
            }
            if ((i + 1) % 3 == 0 && i + 1 < casas) {
                ate -= ponto; // separador de milhar
                // While rolling, the dot appears once the next group has moved past half a step;
                // when settled, only if the target reaches that group.
                boolean temParcela = p < 1f ? posicoes[i + 1] > 0.5 : i + 1 < cauda;
                if (temParcela) {
                    g.drawString(".", ate, base);
                }
            }
        }
        // Restores the caller's clip, which was narrowed for the strip.
        g.setClip(recorte);
    }

    /** 10 elevado a i. */
    private static long pot(int i) {
        // Exact for the place counts used here; past 18 places long would overflow, and an int has
        // at most 10 digits.
        long r = 1L;
        for (int k = 0; k < i; k++) r *= 10L;
        return r;
    }

    /**
     * Cifrão e setinha do menu: a seta aponta para baixo com o menu fechado e
     * para cima com ele aberto; as cores clareiam com o hover ou o menu aberto.
     */
    private void cifrao(Graphics2D g, int x0, int top, int largura) {
        // An open menu pins the currency side at full highlight.
        float m = menu != null ? 1f : sobreMenu.valor();
        g.setFont(fonte(14, Font.BOLD));
        FontMetrics fm = g.getFontMetrics();
        // The dollar sign sits 6 px left of centre to leave room for the arrow 11 px to its right.
        int cx = x0 + largura / 2 - 6;
        int baseCifrao = top + ALTURA / 2 + fm.getAscent() / 2 - 2;
        g.setColor(misturar(ouro(), ouroClaro(), m));
        g.drawString("$", cx - fm.stringWidth("$") / 2, baseCifrao);
        float sx = cx + 11;
        // Nudged down by up to 1.5 px with the highlight.
        float sy = top + ALTURA / 2f + 1f + m * 1.5f;
        Path2D.Float s = new Path2D.Float();
        // Up chevron while the menu is open, down chevron when closed.
        if (menu != null) {
            s.moveTo(sx - 3.5f, sy + 1.5f);
            s.lineTo(sx, sy - 2f);
            s.lineTo(sx + 3.5f, sy + 1.5f);
        } else {
            s.moveTo(sx - 3.5f, sy - 2f);
            s.lineTo(sx, sy + 1.5f);
            s.lineTo(sx + 3.5f, sy - 2f);
        }
        g.setColor(misturar(textoSuave(), ouroClaro(), m));
        g.setStroke(new BasicStroke(1.7f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.draw(s);
    }

    /** Abre o menu de compra, ou fecha-o se já estiver aberto. */
    private void abrirMenu() {
        // Toggle: a second click on the currency side closes the open menu.
        if (menu != null) {
            menu.fechar();
            return;
        }
        JRootPane rp = SwingUtilities.getRootPane(this);
        // A pill outside any root pane cannot host the popup layer, so nothing opens.
        if (rp == null) return;
        menu = new MenuCompra(rp);
        menu.mostrar();
        // Redraws the pill so the arrow and highlight reflect the open menu.
        repaint();
    }

    @Override
    public void removeNotify() {
        // Taking the pill out of its hierarchy also removes the menu and its global and window
        // listeners.
        if (menu != null) menu.fechar();
        super.removeNotify();
    }

    JComponent menuAberto() {
        return menu;
    }

    // ----- menu de compra -----

    /** Quantidades dos pacotes exibidos no menu. */
    static final int[] PACOTES = {10, 25, 50, 100};

    /** Preço por crédito vindo da configuração pública; NaN até ela chegar. */
    private static volatile double precoCredito = Double.NaN;
    /** Faixas de preço publicadas {aPartirDe, preço}, da mais alta (índice 0). */
    private static volatile double[][] faixas;
    /** Créditos gratuitos de uma conta nova — -1 até a configuração chegar. */
    private static volatile int creditosDeTeste = -1;
    /** Meios de pagamento vindos da configuração pública — "" até ela chegar. */
    private static volatile String meios = "";
    /** Momento em que o preço foi recebido (cache de 5 min). */
    private static volatile long configEm;
    /** Evita buscas simultâneas da configuração. */
    private static final java.util.concurrent.atomic.AtomicBoolean BUSCANDO = new java.util.concurrent.atomic.AtomicBoolean();

    /** Moeda no padrão brasileiro (o NBSP do NumberFormat vira espaço). */
    static String moeda(double v) {
        // A non-breaking space in the formatted currency is turned into a plain space.
        return NumberFormat.getCurrencyInstance(new Locale("pt", "BR")).format(v).replace('\u00A0', ' ');
    }

    /** Preço unitário que vale para a quantidade — a faixa mais alta que ela alcança. */
    static double precoPor(int qtd) {
        double[][] f = faixas;
        if (f != null) {
            // Bands are sorted from the highest threshold down, so the first one the amount
            // reaches wins. With {50: 0.90, 25: 0.95} and a base of 1.00, 10 costs 1.00, 25 costs
            // 0.95 and 100 costs 0.90.
            for (double[] t : f) if (qtd >= t[0]) return t[1];
        }
        // No band, or none reached, falls back to the base price, which is NaN until configuration
        // arrives.
        return precoCredito;
    }

    /** Valor do pedido (créditos × preço da faixa), arredondado ao centavo. */
    static double valorDe(int qtd) {
        // Rounded to cents: 25 × 0.95 = 23.75.
        return Math.round(qtd * precoPor(qtd) * 100) / 100.0;
    }

    // Desconto percentual da faixa em relação ao preço base.
    static int descontoDe(int qtd) {
        // No discount while the base price is unknown or not positive, which also avoids dividing
        // by zero.
        if (Double.isNaN(precoCredito) || precoCredito <= 0) return 0;
        // With the bands above, 25 gives round((1 - 0.95) × 100) = 5, drawn as a -5% badge.
        return (int) Math.round((1.0 - precoPor(qtd) / precoCredito) * 100);
    }

    @SuppressWarnings("unchecked")
    static void aplicarConfig(String json) {
        // A failed fetch passing null leaves every value unchanged.
        if (json == null) return;
        try {
            Map<String, Object> r = Json.objetoDe(Json.interpretar(json));
            Object p = r.get("precoCredito");
            // JSON numbers are checked as Double; a missing or non-positive price keeps the
            // previous one and does not refresh the cache time.
            if (p instanceof Double && (Double) p > 0) {
                precoCredito = (Double) p;
                configEm = System.currentTimeMillis();
            }
            Object fx = r.get("faixasCredito");
            // A present list replaces the bands even when all entries are invalid; an empty result
            // clears them to null.
            if (fx instanceof java.util.List) {
                java.util.List<double[]> lista = new java.util.ArrayList<>();
                for (Object item : Json.listaDe(fx)) {
                    Map<String, Object> t = Json.objetoDe(item);
                    Object q = t.get("aPartirDe");
                    Object d = t.get("preco");
                    if (q instanceof Double && d instanceof Double && (Double) d > 0) {
                        lista.add(new double[]{(Double) q, (Double) d});
                    }
                }
                // Descending order is required by precoPor's first-match search.
                lista.sort((a, b) -> Double.compare(b[0], a[0])); // da mais alta para a mais baixa
                // Published as a new array in a single volatile write, so painting never sees a
                // half-filled table.
                faixas = lista.isEmpty() ? null : lista.toArray(new double[0][]);
            }
            Object ct = r.get("creditosDeTeste");
            if (ct instanceof Double) creditosDeTeste = (int) Math.round((Double) ct);
            // Recomputed on every call, so a configuration without the flag clears the payment
            // methods.
            meios = Boolean.TRUE.equals(r.get("pagamentoOnline")) ? "PIX ou cartão" : "";
        } catch (Exception ignorada) {
            // configuração inválida: mantém os valores anteriores
        }
    }

    /** Motivo da última falha, mostrado na dica do saldo. */
    public void definirFalha(String dica) {
        this.dicaFalha = dica == null ? "" : dica;
    }
    /**
     * Shown first in the balance tooltip; the empty default makes the tooltip skip the line.
     */
    private String dicaFalha = "";

    /**
     * Texto com quebras de linha vira HTML para a dica, com os caracteres
     * especiais de HTML escapados; sem quebras, fica como está.
     */
    static String multilinha(String texto) {
        // null and single-line text are returned as they are, since plain tooltips need no HTML.
        if (texto == null || texto.indexOf('\n') < 0) return texto;
        // The ampersand is escaped first so the entities added for < and > are not escaped again.
        return "<html>" + texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\n", "<br>") + "</html>";
    }

    /**
     * Menu de compra: saldo, pacotes, botão principal, links secundários e rodapé
     * com o preço. Aparece abaixo da pílula; fecha por outro clique na pílula,
     * por clique fora, por ESC, ao desativar, minimizar, mover ou redimensionar
     * a janela dona e ao sumir a pílula.
     */
    private final class MenuCompra extends JComponent {

        private static final long serialVersionUID = 1L;

        /**
         * Includes the 10 px margin on each side that holds the shadow.
         */
        static final int LARGURA = 372;

        private final JRootPane raiz;
        private JLayeredPane camada;
        private final Transicao entrada = new Transicao(this, 0f, 200);
        /**
         * Global AWT listener, registered in mostrar and removed in fechar.
         */
        private java.awt.event.AWTEventListener fora;
        private WindowAdapter ouvinteDono;
        private ComponentAdapter moverDono;
        private Window dono;
        /**
         * Makes fechar idempotent, since several listeners may fire it.
         */
        private boolean fechando;
        // impede uma segunda escolha enquanto o menu fecha
        private boolean escolhido;

        // alvos de clique (coordenadas locais), montados no paint e lidos pelo mouse
        private Rectangle rBotao = new Rectangle();
        /**
         * Link hit rectangles sized from the text width, rebuilt on every paint.
         */
        private Rectangle rLink1 = new Rectangle();
        private Rectangle rLink2 = new Rectangle();
        private String sobre = "";
        /**
         * Start of the button's shine sweep; times in the future make the sweep wait.
         */
        private long brilhoDesde;
        /**
         * Outer height, including the same shadow margin as LARGURA.
         */
        static final int ALTURA = 404;

        MenuCompra(JRootPane raiz) {
            this.raiz = raiz;
            setOpaque(false);
            MouseAdapter o = new MouseAdapter() {
                @Override
                public void mouseMoved(MouseEvent e) {
                    // Once something has been chosen, hover stops changing while the menu fades.
                    if (escolhido) return;
                    String onde = alvo(e.getPoint());
                    if (!onde.equals(sobre)) {
                        // Entering the button restarts the shine sweep each time.
                        if (onde.equals("botao")) brilhoDesde = System.currentTimeMillis(); // o brilho passa a cada entrada
                        sobre = onde;
                        setCursor(onde.isEmpty() ? Cursor.getDefaultCursor()
                                : Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                        repaint();
                    }
                }
                @Override
                public void mouseExited(MouseEvent e) { sobre = ""; repaint(); }
                @Override
                public void mousePressed(MouseEvent e) {
                    // Hit areas stay empty until the first paint, so a press before it chooses
                    // nothing.
                    if (escolhido) return;
                    String onde = alvo(e.getPoint());
                    if (onde.isEmpty()) return;
                    // Set before any action runs, so a second press cannot fire another one.
                    escolhido = true;

                    // No botão, o menu esmaece e só é removido depois do intervalo de
                    // duplo clique; nos links, fecha na hora.
                    if (onde.equals("botao")) {
                        sobre = "";
                        setCursor(Cursor.getDefaultCursor());
                        // Fades out but stays in place for now.
                        entrada.ir(0f);
                        if (menu == MenuCompra.this) {
                            // The reference is released at once so the pill shows closed and a new
                            // click can open a new menu while this one fades.
                            menu = null;
                            PilulaCreditos.this.repaint();
                        }
                        Object v = Toolkit.getDefaultToolkit().getDesktopProperty("awt.multiClickInterval");
                        // The menu stays on screen for the double-click interval plus 50 ms (500
                        // ms when the property is missing). The second press lands on this menu,
                        // which ignores it, instead of on what lies beneath.
                        int atraso = (v instanceof Integer ? (Integer) v : 500) + 50;
                        Timer t = new Timer(atraso, ev -> fechar());
                        t.setRepeats(false);
                        t.start();
                    } else {
                        fechar();
                    }
                    // Actions run after closing has begun, so any dialog they open finds the menu
                    // already leaving.
                    switch (onde) {
                        case "botao":
                            // sem conta, o botão cria a conta
                            if (comConta) acoes.comprar(); else acoes.criarConta();
                            break;
                        case "link1":
                            if (comConta) acoes.abrirConta(); else acoes.entrar();
                            break;
                        case "link2": acoes.testarConexao(); break;
                    }
                }
            };
            addMouseListener(o);
            addMouseMotionListener(o);
        }

        /** Encaixa abaixo da pílula (alinhado à direita), dentro da janela. */
        void mostrar() {
            camada = raiz.getLayeredPane();
            PilulaCreditos p = PilulaCreditos.this;
            Point loc = SwingUtilities.convertPoint(p, 0, 0, camada);
            // The 10 px shadow margin is added back so the visible card's right edge lines up with
            // the pill's right edge.
            int x = loc.x + p.getWidth() - LARGURA + 10; // a direita do menu alinha a da pílula
            // Kept at least 8 px inside both sides of the layered pane.
            x = Math.max(8, Math.min(camada.getWidth() - LARGURA - 8, x));
            // Placed 2 px below the pill.
            setBounds(x, loc.y + p.getHeight() + 2, LARGURA, ALTURA);
            camada.add(this, JLayeredPane.POPUP_LAYER);
            camada.repaint(getBounds());

            dono = SwingUtilities.getWindowAncestor(raiz);
            // Fecha em qualquer clique fora deste menu e da pílula, ou com ESC.
            fora = e -> {
                if (e instanceof MouseEvent && e.getID() == MouseEvent.MOUSE_PRESSED) {
                    Object origem = e.getSource();
                    // Presses on the menu or the pill are left to their own handlers; the pill's
                    // handler does the toggling.
                    if (origem instanceof Component
                            && (SwingUtilities.isDescendingFrom((Component) origem, this)
                                || origem == PilulaCreditos.this)) return;
                    // Any other press anywhere in the application closes the menu.
                    fechar();
                } else if (e instanceof java.awt.event.KeyEvent
                        && e.getID() == java.awt.event.KeyEvent.KEY_PRESSED
                        && ((java.awt.event.KeyEvent) e).getKeyCode() == java.awt.event.KeyEvent.VK_ESCAPE) {
                    fechar();
                }
            };
            // Global listeners receive events from every component, so this must be removed in
            // fechar.
            Toolkit.getDefaultToolkit().addAWTEventListener(fora,
                    AWTEvent.MOUSE_EVENT_MASK | AWTEvent.KEY_EVENT_MASK);
            if (dono != null) {
                ouvinteDono = new WindowAdapter() {
                    // Switching away from the window or minimizing it closes the menu.
                    @Override public void windowDeactivated(WindowEvent e) { fechar(); }
                    @Override public void windowIconified(WindowEvent e) { fechar(); }
                };
                // mover ou redimensionar a janela dona também fecha o menu
                moverDono = new ComponentAdapter() {
                    @Override public void componentMoved(ComponentEvent e) { fechar(); }
                    @Override public void componentResized(ComponentEvent e) { fechar(); }
                };
                // Both listeners are stored so fechar can remove them.
                dono.addWindowListener(ouvinteDono);
                dono.addComponentListener(moverDono);
            }
            entrada.fixar(0f);
            // Restarting from 0 plays the fade and slide-in.
            entrada.ir(1f);
            // o brilho do botão começa pouco depois da entrada
            brilhoDesde = System.currentTimeMillis() + 180;
            buscarConfig();
        }

        // Busca a configuração pública fora da EDT, com cache de 5 min; o guarda
        // BUSCANDO evita buscas paralelas.
        private void buscarConfig() {
            // Skips the fetch while a known price is less than five minutes old; an unknown price
            // always fetches.
            if (!Double.isNaN(precoCredito) && System.currentTimeMillis() - configEm < 5 * 60_000L) return;
            // Only the caller that flips the flag from false to true fetches; others rely on that
            // fetch's repaint.
            if (!BUSCANDO.compareAndSet(false, true)) return;
            new SwingWorker<String, Void>() {
                // The host callback runs on a worker thread, keeping network waits off the EDT.
                @Override protected String doInBackground() { return acoes.configPublica(); }
                @Override protected void done() {
                    // done runs on the EDT; failures leave the values as they were.
                    try { aplicarConfig(get()); } catch (Exception ignorada) {
                        // o menu segue com os valores atuais
                    } finally {
                        // Released in finally so a failure does not block later fetches.
                        BUSCANDO.set(false);
                    }
                    // Repaints whichever menu is open now, which may differ from the one that
                    // started the fetch.
                    if (menu != null) menu.repaint();
                }
            }.execute();
        }

        /** Remove o menu e seus ouvintes; chamadas repetidas são ignoradas. */
        void fechar() {
            if (fechando) return;
            fechando = true;
            // The global listener goes first, so no further events reach a closing menu.
            if (fora != null) Toolkit.getDefaultToolkit().removeAWTEventListener(fora);
            if (dono != null) {
                dono.removeWindowListener(ouvinteDono);
                dono.removeComponentListener(moverDono);
            }
            if (camada != null) {
                Rectangle r = getBounds();
                camada.remove(this);
                camada.repaint(r);
            }
            // Touches pill state only if this menu is still the current one or none is. A fading
            // menu closing late leaves a newer one alone.
            if (menu == this || menu == null) {
                menu = null;
                // Clears the hover highlight at once, since mouseExited may never reach the pill.
                sobreMenu.fixar(0f);
                PilulaCreditos.this.repaint();
            }
        }

        private String alvo(Point p) {
            // Checked in this order; the rectangles do not overlap in the layout below.
            if (rBotao.contains(p)) return "botao";
            if (rLink1.contains(p)) return "link1";
            if (rLink2.contains(p)) return "link2";
            return "";
        }

        @Override
        protected void paintComponent(Graphics g0) {
            Graphics2D g = suavizar((Graphics2D) g0.create());
            g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            float ea = entrada.valor();
            // Opacity follows the entrance value, clamped to 0 to 1.
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0f, Math.min(1f, ea))));
            // entra deslizando 8px de cima
            int dy = Math.round((1f - ea) * -8);
            g.translate(0, dy);

            int w = getWidth(), h = getHeight();
            int margem = 10; // folga para a sombra não cortar
            // Card size: 352 × 384 for the 372 × 404 component.
            int cw = w - 2 * margem, ch = h - 2 * margem;

            // sombra em camadas de raio crescente
            for (int k = 8; k >= 1; k--) {
                g.setColor(new Color(0, 0, 0, 9));
                g.fill(new RoundRectangle2D.Float(margem - k, margem - k + 4, cw + 2 * k, ch + 2 * k, 18 + k, 18 + k));
            }
            RoundRectangle2D.Float recorte = new RoundRectangle2D.Float(margem, margem, cw, ch, 18, 18);
            // superfície escura em gradiente vertical
            g.setPaint(new GradientPaint(0, margem, new Color(0x13213F), 0, margem + ch, new Color(0x0A1226)));
            g.fill(recorte);
            Shape clip = g.getClip();
            // The glow is clipped to the card so its radial gradient does not leak into the shadow
            // margin.
            g.clip(recorte);
            // brilho dourado a partir do canto superior direito
            g.setPaint(new RadialGradientPaint(new Point2D.Float(margem + cw * 0.85f, margem),
                    cw * 0.80f, new float[]{0f, 1f}, new Color[]{new Color(212, 175, 82, 52), new Color(212, 175, 82, 0)}));
            g.fillRect(margem, margem, cw, ch);
            g.setClip(clip);
            g.setColor(new Color(212, 175, 82, 110));
            g.setStroke(new BasicStroke(1f));
            g.draw(new RoundRectangle2D.Float(margem + 0.5f, margem + 0.5f, cw - 1, ch - 1, 18, 18));

            int x = margem + 22, y = margem + 30;
            Color tMuted = new Color(0xD4AF52), tTitulo = new Color(0xF0DA9A), tSoft = new Color(0xF3F5F9);
            Color tDim = new Color(0xA9B4C8), tDimmer = new Color(0x7D8AA3);
            Locale pt = new Locale("pt", "BR");

            g.setFont(fonte(10, Font.BOLD));
            g.setColor(tMuted);
            g.drawString("CRÉDITOS ASSINAFACIL", x, y);
            y += 34;

            if (comConta) {
                g.setFont(fonte(32, Font.BOLD));
                g.setColor(tTitulo);
                // The balance uses Brazilian grouping and never shows a negative value.
                String n = String.format(pt, "%,d", Math.max(0, creditos));
                g.drawString(n, x, y);
                // The unit text follows the number's measured width in the 32-point font.
                int xr = x + g.getFontMetrics().stringWidth(n) + 8;
                g.setFont(fonte(14, Font.PLAIN));
                g.setColor(tDim);
                g.drawString(creditos == 1 ? "crédito no saldo" : "créditos no saldo", xr, y);
                y += 22;
                g.setFont(fonte(12, Font.PLAIN));
                g.setColor(tDimmer);
                g.drawString(creditos > 0
                        ? "Rende até " + String.format(pt, "%,d", creditos)
                                + (creditos == 1 ? " remessa" : " remessas") + " · custo antes de assinar"
                        : "O custo de cada remessa aparece antes de assinar.", x, y);
            } else {
                g.setFont(fonte(22, Font.BOLD));
                g.setColor(tTitulo);
                g.drawString("Comece a assinar", x, y);
                y += 22;
                g.setFont(fonte(12, Font.PLAIN));
                g.setColor(tDimmer);
                // The trial offer appears only once configuration has reported a positive number
                // of free credits.
                g.drawString(creditosDeTeste > 0
                        ? "A conta nova já vem com " + creditosDeTeste + " remessas grátis."
                        : "Crie sua conta em assinafacil.example.", x, y);
            }
            y += 22;

            // grade de pacotes (2 colunas × 2 linhas)
            int gap = 10, pw = (cw - 44 - gap) / 2, ph = 64;
            // Prices are shown only once the base price is known; bands alone do not count.
            boolean comPreco = !Double.isNaN(precoCredito); // preço já conhecido
            for (int i = 0; i < PACOTES.length; i++) {
                // Index modulo 2 picks the column and index divided by 2 picks the row, giving a 2
                // × 2 grid for the four packages.
                int px = x + (i % 2) * (pw + gap), py = y + (i / 2) * (ph + gap);
                RoundRectangle2D.Float pacote = new RoundRectangle2D.Float(px, py, pw, ph, 12, 12);
                g.setColor(new Color(255, 255, 255, 10));
                g.fill(pacote);
                g.setColor(new Color(212, 175, 82, 70));
                g.draw(pacote);

                g.setFont(fonte(22, Font.BOLD));
                g.setColor(tSoft);
                String n = String.format(pt, "%,d", PACOTES[i]);
                g.drawString(n, px + 14, py + 30);
                g.setFont(fonte(11, Font.PLAIN));
                g.setColor(tDim);
                // The word is placed after the number measured in the 22-point font, since the
                // current font has already changed to 11 points.
                g.drawString("créditos", px + 14 + g.getFontMetrics(fonte(22, Font.BOLD)).stringWidth(n) + 6, py + 30);
                g.setFont(fonte(12, Font.BOLD));
                g.setColor(comPreco ? tMuted : tDimmer);
                g.drawString(comPreco ? moeda(valorDe(PACOTES[i])) : "preço no site", px + 14, py + 50);

                // selo com o desconto da faixa
                int desc = comPreco ? descontoDe(PACOTES[i]) : 0;
                if (desc > 0) {
                    String t = "-" + desc + "%";
                    g.setFont(fonte(10, Font.BOLD));
                    FontMetrics fmSelo = g.getFontMetrics();
                    int sw = fmSelo.stringWidth(t) + 12, sh = 16;
                    // Right-aligned 10 px from the package edge, on the price line.
                    int sx = px + pw - sw - 10, sy = py + 50 - 12;
                    g.setColor(new Color(212, 175, 82, 225));
                    g.fill(new RoundRectangle2D.Float(sx, sy, sw, sh, sh, sh));
                    g.setColor(new Color(0x14213D));
                    g.drawString(t, sx + 6, sy + sh / 2f + fmSelo.getAscent() / 2f - 2);
                }
            }
            // Below both grid rows and the gap between them.
            int yAposGrade = y + 2 * ph + gap + 22;

            // rodapé: preço por crédito ou faixas, e meios de pagamento
            g.setFont(fonte(11, Font.PLAIN));
            g.setColor(tDimmer);
            String rodape = comPreco
                    ? (faixas != null ? "Pacotes com desconto" : moeda(precoCredito) + " por crédito")
                    : "Preço conferido na página";
            if (!meios.isEmpty()) rodape += " \u00B7 " + meios;
            g.drawString(rodape, x, yAposGrade);
            yAposGrade += 14;

            // botão principal (pílula dourada) + brilho de varredura
            rBotao = new Rectangle(x, yAposGrade + dy, cw - 44, 44);
            boolean cBtn = sobre.equals("botao");
            RoundRectangle2D.Float cta = new RoundRectangle2D.Float(x, yAposGrade, cw - 44, 44, 22, 22);
            g.setPaint(new GradientPaint(0, yAposGrade, cBtn ? new Color(0xF6E3AE) : tTitulo,
                    0, yAposGrade + 44, cBtn ? new Color(0xD9B65E) : tMuted));
            g.fill(cta);
            long decor = System.currentTimeMillis() - brilhoDesde;
            if (decor >= 0 && decor < 1100) { // varredura de 1,1 s
                // The highlight travels from 60 px before the button to 60 px past it in 1.1 s.
                float px = x - 60 + (float) (cw - 44 + 120) * (decor / 1100f);
                Shape c2 = g.getClip();
                g.clip(cta);
                g.setPaint(new GradientPaint(px - 40, 0, new Color(255, 255, 255, 0),
                        px, 0, new Color(255, 255, 255, 90), true));
                g.fillRect((int) px - 40, yAposGrade, 80, 44);
                g.setClip(c2);
            }
            g.setFont(fonte(14, Font.BOLD));
            g.setColor(new Color(0x2A1F05));
            String rc = comConta ? "Comprar créditos  →" : "Criar conta grátis  →";
            // The label is centred horizontally in the 44 px high button.
            g.drawString(rc, x + (cw - 44 - g.getFontMetrics().stringWidth(rc)) / 2, yAposGrade + 28);
            yAposGrade += 66;

            // links secundários
            g.setFont(fonte(12, Font.PLAIN));
            FontMetrics fmL = g.getFontMetrics();
            String l1 = comConta ? "Minha conta e extrato" : "Já tenho conta: entrar";
            String l2 = "Testar a conexão";
            // The hit area starts 13 px above the baseline and is 18 px tall, enough to cover the
            // 12-point text.
            rLink1 = new Rectangle(x, yAposGrade - 13 + dy, fmL.stringWidth(l1), 18);
            // The second link is right-aligned to the button edge.
            rLink2 = new Rectangle(x + cw - 44 - fmL.stringWidth(l2), yAposGrade - 13 + dy, fmL.stringWidth(l2), 18);
            g.setColor(sobre.equals("link1") ? tTitulo : tDim);
            g.drawString(l1, x, yAposGrade);
            g.setColor(sobre.equals("link2") ? tTitulo : tDim);
            g.drawString(l2, x + cw - 44 - fmL.stringWidth(l2), yAposGrade);

            g.dispose();
            // Frames continue while the entrance runs or the sweep is pending or playing; a
            // negative decor, before the sweep starts, also counts.
            if (entrada.correndo() || decor < 1100) {
                animar(this, System.currentTimeMillis() + 40);
            }
        }
    }
}
