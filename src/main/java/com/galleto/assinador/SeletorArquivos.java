package com.galleto.assinador;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.FocusManager;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * Seletor de arquivos e pastas do próprio programa: lista a pasta atual com nome, tamanho e data,
 * ordena pelos cabeçalhos, filtra por nome e por tipo, navega pelo histórico, pela trilha e pelo
 * acesso rápido, lista as unidades no Windows, espia o arquivo com a barra de espaço e permite
 * escolher pela janela do sistema quando a pasta não pode ser lida.
 *
 * <p>A escolha volta pelo campo {@link #escolhidos} depois que a janela fecha.</p>
 */
public final class SeletorArquivos extends JDialog {

    // ---------------------------------------------------------------- filtro

    /** Filtro por tipo: rótulo de exibição e extensões aceitas (vazia = tudo). */
    public static final class Filtro {
        final String rotulo;
        final List<String> extensoes;

        public Filtro(final String rotulo, final String[] extensoes) {
            this.rotulo = rotulo;
            this.extensoes = extensoes == null ? new ArrayList<>() : Arrays.asList(extensoes);
        }

        boolean aceita(final File f) {
            if (extensoes.isEmpty()) {
                return true;
            }
            final String ext = TipoArquivo.extensaoDe(f);
            for (final String e : extensoes) {
                if (e.equalsIgnoreCase(ext)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String toString() {
            return rotulo;
        }
    }

    // ---------------------------------------------- estado e navegação

    private final List<File> historico = new ArrayList<>();
    private int posicao = -1;
    private File pasta;

    /**
     * Marcador da lista de unidades ("Este Computador"). É comparado por identidade e não
     * representa um caminho real.
     */
    private static final File UNIDADES = new File("Este Computador");
    /** True enquanto a lista mostra as unidades do computador em vez do conteúdo de uma pasta. */
    private boolean emUnidades;
    /** Rótulos das unidades exibidos no lugar do nome do {@link File} da raiz. */
    private final Map<File, String> rotulosDeUnidades = new HashMap<>();
    /** Entrada da lista sob o mouse agora, para a barra de espaço saber o que espiar. */
    private File sobMouse;
    /** Entradas mostradas na lista, na ordem exibida. */
    private final List<File> visiveis = new ArrayList<>();
    private DefaultListModel<File> modelo = new DefaultListModel<>();
    /** Última leitura da pasta: qual pasta, seu mtime, quando foi lida e quais entradas são pastas. */
    private File pastaLida;
    private long mtimeLido;
    private long horaDaLeitura;
    private File[] lidos;
    private boolean[] lidosPasta;
    /** Dados já formatados de cada célula: é pasta, tamanho e data. */
    private final Map<File, Object[]> fichas = new HashMap<>();

    private final JList<File> lista = new JList<>(modelo);
    private final JPanel trilha = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    private final JTextField busca = Componentes.campoTexto();
    private final JComboBox<Filtro> comboFiltro;
    private final JLabel contador = Componentes.rotulo(" ", Tema.pequena(), Tema.textoFraco());
    private final CardLayout cartas = new CardLayout();
    private final JPanel miolo = new JPanel(cartas);
    private final JLabel avisoTitulo = new JLabel(" ");
    private final JTextArea avisoTexto = new JTextArea();
    private Componentes.BotaoIcone btVoltar;
    private Componentes.BotaoIcone btAvancar;
    private Componentes.BotaoIcone btAcima;
    private final boolean multiplos;
    private final boolean sohPastas;
    private File[] escolhidos;
    private static File ultimaPasta;

    // -------------------------------------------------- pontos de entrada

    public static File[] escolher(final Window dono, final String titulo, final boolean multiplos,
            final List<Filtro> filtros, final File aberturaInicial) {
        final SeletorArquivos s = new SeletorArquivos(dono, titulo, multiplos, filtros, aberturaInicial, false);
        s.setVisible(true);
        return s.escolhidos;
    }

    public static File escolherPasta(final Window dono, final String titulo, final File aberturaInicial) {
        final List<Filtro> nenhum = new ArrayList<>();
        nenhum.add(new Filtro("Pastas", new String[] { "\u0000" }));
        final SeletorArquivos s = new SeletorArquivos(dono, titulo, false, nenhum, aberturaInicial, true);
        s.setVisible(true);
        return s.escolhidos == null || s.escolhidos.length == 0 ? null : s.escolhidos[0];
    }

    private SeletorArquivos(final Window dono, final String titulo, final boolean multiplos,
            final List<Filtro> filtros, final File aberturaInicial, final boolean sohPastas) {
        super(dono, titulo, Dialog.ModalityType.APPLICATION_MODAL);
        this.multiplos = multiplos;
        this.sohPastas = sohPastas;

        comboFiltro = new JComboBox<>(filtros.toArray(new Filtro[0]));
        comboFiltro.setFont(Tema.corpo());
        comboFiltro.setBackground(Tema.cartaoSuave());
        comboFiltro.setForeground(Tema.texto());
        comboFiltro.addActionListener(ev -> listar());
        comboFiltro.setPreferredSize(new Dimension(300, 30));

        final JPanel raiz = new JPanel(new BorderLayout());
        raiz.setBackground(Tema.fundo());
        raiz.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        raiz.add(barraSuperior(), BorderLayout.NORTH);
        raiz.add(lateral(), BorderLayout.WEST);
        raiz.add(centro(), BorderLayout.CENTER);
        raiz.add(rodape(), BorderLayout.SOUTH);
        setContentPane(raiz);

        atalhosDeTeclado();

        Componentes.ajustarATela(this, new Dimension(940, 600), new Dimension(760, 460), dono);
        SwingUtilities.invokeLater(lista::requestFocusInWindow);
        // Barra de espaço espia o arquivo sob o mouse ou o selecionado; nulo quando não há arquivo.
        Previa.ligarAtalhoDeEspaco(this, () -> {
            final File alvo = sobMouse != null ? sobMouse : lista.getSelectedValue();
            return alvo != null && alvo.isFile() ? alvo : null;
        });

        File alvo = aberturaInicial;
        if (alvo == null || !alvo.isDirectory()) {
            alvo = ultimaPasta != null && ultimaPasta.isDirectory() ? ultimaPasta
                    : new File(System.getProperty("user.home"));
        }
        ir(alvo, true);
    }

    // ----------------------------------------------------------- barra superior

    private JComponent barraSuperior() {
        final JPanel barra = new JPanel(new BorderLayout(10, 0));
        barra.setBackground(Tema.fundoBarra());
        barra.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, Tema.borda()),
                BorderFactory.createEmptyBorder(10, 12, 10, 12)));

        // Navegação (voltar / avançar / acima / recarregar) à esquerda.
        final JPanel esq = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        esq.setOpaque(false);
        btVoltar = new Componentes.BotaoIcone(Icone.Tipo.SETA_ESQUERDA, 32, true);
        btVoltar.setToolTipText(Rotulos.dicaDeNavegacao("Voltar", "\u2190", Plataforma.atual().ehWindows()));
        btVoltar.addActionListener(ev -> voltar());
        btAvancar = new Componentes.BotaoIcone(Icone.Tipo.SETA_DIREITA, 32, true);
        btAvancar.setToolTipText(Rotulos.dicaDeNavegacao("Avan\u00e7ar", "\u2192", Plataforma.atual().ehWindows()));
        btAvancar.addActionListener(ev -> avancar());
        btAcima = new Componentes.BotaoIcone(Icone.Tipo.PASTA_ACIMA, 32, true);
        btAcima.setToolTipText(Rotulos.dicaDeNavegacao("Pasta acima", "\u2191", Plataforma.atual().ehWindows()));
        btAcima.addActionListener(ev -> subir());
        final Componentes.BotaoIcone recarregar = new Componentes.BotaoIcone(Icone.Tipo.RECARREGAR, 32, true);
        recarregar.setToolTipText("Recarregar");
        recarregar.addActionListener(ev -> listar(true));
        esq.add(btVoltar);
        esq.add(btAvancar);
        esq.add(btAcima);
        esq.add(recarregar);
        barra.add(esq, BorderLayout.WEST);

        // Trilha no centro.
        trilha.setOpaque(true);
        trilha.setBackground(Tema.cartaoSuave());
        trilha.setBorder(new Componentes.BordaArredondada(Tema.RAIO_PEQ, new Insets(6, 10, 6, 10)));
        trilha.setPreferredSize(new Dimension(120, 34));
        trilha.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(final ComponentEvent e) {
                montarTrilha();
            }
        });
        barra.add(trilha, BorderLayout.CENTER);

        // Busca por nome à direita.
        final JPanel buscaBox = new JPanel(new BorderLayout(6, 0));
        buscaBox.setOpaque(false);
        final Icone lupa = new Icone(Icone.Tipo.LUPA, 15, Tema.textoFraco());
        busca.setPreferredSize(new Dimension(190, 32));
        busca.setToolTipText("Filtrar pelo nome dentro desta pasta");
        busca.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(final DocumentEvent e) {
                listar();
            }

            @Override
            public void removeUpdate(final DocumentEvent e) {
                listar();
            }

            @Override
            public void changedUpdate(final DocumentEvent e) {
                listar();
            }
        });
        final JPanel lupaBox = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 8));
        lupaBox.setOpaque(false);
        lupaBox.add(lupa);
        buscaBox.add(lupaBox, BorderLayout.WEST);
        buscaBox.add(busca, BorderLayout.CENTER);
        barra.add(buscaBox, BorderLayout.EAST);
        return barra;
    }

    /**
     * Reconstrói a trilha com o caminho até a pasta atual em elos clicáveis. Na lista de unidades
     * mostra só o rótulo do computador.
     */
    private void montarTrilha() {
        trilha.removeAll();
        if (emUnidades) {
            final JLabel um = new JLabel(Rotulos.nomeDaRaiz("", true));
            um.setFont(Tema.corpoForte());
            um.setForeground(Tema.texto());
            um.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
            trilha.add(um);
            trilha.revalidate();
            trilha.repaint();
            return;
        }
        // Cadeia da raiz até a pasta atual; o último elo sai em negrito.
        final List<File> cadeia = new ArrayList<>();
        for (File p = pasta; p != null; p = p.getParentFile()) {
            cadeia.add(0, p);
            // A pasta de uma nuvem encerra a cadeia: vira um elo só com o nome da nuvem.
            if (Atalhos.nomeDeNuvem(p) != null) {
                break;
            }
        }
        // Enquanto a trilha não couber na largura, sai o elo mais de cima; a pasta atual sempre fica.
        final int largura = trilha.getWidth() - 24;
        if (largura > 40) {
            final FontMetrics fm = trilha.getFontMetrics(Tema.corpo());
            while (cadeia.size() > 1) {
                int total = 0;
                for (int i = 0; i < cadeia.size(); i++) {
                    total += fm.stringWidth(nomeNaTrilha(cadeia.get(i))) + 8 + 14;
                }
                if (total <= largura) {
                    break;
                }
                cadeia.remove(0);
            }
        }
        for (int i = 0; i < cadeia.size(); i++) {
            final File alvo = cadeia.get(i);
            final String nome = nomeNaTrilha(alvo);
            final boolean ultimo = i == cadeia.size() - 1;
            final JLabel elo = new JLabel(nome);
            elo.setFont(ultimo ? Tema.corpoForte() : Tema.corpo());
            elo.setForeground(ultimo ? Tema.texto() : Tema.textoSuave());
            elo.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            elo.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
            elo.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(final MouseEvent ev) {
                    // Só navega se o botão for solto sobre o elo.
                    if (SwingUtilities.isLeftMouseButton(ev) && Componentes.soltouDentro(ev)) {
                        ir(alvo, true);
                    }
                }

                @Override
                public void mouseEntered(final MouseEvent e) {
                    elo.setForeground(Tema.ouro());
                }

                @Override
                public void mouseExited(final MouseEvent e) {
                    elo.setForeground(ultimo ? Tema.texto() : Tema.textoSuave());
                }
            });
            trilha.add(elo);
            if (!ultimo) {
                final JLabel sep = new JLabel("\u203a");
                sep.setFont(Tema.corpo());
                sep.setForeground(Tema.textoFraco());
                trilha.add(sep);
            }
        }
        trilha.revalidate();
        trilha.repaint();
    }

    /** Nome de uma pasta na trilha: o da nuvem, o rótulo da raiz ou o próprio nome. */
    private static String nomeNaTrilha(final File f) {
        final String daNuvem = Atalhos.nomeDeNuvem(f);
        if (daNuvem != null) {
            return daNuvem;
        }
        return f.getName().isEmpty() ? Rotulos.nomeDaRaiz(f.getPath(), Plataforma.atual().ehWindows())
                : f.getName();
    }

    // -------------------------------------------------------------- lateral

    private JComponent lateral() {
        final JPanel lat = new JPanel();
        lat.setLayout(new BoxLayout(lat, BoxLayout.Y_AXIS));
        lat.setBackground(Tema.cartao());
        lat.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 0, 1, Tema.borda()),
                BorderFactory.createEmptyBorder(14, 12, 14, 12)));
        lat.setPreferredSize(new Dimension(190, 10));

        final JLabel cab = Componentes.secao("Acesso r\u00e1pido");
        cab.setAlignmentX(LEFT_ALIGNMENT);
        lat.add(cab);
        lat.add(Componentes.espaco(10));

        // Fora do Windows, as pastas padrão da casa do usuário entram já, se existirem.
        final Set<String> jaPostos = new HashSet<>();
        final String home = System.getProperty("user.home");
        final String[][] padrao = Plataforma.atual().ehWindows() ? new String[0][] : new String[][] {
                { "\u00c1rea de Trabalho", "Desktop" },
                { "Documentos", "Documents" },
                { "Downloads", "Downloads" } };
        for (final String[] nomePasta : padrao) {
            final File destino = new File(home, nomePasta[1]);
            if (destino.isDirectory()) {
                lat.add(itemLateral(nomePasta[0], destino));
                lat.add(Componentes.espaco(2));
                jaPostos.add(nomePasta[0]);
            }
        }

        // As demais pastas de acesso rápido são procuradas em segundo plano e entram depois, sem
        // repetir rótulos já postos.
        lat.add(Box.createVerticalGlue());
        final Component cola = lat.getComponent(lat.getComponentCount() - 1);
        new SwingWorker<Map<String, File>, Void>() {
            @Override
            protected Map<String, File> doInBackground() {
                return new LinkedHashMap<>(Atalhos.pastas());
            }

            @Override
            protected void done() {
                final Map<String, File> nuvens;
                try {
                    nuvens = get();
                } catch (Exception ignorado) {
                    return;
                }
                lat.remove(cola);
                for (final Map.Entry<String, File> nuvem : nuvens.entrySet()) {
                    if (!jaPostos.contains(nuvem.getKey())) {
                        lat.add(itemLateral(nuvem.getKey(), nuvem.getValue()));
                        lat.add(Componentes.espaco(2));
                    }
                }
                lat.add(cola);
                lat.revalidate();
                lat.repaint();
            }
        }.execute();
        return lat;
    }

    private JComponent itemLateral(final String rotulo, final File destino) {
        final JPanel item = new JPanel(new BorderLayout(8, 0));
        item.setOpaque(true);
        item.setBackground(Tema.cartao());
        item.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        item.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
        item.setAlignmentX(LEFT_ALIGNMENT);
        item.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        final Icone.Tipo tipo = destino.getAbsolutePath().equals(System.getProperty("user.home"))
                ? Icone.Tipo.CASA
                : Atalhos.nomeDeNuvem(destino) != null ? Icone.Tipo.NUVEM : Icone.Tipo.PASTA;
        item.add(new Icone(tipo, 15, Tema.ouro()), BorderLayout.WEST);
        item.add(Componentes.rotulo(rotulo, Tema.corpo(), Tema.texto()), BorderLayout.CENTER);
        item.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(final MouseEvent ev) {
                // Só navega se o botão for solto sobre o item.
                if (SwingUtilities.isLeftMouseButton(ev) && Componentes.soltouDentro(ev)) {
                    ir(destino, true);
                }
            }

            @Override
            public void mouseEntered(final MouseEvent e) {
                item.setBackground(Tema.cartaoSuave());
            }

            @Override
            public void mouseExited(final MouseEvent e) {
                item.setBackground(Tema.cartao());
            }
        });
        return item;
    }

    // --------------------------------------------------------------- centro

    private JComponent centro() {
        // Na lista, a barra de espaço espia o arquivo.
        lista.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0),
                "espiar-lista");
        lista.getActionMap().put("espiar-lista", new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(final ActionEvent ev) {
                espiar();
            }
        });
        // Seleção múltipla só quando a escolha comporta vários arquivos.
        lista.setSelectionMode(multiplos ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
                : ListSelectionModel.SINGLE_SELECTION);
        lista.setBackground(Tema.fundo());
        lista.setFixedCellHeight(34);
        lista.setCellRenderer(new Celula());
        lista.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(final MouseEvent ev) {
                // O duplo clique só abre se cair dentro de uma linha.
                if (ev.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(ev)) {
                    final int i = lista.locationToIndex(ev.getPoint());
                    final Rectangle zona = i >= 0 ? lista.getCellBounds(i, i) : null;
                    if (zona != null && zona.contains(ev.getPoint())) {
                        abrirSelecionado();
                    }
                }
            }

            @Override
            public void mouseExited(final MouseEvent ev) {
                sobMouse = null;
            }
        });
        lista.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(final MouseEvent ev) {
                final int i = lista.locationToIndex(ev.getPoint());
                // Fora das linhas não há entrada sob o mouse: locationToIndex devolve a mais próxima
                // até no espaço vazio abaixo da última.
                sobMouse = i >= 0 && lista.getCellBounds(i, i) != null
                        && lista.getCellBounds(i, i).contains(ev.getPoint()) ? modelo.getElementAt(i) : null;
            }
        });

        final JScrollPane rolagem = new JScrollPane(lista);
        rolagem.setBorder(BorderFactory.createEmptyBorder());
        rolagem.getViewport().setBackground(Tema.fundo());
        Componentes.estilizarRolagem(rolagem);

        // Cabeçalho das colunas; clicar nele ordena a lista.
        final JPanel cabecalho = new JPanel(new BorderLayout());
        cabecalho.setBackground(Tema.cartaoSuave());
        cabecalho.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, Tema.borda()),
                BorderFactory.createEmptyBorder(6, 14, 6, 14)));
        final JLabel cNome = Componentes.rotulo("NOME", Tema.mini(), Tema.textoFraco());
        cabecalho.add(cNome, BorderLayout.WEST);
        final JPanel cDireita = new JPanel(new GridLayout(1, 2, 0, 0));
        cDireita.setOpaque(false);
        cDireita.setPreferredSize(new Dimension(260, 16));
        final JLabel cTam = Componentes.rotulo("TAMANHO", Tema.mini(), Tema.textoFraco());
        cTam.setHorizontalAlignment(SwingConstants.RIGHT);
        final JLabel cData = Componentes.rotulo("MODIFICADO", Tema.mini(), Tema.textoFraco());
        cData.setHorizontalAlignment(SwingConstants.RIGHT);
        cDireita.add(cTam);
        cDireita.add(cData);
        cabecalho.add(cDireita, BorderLayout.EAST);
        if (ordenaPorCabecalho()) {
            cabNome = cNome;
            cabTamanho = cTam;
            cabData = cData;
            tornarClicavel(cNome, () -> ordenarPor(Ordem.NOME, null));
            tornarClicavel(cTam, () -> ordenarPor(Ordem.TAMANHO, null));
            // Data: menu com modificado ou adicionado, cada um nos dois sentidos.
            tornarClicavel(cData, () -> menuDaData(cData));
            cNome.setToolTipText("Ordenar por nome (clique de novo para inverter)");
            cTam.setToolTipText("Ordenar por tamanho (clique de novo para inverter)");
            cData.setToolTipText(Plataforma.atual().ehWindows()
                    ? "Ordenar pela data de modifica\u00e7\u00e3o ou pela data em que o arquivo foi adicionado \u00e0 pasta"
                    : "Ordenar pela data de modifica\u00e7\u00e3o ou pela de cria\u00e7\u00e3o do arquivo (\u00abAdicionado\u00bb)");
            atualizarCabecalhos();
        }

        miolo.setBackground(Tema.fundo());
        miolo.add(rolagem, "lista");
        miolo.add(aviso(), "aviso");

        final JPanel esquerdoCentro = new JPanel(new BorderLayout());
        esquerdoCentro.setBackground(Tema.fundo());
        esquerdoCentro.add(cabecalho, BorderLayout.NORTH);
        esquerdoCentro.add(miolo, BorderLayout.CENTER);
        return esquerdoCentro;
    }

    /** Painel mostrado quando o sistema não deixa ler a pasta. */
    private JComponent aviso() {
        final JPanel conteudo = new JPanel();
        conteudo.setLayout(new BoxLayout(conteudo, BoxLayout.Y_AXIS));
        conteudo.setOpaque(false);
        conteudo.setBorder(BorderFactory.createEmptyBorder(40, 48, 40, 48));
        final Icone info = new Icone(Icone.Tipo.INFORMACAO, 28, Tema.ouro());
        info.setAlignmentX(LEFT_ALIGNMENT);
        conteudo.add(info);
        conteudo.add(Componentes.espaco(12));
        avisoTitulo.setFont(Tema.corpoForte());
        avisoTitulo.setForeground(Tema.texto());
        avisoTitulo.setAlignmentX(LEFT_ALIGNMENT);
        conteudo.add(avisoTitulo);
        conteudo.add(Componentes.espaco(8));
        avisoTexto.setEditable(false);
        avisoTexto.setFocusable(false);
        avisoTexto.setOpaque(false);
        avisoTexto.setLineWrap(true);
        avisoTexto.setWrapStyleWord(true);
        avisoTexto.setFont(Tema.corpo());
        avisoTexto.setForeground(Tema.textoSuave());
        avisoTexto.setAlignmentX(LEFT_ALIGNMENT);
        avisoTexto.setMaximumSize(new Dimension(560, 200));
        conteudo.add(avisoTexto);
        conteudo.add(Componentes.espaco(18));
        final JPanel botoes = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        botoes.setOpaque(false);
        botoes.setAlignmentX(LEFT_ALIGNMENT);
        final Componentes.Botao pelaJanela = new Componentes.Botao("Escolher pela " + nomeJanelaSistema(),
                Componentes.Estilo.PRIMARIO);
        pelaJanela.addActionListener(ev -> escolherPeloSistema());
        botoes.add(pelaJanela);
        if (Plataforma.atual().ehMac()) {
            botoes.add(Box.createHorizontalStrut(10));
            final Componentes.Botao ajustes = new Componentes.Botao("Liberar nos Ajustes do macOS",
                    Componentes.Estilo.SECUNDARIO);
            ajustes.addActionListener(ev -> abrirAjustesDePrivacidade());
            botoes.add(ajustes);
        }
        conteudo.add(botoes);
        final JPanel envolto = new JPanel(new BorderLayout());
        envolto.setBackground(Tema.fundo());
        envolto.add(conteudo, BorderLayout.NORTH);
        return envolto;
    }

    /** Critério de ordenação da lista. */
    enum Ordem { NOME, TAMANHO, DATA }

    private static Ordem ordem = Ordem.NOME;
    private static boolean decrescente = false;
    /** Coluna de data: false usa a data de modificação; true, a de criação do arquivo ("Adicionado"). */
    private static boolean dataDeAdicao = false;
    /** Rótulos do cabeçalho, atualizados com a ordem atual. */
    private JLabel cabNome;
    private JLabel cabTamanho;
    private JLabel cabData;

    /** Data de criação de cada arquivo, em cache até a próxima releitura da pasta. */
    private final Map<File, Long> criacoes = new HashMap<>();
    /** Tamanho e modificação de cada arquivo, com o mesmo cache de {@link #criacoes}. */
    private final Map<File, Long> tamanhos = new HashMap<>();
    private final Map<File, Long> modificacoes = new HashMap<>();

    long tamanhoDe(final File f) {
        Long t = tamanhos.get(f);
        if (t == null) {
            t = f.length();
            tamanhos.put(f, t);
        }
        return t;
    }

    long modificacaoDe(final File f) {
        Long t = modificacoes.get(f);
        if (t == null) {
            t = f.lastModified();
            modificacoes.put(f, t);
        }
        return t;
    }

    /** Indica se os cabeçalhos da lista ordenam; sempre verdadeiro. */
    static boolean ordenaPorCabecalho() {
        return true;
    }

    /** Data usada na coluna e na ordenação: modificação, ou criação quando {@link #dataDeAdicao}. */
    long dataDe(final File f) {
        if (!dataDeAdicao) {
            return modificacaoDe(f);
        }
        Long c = criacoes.get(f);
        if (c == null) {
            try {
                c = Files.readAttributes(f.toPath(), BasicFileAttributes.class).creationTime().toMillis();
                if (c <= 0 && !Plataforma.atual().ehWindows()) {
                    c = modificacaoDe(f); // fora do Windows, sem data de criação válida usa a modificação
                }
            } catch (Exception e) {
                c = modificacaoDe(f);
            }
            criacoes.put(f, c);
        }
        return c;
    }

    /**
     * Comparador para o critério atual, com o nome como desempate. Por tamanho, as pastas
     * ({@code tratarPastas}) ficam só pelo nome.
     */
    Comparator<File> comparador(final Comparator<File> porNome, final boolean tratarPastas) {
        if (ordenaPorCabecalho() && ordem != Ordem.NOME) {
            final Ordem ordemDaPasta = ordem;
            if (ordemDaPasta == Ordem.TAMANHO && tratarPastas) {
                return porNome;
            }
            final boolean porTamanho = ordemDaPasta == Ordem.TAMANHO;
            final int sentido = decrescente ? -1 : 1;
            return (a, b) -> {
                final long va = porTamanho ? tamanhoDe(a) : dataDe(a), vb = porTamanho ? tamanhoDe(b) : dataDe(b);
                final int d = sentido * Long.compare(va, vb);
                return d != 0 ? d : porNome.compare(a, b);
            };
        }
        return decrescente && ordenaPorCabecalho() ? porNome.reversed() : porNome;
    }

    /** Troca o critério; repetir o atual sem sentido explícito inverte o sentido. */
    private void ordenarPor(final Ordem nova, final Boolean invertido) {
        if (ordem == nova && invertido == null) {
            decrescente = !decrescente;
        } else {
            ordem = nova;
            decrescente = invertido != null ? invertido : nova != Ordem.NOME;
        }
        atualizarCabecalhos();
        listar(false);
    }

    /** Atualiza os rótulos do cabeçalho com a seta do critério ativo. */
    private void atualizarCabecalhos() {
        if (cabNome == null) {
            return; // cabeçalho ainda não montado
        }
        final String seta = decrescente ? " \u25be" : " \u25b4";
        cabNome.setText("NOME" + (ordem == Ordem.NOME ? seta : ""));
        cabTamanho.setText("TAMANHO" + (ordem == Ordem.TAMANHO ? seta : ""));
        // Fora da ordem por data, a coluna mostra a seta de menu.
        cabData.setText((dataDeAdicao ? "ADICIONADO" : "MODIFICADO")
                + (ordem == Ordem.DATA ? seta : "  \u25be"));
    }

    /** Faz um rótulo de cabeçalho reagir ao clique como botão (cursor de mão + destaque). */
    private void tornarClicavel(final JLabel label, final Runnable aoClicar) {
        label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        label.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent ev) {
                aoClicar.run();
            }

            @Override
            public void mouseEntered(final MouseEvent e) {
                label.setForeground(Tema.texto());
            }

            @Override
            public void mouseExited(final MouseEvent e) {
                label.setForeground(Tema.textoFraco());
            }
        });
    }

    /** Abre o menu da coluna de data logo abaixo do rótulo. */
    private void menuDaData(final JLabel origem) {
        menuDaData().show(origem, 0, origem.getHeight());
    }

    /**
     * Menu com as quatro combinações de data (modificado ou adicionado) e sentido; a combinação
     * ativa vem marcada.
     */
    JPopupMenu menuDaData() {
        final JPopupMenu menu = new JPopupMenu();
        for (final String[] item : new String[][] {
                { "Modificado \u00b7 mais recente primeiro", "m", "1" },
                { "Modificado \u00b7 mais antigo primeiro", "m", "0" },
                { "Adicionado \u00b7 mais recente primeiro", "a", "1" },
                { "Adicionado \u00b7 mais antigo primeiro", "a", "0" } }) {
            final boolean atual = ordem == Ordem.DATA && dataDeAdicao == "a".equals(item[1])
                    && decrescente == "1".equals(item[2]);
            final JMenuItem mi = new JMenuItem((atual ? "\u2713  " : "    ") + item[0]);
            mi.setFont(Tema.corpo());
            mi.addActionListener(ev -> {
                final boolean nova = "a".equals(item[1]);
                if (nova != dataDeAdicao) {
                    dataDeAdicao = nova;
                    fichas.clear(); // a data exibida muda: as fichas em cache ficam inválidas
                }
                ordenarPor(Ordem.DATA, "1".equals(item[2]));
            });
            menu.add(mi);
        }
        return menu;
    }

    /** Mostra o aviso de pasta que o sistema não deixou ler. */
    private void mostrarAvisoBloqueio() {
        visiveis.clear();
        modelo.clear();
        final String nome = nomeNaTrilha(pasta);
        if (Plataforma.atual().ehMac()) {
            avisoTitulo.setText("O macOS não liberou \u201c" + nome + "\u201d para o LexSigner");
            avisoTexto.setText("A proteção de privacidade do macOS impede o LexSigner de ver o que há "
                    + "nesta pasta. Os arquivos continuam lá.\n\nEscolha-os pela janela do macOS, que "
                    + "sempre enxerga estas pastas, ou libere uma vez nos Ajustes: Privacidade e Segurança "
                    + "› Arquivos e Pastas › \u201cjava\u201d (é o motor do LexSigner) › ligue Mesa, "
                    + "Documentos e iCloud Drive. Depois feche e abra o LexSigner.");
        } else {
            avisoTitulo.setText("Não foi possível abrir \u201c" + nome + "\u201d");
            avisoTexto.setText("O Windows não deixou o LexSigner ver o que há nesta pasta. Escolha os "
                    + "arquivos pela janela do Windows.");
        }
        contador.setText("pasta não liberada");
        cartas.show(miolo, "aviso");
    }

    /** Abre, no macOS, os Ajustes de privacidade de Arquivos e Pastas. */
    private void abrirAjustesDePrivacidade() {
        if (!Plataforma.atual().ehMac()) {
            return;
        }
        try {
            new ProcessBuilder("/usr/bin/open",
                    "x-apple.systempreferences:com.apple.preference.security?Privacy_FilesAndFolders").start();
        } catch (final IOException e) {
            Dialogos.alertar(this, "Não foi possível abrir os Ajustes",
                    "Abra os Ajustes do Sistema › Privacidade e Segurança › Arquivos e Pastas e ligue o LexSigner.");
        }
    }

    /** Nome da janela de escolha do sistema atual. */
    private static String nomeJanelaSistema() {
        return Plataforma.atual().ehMac() ? "janela do macOS" : "janela do Windows";
    }

    /**
     * Escolhe pela janela do sistema. Quando a via indicada é o seletor de pastas do Java, usa-o;
     * senão usa a {@link FileDialog}.
     */
    private void escolherPeloSistema() {
        if (EscolhaPeloSistema.via(Plataforma.atual().ehWindows(), sohPastas)
                == EscolhaPeloSistema.Via.SELETOR_DE_PASTAS_DO_JAVA) {
            escolherPastaPeloSeletorDoWindows();
            return;
        }
        // No macOS, a FileDialog escolhe pastas quando esta propriedade está ligada; o valor anterior
        // é restaurado no fim.
        final boolean paraPastas = EscolhaPeloSistema.fileDialogParaPastas(Plataforma.atual().ehMac(), sohPastas);
        final String propAnterior = System.getProperty("apple.awt.fileDialogForDirectories");
        if (paraPastas) {
            System.setProperty("apple.awt.fileDialogForDirectories", "true");
        }
        try {
            final FileDialog fd = new FileDialog(this, getTitle(), FileDialog.LOAD);
            fd.setMultipleMode(multiplos);
            if (pasta != null) {
                fd.setDirectory(pasta.getAbsolutePath());
            }
            final Filtro f0 = (Filtro) comboFiltro.getSelectedItem();
            if (!sohPastas && f0 != null && !f0.extensoes.isEmpty()) {
                // Limita a janela ao tipo escolhido.
                fd.setFilenameFilter((dir, nome) -> f0.aceita(new File(dir, nome)));
            }
            fd.setVisible(true); // modal: retorna depois de o usuário decidir
            final File[] escolhidos = fd.getFiles();
            if (escolhidos == null || escolhidos.length == 0) {
                return; // cancelou a janela do sistema — continua na nossa
            }
            // No Windows, recusa arquivos fora do filtro escolhido.
            if (Plataforma.atual().ehWindows() && !sohPastas && f0 != null) {
                final List<File> recusados = EscolhaPeloSistema.recusadosPeloFiltro(escolhidos,
                        f0.extensoes);
                if (!recusados.isEmpty()) {
                    Dialogos.alertar(this, "Tipo de arquivo",
                            EscolhaPeloSistema.avisoDeTipo(recusados, f0.rotulo));
                    return;
                }
            }
            // Guarda a pasta para a próxima abertura.
            if (sohPastas) {
                final File de = escolhidos[0].isDirectory() ? escolhidos[0] : escolhidos[0].getParentFile();
                ultimaPasta = de;
                this.escolhidos = new File[] { de };
            } else {
                ultimaPasta = escolhidos[0].getParentFile();
                this.escolhidos = escolhidos;
            }
            dispose();
        } finally {
            if (paraPastas) {
                if (propAnterior == null) {
                    System.clearProperty("apple.awt.fileDialogForDirectories");
                } else {
                    System.setProperty("apple.awt.fileDialogForDirectories", propAnterior);
                }
            }
        }
    }

    /** Abre o seletor de pastas com o visual suspenso por {@link VisualWindows} e o restaura depois. */
    private void escolherPastaPeloSeletorDoWindows() {
        final Object[] ocultas = VisualWindows.suspender();
        try {
            escolherPastaComODesenhoDoWindows();
        } finally {
            VisualWindows.restaurar(ocultas);
        }
    }

    private void escolherPastaComODesenhoDoWindows() {
        final JFileChooser escolhedor = new JFileChooser();
        escolhedor.setDialogTitle(getTitle());
        escolhedor.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        escolhedor.setMultiSelectionEnabled(false);
        escolhedor.setApproveButtonText("Usar esta pasta");
        if (pasta != null && pasta.isDirectory()) {
            escolhedor.setCurrentDirectory(pasta);
        }
        if (escolhedor.showOpenDialog(this) != JFileChooser.APPROVE_OPTION
                || escolhedor.getSelectedFile() == null) {
            return;
        }
        final File escolhida = escolhedor.getSelectedFile();
        if (!escolhida.isDirectory()) {
            return;
        }
        ultimaPasta = escolhida;
        escolhidos = new File[] { escolhida };
        dispose();
    }

    /** Célula da lista: ícone, nome, tamanho e data, com destaque na seleção. */
    private final class Celula extends JPanel implements ListCellRenderer<File> {
        private static final long serialVersionUID = 1L;
        private final JLabel nome = new JLabel();
        private final JLabel tamanho = new JLabel();
        private final JLabel data = new JLabel();
        private final SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        private boolean ehPasta;
        private boolean marcada;

        Celula() {
            super(new BorderLayout(10, 0));
            setBorder(BorderFactory.createEmptyBorder(0, 14, 0, 14));
            // Tamanho e data com largura fixa, casada com a do cabeçalho.
            final JPanel direita = new JPanel(new GridLayout(1, 2, 0, 0));
            direita.setOpaque(false);
            direita.setPreferredSize(new Dimension(260, 20));
            tamanho.setHorizontalAlignment(SwingConstants.RIGHT);
            data.setHorizontalAlignment(SwingConstants.RIGHT);
            tamanho.setFont(Tema.pequena());
            data.setFont(Tema.pequena());
            direita.add(tamanho);
            direita.add(data);
            add(nome, BorderLayout.CENTER);
            add(direita, BorderLayout.EAST);
            setOpaque(false);
        }

        @Override
        public Component getListCellRendererComponent(final JList<? extends File> list, final File f,
                final int index, final boolean selecionada, final boolean foco) {
            marcada = selecionada;
            // É pasta, tamanho e data formatados ficam em cache por arquivo; o cache é limpo ao
            // reler a pasta.
            Object[] ficha = fichas.get(f);
            if (ficha == null) {
                final boolean pasta = f.isDirectory();
                ficha = new Object[] { pasta,
                        pasta ? "\u2014" : TipoArquivo.tamanhoLegivel(tamanhoDe(f)),
                        fmt.format(new Date(dataDe(f))) };
                fichas.put(f, ficha);
            }
            ehPasta = (boolean) ficha[0];
            // Na lista de unidades, o rótulo do mapa substitui o nome.
            final String daRaiz = rotulosDeUnidades.get(f);
            nome.setText(daRaiz != null ? daRaiz : f.getName());
            nome.setFont(ehPasta ? Tema.corpoForte() : Tema.corpo());
            nome.setForeground(selecionada ? Tema.texto() : ehPasta ? Tema.texto() : Tema.texto());
            nome.setBorder(BorderFactory.createEmptyBorder(0, 26, 0, 0)); // espaço para o ícone
            tamanho.setText((String) ficha[1]);
            tamanho.setForeground(Tema.textoFraco());
            data.setText((String) ficha[2]);
            data.setForeground(Tema.textoFraco());
            return this;
        }

        @Override
        protected void paintComponent(final Graphics g) {
            final Graphics2D g2 = Tema.suavizar((Graphics2D) g.create());
            final int w = getWidth();
            final int h = getHeight();
            if (marcada) {
                g2.setColor(Tema.ouroVeu());
                g2.fillRoundRect(6, 2, w - 12, h - 4, 8, 8);
            }
            // Pasta em ouro; arquivo na cor do seu tipo.
            final Color cor = ehPasta ? Tema.ouro() : corDe(nome.getText());
            Icone.desenhar(g2, ehPasta ? Icone.Tipo.PASTA : Icone.Tipo.DOCUMENTO_MIDIA, 16,
                    (h - 16) / 2, 16, cor);
            g2.dispose();
            super.paintComponent(g);
        }
    }

    /** Cor do ícone pela extensão do arquivo. */
    private static Color corDe(final String nomeArquivo) {
        final String ext = nomeArquivo.lastIndexOf('.') > 0
                ? nomeArquivo.substring(nomeArquivo.lastIndexOf('.') + 1).toLowerCase()
                : "";
        if (ext.equals("pdf")) {
            return Tema.pdf();
        }
        if (ext.equals("mp4") || ext.equals("mov") || ext.equals("m4v") || ext.equals("avi")) {
            return Tema.video();
        }
        if (ext.equals("mp3") || ext.equals("m4a") || ext.equals("wav") || ext.equals("aac")) {
            return Tema.audio();
        }
        return Tema.textoSuave();
    }

    // ------------------------------------------------------------- rodapé

    private JComponent rodape() {
        final JPanel rod = new JPanel(new BorderLayout(12, 0));
        rod.setBackground(Tema.fundoBarra());
        rod.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, Tema.borda()),
                BorderFactory.createEmptyBorder(10, 14, 10, 14)));

        final JPanel escolha = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        escolha.setOpaque(false);
        if (!sohPastas) {
            escolha.add(Componentes.rotulo("Tipo:", Tema.pequena(), Tema.textoSuave()));
            escolha.add(comboFiltro);
        }
        escolha.add(contador);

        // Botão para escolher pela janela do sistema.
        final Componentes.Botao porSistema = new Componentes.Botao(
                Rotulos.botaoJanelaDoSistema(!Plataforma.atual().ehMac()), Componentes.Estilo.FANTASMA);
        porSistema.setToolTipText(Rotulos.dicaJanelaDoSistema(!Plataforma.atual().ehMac(), sohPastas));
        porSistema.addActionListener(ev -> escolherPeloSistema());
        escolha.add(porSistema);

        if (sohPastas) {
            final Componentes.Botao novaPasta = new Componentes.Botao("Nova pasta", Componentes.Estilo.FANTASMA);
            novaPasta.addActionListener(ev -> criarPasta());
            escolha.add(novaPasta);
        }
        rod.add(escolha, BorderLayout.WEST);

        final JPanel acoes = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        acoes.setOpaque(false);
        final Componentes.Botao cancelar = new Componentes.Botao("Cancelar", Componentes.Estilo.SECUNDARIO);
        cancelar.addActionListener(ev -> {
            escolhidos = null;
            dispose();
        });
        final Componentes.Botao ok = new Componentes.Botao(sohPastas ? "Usar esta pasta"
                : multiplos ? "Adicionar" : "Selecionar", Componentes.Estilo.PRIMARIO);
        ok.addActionListener(ev -> confirmar());
        acoes.add(cancelar);
        acoes.add(ok);
        rod.add(acoes, BorderLayout.EAST);
        // Sem botão padrão: o Enter é tratado pelo atalho "abrir".
        getRootPane().setDefaultButton(null);
        return rod;
    }

    // ------------------------------------------------- navegação / filtragem

    /** Entra na pasta pedida; {@code empilhar} grava o histórico (voltar/avançar). */
    private void ir(final File alvo, final boolean empilhar) {
        if (alvo == UNIDADES) {
            entrarNasUnidades(empilhar);
            return;
        }
        if (alvo == null || !alvo.isDirectory()) {
            return;
        }
        emUnidades = false;
        pasta = alvo;
        ultimaPasta = alvo;
        if (empilhar) {
            while (historico.size() > posicao + 1) {
                historico.remove(historico.size() - 1);
            }
            historico.add(alvo);
            posicao = historico.size() - 1;
        }
        busca.setText("");
        // Ao trocar de pasta, relê sempre do sistema.
        listar(true);
        montarTrilha();
        atualizarBotoes();
    }

    private void voltar() {
        if (posicao > 0) {
            posicao--;
            ir(historico.get(posicao), false);
            atualizarBotoes();
        }
    }

    private void avancar() {
        if (posicao < historico.size() - 1) {
            posicao++;
            ir(historico.get(posicao), false);
            atualizarBotoes();
        }
    }

    private void subir() {
        if (pasta != null && pasta.getParentFile() != null) {
            ir(pasta.getParentFile(), true);
        } else if (podeIrParaUnidades()) {
            ir(UNIDADES, true);
        }
    }

    /** No Windows, acima da raiz de um disco vem a lista de unidades. */
    private boolean podeIrParaUnidades() {
        return Plataforma.atual().ehWindows() && !emUnidades && pasta != null && pasta != UNIDADES
                && pasta.getParentFile() == null;
    }

    private void atualizarBotoes() {
        btVoltar.setEnabled(posicao > 0);
        btAvancar.setEnabled(posicao >= 0 && posicao < historico.size() - 1);
        btAcima.setEnabled(pasta != null && (pasta.getParentFile() != null || podeIrParaUnidades()));
    }

    // --------------------------------------------------------------- unidades

    /**
     * Mostra as unidades do computador. A lista fica vazia enquanto elas são procuradas em segundo
     * plano; cada entrada é a raiz da unidade, e o rótulo exibido vem de {@link #rotulosDeUnidades}.
     */
    private void entrarNasUnidades(final boolean empilhar) {
        emUnidades = true;
        pasta = UNIDADES;
        if (empilhar) {
            while (historico.size() > posicao + 1) {
                historico.remove(historico.size() - 1);
            }
            historico.add(UNIDADES);
            posicao = historico.size() - 1;
        }
        busca.setText("");

        visiveis.clear();
        modelo = new DefaultListModel<>();
        lista.setModel(modelo);
        cartas.show(miolo, "lista");
        contador.setText("procurando unidades\u2026");
        montarTrilha();
        atualizarBotoes();

        // Procura as unidades com tempo limite.
        new SwingWorker<Map<String, File>, Void>() {
            @Override
            protected Map<String, File> doInBackground() {
                return Atalhos.unidades(Atalhos.DO_SISTEMA, 2500L);
            }

            @Override
            protected void done() {
                if (!emUnidades) {
                    return; // o usuário navegou para outro lugar — a resposta envelheceu
                }
                Map<String, File> unidades;
                try {
                    unidades = get();
                } catch (final Exception e) {
                    unidades = new LinkedHashMap<>();
                }
                // Monta um modelo novo com as unidades e seus rótulos.
                rotulosDeUnidades.clear();
                fichas.clear();
                final DefaultListModel<File> modeloDeUnidades = new DefaultListModel<>();
                visiveis.clear();
                for (final Map.Entry<String, File> u : unidades.entrySet()) {
                    rotulosDeUnidades.put(u.getValue(), u.getKey());
                    fichas.put(u.getValue(), new Object[] { Boolean.TRUE, "", "" });
                    modeloDeUnidades.addElement(u.getValue());
                    visiveis.add(u.getValue());
                }
                modelo = modeloDeUnidades;
                lista.setModel(modelo);
                contador.setText(unidades.size() + (unidades.size() == 1 ? " unidade" : " unidades"));
            }
        }.execute();
    }

    // --------------------------------------------------------- atalhos de teclado

    /**
     * Atalhos da janela: voltar, avançar e subir com o modificador de navegação e as setas,
     * Backspace sobe, Esc cancela, Enter abre e a barra de espaço espia.
     */
    private void atalhosDeTeclado() {
        final int mod = modificadorDeNavegacao(Plataforma.atual().ehWindows());
        final JRootPane raiz = getRootPane();
        liga(raiz, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, mod), "voltar", ev -> voltar());
        liga(raiz, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, mod), "avancar", ev -> avancar());
        liga(raiz, KeyStroke.getKeyStroke(KeyEvent.VK_UP, mod), "subir", ev -> subir());
        liga(raiz, KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "subir2", ev -> subir());
        liga(raiz, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "fechar", ev -> {
            escolhidos = null;
            dispose();
        });
        // Enter abre a pasta ou confirma o arquivo; a barra de espaço mostra a prévia sem escolher.
        liga(raiz, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "abrir", ev -> abrirSelecionado());
        liga(raiz, KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "espiar", ev -> espiar());
    }

    /** Modificador das setas de navegação: Alt no Windows, a tecla de atalho de menu nos demais. */
    public static int modificadorDeNavegacao(final boolean windows) {
        return windows ? InputEvent.ALT_DOWN_MASK : Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
    }

    private void liga(final JComponent c, final KeyStroke tecla, final String nome, final Consumer<ActionEvent> acao) {
        c.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(tecla, nome);
        c.getActionMap().put(nome, new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(final ActionEvent e) {
                acao.accept(e);
            }
        });
    }

    // ---------------------------------------------------- montagem da lista

    /** Monta a lista usando a leitura da pasta em cache, se ainda valer. */
    private void listar() {
        listar(false);
    }

    /**
     * Mostra as pastas e os arquivos da pasta atual que atendem ao tipo e à busca, pastas primeiro.
     * Relê a pasta quando forçado, quando a pasta ou seu mtime mudou, ou quando a leitura anterior
     * foi feita pouco depois de uma modificação. Se o sistema não deixar ler, mostra o aviso.
     */
    private void listar(final boolean forcar) {
        if (pasta == null || emUnidades) {
            return;
        }
        final Filtro f0 = (Filtro) comboFiltro.getSelectedItem();
        final String q = Classificadores.simplificar(busca.getText().trim());
        final long mtime = pasta.lastModified();
        if (forcar || lidos == null || !pasta.equals(pastaLida) || mtime != mtimeLido
                || Math.abs(horaDaLeitura - mtimeLido) < 2000) {
            final long agora = System.currentTimeMillis();
            final File[] brutos = pasta.listFiles();
            // Os caches da leitura anterior não valem mais.
            lidos = null;
            pastaLida = null;
            fichas.clear();
            criacoes.clear();
            tamanhos.clear();
            modificacoes.clear();
            if (brutos == null) {
                mostrarAvisoBloqueio();
                return;
            }
            final List<File> permitidos = new ArrayList<>(brutos.length);
            for (final File f : brutos) {
                if (!f.isHidden() && !f.getName().startsWith(".")) {
                    permitidos.add(f);
                }
            }
            lidos = permitidos.toArray(new File[0]);
            // Guarda quais entradas são pastas para não consultar o sistema a cada tecla da busca.
            lidosPasta = new boolean[lidos.length];
            for (int i = 0; i < lidos.length; i++) {
                lidosPasta[i] = lidos[i].isDirectory();
            }
            pastaLida = pasta;
            mtimeLido = mtime;
            horaDaLeitura = agora;
        }
        final List<File> pastas = new ArrayList<>();
        final List<File> arquivos = new ArrayList<>();
        cartas.show(miolo, "lista");

        for (int i = 0; i < lidos.length; i++) {
            final File o = lidos[i];
            if (!q.isEmpty() && Classificadores.simplificar(o.getName()).indexOf(q) < 0) {
                continue;
            }
            if (lidosPasta[i]) {
                pastas.add(o);
            } else if (!sohPastas && (f0 == null || f0.aceita(o))) {
                arquivos.add(o);
            }
        }
        // Pastas e arquivos são ordenados em separado, com o nome como desempate.
        final Comparator<File> porNome = new Comparator<File>() {
            @Override
            public int compare(final File a, final File b) {
                return a.getName().compareToIgnoreCase(b.getName());
            }
        };
        Collections.sort(pastas, comparador(porNome, true));
        Collections.sort(arquivos, comparador(porNome, false));

        visiveis.clear();
        visiveis.addAll(pastas);
        visiveis.addAll(arquivos);
        final DefaultListModel<File> novo = new DefaultListModel<>();
        novo.ensureCapacity(visiveis.size());
        for (final File f : visiveis) {
            novo.addElement(f);
        }
        modelo = novo;
        lista.setModel(modelo);
        contador.setText(pastas.size() + (pastas.size() == 1 ? " pasta \u00b7 " : " pastas \u00b7 ")
                + arquivos.size() + (arquivos.size() == 1 ? " arquivo" : " arquivos"));
    }

    /**
     * Alterna a prévia do arquivo sob o mouse ou selecionado. Não faz nada com o foco num campo de
     * texto.
     */
    private void espiar() {
        final Component dono = FocusManager.getCurrentManager().getFocusOwner();
        if (dono instanceof JTextComponent) {
            return; // a barra de espaço digita no campo
        }
        final File alvo = sobMouse != null ? sobMouse : lista.getSelectedValue();
        if (alvo != null && alvo.isFile()) {
            Previa.alternar(this, alvo);
        }
    }

    /** Abre o selecionado: pasta entra navegando; arquivo confirma. */
    private void abrirSelecionado() {
        final File destacado = lista.getSelectedValue();
        if (destacado == null) {
            return;
        }
        if (destacado.isDirectory()) {
            ir(destacado, true);
        } else {
            confirmar();
        }
    }

    /** Fecha também a prévia. */
    @Override
    public void dispose() {
        Previa.fechar();
        super.dispose();
    }

    private void criarPasta() {
        if (emUnidades) {
            return; // na lista de unidades não há pasta atual
        }
        final String nome = Dialogos.perguntar(this, "Nova pasta",
                "Nome da nova pasta dentro de " + pasta.getName() + ":", "");
        if (nome == null) {
            return;
        }
        final String limpo = NomeSeguro.limpar(nome.trim().replaceAll("[/:\\\\]", "-"),
                NomeSeguro.noWindows());
        if (limpo.isEmpty()) {
            return;
        }
        final File nova = new File(pasta, limpo);
        if (nova.exists()) {
            Dialogos.alertar(this, "Já existe", "Já há algo com esse nome aqui.");
            return;
        }
        if (!nova.mkdirs()) {
            Dialogos.alertar(this, "Não foi possível criar", "Verifique se você tem permissão de escrita nesta pasta.");
            return;
        }
        ir(nova, true);
    }

    private void confirmar() {
        if (sohPastas) {
            // uma pasta selecionada vence a pasta aberta
            File escolhida = lista.getSelectedValue();
            if (escolhida == null || !escolhida.isDirectory()) {
                escolhida = emUnidades ? null : pasta; // a lista de unidades não é um alvo
            }
            if (escolhida == null) {
                return;
            }
            this.escolhidos = new File[] { escolhida };
            dispose();
            return;
        }
        final List<File> sel = lista.getSelectedValuesList();
        final List<File> ok = new ArrayList<>();
        for (final File f : sel) {
            if (f.isDirectory()) {
                if (sel.size() == 1) {
                    ir(f, true); // uma única pasta selecionada é aberta
                    return;
                }
                continue;
            }
            ok.add(f);
        }
        if (ok.isEmpty()) {
            return;
        }
        this.escolhidos = ok.toArray(new File[0]);
        dispose();
    }

}
