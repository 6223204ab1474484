/*
 * Gives a modal dialog an owner window when the caller has none on screen, as at startup before
 * the main window exists. The anchor is an undecorated, practically invisible frame carrying the
 * program icon, so the dialog gets a taskbar entry and does not open behind other programs'
 * windows. One anchor is shared by nested dialogs through a use count; soltar releases one use and
 * disposes the anchor when the last one ends. Both calls run on the Swing event thread.
 */
package com.galleto.assinador;

import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.JFrame;

/** Âncora para diálogos sem janela dona visível. */
final class AncoraDeJanela {

    /** A âncora compartilhada, ou null quando nenhum diálogo a usa. */
    private static JFrame ancora;
    /** Quantos diálogos ainda usam a âncora. */
    private static int usos;

    private AncoraDeJanela() {
    }

    /**
     * A própria {@code dono} quando ela está na tela; senão, a âncora do
     * programa. Devolva sempre o resultado a {@link #soltar(Window)}.
     */
    static synchronized Window donoOuAncora(Window dono) {
        if (dono != null && dono.isShowing()) {
            return dono;
        }
        if (ancora == null) {
            ancora = criar();
        }
        usos++;
        return ancora;
    }

    /**
     * Libera o que {@link #donoOuAncora(Window)} devolveu: fecha a âncora
     * quando o último diálogo que a usava termina. Para uma dona comum ou
     * {@code null}, nada faz.
     */
    static synchronized void soltar(Window w) {
        if (w == null || w != ancora) {
            return;
        }
        if (--usos <= 0) {
            usos = 0;
            ancora.dispose();
            ancora = null;
        }
    }

    private static JFrame criar() {
        JFrame f = new JFrame(Tema.APP_CURTO);
        f.setUndecorated(true);
        f.setIconImages(Icones.doPrograma());
        f.setSize(new Dimension(1, 1));
        // Centred on the screen, so a dialog centred over the anchor lands in the middle.
        Rectangle tela = GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getDefaultScreenDevice().getDefaultConfiguration().getBounds();
        f.setLocation(tela.x + tela.width / 2, tela.y + tela.height / 2);
        // Fully transparent where the system allows it; otherwise it stays a single pixel.
        if (GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
                .isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.TRANSLUCENT)) {
            f.setOpacity(0f);
        }
        f.setVisible(true);
        return f;
    }
}
