/*
 * Shows the requests held by a Caixa as scrollable cards in a modal dialog, or a notice when no
 * account is available. The constructor draws the screen at once and, if the Caixa is available,
 * starts a background refresh. consultar runs caixa.atualizar off the event thread; when it
 * finishes, it clears the buscando flag, runs the aoMudar callback and rebuilds the screen through
 * montar with any error text. montar always discards and recreates the whole content, so every
 * screen state comes from buscando, the error and the current item list.
 */
package com.galleto.assinador;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

/**
 * Caixa de entrada: os pedidos recebidos em cartões roláveis, com arquivo e
 * quem mandou. Sem conta disponível, a tela avisa onde entrar.
 */
public final class TelaCaixa extends JDialog {

    private static final long serialVersionUID = 1L;

    private final Caixa caixa;
    private final Runnable aoMudar;
    private JPanel raiz;
    /**
     * True while a refresh is running. It is read and written only on the event thread
     * (constructor, button handler and done), which lets it guard against overlapping refreshes.
     */
    private boolean buscando;

    public TelaCaixa(Window dono, Caixa caixa, Runnable aoMudar) {
        super(dono, "Caixa de entrada · LexSigner", Dialog.ModalityType.APPLICATION_MODAL);
        this.caixa = caixa;
        this.aoMudar = aoMudar;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        raiz = new JPanel(new BorderLayout());
        raiz.setBackground(Tema.fundo());
        raiz.setBorder(BorderFactory.createEmptyBorder(20, 22, 18, 22));
        setContentPane(raiz);
        // With no account, buscando stays false, so the first montar skips the loading text and no
        // fetch is started.
        buscando = caixa.disponivel();
        // Draws the initial state before any data arrives; with an available caixa and an empty
        // list this shows the loading text.
        montar(null);
        setSize(560, 600);
        setLocationRelativeTo(dono);
        if (buscando) {
            consultar();
        }
    }

    /**
     * Ignores clicks while a refresh runs. The button is disabled at once, and it comes back
     * enabled because the montar called from done builds a new button from the cleared flag.
     */
    private void recarregar(Componentes.Botao botao) {
        if (buscando) {
            return;
        }
        buscando = true;
        botao.setEnabled(false);
        consultar();
    }

    private void consultar() {
        new SwingWorker<String, Void>() {
            @Override
            protected String doInBackground() {
                // Runs off the event thread; the returned String is used as an error message, and
                // null means there is nothing to report.
                return caixa.atualizar();
            }

            @Override
            protected void done() {
                // done runs on the event thread, so clearing the flag and rebuilding the
                // components here touches Swing from the right thread.
                buscando = false;
                String erro;
                try {
                    erro = get();
                } catch (Exception e) {
                    // A failure inside atualizar comes out of get as an exception, and its text
                    // from Licenca.mensagemDe is shown in place of the list.
                    erro = Licenca.mensagemDe(e);
                }
                // The owner is notified before the redraw, whether the refresh succeeded or
                // failed.
                avisar();
                montar(erro);
            }
        }.execute();
    }

    /**
     * The first matching case wins: no account, then an error, then loading with an empty list,
     * then the empty-state explanation, otherwise one card per request. For example, an error with
     * items already loaded shows only the error.
     */
    private void montar(String erro) {
        raiz.removeAll();

        JPanel topo = new JPanel(new BorderLayout());
        topo.setOpaque(false);
        topo.add(Componentes.rotulo("Caixa de entrada", Tema.titulo(), Tema.texto()), BorderLayout.WEST);
        Componentes.Botao atualizar = new Componentes.Botao("Atualizar", Componentes.Estilo.FANTASMA);
        atualizar.setEnabled(!buscando);
        atualizar.addActionListener(e -> recarregar(atualizar));
        topo.add(atualizar, BorderLayout.EAST);
        topo.setBorder(BorderFactory.createEmptyBorder(0, 0, 14, 0));
        raiz.add(topo, BorderLayout.NORTH);

        JPanel corpo = new JPanel();
        corpo.setOpaque(true);
        corpo.setBackground(Tema.fundo());
        corpo.setLayout(new BoxLayout(corpo, BoxLayout.Y_AXIS));
        if (!caixa.disponivel()) {
            corpo.add(texto("Entre na sua conta, no menu Conta, para ver os pedidos.", Tema.aviso()));
        } else if (erro != null) {
            corpo.add(texto(erro, Tema.aviso()));
        } else if (caixa.getItens().isEmpty() && buscando) {
            corpo.add(texto("Carregando…", Tema.textoSuave()));
        } else if (caixa.getItens().isEmpty()) {
            corpo.add(texto("Nada por enquanto.", Tema.textoSuave()));
            corpo.add(Componentes.espaco(8));
            corpo.add(texto(
                    "Aqui aparecem os pedidos de assinatura que outra pessoa do escritório mandar para você, "
                    + "os convites de co-assinatura e os avisos de arquivo assinado.\n\n"
                    + "O documento não passa pelo servidor da LexSigner: fica no Google Drive ou na pasta do "
                    + "escritório. O que chega aqui é o recado, o endereço do arquivo e o resumo do conteúdo "
                    + "— e é esse resumo que o programa confere antes de assinar, para o caso de o documento "
                    + "ter sido trocado depois do pedido.",
                    Tema.textoSuave()));
        } else {
            for (Pedido p : caixa.getItens()) {
                corpo.add(cartao(p));
            }
        }
        // Horizontal scrolling is off, so the text areas take the viewport width and wrap instead
        // of widening the view.
        JScrollPane rolagem = new JScrollPane(corpo, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        rolagem.setBorder(BorderFactory.createEmptyBorder());
        rolagem.setBackground(Tema.fundo());
        rolagem.getViewport().setBackground(Tema.fundo());
        Componentes.estilizarRolagem(rolagem);
        raiz.add(rolagem, BorderLayout.CENTER);

        JPanel rodape = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        rodape.setOpaque(false);
        rodape.setBorder(BorderFactory.createEmptyBorder(14, 0, 0, 0));
        Componentes.Botao fechar = new Componentes.Botao("Fechar", Componentes.Estilo.SECUNDARIO);
        fechar.addActionListener(e -> dispose());
        rodape.add(fechar);
        raiz.add(rodape, BorderLayout.SOUTH);

        raiz.revalidate();
        raiz.repaint();
    }

    private JComponent cartao(Pedido pedido) {
        JPanel cartao = new JPanel();
        cartao.setOpaque(false);
        cartao.setLayout(new BoxLayout(cartao, BoxLayout.Y_AXIS));
        cartao.setAlignmentX(Component.LEFT_ALIGNMENT);
        cartao.setBorder(new Componentes.BordaArredondada(Tema.RAIO_PEQ, new Insets(12, 12, 12, 12)));
        // Falls back to the sender's e-mail when the name is empty.
        String de = pedido.deNome.isEmpty() ? pedido.deEmail : pedido.deNome;
        cartao.add(texto(de + " " + pedido.descricaoDoTipo(), Tema.texto()));
        cartao.add(Componentes.espaco(3));
        cartao.add(texto(pedido.arquivoNome + "  ·  "
                + TipoArquivo.tamanhoLegivel(pedido.arquivoBytes) + "  ·  " + nuvem(pedido.origem), Tema.ouro()));
        if (!pedido.observacao.isEmpty()) {
            cartao.add(Componentes.espaco(4));
            cartao.add(texto(pedido.observacao, Tema.textoSuave()));
        }
        cartao.add(Componentes.espaco(6));
        // Locale.ROOT keeps the lowercased state name independent of the default locale; pending
        // requests get the warning colour.
        cartao.add(texto("Estado: " + pedido.estado.name().toLowerCase(Locale.ROOT),
                pedido.pendente() ? Tema.aviso() : Tema.textoSuave()));

        // Invólucro alinhado à esquerda, com altura máxima e espaço abaixo de cada cartão.
        JPanel invólucro = new JPanel(new BorderLayout());
        invólucro.setOpaque(false);
        invólucro.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The 160-pixel height cap keeps BoxLayout from stretching the cards to fill the scroll
        // area when there are only a few.
        invólucro.setMaximumSize(new Dimension(Integer.MAX_VALUE, 160));
        invólucro.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        invólucro.add(cartao, BorderLayout.CENTER);
        return invólucro;
    }

    /**
     * Any origin other than GOOGLE_DRIVE is labelled as a local folder.
     */
    private static String nuvem(Pedido.Origem origem) {
        return origem == Pedido.Origem.GOOGLE_DRIVE ? "Google Drive"
                : origem == Pedido.Origem.GOOGLE_DRIVE ? "Google Drive" : "pasta local";
    }

    /**
     * aoMudar is optional; when it is null, nothing is notified.
     */
    private void avisar() {
        if (aoMudar != null) {
            aoMudar.run();
        }
    }

    /**
     * A read-only, unfocusable, transparent text area serves as a label that wraps; word wrap
     * keeps long messages within the card width.
     */
    private static JComponent texto(String conteudo, Color cor) {
        JTextArea area = new JTextArea(conteudo);
        area.setEditable(false);
        area.setFocusable(false);
        area.setOpaque(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setFont(Tema.pequena());
        area.setForeground(cor);
        area.setBorder(BorderFactory.createEmptyBorder());
        area.setAlignmentX(Component.LEFT_ALIGNMENT);
        return area;
    }
}
