/*
 * Shows a modal dialog that tests, step by step, whether the program can talk to the account
 * server: a radar in the header, one row per step and a one-line summary at the end. The static
 * etapas runs the steps through Licenca's own calls on the calling thread and returns one
 * Licenca.Etapa per step, in the order of PASSOS. Like Licenca.diagnostico it stops at the first
 * failure; the steps after it come back skipped, so every row always gets a result. testar runs
 * etapas in a SwingWorker, and each published step completes its row and starts the next one. A
 * Swing timer repaints the radar and the rows only while they animate. Linha and Radar are
 * reusable components that TelaDiagnosticoA3 lays out too.
 */
package com.galleto.assinador;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;

/**
 * Teste de conexão com o servidor de contas: radar, as etapas que se
 * acendem uma a uma e, no fim, um resumo.
 */
public final class TelaConexao extends JDialog {

    private static final long serialVersionUID = 1L;

    /**
     * The position of each name is a contract: etapas emits exactly one step per entry in this
     * order, and the n-th step fills linhas[n].
     */
    static final String[] PASSOS = {
            "Servidor de contas configurado",
            "Servidor ao alcance",
            "Área de contas respondendo",
            "Sessão aceita pelo servidor",
            "Remessas a sincronizar"
    };

    /** Explicação de cada etapa, em linguagem de gente. */
    private static final String[] EXPLICACOES = {
            "O endereço do servidor onde ficam a conta e os créditos do escritório.",
            "O LexSigner tenta falar com o servidor pela internet.",
            "Quem responde no endereço precisa ser a área de contas da LexSigner.",
            "A sua entrada na conta continua valendo no servidor.",
            "O consumo guardado neste computador que ainda vai para o servidor."
    };

    /** Detalhe das etapas que não rodam depois de uma falha. */
    static final String NAO_CONFERIDA = "não conferido: um passo anterior falhou";

    private final Licenca licenca;
    /** Alinhadas, índice a índice, com PASSOS. */
    private final List<Linha> linhas = new ArrayList<>();
    private final Radar radar = new Radar();
    private final JLabel resumo = Componentes.rotulo(" ", Tema.corpoForte(), Tema.texto());
    private final Componentes.Botao denovo;
    private final Timer animacao;
    /** Impede testar de começar de novo com um trabalhador rodando; só na thread da tela. */
    private boolean rodando;

    /**
     * Mostra o teste de conexão e espera a janela fechar (modal).
     */
    public static void mostrar(Window pai, Licenca licenca) {
        // The owner obtained here goes back to AncoraDeJanela.soltar even when showing throws.
        Window dono = AncoraDeJanela.donoOuAncora(pai);
        try {
            new TelaConexao(dono, licenca).setVisible(true);
        } finally {
            AncoraDeJanela.soltar(dono);
        }
    }

    private TelaConexao(Window dono, Licenca licenca) {
        super(dono, "Teste de conexão", Dialog.ModalityType.APPLICATION_MODAL);
        this.licenca = licenca;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        JPanel raiz = new JPanel(new BorderLayout());
        raiz.setBackground(Tema.cartao());

        // ===== cabeçalho: radar + título =====
        JPanel cabecalho = new JPanel(new BorderLayout(16, 0));
        cabecalho.setOpaque(false);
        cabecalho.setBorder(BorderFactory.createEmptyBorder(22, 24, 10, 24));
        cabecalho.add(radar, BorderLayout.WEST);
        JPanel textos = new JPanel(new BorderLayout(0, 4));
        textos.setOpaque(false);
        textos.add(Componentes.rotulo("Teste de conexão", Tema.grande(), Tema.texto()),
                BorderLayout.NORTH);
        textos.add(Componentes.rotulo("<html><div style='width:360px'>Vamos conferir, passo a passo,"
                        + " se o LexSigner fala com o servidor de contas.</div></html>",
                Tema.pequena(), Tema.textoSuave()), BorderLayout.CENTER);
        cabecalho.add(textos, BorderLayout.CENTER);
        raiz.add(cabecalho, BorderLayout.NORTH);

        // ===== meio: as etapas e o resumo =====
        JPanel lista = new JPanel();
        lista.setOpaque(false);
        lista.setLayout(new BoxLayout(lista, BoxLayout.Y_AXIS));
        lista.setBorder(BorderFactory.createEmptyBorder(6, 24, 6, 24));
        for (int i = 0; i < PASSOS.length; i++) {
            Linha l = new Linha(PASSOS[i], EXPLICACOES[i]);
            linhas.add(l);
            lista.add(l);
            if (i < PASSOS.length - 1) {
                lista.add(Componentes.espaco(4));
            }
        }
        JPanel meio = new JPanel(new BorderLayout(0, 8));
        meio.setOpaque(false);
        meio.add(lista, BorderLayout.CENTER);
        resumo.setBorder(BorderFactory.createEmptyBorder(0, 24, 16, 24));
        meio.add(resumo, BorderLayout.SOUTH);
        raiz.add(meio, BorderLayout.CENTER);

        // ===== rodapé: testar de novo | fechar =====
        JPanel rodape = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0)) {
            private static final long serialVersionUID = 1L;
            @Override
            protected void paintComponent(Graphics g) {
                // Own background plus a one-pixel separator along the top edge, as in Dialogos.
                g.setColor(Tema.fundoBarra());
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(Tema.borda());
                g.drawLine(0, 0, getWidth(), 0);
            }
        };
        rodape.setOpaque(false);
        rodape.setBorder(BorderFactory.createEmptyBorder(12, 20, 12, 20));
        denovo = new Componentes.Botao("Testar de novo", Componentes.Estilo.SECUNDARIO);
        denovo.addActionListener(e -> testar());
        Componentes.Botao fechar = new Componentes.Botao("Fechar", Componentes.Estilo.PRIMARIO);
        fechar.addActionListener(e -> dispose());
        rodape.add(denovo);
        rodape.add(fechar);
        raiz.add(rodape, BorderLayout.SOUTH);

        // Enter activates Fechar, and Escape anywhere in the window closes it the same way.
        getRootPane().setDefaultButton(fechar);
        getRootPane().registerKeyboardAction(e -> dispose(), KeyStroke.getKeyStroke("ESCAPE"),
                JComponent.WHEN_IN_FOCUSED_WINDOW);

        setContentPane(raiz);
        pack();
        setResizable(false);
        setLocationRelativeTo(dono);

        // Repaints only what moves: the searching radar and the rows that animate.
        animacao = new Timer(Desempenho.intervaloQuadro(), e -> {
            if (radar.procurando()) {
                radar.repaint();
            }
            for (Linha l : linhas) {
                if (l.animando()) {
                    l.repaint();
                }
            }
        });
        animacao.start();
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                animacao.stop();
            }
        });
        // Queued, so the first run starts once the modal dialog is on screen.
        SwingUtilities.invokeLater(() -> {
            fechar.requestFocusInWindow();
            testar();
        });
    }

    /**
     * As etapas do teste, sem tela, na thread de quem chama (há chamadas de
     * rede): cada etapa concluída vai para {@code aoConcluir}. Para na
     * primeira falha, e as etapas seguintes saem puladas; sempre devolve uma
     * etapa por item de {@link #PASSOS}.
     */
    static List<Licenca.Etapa> etapas(Licenca licenca, Consumer<Licenca.Etapa> aoConcluir) {
        List<Licenca.Etapa> feitas = new ArrayList<>();
        Consumer<Licenca.Etapa> dar = e -> {
            feitas.add(e);
            if (aoConcluir != null) {
                aoConcluir.accept(e);
            }
        };
        // 1: servidor configurado
        if (!licenca.temServidor()) {
            dar.accept(etapa(0, Licenca.Etapa.Estado.FALHA, "nenhum servidor de contas configurado", 0));
            return pularRestantes(feitas, dar);
        }
        dar.accept(etapa(0, Licenca.Etapa.Estado.OK, "endereço: " + licenca.getServidor(), 0));

        // 2 e 3: one health call answers both whether the server is reachable and whether the
        // account area is the one answering.
        long t0 = System.currentTimeMillis();
        boolean areaDeContas;
        try {
            areaDeContas = licenca.areaDeContasResponde();
        } catch (Exception falha) {
            dar.accept(etapa(1, Licenca.Etapa.Estado.FALHA, Licenca.mensagemDe(falha), 0));
            return pularRestantes(feitas, dar);
        }
        dar.accept(etapa(1, Licenca.Etapa.Estado.OK, "o servidor respondeu",
                System.currentTimeMillis() - t0));
        if (!areaDeContas) {
            dar.accept(etapa(2, Licenca.Etapa.Estado.FALHA, "o endereço respondeu, mas não como a área"
                    + " de contas. Isso é falha do lado da LexSigner", 0));
            return pularRestantes(feitas, dar);
        }
        dar.accept(etapa(2, Licenca.Etapa.Estado.OK, "a área de contas está no ar", 0));

        // 4: sessão aceita
        Conta conta = licenca.getConta();
        if (!conta.estaAutenticada()) {
            dar.accept(etapa(3, Licenca.Etapa.Estado.PULADA, "nenhuma sessão aberta neste computador", 0));
        } else {
            long t3 = System.currentTimeMillis();
            try {
                licenca.chamarApi("GET", "/api/conta", null);
            } catch (Exception falha) {
                dar.accept(etapa(3, Licenca.Etapa.Estado.FALHA, Licenca.mensagemDe(falha), 0));
                return pularRestantes(feitas, dar);
            }
            dar.accept(etapa(3, Licenca.Etapa.Estado.OK, "aceita, como " + conta.email,
                    System.currentTimeMillis() - t3));
        }

        // 5: remessas guardadas para sincronizar
        int n = licenca.pendentes();
        dar.accept(etapa(4, Licenca.Etapa.Estado.OK, n == 0 ? "nenhuma remessa esperando"
                : n == 1 ? "1 remessa esperando para ir ao servidor"
                : n + " remessas esperando para ir ao servidor", 0));
        return feitas;
    }

    private static Licenca.Etapa etapa(int i, Licenca.Etapa.Estado estado, String detalhe, long ms) {
        return new Licenca.Etapa(PASSOS[i], estado, detalhe, ms);
    }

    /** Marca como pulada cada etapa ainda sem resultado, para toda linha terminar com um. */
    private static List<Licenca.Etapa> pularRestantes(List<Licenca.Etapa> feitas,
            Consumer<Licenca.Etapa> dar) {
        for (int i = feitas.size(); i < PASSOS.length; i++) {
            dar.accept(etapa(i, Licenca.Etapa.Estado.PULADA, NAO_CONFERIDA, 0));
        }
        return feitas;
    }

    /** Roda o teste em segundo plano, acendendo as linhas uma a uma. */
    private void testar() {
        if (rodando) {
            return;
        }
        rodando = true;
        denovo.setEnabled(false);
        for (Linha l : linhas) {
            l.esperar();
        }
        linhas.get(0).comecar();
        radar.setEstado(0);
        resumo.setText("Testando…");
        resumo.setForeground(Tema.textoSuave());

        final List<Licenca.Etapa> recebidas = new ArrayList<>();
        new SwingWorker<List<Licenca.Etapa>, Licenca.Etapa>() {
            @Override
            protected List<Licenca.Etapa> doInBackground() {
                return etapas(licenca, this::publish);
            }

            @Override
            protected void process(List<Licenca.Etapa> chegadas) {
                // Steps can arrive several per call; etapas emits them in order, so the count so
                // far is the row index.
                for (Licenca.Etapa e : chegadas) {
                    int n = recebidas.size();
                    recebidas.add(e);
                    if (n < linhas.size()) {
                        linhas.get(n).concluir(e);
                    }
                    if (n + 1 < linhas.size()) {
                        linhas.get(n + 1).comecar();
                    }
                }
                crescerSePreciso();
            }

            @Override
            protected void done() {
                rodando = false;
                denovo.setEnabled(true);
                concluir(recebidas);
            }
        }.execute();
    }

    /** Resumo do resultado: tudo certo ou a etapa em que a conexão parou. */
    private void concluir(List<Licenca.Etapa> feitas) {
        Licenca.Etapa falha = null;
        for (Licenca.Etapa e : feitas) {
            if (e.estado == Licenca.Etapa.Estado.FALHA) {
                falha = e;
                break;
            }
        }
        // Fewer steps than rows means the worker stopped with an exception before the end.
        if (falha == null && feitas.size() == PASSOS.length) {
            radar.setEstado(1);
            resumo.setText("Tudo certo com a conexão.");
            resumo.setForeground(Tema.sucesso());
        } else {
            radar.setEstado(2);
            resumo.setText(falha != null ? "A conexão parou em: " + falha.nome + "."
                    : "O teste não terminou. Clique em Testar de novo.");
            resumo.setForeground(Tema.erro());
        }
        crescerSePreciso();
    }

    /** Um detalhe longo dá mais linhas à linha: a janela cresce para baixo para mostrá-lo. */
    private void crescerSePreciso() {
        Dimension d = getPreferredSize();
        if (d.height > getHeight()) {
            setSize(getWidth(), d.height);
        }
    }

    private static String primeiraMaiuscula(String s) {
        return s == null || s.isEmpty() ? "" : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    // =========================================================================

    /**
     * Uma etapa na lista: indicador, título e explicação. Esperando, fica
     * apagada; ativa, o indicador gira; concluída, mostra o resultado, o
     * detalhe e a duração.
     */
    public static final class Linha extends JPanel {
        private static final long serialVersionUID = 1L;

        /** Largura em que o texto sob o título quebra. */
        private static final int LARGURA_TEXTO = 400;

        private enum Fase { ESPERA, ATIVA, FEITA }

        private final String explicacao;
        private final JLabel titulo;
        private final JLabel tempo = Componentes.rotulo("", Tema.mini(), Tema.textoFraco());
        private final JLabel texto = new JLabel();
        private final Indicador indicador = new Indicador();
        /** Destaque dourado da linha ativa; acende em comecar e apaga em concluir. */
        private final Componentes.Transicao aceso = new Componentes.Transicao(this, 0f, 260);
        /** A entrada da marca do resultado depois de concluir. */
        private final Componentes.Transicao marca = new Componentes.Transicao(this, 0f, 320);
        private Fase fase = Fase.ESPERA;
        private Licenca.Etapa etapa;
        private long ativaDesde;

        /**
         * @param titulo nome da etapa.
         * @param explicacao o que a etapa confere, mostrado enquanto ela não conclui.
         */
        public Linha(String titulo, String explicacao) {
            super(new BorderLayout(12, 0));
            this.explicacao = explicacao == null ? "" : explicacao;
            this.titulo = Componentes.rotulo(titulo, Tema.corpoForte(), Tema.texto());
            setOpaque(false);
            setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 12));
            texto.setFont(Tema.pequena());

            // The indicator sits at the top, level with the title, however many lines follow.
            JPanel coluna = new JPanel(new BorderLayout());
            coluna.setOpaque(false);
            coluna.add(indicador, BorderLayout.NORTH);
            add(coluna, BorderLayout.WEST);

            JPanel cima = new JPanel(new BorderLayout(8, 0));
            cima.setOpaque(false);
            cima.add(this.titulo, BorderLayout.CENTER);
            cima.add(tempo, BorderLayout.EAST);
            JPanel centro = new JPanel(new BorderLayout(0, 2));
            centro.setOpaque(false);
            centro.add(cima, BorderLayout.NORTH);
            centro.add(texto, BorderLayout.CENTER);
            add(centro, BorderLayout.CENTER);
            esperar();
        }

        /** Volta ao estado de espera. */
        public void esperar() {
            fase = Fase.ESPERA;
            etapa = null;
            aceso.fixar(0f);
            marca.fixar(0f);
            titulo.setForeground(Tema.textoSuave());
            tempo.setText("");
            mostrarTexto(explicacao, Tema.textoFraco());
            texto.setToolTipText(null);
            repaint();
        }

        /** Marca a etapa como em andamento (indicador girando). */
        public void comecar() {
            fase = Fase.ATIVA;
            ativaDesde = System.currentTimeMillis();
            aceso.ir(1f);
            titulo.setForeground(Tema.texto());
            mostrarTexto(explicacao, Tema.textoSuave());
            repaint();
        }

        /** Mostra o resultado da etapa: estado, detalhe e, quando medida, a duração. */
        public void concluir(Licenca.Etapa e) {
            fase = Fase.FEITA;
            etapa = e;
            aceso.ir(0f);
            marca.fixar(0f);
            marca.ir(1f);
            titulo.setForeground(e.estado == Licenca.Etapa.Estado.PULADA ? Tema.textoSuave() : Tema.texto());
            tempo.setText(e.ms > 0 ? e.ms + " ms" : "");
            Color cor = e.estado == Licenca.Etapa.Estado.FALHA ? Tema.erro()
                    : e.estado == Licenca.Etapa.Estado.OK ? Tema.textoSuave() : Tema.textoFraco();
            mostrarTexto(primeiraMaiuscula(e.detalhe), cor);
            // The explanation stays reachable as a tooltip once the detail replaces it.
            texto.setToolTipText(explicacao.isEmpty() ? null : explicacao);
            revalidate();
            repaint();
        }

        /** {@code true} enquanto a linha precisa ser repintada a cada quadro. */
        public boolean animando() {
            return fase == Fase.ATIVA || aceso.correndo() || marca.correndo();
        }

        private void mostrarTexto(String s, Color cor) {
            texto.setText("<html><div style='width:" + LARGURA_TEXTO + "px'>"
                    + Dialogos.escaparHtml(s) + "</div></html>");
            texto.setForeground(cor);
        }

        @Override
        public Dimension getMaximumSize() {
            // A vertical BoxLayout may widen the row but never stretch it taller.
            return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = Tema.suavizar((Graphics2D) g.create());
            float a = aceso.valor();
            boolean falhou = fase == Fase.FEITA && etapa.estado == Licenca.Etapa.Estado.FALHA;
            if (a > 0.01f || falhou) {
                Color base = falhou ? Tema.alpha(Tema.erro(), 22) : Tema.alpha(Tema.ouro(), Math.round(34 * a));
                g2.setColor(base);
                g2.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 14, 14));
            }
            g2.dispose();
            super.paintComponent(g);
        }

        /** Círculo à esquerda: anel vazio, anel girando ou a marca do resultado. */
        private final class Indicador extends JComponent {
            private static final long serialVersionUID = 1L;
            private static final int LADO = 22;

            Indicador() {
                setPreferredSize(new Dimension(LADO, LADO));
            }

            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = Tema.suavizar((Graphics2D) g.create());
                float c = LADO / 2f;
                if (fase == Fase.ESPERA) {
                    g2.setColor(Tema.bordaForte());
                    g2.setStroke(new BasicStroke(1.5f));
                    g2.draw(new Ellipse2D.Float(2, 2, LADO - 4, LADO - 4));
                } else if (fase == Fase.ATIVA) {
                    g2.setColor(Tema.cartaoSuave());
                    g2.setStroke(new BasicStroke(2.5f));
                    g2.draw(new Ellipse2D.Float(2, 2, LADO - 4, LADO - 4));
                    // One turn every 900 ms, counted from comecar.
                    float giro = (System.currentTimeMillis() - ativaDesde) % 900 / 900f * 360f;
                    g2.setColor(Tema.ouro());
                    g2.setStroke(new BasicStroke(2.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    g2.draw(new Arc2D.Float(2, 2, LADO - 4, LADO - 4, -giro, 110, Arc2D.OPEN));
                } else {
                    Licenca.Etapa.Estado estado = etapa.estado;
                    Color cor = estado == Licenca.Etapa.Estado.OK ? Tema.sucesso()
                            : estado == Licenca.Etapa.Estado.FALHA ? Tema.erro() : Tema.textoFraco();
                    float v = marca.valor();
                    // Grows from 60% to full size while fading in.
                    float r = (LADO / 2f - 1) * (0.6f + 0.4f * v);
                    g2.setColor(Tema.alpha(cor, Math.round(255 * Math.min(1f, 0.3f + v))));
                    g2.fill(new Ellipse2D.Float(c - r, c - r, r * 2, r * 2));
                    g2.setColor(Color.WHITE);
                    g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    g2.draw(simbolo(estado, c, r * 0.5f));
                }
                g2.dispose();
            }
        }
    }

    /** Visto (OK), xis (falha) ou traço (pulada), centrado em {@code c} com meia-largura {@code m}. */
    private static Path2D.Float simbolo(Licenca.Etapa.Estado estado, float c, float m) {
        Path2D.Float p = new Path2D.Float();
        if (estado == Licenca.Etapa.Estado.OK) {
            p.moveTo(c - m, c + m * 0.05f);
            p.lineTo(c - m * 0.25f, c + m * 0.75f);
            p.lineTo(c + m, c - m * 0.7f);
        } else if (estado == Licenca.Etapa.Estado.FALHA) {
            p.moveTo(c - m * 0.75f, c - m * 0.75f);
            p.lineTo(c + m * 0.75f, c + m * 0.75f);
            p.moveTo(c + m * 0.75f, c - m * 0.75f);
            p.lineTo(c - m * 0.75f, c + m * 0.75f);
        } else {
            p.moveTo(c - m * 0.8f, c);
            p.lineTo(c + m * 0.8f, c);
        }
        return p;
    }

    // =========================================================================

    /**
     * Radar do cabeçalho: varre enquanto procura (estado 0) e assenta num
     * visto verde (1, pronto) ou num xis vermelho (2, falhou).
     */
    public static final class Radar extends JComponent {
        private static final long serialVersionUID = 1L;
        private static final int LADO = 56;

        private int estado;
        /** A entrada do resultado depois de uma mudança para 1 ou 2. */
        private final Componentes.Transicao pronto = new Componentes.Transicao(this, 0f, 420);

        public Radar() {
            setOpaque(false);
            setPreferredSize(new Dimension(LADO, LADO));
            setMinimumSize(new Dimension(LADO, LADO));
        }

        /** 0 = procurando (animado), 1 = pronto/ok, 2 = falhou. */
        public void setEstado(int novo) {
            if (novo == estado) {
                return;
            }
            estado = novo;
            pronto.fixar(0f);
            if (novo != 0) {
                pronto.ir(1f);
            }
            repaint();
        }

        /** {@code true} enquanto procura (estado 0), quando precisa de repintura contínua. */
        public boolean procurando() {
            return estado == 0;
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = Tema.suavizar((Graphics2D) g.create());
            float lado = Math.min(getWidth(), getHeight());
            float x0 = (getWidth() - lado) / 2f, y0 = (getHeight() - lado) / 2f;
            float c = lado / 2f, raio = lado / 2f - 1;
            g2.translate(x0, y0);
            if (estado == 0) {
                g2.setColor(Tema.alpha(Tema.ouro(), 22));
                g2.fill(new Ellipse2D.Float(c - raio, c - raio, raio * 2, raio * 2));
                g2.setStroke(new BasicStroke(1f));
                g2.setColor(Tema.alpha(Tema.ouro(), 70));
                for (int i = 1; i <= 3; i++) {
                    float r = raio * i / 3f;
                    g2.draw(new Ellipse2D.Float(c - r, c - r, r * 2, r * 2));
                }
                long agora = System.currentTimeMillis();
                // The sweep turns once every 1.6 s and trails five fading slices behind it.
                float angulo = -(agora % 1600) / 1600f * 360f;
                for (int k = 0; k < 6; k++) {
                    g2.setColor(Tema.alpha(Tema.ouro(), 120 - k * 20));
                    g2.fill(new Arc2D.Float(c - raio, c - raio, raio * 2, raio * 2,
                            angulo + k * 9, 9, Arc2D.PIE));
                }
                g2.setColor(Tema.ouro());
                g2.fill(new Ellipse2D.Float(c - 3, c - 3, 6, 6));
            } else {
                Color cor = estado == 1 ? Tema.sucesso() : Tema.erro();
                float v = pronto.valor();
                g2.setColor(Tema.alpha(cor, 40));
                g2.fill(new Ellipse2D.Float(c - raio, c - raio, raio * 2, raio * 2));
                float r = raio * (0.5f + 0.2f * v);
                g2.setColor(Tema.alpha(cor, Math.round(255 * Math.min(1f, 0.3f + v))));
                g2.fill(new Ellipse2D.Float(c - r, c - r, r * 2, r * 2));
                g2.setColor(Color.WHITE);
                g2.setStroke(new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g2.draw(simbolo(estado == 1 ? Licenca.Etapa.Estado.OK : Licenca.Etapa.Estado.FALHA,
                        c, r * 0.5f));
            }
            g2.dispose();
        }
    }
}
