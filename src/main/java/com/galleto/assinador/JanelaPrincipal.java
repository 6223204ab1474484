/*
 * The main window, built from the session's Licenca once an account is signed in. The top bar
 * holds the program's name and the credit pill; the window implements the pill's Acoes (refresh
 * through Licenca.sincronizar, sign in through TelaLogin, the account screen, the connection test,
 * and the browser pages for buying credits and creating an account). The "Conta" menu opens the
 * account screen and the inbox, whose Caixa this window owns. The centre holds the queue of
 * LinhaArquivo rows; the side column holds the certificate (an A1 file, or the A3 token through
 * GerenteA3 only), the signature type, the destination folder, the naming model and the size
 * limit with its compression level and audio format. "Assinar" checks the batch on the event
 * thread, then a worker authorises it with Licenca, fits each marked row to the limit through
 * Conversor, signs it with MotorAssinatura, delivers the .p7s with EntregaDoP7s and settles the
 * batch; row updates go back through invokeLater. The space bar previews the queued file under the
 * pointer through Previa. The A3 diagnosis opens from the token area, and by itself when GerenteA3
 * reports that a driver is needed; its technical report is shown scrubbed by Redacao. The window
 * starts the browser agent (AgenteLocal) with its current credential, asks the user before each
 * page request on the agent's worker thread and charges an accepted page batch as its own batch
 * (authorised there, settled by the agent's state callback on that thread when the batch ends),
 * opens the token a page asks for with a PIN, shows the pairing code and stops the agent on exit.
 * On Windows outside the store channel, the version check also asks the update channel, and when
 * the channel offers the update, the notice's download runs AtualizadorWindows' steps through
 * TelaAtualizacao's hook and shows what LexSigner.exe reports. The "Arquivo" menu restarts the
 * program in the platform's other mode (ModoAlternativo through Relancamento), and a top-bar
 * button switches the light and dark themes. Every network call runs off the event thread. Main
 * calls the members below on the event thread: conferirVersaoEmSegundoPlano, abrirArquivos,
 * receberDoAbrirCom and, on Windows outside the store channel, mostrarResultadoDaAtualizacao;
 * TelaConta hands logging out to sairDaConta.
 */
package com.galleto.assinador;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Janela principal do LexSigner: a fila de arquivos, o certificado, as opções
 * da assinatura e o botão Assinar, com a pílula de créditos no topo.
 */
public final class JanelaPrincipal extends JFrame implements PilulaCreditos.Acoes {

    private static final long serialVersionUID = 1L;

    /** Páginas do site abertas no navegador, as mesmas da tela de conta. */
    static final String PAGINA_CREDITOS = "https://portal-assinaturas.example/creditos/";
    static final String PAGINA_CADASTRO = "https://portal-assinaturas.example/cadastro/";

    private final Licenca licenca;
    private final Caixa caixa;
    final PilulaCreditos pilula;
    private final GerenteA3 gerente;

    /** A fila, na ordem em que será assinada. */
    final List<LinhaArquivo> fila = new ArrayList<>();
    private final JPanel listaFila = new JPanel();
    private final JLabel contagem = Componentes.rotulo(" ", Tema.pequena(), Tema.textoSuave());

    /** O certificado em uso: um A1 aberto do arquivo ou o A3 da sessão do token. */
    volatile Credencial credencial;
    private final JLabel rotuloCertificado = Componentes.rotulo(" ", Tema.pequena(), Tema.textoSuave());
    private final JLabel rotuloA3 = Componentes.rotulo(" ", Tema.pequena(), Tema.textoSuave());
    private final Componentes.Botao botaoConectarA3 = new Componentes.Botao("Conectar", Componentes.Estilo.SECUNDARIO);
    private final Componentes.Botao botaoDesconectarA3 = new Componentes.Botao("Desconectar", Componentes.Estilo.FANTASMA);
    /** A última situação do token que o gerente anunciou. */
    private GerenteA3.Situacao situacaoA3;

    /** Assinatura anexada (o conteúdo vai dentro do .p7s) ou destacada. */
    boolean anexada = true;
    private final Componentes.Segmentado tipoAssinatura =
            new Componentes.Segmentado(new String[] { "Anexada", "Destacada" }, 0);
    /** Pasta para onde vão os .p7s; null deixa cada um junto da sua origem. */
    File pastaDestino;
    private final JLabel rotuloDestino = Componentes.rotulo(" ", Tema.pequena(), Tema.textoSuave());
    final ModeloNome modelo = new ModeloNome();
    private final JLabel rotuloModelo = Componentes.rotulo(" ", Tema.pequena(), Tema.textoSuave());

    /** Tamanho máximo de cada arquivo, em bytes; 0 é sem limite. */
    long limite;
    Compactacao nivel = Compactacao.padrao();
    private final String[] rotulosAudio = OfertaMidia.rotulosFormatoAudio();
    Conversor.FormatoAudio formato = OfertaMidia.formatoDoIndice(rotulosAudio, 0);
    private final JLabel resumoNivel = Componentes.rotulo(" ", Tema.pequena(), Tema.textoSuave());
    private final JLabel rotuloVideo = Componentes.rotulo(" ", Tema.pequena(), Tema.textoSuave());

    /** O agente que deixa uma página assinar com o certificado desta janela. */
    final AgenteLocal agente;
    final JLabel rotuloCodigo = Componentes.rotulo(" ", Tema.fonte(22, java.awt.Font.BOLD), Tema.ouro());
    private final JLabel rotuloAgente = Componentes.rotulo(" ", Tema.pequena(), Tema.textoSuave());
    private final Componentes.Botao botaoLigarAgente = new Componentes.Botao("Desligar", Componentes.Estilo.FANTASMA);
    private final Componentes.Botao botaoNovoCodigo = new Componentes.Botao("Novo código", Componentes.Estilo.SECUNDARIO);

    final Componentes.BotaoIcone botaoTema =
            new Componentes.BotaoIcone(Tema.isEscuro() ? Icone.Tipo.SOL : Icone.Tipo.LUA, 32, true);

    private final Componentes.Botao botaoAssinar = new Componentes.Botao("Assinar", Componentes.Estilo.PRIMARIO);
    private final Componentes.Botao botaoAbrirPasta =
            new Componentes.Botao(Rotulos.abrirPasta(), Componentes.Estilo.SECUNDARIO);
    private final JLabel rotuloRemessa = Componentes.rotulo(" ", Tema.pequena(), Tema.textoSuave());
    /** A remessa em andamento, ou a última; nula antes da primeira. */
    volatile Thread remessa;
    /** A pasta onde a última remessa deixou os arquivos. */
    private File pastaDaUltimaRemessa;

    public JanelaPrincipal(Licenca licenca) {
        this(licenca, GerenteA3.instancia());
    }

    JanelaPrincipal(Licenca licenca, GerenteA3 gerente) {
        super(Tema.APP);
        this.licenca = licenca;
        this.caixa = new Caixa(licenca);
        this.pilula = new PilulaCreditos(this);
        this.gerente = gerente;
        this.agente = new AgenteLocal(AgenteLocal.PORTA_PADRAO, () -> credencial, this::confirmarPelaPagina,
                this::aoMudarAgente);
        agente.setAbridorDeToken(this::abrirTokenPelaPagina);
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
        raiz.add(painelDaFila(), BorderLayout.CENTER);
        raiz.add(colunaDeOpcoes(), BorderLayout.EAST);
        raiz.add(barraDeAssinar(), BorderLayout.SOUTH);
        setContentPane(raiz);
        setJMenuBar(menus());

        atualizarConta(false);
        // A saved session is refreshed at once: the balance and a revoked session come from the server.
        if (licenca.getConta().estaAutenticada()) pilula.comecarAtualizacao(); else verificarConexao();
        atualizarFila();
        mostrarCertificado();
        mostrarDestino();
        mostrarModelo();
        atualizarLinhaDeVideo();
        if (Plataforma.atual().ehWindows()) {
            MidiaWindows.sondarEmSegundoPlano(() -> SwingUtilities.invokeLater(this::atualizarLinhaDeVideo));
        }
        // The listener runs on the manager's state thread and must not block it.
        gerente.ouvir(s -> SwingUtilities.invokeLater(() -> mostrarA3(s)));
        Previa.ligarAtalhoDeEspaco(this, this::arquivoSobOPonteiro);
        ligarAgente(false);
        setMinimumSize(new Dimension(760, 520));
        setSize(1040, 720);
        setLocationRelativeTo(null);
    }

    // ---------------------------------------------------------------- montagem

    private JPanel barraDeTopo() {
        JPanel barra = new JPanel(new BorderLayout()) {
            private static final long serialVersionUID = 1L;

            /** A linha de baixo, na cor de borda do tema de agora. */
            @Override
            protected void paintComponent(java.awt.Graphics g) {
                super.paintComponent(g);
                g.setColor(Tema.borda());
                g.fillRect(0, getHeight() - 1, getWidth(), 1);
            }
        };
        barra.setBackground(Tema.fundoBarra());
        barra.setBorder(BorderFactory.createEmptyBorder(10, Tema.ESPACO, 11, Tema.ESPACO));
        JLabel nome = Componentes.rotulo(Tema.APP_CURTO, Tema.titulo(), Tema.texto());
        nome.setToolTipText(Tema.APP + " · versão " + Tema.VERSAO);
        barra.add(nome, BorderLayout.WEST);
        JPanel direita = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        direita.setOpaque(false);
        botaoTema.setToolTipText("Alternar entre o tema claro e o escuro");
        botaoTema.addActionListener(e -> alternarTema());
        direita.add(botaoTema);
        direita.add(pilula);
        barra.add(direita, BorderLayout.EAST);
        return barra;
    }

    private JMenuBar menus() {
        JMenuBar barra = new JMenuBar();
        JMenu arquivo = new JMenu("Arquivo");
        arquivo.add(item("Abrir em " + ModoAlternativo.rotuloDestaPlataforma(), e -> abrirNoOutroModo()));
        arquivo.addSeparator();
        arquivo.add(item("Sair", e -> encerrar()));
        barra.add(arquivo);
        JMenu conta = new JMenu("Conta");
        conta.add(item("Minha conta…", e -> abrirConta()));
        conta.add(item("Caixa de entrada…", e -> abrirCaixa()));
        barra.add(conta);
        return barra;
    }

    static JMenuItem item(String texto, java.awt.event.ActionListener acao) {
        JMenuItem i = new JMenuItem(texto);
        i.addActionListener(acao);
        return i;
    }

    // ---------------------------------------------------------------- tema e outro modo

    /**
     * Troca o tema, lembra a escolha como o Tema faz e repinta as janelas abertas. Os componentes
     * que guardaram uma cor do tema antigo passam à cor correspondente do novo.
     */
    private void alternarTema() {
        List<java.util.function.Supplier<Color>> paleta = List.of(Tema::fundo, Tema::cartao, Tema::fundoBarra,
                Tema::cartaoSuave, Tema::borda, Tema::bordaForte, Tema::texto, Tema::textoSuave, Tema::textoFraco);
        List<Color> antes = new ArrayList<>();
        for (java.util.function.Supplier<Color> c : paleta) antes.add(c.get());
        Tema.alternar();
        Tema.lembrarEscolha();
        Main.ajustarComponentesPadrao();
        List<Color> depois = new ArrayList<>();
        for (java.util.function.Supplier<Color> c : paleta) depois.add(c.get());
        for (Window w : Window.getWindows()) {
            recolorir(w, antes, depois);
            w.repaint();
        }
        for (LinhaArquivo l : fila) l.recolorirStatus();
        botaoTema.setTipo(Tema.isEscuro() ? Icone.Tipo.SOL : Icone.Tipo.LUA);
    }

    private static void recolorir(Component c, List<Color> antes, List<Color> depois) {
        int i = antes.indexOf(c.getBackground());
        if (i >= 0) c.setBackground(depois.get(i));
        i = antes.indexOf(c.getForeground());
        if (i >= 0) c.setForeground(depois.get(i));
        if (c instanceof java.awt.Container k) {
            for (Component filho : k.getComponents()) recolorir(filho, antes, depois);
        }
    }

    /**
     * Reabre o programa no outro modo da plataforma; este fecha quando o novo avisa que está de pé.
     * Sem o outro modo nesta máquina, diz por quê.
     */
    private void abrirNoOutroModo() {
        ModoAlternativo modo = Plataforma.atual().outroModo();
        if (!modo.disponivel()) {
            Dialogos.alertar(this, "Abrir em " + modo.rotulo, modo.motivoIndisponivel
                    + (modo.comoResolver.isEmpty() ? "" : "\n\n" + modo.comoResolver));
            return;
        }
        rotuloRemessa.setText("Abrindo em " + modo.rotulo + "…");
        Thread t = new Thread(() -> {
            String falha;
            try {
                // The new instance takes the agent's port, so this one lets it go first.
                agente.parar();
                agente.aguardarParado(5000);
                Relancamento.Resultado r = Relancamento.executar(modo::comando, modo.registro(),
                        ModoAlternativo.PRAZO_MS);
                if (r.desfecho == Relancamento.Desfecho.PRONTO) {
                    SwingUtilities.invokeLater(this::encerrar);
                    return;
                }
                falha = (r.desfecho == Relancamento.Desfecho.MORREU
                        ? "O programa em " + modo.rotulo + " fechou ao abrir (código " + r.codigo + ")."
                        : "O programa em " + modo.rotulo + " não abriu a tempo.")
                        + (r.ultimasLinhas.isEmpty() ? "" : "\n\nÚltimas linhas do registro:\n" + r.ultimasLinhas);
            } catch (Exception e) {
                falha = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            }
            String texto = falha;
            SwingUtilities.invokeLater(() -> {
                rotuloRemessa.setText(" ");
                ligarAgente(false);
                Dialogos.alertar(this, "Abrir em " + modo.rotulo, texto);
            });
        }, "lexsigner-outro-modo");
        t.setDaemon(true);
        t.start();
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
        licenca.verificarConexaoEmSegundoPlano(this::mostrarConexao);
    }

    /** O ponto da pílula, conforme a última chamada ao servidor. */
    private void mostrarConexao() {
        pilula.definirConexao(licenca.estaConectado(), licenca.estaConectado()
                ? "Conectado a " + licenca.getServidor() : "Sem conexão com o servidor de contas");
    }

    private void abrirCaixa() {
        new TelaCaixa(this, caixa, this::aoMudarConta).setVisible(true);
    }

    /** Sai da conta e pede a entrada de novo; sem conta, o programa fecha. */
    void sairDaConta() {
        licenca.sair();
        atualizarConta(false);
        if (!TelaLogin.exigirConta(licenca, this)) {
            encerrar();
            return;
        }
        // A new sign-in ends an expired session; the server answers for the new token.
        licenca.limparSessaoExpirada();
        pilula.definirFalha(null);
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
                mostrarConexao();
                pilula.definirFalha(erro);
                // Every comecarAtualizacao is answered, success or not.
                pilula.terminarAtualizacao(erro == null);
                if (licenca.sessaoExpirada()) {
                    Dialogos.alertar(JanelaPrincipal.this, "Sessão encerrada", erro);
                    sairDaConta();
                }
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

    /**
     * O "Baixar a atualização" do Windows: baixa e confere o pacote do canal, entrega a troca ao
     * LexSigner.exe, que recebe o pid deste processo na intenção, e mostra o que ele relatar. Roda
     * fora da tela.
     */
    private void atualizarNoWindows(Boolean bloqueante) {
        rotuloRemessa.setText("Baixando a atualização…");
        Thread t = new Thread(() -> {
            String falha;
            try {
                File pasta = AtualizadorWindows.pastaDoPrograma();
                AtualizadorWindows.Carimbo carimbo = AtualizadorWindows.carimbo(pasta);
                AtualizadorWindows.Canal canal = AtualizadorWindows.verificar(AtualizadorWindows.BASE_DO_CANAL);
                File pastaTrabalho = AtualizadorWindows.pastaDeTrabalho();
                ManifestoAtualizacao m = AtualizadorWindows.baixarEPreparar(canal, carimbo, pastaTrabalho,
                        ManifestoAtualizacao.chaveEmbutida());
                SwingUtilities.invokeLater(() -> rotuloRemessa.setText("Aplicando a atualização…"));
                try (AtualizadorWindows.Sessao sessao = AtualizadorWindows.iniciarOrquestrador(pasta, m,
                        new File(pastaTrabalho, "preparo-" + m.buildid))) {
                    falha = desfechoDaTroca(sessao);
                }
            } catch (Exception e) {
                falha = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            }
            String texto = falha;
            SwingUtilities.invokeLater(() -> {
                rotuloRemessa.setText(" ");
                Dialogos.alertar(this, "Atualização", texto);
            });
        }, "lexsigner-atualizacao");
        t.setDaemon(true);
        t.start();
    }

    /** Quanto esperar o LexSigner.exe pedir a permissão do Windows e se preparar para a troca. */
    private static final long PRAZO_DA_TROCA_MS = 10 * 60_000L;

    /** O que o LexSigner.exe relatou no canal da troca, em palavras; nada relatado também é um desfecho. */
    static String desfechoDaTroca(AtualizadorWindows.Sessao sessao) throws Exception {
        return AtualizadorWindows.mensagemDoEvento(sessao.proximo((int) PRAZO_DA_TROCA_MS));
    }

    /** Confere a versão no servidor sem travar a tela e mostra o aviso que couber. */
    void conferirVersaoEmSegundoPlano() {
        new SwingWorker<Licenca.Versao, Void>() {
            @Override
            protected Licenca.Versao doInBackground() {
                Licenca.Versao v = licenca.verificarVersao();
                if (!Plataforma.atual().ehWindows() || CanalDeDistribuicao.ehLoja()) return v;
                // Outside the store, a version is announced only when the update channel offers it,
                // and the notice's download runs the update here only when the channel offers that.
                File pasta = AtualizadorWindows.pastaDoPrograma();
                AtualizadorWindows.Oferta oferta = AtualizadorWindows.oferta(
                        AtualizadorWindows.verificar(AtualizadorWindows.BASE_DO_CANAL), Tema.VERSAO, pasta,
                        AtualizadorWindows.carimbo(pasta));
                TelaAtualizacao.atualizadorDoWindows = oferta == AtualizadorWindows.Oferta.ATUALIZAR
                        ? JanelaPrincipal.this::atualizarNoWindows : null;
                return AtualizadorWindows.versaoPeloCanal(v, oferta);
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

    /** Arquivos pedidos na abertura do programa: entram na fila os que o programa assina. */
    void abrirArquivos(String[] caminhos) {
        for (String c : caminhos) {
            adicionar(new File(c).getAbsoluteFile());
        }
    }

    /** Arquivos de um "Abrir com" que chegou com o programa já aberto. */
    void receberDoAbrirCom(String[] caminhos) {
        abrirArquivos(caminhos);
        toFront();
    }

    private void encerrar() {
        agente.parar();
        Previa.fechar();
        gerente.encerrar();
        dispose();
        InstanciaUnica.marcarEncerrando();
        System.exit(0);
    }

    // ---------------------------------------------------------------- a fila

    private JComponent painelDaFila() {
        JPanel painel = new JPanel(new BorderLayout(0, Tema.ESPACO_PEQ));
        painel.setOpaque(false);
        painel.setBorder(BorderFactory.createEmptyBorder(Tema.ESPACO, Tema.ESPACO, 0, Tema.ESPACO_PEQ));
        JPanel cabecalho = new JPanel(new BorderLayout());
        cabecalho.setOpaque(false);
        JPanel titulo = new JPanel();
        titulo.setOpaque(false);
        titulo.setLayout(new BoxLayout(titulo, BoxLayout.Y_AXIS));
        titulo.add(Componentes.secao("Arquivos"));
        titulo.add(contagem);
        cabecalho.add(titulo, BorderLayout.WEST);
        Componentes.Botao adicionar = new Componentes.Botao("Adicionar arquivos…", Componentes.Estilo.SECUNDARIO);
        adicionar.addActionListener(e -> adicionarArquivos());
        cabecalho.add(adicionar, BorderLayout.EAST);
        painel.add(cabecalho, BorderLayout.NORTH);

        listaFila.setOpaque(false);
        listaFila.setLayout(new BoxLayout(listaFila, BoxLayout.Y_AXIS));
        // The queue follows the viewport's width, as the options column does.
        JPanel topo = new Coluna();
        topo.setLayout(new BorderLayout());
        topo.setOpaque(false);
        topo.add(listaFila, BorderLayout.NORTH);
        JScrollPane rolagem = new JScrollPane(topo);
        rolagem.setBorder(new Componentes.BordaArredondada(0, new java.awt.Insets(1, 1, 1, 1)));
        rolagem.getViewport().setBackground(Tema.cartao());
        rolagem.getVerticalScrollBar().setUnitIncrement(16);
        Componentes.estilizarRolagem(rolagem);
        painel.add(rolagem, BorderLayout.CENTER);
        return painel;
    }

    private void adicionarArquivos() {
        File[] escolhidos = SeletorArquivos.escolher(this, "Adicionar arquivos", true,
                List.of(new SeletorArquivos.Filtro("Arquivos que o LexSigner assina", TipoArquivo.ACEITAS)),
                null);
        if (escolhidos == null) return;
        for (File f : escolhidos) adicionar(f);
    }

    /** Põe o arquivo no fim da fila, se for um tipo aceito e ainda não estiver nela. */
    void adicionar(File arquivo) {
        if (!arquivo.isFile() || !TipoArquivo.aceito(arquivo)) return;
        for (LinhaArquivo l : fila) {
            if (l.getArquivo().equals(arquivo)) return;
        }
        LinhaArquivo[] nova = new LinhaArquivo[1];
        nova[0] = new LinhaArquivo(arquivo, () -> remover(nova[0]), () -> renomear(nova[0]),
                d -> moverPara(nova[0], fila.indexOf(nova[0]) + d));
        nova[0].aoMarcar(this::atualizarContagem);
        arrastavel(nova[0]);
        fila.add(nova[0]);
        atualizarFila();
    }

    private void remover(LinhaArquivo linha) {
        fila.remove(linha);
        atualizarFila();
    }

    private void moverPara(LinhaArquivo linha, int posicao) {
        if (posicao < 0 || posicao >= fila.size() || fila.get(posicao) == linha) return;
        fila.remove(linha);
        fila.add(posicao, linha);
        atualizarFila();
    }

    /** O arquivo da linha da fila sob o ponteiro, para a espiada da barra de espaço. */
    private File arquivoSobOPonteiro() {
        if (!listaFila.isShowing()) return null;
        Point p = java.awt.MouseInfo.getPointerInfo().getLocation();
        SwingUtilities.convertPointFromScreen(p, listaFila);
        Component sob = listaFila.getComponentAt(p);
        return sob instanceof LinhaArquivo linha ? linha.getArquivo() : null;
    }

    /** A alça ≡ da linha: arrastar leva a linha para a posição sob o ponteiro. */
    private void arrastavel(LinhaArquivo linha) {
        linha.getPegador().addMouseMotionListener(new MouseAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                if (!linha.getPegador().isEnabled()) return;
                Point p = SwingUtilities.convertPoint(linha.getPegador(), e.getPoint(), listaFila);
                Component sob = listaFila.getComponentAt(listaFila.getWidth() / 2, p.y);
                if (sob instanceof LinhaArquivo alvo && alvo != linha) {
                    moverPara(linha, fila.indexOf(alvo));
                }
            }
        });
    }

    /** Renomeia o arquivo da linha na pasta dele, com sugestões dos classificadores. */
    private void renomear(LinhaArquivo linha) {
        File atual = linha.getArquivo();
        String ext = TipoArquivo.extensaoDe(atual);
        String nome = atual.getName();
        CampoAutocompletar campo = new CampoAutocompletar(ext.isEmpty() ? nome : nome.substring(0, nome.length() - ext.length() - 1));
        campo.definirExtensao(ext);
        campo.getCampo().selectAll();
        if (Dialogos.painel(this, "Renomear", campo, new String[] { "Cancelar", "Renomear" }) != 1) return;
        String novo = campo.getTexto().trim();
        if (!ext.isEmpty() && !TipoArquivo.extensaoDe(novo).equals(ext)) novo = novo + "." + ext;
        if (novo.equals(atual.getName())) return;
        String invalido = NomeSeguro.motivoInvalido(novo, NomeSeguro.noWindows());
        File destino = new File(atual.getParentFile(), novo);
        if (invalido == null && destino.exists()) invalido = "Já existe um arquivo com esse nome na pasta.";
        if (invalido == null && !GravacaoSegura.renomear(atual, destino, null)) {
            invalido = "Não foi possível renomear o arquivo; ele pode estar aberto em outro programa.";
        }
        if (invalido != null) {
            Dialogos.alertar(this, "Renomear", invalido);
            return;
        }
        linha.definirArquivo(destino, true);
    }

    private void atualizarFila() {
        listaFila.removeAll();
        for (int i = 0; i < fila.size(); i++) {
            fila.get(i).definirPosicao(i == 0, i == fila.size() - 1);
            listaFila.add(fila.get(i));
        }
        if (fila.isEmpty()) {
            JLabel vazia = Componentes.rotulo("Nenhum arquivo na fila. Use “Adicionar arquivos…”.",
                    Tema.corpo(), Tema.textoFraco());
            vazia.setBorder(BorderFactory.createEmptyBorder(24, 16, 24, 16));
            listaFila.add(vazia);
        }
        atualizarContagem();
        listaFila.revalidate();
        listaFila.repaint();
    }

    private void atualizarContagem() {
        long marcados = fila.stream().filter(LinhaArquivo::isMarcada).count();
        contagem.setText(fila.size() + (fila.size() == 1 ? " arquivo" : " arquivos")
                + " · " + marcados + (marcados == 1 ? " marcado" : " marcados"));
    }

    // ---------------------------------------------------------------- opções

    private JComponent colunaDeOpcoes() {
        JPanel col = new Coluna();
        col.setOpaque(false);
        col.setLayout(new BoxLayout(col, BoxLayout.Y_AXIS));
        col.setBorder(BorderFactory.createEmptyBorder(Tema.ESPACO, Tema.ESPACO_PEQ, Tema.ESPACO, Tema.ESPACO));
        JScrollPane rolagem = new JScrollPane(col, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        rolagem.setBorder(BorderFactory.createEmptyBorder());
        rolagem.setOpaque(false);
        rolagem.getViewport().setOpaque(false);
        rolagem.setPreferredSize(new Dimension(LARGURA_COLUNA, 10));
        Componentes.estilizarRolagem(rolagem);
        // A card's text wraps inside the column, less its scroll bar and the column's and the card's
        // borders; Swing's HTML counts 1.3 screen pixels per px.
        java.awt.Insets margem = col.getInsets(), cartao = new Componentes.Cartao().getInsets();
        larguraTexto = Math.round((LARGURA_COLUNA - rolagem.getVerticalScrollBar().getPreferredSize().width
                - margem.left - margem.right - cartao.left - cartao.right) / 1.3f);

        Componentes.Botao a1 = new Componentes.Botao("Abrir A1…", Componentes.Estilo.SECUNDARIO);
        a1.addActionListener(e -> abrirA1());
        Componentes.Botao procurar = new Componentes.Botao("Procurar de novo", Componentes.Estilo.FANTASMA);
        procurar.addActionListener(e -> gerente.redescobrir());
        botaoConectarA3.addActionListener(e -> conectarA3());
        botaoConectarA3.setEnabled(false);
        botaoDesconectarA3.addActionListener(e -> desconectarA3());
        botaoDesconectarA3.setEnabled(false);
        Componentes.Botao diagnostico = new Componentes.Botao("Diagnóstico…", Componentes.Estilo.FANTASMA);
        diagnostico.setToolTipText("Por que o token não aparece: cinco fases e um relatório técnico");
        diagnostico.addActionListener(e -> diagnosticarA3());
        col.add(cartao("Certificado", rotuloCertificado, linhaDeBotoes(a1),
                Componentes.rotulo("Token A3", Tema.pequena().deriveFont(java.awt.Font.BOLD), Tema.textoSuave()),
                rotuloA3, linhaDeBotoes(botaoConectarA3, procurar, botaoDesconectarA3, diagnostico)));
        col.add(Componentes.espaco(Tema.ESPACO_PEQ));

        tipoAssinatura.aoMudar(() -> anexada = tipoAssinatura.getSelecionado() == 0);
        tipoAssinatura.setToolTipText("Anexada: o conteúdo vai dentro do .p7s. Destacada: o .p7s"
                + " vai sem o conteúdo, junto do original.");
        col.add(cartao("Assinatura", tipoAssinatura));
        col.add(Componentes.espaco(Tema.ESPACO_PEQ));

        Componentes.Botao escolher = new Componentes.Botao("Escolher…", Componentes.Estilo.SECUNDARIO);
        escolher.addActionListener(e -> escolherDestino());
        Componentes.Botao limpar = new Componentes.Botao("Junto da origem", Componentes.Estilo.FANTASMA);
        limpar.addActionListener(e -> { pastaDestino = null; mostrarDestino(); });
        col.add(cartao("Destino", rotuloDestino, linhaDeBotoes(escolher, limpar)));
        col.add(Componentes.espaco(Tema.ESPACO_PEQ));

        Componentes.Botao editar = new Componentes.Botao("Modelo de nome…", Componentes.Estilo.SECUNDARIO);
        editar.addActionListener(e -> editarModelo());
        col.add(cartao("Nome do arquivo", rotuloModelo, linhaDeBotoes(editar)));
        col.add(Componentes.espaco(Tema.ESPACO_PEQ));
        col.add(cartaoDeTamanho());
        col.add(Componentes.espaco(Tema.ESPACO_PEQ));
        botaoLigarAgente.addActionListener(e -> {
            if (agente.isAtivo()) agente.parar(); else ligarAgente(true);
        });
        botaoNovoCodigo.addActionListener(e -> agente.novoCodigo());
        rotuloCodigo.setToolTipText("Digite este código na página para ela assinar com o certificado aberto aqui");
        col.add(cartao("Assinar pela página", rotuloAgente, rotuloCodigo,
                linhaDeBotoes(botaoNovoCodigo, botaoLigarAgente)));
        col.add(Box.createVerticalGlue());
        return rolagem;
    }

    /** A largura da coluna de opções. */
    private static final int LARGURA_COLUNA = 340;

    /** A largura, em px do HTML, em que o texto dos cartões da coluna quebra. */
    private int larguraTexto;

    /** Coluna que acompanha a largura da rolagem e só rola na vertical. */
    private static final class Coluna extends JPanel implements javax.swing.Scrollable {
        private static final long serialVersionUID = 1L;

        @Override public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }
        @Override public int getScrollableUnitIncrement(java.awt.Rectangle r, int o, int d) { return 16; }
        @Override public int getScrollableBlockIncrement(java.awt.Rectangle r, int o, int d) { return r.height; }
        @Override public boolean getScrollableTracksViewportWidth() { return true; }
        @Override public boolean getScrollableTracksViewportHeight() { return false; }
    }

    /** Um cartão da coluna de opções: título e componentes empilhados. */
    private static JComponent cartao(String titulo, JComponent... itens) {
        Componentes.Cartao c = new Componentes.Cartao();
        JPanel pilha = new JPanel();
        pilha.setOpaque(false);
        pilha.setLayout(new BoxLayout(pilha, BoxLayout.Y_AXIS));
        JLabel t = Componentes.secao(titulo);
        t.setAlignmentX(Component.LEFT_ALIGNMENT);
        pilha.add(t);
        for (JComponent i : itens) {
            pilha.add(Componentes.espaco(6));
            i.setAlignmentX(Component.LEFT_ALIGNMENT);
            pilha.add(i);
        }
        c.add(pilha, BorderLayout.CENTER);
        c.setAlignmentX(Component.LEFT_ALIGNMENT);
        c.setMaximumSize(new Dimension(Integer.MAX_VALUE, c.getPreferredSize().height));
        return c;
    }

    /** Texto que quebra na largura da coluna de opções. */
    private String emColuna(String texto) {
        return "<html><div style='width:" + larguraTexto + "px'>" + Dialogos.escaparHtml(texto) + "</div></html>";
    }

    private static JPanel linhaDeBotoes(JComponent... botoes) {
        JPanel linha = new JPanel(new Componentes.FluxoQueQuebra(FlowLayout.LEFT, 6, 6));
        linha.setOpaque(false);
        for (JComponent b : botoes) linha.add(b);
        return linha;
    }

    private void escolherDestino() {
        File pasta = SeletorArquivos.escolherPasta(this, "Pasta de destino", pastaDestino);
        if (pasta != null) {
            pastaDestino = pasta;
            mostrarDestino();
        }
    }

    private void mostrarDestino() {
        rotuloDestino.setText(emColuna(pastaDestino == null
                ? "Junto de cada arquivo; numa remessa de vários, numa pasta nova ao lado deles."
                : pastaDestino.getAbsolutePath()));
        rotuloDestino.setToolTipText(pastaDestino == null ? null : pastaDestino.getAbsolutePath());
    }

    // ---------------------------------------------------------------- agente do navegador

    /** Liga o agente; a porta ocupada aparece no cartão e, quando o usuário pediu, num aviso. */
    private void ligarAgente(boolean pedidoDoUsuario) {
        try {
            agente.iniciar();
        } catch (IOException e) {
            botaoLigarAgente.setText("Ligar");
            botaoNovoCodigo.setEnabled(false);
            rotuloAgente.setText(emColuna(e.getMessage()));
            if (pedidoDoUsuario) Dialogos.alertar(this, "Assinar pela página", e.getMessage());
            return;
        }
        mostrarAgente();
    }

    private void mostrarAgente() {
        boolean ativo = agente.isAtivo();
        botaoLigarAgente.setText(ativo ? "Desligar" : "Ligar");
        botaoNovoCodigo.setEnabled(ativo);
        String codigo = agente.getCodigo();
        rotuloCodigo.setText(ativo && codigo != null ? codigo : " ");
        if (!ativo) {
            rotuloAgente.setText(emColuna("Desligado. A página não alcança este computador."));
            return;
        }
        String texto = agente.isPareado()
                ? "Pareado com " + AgenteLocal.limparParaTela(agente.getOrigemPareada()) + "."
                : "Ligado. Digite o código na página para parear.";
        int feitas = agente.getAssinaturasFeitas();
        if (feitas > 0) texto += " " + feitas + (feitas == 1 ? " arquivo assinado" : " arquivos assinados") + " pela página.";
        rotuloAgente.setText(emColuna(texto));
    }

    /**
     * O estado do agente mudou. Pode vir com a trava do agente: só pede o repinte, menos no fim do
     * lote de uma página, na thread dele, quando acerta a remessa desse lote.
     */
    private void aoMudarAgente() {
        RemessaDaPagina r = remessaDaPagina.get();
        if (r != null) {
            remessaDaPagina.remove();
            int feitas = agente.getAssinaturasFeitas() - r.feitasAntes();
            if (feitas > 0) licenca.concluirRemessa(r.autorizacao(), feitas);
            else licenca.cancelarRemessa(r.autorizacao(), "nenhum arquivo foi assinado");
            SwingUtilities.invokeLater(() -> atualizarConta(true));
        }
        SwingUtilities.invokeLater(this::mostrarAgente);
    }

    /** A remessa de um lote da página: autorizada quando o usuário aceita, acertada quando o lote acaba. */
    private record RemessaDaPagina(Licenca.Autorizacao autorizacao, int feitasAntes) {}

    /** Na thread do agente que assina o lote da página. */
    private final ThreadLocal<RemessaDaPagina> remessaDaPagina = new ThreadLocal<>();

    /**
     * Pergunta ao usuário, na tela, se a página pode assinar; a resposta da página espera por isso.
     * O lote aceito é autorizado como uma remessa da janela; a recusa do servidor vale como um não.
     */
    private boolean confirmarPelaPagina(String origem, List<String> itens) {
        int[] escolha = { -1 };
        try {
            SwingUtilities.invokeAndWait(() -> escolha[0] = Dialogos.mostrar(this, "Assinar pela página?",
                    origem + " pede para assinar com o seu certificado:\n\n" + String.join("\n", itens),
                    Dialogos.Tom.ALERTA, new String[] { "Recusar", "Assinar" }));
        } catch (Exception interrompido) {
            return false;
        }
        if (escolha[0] != 1) return false;
        Licenca.Autorizacao a = licenca.autorizarRemessa(itens.size());
        if (!a.autorizada) {
            SwingUtilities.invokeLater(() -> recusada(a));
            return false;
        }
        remessaDaPagina.set(new RemessaDaPagina(a, agente.getAssinaturasFeitas()));
        return true;
    }

    /**
     * A página pediu para abrir um token pelo driver dado: o usuário digita o PIN e escolhe o
     * certificado; null quando ele desiste.
     */
    private Credencial abrirTokenPelaPagina(String origem, File driver) throws Exception {
        char[][] pin = { null };
        SwingUtilities.invokeAndWait(() -> pin[0] = Dialogos.pedirSenha(this, "PIN do token",
                origem + " pede para abrir o token com o driver " + driver.getName()
                        + ". Digite o PIN para permitir."));
        if (pin[0] == null) return null;
        Credencial.SessaoToken sessao;
        try {
            // The page's driver is tried as a library of the system.
            SondaA3.Achado m = SondaA3.inspecionarManual(driver);
            DetectorToken.Deteccao det = new DetectorToken(LeitorATR.listar(), DetectorToken.usbDoSistema(),
                    List.of(new SondaA3.Achado(m.arquivo, m.familia, m.rotulo, m.fatias, m.veredito, m.pkcs11,
                            m.catalogada, SondaA3.Origem.SISTEMA, m.versao)), CatalogoTokens.carregar(), new MemoriaToken(),
                    c -> SondaProcesso.sondar(c).paraSondador()).executar();
            sessao = Credencial.abrirToken(det, pin[0]);
        } finally {
            Arrays.fill(pin[0], '\0');
        }
        List<String> aliases = sessao.aliases();
        int[] i = { aliases.size() == 1 ? 0 : -1 };
        if (aliases.size() > 1) {
            List<String> nomes = new ArrayList<>();
            for (String a : aliases) nomes.add(sessao.descricao(a));
            SwingUtilities.invokeAndWait(() -> i[0] = Dialogos.escolherItem(this, "Certificado",
                    "Qual certificado do token a página vai usar?", nomes));
        }
        if (i[0] < 0) {
            sessao.close();
            return null;
        }
        return sessao.credencial(aliases.get(i[0]));
    }

    // ---------------------------------------------------------------- tamanho máximo

    /** O limite de tamanho, a compactação, o formato do áudio e a linha do vídeo. */
    private JComponent cartaoDeTamanho() {
        boolean windows = Plataforma.atual().ehWindows();
        JTextField campoLimite = Componentes.campoTexto();
        campoLimite.setColumns(6);
        campoLimite.setToolTipText("Em MB. Vazio ou 0: sem limite.");
        aoEditar(campoLimite, () -> {
            try {
                String t = campoLimite.getText().trim().replace(',', '.');
                limite = t.isEmpty() ? 0 : (long) (Double.parseDouble(t) * 1024 * 1024);
            } catch (NumberFormatException naoNumero) {
                limite = 0;
            }
        });
        JPanel linhaLimite = linhaDeBotoes(Componentes.rotulo("Limite (MB)", Tema.pequena(), Tema.textoSuave()),
                campoLimite);

        String[] niveis = new String[Compactacao.values().length];
        for (Compactacao c : Compactacao.values()) niveis[c.ordinal()] = c.rotulo + " — " + c.descricao;
        javax.swing.JComboBox<String> comboNivel = new javax.swing.JComboBox<>(niveis);
        comboNivel.setSelectedIndex(nivel.ordinal());
        comboNivel.addActionListener(e -> {
            nivel = Compactacao.deIndice(comboNivel.getSelectedIndex());
            resumoNivel.setText(emColuna(nivel.resumo()));
        });
        resumoNivel.setText(emColuna(nivel.resumo()));

        javax.swing.JComboBox<String> comboAudio = new javax.swing.JComboBox<>(rotulosAudio);
        comboAudio.setToolTipText(OfertaMidia.dicaFormatoAudio(windows, Conversor.m4aDisponivelSemEsperar()));
        comboAudio.addActionListener(e ->
                formato = OfertaMidia.formatoDoIndice(rotulosAudio, comboAudio.getSelectedIndex()));
        Componentes.BotaoIcone ajuda = new Componentes.BotaoIcone(Icone.Tipo.INTERROGACAO, 26, false);
        ajuda.setToolTipText("O que muda em cada formato");
        ajuda.addActionListener(e ->
                Dialogos.informar(this, "Formato do áudio", OfertaMidia.ajudaFormatoAudio(windows)));
        JPanel linhaAudio = linhaDeBotoes(Componentes.rotulo("Áudio", Tema.pequena(), Tema.textoSuave()),
                comboAudio, ajuda);

        if (!windows) return cartao("Tamanho máximo", linhaLimite, comboNivel, resumoNivel, linhaAudio, rotuloVideo);
        Componentes.Botao verificar = new Componentes.Botao("Verificar de novo", Componentes.Estilo.FANTASMA);
        verificar.addActionListener(e -> {
            MidiaWindows.forcarNovaSondagem();
            MidiaWindows.sondarEmSegundoPlano(() -> SwingUtilities.invokeLater(this::atualizarLinhaDeVideo));
            atualizarLinhaDeVideo();
        });
        return cartao("Tamanho máximo", linhaLimite, comboNivel, resumoNivel, linhaAudio, rotuloVideo,
                linhaDeBotoes(verificar));
    }

    private void atualizarLinhaDeVideo() {
        boolean compacta = OfertaMidia.compactaVideo();
        rotuloVideo.setText(emColuna(OfertaMidia.rotuloVideo(Plataforma.atual().ehWindows(),
                MidiaWindows.estadoSondagem(), compacta)));
        rotuloVideo.setToolTipText(compacta ? null : LinhaArquivo.emBalao(OfertaMidia.dicaVideoIndisponivel()));
    }

    // ---------------------------------------------------------------- modelo de nome

    private void mostrarModelo() {
        rotuloModelo.setText(emColuna(modelo.produzNome()
                ? "Ex.: " + modelo.aplicar("documento.pdf", 1, Math.max(1, fila.size()))
                : "Os arquivos mantêm o nome."));
    }

    /** Editor do modelo: as peças com seus textos e sua ordem, a caixa, os acentos e os espaços. */
    private void editarModelo() {
        JPanel painel = new JPanel(new BorderLayout(0, 10));
        painel.setOpaque(false);
        montarEditorDoModelo(painel);
        Dialogos.painel(this, "Modelo de nome", painel, new String[] { "Fechar" });
        mostrarModelo();
    }

    private void montarEditorDoModelo(JPanel painel) {
        painel.removeAll();
        JLabel exemplo = Componentes.rotulo(" ", Tema.pequena(), Tema.ouro());
        Runnable previa = () -> exemplo.setText(modelo.produzNome()
                ? "Exemplo: " + modelo.aplicar("documento.pdf", 1, Math.max(1, fila.size()))
                : "Sem modelo, os arquivos mantêm o nome.");

        Componentes.CaixaMarcar ativo = new Componentes.CaixaMarcar("Renomear os arquivos pelo modelo");
        ativo.setMarcada(modelo.isAtivo());
        ativo.aoMudar(() -> { modelo.setAtivo(ativo.isMarcada()); previa.run(); });
        painel.add(ativo, BorderLayout.NORTH);

        JPanel pecas = new JPanel();
        pecas.setOpaque(false);
        pecas.setLayout(new BoxLayout(pecas, BoxLayout.Y_AXIS));
        for (ModeloNome.Peca peca : modelo.getOrdem()) {
            JPanel linha = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2));
            linha.setOpaque(false);
            Componentes.CaixaMarcar ligada = new Componentes.CaixaMarcar(peca.rotulo);
            ligada.setMarcada(modelo.estaLigada(peca));
            ligada.aoMudar(() -> { modelo.ligar(peca, ligada.isMarcada()); previa.run(); });
            JPanel rotulo = new JPanel(new BorderLayout());
            rotulo.setOpaque(false);
            rotulo.add(ligada, BorderLayout.WEST);
            rotulo.setPreferredSize(new Dimension(190, ligada.getPreferredSize().height));
            linha.add(rotulo);
            JTextField texto = Componentes.campoTexto();
            texto.setColumns(14);
            texto.setText(peca.temTexto ? modelo.getTexto(peca) : String.valueOf(modelo.getInicioSequencia()));
            texto.setToolTipText(peca.temTexto ? null : "Primeiro número da sequência");
            aoEditar(texto, () -> {
                if (peca.temTexto) {
                    modelo.setTexto(peca, texto.getText());
                } else {
                    try {
                        modelo.setInicioSequencia(Integer.parseInt(texto.getText().trim()));
                    } catch (NumberFormatException naoNumero) {
                        // keeps the previous start
                    }
                }
                previa.run();
            });
            linha.add(texto);
            if (peca.movel) {
                for (int d : new int[] { -1, 1 }) {
                    Componentes.BotaoIcone b = new Componentes.BotaoIcone(
                            d < 0 ? Icone.Tipo.SETA_CIMA : Icone.Tipo.SETA_BAIXO, 26, false);
                    b.addActionListener(e -> {
                        modelo.mover(peca, d);
                        montarEditorDoModelo(painel);
                    });
                    linha.add(b);
                }
            }
            pecas.add(linha);
        }
        painel.add(pecas, BorderLayout.CENTER);

        JPanel opcoes = new JPanel();
        opcoes.setOpaque(false);
        opcoes.setLayout(new BoxLayout(opcoes, BoxLayout.Y_AXIS));
        JPanel caixaAlta = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 2));
        caixaAlta.setOpaque(false);
        Componentes.CaixaMarcar maiusculo = new Componentes.CaixaMarcar("MAIÚSCULAS");
        Componentes.CaixaMarcar minusculo = new Componentes.CaixaMarcar("minúsculas");
        Componentes.CaixaMarcar semAcentos = new Componentes.CaixaMarcar("Sem acentos");
        maiusculo.setMarcada(modelo.isMaiusculo());
        minusculo.setMarcada(modelo.isMinusculo());
        semAcentos.setMarcada(modelo.isSemAcentos());
        maiusculo.aoMudar(() -> { modelo.setMaiusculo(maiusculo.isMarcada()); minusculo.setMarcada(modelo.isMinusculo()); previa.run(); });
        minusculo.aoMudar(() -> { modelo.setMinusculo(minusculo.isMarcada()); maiusculo.setMarcada(modelo.isMaiusculo()); previa.run(); });
        semAcentos.aoMudar(() -> { modelo.setSemAcentos(semAcentos.isMarcada()); previa.run(); });
        caixaAlta.add(maiusculo);
        caixaAlta.add(minusculo);
        caixaAlta.add(semAcentos);
        opcoes.add(caixaAlta);
        JPanel espacos = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2));
        espacos.setOpaque(false);
        espacos.add(Componentes.rotulo("Trocar os espaços por", Tema.pequena(), Tema.textoSuave()));
        JTextField troca = Componentes.campoTexto();
        troca.setColumns(4);
        troca.setText(modelo.getTrocaEspacoPor());
        aoEditar(troca, () -> { modelo.setTrocaEspacoPor(troca.getText()); previa.run(); });
        espacos.add(troca);
        opcoes.add(espacos);
        opcoes.add(exemplo);
        painel.add(opcoes, BorderLayout.SOUTH);
        previa.run();
        painel.revalidate();
        painel.repaint();
        Window dono = SwingUtilities.getWindowAncestor(painel);
        if (dono != null) dono.pack();
    }

    private static void aoEditar(JTextField campo, Runnable acao) {
        campo.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            @Override public void insertUpdate(javax.swing.event.DocumentEvent e) { acao.run(); }
            @Override public void removeUpdate(javax.swing.event.DocumentEvent e) { acao.run(); }
            @Override public void changedUpdate(javax.swing.event.DocumentEvent e) { acao.run(); }
        });
    }

    // ---------------------------------------------------------------- certificado

    private void abrirA1() {
        File[] f = SeletorArquivos.escolher(this, "Certificado A1", false,
                List.of(new SeletorArquivos.Filtro("Certificado A1 (.pfx, .p12)", new String[] { "pfx", "p12" })),
                null);
        if (f == null || f.length == 0) return;
        char[] senha = Dialogos.pedirSenha(this, "Senha do certificado",
                "Digite a senha do certificado " + f[0].getName() + ".");
        if (senha == null) return;
        String erro = usarA1(f[0], senha);
        if (erro != null) Dialogos.alertar(this, "Certificado A1", erro);
    }

    /** Abre o A1 com a senha e passa a usá-lo; devolve o motivo quando não abre. */
    String usarA1(File pfx, char[] senha) {
        try {
            credencial = Credencial.deArquivo(pfx, senha);
            mostrarCertificado();
            return null;
        } catch (Exception e) {
            return "Não foi possível abrir o certificado: " + PKCS11.explicar(e)
                    + "\n\nConfira a senha e o arquivo.";
        } finally {
            Arrays.fill(senha, '\0');
        }
    }

    private void mostrarCertificado() {
        Credencial c = credencial;
        if (c == null) {
            rotuloCertificado.setText("Nenhum certificado aberto.");
            rotuloCertificado.setForeground(Tema.textoSuave());
            return;
        }
        rotuloCertificado.setText("<html><div style='width:" + larguraTexto + "px'><b>" + Dialogos.escaparHtml(c.titular())
                + "</b><br>" + c.getTipo() + " · válido até "
                + new SimpleDateFormat("dd/MM/yyyy").format(c.validoAte())
                + (c.vencido() ? " · VENCIDO" : "") + "</div></html>");
        rotuloCertificado.setForeground(c.vencido() ? Tema.erro() : Tema.texto());
    }

    /** Mostra a situação do token que o gerente anunciou. */
    private void mostrarA3(GerenteA3.Situacao s) {
        boolean precisouAgora = s.estado == GerenteA3.Estado.PRECISA_DRIVER
                && (situacaoA3 == null || situacaoA3.estado != GerenteA3.Estado.PRECISA_DRIVER);
        situacaoA3 = s;
        String texto = textoDoEstado(s);
        if (s.mensagem != null && !s.mensagem.isEmpty()) texto += " " + s.mensagem;
        rotuloA3.setText(emColuna(texto));
        botaoConectarA3.setEnabled(s.estado == GerenteA3.Estado.PRONTO_PARA_PIN);
        botaoDesconectarA3.setEnabled(s.estado == GerenteA3.Estado.AUTENTICADO);
        switch (s.estado) {
            case REMOVIDO:
            case SEM_TOKEN:
            case DESCONECTANDO:
                // The token's credential ends with its session.
                if (credencial != null && credencial.getTipo() == Credencial.Tipo.A3) {
                    credencial = null;
                    mostrarCertificado();
                }
                break;
            default:
                break;
        }
        if (precisouAgora && isShowing()) {
            int r = Dialogos.mostrar(this, "Token sem driver", textoDoEstado(s)
                    + "\n\nO diagnóstico confere, passo a passo, o que falta para o LexSigner usar o token.",
                    Dialogos.Tom.ALERTA, new String[] { "Agora não", "Diagnosticar" });
            if (r == 1) diagnosticarA3();
        }
    }

    /** O diagnóstico do token, com a foto do agente do navegador e o relatório já sem dados pessoais. */
    private void diagnosticarA3() {
        TelaDiagnosticoA3.mostrar(this, DiagnosticoA3.FotoAgente.de(agente), this::mostrarRelatorio);
    }

    /** Mostra o relatório técnico, redigido, num texto que dá para copiar. */
    private void mostrarRelatorio(String relatorio) {
        javax.swing.JTextArea texto = new javax.swing.JTextArea(semDadosPessoais(relatorio), 24, 70);
        texto.setEditable(false);
        texto.setLineWrap(true);
        texto.setFont(Tema.fonte(12, java.awt.Font.PLAIN));
        texto.setBackground(Tema.cartaoSuave());
        texto.setForeground(Tema.texto());
        JScrollPane rolagem = new JScrollPane(texto);
        Componentes.estilizarRolagem(rolagem);
        if (Dialogos.painel(this, "Relatório técnico", rolagem, new String[] { "Fechar", "Copiar" }) == 1) {
            java.awt.Toolkit.getDefaultToolkit().getSystemClipboard()
                    .setContents(new java.awt.datatransfer.StringSelection(texto.getText()), null);
        }
    }

    /** O relatório com os caminhos, o usuário, e-mails, CPFs e segredos desta máquina trocados por marcadores. */
    static String semDadosPessoais(String relatorio) {
        Redacao.Marcadores m = Redacao.marcadores(Plataforma.atual().ehWindows(), System.getenv(),
                System.getProperty("user.home"), System.getProperty("user.name"),
                new File(System.getProperty("java.io.tmpdir")).getAbsolutePath());
        return Redacao.varrerFinal(Redacao.redigir(relatorio, m), m, new int[1]);
    }

    private static String textoDoEstado(GerenteA3.Situacao s) {
        String token = s.escolhido == null ? "" : " (" + s.escolhido.rotulo() + ")";
        switch (s.estado) {
            case DESCOBRINDO: return "Procurando o token…";
            case TOKEN_PRESENTE: return "Token encontrado" + token + ".";
            case PRECISA_DRIVER: return "Token encontrado" + token + ", mas nenhum driver o reconhece.";
            case PRECISA_MODO_INTEL: return "Este token" + token + " só funciona no outro modo do programa.";
            case PRONTO_PARA_PIN: return "Token pronto" + token + ": clique em Conectar e digite o PIN.";
            case AUTENTICANDO: return "Conferindo o PIN…";
            case AUTENTICADO: return "Token conectado" + token + ".";
            case ASSINANDO: return "Assinando com o token…";
            case REMOVIDO: return "O token foi retirado.";
            case DESCONECTANDO: return "Desconectando o token…";
            case ERRO_RECUPERAVEL: return "O token não respondeu.";
            default: return "Nenhum token conectado.";
        }
    }

    private void conectarA3() {
        GerenteA3.Situacao s = situacaoA3;
        if (s != null && s.dispositivos.size() > 1) {
            List<String> nomes = new ArrayList<>();
            for (GerenteA3.DispositivoA3 d : s.dispositivos) nomes.add(d.rotulo());
            int i = Dialogos.escolherItem(this, "Token A3", "Qual token usar?", nomes);
            if (i < 0) return;
            gerente.escolher(s.dispositivos.get(i).id);
        }
        char[] pin = Dialogos.pedirSenha(this, "PIN do token", "Digite o PIN do token A3.");
        if (pin == null) return;
        autenticarA3(pin);
    }

    /** Entra no token com o PIN; a credencial vem do certificado escolhido da sessão. */
    void autenticarA3(char[] pin) {
        gerente.autenticar(pin, (sessao, erro) -> SwingUtilities.invokeLater(() -> {
            if (erro != null) {
                Dialogos.alertar(this, "Token A3", PKCS11.explicar(erro));
                return;
            }
            try {
                List<String> aliases = sessao.aliases();
                if (aliases.isEmpty()) {
                    Dialogos.alertar(this, "Token A3", "O token não tem certificado com chave.");
                    return;
                }
                int i = 0;
                if (aliases.size() > 1) {
                    List<String> nomes = new ArrayList<>();
                    for (String a : aliases) nomes.add(sessao.descricao(a));
                    i = Dialogos.escolherItem(this, "Certificado", "Qual certificado do token usar?", nomes);
                    if (i < 0) return;
                }
                credencial = sessao.credencial(aliases.get(i));
                mostrarCertificado();
            } catch (Exception e) {
                Dialogos.alertar(this, "Token A3", PKCS11.explicar(e));
            }
        }));
    }

    private void desconectarA3() {
        gerente.desconectar();
        if (credencial != null && credencial.getTipo() == Credencial.Tipo.A3) {
            credencial = null;
            mostrarCertificado();
        }
    }

    // ---------------------------------------------------------------- assinar

    private JComponent barraDeAssinar() {
        JPanel barra = new JPanel(new BorderLayout(Tema.ESPACO, 0));
        barra.setOpaque(false);
        barra.setBorder(BorderFactory.createEmptyBorder(Tema.ESPACO_PEQ, Tema.ESPACO, Tema.ESPACO, Tema.ESPACO));
        barra.add(rotuloRemessa, BorderLayout.CENTER);
        JPanel botoes = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        botoes.setOpaque(false);
        botaoAbrirPasta.setToolTipText(Rotulos.dicaAbrirPasta());
        botaoAbrirPasta.setEnabled(false);
        botaoAbrirPasta.addActionListener(e -> abrirPastaDaRemessa());
        botaoAssinar.addActionListener(e -> assinar());
        botaoAssinar.setPreferredSize(new Dimension(160, botaoAssinar.getPreferredSize().height));
        botoes.add(botaoAbrirPasta);
        botoes.add(botaoAssinar);
        barra.add(botoes, BorderLayout.EAST);
        return barra;
    }

    private void abrirPastaDaRemessa() {
        File pasta = pastaDaUltimaRemessa;
        if (pasta == null) return;
        try {
            Desktop.getDesktop().open(pasta);
        } catch (Exception semExplorador) {
            Dialogos.informar(this, Rotulos.abrirPasta(), "Os arquivos estão em:\n\n" + pasta.getAbsolutePath());
        }
    }

    /** O botão Assinar: confere a remessa aqui e a assina num trabalhador. */
    void assinar() {
        Thread emCurso = remessa;
        if (emCurso != null && emCurso.isAlive()) return;
        if (!TelaLogin.exigirConta(licenca, this)) return;
        Credencial cred = credencial;
        if (cred == null || !cred.utilizavel()) {
            Dialogos.alertar(this, "Assinar", "Abra um certificado A1 ou conecte o token A3 antes de assinar.");
            return;
        }
        List<LinhaArquivo> linhas = new ArrayList<>();
        for (LinhaArquivo l : fila) {
            if (l.isMarcada() && l.getStatus() != LinhaArquivo.Status.ASSINADO) linhas.add(l);
        }
        if (linhas.isEmpty()) {
            Dialogos.alertar(this, "Assinar", "Marque ao menos um arquivo da fila que ainda não foi assinado.");
            return;
        }
        List<String> nomes = new ArrayList<>();
        List<File> arquivos = new ArrayList<>();
        for (LinhaArquivo l : linhas) {
            nomes.add(l.getNomeOriginal());
            arquivos.add(l.getArquivo());
        }
        List<String> repetidos = modelo.colisoes(nomes);
        if (!repetidos.isEmpty()) {
            Dialogos.alertar(this, "Modelo de nome", "Com o modelo de nome, mais de um arquivo desta remessa"
                    + " ficaria com o mesmo nome:\n\n" + String.join("\n", repetidos)
                    + "\n\nLigue a numeração em sequência ou mude o modelo.");
            return;
        }
        String triagem = GravacaoSegura.triarRemessa(arquivos, pastaDestino, linhas.size() > 1,
                limite > 0 || nivel != Compactacao.MINIMA);
        if (triagem != null) {
            Dialogos.alertar(this, "Nomes ou caminhos longos demais", triagem);
            return;
        }
        if (anexada) {
            for (File f : arquivos) {
                if (!MotorAssinatura.cabeAnexada(f)) {
                    Dialogos.alertar(this, "Assinatura destacada", f.getName() + " passa do tamanho que"
                            + " cabe numa assinatura anexada. Escolha a assinatura destacada, que não tem"
                            + " esse limite, e envie o original junto.");
                    return;
                }
            }
        }
        travar(linhas, true);
        Remessa r = new Remessa(linhas, cred, anexada, pastaDestino, limite, nivel, formato);
        remessa = new Thread(r::executar, "lexsigner-remessa");
        remessa.start();
    }

    private void travar(List<LinhaArquivo> linhas, boolean travado) {
        botaoAssinar.setEnabled(!travado);
        for (LinhaArquivo l : linhas) l.travar(travado);
        rotuloRemessa.setText(travado ? "Autorizando a remessa…" : rotuloRemessa.getText());
    }

    /** Uma remessa: autoriza, assina linha a linha e acerta com o servidor. */
    private final class Remessa {
        private final List<LinhaArquivo> linhas;
        private final Credencial cred;
        private final boolean anexada;
        private final File pasta;
        private final long limite;
        private final Compactacao nivel;
        private final Conversor.FormatoAudio formato;
        /** Pasta nova ao lado das origens quando a remessa tem vários arquivos e nenhuma pasta foi escolhida. */
        private final String nomeDoLote;

        Remessa(List<LinhaArquivo> linhas, Credencial cred, boolean anexada, File pasta, long limite,
                Compactacao nivel, Conversor.FormatoAudio formato) {
            this.linhas = linhas;
            this.cred = cred;
            this.anexada = anexada;
            this.pasta = pasta;
            this.limite = limite;
            this.nivel = nivel;
            this.formato = formato;
            this.nomeDoLote = "LexSigner " + new SimpleDateFormat("yyyy-MM-dd HH'h'mm").format(new Date())
                    + " (" + linhas.size() + ")";
        }

        void executar() {
            Licenca.Autorizacao a = licenca.autorizarRemessa(linhas.size());
            if (!a.autorizada) {
                SwingUtilities.invokeLater(() -> {
                    travar(linhas, false);
                    rotuloRemessa.setText("A remessa não foi autorizada.");
                    recusada(a);
                });
                return;
            }
            boolean a3 = cred.getTipo() == Credencial.Tipo.A3;
            if (a3) gerente.assinando(true);
            int assinados = 0;
            File ultimaPasta = null;
            String parada = null;
            int n = linhas.size();
            for (int i = 0; i < n; i++) {
                LinhaArquivo linha = linhas.get(i);
                if (parada != null) {
                    na(() -> linha.definirStatus(LinhaArquivo.Status.PENDENTE, null, null));
                    continue;
                }
                int posicao = i + 1;
                na(() -> {
                    linha.definirStatus(LinhaArquivo.Status.ASSINANDO, null, null);
                    rotuloRemessa.setText("Assinando " + posicao + " de " + n + "…");
                });
                try {
                    File arquivo = linha.getArquivo();
                    if (MotorAssinatura.jaAssinadoPor(MotorAssinatura.arquivoDestino(arquivo), cred)) {
                        na(() -> linha.definirStatus(LinhaArquivo.Status.JA_ASSINADO,
                                "este certificado já assinou o arquivo", null));
                        continue;
                    }
                    String[] relato = { null };
                    arquivo = caberNoLimite(linha, arquivo, relato);
                    arquivo = renomearPeloModelo(linha, arquivo, posicao, n);
                    File p7s = MotorAssinatura.assinar(arquivo, cred, anexada);
                    File destino = pasta != null ? pasta
                            : n > 1 ? new File(arquivo.getAbsoluteFile().getParentFile(), nomeDoLote) : null;
                    String nota = relato[0];
                    File resultado = p7s;
                    // Co-signing extends the queued package itself; the row follows it to the destination.
                    boolean pacote = p7s.equals(arquivo);
                    if (destino != null) {
                        File documento = anexada ? null : pacote ? MotorAssinatura.documentoDoPacote(arquivo) : arquivo;
                        String motivo = documento == null ? null : copiarOriginal(documento, destino);
                        if (motivo != null) {
                            // The document could not go along: the .p7s stays beside it.
                            nota = EntregaDoP7s.nota(p7s, destino, motivo, false);
                        } else {
                            EntregaDoP7s.Resultado r = EntregaDoP7s.mover(p7s, destino);
                            resultado = r.arquivo;
                            if (r.motivo != null) nota = EntregaDoP7s.nota(p7s, destino, r.motivo, documento != null);
                        }
                    }
                    assinados++;
                    ultimaPasta = resultado.getAbsoluteFile().getParentFile();
                    String detalhe = nota;
                    File feito = resultado;
                    na(() -> {
                        if (pacote) linha.definirArquivo(feito);
                        linha.definirStatus(LinhaArquivo.Status.ASSINADO, detalhe, feito);
                    });
                } catch (Exception e) {
                    String msg = e instanceof MotorAssinatura.AssinaturaConflitante
                            || e instanceof MotorAssinatura.OriginalNecessario
                            || e instanceof MotorAssinatura.ArquivoGrandeDemais
                            || e instanceof TrocaDeArquivo.Falha || e instanceof GravacaoSegura.Falha
                            || e instanceof Renomeacao || e instanceof Conversao
                            ? e.getMessage() : PKCS11.explicar(e);
                    na(() -> linha.definirStatus(LinhaArquivo.Status.ERRO, msg, null));
                    if (a3 && (ErrosPkcs11.remocaoFisica(e) || !cred.tokenContinuaConectado())) {
                        // The token left: the session ends and the rest of the batch waits.
                        gerente.sessaoInvalidada(msg);
                        parada = msg;
                    }
                }
            }
            if (a3) gerente.assinando(false);
            if (assinados > 0) {
                licenca.concluirRemessa(a, assinados);
            } else {
                licenca.cancelarRemessa(a, parada != null ? parada : "nenhum arquivo foi assinado");
            }
            int feitos = assinados;
            File pastaFinal = ultimaPasta;
            SwingUtilities.invokeLater(() -> {
                travar(linhas, false);
                rotuloRemessa.setText(feitos + (feitos == 1 ? " arquivo assinado" : " arquivos assinados")
                        + " de " + n + ".");
                if (pastaFinal != null) {
                    pastaDaUltimaRemessa = pastaFinal;
                    botaoAbrirPasta.setEnabled(true);
                }
                atualizarConta(true);
            });
        }

        /**
         * Um arquivo acima do alvo do nível (e do limite) vira a versão reduzida, gravada ao lado
         * dele como "nome (reduzido)"; a linha passa a levar a reduzida. Uma conversão recusada
         * sobe como Conversao, com o relato do conversor.
         */
        private File caberNoLimite(LinhaArquivo linha, File arquivo, String[] relato) throws Exception {
            long alvo = nivel.alvo(arquivo.length(), limite);
            String nome = arquivo.getName();
            boolean pdf = "pdf".equals(TipoArquivo.extensaoDe(arquivo));
            boolean imagem = TipoArquivo.ehImagem(arquivo);
            boolean video = PlayerMidia.ehVideo(nome);
            boolean audio = PlayerMidia.ehMidia(nome) && !video;
            if (alvo <= 0 || arquivo.length() <= alvo || !(pdf || imagem || video || audio)) return arquivo;
            String ext = pdf || imagem ? "pdf" : audio ? formato.extensao : "mp4";
            int ponto = nome.lastIndexOf('.');
            File destino = new File(arquivo.getAbsoluteFile().getParentFile(),
                    (ponto > 0 ? nome.substring(0, ponto) : nome) + " (reduzido)." + ext);
            String semDestino = GravacaoSegura.avaliarDestino(destino);
            if (semDestino != null) throw new Conversao(semDestino);
            Conversor.Progresso progresso = (fracao, rotulo) -> na(() -> rotuloRemessa.setText(
                    "Reduzindo " + nome + ": " + rotulo + " (" + Math.round(fracao * 100) + "%)"));
            na(() -> rotuloRemessa.setText("Reduzindo " + nome + "…"));
            Conversor.Saida saida;
            if (pdf) {
                saida = Conversor.comprimirPDF(arquivo, destino, alvo, progresso);
            } else if (imagem) {
                saida = Conversor.imagemParaPdf(arquivo, destino, alvo);
            } else if (audio) {
                saida = Conversor.converterAudio(arquivo, destino, formato, alvo, nivel);
                String errado = saida.mudou ? Conversor.conferirFormatoFinal(saida.arquivo, formato) : "";
                if (!errado.isEmpty()) throw new Conversao(errado);
            } else if (OfertaMidia.compactaVideo()) {
                saida = Conversor.comprimirVideo(arquivo, destino, alvo, progresso);
            } else {
                throw new Conversao(OfertaMidia.dicaVideoIndisponivel());
            }
            if (saida.recusada) {
                throw new Conversao(saida.relato + (saida.recuperado == null ? ""
                        : ". O que foi possível recuperar está em " + saida.recuperado.getName()));
            }
            if (!saida.mudou) return arquivo;
            relato[0] = "reduzido: " + saida.relato;
            na(() -> linha.definirArquivo(saida.arquivo));
            return saida.arquivo;
        }

        /** O nome que o modelo dá ao arquivo; a origem é renomeada na pasta dela. */
        private File renomearPeloModelo(LinhaArquivo linha, File arquivo, int posicao, int total) throws Renomeacao {
            if (!modelo.produzNome()) return arquivo;
            // A reduced file keeps the origin's name but takes the extension of what it became.
            String origem = linha.getNomeOriginal();
            String ext = TipoArquivo.extensaoDe(arquivo);
            if (!ext.equals(TipoArquivo.extensaoDe(origem))) {
                int ponto = origem.lastIndexOf('.');
                origem = (ponto > 0 ? origem.substring(0, ponto) : origem) + "." + ext;
            }
            String novo = modelo.aplicar(origem, posicao, total);
            if (novo.equals(arquivo.getName())) return arquivo;
            File renomeado = new File(arquivo.getParentFile(), novo);
            if (renomeado.exists() || !GravacaoSegura.renomear(arquivo, renomeado, null)) {
                throw new Renomeacao("não foi possível dar ao arquivo o nome do modelo, «" + novo
                        + "»: " + (renomeado.exists() ? "já existe um arquivo com esse nome na pasta"
                        : "o arquivo pode estar aberto em outro programa"));
            }
            na(() -> linha.definirArquivo(renomeado));
            return renomeado;
        }
    }

    /** Conversão recusada ou impossível, com o relato do conversor. */
    private static final class Conversao extends IOException {
        private static final long serialVersionUID = 1L;

        Conversao(String relato) {
            super(relato);
        }
    }

    /** Falha de renomeação pelo modelo, já em palavras para o usuário. */
    private static final class Renomeacao extends IOException {
        private static final long serialVersionUID = 1L;

        Renomeacao(String mensagem) {
            super(mensagem);
        }
    }

    /**
     * Na assinatura destacada o original vai junto para o destino. Devolve o motivo quando não
     * dá para copiá-lo, ou quando outro arquivo já tem o nome dele lá.
     */
    private static String copiarOriginal(File original, File destino) {
        File copia = new File(destino, original.getName());
        try {
            if (!destino.isDirectory()) Files.createDirectories(destino.toPath());
            if (!copia.exists()) Files.copy(original.toPath(), copia.toPath());
            else if (Files.mismatch(original.toPath(), copia.toPath()) >= 0) {
                return "já existe lá outro arquivo chamado " + copia.getName() + ", com outro conteúdo";
            }
            return null;
        } catch (IOException | RuntimeException e) {
            return "o documento não foi copiado (" + e.getMessage() + ")";
        }
    }

    /** Uma remessa recusada: a mensagem do servidor e o que o código dela pede. */
    private void recusada(Licenca.Autorizacao a) {
        Dialogos.alertar(this, "Remessa não autorizada", a.mensagem);
        switch (a.codigo) {
            case "SESSION_EXPIRED":
                sairDaConta();
                break;
            case "UPDATE_REQUIRED":
                conferirVersaoEmSegundoPlano();
                break;
            default:
                break;
        }
        atualizarConta(false);
    }

    private static void na(Runnable r) {
        SwingUtilities.invokeLater(r);
    }
}
