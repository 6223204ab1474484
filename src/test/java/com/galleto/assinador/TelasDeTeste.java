/*
 * Test support for driving the program's screens as a user would: finds the window on screen by
 * its title and the components inside it by type and text, fills and clicks them on the event
 * thread, and waits a bounded time for what the screens do in the background. Clicks are queued
 * with invokeLater, because a click that opens a modal dialog does not return until it closes.
 */
package com.galleto.assinador;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

final class TelasDeTeste {

    private static final long PRAZO_MS = 20_000;

    private TelasDeTeste() {}

    /** Roda na thread da interface e devolve o resultado. */
    static <T> T naTela(Callable<T> tarefa) throws Exception {
        Object[] r = new Object[1];
        Exception[] erro = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                r[0] = tarefa.call();
            } catch (Exception e) {
                erro[0] = e;
            }
        });
        if (erro[0] != null) throw erro[0];
        @SuppressWarnings("unchecked")
        T t = (T) r[0];
        return t;
    }

    /** Espera, no máximo o prazo, que a consulta dê um valor (nem nulo, nem falso). */
    static <T> T esperar(String oQue, Callable<T> consulta) throws Exception {
        long fim = System.currentTimeMillis() + PRAZO_MS;
        while (true) {
            T v = naTela(consulta);
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            if (System.currentTimeMillis() > fim) throw new AssertionError("não apareceu: " + oQue);
            Thread.sleep(50);
        }
    }

    /** A janela na tela com este título. */
    static Window janela(String titulo) throws Exception {
        return esperar("a janela \"" + titulo + "\"", () -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && titulo.equals(tituloDe(w))) return w;
            }
            return null;
        });
    }

    private static String tituloDe(Window w) {
        return w instanceof java.awt.Dialog d ? d.getTitle()
                : w instanceof java.awt.Frame f ? f.getTitle() : null;
    }

    /** O primeiro componente visível do tipo, dentro de {@code raiz}, que passa no filtro. */
    static <T extends Component> T achar(Container raiz, Class<T> tipo, Predicate<T> filtro) {
        for (Component c : raiz.getComponents()) {
            if (!c.isShowing()) continue;
            if (tipo.isInstance(c) && filtro.test(tipo.cast(c))) return tipo.cast(c);
            if (c instanceof Container filho) {
                T achado = achar(filho, tipo, filtro);
                if (achado != null) return achado;
            }
        }
        return null;
    }

    /** Todos os componentes visíveis do tipo, na ordem da tela. */
    static <T extends Component> List<T> todos(Container raiz, Class<T> tipo) {
        List<T> lista = new ArrayList<>();
        achar(raiz, tipo, c -> !lista.add(c));
        return lista;
    }

    /** Espera o botão visível com este texto. */
    static AbstractButton botao(Container raiz, String texto) throws Exception {
        return esperar("o botão \"" + texto + "\"",
                () -> achar(raiz, AbstractButton.class, b -> texto.equals(b.getText())));
    }

    /** Clica como o usuário: enfileirado, porque o clique pode abrir um diálogo modal. */
    static void clicar(AbstractButton botao) {
        SwingUtilities.invokeLater(botao::doClick);
    }

    static void clicar(Container raiz, String texto) throws Exception {
        clicar(botao(raiz, texto));
    }

    /** Escolhe um item de um menu da barra da janela. */
    static void menu(javax.swing.JFrame janela, String menu, String item) throws Exception {
        JMenuItem alvo = naTela(() -> {
            JMenuBar barra = janela.getJMenuBar();
            for (int i = 0; i < barra.getMenuCount(); i++) {
                JMenu m = barra.getMenu(i);
                if (!menu.equals(m.getText())) continue;
                for (int j = 0; j < m.getItemCount(); j++) {
                    if (m.getItem(j) != null && item.equals(m.getItem(j).getText())) return m.getItem(j);
                }
            }
            throw new AssertionError("sem o item " + menu + " > " + item);
        });
        clicar(alvo);
    }

    /** Todo o texto visível de rótulos, campos e botões, um por linha, sem marcação HTML. */
    static String texto(Container raiz) {
        StringBuilder s = new StringBuilder();
        for (Component c : todos(raiz, Component.class)) {
            String t = c instanceof JLabel l ? l.getText()
                    : c instanceof JTextComponent tc ? tc.getText()
                    : c instanceof AbstractButton b ? b.getText() : null;
            if (t != null) {
                s.append(t.replaceAll("<br>", " ").replaceAll("<[^>]*>", "")
                        .replace("&lt;", "<").replace("&amp;", "&")).append('\n');
            }
        }
        return s.toString();
    }

    /** Espera o texto aparecer na janela e devolve todo o texto dela. */
    static String esperarTexto(Container raiz, String trecho) throws Exception {
        return esperar("o texto \"" + trecho + "\"", () -> {
            String t = texto(raiz);
            return t.contains(trecho) ? t : null;
        });
    }

    /** A tela de entrada na conta: o diálogo desse título, e não a moldura-âncora dos diálogos sem dono. */
    static Window entrada() throws Exception {
        return esperar("a entrada", () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog d && d.isShowing() && Tema.APP_CURTO.equals(d.getTitle())) return w;
            }
            return null;
        });
    }

    /** Preenche os campos de e-mail e senha da tela, na ordem em que aparecem. */
    static void preencher(Container tela, String email, String senha) throws Exception {
        naTela(() -> {
            achar(tela, JTextField.class, c -> !(c instanceof JPasswordField)).setText(email);
            achar(tela, JPasswordField.class, c -> true).setText(senha);
            return null;
        });
    }

    /** A janela principal na tela, como Main a abre depois da entrada. */
    static JanelaPrincipal janelaPrincipal(Licenca licenca) throws Exception {
        return new JanelaDeTeste(licenca, null).janela;
    }

    /**
     * Fecha o que o teste deixou na tela; um diálogo modal fechado devolve a vez a quem o abriu. A
     * janela principal só para o seu agente ao sair do programa, e a próxima precisa da porta.
     */
    static void fecharTudo() throws Exception {
        for (Window w : naTela(Window::getWindows)) {
            if (w instanceof JanelaPrincipal j) {
                j.agente.parar();
                j.agente.aguardarParado(5000);
            }
        }
        naTela(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing()) w.dispose();
            }
            return null;
        });
    }

    /** Um clique do botão esquerdo no ponto dado do componente, que só desenha o que oferece. */
    static void clicarEm(Component c, int x, int y) {
        SwingUtilities.invokeLater(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED,
                System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1)));
    }

    /**
     * Abre o menu de compra da pílula, pela seta à direita dela, e o devolve já desenhado. A janela
     * que acabou de aparecer ainda pode ser redimensionada pelo servidor gráfico, o que fecha o
     * menu; então ele é aberto de novo.
     */
    static JComponent abrirMenuDaPilula(PilulaCreditos pilula) throws Exception {
        return esperar("o menu de compra", () -> {
            JComponent menu = pilula.menuAberto();
            if (menu == null) clicarEm(pilula, pilula.getWidth() - 6, pilula.getHeight() / 2);
            return menu != null && !((Rectangle) campo(menu, "rLink2")).isEmpty() ? menu : null;
        });
    }

    /** Valor de um campo privado, para o que a tela só desenha. */
    static Object campo(Object dono, String nome) throws Exception {
        Field f = dono.getClass().getDeclaredField(nome);
        f.setAccessible(true);
        return f.get(dono);
    }
}
