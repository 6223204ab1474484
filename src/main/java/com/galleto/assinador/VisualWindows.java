/*
 * Custom Swing UI delegates for Windows, painted in Tema colors and registered by class name in
 * UIManager. Swing builds each one through its static createUI, which is why every delegate is a
 * public static nested class with that method. instalar writes the keys and related defaults and
 * sets a volatile flag. suspender saves and clears a subset of those keys so that components
 * created meanwhile get the Look&Feel's own UIs. restaurar must then receive that saved array: it
 * writes the values back and walks every window to rebuild components created in between. The
 * delegates share selecao, Contorno and Vazio.
 */
package com.galleto.assinador;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.geom.RoundRectangle2D;
import java.util.Arrays;

import javax.accessibility.Accessible;
import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JViewport;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.DimensionUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.IconUIResource;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.BasicMenuItemUI;
import javax.swing.plaf.basic.BasicPopupMenuSeparatorUI;
import javax.swing.plaf.basic.BasicPopupMenuUI;
import javax.swing.plaf.basic.BasicToolTipUI;
import javax.swing.plaf.basic.ComboPopup;

/**
 * Peças de UI próprias para o Windows: barra de rolagem, combo, menus,
 * separadores e dicas pintados com as cores do {@link Tema}.
 *
 * <p>{@link #instalar} registra as peças no {@link UIManager};
 * {@link #suspender}/{@link #restaurar} retiram e devolvem as chaves
 * temporariamente, por exemplo enquanto um seletor do sistema está aberto.
 * Fora do Windows nada é instalado.
 */
public final class VisualWindows {

    private VisualWindows() {
    }

    /** Largura da barra de rolagem, em pixels. */
    public static final int LARGURA_DA_BARRA = 10;

    /** {@code chave UIManager -> nome da classe da UI}. */
    public static final String[][] PECAS = {
            { "ScrollBarUI", Rolagem.class.getName() },
            { "ComboBoxUI", Combo.class.getName() },
            { "PopupMenuUI", Popup.class.getName() },
            { "MenuItemUI", ItemDeMenu.class.getName() },
            { "PopupMenuSeparatorUI", SeparadorDeMenu.class.getName() },
            { "ToolTipUI", Dica.class.getName() },
    };

    /**
     * Set by instalar and never cleared. Until it is true, suspender returns null, so calling
     * suspender before instalar has no effect.
     */
    private static volatile boolean instalado;

    /** Registra as peças e as propriedades de menu e rolagem no {@link UIManager}; só no Windows. */
    public static void instalar() {
        if (!Plataforma.atual().ehWindows()) {
            return;
        }
        instalado = true;
        for (String[] peca : PECAS) {
            UIManager.put(peca[0], peca[1]);
        }
        UIManager.put("ScrollBar.width", LARGURA_DA_BARRA);
        // Keeps the thumb at least 28 pixels long along the track, even for very long content.
        UIManager.put("ScrollBar.minimumThumbSize", new DimensionUIResource(LARGURA_DA_BARRA, 28));
        // Wrapping values in UIResource types marks them as Look&Feel defaults. Component
        // installDefaults may then replace them, while values the application sets directly are
        // kept.
        UIManager.put("MenuItem.font", new FontUIResource(Tema.corpo()));
        UIManager.put("MenuItem.acceleratorFont", new FontUIResource(Tema.pequena()));
        UIManager.put("MenuItem.border", new BorderUIResource(BorderFactory.createEmptyBorder(6, 10, 6, 14)));
        // Ícones vazios: sem marca de seleção nem seta nos itens de menu.
        UIManager.put("MenuItem.checkIcon", new IconUIResource(new Vazio()));
        UIManager.put("MenuItem.arrowIcon", new IconUIResource(new Vazio()));
        // A straight outline with 6 px vertical and 9 px horizontal insets. Neither this key nor
        // ToolTipUI is suspended, so tooltips keep this look while a system selector is open.
        UIManager.put("ToolTip.border", new BorderUIResource(new Contorno(false, 6, 9)));
    }

    /** Chaves retiradas por {@link #suspender} e devolvidas por {@link #restaurar}. */
    public static final String[] DO_SISTEMA_NO_SELETOR = {
            "ScrollBarUI", "ComboBoxUI", "PopupMenuUI", "MenuItemUI", "PopupMenuSeparatorUI",
            "ScrollBar.width", "ScrollBar.minimumThumbSize",
            "MenuItem.font", "MenuItem.acceleratorFont", "MenuItem.border", "MenuItem.checkIcon", "MenuItem.arrowIcon" };

    /**
     * Retira as chaves de {@link #DO_SISTEMA_NO_SELETOR} do {@link UIManager}.
     * Devolve os valores anteriores para {@link #restaurar}, ou {@code null}
     * quando as peças não estão instaladas.
     */
    public static Object[] suspender() {
        // Off Windows or before instalar, this returns null, and restaurar treats null as nothing
        // to restore.
        if (!Plataforma.atual().ehWindows() || !instalado) {
            return null;
        }
        Object[] valores = new Object[DO_SISTEMA_NO_SELETOR.length];
        for (int i = 0; i < valores.length; i++) {
            // The value is read before it is cleared. Putting null removes the application-level
            // entry, so lookups fall back to the Look&Feel defaults.
            valores[i] = UIManager.get(DO_SISTEMA_NO_SELETOR[i]);
            UIManager.put(DO_SISTEMA_NO_SELETOR[i], null);
        }
        return valores;
    }

    /**
     * Expects the array returned by suspender. A null argument does nothing.
     */
    public static void restaurar(Object[] valores) {
        if (valores == null) {
            return;
        }
        // Bounded by both lengths, so an array of the wrong size neither throws nor writes past
        // the key list.
        for (int i = 0; i < valores.length && i < DO_SISTEMA_NO_SELETOR.length; i++) {
            UIManager.put(DO_SISTEMA_NO_SELETOR[i], valores[i]);
        }
        // Componentes criados durante a suspensão ficaram com as UIs do sistema.
        for (final Window janela : Window.getWindows()) {
            devolverPecas(janela);
        }
    }

    /**
     * Percorre a árvore de componentes e recria a UI dos que ainda usam a
     * classe padrão do Look&amp;Feel para uma das chaves suspensas, incluindo
     * menus de contexto e submenus.
     */
    public static void devolverPecas(Component raiz) {
        if (raiz == null) {
            return;
        }
        // Only these five component kinds are candidates. JMenu is covered as a JMenuItem, and
        // JPopupMenu.Separator as a JSeparator.
        ComponentUI ui = null;
        if (raiz instanceof JScrollBar) {
            ui = ((JScrollBar) raiz).getUI();
        } else if (raiz instanceof JComboBox) {
            ui = ((JComboBox<?>) raiz).getUI();
        } else if (raiz instanceof JPopupMenu) {
            ui = ((JPopupMenu) raiz).getUI();
        } else if (raiz instanceof JMenuItem) {
            ui = ((JMenuItem) raiz).getUI();
        } else if (raiz instanceof JSeparator) {
            ui = ((JSeparator) raiz).getUI();
        }
        if (ui != null && raiz instanceof JComponent) {
            JComponent jc = (JComponent) raiz;
            // The Look&Feel defaults may store either a Class or a class name for a key. The
            // comparison below goes by name, so both forms match.
            Object padrao = UIManager.getLookAndFeelDefaults().get(jc.getUIClassID());
            // Example: a JScrollBar created during suspension has ID "ScrollBarUI" and carries the
            // Look&Feel's class, which equals padrao, so updateUI now installs Rolagem. A bar
            // already using Rolagem does not match and is left alone. A plain JSeparator has ID
            // "SeparatorUI", which is not in the list, so it is never rebuilt.
            if (Arrays.asList(DO_SISTEMA_NO_SELETOR).contains(jc.getUIClassID())
                    && ui.getClass().getName().equals(
                            padrao instanceof Class ? ((Class<?>) padrao).getName() : String.valueOf(padrao))) {
                jc.updateUI();
            }
        }
        // Component popup menus are not children in the container tree, so they are visited
        // explicitly.
        if (raiz instanceof JComponent && ((JComponent) raiz).getComponentPopupMenu() != null) {
            devolverPecas(((JComponent) raiz).getComponentPopupMenu());
        }
        // A submenu's popup is not one of the JMenu's children either, so without this step nested
        // menus would keep the system UI.
        if (raiz instanceof JMenu) {
            devolverPecas(((JMenu) raiz).getPopupMenu());
        }
        // Recursion depth follows the nesting depth of the component tree.
        if (raiz instanceof Container) {
            for (Component filho : ((Container) raiz).getComponents()) {
                devolverPecas(filho);
            }
        }
    }

    /** Cor de seleção: o cartão com um toque de ouro. */
    public static Color selecao() {
        // Used for the combo list selection and the menu item highlight, so both share one tone.
        return Componentes.misturar(Tema.cartao(), Tema.ouro(), 0.16f);
    }

    /** Barra de rolagem estreita, com o trilho na cor do conteúdo rolado. */
    public static class Rolagem extends Componentes.RolagemUI {
        public static ComponentUI createUI(JComponent c) {
            return new Rolagem();
        }

        @Override
        protected void installDefaults() {
            super.installDefaults();
            // Non-opaque so that wherever paintTrack paints nothing, the parent shows through.
            javax.swing.LookAndFeel.installProperty(scrollbar, "opaque", Boolean.FALSE);
        }

        @Override
        protected void paintTrack(Graphics g, JComponent c, Rectangle trilho) {
            // The track is filled only when an opaque background is found. Otherwise it stays
            // transparent.
            Color fundo = fundoDaVista(c);
            if (fundo != null) {
                g.setColor(fundo);
                g.fillRect(trilho.x, trilho.y, trilho.width, trilho.height);
            }
        }

        @Override
        public Dimension getPreferredSize(JComponent c) {
            // Example: a vertical bar is 10 wide and 48 tall; a horizontal bar is 48 wide and 10
            // tall.
            return scrollbar.getOrientation() == JScrollBar.VERTICAL
                    ? new Dimension(LARGURA_DA_BARRA, 48) : new Dimension(48, LARGURA_DA_BARRA);
        }

        /**
         * Fundo do conteúdo do {@link JScrollPane} que contém a barra, ou
         * {@code null} quando nada opaco está por trás.
         */
        static Color fundoDaVista(Component scrollbar) {
            // Only a bar whose direct parent is a JScrollPane gets a colour. Standalone bars
            // return null.
            Container porta = scrollbar.getParent();
            if (porta instanceof JScrollPane) {
                JViewport vista = ((JScrollPane) porta).getViewport();
                if (vista != null) {
                    Component conteudo = vista.getView();
                    // The view's own background wins when the view is opaque. Otherwise the
                    // viewport's background is used if the viewport is opaque.
                    if (conteudo != null && conteudo.isOpaque()) {
                        return conteudo.getBackground();
                    }
                    return vista.isOpaque() ? vista.getBackground() : null;
                }
            }
            return null;
        }
    }

    /** Combo com fundo arredondado, contorno dourado no foco e seta em traço. */
    public static class Combo extends BasicComboBoxUI {
        public static ComponentUI createUI(JComponent c) {
            return new Combo();
        }

        @Override
        protected void installDefaults() {
            super.installDefaults();
            javax.swing.LookAndFeel.installProperty(comboBox, "opaque", Boolean.FALSE);
            // The border is replaced only when it is missing or is a Look&Feel default, so a
            // border set by the application survives.
            if (comboBox.getBorder() == null || comboBox.getBorder() instanceof UIResource) {
                comboBox.setBorder(new BorderUIResource(BorderFactory.createEmptyBorder(2, 10, 2, 4)));
            }
        }

        @Override
        protected JButton createArrowButton() {
            JButton botao = new JButton() {
                private static final long serialVersionUID = 1L;

                @Override
                protected void paintComponent(Graphics g) {
                    // Seta em "v" desenhada com duas linhas.
                    Graphics2D g2 = Tema.suavizar((Graphics2D) g.create());
                    // Example: a 26 px wide button gives cx = 11, and the polyline runs from (7,
                    // cy-2) through (11, cy+2) to (15, cy-2), an 8 by 4 pixel "v" set slightly
                    // left of centre.
                    int cx = getWidth() / 2 - 2;
                    int cy = getHeight() / 2;
                    g2.setColor(isEnabled() ? Tema.textoSuave() : Tema.textoFraco());
                    g2.setStroke(new java.awt.BasicStroke(1.6f, java.awt.BasicStroke.CAP_ROUND,
                            java.awt.BasicStroke.JOIN_ROUND));
                    g2.drawPolyline(new int[] { cx - 4, cx, cx + 4 }, new int[] { cy - 2, cy + 2, cy - 2 }, 3);
                    g2.dispose();
                }
            };
            botao.setName("ComboBox.arrowButton");
            botao.setOpaque(false);
            botao.setContentAreaFilled(false);
            botao.setBorderPainted(false);
            botao.setFocusPainted(false);
            // Keeping the button out of focus leaves focus on the combo, and paint relies on
            // comboBox.isFocusOwner to draw the gold outline.
            botao.setFocusable(false);
            botao.setBorder(BorderFactory.createEmptyBorder());
            botao.setPreferredSize(new Dimension(26, 26));
            return botao;
        }

        @Override
        public void paint(Graphics g, JComponent c) {
            Graphics2D g2 = Tema.suavizar((Graphics2D) g.create());
            int largura = c.getWidth();
            int altura = c.getHeight();
            // The outline stays gold while the list is open, even when focus has moved into the
            // popup.
            boolean foco = comboBox.isFocusOwner() || isPopupVisible(comboBox);
            // A disabled combo uses the same fill colour at alpha 150.
            g2.setColor(comboBox.isEnabled() ? Tema.cartaoSuave() : Tema.alpha(Tema.cartaoSuave(), 150));
            g2.fill(new RoundRectangle2D.Float(0, 0, largura, altura, 16f, 16f));
            g2.setColor(foco ? Tema.alpha(Tema.ouro(), 200) : Tema.borda());
            g2.setStroke(new java.awt.BasicStroke(foco ? 1.4f : 1f));
            // The half-pixel offset and the size reduced by 1 keep the stroke inside the component
            // bounds.
            g2.draw(new RoundRectangle2D.Float(0.5f, 0.5f, largura - 1, altura - 1, 16f, 16f));
            g2.dispose();
            // Editable combos show their editor component, so the value is painted only for
            // non-editable ones. The original g is used because g2 is already disposed.
            if (!comboBox.isEditable()) {
                paintCurrentValue(g, rectangleForCurrentValue(), false);
            }
        }

        @Override
        public void paintCurrentValueBackground(Graphics g, Rectangle area, boolean foco) {
            // O fundo já é pintado em paint.
        }

        /** Pinta o valor atual com o renderizador transparente, sobre o fundo arredondado. */
        @Override
        public void paintCurrentValue(Graphics g, Rectangle area, boolean foco) {
            // Index -1 with both flags false asks the renderer for the value as shown in the
            // closed combo, without a selection highlight.
            Component valor = comboBox.getRenderer().getListCellRendererComponent(listBox,
                    comboBox.getSelectedItem(), -1, false, false);
            valor.setFont(comboBox.getFont());
            if (!comboBox.isEnabled()) {
                valor.setForeground(Tema.textoFraco());
            }
            // The renderer component is shared with the list cells, so its opacity is saved,
            // forced off so the rounded fill shows through, and restored after painting.
            boolean opaco = valor.isOpaque();
            if (valor instanceof JComponent) {
                ((JComponent) valor).setOpaque(false);
            }
            boolean ehPainel = valor instanceof JPanel;
            // The last argument asks for validation; it is passed only for JPanel renderers, which
            // need a layout pass before painting.
            currentValuePane.paintComponent(g, valor, comboBox, area.x, area.y, area.width,
                    area.height, ehPainel);
            if (valor instanceof JComponent) {
                ((JComponent) valor).setOpaque(opaco);
            }
        }

        @Override
        protected ComboPopup createPopup() {
            return new BasicComboPopup(comboBox) {
                private static final long serialVersionUID = 1L;

                @Override
                protected void configureList() {
                    super.configureList();
                    list.setBackground(Tema.cartao());
                    list.setForeground(Tema.texto());
                    list.setSelectionBackground(selecao());
                    list.setSelectionForeground(Tema.texto());
                }

                @Override
                protected void configurePopup() {
                    super.configurePopup();
                    // Straight outline with 4 px insets, matching the menu look but tighter.
                    setBorder(new Contorno(false, 4, 4));
                }

                @Override
                protected JScrollPane createScroller() {
                    JScrollPane rolagem = super.createScroller();
                    // Removes the scroller's own border so that only the popup's Contorno is
                    // drawn.
                    rolagem.setBorder(BorderFactory.createEmptyBorder());
                    return rolagem;
                }
            };
        }
    }

    /** Menu suspenso com contorno fino e fundo na cor do cartão. */
    public static class Popup extends BasicPopupMenuUI {
        public static ComponentUI createUI(JComponent c) {
            return new Popup();
        }

        @Override
        public void installDefaults() {
            super.installDefaults();
            // Same rule as the combo: an application-set border is kept.
            if (popupMenu.getBorder() == null || popupMenu.getBorder() instanceof UIResource) {
                popupMenu.setBorder(new Contorno(false, 6, 6));
            }
        }

        // Fundo próprio do componente, quando definido pela aplicação; senão a cor do cartão.
        @Override
        public void update(Graphics g, JComponent c) {
            if (c.isOpaque()) {
                // A background set by the application, meaning any non-UIResource colour, takes
                // precedence over Tema.cartao.
                g.setColor(!(c.getBackground() instanceof UIResource) && c.getBackground() != null
                        ? c.getBackground() : Tema.cartao());
                g.fillRect(0, 0, c.getWidth(), c.getHeight());
            }
            paint(g, c);
        }
    }

    /** Item de menu com seleção arredondada e cores do {@link Tema}. */
    public static class ItemDeMenu extends BasicMenuItemUI {
        public static ComponentUI createUI(JComponent c) {
            return new ItemDeMenu();
        }

        @Override
        protected void installDefaults() {
            super.installDefaults();
            javax.swing.LookAndFeel.installProperty(menuItem, "opaque", Boolean.FALSE);
        }

        @Override
        protected void paintMenuItem(Graphics g, JComponent c, Icon icone, Icon seta,
                                     Color corFundo, Color corTexto, int defaultTextIconGap) {
            // As cores do Tema substituem as do Look&Feel a cada pintura.
            selectionBackground = selecao();
            selectionForeground = Tema.texto();
            disabledForeground = Tema.textoFraco();
            acceleratorForeground = Tema.textoSuave();
            acceleratorSelectionForeground = Tema.textoSuave();
            // An application-set foreground keeps the colour Swing passes in. Otherwise Tema.texto
            // is used.
            Color texto = !(c.getForeground() instanceof UIResource) && c.getForeground() != null
                    ? corTexto : Tema.texto();
            Graphics2D g2 = Tema.suavizar((Graphics2D) g.create());
            g2.setColor(texto);
            try {
                // The background colour passed here does not reach the screen, because
                // paintBackground below ignores it and fills only highlighted items.
                super.paintMenuItem(g2, c, icone, seta, Tema.cartao(), texto, defaultTextIconGap);
            } finally {
                g2.dispose();
            }
        }

        @Override
        protected void paintBackground(Graphics g, JMenuItem item, Color bgColor) {
            ButtonModel modelo = item.getModel();
            // An open submenu stays highlighted through its selected state; other items highlight
            // while armed.
            boolean realcado = modelo.isArmed() || (item instanceof JMenu && modelo.isSelected());
            if (!realcado) {
                return;
            }
            Graphics2D g2 = Tema.suavizar((Graphics2D) g.create());
            g2.setColor(selecao());
            // Inset by 2 px at the sides and 1 px at top and bottom, with 8 px corner arcs.
            g2.fill(new RoundRectangle2D.Float(2, 1, item.getWidth() - 4, item.getHeight() - 2, 8f, 8f));
            g2.dispose();
        }
    }

    /** Separador de menu: uma linha fina com recuo nas laterais. */
    public static class SeparadorDeMenu extends BasicPopupMenuSeparatorUI {
        public static ComponentUI createUI(JComponent c) {
            return new SeparadorDeMenu();
        }

        @Override
        public void paint(Graphics g, JComponent c) {
            g.setColor(Tema.borda());
            // Example: with a height of 11, the 1 px line sits at y = 5, running from 8 px in on
            // the left to 8 px short of the right edge.
            g.fillRect(8, c.getHeight() / 2, c.getWidth() - 16, 1);
        }

        @Override
        public Dimension getPreferredSize(JComponent c) {
            // The 11 px height is what gives the line above its vertical margin.
            return new Dimension(LARGURA_DA_BARRA, 11);
        }
    }

    /** Dica com fundo na cor do cartão suave e texto do {@link Tema}. */
    public static class Dica extends BasicToolTipUI {
        public static ComponentUI createUI(JComponent c) {
            return new Dica();
        }

        @Override
        public void update(Graphics g, JComponent c) {
            // Only a default or missing foreground is replaced. It is stored as ColorUIResource,
            // so a later Look&Feel change may override it again.
            if (c.getForeground() instanceof UIResource || c.getForeground() == null) {
                c.setForeground(new javax.swing.plaf.ColorUIResource(Tema.texto()));
            }
            if (c.isOpaque()) {
                g.setColor(Tema.cartaoSuave());
                g.fillRect(0, 0, c.getWidth(), c.getHeight());
            }
            Graphics2D g2 = Tema.suavizar((Graphics2D) g.create());
            try {
                // The text is painted on an antialiased copy, which the finally block always
                // disposes.
                paint(g2, c);
            } finally {
                g2.dispose();
            }
        }
    }

    /** Ícone sem tamanho e sem pintura. */
    static final class Vazio implements Icon {
        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
        }

        @Override
        public int getIconWidth() {
            return 0;
        }

        @Override
        public int getIconHeight() {
            return 0;
        }
    }

    /** Contorno de uma linha na cor de borda forte, reto ou arredondado. */
    static final class Contorno extends AbstractBorder implements UIResource {
        private static final long serialVersionUID = 1L;
        private final boolean arredondado;
        private final int vertical;
        private final int horizontal;

        Contorno(boolean arredondado, int vertical, int horizontal) {
            this.arredondado = arredondado;
            this.vertical = vertical;
            this.horizontal = horizontal;
        }

        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
            g.setColor(Tema.bordaForte());
            if (arredondado) {
                Graphics2D g2 = Tema.suavizar((Graphics2D) g.create());
                // The half-pixel offset and reduced size keep the antialiased stroke inside the
                // border area.
                g2.draw(new RoundRectangle2D.Float(x + 0.5f, y + 0.5f, w - 1, h - 1, 8f, 8f));
                g2.dispose();
            } else {
                // drawRect covers w+1 by h+1 pixels, hence the subtraction of 1.
                g.drawRect(x, y, w - 1, h - 1);
            }
        }

        @Override
        public Insets getBorderInsets(Component c) {
            return new Insets(vertical, horizontal, vertical, horizontal);
        }

        @Override
        public Insets getBorderInsets(Component c, Insets insets) {
            // Fills the caller's Insets instance instead of allocating a new one.
            insets.set(vertical, horizontal, vertical, horizontal);
            return insets;
        }
    }

    /** Lista do popup do combo, ou {@code null} quando a UI não expõe um {@link ComboPopup}. */
    static JList<?> listaDe(JComboBox<?> combo) {
        // Relies on the UI returning its popup as accessible child 0, as BasicComboBoxUI does. Any
        // other child yields null.
        Accessible filho = combo.getUI().getAccessibleChild(combo, 0);
        return filho instanceof ComboPopup ? ((ComboPopup) filho).getList() : null;
    }
}
