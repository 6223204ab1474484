/*
 * Draws a spinning three-quarter arc with an arrowhead as a Swing icon, in the component's
 * foreground colour. A Swing timer advances the angle by 12 degrees every 40 ms and repaints the
 * owner, so one full turn takes 30 ticks, or 1.2 s. iniciar and parar start and stop that timer.
 * paintIcon reads the current angle to rotate the drawing.
 */
package com.galleto.assinador;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.geom.Path2D;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.Timer;

/** Ícone de arco rotativo para indicar processamento sem assets externos. */
final class IconeGirando implements Icon {

    private final JComponent dono;
    private final int lado;
    private final Timer relogio;
    private int angulo;

    IconeGirando(JComponent dono, int lado) {
        this.dono = dono;
        this.lado = lado;
        // Swing timers fire on the event dispatch thread, so angulo is changed on the same thread
        // that paints.
        relogio = new Timer(40, e -> {
            angulo = (angulo + 12) % 360;
            dono.repaint();
        });
    }

    void iniciar() {
        // The guard keeps repeated calls from restarting a running timer.
        if (!relogio.isRunning()) relogio.start();
    }

    void parar() {
        relogio.stop();
    }

    @Override
    public int getIconWidth() {
        return lado;
    }

    @Override
    public int getIconHeight() {
        return lado;
    }

    @Override
    public void paintIcon(Component c, Graphics graficos, int x, int y) {
        // Draws on a copy of the graphics, so the rotation and stroke do not leak to the caller;
        // the copy is disposed in finally.
        Graphics2D g = (Graphics2D) graficos.create();
        // Um arco de três quartos com uma ponta de seta no início, girado pelo ângulo atual.
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            g.setColor(c.getForeground());

            double cx = x + lado / 2.0;
            double cy = y + lado / 2.0;
            // Leaves a 2 px margin. For example, lado 18 gives a centre 9 px in, a radius of 7 and
            // a stroke of 2.
            double raio = lado / 2.0 - 2;
            float espessura = Math.max(1.5f, lado / 9.0f);
            g.rotate(Math.toRadians(angulo), cx, cy);
            g.setStroke(new BasicStroke(espessura, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

            // Starts at 90° (top) and sweeps −270°, that is clockwise round to 180° (left), which
            // leaves the upper-left quarter open.
            Arc2D arco = new Arc2D.Double(cx - raio, cy - raio, raio * 2, raio * 2, 90, -270, Arc2D.OPEN);
            g.draw(arco);

            double ponta = lado / 2.6;
            // The arrowhead sits at the arc's left end point, as a triangle pointing up.
            double x0 = cx - raio;
            double y0 = cy;
            Path2D seta = new Path2D.Double();
            seta.moveTo(x0, y0 - ponta * 0.6);
            seta.lineTo(x0 + ponta / 2, y0 + ponta * 0.2);
            seta.lineTo(x0 - ponta / 2, y0 + ponta * 0.2);
            seta.closePath();
            g.fill(seta);
        } finally {
            g.dispose();
        }
    }
}
