/*
 * A text field that suggests entries in a list just below it while the user types. Each edit of
 * the field runs recalcular, which drops whatever follows the last dot, asks
 * Classificadores.sugerir for up to eight matches once at least two non-blank characters remain,
 * and shows or hides the list. The enclosing window is repacked only when the list's visibility or
 * height changes. Keys on the field move through the list, accept with Enter or Tab, or close it
 * with Escape, and a mouse click also accepts. Accepting writes the entry, plus any set extension,
 * back into the field.
 */
package com.galleto.assinador;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Campo que vai oferecendo peças enquanto se digita, numa lista logo abaixo. Também pode completar o nome
 * de um arquivo, anexando a extensão definida.
 */
public final class CampoAutocompletar extends JPanel {

    private static final long serialVersionUID = 1L;
    public static final Color AZUL = new Color(0x2F7BE8);
    private static final Color AZUL_VEU = new Color(0x2F7BE8);
    /**
     * Caps how many matches are requested; only six rows are ever sized for, so a seventh or
     * eighth match needs the scroll bar.
     */
    private static final int MAXIMO = 8;
    /**
     * Drives the list height: 3 matches give 3 * 24 + 6 = 78 pixels, and 8 matches give 6 * 24 + 6
     * = 150.
     */
    private static final int ALTURA_LINHA = 24;

    private final JTextField campo;
    private final DefaultListModel<String> modelo = new DefaultListModel<>();
    private final JList<String> sugestoes = new JList<>(modelo);
    private final JScrollPane rolagem;
    /**
     * Never null; the empty string means the entry is used as is.
     */
    private String extensao = "";   // quando definida, a peça aceita ganha essa extensão

    /** O campo começa já preenchido com {@code texto}. */
    public CampoAutocompletar(String texto) {
        super(new BorderLayout(0, 6));
        setOpaque(false);

        campo = Componentes.campoTexto();
        campo.setText(texto == null ? "" : texto);
        campo.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(AZUL, 2, true),
                BorderFactory.createEmptyBorder(6, 9, 6, 9)));
        campo.setPreferredSize(new Dimension(460, 34));
        campo.setToolTipText("Comece a escrever: as peças com essas letras aparecem abaixo");
        // Tab chega ao tratador de teclas abaixo; sem sugestão escolhida, ele passa o foco adiante.
        campo.setFocusTraversalKeysEnabled(false);
        add(campo, BorderLayout.NORTH);

        sugestoes.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        sugestoes.setFont(Tema.pequena());
        sugestoes.setBackground(Tema.cartaoSuave());
        sugestoes.setForeground(Tema.texto());
        sugestoes.setSelectionBackground(AZUL_VEU);
        sugestoes.setSelectionForeground(Color.WHITE);
        sugestoes.setCellRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList<?> l, Object v, int i, boolean sel, boolean foco) {
                // The padding and font are applied on every call because the default renderer
                // reuses one label for all rows.
                JLabel c = (JLabel) super.getListCellRendererComponent(l, v, i, sel, foco);
                c.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
                c.setFont(Tema.pequena());
                return c;
            }
        });
        sugestoes.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The press has already selected the clicked row, so the selected value is that
                // row.
                if (sugestoes.getSelectedValue() != null) aceitar(sugestoes.getSelectedValue());
            }
        });

        rolagem = new JScrollPane(sugestoes, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        rolagem.setBorder(BorderFactory.createLineBorder(Tema.borda(), 1, true));
        rolagem.getViewport().setBackground(Tema.cartaoSuave());
        rolagem.setVisible(false);
        add(rolagem, BorderLayout.CENTER);

        // Escrever filtra e mostra; as setas navegam, Enter/Tab aceitam e Esc fecha a lista.
        campo.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { recalcular(); }
            @Override public void removeUpdate(DocumentEvent e) { recalcular(); }
            @Override public void changedUpdate(DocumentEvent e) { recalcular(); }
        });
        campo.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Focus traversal keys are disabled, so Tab is handled by hand here. With the list
                // hidden or nothing selected, Tab moves focus forward, or backward with Shift.
                if (e.getKeyCode() == KeyEvent.VK_TAB
                        && !(rolagem.isVisible() && sugestoes.getSelectedValue() != null)) {
                    if (e.isShiftDown()) campo.transferFocusBackward(); else campo.transferFocus();
                    e.consume();
                    return;
                }
                // While the list is hidden, every key but Tab goes on to the field untouched.
                if (!rolagem.isVisible()) return;
                int n = modelo.getSize();
                if (e.getKeyCode() == KeyEvent.VK_DOWN) { mover(1, n); e.consume(); }
                else if (e.getKeyCode() == KeyEvent.VK_UP) { mover(-1, n); e.consume(); }
                else if (e.getKeyCode() == KeyEvent.VK_ENTER
                        || e.getKeyCode() == KeyEvent.VK_TAB) {
                    String sel = sugestoes.getSelectedValue();
                    // Enter with no selection is left unconsumed, so it still reaches other
                    // listeners.
                    if (sel != null) { aceitar(sel); e.consume(); }
                }
                else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) { esconder(); e.consume(); }
            }
        });
    }

    /**
     * Wraps around at both ends. With no selection the index is -1, so Down lands on 0 and Up
     * gives -2, which becomes n - 1, the last row.
     */
    private void mover(int delta, int n) {
        if (n == 0) return;
        int i = sugestoes.getSelectedIndex() + delta;
        if (i < 0) i = n - 1;
        else if (i >= n) i = 0;
        sugestoes.setSelectedIndex(i);
        sugestoes.ensureIndexIsVisible(i);
    }

    /** Extensão a anexar (sem ponto) quando a peça aceita vira o nome de um arquivo. */
    public void definirExtensao(String ext) { this.extensao = ext == null ? "" : ext; }

    /** Preenche a caixa com a peça escolhida e fecha. */
    private void aceitar(String peca) {
        // For example, the entry "contrato" with extension "pdf" becomes "contrato.pdf".
        String novo = extensao.isEmpty() ? peca : peca + "." + extensao;
        campo.setText(novo);
        campo.setCaretPosition(campo.getText().length());
        // setText has already run recalcular, which may have shown the list again, so it is closed
        // here afterward.
        esconder();
        campo.requestFocusInWindow();
    }

    private void esconder() {
        if (rolagem.isVisible()) {
            rolagem.setVisible(false);
            revalidate();
            // The window is packed so that it shrinks back once the list is gone.
            Window w = SwingUtilities.getWindowAncestor(this);
            if (w != null) w.pack();
        }
    }

    private void recalcular() {
        String texto = campo.getText();
        // Ignora o que vem depois do último ponto. A janela só é reajustada quando a visibilidade ou a
        // altura da lista muda.
        String consulta = texto;
        int p = texto.lastIndexOf('.');
        // Requiring p > 0 keeps a leading dot: "contrato.pdf" is searched as "contrato", but
        // ".pdf" is searched whole.
        if (p > 0) consulta = texto.substring(0, p);
        // With fewer than two non-blank characters nothing is requested, the match list is empty,
        // and the suggestion list ends up hidden.
        List<String> achadas = consulta.trim().length() < 2 ? new ArrayList<>()
                : Classificadores.sugerir(consulta, MAXIMO);
        modelo.clear();
        for (String a : achadas) modelo.addElement(a);
        boolean mostrar = !achadas.isEmpty();
        if (achadas.size() == 1 && Classificadores.simplificar(achadas.get(0))
                .equals(Classificadores.simplificar(consulta.trim())))
            mostrar = false;   // já é a peça inteira: nada a oferecer

        // Zero stands for a hidden list, matching the zero height used below when nothing is
        // shown.
        int alturaAntes = rolagem.isVisible() ? rolagem.getPreferredSize().height : 0;
        int altura = 0;
        if (mostrar) {
            // Clearing the selection keeps Enter or Tab from accepting a row picked for an earlier
            // query. Tab then moves focus until an arrow key selects a row.
            sugestoes.clearSelection();
            altura = Math.min(achadas.size(), 6) * ALTURA_LINHA + 6;
            rolagem.setPreferredSize(new Dimension(460, altura));
        }
        boolean mudouVisibilidade = mostrar != rolagem.isVisible();
        if (mudouVisibilidade) rolagem.setVisible(mostrar);
        if (mudouVisibilidade || alturaAntes != altura) {
            revalidate();
            Window w = SwingUtilities.getWindowAncestor(this);
            if (w != null) w.pack();
        }
        repaint();
    }

    /**
     * Returns the raw text, including any extension added on accept.
     */
    public String getTexto() { return campo.getText(); }

    /** O campo de texto interno. */
    public JTextField getCampo() { return campo; }
}
