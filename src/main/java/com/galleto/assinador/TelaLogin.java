/*
 * Shows a modal login dialog that asks for the office account's e-mail and password, and makes the
 * caller wait until the account is authenticated or the window is closed. The static exigirConta
 * skips the dialog when Licenca already reports an authenticated account. Otherwise it builds the
 * dialog, shows it, and reads the entrou flag after the modal call returns. Enter and the button
 * both run entrar, which disables the button and sends the credentials to Licenca on a SwingWorker
 * thread. Back on the event thread, entrar either closes the dialog or shows the returned message.
 * Links under the form open server pages in the browser or open the connection test.
 */
package com.galleto.assinador;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Tela de entrada na conta do escritório, com e-mail e senha.
 */
public final class TelaLogin extends JDialog {

    /* Largura do texto e dos campos. */
    private static final int LARGURA_TEXTO = 380;

    /**
     * The license whose account is checked and logged in; its server address is also the prefix
     * for the link paths.
     */
    private final Licenca licenca;
    /** {@code true} se a entrada na conta deu certo. */
    private boolean entrou;

    private final JTextField campoEmail = Componentes.campoTexto();
    private final JPasswordField campoSenha = Componentes.campoSenha();
    private final JLabel recado = new JLabel(" ");
    /**
     * Assigned in formulario, so it is null until the constructor has built the form; entrar
     * relies on it being set.
     */
    private Componentes.Botao botaoEntrar;
    /**
     * True only while TelaConexao.mostrar is running, so a second click on the test link during
     * that call returns at once.
     */
    private boolean testandoConexao;

    /**
     * Pede a entrada na conta se ainda não houver uma autenticada. Devolve se a conta
     * ficou autenticada.
     */
    public static boolean exigirConta(Licenca licenca) {
        // Delegates with a null owner; the owner actually used comes from
        // AncoraDeJanela.donoOuAncora.
        return exigirConta(licenca, null);
    }

    /** Igual ao anterior, com a janela que fica dona do diálogo. */
    public static boolean exigirConta(Licenca licenca, Window pai) {
        // An account that is already authenticated returns true without building any window, so
        // callers can call this before every action that needs the account.
        if (licenca.getConta().estaAutenticada()) {
            return true;
        }
        // The owner obtained here is passed back to AncoraDeJanela.soltar in the finally block,
        // even when building or showing the dialog throws.
        Window donoReal = AncoraDeJanela.donoOuAncora(pai);
        try {
            TelaLogin login = new TelaLogin(licenca, donoReal);
            if (Plataforma.atual().ehWindows()) {
                login.setAlwaysOnTop(true);
            }
            login.setVisible(true); /* modal: espera até entrar ou fechar a janela. */
            // entrou is set to true only in the worker's done callback, right before dispose, so
            // closing the window any other way returns false.
            return login.entrou;
        } finally {
            AncoraDeJanela.soltar(donoReal);
        }
    }

    private TelaLogin(Licenca licenca, Window pai) {
        // APPLICATION_MODAL blocks input to the program's other windows and makes setVisible(true)
        // in exigirConta wait until the dialog is disposed.
        super(pai, Tema.APP_CURTO, Dialog.ModalityType.APPLICATION_MODAL);
        this.licenca = licenca;
        // DISPOSE_ON_CLOSE ends the modal wait when the user closes the window, leaving entrou
        // false.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        if (Plataforma.atual().ehWindows()) {
            setIconImages(Icones.doPrograma());
        }

        JPanel conteudo = new JPanel(new BorderLayout());
        conteudo.setBackground(Tema.fundo());
        conteudo.add(marca(), BorderLayout.NORTH);
        conteudo.add(formulario(), BorderLayout.CENTER);
        setContentPane(conteudo);

        // With no default button, Enter is handled only by the binding below, which fires from any
        // focused field, including the password field.
        getRootPane().setDefaultButton(null);
        /* Enter entra na conta. */
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "entrar");
        // The action goes through entrar, whose enabled-button check makes repeated Enter presses
        // do nothing while a request is pending.
        getRootPane().getActionMap().put("entrar", new AbstractAction() {
            private static final long serialVersionUID = 1L;
            @Override
            public void actionPerformed(ActionEvent e) {
                entrar();
            }
        });

        // pack must run after the content is added, so the fixed field and message widths set the
        // size, and before setLocationRelativeTo(null), which centers that size on the screen.
        pack();
        setResizable(false);
        setLocationRelativeTo(null);
        if (Plataforma.atual().ehWindows()) {
            // On Windows, exigirConta also makes the dialog always-on-top; when the window opens
            // it is brought to the front and given focus.
            addWindowListener(new WindowAdapter() {
                @Override
                public void windowOpened(WindowEvent e) {
                    toFront();
                    requestFocus();
                }
            });
        }
        // Queued on the event thread, so it runs once the modal dialog is showing, because
        // setVisible(true) keeps dispatching events while it blocks; the caret then starts in the
        // e-mail field.
        SwingUtilities.invokeLater(campoEmail::requestFocusInWindow);
    }

    /* ----------------------------------------------------------------------- */

    /** Faixa de cima, com a marca e o filete dourado embaixo. */
    private JPanel marca() {
        // The panel paints its own background plus a 2-pixel gold line along the bottom edge, and
        // setOpaque(false) stops Swing from also clearing it with the default background.
        JPanel p = new JPanel(new BorderLayout()) {
            private static final long serialVersionUID = 1L;
            @Override
            protected void paintComponent(Graphics g) {
                // Drawing on a copy of the Graphics and disposing it keeps the smoothing hints
                // from reaching the child labels painted afterwards.
                Graphics2D g2 = Tema.suavizar((Graphics2D) g.create());
                g2.setColor(Tema.fundoBarra());
                g2.fillRect(0, 0, getWidth(), getHeight());
                g2.setColor(Tema.ouro());
                // The line covers the last two pixel rows: a bar 90 pixels tall gets gold on rows
                // 88 and 89.
                g2.fillRect(0, getHeight() - 2, getWidth(), 2);
                g2.dispose();
            }
        };
        p.setOpaque(false);
        p.setBorder(BorderFactory.createEmptyBorder(26, 30, 22, 30));

        JPanel blocoTexto = new JPanel();
        blocoTexto.setOpaque(false);
        blocoTexto.setLayout(new BoxLayout(blocoTexto, BoxLayout.Y_AXIS));

        JLabel nome = Componentes.rotulo(Tema.ESCRITORIO, Tema.fonte(26, Font.BOLD), Tema.texto());
        nome.setAlignmentX(Component.LEFT_ALIGNMENT);
        JLabel tagline = Componentes.rotulo("Assinador Digital ICP-Brasil", Tema.corpo(), Tema.textoSuave());
        tagline.setAlignmentX(Component.LEFT_ALIGNMENT);
        JLabel copy = Componentes.rotulo(Tema.SUBTITULO, Tema.pequena(), Tema.textoFraco());
        copy.setAlignmentX(Component.LEFT_ALIGNMENT);

        blocoTexto.add(nome);
        blocoTexto.add(Componentes.espaco(4));
        blocoTexto.add(tagline);
        blocoTexto.add(Componentes.espaco(2));
        blocoTexto.add(copy);

        p.add(blocoTexto, BorderLayout.WEST);
        return p;
    }

    /** Corpo: os campos da conta e os links. */
    private JPanel formulario() {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBorder(BorderFactory.createEmptyBorder(24, 30, 22, 30));

        JLabel titulo = Componentes.rotulo("Entrar na sua conta", Tema.grande(), Tema.texto());
        titulo.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.add(titulo);
        p.add(Componentes.espaco(6));
        // The HTML div with a fixed pixel width makes the label wrap at LARGURA_TEXTO instead of
        // widening the dialog to fit one long line.
        JLabel sub = new JLabel("<html><div style='width:" + LARGURA_TEXTO + "px'>"
                + "Os créditos e o extrato pertencem à conta do escritório. "
                + "Sem a conta, o programa não processa nem assina."
                + "</div></html>");
        sub.setFont(Tema.pequena());
        sub.setForeground(Tema.textoSuave());
        sub.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.add(sub);
        p.add(Componentes.espaco(18));

        /* Campo de e-mail. */
        p.add(rotuloCampo("E-mail"));
        campoEmail.setAlignmentX(Component.LEFT_ALIGNMENT);
        // An unbounded maximum width with a fixed height lets BoxLayout stretch the field across
        // the form while keeping it 36 pixels tall; the preferred width sets the dialog width
        // after pack.
        campoEmail.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        campoEmail.setPreferredSize(new Dimension(LARGURA_TEXTO, 36));
        p.add(campoEmail);
        p.add(Componentes.espaco(12));

        /* Campo de senha. */
        p.add(rotuloCampo("Senha"));
        campoSenha.setAlignmentX(Component.LEFT_ALIGNMENT);
        campoSenha.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        campoSenha.setPreferredSize(new Dimension(LARGURA_TEXTO, 36));
        p.add(campoSenha);
        p.add(Componentes.espaco(10));

        /* Recado ao usuário, com altura fixa para não mexer no layout. */
        recado.setFont(Tema.pequena());
        recado.setForeground(Tema.erro());
        recado.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Equal preferred, minimum and maximum heights keep the label at 34 pixels whether it is
        // blank, holds one line or holds two wrapped lines, so messages never move the button.
        recado.setPreferredSize(new Dimension(LARGURA_TEXTO, 34));
        recado.setMinimumSize(new Dimension(LARGURA_TEXTO, 34));
        recado.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        p.add(recado);
        p.add(Componentes.espaco(10));

        /* Botão de entrar. */
        botaoEntrar = new Componentes.Botao("Entrar", Componentes.Estilo.PRIMARIO);
        botaoEntrar.setAlignmentX(Component.LEFT_ALIGNMENT);
        botaoEntrar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        // The button and the Enter binding both call entrar, which guards against a second
        // submission.
        botaoEntrar.addActionListener(e -> entrar());
        p.add(botaoEntrar);
        p.add(Componentes.espaco(16));

        /* Links para criar conta, recuperar a senha e testar a conexão. */
        JPanel linha = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        linha.setOpaque(false);
        linha.setAlignmentX(Component.LEFT_ALIGNMENT);
        linha.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
        // These paths are joined to licenca.getServidor() only when the link is clicked, so the
        // server address is read at click time.
        linha.add(link("Criar conta", "/cadastro/"));
        linha.add(separador());
        linha.add(link("Esqueci a senha", "/conta/?recuperar=1"));
        linha.add(separador());
        linha.add(botaoTestarConexao());

        p.add(linha);
        p.add(Componentes.espaco(16));

        JLabel versao = Componentes.rotulo("Versão " + Tema.VERSAO + "  ·  https://assinador.example",
                Tema.pequena(), Tema.textoFraco());
        versao.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.add(versao);

        return p;
    }

    /**
     * Label shown above a field; its 5-pixel bottom border spaces it from the field.
     */
    private JLabel rotuloCampo(String texto) {
        JLabel l = Componentes.rotulo(texto, Tema.pequena(), Tema.textoSuave());
        l.setAlignmentX(Component.LEFT_ALIGNMENT);
        l.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
        return l;
    }

    private JLabel separador() {
        return Componentes.rotulo("   ·   ", Tema.pequena(), Tema.textoFraco());
    }

    /** Link que abre o navegador. */
    private JLabel link(String texto, String caminho) {
        final JLabel rotulo = Componentes.rotulo(texto, Tema.pequena(), Tema.ouro());
        rotulo.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        rotulo.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                // The link opens only on a left-button release that Componentes.soltouDentro
                // accepts, so the user can cancel a press by dragging off the label.
                if (SwingUtilities.isLeftMouseButton(e) && Componentes.soltouDentro(e)) {
                    abrirNoNavegador(licenca.getServidor() + caminho);
                }
            }
            @Override
            public void mouseEntered(MouseEvent e) { rotulo.setForeground(Tema.ouroClaro()); }
            @Override
            public void mouseExited(MouseEvent e) { rotulo.setForeground(Tema.ouro()); }
        });
        return rotulo;
    }

    /**
     * Abre a tela de teste de conexão; cliques enquanto ela está aberta são ignorados.
     */
    private JLabel botaoTestarConexao() {
        final JLabel rotulo = Componentes.rotulo("Testar conexão", Tema.pequena(), Tema.ouro());
        rotulo.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        rotulo.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                // Ignores the click while an earlier call to TelaConexao.mostrar is still running,
                // and ignores anything other than a left-button release accepted by
                // Componentes.soltouDentro.
                if (testandoConexao || !SwingUtilities.isLeftMouseButton(e)
                        || !Componentes.soltouDentro(e)) {
                    return;
                }
                testandoConexao = true;
                try {
                    TelaConexao.mostrar(TelaLogin.this, licenca);
                } finally {
                    testandoConexao = false;
                }
            }
            @Override
            public void mouseEntered(MouseEvent e) { rotulo.setForeground(Tema.ouroClaro()); }
            @Override
            public void mouseExited(MouseEvent e) { rotulo.setForeground(Tema.ouro()); }
        });
        return rotulo;
    }

    /**
     * The fallback given to Componentes.abrirNoNavegador shows the address in an information
     * dialog, so the user can open it by hand.
     */
    private void abrirNoNavegador(String url) {
        Componentes.abrirNoNavegador(url,
                () -> Dialogos.informar(this, "Abra no navegador", url));
    }

    /**
     * Entra com e-mail e senha em segundo plano. Sem recado de volta, a entrada deu certo
     * e a tela fecha; com recado, ele aparece e a senha é limpa.
     */
    private void entrar() {
        // The button is disabled while a request is pending, so this check turns Enter presses and
        // clicks during that time into no-ops.
        if (!botaoEntrar.isEnabled()) {
            return;
        }
        // Only the e-mail is trimmed; the password characters are sent exactly as typed.
        final String email = campoEmail.getText().trim();
        final char[] senha = campoSenha.getPassword();
        // When either field is empty, nothing is sent and the button stays enabled; this notice
        // uses the warning color, not the error color.
        if (email.isEmpty() || senha.length == 0) {
            avisar("Preencha o e-mail e a senha.", Tema.aviso());
            return;
        }

        // Disabling the button before the worker starts blocks a second submission until done
        // enables it again.
        botaoEntrar.setEnabled(false);
        botaoEntrar.setText("Entrando…");
        avisar("Falando com o servidor…", Tema.textoSuave());

        new SwingWorker<String, Void>() {
            @Override
            protected String doInBackground() {
                // Runs off the event thread; a null return means success, and any other string is
                // the message to show.
                return licenca.entrar(email, senha);
            }
            @Override
            protected void done() {
                // Overwrites the password copy once the request has finished, whatever its
                // outcome.
                Arrays.fill(senha, '\0');
                botaoEntrar.setEnabled(true);
                botaoEntrar.setText("Entrar");
                String recadoServidor;
                try {
                    // get rethrows failures and interruptions from the background step as
                    // exceptions, and Licenca.mensagemDe turns them into a message, so a thrown
                    // error is shown the same way as a refusal.
                    recadoServidor = get();
                } catch (Exception e) {
                    recadoServidor = Licenca.mensagemDe(e);
                }
                // Only a null message counts as success; the flag is set before dispose, so
                // exigirConta, which dispose releases, reads true.
                if (recadoServidor == null) {
                    entrou = true;
                    dispose();
                    return;
                }
                avisar(recadoServidor, Tema.erro());
                // Clearing the password and moving focus to it lets the user retype it without
                // touching the e-mail.
                campoSenha.setText("");
                campoSenha.requestFocusInWindow();
            }
        }.execute();
    }

    private void avisar(String texto, Color cor) {
        // The width-limited div makes long server messages wrap inside the fixed-height label; the
        // text is inserted into the HTML as given.
        recado.setText("<html><div style='width:" + LARGURA_TEXTO + "px'>" + texto + "</div></html>");
        recado.setForeground(cor);
    }
}
