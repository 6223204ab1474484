/*
 * Runs the startup sequence on the Swing event thread. Mac and text-smoothing properties are set
 * first. Then the system look and feel and the themed UIManager defaults are installed. On Windows
 * only, the per-user single-instance lock is claimed before anything is shown. A single queue
 * created in main collects "Abrir com" requests that arrive during startup. The splash, or no
 * splash on a relaunch, loads the license and then calls abrirJanela, which requires an account
 * session, shows the main window and drains that queue. The static lock, its failure reason and
 * the listener flag are shared with the diagnostic text and with iniciarEscuta, which starts at
 * most once per session.
 */
package com.galleto.assinador;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * <b>Ponto de entrada do LexSigner.</b> Configura o visual, cuida da instância única no Windows,
 * toca a abertura e mostra a janela principal.
 */
public final class Main {

    /** Trava da instância única, mantida durante toda a sessão. */
    private static volatile InstanciaUnica.Trava trava;
    /** Motivo pelo qual não há trava nesta execução (null quando há). Diagnóstico. */
    private static volatile String motivoSemTrava;
    /** Se a escuta dos lançamentos novos já foi levantada nesta sessão. */
    private static boolean escutaIniciada;

    /** Texto curto do estado da trava para o Diagnóstico. */
    static String estadoDaTrava() {
        // Reads the volatile field once into a local so the null test and the call see the same
        // object; a held lock reports "obtida", and one still waiting on a previous instance
        // reports the waiting text.
        InstanciaUnica.Trava t = trava;
        if (t != null) {
            return t.obtida() ? "obtida" : "aguardando a anterior";
        }
        // Without a lock, returns the recorded IOException message with its prefix, or an empty
        // string when neither was set, as on non-Windows runs where prepararInstancia never runs.
        String m = motivoSemTrava;
        return m != null ? "indisponível: " + m : "";
    }

    private Main() {
    }

    public static void main(String[] args) {
        // Runs on the main thread before invokeLater, so these system properties are set before
        // Swing starts building anything on the event thread.
        configurarMac();
        boolean windows = Plataforma.atual().ehWindows();
        // Read once here and captured by the lambdas; the same flag decides whether the splash is
        // skipped, how the lock wait behaves and where the listener starts.
        boolean relancada = InstanciaUnica.relancada();
        // Created before the event-thread work so that prepararInstancia and abrirJanela share the
        // same queue.
        InstanciaUnica.Fila dosAbrirCom = new InstanciaUnica.Fila();
        SwingUtilities.invokeLater(() -> {
            boolean janelaAberta = false;
            try {
                try {
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                } catch (Exception e) {
                    // segue com o plaf padrão
                }
                ajustarComponentesPadrao();
                // Only Windows takes the lock; a refusal ends the process with code 64 before any
                // license or window is created.
                if (windows && !prepararInstancia(relancada, dosAbrirCom)) {
                    System.exit(64);
                    return;
                }
                // A one-element array lets the loading lambda hand its result to the showing
                // lambda, because lambdas can only capture effectively final locals.
                Licenca[] licencaDaSessao = new Licenca[1];
                java.lang.Runnable carregarLicenca = () -> {
                    try {
                        licencaDaSessao[0] = new Licenca();
                    } catch (RuntimeException e) {
                        licencaDaSessao[0] = null;
                    }
                };
                java.lang.Runnable mostrarJanela = () -> {
                    try {
                        abrirJanela(licencaDaSessao[0] != null ? licencaDaSessao[0] : new Licenca(),
                                windows, relancada, dosAbrirCom, args);
                    } catch (RuntimeException | Error falha) {
                        // Always passes janelaNasceu as false, so on Windows this yields 1 and the
                        // failure is printed before exiting; elsewhere it yields -1 and the error
                        // is rethrown onto the event thread.
                        if (codigoSeFalharAntesDaJanela(windows, false) < 0) {
                            throw falha;
                        }
                        falha.printStackTrace();
                        System.exit(1);
                    }
                };
                // pulaAbertura returns the relaunch flag unchanged, so only a relaunch runs both
                // steps directly; otherwise the splash drives them, using tocarComRecuo on
                // Windows.
                if (pulaAbertura(windows, relancada)) {
                    // Sem barra de abertura: carrega a licença e mostra a janela em seguida.
                    carregarLicenca.run();
                    mostrarJanela.run();
                } else if (windows) {
                    Abertura.tocarComRecuo(carregarLicenca, mostrarJanela);
                } else {
                    Abertura.tocar(carregarLicenca, mostrarJanela);
                }
                janelaAberta = true;
            } catch (RuntimeException | Error falha) {
                // A failure from the look-and-feel defaults, the lock step or the chosen startup
                // path lands here; with janelaAberta still false, Windows exits with code 1 and
                // other platforms rethrow.
                if (codigoSeFalharAntesDaJanela(windows, janelaAberta) < 0) {
                    throw falha;
                }
                falha.printStackTrace();
                System.exit(1);
            }
        });
    }

    /**
     * Exige a conta, mostra a janela, confere a atualização no Windows e entrega os arquivos de
     * abertura e os "Abrir com" que estavam na fila.
     */
    private static void abrirJanela(Licenca licenca, boolean windows, boolean relancada,
            InstanciaUnica.Fila dosAbrirCom, String[] args) {
        // Sem sessão de conta, nenhuma janela é aberta.
        if (!TelaLogin.exigirConta(licenca)) {
            // Reached when exigirConta returns false; the instance is marked as ending before
            // exit(0), so no window is ever created.
            InstanciaUnica.marcarEncerrando();
            System.exit(0);
            return;
        }
        JanelaPrincipal janela = new JanelaPrincipal(licenca);
        janela.setVisible(true);
        // Store installs skip the self-update confirmation and the report of its result; both run
        // only after the window is visible.
        if (windows && !CanalDeDistribuicao.ehLoja()) {
            // Fora da loja, o próprio app confirma e relata a atualização.
            AtualizadorWindows.confirmarAbertura(Tema.VERSAO);
            janela.mostrarResultadoDaAtualizacao();
        }
        // On a relaunch, prepararInstancia left the listener to the lock wait; calling
        // iniciarEscuta again is harmless because its flag lets only the first call start it.
        if (windows && relancada) {
            // Num relançamento, a escuta do "Abrir com" só nasce com a janela já visível.
            iniciarEscuta(dosAbrirCom);
        }
        // Readiness is signalled only after the window is visible and, on a relaunch, the listener
        // is up.
        Relancamento.avisarPronto();
        janela.conferirVersaoEmSegundoPlano();
        // Command-line files are opened before the queued requests are delivered, so startup
        // arguments are handled first.
        if (args != null && args.length > 0) {
            janela.abrirArquivos(args);
        }
        // Os "Abrir com" que chegaram durante a abertura são entregues agora, em ordem.
        dosAbrirCom.entregarA(janela::receberDoAbrirCom);
    }

    /** Regra testável do pulo da barra de abertura: só acontece num relançamento. */
    static boolean pulaAbertura(boolean windows, boolean ehRelancamento) {
        // The windows argument is not consulted: (true, false) and (false, false) both show the
        // splash, and any call with true skips it.
        return ehRelancamento;
    }

    /**
     * Código de saída quando a abertura falha: 1 no Windows antes de a janela nascer; negativo
     * quando a falha deve ser relançada.
     */
    static int codigoSeFalharAntesDaJanela(boolean windows, boolean janelaNasceu) {
        // Trace: (true, false) gives 1; (true, true) gives -1; (false, anything) gives -1, so on
        // non-Windows every startup failure is rethrown.
        return windows && !janelaNasceu ? 1 : -1;
    }

    /**
     * Trava a instância única na pasta de dados e levanta a escuta do "Abrir com". Se outra
     * instância segue aberta, avisa o usuário e pede o encerramento.
     *
     * @param dosAbrirCom a fila de entrega dos "Abrir com" que chegarem durante a abertura.
     * @return {@code true} quando pode seguir abrindo a janela, {@code false} para encerrar já.
     */
    private static boolean prepararInstancia(boolean relancada, InstanciaUnica.Fila dosAbrirCom) {
        java.io.File pastaDeDados = Plataforma.atual().pastaDadosLocais();
        try {
            // The lock file "instancia.lock" sits in the local data folder; the returned Trava
            // goes into the static field that estadoDaTrava reads.
            trava = InstanciaUnica.travar(new java.io.File(pastaDeDados, "instancia.lock"));
            // Num relançamento, a escuta é levantada pela própria espera da trava.
            java.lang.Runnable iniciarEscuta = relancada
                    ? () -> iniciarEscuta(dosAbrirCom) : null;
            if (!InstanciaUnica.podeSeguir(trava, relancada,
                    3000L, iniciarEscuta)) {
                // Outra instância segue aberta: avisa e encerra, sem nova janela.
                InstanciaUnica.recusarLancador("ja-aberto");
                Dialogos.alertar(null, "O LexSigner já está aberto",
                        "O LexSigner já está aberto nesta conta, em outra sessão ou a partir de outra"
                                + " pasta. Os arquivos não foram abertos aqui.\n\nUse a janela do"
                                + " LexSigner que já está aberta.");
                return false;
            }
        } catch (java.io.IOException e) {
            // Sem trava por usuário: segue sem a instância única.
            motivoSemTrava = String.valueOf(e.getMessage());
            System.err.println("[instância] trava por usuário indisponível: " + e.getMessage());
        }
        // Reached both with a lock and after a lock failure; an ordinary launch starts the
        // listener before the window exists and only then notifies the launcher with the queue.
        if (!relancada) {
            // Lançamento comum: a escuta fica de pé antes de a janela existir.
            iniciarEscuta(dosAbrirCom);
            InstanciaUnica.avisarLancador(dosAbrirCom);
        }
        return true;
    }

    private static synchronized void iniciarEscuta(InstanciaUnica.Fila dosAbrirCom) {
        // The method is synchronized and uses this flag, so a second call does nothing; the flag
        // is set before the attempt, so a start that fails with IOException is not retried.
        if (escutaIniciada) {
            return;
        }
        escutaIniciada = true;
        try {
            InstanciaUnica.iniciar(
                    new java.io.File(Plataforma.atual().pastaDadosLocais(), "instancias"),
                    dosAbrirCom);
        } catch (java.io.IOException e) {
            System.err.println("[instância] escuta do \"Abrir com\" indisponível: " + e.getMessage());
        }
    }

    private static void configurarMac() {
        System.setProperty("apple.laf.useScreenMenuBar", "true");
        System.setProperty("apple.awt.application.name", "LexSigner");
        System.setProperty("com.apple.mrj.application.apple.menu.about.name", "LexSigner");
        System.setProperty("apple.awt.application.appearance", "system");
        // For each smoothing property supplied for this platform, "swing.aatext" is set to "true"
        // and every other property to "on".
        for (String prop : PreferenciaDeTema.propriedadesDeSuavizacao(Plataforma.atual().ehWindows())) {
            System.setProperty(prop, "swing.aatext".equals(prop) ? "true" : "on");
        }
    }

    /** Ajusta cores e textos padrão dos componentes Swing para combinar com o tema. */
    public static void ajustarComponentesPadrao() {
        // Called after the system look and feel is installed; values put into UIManager take
        // precedence over the look and feel's own defaults for components created afterwards.
        UIManager.put("TabbedPane.background", Tema.fundo());
        UIManager.put("TabbedPane.foreground", Tema.texto());
        UIManager.put("TabbedPane.selected", Tema.cartao());
        UIManager.put("TabbedPane.contentAreaColor", Tema.fundo());
        UIManager.put("TabbedPane.light", Tema.borda());
        UIManager.put("TabbedPane.darkShadow", Tema.borda());
        UIManager.put("TabbedPane.focus", Tema.ouro());

        UIManager.put("Viewport.background", Tema.fundo());
        UIManager.put("ScrollPane.background", Tema.fundo());
        UIManager.put("OptionPane.background", Tema.cartao());
        UIManager.put("OptionPane.messageForeground", Tema.texto());
        UIManager.put("Panel.background", Tema.cartao());

        // Dicas (tooltips) alinhadas ao tema.
        UIManager.put("ToolTip.background", Tema.cartaoSuave());
        UIManager.put("ToolTip.foreground", Tema.texto());
        UIManager.put("ToolTip.font", Tema.pequena());
        UIManager.put("ToolTip.border", javax.swing.BorderFactory.createCompoundBorder(
                javax.swing.BorderFactory.createLineBorder(Tema.bordaForte()),
                javax.swing.BorderFactory.createEmptyBorder(6, 9, 6, 9)));
        // Forces the basic tooltip UI delegate whatever look and feel is installed.
        UIManager.put("ToolTipUI", "javax.swing.plaf.basic.BasicToolTipUI");
        // These delays apply process-wide through the shared manager: tooltips appear after 450 ms
        // and close after 12 seconds.
        javax.swing.ToolTipManager.sharedInstance().setInitialDelay(450);
        javax.swing.ToolTipManager.sharedInstance().setDismissDelay(12000);
        UIManager.put("FileChooser.openDialogTitleText", "Abrir");
        // Diálogo de arquivo em português.
        UIManager.put("FileChooser.lookInLabelText", "Procurar em:");
        UIManager.put("FileChooser.fileNameLabelText", "Arquivo:");
        UIManager.put("FileChooser.filesOfTypeLabelText", "Tipo:");
        UIManager.put("FileChooser.openButtonText", "Abrir");
        UIManager.put("FileChooser.cancelButtonText", "Cancelar");
        UIManager.put("FileChooser.acceptAllFileFilterText", "Todos os arquivos");
        // Botões das caixas de diálogo em português.
        UIManager.put("OptionPane.okButtonText", "OK");
        UIManager.put("OptionPane.cancelButtonText", "Cancelar");
        UIManager.put("OptionPane.yesButtonText", "Sim");
        UIManager.put("OptionPane.noButtonText", "Não");
        // Runs last, after every default above has been put.
        VisualWindows.instalar();
    }
}
