/*
 * The main window, built from the session's Licenca once an account is signed in. The top bar
 * holds the program's name and the credit pill; the window implements the pill's Acoes (refresh
 * through Licenca.sincronizar, sign in through TelaLogin, the account screen, the connection test,
 * and the browser pages for buying credits and creating an account). The "Conta" menu opens the
 * account screen and the inbox, whose Caixa this window owns. Every network call runs off the
 * event thread and comes back to it through SwingWorker.done or invokeLater. Main calls the
 * members below on the event thread: conferirVersaoEmSegundoPlano, abrirArquivos,
 * receberDoAbrirCom and, on Windows outside the store channel, mostrarResultadoDaAtualizacao;
 * TelaConta hands logging out to sairDaConta.
 */
package com.galleto.assinador;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Janela principal do LexSigner: barra de topo com a pílula de créditos e o
 * menu Conta.
 */
public final class JanelaPrincipal extends JFrame implements PilulaCreditos.Acoes {

    private static final long serialVersionUID = 1L;

    /** Páginas do site abertas no navegador, as mesmas da tela de conta. */
    static final String PAGINA_CREDITOS = "https://portal-assinaturas.example/creditos/";
    static final String PAGINA_CADASTRO = "https://portal-assinaturas.example/cadastro/";

    private final Licenca licenca;
    private final Caixa caixa;
    final PilulaCreditos pilula;

    public JanelaPrincipal(Licenca licenca) {
        super(Tema.APP);
        this.licenca = licenca;
        this.caixa = new Caixa(licenca);
        this.pilula = new PilulaCreditos(this);
        setIconImages(Icones.doPrograma());
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                encerrar();
            }
        });

        JPanel raiz = new JPanel(new BorderLayout());
        raiz.setBackground(Tema.fundo());
        raiz.add(barraDeTopo(), BorderLayout.NORTH);
        setContentPane(raiz);
        setJMenuBar(menus());

        atualizarConta(false);
        verificarConexao();
        setMinimumSize(new Dimension(760, 520));
        setSize(1040, 720);
        setLocationRelativeTo(null);
    }

    // ---------------------------------------------------------------- montagem

    private JPanel barraDeTopo() {
        JPanel barra = new JPanel(new BorderLayout());
        barra.setBackground(Tema.fundoBarra());
        barra.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, Tema.borda()),
                BorderFactory.createEmptyBorder(10, Tema.ESPACO, 10, Tema.ESPACO)));
        JLabel nome = Componentes.rotulo(Tema.APP_CURTO, Tema.titulo(), Tema.texto());
        nome.setToolTipText(Tema.APP + " · versão " + Tema.VERSAO);
        barra.add(nome, BorderLayout.WEST);
        JPanel direita = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        direita.setOpaque(false);
        direita.add(pilula);
        barra.add(direita, BorderLayout.EAST);
        return barra;
    }

    private JMenuBar menus() {
        JMenuBar barra = new JMenuBar();
        JMenu conta = new JMenu("Conta");
        conta.add(item("Minha conta…", e -> abrirConta()));
        conta.add(item("Caixa de entrada…", e -> abrirCaixa()));
        conta.add(item("Testar conexão…", e -> testarConexao()));
        conta.addSeparator();
        conta.add(item("Sair da conta", e -> sairDaConta()));
        barra.add(conta);
        return barra;
    }

    static JMenuItem item(String texto, java.awt.event.ActionListener acao) {
        JMenuItem i = new JMenuItem(texto);
        i.addActionListener(acao);
        return i;
    }

    // ---------------------------------------------------------------- conta

    /** Mostra na pílula o saldo da conta como está agora na licença. */
    private void atualizarConta(boolean sobe) {
        Conta conta = licenca.getConta();
        String dica = conta.estaAutenticada()
                ? conta.email + " · plano " + conta.plano
                : "";
        pilula.definirSaldo(conta.estaAutenticada(), conta.creditos, licenca.temEmergencia(), dica, sobe);
    }

    /** O saldo ou o estado da conta mudou em outra tela. */
    private void aoMudarConta() {
        atualizarConta(true);
    }

    private void verificarConexao() {
        licenca.verificarConexaoEmSegundoPlano(() -> pilula.definirConexao(licenca.estaConectado(),
                licenca.estaConectado() ? "Conectado a " + licenca.getServidor()
                        : "Sem conexão com o servidor de contas"));
    }

    private void abrirCaixa() {
        new TelaCaixa(this, caixa, this::aoMudarConta).setVisible(true);
    }

    /** Sai da conta e pede a entrada de novo; sem conta, o programa fecha. */
    void sairDaConta() {
        licenca.sair();
        atualizarConta(false);
        if (!TelaLogin.exigirConta(licenca, this)) {
            InstanciaUnica.marcarEncerrando();
            System.exit(0);
            return;
        }
        // A new sign-in ends an expired session; the server answers for the new token.
        licenca.limparSessaoExpirada();
        atualizarConta(false);
        verificarConexao();
    }

    // ---------------------------------------------------------------- PilulaCreditos.Acoes

    @Override
    public void atualizarSaldo() {
        new SwingWorker<String, Void>() {
            @Override
            protected String doInBackground() {
                return licenca.sincronizar();
            }

            @Override
            protected void done() {
                String erro;
                try {
                    erro = get();
                } catch (Exception e) {
                    erro = Licenca.mensagemDe(e);
                }
                atualizarConta(true);
                pilula.definirConexao(licenca.estaConectado(), licenca.estaConectado()
                        ? "Conectado a " + licenca.getServidor() : "Sem conexão com o servidor de contas");
                pilula.definirFalha(erro);
                // Every comecarAtualizacao is answered, success or not.
                pilula.terminarAtualizacao(erro == null);
            }
        }.execute();
    }

    @Override
    public void entrar() {
        if (TelaLogin.exigirConta(licenca, this)) {
            licenca.limparSessaoExpirada();
            atualizarConta(false);
            pilula.comecarAtualizacao();
        }
    }

    @Override
    public void comprar() {
        abrirNoNavegador(PAGINA_CREDITOS);
    }

    @Override
    public void criarConta() {
        abrirNoNavegador(PAGINA_CADASTRO);
    }

    @Override
    public void testarConexao() {
        TelaConexao.mostrar(this, licenca);
        verificarConexao();
    }

    @Override
    public void abrirConta() {
        new TelaConta(this, licenca, this::aoMudarConta).setVisible(true);
    }

    /** A configuração pública do servidor (preços); null quando não há resposta. */
    @Override
    public String configPublica() {
        try {
            return licenca.chamarApi("GET", "/api/config", null);
        } catch (Exception semResposta) {
            return null;
        }
    }

    private void abrirNoNavegador(String url) {
        Componentes.abrirNoNavegador(url, () -> Dialogos.informar(this, "Abra no navegador",
                "Não consegui abrir o navegador daqui. O endereço é:\n\n" + url));
    }

    // ---------------------------------------------------------------- chamados por Main

    /** Relata o resultado de uma atualização do Windows aplicada antes desta abertura. */
    void mostrarResultadoDaAtualizacao() {
        String texto = AtualizadorWindows.recolherResultado();
        if (texto != null) Dialogos.informar(this, "Atualização", texto);
    }

    /** Confere a versão no servidor sem travar a tela e mostra o aviso que couber. */
    void conferirVersaoEmSegundoPlano() {
        new SwingWorker<Licenca.Versao, Void>() {
            @Override
            protected Licenca.Versao doInBackground() {
                return licenca.verificarVersao();
            }

            @Override
            protected void done() {
                try {
                    Licenca.Versao v = get();
                    TelaAtualizacao.exigirSePreciso(JanelaPrincipal.this, v);
                    TelaAtualizacao.avisarSeHouver(JanelaPrincipal.this, v);
                } catch (Exception semResposta) {
                    // no answer: nothing to show
                }
            }
        }.execute();
    }

    /** Arquivos pedidos na abertura do programa. */
    void abrirArquivos(String[] caminhos) {
    }

    /** Arquivos de um "Abrir com" que chegou com o programa já aberto. */
    void receberDoAbrirCom(String[] caminhos) {
        abrirArquivos(caminhos);
        toFront();
    }

    private void encerrar() {
        dispose();
        InstanciaUnica.marcarEncerrando();
        System.exit(0);
    }
}
