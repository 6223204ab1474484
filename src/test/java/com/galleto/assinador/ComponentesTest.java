package com.galleto.assinador;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JComponent;

import org.junit.jupiter.api.Test;

class ComponentesTest {

    @Test
    void transicaoAndaAteOAlvoRepintandoODonoEFixarSalta() throws Exception {
        AtomicInteger repinturas = new AtomicInteger();
        JComponent dono = new JComponent() {
            private static final long serialVersionUID = 1L;
            @Override
            public void repaint(long tm, int x, int y, int w, int h) {
                repinturas.incrementAndGet();
            }
        };
        Componentes.Transicao t = new Componentes.Transicao(dono, 0f, 200);
        t.ir(1f);
        assertTrue(t.correndo());
        assertTrue(t.valor() < 1f);
        assertEquals(1f, t.alvo());

        Thread.sleep(350);
        assertEquals(1f, t.valor());
        assertFalse(t.correndo());
        // The transition keeps its owner repainting by itself while it runs.
        assertTrue(repinturas.get() > 2, "repinturas: " + repinturas.get());

        t.fixar(0f);
        assertEquals(0f, t.valor());
        assertEquals(0f, t.alvo());
        assertFalse(t.correndo());
    }
}
