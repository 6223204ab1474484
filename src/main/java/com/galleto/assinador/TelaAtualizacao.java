/*
 * Shows a modal update dialog in one of two modes: a blocking one for a mandatory version, whose
 * only buttons quit or download, and a dismissible notice for an optional newer version. The two
 * static entry points filter the Licenca.Versao and choose the mode, and the constructor builds
 * all text and buttons from it. On Windows the download button hands off to the
 * atualizadorDoWindows callback when one is set; otherwise it opens v.url in the browser.
 */
package com.galleto.assinador;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Tela de atualizacao: modal bloqueante quando {@link Licenca.Versao#obrigatoria} ({@link #exigirSePreciso}),
 * ou aviso que pode ser dispensado quando ha versao nova disponivel ({@link #avisarSeHouver}).
 */
public final class TelaAtualizacao extends JDialog
{
    // Quando definido, no Windows o botao de baixar entrega a atualizacao a este canal em vez de abrir a URL.
    static volatile Consumer<Boolean> atualizadorDoWindows;

    private TelaAtualizacao(Window pai, Licenca.Versao v, boolean bloqueante)
    {
        // Application modality makes setVisible block the caller until the dialog is disposed; in
        // blocking mode the window's close button does nothing.
        super(pai, bloqueante ? "Atualização necessária" : "Atualização disponível",
            Dialog.ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(bloqueante ? DO_NOTHING_ON_CLOSE : DISPOSE_ON_CLOSE);

        JPanel conteudo = new JPanel(new BorderLayout());
        conteudo.setBackground(Tema.cartao());
        conteudo.setBorder(BorderFactory.createEmptyBorder(26, 30, 22, 30));

        JPanel textos = new JPanel();
        textos.setOpaque(false);
        textos.setLayout(new BoxLayout(textos, BoxLayout.Y_AXIS));

        JLabel titulo = Componentes.rotulo(
            bloqueante ? "Esta versão não é mais atendida" : "Há uma versão nova do LexSigner",
            Tema.fonte(20, Font.BOLD), Tema.texto());
        titulo.setAlignmentX(Component.LEFT_ALIGNMENT);
        textos.add(titulo);
        textos.add(Componentes.espaco(10));

        StringBuilder corpo = new StringBuilder("<html><div style='width:400px'>");
        corpo.append("Você tem a <b>versão ").append(Tema.VERSAO).append("</b>");
        // The latest version is mentioned only when the check supplied one.
        if (!v.ultima.isEmpty())
            corpo.append("; a atual é a <b>").append(v.ultima).append("</b>");
        corpo.append(".<br><br>");

        if (bloqueante)
        {
            corpo.append("O servidor deixou de atender versões anteriores à <b>").append(v.minima)
                .append("</b>. Enquanto esta instalação não for ")
                .append("atualizada, ela não consegue autorizar nem registrar remessas — ")
                .append("por isso o programa não continua.<br><br>")
                .append("A atualização preserva a sua conta, os seus créditos e os ")
                .append("seus arquivos.");
        }
        else
        {
            corpo.append("Atualizar não é obrigatório agora, mas a versão nova costuma trazer correções ")
                .append("que evitam retrabalho.");
        }
        if (!v.notas.isEmpty())
            corpo.append("<br><br><b>Nesta versão:</b><br>").append(v.notas.replace("\n", "<br>"));
        corpo.append("</div></html>");

        JLabel prosa = new JLabel(corpo.toString());
        prosa.setFont(Tema.corpo());
        prosa.setForeground(Tema.textoSuave());
        prosa.setAlignmentX(Component.LEFT_ALIGNMENT);
        textos.add(prosa);

        conteudo.add(textos, BorderLayout.CENTER);

        JPanel acoes = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        acoes.setOpaque(false);
        acoes.setBorder(BorderFactory.createEmptyBorder(22, 0, 0, 0));

        if (bloqueante)
        {
            // Versao nao atendida: a unica saida alem de atualizar e encerrar o programa.
            Componentes.Botao sair = new Componentes.Botao("Fechar o programa", Componentes.Estilo.SECUNDARIO);
            sair.addActionListener(e -> { InstanciaUnica.marcarEncerrando(); System.exit(0); });
            acoes.add(sair);
        }
        else
        {
            Componentes.Botao depois = new Componentes.Botao("Agora não", Componentes.Estilo.FANTASMA);
            depois.addActionListener(e -> dispose());
            acoes.add(depois);
        }
        // No Windows, com o canal definido, a atualizacao vai por ele; nos demais casos abre a URL.
        Componentes.Botao baixar = new Componentes.Botao("Baixar a atualização", Componentes.Estilo.PRIMARIO);
        baixar.addActionListener(e ->
        {
            // The volatile field is read once, so the null check and the call use the same
            // callback even if the field is replaced in between.
            Consumer<Boolean> canal = atualizadorDoWindows;
            if (canal != null && Plataforma.atual().ehWindows())
            {
                // The notice closes before the handoff, while the blocking dialog stays open; the
                // callback receives true in the mandatory case.
                if (!bloqueante) dispose();
                canal.accept(bloqueante);
            }
            else abrir(v.url);
        });
        acoes.add(baixar);
        conteudo.add(acoes, BorderLayout.SOUTH);

        setContentPane(conteudo);
        setResizable(false);
        pack();
        // Keeps the packed height while enforcing a minimum width of 480 pixels.
        setMinimumSize(new Dimension(480, getHeight()));
        setLocationRelativeTo(pai);
    }

    private void abrir(String url)
    {
        // Se o navegador nao abrir, mostra o endereco para o usuario copiar.
        Componentes.abrirNoNavegador(url, () ->
            Dialogos.informar(this, "Baixe por aqui", url));
    }

    /** Mostra a tela bloqueante se a versao for obrigatoria; sem resposta (null ou semResposta) -> segue. */
    public static void exigirSePreciso(Window pai, Licenca.Versao v)
    {
        // A null or unanswered check never blocks. Once shown, the blocking dialog is not disposed
        // anywhere in this class, so this call returns only if something else closes it.
        if (v == null || v.semResposta) return;
        if (v.obrigatoria) new TelaAtualizacao(pai, v, true).setVisible(true);
    }

    /** Aviso não-bloqueante de versão nova disponível. */
    public static void avisarSeHouver(Window pai, Licenca.Versao v)
    {
        // The notice needs an answered, non-mandatory check that reports a newer version; a
        // mandatory one is left to exigirSePreciso.
        if (v == null || v.semResposta || v.obrigatoria || !v.disponivel) return;
        new TelaAtualizacao(pai, v, false).setVisible(true);
    }
}
