/*
 * Shows a modal Swing dialog that checks, in five phases, why an A3 token is not seen, lighting
 * one row per phase and ending with a summary that guides the user to the first failing phase. The
 * static fases does all the probing and returns one Etapa per phase, in the order of FASES.
 * diagnosticar runs it in a SwingWorker, and each published step completes its row, moves the
 * weighted progress bar and starts the next row. done stores the report and calls concluir. If
 * phase 1 saw a mute chip, concluir starts a watcher that polls the readers and reruns the
 * diagnosis when a card appears.
 */
package com.galleto.assinador;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

/**
 * Diagnóstico visual do Modo A3 ("token não é reconhecido"): radar, barra de
 * progresso e as fases que se acendem uma a uma — leitora, token identificado,
 * driver instalado, driver conversando com o token e o relatório técnico — e,
 * no fim, um resumo com a orientação para a primeira fase que falhou.
 */
public final class TelaDiagnosticoA3 extends JDialog {

    private static final long serialVersionUID = 1L;

    /**
     * The position of each name is a contract: fases emits exactly one step per entry in this
     * order, process maps the n-th step to linhas[n], concluir switches on indexes 0 to 3, and
     * PESO and explicacoes() must have the same length or the constructor and process go out of
     * bounds.
     */
    static final String[] FASES = {
            "Token ou leitora conectados",
            "Token identificado",
            "Driver do token encontrado",
            "Driver conversando com o token",
            "Relatório para o suporte"
    };

    /** Como chamar a máquina nas mensagens: "computador" no Windows, "Mac" nos demais. */
    static String maquina() {
        return Plataforma.atual().ehWindows() ? "computador" : "Mac";
    }

    /** Explicação de cada fase, em linguagem de gente. */
    static String[] explicacoes() {
        // Builds a new array on each call, so the constructor loop creates five of them and reads
        // one entry from each.
        return new String[]{
                "O " + maquina() + " precisa ver o token espetado na porta USB (ou o cartão na leitora).",
                "Pelo modelo, o LexSigner sabe de que fabricante é o token.",
                "O driver é o programa do fabricante que fala com o token.",
                "Um teste sem PIN: o driver enxerga o token e o certificado dentro dele.",
                "Um retrato técnico, sem PIN nem senhas, para enviar ao suporte se precisar."
        };
    }

    /** Peso de cada fase no progresso (o relatório é o passo mais lento). */
    private static final float[] PESO = {0.12f, 0.18f, 0.12f, 0.18f, 0.40f};

    /**
     * Passed unchanged to DiagnosticoA3.gerar in phase 5 of every run.
     */
    private final DiagnosticoA3.FotoAgente foto;
    /**
     * May be null, in which case the report button does nothing even when enabled.
     */
    private final Consumer<String> mostrarRelatorio;

    /**
     * Index-aligned with FASES: row i shows phase i and is filled by the i-th published step.
     */
    private final List<TelaConexao.Linha> linhas = new ArrayList<>();
    /**
     * Steps received on the event thread during the current run. Its size before an add is the
     * index of the row that the step belongs to. It is cleared at the start of every run.
     */
    private final List<Licenca.Etapa> feitas = new ArrayList<>();
    private final TelaConexao.Radar radar = new TelaConexao.Radar();
    private final Barra barra = new Barra();
    private final JLabel faseAtual = Componentes.rotulo(" ", Tema.pequena(), Tema.textoSuave());
    private final JLabel resumo = Componentes.rotulo(" ", Tema.corpoForte(), Tema.texto());
    private final JLabel resumoDica = Componentes.rotulo(" ", Tema.pequena(), Tema.textoSuave());
    private final Componentes.Botao denovo;
    private final Componentes.Botao verRelatorio;
    private final javax.swing.Timer animacao;
    /**
     * Null while a run is in progress. It is set in done from the worker's output slot.
     */
    private String relatorio;
    /**
     * Guards diagnosticar against a second start while a worker is still running. It is read and
     * written only on the event thread.
     */
    private boolean rodando;
    // A fase 1 viu o chip do token sem resposta (token espetado travado):
    // o resumo passa a orientar a recolocação e liga o vigia
    private volatile boolean chipTravado;
    /**
     * At most one watcher exists at a time. A new diagnosis cancels it, and vigiarRecolocacao
     * refuses to start another while it is running.
     */
    private SwingWorker<Boolean, String> vigia;

    /** Detalhe da fase 1 quando o token está espetado, mas o chip não responde. */
    static final String CHIP_MUDO =
            "o token está espetado, mas o chip dele não respondeu — retire o token e coloque de novo";

    /**
     * Because the dialog is APPLICATION_MODAL, setVisible(true) returns only after the dialog is
     * closed. The first diagnosis is started by the event that the constructor queues.
     */
    public static void mostrar(Component pai, DiagnosticoA3.FotoAgente foto,
                               Consumer<String> mostrarRelatorio) {
        new TelaDiagnosticoA3(Dialogos.donoDe(pai), foto, mostrarRelatorio)
                .setVisible(true);
    }

    /**
     * Builds the layout top to bottom (header with radar, progress bar, the five rows, summary,
     * footer), starts the repaint timer and queues the first run.
     */
    private TelaDiagnosticoA3(Window dono, DiagnosticoA3.FotoAgente foto,
                              Consumer<String> mostrarRelatorio) {
        super(dono, "Diagnóstico do token A3", Dialog.ModalityType.APPLICATION_MODAL);
        this.foto = foto;
        this.mostrarRelatorio = mostrarRelatorio;

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        JPanel raiz = new JPanel(new BorderLayout());
        raiz.setBackground(Tema.cartao());

        // ===== cabeçalho: radar + título + barra + fase atual =====
        JPanel cabecalho = new JPanel(new BorderLayout(16, 0));
        cabecalho.setOpaque(false);
        cabecalho.setBorder(BorderFactory.createEmptyBorder(22, 24, 8, 24));
        cabecalho.add(radar, BorderLayout.WEST);
        JPanel textos = new JPanel(new BorderLayout(0, 4));
        textos.setOpaque(false);
        textos.add(Componentes.rotulo("Diagnóstico do token A3", Tema.grande(), Tema.texto()),
                BorderLayout.NORTH);
        textos.add(Componentes.rotulo("<html>Vamos conferir, passo a passo, por que o token não "
                        + "aparece — e dizer o que fazer.</html>",
                Tema.pequena(), Tema.textoSuave()), BorderLayout.CENTER);
        cabecalho.add(textos, BorderLayout.CENTER);

        JPanel progresso = new JPanel(new BorderLayout(0, 6));
        progresso.setOpaque(false);
        progresso.setBorder(BorderFactory.createEmptyBorder(10, 24, 6, 24));
        progresso.add(barra, BorderLayout.CENTER);
        progresso.add(faseAtual, BorderLayout.SOUTH);

        JPanel topo = new JPanel(new BorderLayout());
        topo.setOpaque(false);
        topo.add(cabecalho, BorderLayout.NORTH);
        topo.add(progresso, BorderLayout.SOUTH);
        raiz.add(topo, BorderLayout.NORTH);

        // ===== meio: as 5 fases =====
        JPanel lista = new JPanel();
        lista.setOpaque(false);
        lista.setLayout(new BoxLayout(lista, BoxLayout.Y_AXIS));
        lista.setBorder(BorderFactory.createEmptyBorder(6, 24, 6, 24));
        // A spacer goes between rows but not after the last one.
        for (int i = 0; i < FASES.length; i++) {
            TelaConexao.Linha l = new TelaConexao.Linha(FASES[i], explicacoes()[i]);
            linhas.add(l);
            lista.add(l);
            if (i < FASES.length - 1) {
                lista.add(Componentes.espaco(4));
            }
        }

        JPanel meio = new JPanel(new BorderLayout(0, 12));
        meio.setOpaque(false);
        meio.add(lista, BorderLayout.CENTER);

        // ===== resumo =====
        JPanel resumoBloco = new JPanel(new BorderLayout(0, 3));
        resumoBloco.setOpaque(false);
        resumoBloco.setBorder(BorderFactory.createEmptyBorder(0, 24, 16, 24));
        resumoBloco.add(resumo, BorderLayout.NORTH);
        resumoDica.setVerticalAlignment(SwingConstants.TOP);
        resumoBloco.add(resumoDica, BorderLayout.CENTER);
        meio.add(resumoBloco, BorderLayout.SOUTH);
        raiz.add(meio, BorderLayout.CENTER);

        // ===== rodapé: ver relatório | testar de novo | fechar =====
        JPanel rodape = new JPanel(new BorderLayout()) {
            private static final long serialVersionUID = 1L;
            @Override
            protected void paintComponent(java.awt.Graphics g) {
                // Paints its own background and a one-pixel line along the top edge as a
                // separator, without calling super. This is why the panel is marked non-opaque
                // below.
                g.setColor(Tema.fundoBarra());
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(Tema.borda());
                g.drawLine(0, 0, getWidth(), 0);
            }
        };
        rodape.setOpaque(false);
        rodape.setBorder(BorderFactory.createEmptyBorder(12, 20, 12, 20));

        verRelatorio = new Componentes.Botao("Relatório técnico…", Componentes.Estilo.FANTASMA);
        // Stays disabled until a run has finished with a report.
        verRelatorio.setEnabled(false);
        verRelatorio.addActionListener(e -> {
            if (relatorio != null && this.mostrarRelatorio != null) {
                this.mostrarRelatorio.accept(relatorio);
            }
        });
        JPanel esq = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        esq.setOpaque(false);
        esq.add(verRelatorio);
        rodape.add(esq, BorderLayout.WEST);

        JPanel dir = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        dir.setOpaque(false);
        denovo = new Componentes.Botao("Testar de novo", Componentes.Estilo.SECUNDARIO);
        // The button is disabled during a run, and rodando blocks a second start anyway.
        denovo.addActionListener(e -> diagnosticar());
        Componentes.Botao fechar = new Componentes.Botao("Fechar", Componentes.Estilo.PRIMARIO);
        fechar.addActionListener(e -> dispose());
        dir.add(denovo);
        dir.add(fechar);
        rodape.add(dir, BorderLayout.EAST);
        raiz.add(rodape, BorderLayout.SOUTH);

        // Enter activates Fechar, and Escape anywhere in the window disposes it the same way.
        getRootPane().setDefaultButton(fechar);
        getRootPane().registerKeyboardAction(e -> dispose(), KeyStroke.getKeyStroke("ESCAPE"),
                JComponent.WHEN_IN_FOCUSED_WINDOW);

        setContentPane(raiz);
        setSize(580, 600);
        setResizable(false);
        setLocationRelativeTo(dono);

        // animação do radar, da barra e da linha ativa: ~60 Hz, ou ~30 Hz em máquinas leves
        animacao = new javax.swing.Timer(Desempenho.leve() ? 33 : 16, e -> {
            if (radar.procurando()) {
                radar.repaint();
            }
            if (barra.trabalhando) {
                barra.repaint();
            }
            for (TelaConexao.Linha l : linhas) {
                if (l.animando()) {
                    l.repaint();
                }
            }
        });
        animacao.start();
        // windowClosed follows dispose, so stopping the timer here ends the repaint ticks
        // whichever way the dialog was closed.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                animacao.stop();
            }
        });
        // Queued as a later event, so focus and the first run happen after construction finishes
        // and the dialog has been made visible by mostrar.
        javax.swing.SwingUtilities.invokeLater(() -> {
            fechar.requestFocusInWindow();
            diagnosticar();
        });
    }

    /**
     * As 5 fases sem tela: cada etapa concluída vai para {@code aoConcluir}
     * e o relatório técnico para {@code relatorioSaida[0]}. Sempre devolve as
     * 5 etapas; se o relatório falhar, sai o JSON de erro.
     */
    static List<Licenca.Etapa> fases(DiagnosticoA3.FotoAgente foto,
                                     Consumer<Licenca.Etapa> aoConcluir,
                                     String[] relatorioSaida) {
        // Passes no array for the mute-chip flag, so the flag is computed but not exposed.
        return fases(foto, aoConcluir, relatorioSaida, null);
    }

    /** Fonte trocável da listagem das leitoras PC/SC. */
    static volatile Callable<LeitorATR.Listagem> fonteListagem = new Callable<LeitorATR.Listagem>() {
        @Override public LeitorATR.Listagem call() { return LeitorATR.listarComMotivo(); }
    };
    /** Fonte trocável da detecção do token. */
    static volatile Callable<DetectorToken.Deteccao> fonteDeteccao = new Callable<DetectorToken.Deteccao>() {
        @Override public DetectorToken.Deteccao call() { return DetectorToken.detectar(); }
    };

    /**
     * Como {@link #fases(DiagnosticoA3.FotoAgente, Consumer, String[])}, e ainda
     * devolve em {@code chipSemResposta[0]} se a fase 1 viu o token espetado
     * com o chip sem resposta.
     */
    static List<Licenca.Etapa> fases(DiagnosticoA3.FotoAgente foto,
                                     Consumer<Licenca.Etapa> aoConcluir,
                                     String[] relatorioSaida,
                                     boolean[] chipSemResposta) {
        // Runs on the calling thread and can take long, since phase 5 builds the report. Every
        // step passes through dar, which appends to this local list before calling aoConcluir, so
        // the callback sees the phases in order. Each branch below emits the phases it covers,
        // which makes the result always exactly five steps.
        List<Licenca.Etapa> feitas = new ArrayList<>();
        Consumer<Licenca.Etapa> dar = e -> {
            feitas.add(e);
            if (aoConcluir != null) {
                aoConcluir.accept(e);
            }
        };
        // fase 1: token/leitora conectados?
        long t0 = System.currentTimeMillis();
        LeitorATR.Listagem listagem;
        try {
            // Any exception from the source becomes an empty listing with a non-empty reason, so
            // it reaches the "context failed" branch instead of propagating.
            listagem = fonteListagem.call();
        } catch (Exception e) {
            listagem = new LeitorATR.Listagem(new ArrayList<LeitorATR.Leitora>(),
                    "PC/SC indisponível: " + LeitorATR.causaMaisFunda(e), 0);
        }
        LeitorATR.Leitora tokenLigado = null;
        // Only the first reader that has a card present counts. Any others are ignored.
        for (LeitorATR.Leitora l : listagem.leitoras) {
            if (l.cartaoPresente) {
                tokenLigado = l;
                break;
            }
        }
        // An empty motivo means the PC/SC listing worked. Any text explains why it did not.
        boolean contextoFalhou = !listagem.motivo.isEmpty();
        // The mute-chip check runs only when no card is present. It is copied out only if the
        // caller gave an array with at least one slot.
        boolean chipSemResposta0 = tokenLigado == null
                && DetectorToken.chipSemResposta(listagem.leitoras);
        if (chipSemResposta != null && chipSemResposta.length > 0) {
            chipSemResposta[0] = chipSemResposta0;
        }
        // The branch order matters. A present card means OK, then a mute chip, then a reader
        // without a card, then a failed context (skipped), then nothing found. For example, a
        // listed reader without a card fails with the "insert card" text even if motivo is
        // non-empty. Only the OK branch records elapsed time.
        if (tokenLigado != null) {
            dar.accept(new Licenca.Etapa(FASES[0], Licenca.Etapa.Estado.OK,
                    "conectado: " + tokenLigado.nome, System.currentTimeMillis() - t0));
        } else if (chipSemResposta0) {
            dar.accept(new Licenca.Etapa(FASES[0], Licenca.Etapa.Estado.FALHA,
                    CHIP_MUDO, 0));
        } else if (!listagem.leitoras.isEmpty()) {
            dar.accept(new Licenca.Etapa(FASES[0], Licenca.Etapa.Estado.FALHA,
                    "a leitora " + listagem.leitoras.get(0).nome + " está sem cartão — insira o cartão", 0));
        } else if (contextoFalhou) {
            // a via PC/SC não respondeu: a fase é pulada e a detecção segue pelo USB
            dar.accept(new Licenca.Etapa(FASES[0], Licenca.Etapa.Estado.PULADA,
                    listagem.motivo.contains("Cartão Inteligente")
                            ? "o serviço «Cartão Inteligente» do Windows não está respondendo; seguimos pelo USB"
                            : "o " + maquina() + " não respondeu pela via das leitoras; seguimos pelo USB", 0));
        } else {
            dar.accept(new Licenca.Etapa(FASES[0], Licenca.Etapa.Estado.FALHA,
                    "nenhum token encontrado — espete o token na porta USB", 0));
        }

        // fases 2-3-4: token reconhecido, driver achado, driver conversando.
        long t1 = System.currentTimeMillis();
        DetectorToken.Deteccao det;
        try {
            // A detection exception becomes null, which is handled exactly like "no hardware":
            // phase 2 fails and phases 3 and 4 are skipped.
            det = fonteDeteccao.call();
        } catch (Exception e) {
            det = null;
        }
        // The same duration is reported for phase 2, whether it passes or fails.
        long dtDeteccao = System.currentTimeMillis() - t1;
        if (det != null && det.hardwarePresente) {
            // The name comes from modelo, else familia, else a fixed text. When modelo is empty, a
            // non-null name from DriverSoPeloFabricante.nomeDoToken overrides that. For example,
            // with modelo "" and familia "X", the step shows "X" unless nomeDoToken("X") returns a
            // name.
            String nomeToken = !det.modelo.isEmpty() ? det.modelo
                    : (!det.familia.isEmpty() ? det.familia : "token reconhecido");
            // sem modelo, o nome do token vem da família, quando ela é conhecida
            String nomeDaFamilia = det.modelo.isEmpty()
                    ? DriverSoPeloFabricante.nomeDoToken(det.familia) : null;
            if (nomeDaFamilia != null) {
                nomeToken = nomeDaFamilia;
            }
            dar.accept(new Licenca.Etapa(FASES[1], Licenca.Etapa.Estado.OK,
                    nomeToken, dtDeteccao));
            // The installed-driver probe runs only when detection found no driver and either phase
            // 1 or the detector saw a mute chip. Otherwise the empty string keeps the first branch
            // below from matching.
            String driverInstalado = det.achado == null
                    && (chipSemResposta0 || det.chipSemResposta)
                    ? driverInstaladoDa(det.familia) : "";
            // Four outcomes for phases 3 and 4. Mute chip with a known installed driver: 3 OK, 4
            // skipped. Mute chip with no known driver: both skipped. No driver: 3 fails, 4
            // skipped. Driver found: 3 OK, and 4 depends on the mode.
            if (det.achado == null && !driverInstalado.isEmpty()) {
                // chip mudo, mas o driver da família está instalado
                dar.accept(new Licenca.Etapa(FASES[2], Licenca.Etapa.Estado.OK,
                        driverInstalado + " — enxerga o token quando o chip responder", 0));
                dar.accept(new Licenca.Etapa(FASES[3], Licenca.Etapa.Estado.PULADA,
                        "esperando o chip do token responder", 0));
            } else if (det.achado == null && (chipSemResposta0 || det.chipSemResposta)) {
                // chip mudo e nenhum driver conhecido: não dá para conferir ainda
                dar.accept(new Licenca.Etapa(FASES[2], Licenca.Etapa.Estado.PULADA,
                        "o driver só se confere com o chip respondendo", 0));
                dar.accept(new Licenca.Etapa(FASES[3], Licenca.Etapa.Estado.PULADA,
                        "esperando o chip do token responder", 0));
            } else if (det.achado == null) {
                // token reconhecido, mas sem driver instalado
                String instala = DriverSoPeloFabricante.orientacao(det.familia);
                dar.accept(new Licenca.Etapa(FASES[2], Licenca.Etapa.Estado.FALHA,
                        instala != null ? instala : "nenhum driver instalado para este token — instale o do fabricante", 0));
                dar.accept(new Licenca.Etapa(FASES[3], Licenca.Etapa.Estado.PULADA,
                        "sem driver para testar", 0));
            } else {
                dar.accept(new Licenca.Etapa(FASES[2], Licenca.Etapa.Estado.OK,
                        det.achado.rotuloCombo(), 0));
                // The driver was found but only works under the alternative mode that
                // ModoAlternativo names for this platform, so phase 4 fails and points to that
                // mode.
                if (det.precisaModoIntel) {
                    String modo = ModoAlternativo.rotuloDestaPlataforma();
                    dar.accept(new Licenca.Etapa(FASES[3], Licenca.Etapa.Estado.FALHA,
                            "este driver só funciona no " + modo + " — use “Abrir em " + modo + "”", 0));
                } else {
                    // A null or empty holder name falls back to the generic "driver sees the
                    // token" text.
                    String conversa = (det.titularVisto != null && !det.titularVisto.isEmpty())
                            ? "certificado de " + det.titularVisto
                            : "o driver enxerga o token";
                    dar.accept(new Licenca.Etapa(FASES[3], Licenca.Etapa.Estado.OK, conversa, 0));
                }
            }
        } else {
            // Reached when detection threw or reported no hardware. Phase 2 fails, and phases 3
            // and 4 are skipped since there is nothing to test.
            dar.accept(new Licenca.Etapa(FASES[1], Licenca.Etapa.Estado.FALHA,
                    "o LexSigner não reconheceu nenhum token conectado", dtDeteccao));
            dar.accept(new Licenca.Etapa(FASES[2], Licenca.Etapa.Estado.PULADA,
                    "sem token para procurar o driver", 0));
            dar.accept(new Licenca.Etapa(FASES[3], Licenca.Etapa.Estado.PULADA,
                    "sem token para testar", 0));
        }

        // fase 5: o relatório técnico (ou o JSON de erro, se ele falhar)
        long t4 = System.currentTimeMillis();
        String json;
        try {
            // Only RuntimeException is caught, and its class name and message go into the error
            // JSON. Phase 5 is reported OK either way, so it is never the first failure that
            // concluir finds.
            json = DiagnosticoA3.gerar(foto);
        } catch (RuntimeException e) {
            json = DiagnosticoA3.jsonDeErro(e.getClass().getSimpleName()
                    + ": " + e.getMessage());
        }
        // When non-null, the array must have at least one slot. Index 0 receives the report or the
        // error JSON.
        if (relatorioSaida != null) {
            relatorioSaida[0] = json;
        }
        dar.accept(new Licenca.Etapa(FASES[4], Licenca.Etapa.Estado.OK,
                "pronto — sem PIN, senhas nem e-mail", System.currentTimeMillis() - t4));

        return feitas;
    }

    // =========================================================================

    private void diagnosticar() {
        // Runs on the event thread only. It first cancels any watcher with interruption, then
        // resets every row to waiting, starts row 0, puts the bar at zero without animation and
        // sets the radar to searching.
        if (rodando) {
            return;
        }
        // um novo teste encerra o vigia de recolocação
        if (vigia != null && !vigia.isDone()) {
            vigia.cancel(true);
        }
        rodando = true;
        denovo.setEnabled(false);
        verRelatorio.setEnabled(false);
        relatorio = null;
        feitas.clear();
        for (TelaConexao.Linha l : linhas) {
            l.esperar();
        }
        linhas.get(0).comecar();
        faseAtual.setText("Fase 1 de " + FASES.length + " · " + FASES[0]);
        barra.ir(0, true);
        radar.setEstado(0); // procurando
        resumo.setText("Procurando…");
        resumo.setForeground(Tema.texto());
        resumoDica.setText(" ");

        // Written by fases on the worker thread and read in done after doInBackground has
        // returned.
        final String[] saida = new String[1];
        new SwingWorker<List<Licenca.Etapa>, Licenca.Etapa>() {
            @Override
            protected List<Licenca.Etapa> doInBackground() {
                boolean[] chip = new boolean[1]; // fase 1 avisa se o chip travou
                // publish sends each step from the worker. chipTravado is written here, before the
                // worker finishes, so concluir in done sees the value for this run.
                List<Licenca.Etapa> f = fases(foto, e -> publish(e), saida, chip);
                chipTravado = chip[0];
                return f;
            }

            @Override
            protected void process(List<Licenca.Etapa> etapas) {
                // Steps can arrive coalesced, several per call, so each is handled in turn.
                for (Licenca.Etapa e : etapas) {
                    // Since fases emits in phase order, n is the index of this step's phase and
                    // row.
                    int n = feitas.size();
                    feitas.add(e);
                    if (n < linhas.size()) {
                        linhas.get(n).concluir(e);
                    }
                    float p = 0;
                    // Cumulative weight up to this step. For example, n = 2 gives 0.12 + 0.18 +
                    // 0.12 = 0.42. The shimmer stays on until the last step has arrived.
                    for (int i = 0; i <= n && i < PESO.length; i++) {
                        p += PESO[i];
                    }
                    barra.ir(p, n + 1 < FASES.length);
                    if (n + 1 < linhas.size()) {
                        linhas.get(n + 1).comecar();
                        // Announces the next phase as number n + 2. When the next phase is the
                        // last one (n = 3), the label reads "Fase 5 de 5" with the two-minute
                        // note.
                        faseAtual.setText("Fase " + (n + 2) + " de " + FASES.length
                                + " · " + FASES[n + 1]
                                + (n + 1 == FASES.length - 1
                                ? " (pode levar até 2 minutos)" : ""));
                    }
                }
            }

            @Override
            protected void done() {
                // Does not call get(), so the outcome comes only from the steps processed into
                // feitas and from the saida slot.
                rodando = false;
                denovo.setEnabled(true);
                relatorio = saida[0];
                verRelatorio.setEnabled(relatorio != null);
                // Always fills the bar and turns off the shimmer, whatever the result.
                barra.ir(1, false);
                faseAtual.setText("Concluído");
                concluir();
            }
        }.execute();
    }

    /** Resumo do resultado: na primeira falha, a orientação correspondente. */
    private void concluir() {
        // Only FALHA counts, and skipped steps are passed over. Because phase 5 is always OK, the
        // index found is between 0 and 3, or -1 when nothing failed.
        int primeiraFalha = -1;
        for (int i = 0; i < feitas.size(); i++) {
            if (feitas.get(i).estado == Licenca.Etapa.Estado.FALHA) {
                primeiraFalha = i;
                break;
            }
        }
        if (primeiraFalha < 0) {
            radar.setEstado(1); // pronto
            resumo.setText("Tudo certo com o seu token.");
            resumo.setForeground(Tema.sucesso());
            resumoDica.setText(dica("Digite o PIN no LexSigner e assine. "
                    + "Se algo der errado, envie o relatório técnico."));
            return;
        }
        radar.setEstado(2); // falhou
        resumo.setForeground(Tema.erro());
        String causa = feitas.get(primeiraFalha).detalhe;
        // chip travado: orienta a recolocação e testa sozinho quando o token voltar
        if (primeiraFalha == 0 && chipTravado) {
            resumo.setText("O token travou. Retire e coloque de novo.");
            resumoDica.setText(dica("Tire o token da porta USB, espere uns 5 segundos "
                    + "e espete de novo, direto no " + maquina()
                    + " (sem hub). O LexSigner testa sozinho assim que ele voltar."));
            vigiarRecolocacao();
            return;
        }
        switch (primeiraFalha) {
            case 0:
                resumo.setText("O token não está conectado.");
                // The detail goes into an HTML label, so it is escaped, gets a capitalised first
                // letter and a trailing period.
                resumoDica.setText(dica(Dialogos.escaparHtml(primeiraMaiuscula(causa))
                        + ". Depois clique em Testar de novo."));
                break;
            case 1:
                resumo.setText("O token não foi reconhecido.");
                resumoDica.setText(dica("Tire e espete o token de novo, de preferência "
                        + "direto no " + maquina() + " (sem adaptador), e clique em Testar de novo."));
                break;
            case 2:
                resumo.setText("Falta o driver do token.");
                resumoDica.setText(dica("Instale o driver do fabricante do token "
                        + "(SafeNet, Watchdata, SafeSign, Bit4id…) e clique em Testar de novo."));
                break;
            // Reached for index 3, a failure in the "driver talking to the token" phase.
            default:
                resumo.setText("O driver não conversou com o token.");
                resumoDica.setText(dica(Dialogos.escaparHtml(primeiraMaiuscula(causa))
                        + ". Se continuar, envie o relatório técnico ao suporte."));
                break;
        }
    }

    /**
     * Rótulo do driver instalado para a família do token, segundo a sonda;
     * vazio se não houver família, driver ou se a sonda falhar.
     */
    static String driverInstaladoDa(String familia) {
        // Returns the first probe result whose family equals the given one, prefixed with "driver
        // instalado: ". A null or empty family skips the probe.
        if (familia == null || familia.isEmpty()) {
            return "";
        }
        try {
            for (SondaA3.Achado a : SondaA3.sondar()) {
                if (familia.equals(a.familia)) {
                    return "driver instalado: " + a.rotulo;
                }
            }
        } catch (RuntimeException ignorada) {
            // sonda falhou: nada a informar
        }
        return "";
    }

    private static String dica(String texto) {
        // Inserts the text as is into HTML with a fixed 400 px width so the label wraps. Callers
        // escape dynamic parts with Dialogos.escaparHtml.
        return "<html><div style='width:400px'>" + texto + "</div></html>";
    }

    private static String primeiraMaiuscula(String s) {
        // Null or empty gives "". Otherwise only the first char is upper-cased, so "a leitora…"
        // becomes "A leitora…".
        return s == null || s.isEmpty()
                ? "" : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Token travado: a cada 700 ms, por até 3 minutos, olha as leitoras,
     * avisa quando o token sai e volta, e roda o diagnóstico de novo assim
     * que o cartão aparecer.
     */
    private void vigiarRecolocacao() {
        // Does nothing while a previous watcher is still running.
        if (vigia != null && !vigia.isDone()) {
            return;
        }
        vigia = new SwingWorker<Boolean, String>() {
            @Override
            protected Boolean doInBackground() throws Exception {
                // The deadline is 180 000 ms (three minutes), which is about 257 polls at 700 ms.
                // cancel(true) interrupts the sleep, so a new diagnosis ends the loop promptly.
                long fim = System.currentTimeMillis() + 180_000;
                int retirado = 0; // 0 = token ainda não retirado, 1 = já retirado
                while (System.currentTimeMillis() < fim && !isCancelled()) {
                    Thread.sleep(700);
                    // After dispose the dialog is no longer displayable, so closing it ends the
                    // watcher within one poll.
                    if (!isDisplayable()) {
                        return false; // tela fechada
                    }
                    LeitorATR.Listagem l = LeitorATR.listarComMotivo();
                    boolean comCartao = false;
                    for (LeitorATR.Leitora x : l.leitoras) {
                        // A card in any reader ends the watch with true, and done then reruns the
                        // diagnosis.
                        comCartao |= x.cartaoPresente;
                    }
                    if (comCartao) {
                        return true;
                    }
                    // retirado moves from 0 to 1 the first time the chip is no longer mute, and
                    // announces the removal once. While it is 1, every poll that sees a mute chip
                    // again publishes the "back" message.
                    boolean mudo = DetectorToken.chipSemResposta(l.leitoras);
                    if (!mudo && retirado == 0) {
                        retirado = 1;
                        publish("Token retirado. Agora espete de novo…");
                    } else if (mudo && retirado != 0) {
                        publish("Token de volta — esperando o chip responder…");
                    }
                }
                return false;
            }

            @Override
            protected void process(java.util.List<String> chunks) {
                // Only the latest of the coalesced messages is shown. It is escaped before going
                // into HTML.
                resumoDica.setText(dica(Dialogos.escaparHtml(
                        chunks.get(chunks.size() - 1))));
            }

            @Override
            protected void done() {
                try {
                    // Reruns only when the loop returned true, the watcher was not cancelled and
                    // the dialog is still open. Exceptions from get, such as a cancellation or a
                    // listing failure, are ignored.
                    if (!isCancelled() && Boolean.TRUE.equals(get()) && isDisplayable()) {
                        diagnosticar(); // o token voltou: testa de novo
                    }
                } catch (Exception ignorada) {
                    // cancelado ou tela fechada
                }
            }
        };
        vigia.execute();
    }

    /** Barra de progresso das fases, com um brilho que corre enquanto trabalha. */
    private final class Barra extends JComponent {
        private static final long serialVersionUID = 1L;

        /**
         * Animated value that ir moves toward the target fraction and that paintComponent reads on
         * each frame.
         */
        private final Componentes.Transicao valor = new Componentes.Transicao(this, 0f, 520);
        /**
         * Read by the timer to decide whether to repaint, and by paintComponent to draw the
         * shimmer.
         */
        private boolean trabalhando;

        Barra() {
            setPreferredSize(new Dimension(10, 8));
        }

        void ir(float fracao, boolean trab) {
            trabalhando = trab;
            // Zero jumps via fixar, so a rerun does not animate backwards from the previous full
            // bar.
            if (fracao == 0) {
                valor.fixar(0); // recomeço: volta ao zero sem animar
            } else {
                valor.ir(fracao);
            }
            repaint();
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Works on a copy of the graphics, disposed at the end, so clip and rendering hints do
            // not leak to other painting.
            Graphics2D g2 = Tema.suavizar((Graphics2D) g.create());
            int w = getWidth();
            int h = getHeight();
            g2.setColor(Tema.cartaoSuave());
            g2.fill(new RoundRectangle2D.Float(0, 0, w, h, h, h));
            float v = valor.valor();
            // The filled width is at least the height, so the rounded end is always a full
            // half-circle. For example, w = 532 and v = 0.30 give 159.6, while a tiny v gives h.
            float preenchido = Math.max(h, w * v);
            if (v > 0f) {
                Shape arco = new RoundRectangle2D.Float(0, 0, preenchido, h, h, h);
                // The gradient spans the full width w, so the colour at a point depends on its
                // position, not on how far the bar is filled.
                g2.setPaint(new GradientPaint(0, 0, Tema.ouroEscuro(),
                        w, 0, Tema.ouroClaro()));
                g2.fill(arco);
                if (trabalhando) {
                    // brilho que percorre a parte preenchida a cada 1,4 s
                    float sweep = -60f + (System.currentTimeMillis() % 1400) / 1400f * (preenchido + 120f);
                    // The shimmer is clipped to the filled rounded shape, and the previous clip is
                    // restored afterwards.
                    Shape salvo = g2.getClip();
                    g2.clip(arco);
                    g2.setPaint(new GradientPaint(sweep - 50, 0,
                            new Color(255, 255, 255, 0), sweep, 0,
                            new Color(255, 255, 255, 140), true));
                    g2.fillRect(0, 0, w, h);
                    g2.setClip(salvo);
                }
            }
            g2.dispose();
        }
    }
}
