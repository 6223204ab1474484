/*
 * Plays the startup splash: a small undecorated window with the program's mark, name and version
 * and a gold bar whose sweep runs while the license loads. Main calls tocar or tocarComRecuo on
 * the event thread. The splash is shown first, then carregar runs once on a background thread, and
 * when it ends (even by an Error) the splash closes and mostrar runs once on the event thread. The
 * hand-off goes through invokeLater, so whatever carregar wrote is visible to mostrar. The splash
 * stays up for at least MINIMO_MS, so a fast load does not flash it. tocarComRecuo is the variant
 * that falls back to running both steps directly when the splash cannot be shown.
 */
package com.galleto.assinador;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/** Abertura do LexSigner: marca, nome e versão enquanto a licença carrega. */
final class Abertura {

    /** O menor tempo que a abertura fica na tela. */
    static final long MINIMO_MS = 700;

    private static final int LARGURA = 420;
    private static final int ALTURA = 230;

    private Abertura() {
    }

    /**
     * Mostra a abertura, roda {@code carregar} em segundo plano e, ao fim,
     * fecha a abertura e roda {@code mostrar} na thread de eventos. Chamar na
     * thread de eventos; volta na hora.
     */
    static void tocar(Runnable carregar, Runnable mostrar) {
        JWindow janela = montar();
        janela.setVisible(true);
        seguir(janela, carregar, mostrar);
    }

    /**
     * Como {@link #tocar(Runnable, Runnable)}, mas, se a abertura não puder
     * ser mostrada, carrega e mostra direto, sem ela.
     */
    static void tocarComRecuo(Runnable carregar, Runnable mostrar) {
        JWindow janela = null;
        try {
            janela = montar();
            janela.setVisible(true);
            seguir(janela, carregar, mostrar);
        } catch (RuntimeException | Error semAbertura) {
            // Nothing of carregar has run yet: seguir only fails before its thread starts.
            System.err.println("[abertura] sem abertura: " + semAbertura);
            if (janela != null) {
                try {
                    janela.dispose();
                } catch (RuntimeException ignorada) {
                    // a janela nem chegou a existir direito
                }
            }
            carregar.run();
            mostrar.run();
        }
    }

    private static JWindow montar() {
        JWindow janela = new JWindow();
        Quadro quadro = new Quadro();
        janela.setContentPane(quadro);
        janela.setSize(LARGURA, ALTURA);
        janela.setLocationRelativeTo(null);
        if (Plataforma.atual().ehWindows()) {
            janela.setIconImages(Icones.doPrograma());
        }
        return janela;
    }

    /** Inicia a carga e os quadros da barra; ao fim da carga, fecha e passa a vez. */
    private static void seguir(JWindow janela, Runnable carregar, Runnable mostrar) {
        Quadro quadro = (Quadro) janela.getContentPane();
        Timer quadros = new Timer(Desempenho.intervaloQuadro(), e -> quadro.repaint());
        long desde = System.currentTimeMillis();
        Thread fio = new Thread(() -> {
            try {
                carregar.run();
            } finally {
                // Queued even when carregar threw an Error, so the program still opens a window.
                SwingUtilities.invokeLater(() -> {
                    long falta = MINIMO_MS - (System.currentTimeMillis() - desde);
                    if (falta > 0) {
                        Timer espera = new Timer((int) falta, e -> fechar(janela, quadros, mostrar));
                        espera.setRepeats(false);
                        espera.start();
                    } else {
                        fechar(janela, quadros, mostrar);
                    }
                });
            }
        }, "lexsigner-abertura");
        quadros.start();
        try {
            fio.start();
        } catch (RuntimeException | Error semFio) {
            // The thread never ran, so carregar has not run either.
            quadros.stop();
            throw semFio;
        }
    }

    /** A abertura sai antes de mostrar abrir a entrada ou a janela principal. */
    private static void fechar(JWindow janela, Timer quadros, Runnable mostrar) {
        quadros.stop();
        janela.dispose();
        mostrar.run();
    }

    /** O desenho da abertura. */
    private static final class Quadro extends JComponent {
        private static final long serialVersionUID = 1L;
        private static final int MARCA = 64;

        private final long nasceu = System.currentTimeMillis();
        /** O escudo do programa, ou null quando os recursos não o têm. */
        private final Image escudo = Icones.escudo(MARCA);

        Quadro() {
            setOpaque(true);
            setPreferredSize(new Dimension(LARGURA, ALTURA));
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = Tema.suavizar((Graphics2D) g.create());
            int w = getWidth(), h = getHeight();
            g2.setColor(Tema.fundoBarra());
            g2.fillRect(0, 0, w, h);
            g2.setColor(Tema.borda());
            g2.drawRect(0, 0, w - 1, h - 1);
            // Gold line along the bottom edge, as under the login header.
            g2.setColor(Tema.ouro());
            g2.fillRect(0, h - 3, w, 3);

            // Fades in over the first 400 ms.
            float entrada = Math.min(1f, (System.currentTimeMillis() - nasceu) / 400f);
            int mx = 34, my = (h - MARCA) / 2 - 14;
            if (escudo != null) {
                g2.drawImage(escudo, mx, my, MARCA, MARCA, null);
            } else {
                // Without the image resource: a gold disc with the initial.
                g2.setColor(Tema.ouro());
                g2.fill(new Ellipse2D.Float(mx, my, MARCA, MARCA));
                g2.setColor(Tema.isEscuro() ? new Color(0x14171D) : Color.WHITE);
                g2.setFont(Tema.fonte(34, Font.BOLD));
                FontMetrics fm = g2.getFontMetrics();
                g2.drawString("L", mx + (MARCA - fm.stringWidth("L")) / 2f,
                        my + (MARCA - fm.getHeight()) / 2f + fm.getAscent());
            }

            int tx = mx + MARCA + 22;
            g2.setColor(Tema.alpha(Tema.texto(), Math.round(255 * entrada)));
            g2.setFont(Tema.fonte(28, Font.BOLD));
            g2.drawString(Tema.APP_CURTO, tx, my + 30);
            g2.setColor(Tema.alpha(Tema.textoSuave(), Math.round(255 * entrada)));
            g2.setFont(Tema.pequena());
            String sub = Tema.APP.substring(Tema.APP.indexOf('—') + 1).trim();
            g2.drawString(sub, tx, my + 52);
            g2.setColor(Tema.alpha(Tema.textoFraco(), Math.round(255 * entrada)));
            g2.setFont(Tema.mini());
            g2.drawString("Versão " + Tema.VERSAO, tx, my + 70);

            // Indeterminate bar: a gold segment sweeps across every 1.3 s while loading.
            int bx = 34, by = h - 40, bw = w - 68, bh = 4;
            Shape trilho = new RoundRectangle2D.Float(bx, by, bw, bh, bh, bh);
            g2.setColor(Tema.cartaoSuave());
            g2.fill(trilho);
            float p = (System.currentTimeMillis() - nasceu) % 1300 / 1300f;
            float seg = bw * 0.3f;
            float sx = bx - seg + (bw + seg) * p;
            g2.clip(trilho);
            g2.setPaint(new GradientPaint(sx, 0, Tema.alpha(Tema.ouro(), 0),
                    sx + seg, 0, Tema.ouroClaro()));
            g2.fill(new RoundRectangle2D.Float(sx, by, seg, bh, bh, bh));
            g2.dispose();
        }
    }
}
