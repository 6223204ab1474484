/*
 * Builds and shows the application's modal dialogs: plain messages, a text prompt, a password
 * prompt, a list chooser, a free panel and a reusable form. Every dialog follows the same
 * sequence. It resolves the owner window through donoDe, then obtains the window to attach to from
 * AncoraDeJanela.donoOuAncora. It then builds the content and packs and centres it.
 * setVisible(true) blocks until the dialog is disposed, and afterwards AncoraDeJanela.soltar is
 * called with the same window. Button listeners write the outcome into a one-element array before
 * disposing, because lambdas cannot assign the enclosing local, and the method then returns that
 * value.
 */
package com.galleto.assinador;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.geom.Ellipse2D;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Caixas de mensagem no visual do aplicativo: um cartão centralizado sobre a
 * janela dona, com marcador colorido conforme o tom da mensagem
 * ({@link Tom#SUCESSO}, {@link Tom#ALERTA}, {@link Tom#ERRO},
 * {@link Tom#INFO}) e botões {@link Componentes.Botao}.
 *
 * <p>Cada diálogo retorna o índice do botão escolhido (ou {@code -1} se
 * fechado sem escolher).
 */
public final class Dialogos {

    /**
     * Picks the colour and symbol of the Marcador. In mostrar it also decides whether the first
     * button or the last one gets initial focus.
     */
    public enum Tom { INFO, SUCESSO, ALERTA, ERRO }

    private Dialogos() {}

    /** Janela dona de um componente (ou o próprio, se já for uma janela). */
    static Window donoDe(Component componente) {
        // A null component yields a null owner, which is then passed on to
        // AncoraDeJanela.donoOuAncora.
        if (componente == null) {
            return null;
        }
        // getWindowAncestor returns null for a component that is not inside any window, so the
        // result can still be null here.
        return componente instanceof Window w ? w
                : SwingUtilities.getWindowAncestor(componente);
    }

    /** Escapa texto para uso dentro de um rótulo HTML. */
    public static String escaparHtml(String texto) {
        // A null text becomes an empty string, so callers can concatenate the result straight into
        // markup.
        if (texto == null) {
            return "";
        }
        // The ampersand must be replaced first; otherwise the ampersands inside the "&lt;" and
        // "&gt;" just produced would be escaped again. For example, "a<b & c" becomes "a&lt;b
        // &amp; c".
        return texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /* ---------- atalhos tipados ---------- */

    /** Aviso informativo com um botão. */
    public static void informar(Component pai, String titulo, String mensagem) {
        // The single button is index 0, and it is also the last one, so it gets the primary style
        // and the focus; the returned index is discarded.
        mostrar(pai, titulo, mensagem, Tom.INFO, new String[] { "OK" });
    }

    /** Confirmação de algo que deu certo. */
    public static void sucesso(Component pai, String titulo, String mensagem) {
        mostrar(pai, titulo, mensagem, Tom.SUCESSO, new String[] { "OK" });
    }

    /** Alerta com um botão. */
    public static void alertar(Component pai, String titulo, String mensagem) {
        mostrar(pai, titulo, mensagem, Tom.ALERTA, new String[] { "OK" });
    }

    /** Erro com um botão. */
    public static void erro(Component pai, String titulo, String mensagem) {
        mostrar(pai, titulo, mensagem, Tom.ERRO, new String[] { "OK" });
    }

    /**
     * Mensagem com botões personalizados. O último botão é tratado como
     * principal; ao usar {@link Tom#ALERTA} ou {@link Tom#ERRO} com mais de um
     * botão, o <em>primeiro</em> recebe o foco.
     *
     * @return o índice de {@code botoes} escolhido, ou {@code -1} se fechado.
     */
    public static int mostrar(Component pai, String titulo, String mensagem,
            Tom tom, String[] botoes) {
        // Starts at -1 so that closing through the window frame, which runs no button listener,
        // reports "no choice".
        final int[] escolha = { -1 };
        // The same window must be given to AncoraDeJanela.soltar after setVisible returns, which
        // happens below.
        Window dono = AncoraDeJanela.donoOuAncora(donoDe(pai));
        final JDialog dialogo = new JDialog(dono, titulo, Dialog.ModalityType.APPLICATION_MODAL);
        dialogo.setUndecorated(false);
        dialogo.setResizable(false);

        JPanel conteudo = new JPanel(new BorderLayout(0, 0));
        conteudo.setBackground(Tema.cartao());
        conteudo.setBorder(BorderFactory.createEmptyBorder(24, 26, 20, 26));

        JPanel centro = new JPanel(new BorderLayout(14, 0));
        centro.setOpaque(false);
        centro.add(new Marcador(tom), BorderLayout.WEST);

        JPanel textos = new JPanel();
        textos.setOpaque(false);
        textos.setLayout(new BoxLayout(textos, BoxLayout.Y_AXIS));
        JLabel tituloLabel = Componentes.rotulo(titulo, Tema.grande(), Tema.texto());
        tituloLabel.setAlignmentX(0f);
        textos.add(tituloLabel);
        textos.add(Componentes.espaco(8));
        // mensagem must not be null, since replace is called on it. Line breaks become <br> and
        // the div fixes the wrap width at 360 pixels, so long texts wrap instead of widening the
        // dialog.
        JLabel mensagemLabel = new JLabel(
                "<html><div style='width:360px'>" + mensagem.replace("\n", "<br>") + "</div></html>");
        mensagemLabel.setFont(Tema.corpo());
        mensagemLabel.setForeground(Tema.textoSuave());
        mensagemLabel.setAlignmentX(0f);
        textos.add(mensagemLabel);
        centro.add(textos, BorderLayout.CENTER);
        conteudo.add(centro, BorderLayout.CENTER);

        JPanel rodape = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        rodape.setOpaque(false);
        rodape.setBorder(BorderFactory.createEmptyBorder(22, 0, 0, 0));
        // Em alertas e erros o foco vai no primeiro botão; no resto, na ação
        // principal (último, à direita).
        final boolean focoNoPrimeiro = (tom == Tom.ALERTA || tom == Tom.ERRO) && botoes.length > 1;
        Componentes.Botao focado = null;
        // With an empty botoes array no button is created and focado stays null. The dialog can
        // then only be closed from its frame, and the call returns -1.
        for (int i = 0; i < botoes.length; i++) {
            // Copied into a final local because the listener lambda cannot capture the changing
            // loop variable i.
            final int indice = i;
            // Only the last button gets the primary style; every earlier button is secondary.
            boolean principal = (i == botoes.length - 1);
            Componentes.Botao b = new Componentes.Botao(botoes[i],
                    principal ? Componentes.Estilo.PRIMARIO : Componentes.Estilo.SECUNDARIO);
            b.addActionListener(e -> {
                escolha[0] = indice;
                dialogo.dispose();
            });
            rodape.add(b);
            if (focoNoPrimeiro ? (i == 0) : principal) {
                focado = b;
            }
        }
        if (focado != null) {
            // Queued rather than called now. The modal setVisible below runs its own event loop,
            // so the request executes once the dialog is on screen and can actually receive focus.
            SwingUtilities.invokeLater(focado::requestFocusInWindow);
        }
        conteudo.add(rodape, BorderLayout.SOUTH);

        dialogo.setContentPane(conteudo);
        dialogo.pack();
        dialogo.setLocationRelativeTo(dono);
        // The listeners store escolha[0] before calling dispose, so the value read after this call
        // is final.
        dialogo.setVisible(true);  // bloqueia até o diálogo ser fechado
        AncoraDeJanela.soltar(dono);
        return escolha[0];
    }

    /**
     * Pede um texto curto. Devolve o texto digitado, ou {@code null} se
     * cancelado.
     */
    public static String perguntar(Component pai, String titulo, String mensagem,
            String padrao) {
        Window dono = AncoraDeJanela.donoOuAncora(donoDe(pai));
        // Stays null when the dialog is closed by Cancelar or by the frame. An empty field
        // confirmed with Criar returns "" instead of null.
        final String[] resposta = { null };
        JDialog dialogo = new JDialog(dono, titulo, Dialog.ModalityType.APPLICATION_MODAL);
        dialogo.setResizable(false);

        JPanel conteudo = new JPanel(new BorderLayout());
        conteudo.setBackground(Tema.cartao());
        conteudo.setBorder(BorderFactory.createEmptyBorder(24, 26, 20, 26));

        JPanel centro = new JPanel();
        centro.setOpaque(false);
        centro.setLayout(new BoxLayout(centro, BoxLayout.Y_AXIS));
        JLabel tituloLabel = Componentes.rotulo(titulo, Tema.grande(), Tema.texto());
        tituloLabel.setAlignmentX(0f);
        centro.add(tituloLabel);
        centro.add(Componentes.espaco(8));
        // Unlike mostrar, the message here goes through Componentes.rotulo without the HTML
        // wrapping, so newlines are not converted.
        JLabel mensagemLabel = Componentes.rotulo(mensagem, Tema.corpo(), Tema.textoSuave());
        mensagemLabel.setAlignmentX(0f);
        centro.add(mensagemLabel);
        centro.add(Componentes.espaco(16));

        JTextField campo = Componentes.campoTexto();
        // A null padrao starts the field empty.
        campo.setText(padrao == null ? "" : padrao);
        campo.setAlignmentX(0f);
        // Setting both the maximum and the preferred size keeps the BoxLayout from stretching the
        // field past 420 by 34.
        campo.setMaximumSize(new Dimension(420, 34));
        campo.setPreferredSize(new Dimension(420, 34));
        centro.add(campo);
        conteudo.add(centro, BorderLayout.CENTER);

        JPanel rodape = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        rodape.setOpaque(false);
        rodape.setBorder(BorderFactory.createEmptyBorder(22, 0, 0, 0));
        Componentes.Botao cancelar = new Componentes.Botao("Cancelar",
                Componentes.Estilo.SECUNDARIO);
        cancelar.addActionListener(e -> dialogo.dispose());
        Componentes.Botao ok = new Componentes.Botao("Criar",
                Componentes.Estilo.PRIMARIO);
        ok.addActionListener(e -> {
            resposta[0] = campo.getText();
            dialogo.dispose();
        });
        rodape.add(cancelar);
        rodape.add(ok);
        conteudo.add(rodape, BorderLayout.SOUTH);
        // With Criar as the default button, pressing Enter in the text field confirms in the same
        // way as clicking it.
        dialogo.getRootPane().setDefaultButton(ok);

        dialogo.setContentPane(conteudo);
        dialogo.pack();
        dialogo.setLocationRelativeTo(dono);
        campo.requestFocusInWindow();
        dialogo.setVisible(true);
        AncoraDeJanela.soltar(dono);
        return resposta[0];
    }

    /**
     * Pede uma senha. Devolve um vetor de {@code char} preenchido com a senha
     * digitada (não imutável, então pode ser zerado após o uso), vazio se não
     * houver senha, ou {@code null} se o usuário cancelar.
     */
    public static char[] pedirSenha(Component pai, String titulo, String mensagem) {
        Window dono = AncoraDeJanela.donoOuAncora(donoDe(pai));
        // A holder for the char array the listeners produce, needed because the lambdas cannot
        // assign a local.
        final char[][] resultado = { null };
        JDialog dialogo = new JDialog(dono, titulo, Dialog.ModalityType.APPLICATION_MODAL);
        dialogo.setResizable(false);

        JPanel conteudo = new JPanel(new BorderLayout());
        conteudo.setBackground(Tema.cartao());
        conteudo.setBorder(BorderFactory.createEmptyBorder(24, 26, 20, 26));

        JPanel centro = new JPanel(new BorderLayout(14, 0));
        centro.setOpaque(false);
        // Always uses the ALERTA marker, whatever the title and message are.
        centro.add(new Marcador(Tom.ALERTA), BorderLayout.WEST);

        JPanel textos = new JPanel();
        textos.setOpaque(false);
        textos.setLayout(new BoxLayout(textos, BoxLayout.Y_AXIS));
        JLabel tituloLabel = Componentes.rotulo(titulo, Tema.grande(), Tema.texto());
        tituloLabel.setAlignmentX(0f);
        textos.add(tituloLabel);
        textos.add(Componentes.espaco(8));
        // mensagem must not be null. Newlines become <br>, as in mostrar.
        JLabel mensagemLabel = new JLabel(
                "<html><div style='width:360px'>" + mensagem.replace("\n", "<br>") + "</div></html>");
        mensagemLabel.setFont(Tema.corpo());
        mensagemLabel.setForeground(Tema.textoSuave());
        mensagemLabel.setAlignmentX(0f);
        textos.add(mensagemLabel);
        textos.add(Componentes.espaco(16));

        JPasswordField campoSenha = Componentes.campoSenha();
        campoSenha.setAlignmentX(0f);
        campoSenha.setMaximumSize(new Dimension(380, 36));
        campoSenha.setPreferredSize(new Dimension(380, 36));
        textos.add(campoSenha);
        centro.add(textos, BorderLayout.CENTER);
        conteudo.add(centro, BorderLayout.CENTER);

        JPanel rodape = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        rodape.setOpaque(false);
        rodape.setBorder(BorderFactory.createEmptyBorder(22, 0, 0, 0));
        Componentes.Botao cancelar = new Componentes.Botao("Cancelar",
                Componentes.Estilo.SECUNDARIO);
        cancelar.addActionListener(e -> dialogo.dispose());
        Componentes.Botao abrir = new Componentes.Botao("Abrir",
                Componentes.Estilo.PRIMARIO);
        abrir.addActionListener(e -> {
            // getPassword hands back a char array owned by the caller, so the caller can overwrite
            // it after use. An empty field yields an empty array, which is not the null used for
            // cancel.
            resultado[0] = campoSenha.getPassword();
            dialogo.dispose();
        });
        // Enter dentro do campo também confirma.
        campoSenha.addActionListener(e -> {
            resultado[0] = campoSenha.getPassword();
            dialogo.dispose();
        });
        rodape.add(cancelar);
        rodape.add(abrir);
        conteudo.add(rodape, BorderLayout.SOUTH);

        dialogo.setContentPane(conteudo);
        dialogo.pack();
        dialogo.setLocationRelativeTo(dono);
        // Queued so that it runs inside the modal loop after the dialog is shown, the same way as
        // in mostrar.
        SwingUtilities.invokeLater(campoSenha::requestFocusInWindow);
        dialogo.setVisible(true);
        AncoraDeJanela.soltar(dono);
        return resultado[0];
    }

    /**
     * Pede para escolher um item de uma lista. Devolve o índice escolhido em
     * {@code nomes}, ou {@code -1} se cancelado.
     */
    public static int escolherItem(Component pai, String titulo, String mensagem,
            List<String> nomes) {
        Window dono = AncoraDeJanela.donoOuAncora(donoDe(pai));
        // Stays -1 when the dialog is closed by Cancelar or by the frame.
        final int[] escolha = { -1 };
        JDialog dialogo = new JDialog(dono, titulo, Dialog.ModalityType.APPLICATION_MODAL);
        dialogo.setResizable(false);

        JPanel conteudo = new JPanel(new BorderLayout());
        conteudo.setBackground(Tema.cartao());
        conteudo.setBorder(BorderFactory.createEmptyBorder(24, 26, 20, 26));

        JPanel centro = new JPanel();
        centro.setOpaque(false);
        centro.setLayout(new BoxLayout(centro, BoxLayout.Y_AXIS));
        JLabel tituloLabel = Componentes.rotulo(titulo, Tema.grande(), Tema.texto());
        tituloLabel.setAlignmentX(0f);
        centro.add(tituloLabel);
        centro.add(Componentes.espaco(8));
        JLabel mensagemLabel = Componentes.rotulo(mensagem, Tema.corpo(), Tema.textoSuave());
        mensagemLabel.setAlignmentX(0f);
        centro.add(mensagemLabel);
        centro.add(Componentes.espaco(16));

        // For a non-empty list the combo preselects index 0, so pressing Usar este without
        // touching it returns 0. For an empty list getSelectedIndex gives -1 even on confirm.
        // Duplicate names stay distinct because the method returns positions, not names.
        JComboBox<String> combo = new JComboBox<>(nomes.toArray(new String[0]));
        combo.setFont(Tema.corpo());
        combo.setAlignmentX(0f);
        combo.setMaximumSize(new Dimension(420, 32));
        combo.setPreferredSize(new Dimension(420, 32));
        centro.add(combo);
        conteudo.add(centro, BorderLayout.CENTER);

        JPanel rodape = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        rodape.setOpaque(false);
        rodape.setBorder(BorderFactory.createEmptyBorder(22, 0, 0, 0));
        Componentes.Botao cancelar = new Componentes.Botao("Cancelar", Componentes.Estilo.SECUNDARIO);
        cancelar.addActionListener(e -> dialogo.dispose());
        Componentes.Botao ok = new Componentes.Botao("Usar este", Componentes.Estilo.PRIMARIO);
        ok.addActionListener(e -> {
            // The combo keeps the same order as nomes, so its selected index is also the index in
            // nomes.
            escolha[0] = combo.getSelectedIndex();
            dialogo.dispose();
        });
        rodape.add(cancelar);
        rodape.add(ok);
        conteudo.add(rodape, BorderLayout.SOUTH);

        dialogo.setContentPane(conteudo);
        dialogo.pack();
        dialogo.setLocationRelativeTo(dono);
        dialogo.setVisible(true);
        AncoraDeJanela.soltar(dono);
        return escolha[0];
    }

    /** Marcador circular com cor e símbolo conforme o {@link Tom}. */
    private static class Marcador extends JComponent {
        /**
         * Chosen at construction and read on every repaint, so the marker is fixed for the life of
         * the component.
         */
        private final Tom tom;

        Marcador(Tom tom) {
            this.tom = tom;
            // paintComponent draws inside a fixed 40 by 40 box, and this preferred size makes the
            // layout reserve exactly that box.
            setPreferredSize(new Dimension(40, 40));
        }

        @Override
        protected void paintComponent(Graphics g0) {
            // Draws on a copy of the graphics object, so changes to colour, font and rendering
            // hints do not carry over to the caller's painting; the copy is released at the end.
            Graphics2D g = Tema.suavizar((Graphics2D) g0.create());
            Color cor;
            String simbolo;
            // ALERTA and ERRO share the "!" symbol and differ only in colour. INFO, and any other
            // value, falls to the default branch.
            switch (tom) {
                case SUCESSO -> { cor = Tema.sucesso(); simbolo = "✓"; }
                case ALERTA  -> { cor = Tema.aviso();   simbolo = "!"; }
                case ERRO    -> { cor = Tema.erro();    simbolo = "!"; }
                default      -> { cor = Tema.ouro();    simbolo = "i"; }
            }
            // The filled circle uses the tone colour at alpha 45 out of 255, and the symbol is
            // drawn over it in the opaque colour.
            g.setColor(Tema.alpha(cor, 45));
            g.fill(new Ellipse2D.Float(0, 0, 40, 40));
            g.setColor(cor);
            g.setFont(Tema.fonte(19, Font.BOLD));
            FontMetrics fm = g.getFontMetrics();
            // Centres the glyph in the 40-pixel box. x is (40 minus the text width) / 2. The
            // baseline is the top of a vertically centred line plus the ascent. For example, a
            // height of 24 and an ascent of 18 give a top at 8 and a baseline at 26.
            g.drawString(simbolo, (40 - fm.stringWidth(simbolo)) / 2f,
                    (40 - fm.getHeight()) / 2f + fm.getAscent());
            g.dispose();
        }
    }

    /* ---------- diálogo com painel personalizado ---------- */

    /**
     * Mostra um painel de conteúdo livre com botões tratados como os demais
     * diálogos. Devolve o índice do botão escolhido, ou {@code -1} se fechado
     * pelo "X"/Esc.
     */
    public static int painel(Component pai, String titulo, JComponent conteudo, String[] botoes) {
        // Stays -1 when the dialog is closed by the frame or by Escape, since neither path runs a
        // button listener.
        final int[] escolha = { -1 };
        Window dono = AncoraDeJanela.donoOuAncora(donoDe(pai));
        JDialog dialogo = new JDialog(dono, titulo, Dialog.ModalityType.APPLICATION_MODAL);

        JPanel principal = new JPanel(new BorderLayout());
        principal.setBackground(Tema.cartao());

        JLabel tituloLabel = Componentes.rotulo(titulo, Tema.grande(), Tema.texto());
        tituloLabel.setBorder(BorderFactory.createEmptyBorder(22, 26, 10, 26));
        principal.add(tituloLabel, BorderLayout.NORTH);

        JPanel area = new JPanel(new BorderLayout());
        area.setOpaque(false);
        area.setBorder(BorderFactory.createEmptyBorder(4, 26, 18, 26));
        // The caller's component fills the centre and keeps its own layout; the area border only
        // adds margins around it.
        area.add(conteudo, BorderLayout.CENTER);
        principal.add(area, BorderLayout.CENTER);

        JPanel rodape = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0)) {
            private static final long serialVersionUID = 1L;
            @Override protected void paintComponent(Graphics g) {
                // The footer paints its own background with fundoBarra and draws a one-pixel
                // separator along its top edge.
                g.setColor(Tema.fundoBarra());
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(Tema.borda());
                g.drawLine(0, 0, getWidth(), 0);
            }
        };
        rodape.setOpaque(false);
        rodape.setBorder(BorderFactory.createEmptyBorder(14, 26, 14, 26));
        // Ends up as the last button, or null when botoes is empty, in which case no default
        // button is set.
        Componentes.Botao padrao = null;
        for (int i = 0; i < botoes.length; i++) {
            final int indice = i;
            boolean principalBotao = (i == botoes.length - 1);
            Componentes.Botao b = new Componentes.Botao(botoes[i],
                    principalBotao ? Componentes.Estilo.PRIMARIO : Componentes.Estilo.SECUNDARIO);
            b.addActionListener(e -> {
                escolha[0] = indice;
                dialogo.dispose();
            });
            rodape.add(b);
            if (principalBotao) {
                padrao = b;
            }
        }
        principal.add(rodape, BorderLayout.SOUTH);

        dialogo.getRootPane().setDefaultButton(padrao);
        // Escape disposes the dialog without writing escolha, so the call returns -1.
        dialogo.getRootPane().registerKeyboardAction(e -> dialogo.dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        dialogo.setContentPane(principal);
        dialogo.pack();
        // Limita o tamanho à área da tela.
        Componentes.ajustarATela(dialogo, dialogo.getSize(), null, dono);
        dialogo.setVisible(true);
        AncoraDeJanela.soltar(dono);
        return escolha[0];
    }

    /* ---------- formulário reutilizável ---------- */

    /**
     * Monta formulários (campos com rótulo, ajuda e validação) num diálogo
     * com botões "Cancelar" e de confirmação.
     */
    public static final class Formulario {
        private final String titulo;
        private final String subtitulo;
        /**
         * Accumulates rows across calls to texto, senha and campo, so every field must be added
         * before mostrar is called.
         */
        private final JPanel campos = new JPanel();
        /**
         * The first component added, which receives focus when the form is shown.
         */
        private JComponent primeiroCampo;
        /**
         * Optional; while it is null, confirming always succeeds.
         */
        private Supplier<String> validacao;

        public Formulario(String titulo, String subtitulo) {
            this.titulo = titulo;
            this.subtitulo = subtitulo;
            campos.setOpaque(false);
            campos.setLayout(new BoxLayout(campos, BoxLayout.Y_AXIS));
        }

        /** Campo de texto simples. */
        public JTextField texto(String rotulo, String padrao, String ajuda) {
            JTextField campo = Componentes.campoTexto();
            // A null padrao starts the field empty. The caller keeps the returned field and reads
            // its value after mostrar returns true.
            campo.setText(padrao == null ? "" : padrao);
            juntar(rotulo, campo, ajuda, true);
            return campo;
        }

        /** Campo de senha. */
        public JPasswordField senha(String rotulo, String ajuda) {
            JPasswordField campo = Componentes.campoSenha();
            // The caller keeps the returned field and reads getPassword from it once the form has
            // been confirmed.
            juntar(rotulo, campo, ajuda, true);
            return campo;
        }

        /** Campo com componente livre, sem ajuste de tamanho. */
        public void campo(String rotulo, JComponent componente, String ajuda) {
            // The component keeps its own sizes, because esticar is false.
            juntar(rotulo, componente, ajuda, false);
        }

        /**
         * Validação executada ao confirmar. Retorna a mensagem de erro
         * (exibida em vermelho) ou {@code null} se estiver tudo certo.
         */
        public void validarCom(Supplier<String> validacao) {
            // Replaces any earlier validator; only the latest one runs when the form is confirmed.
            this.validacao = validacao;
        }

        private void juntar(String rotulo, JComponent componente, String ajuda,
                boolean esticar) {
            // Adds the 14-pixel gap only between fields, never above the first one.
            if (campos.getComponentCount() > 0) {
                campos.add(Componentes.espaco(14));
            }
            JLabel rot = Componentes.rotulo(rotulo, Tema.pequena().deriveFont(Font.BOLD),
                    Tema.textoSuave());
            rot.setAlignmentX(0f);
            campos.add(rot);
            campos.add(Componentes.espaco(6));
            componente.setAlignmentX(0f);
            // Stretchable fields may grow to any width but are capped at a height of 38, with a
            // preferred width of 400.
            if (esticar) {
                componente.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
                componente.setPreferredSize(new Dimension(400, 38));
            }
            campos.add(componente);
            // An empty or null ajuda adds no hint row and no gap.
            if (ajuda != null && !ajuda.isEmpty()) {
                campos.add(Componentes.espaco(5));
                JLabel dica = Componentes.rotulo(ajuda, Tema.pequena(), Tema.textoFraco());
                dica.setAlignmentX(0f);
                campos.add(dica);
            }
            if (primeiroCampo == null) {
                primeiroCampo = componente;
            }
        }

        /** Exibe o formulário e devolve {@code true} se confirmado (e válido). */
        public boolean mostrar(Component pai, String textoBotao) {
            Window dono = AncoraDeJanela.donoOuAncora(donoDe(pai));
            final boolean[] confirmado = { false };
            JDialog dialogo = new JDialog(dono, titulo, Dialog.ModalityType.APPLICATION_MODAL);
            dialogo.setResizable(false);

            JPanel conteudo = new JPanel(new BorderLayout());
            conteudo.setBackground(Tema.cartao());

            JPanel cabecalho = new JPanel();
            cabecalho.setOpaque(false);
            cabecalho.setLayout(new BoxLayout(cabecalho, BoxLayout.Y_AXIS));
            cabecalho.setBorder(BorderFactory.createEmptyBorder(24, 26, 4, 26));
            JLabel tituloLabel = Componentes.rotulo(titulo, Tema.grande(), Tema.texto());
            tituloLabel.setAlignmentX(0f);
            cabecalho.add(tituloLabel);
            if (subtitulo != null && !subtitulo.isEmpty()) {
                cabecalho.add(Componentes.espaco(6));
                // The subtitle is HTML-escaped before being wrapped at 400 pixels, so characters
                // such as "<" in it appear literally.
                JLabel sub = Componentes.rotulo(
                        "<html><div style='width:400px'>" + escaparHtml(subtitulo) + "</div></html>",
                        Tema.corpo(), Tema.textoSuave());
                sub.setAlignmentX(0f);
                cabecalho.add(sub);
            }
            conteudo.add(cabecalho, BorderLayout.NORTH);

            // Starts as a single space, which gives the label one line's height before any error
            // appears; an empty text would give it no height.
            JLabel erro = Componentes.rotulo(" ", Tema.pequena(), Tema.erro());
            erro.setAlignmentX(0f);

            JPanel centro = new JPanel(new BorderLayout(0, 10));
            centro.setOpaque(false);
            centro.setBorder(BorderFactory.createEmptyBorder(18, 26, 18, 26));
            centro.add(campos, BorderLayout.CENTER);
            centro.add(erro, BorderLayout.SOUTH);
            conteudo.add(centro, BorderLayout.CENTER);

            JPanel rodape = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0)) {
                private static final long serialVersionUID = 1L;
                @Override protected void paintComponent(Graphics g) {
                    g.setColor(Tema.fundoBarra());
                    g.fillRect(0, 0, getWidth(), getHeight());
                    g.setColor(Tema.borda());
                    g.drawLine(0, 0, getWidth(), 0);
                }
            };
            rodape.setOpaque(false);
            rodape.setBorder(BorderFactory.createEmptyBorder(14, 26, 14, 26));
            Componentes.Botao cancelar = new Componentes.Botao("Cancelar",
                    Componentes.Estilo.SECUNDARIO);
            cancelar.addActionListener(e -> dialogo.dispose());
            Componentes.Botao ok = new Componentes.Botao(textoBotao, Componentes.Estilo.PRIMARIO);
            ok.addActionListener(e -> {
                // A validator that returns null or an empty string counts as success.
                String msg = validacao == null ? null : validacao.get();
                if (msg != null && !msg.isEmpty()) {
                    erro.setText(msg);
                    // Re-packs so that an error message longer than the space reserved for it is
                    // not cut off. The method then returns with the dialog still open and
                    // confirmado still false.
                    dialogo.pack();  // acomoda a mensagem de erro
                    return;
                }
                confirmado[0] = true;
                dialogo.dispose();
            });
            rodape.add(cancelar);
            rodape.add(ok);
            conteudo.add(rodape, BorderLayout.SOUTH);

            dialogo.getRootPane().setDefaultButton(ok);
            // Escape closes the form the same way as Cancelar, so mostrar returns false.
            dialogo.getRootPane().registerKeyboardAction(e -> dialogo.dispose(),
                    KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                    JComponent.WHEN_IN_FOCUSED_WINDOW);
            dialogo.setContentPane(conteudo);
            dialogo.pack();
            dialogo.setLocationRelativeTo(dono);
            if (primeiroCampo != null) {
                // Queued so that focus is requested inside the modal loop, after the dialog is
                // shown.
                SwingUtilities.invokeLater(primeiroCampo::requestFocusInWindow);
            }
            dialogo.setVisible(true);
            AncoraDeJanela.soltar(dono);
            return confirmado[0];
        }
    }

}
