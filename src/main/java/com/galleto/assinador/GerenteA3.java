/*
 * Tracks an A3 token's lifecycle as a state machine whose fields are touched only by one
 * single-thread scheduled executor, so every public entry point posts a task there instead of
 * changing state directly. A daemon monitor thread calls pulsar every 1.5 s, which compares a
 * sorted snapshot of readers (name, card present, ATR). On a change, or on the first pulse, it
 * checks whether an open session lost its token and schedules a debounced discovery. Discovery and
 * PIN authentication run on a second single-thread executor and hand their results back to the
 * state thread, where a generation counter drops results from a discovery that a newer one
 * replaced. Each transition builds a Situacao for the listeners, and situacao() and aguardarOcioso
 * let other threads read that state or wait for it.
 */
package com.galleto.assinador;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Dono único do estado do token A3. Mudanças de hardware, descoberta de driver,
 * autenticação e invalidação de sessão passam todas pela mesma fila de estado;
 * o trabalho lento (detecção e abertura do token) roda numa fila separada.
 */
public final class GerenteA3 {

    // --- Estados --------------------------------------------------------

    /** Todo estado conhecido do token A3; semântica clara para a UI e logs. */
    public enum Estado {
        SEM_TOKEN,             // nenhum token visível
        DESCOBRINDO,           // varrendo drivers/leitoras
        TOKEN_PRESENTE,        // token visto, nada decidido
        PRECISA_DRIVER,        // hardware sem driver que o reconheça
        PRECISA_MODO_INTEL,    // token precisa trocar de modo para ser usado
        PRONTO_PARA_PIN,       // driver e token coerentes
        AUTENTICANDO,          // validação do PIN em curso
        /**
         * anunciar exposes the session only in this state and in ASSINANDO; in every other state
         * listeners get a null sessao.
         */
        AUTENTICADO,           // sessão autenticada e válida
        /**
         * pulsar only sets conferirAoTerminar here, and assinando(false) later replays the
         * presence check and the discovery.
         */
        ASSINANDO,             // assinatura em curso; mudanças físicas só são conferidas ao terminar
        REMOVIDO,              // token removido ou sessão invalidada
        /**
         * Set by desconectar and left only when the discovery it schedules finishes and picks a
         * state with no session.
         */
        DESCONECTANDO,         // fechando sessão
        ERRO_RECUPERAVEL
    }

    /** Eventos que alimentam o autômato de estados. */
    public enum Evento {
        /**
         * Events only label the history lines written by mudarEstado; the code at each call site
         * chooses the target state, not a table keyed by event.
         */
        TOKEN_INSERIDO, TOKEN_REMOVIDO, TOKEN_TROCADO, CARTAO_INSERIDO, CARTAO_REMOVIDO,
        DRIVER_MUDOU, AUTENTICOU, FALHOU_AUTENTICACAO, SESSAO_INVALIDADA, ERRO_DISPOSITIVO,
        DESCOBERTA_CONCLUIDA, DESCONEXAO_PEDIDA
    }

    // --- Modelo ---------------------------------------------------------

    /**
     * Token encontrado numa descoberta; o {@code id} é gerado a cada descoberta
     * e a impressão identifica o dispositivo físico.
     */
    public static final class DispositivoA3 {
        /**
         * Built as "disp-N" from proximoId on every discovery, so the same physical token gets a
         * new id each time and older ids stop matching in escolher.
         */
        public final String id;
        public final DetectorToken.Deteccao deteccao;

        DispositivoA3(String id, DetectorToken.Deteccao deteccao) {
            this.id = id;
            this.deteccao = deteccao;
        }

        public ImpressaoToken impressao() { return deteccao.impressao; }
        public String rotulo() {
            // Falls back to "token" when the family is empty; familia must not be null, or isEmpty
            // throws.
            return deteccao.familia.isEmpty() ? "token" : deteccao.familia;
        }
    }

    /** Foto coerente do estado, montada na thread de estado. */
    public static final class Situacao {
        public final Estado estado;
        public final List<DispositivoA3> dispositivos;
        public final DispositivoA3 escolhido;
        /**
         * Null in announcements unless the state is AUTENTICADO or ASSINANDO.
         */
        public final Credencial.SessaoToken sessao;
        public final String mensagem;                // explicação para o usuário
        /**
         * Value of the discovery generation counter when the snapshot was taken; 0 in the
         * placeholder that situacao() returns on timeout.
         */
        public final long geracao;

        Situacao(Estado estado, List<DispositivoA3> dispositivos, DispositivoA3 escolhido,
                 Credencial.SessaoToken sessao, String mensagem, long geracao) {
            this.estado = estado;
            // Callers always pass a fresh copy, so later reassignments of the manager's list never
            // show through this view.
            this.dispositivos = Collections.unmodifiableList(dispositivos);
            this.escolhido = escolhido;
            this.sessao = sessao;
            this.mensagem = mensagem;
            this.geracao = geracao;
        }
    }

    // --- Dependências e núcleo ------------------------------------------

    /** Onde ler fatos do hardware; injetável para testes. */
    public interface Fonte {
        /**
         * leitoras feeds the cheap snapshot taken on every pulse, and detectar feeds the slow
         * discovery run on trabalhoExec; exceptions from either are caught by the callers.
         */
        List<LeitorATR.Leitora> leitoras();
        List<DetectorToken.Deteccao> detectar();
    }

    /**
     * Called on the state thread. A RuntimeException is logged and skipped, but a slow listener
     * holds up all state work, and calling situacao() from here waits out its timeout.
     */
    public interface Ouvinte {
        void mudou(Situacao situacao);
    }

    private final Fonte fonte;
    /**
     * Delay between the last scheduled change and the start of detection; it also caps the polling
     * sleep in aguardarOcioso.
     */
    private final long debounceMs;
    private final ScheduledExecutorService estadoExec; // dona de todo o estado
    private final ExecutorService trabalhoExec;        // descoberta/autenticação lentas
    /**
     * Copy-on-write so ouvir can run on any thread while anunciar iterates on the state thread.
     */
    private final List<Ouvinte> ouvintes = new CopyOnWriteArrayList<>();
    /**
     * Incremented each time a discovery is scheduled; a scheduled task or detection result holding
     * an older value is dropped.
     */
    private final AtomicLong geracao = new AtomicLong();
    /** Registro de diagnóstico, limitado às últimas 40 entradas. */
    private final ArrayDeque<String> historico = new ArrayDeque<>();

    // estado mantido SÓ por estadoExec:
    private Estado estado = Estado.SEM_TOKEN;
    /**
     * Set when the hardware changed during ASSINANDO; stays true across pulses until
     * assinando(false) clears it.
     */
    private boolean conferirAoTerminar;
    private List<DispositivoA3> dispositivos = new ArrayList<>();
    private DispositivoA3 escolhido;
    private Credencial.SessaoToken sessao;
    private String mensagem = "";
    /**
     * Handle of the debounced discovery; replaced on every reschedule and read by aguardarOcioso.
     */
    private ScheduledFuture<?> descobertaPendente;

    /** Última foto das leitoras, usada para perceber mudanças físicas. */
    private List<String> fotoHardware = new ArrayList<>();
    private Thread monitor;
    /**
     * Volatile because encerrar writes it and the monitor thread reads it.
     */
    private volatile boolean encerrado;
    private int proximoId = 1;
    /**
     * Forces a discovery on the first pulse even without a change, e.g. when no reader exists and
     * the empty snapshot equals the initial empty list.
     */
    private boolean jaDescobriu;   // primeira varredura inicial

    /** Acrescenta uma linha com horário ao histórico de diagnóstico. */
    private void registrar(String texto) {
        // Locked because entries come from the state thread and from several other threads, and
        // historico() can read from any thread.
        synchronized (historico) {
            // A new SimpleDateFormat per call, since that class is not thread-safe; past 40
            // entries the oldest is removed, so the 41st insertion drops the first.
            historico.addLast(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date())
                    + "  " + texto);
            while (historico.size() > 40) historico.removeFirst();
        }
    }

    /** Últimos eventos para diagnóstico da interface/log. */
    public List<String> historico() {
        // Copies under the lock so the caller can iterate without holding it.
        synchronized (historico) { return new ArrayList<>(historico); }
    }

    /** Histórico da instância de produção, ou lista vazia se ela ainda não existe. */
    public static List<String> historicoSeExistir() {
        // Reads the volatile field once, so the null check and the call use the same instance; it
        // never creates the instance.
        GerenteA3 atual = unico;
        return atual == null ? new ArrayList<String>() : atual.historico();
    }

    /**
     * Volatile so the double-checked locking in instancia publishes a fully built manager.
     */
    private static volatile GerenteA3 unico;

    /** Instância da produção, ligada aos leitores reais. */
    public static GerenteA3 instancia() {
        // The second check inside the lock keeps two racing callers from building two managers,
        // each with its own monitor thread.
        if (unico == null) {
            synchronized (GerenteA3.class) {
                if (unico == null) {
                    // Production source: real reader listing and full driver detection, with a 400
                    // ms debounce.
                    unico = new GerenteA3(new Fonte() {
                        public List<LeitorATR.Leitora> leitoras() { return LeitorATR.listar(); }
                        public List<DetectorToken.Deteccao> detectar() {
                            return DetectorToken.detectarTodos();
                        }
                    }, 400);
                    unico.iniciarMonitor();
                }
                return unico;
            }
        }
        return unico;
    }

    /** Construtor para testes e para a instância de produção. */
    public GerenteA3(Fonte fonte, long debounceMs) {
        // Starts no monitor, so a test instance only moves when pulsar, redescobrir or the other
        // entry points are called.
        this.fonte = fonte;
        this.debounceMs = debounceMs;
        // One thread serializes every access to the state fields below, which is why they need no
        // locks.
        this.estadoExec = Executors.newSingleThreadScheduledExecutor(nomeada("a3-estado"));
        // One worker, so detection and token opening never overlap; a slow abrirToken also delays
        // the next discovery.
        this.trabalhoExec = Executors.newSingleThreadExecutor(nomeada("a3-trabalho"));
    }

    /**
     * Daemon threads, so neither executor keeps the JVM alive on exit.
     */
    private static ThreadFactory nomeada(final String nome) {
        return new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, nome);
                t.setDaemon(true);
                return t;
            }
        };
    }

    // --- Publicação -----------------------------------------------------

    public void ouvir(Ouvinte ouvinte) { ouvintes.add(ouvinte); }

    // Executado exclusivamente na thread de estado.
    private void anunciar() {
        // Takes a copy of the list so listeners never see later reassignments.
        Situacao snap = new Situacao(estado, new ArrayList<>(dispositivos), escolhido,
                (estado == Estado.AUTENTICADO || estado == Estado.ASSINANDO) ? sessao : null,
                mensagem, geracao.get());
        for (Ouvinte o : ouvintes) {
            // Only RuntimeException is caught, so one failing listener does not stop the others or
            // the state task; Errors still propagate.
            try { o.mudou(snap); } catch (RuntimeException e) { registrar("ouvinte falhou: " + e); }
        }
    }

    /** Transição única de estado; sempre notifica os ouvintes. */
    private void mudarEstado(Estado novo, Evento evento) {
        // The announcement is sent even when the state does not change, which is how callers
        // publish a new list or message, e.g. mudarEstado(estado, ...) after a discovery with an
        // open session.
        if (estado != novo) {
            registrar(evento + ": " + estado + " → " + novo);
            estado = novo;
        }
        anunciar();
    }

    // --- Monitoramento único -------------------------------------------

    /** Começa a observar o hardware — uma única thread para a vida do processo. */
    void iniciarMonitor() {
        // Returns early on a second call for the same instance; the field is not synchronized, and
        // instancia calls this while holding the class lock.
        if (monitor != null) return;
        monitor = new Thread(new Runnable() {
            public void run() {
                // Sleeps first and then pulses; the interrupt from encerrar ends the sleep and the
                // thread.
                while (!encerrado) {
                    try { Thread.sleep(INTERVALO_MONITOR_MS); }
                    catch (InterruptedException e) { return; }
                    // Checked again after waking, so a shutdown during the sleep skips one last
                    // pulse.
                    if (encerrado) return;
                    pulsar();
                }
            }
        }, "a3-monitor");
        monitor.setDaemon(true);
        monitor.start();
        // Immediate pulse, so the first discovery waits only the debounce and not a full interval.
        pulsar(); // primeira leitura imediata
    }

    /**
     * With the 400 ms debounce, a token plugged in just after a pulse waits about 1500 + 400 =
     * 1900 ms before detection starts.
     */
    static final long INTERVALO_MONITOR_MS = 1500;

    /** Verifica se o hardware mudou e, se mudou, re-descobre após o debounce. */
    public void pulsar() {
        // Runs on the state thread, so fotoHardware and jaDescobriu are only touched there.
        estadoExec.execute(new Runnable() {
            public void run() {
                List<String> foto = fotografar();
                // Element-wise comparison of the sorted "name|present|ATR" strings.
                boolean mudou = !foto.equals(fotoHardware);
                // Stored before the signing check, so later pulses compare against the new
                // snapshot and report the same change only once.
                fotoHardware = foto;
                if (estado == Estado.ASSINANDO) {
                    // durante a assinatura só anota a mudança para conferir ao terminar
                    conferirAoTerminar |= mudou;
                    return;
                }
                // An unchanged snapshot after the first discovery does nothing.
                if (!mudou && jaDescobriu) return;
                jaDescobriu = true;
                if (mudou) {
                    // Called on every physical change, before the presence check and the new
                    // discovery.
                    DetectorToken.esquecerUsb();
                    tratarMudancaFisica();
                }
                // Scheduled even without a change on the first pulse, because jaDescobriu was
                // still false.
                agendarDescoberta();
            }
        });
    }

    /** Pedido explícito do usuário: refaz a descoberta agora. */
    public void redescobrir() {
        // Unlike pulsar, it does not defer during ASSINANDO: it refreshes the snapshot so the next
        // pulse sees no change, checks presence right away and reschedules discovery.
        estadoExec.execute(new Runnable() {
            public void run() {
                fotoHardware = fotografar();
                jaDescobriu = true;
                tratarMudancaFisica();
                agendarDescoberta();
            }
        });
    }

    /**
     * Failures from the source are swallowed, leaving a partial or empty snapshot that the next
     * pulse compares again.
     */
    private List<String> fotografar() {
        List<String> foto = new ArrayList<>();
        try {
            for (LeitorATR.Leitora l : fonte.leitoras()) {
                foto.add(l.nome + "|" + l.cartaoPresente + "|" + l.atrHex);
            }
        } catch (Throwable ignorado) {
            // leitura falha → foto parcial ou vazia: a próxima leitura normal corrige
        }
        // Sorted so that a different reader enumeration order does not count as a change.
        Collections.sort(foto);
        return foto;
    }

    /**
     * Fecha a sessão aberta quando o token dela não está mais presente em
     * nenhuma leitora (ou quando não há impressão para conferir).
     */
    private void tratarMudancaFisica() {
        // No open session means there is nothing to close.
        if (sessao == null || sessao.fechada()) return;
        ImpressaoToken impressao = sessao.getImpressao();
        boolean presente = false;
        // Without a fingerprint presente stays false, so the session is closed.
        if (impressao != null) {
            try {
                for (LeitorATR.Leitora l : fonte.leitoras()) {
                    // Only readers with a card count, and each is matched through a fingerprint
                    // built from the reader name and ATR with empty extra fields; a failing reader
                    // listing counts as absent.
                    if (l.cartaoPresente && impressao.mesmoDispositivo(
                                    ImpressaoToken.deHardware(l.nome, l.atrHex, "", ""))) {
                        presente = true;
                        break;
                    }
                }
            } catch (Throwable ignorado) { presente = false; }
        }
        // Closes before clearing the field, then announces REMOVIDO.
        if (!presente) {
            sessao.close();
            sessao = null;
            mensagem = "O token foi retirado. Reconecte-o para continuar.";
            mudarEstado(Estado.REMOVIDO, Evento.TOKEN_REMOVIDO);
        }
    }

    // --- Descoberta com debounce e deduplicação -------------------------

    /** Agenda a descoberta; mudanças em sequência viram uma única leitura. */
    private void agendarDescoberta() {
        // cancel(false) does not interrupt a task already running; the generation check covers
        // that case.
        if (descobertaPendente != null) descobertaPendente.cancel(false);
        // Incremented before scheduling: if pulses schedule g=5 and then g=6 within 400 ms, g=5 is
        // cancelled, and if its detection was already running, its result is discarded on
        // delivery.
        final long g = geracao.incrementAndGet();
        descobertaPendente = estadoExec.schedule(new Runnable() {
            public void run() {
                // A cancelled task that had already been dequeued still reaches this point and
                // stops here.
                if (g != geracao.get()) return;
                // An open session keeps its state during rediscovery, so the UI does not lose
                // AUTENTICADO or ASSINANDO.
                if (estado != Estado.AUTENTICADO && estado != Estado.ASSINANDO) {
                    mudarEstado(Estado.DESCOBRINDO, Evento.DESCOBERTA_CONCLUIDA);
                }
                trabalhoExec.execute(new Runnable() {
                    public void run() {
                        List<DetectorToken.Deteccao> achadas;
                        // A detection failure is treated as finding nothing, which leads to
                        // SEM_TOKEN when no session is open.
                        try { achadas = fonte.detectar(); }
                        catch (Throwable t) { achadas = new ArrayList<DetectorToken.Deteccao>(); }
                        entregarDescoberta(g, achadas);
                    }
                });
            }
        }, debounceMs, TimeUnit.MILLISECONDS);
    }

    // Executado na thread de estado: a descoberta antiga perde para a atual.
    private void entregarDescoberta(long g, List<DetectorToken.Deteccao> achadas) {
        estadoExec.execute(new Runnable() {
            public void run() {
                // Also drops results when a later change rescheduled discovery while detection was
                // running.
                if (g != geracao.get()) {
                    registrar("descoberta da geração " + g + " DESCARTADA (atual " + geracao.get() + ")");
                    return;
                }
                List<DispositivoA3> novos = new ArrayList<>();
                for (DetectorToken.Deteccao d : achadas) {
                    // Detections without hardware present are left out of the list.
                    if (!d.hardwarePresente) continue;
                    novos.add(new DispositivoA3("disp-" + proximoId++, d));
                }
                dispositivos = novos;
                // The choice always goes back to the first device, so a choice made through
                // escolher does not survive a discovery.
                escolhido = novos.isEmpty() ? null : novos.get(0);

                // With no live session, the state follows the first device: pronta wins over
                // precisaModoIntel, and otherwise PRECISA_DRIVER.
                if (sessao == null || sessao.fechada()) {
                    if (novos.isEmpty()) {
                        mensagem = "";
                        mudarEstado(Estado.SEM_TOKEN, Evento.DESCOBERTA_CONCLUIDA);
                        return;
                    }
                    DetectorToken.Deteccao d = escolhido.deteccao;
                    if (d.pronta()) {
                        mensagem = "";
                        mudarEstado(Estado.PRONTO_PARA_PIN, Evento.TOKEN_INSERIDO);
                    } else if (d.precisaModoIntel) {
                        mensagem = "";
                        mudarEstado(Estado.PRECISA_MODO_INTEL, Evento.TOKEN_INSERIDO);
                    } else {
                        mensagem = "";
                        mudarEstado(Estado.PRECISA_DRIVER, Evento.TOKEN_INSERIDO);
                    }
                    return;
                }
                // Sessão aberta: mantém o estado e só publica a nova lista.
                mudarEstado(estado, Evento.DESCOBERTA_CONCLUIDA);
            }
        });
    }

    // --- Autenticação ---------------------------------------------------

    /** Usa o token escolhido. O PIN recebido é zerado logo após ser copiado. */
    public void autenticar(char[] pin, RespostaAutenticacao resposta) {
        // Null choice means autenticarCom uses the currently chosen device.
        autenticarCom(null, pin, resposta);
    }

    /**
     * Usa um driver escolhido manualmente; ele precisa enxergar o mesmo token
     * que está escolhido no momento.
     */
    public void autenticar(DetectorToken.Deteccao escolha, char[] pin, RespostaAutenticacao resposta) {
        // A null choice is answered right away on the caller's thread, after the PIN is zeroed.
        if (escolha == null) {
            if (pin != null) Arrays.fill(pin, '\0');
            resposta.pronto(null, new Exception("Nenhum driver escolhido."));
            return;
        }
        autenticarCom(escolha, pin, resposta);
    }

    private void autenticarCom(final DetectorToken.Deteccao escolhaManual, char[] pin,
                               final RespostaAutenticacao resposta) {
        // PIN copiado e original zerado já; a cópia é zerada ao fim da autenticação.
        final char[] copia = pin == null ? new char[0] : pin.clone();
        // The caller's array is zeroed before the task is queued, so only the private copy lives
        // on.
        if (pin != null) Arrays.fill(pin, '\0');
        estadoExec.execute(new Runnable() {
            public void run() {
                final DetectorToken.Deteccao alvo;
                final DispositivoA3 adotado;
                if (escolhaManual == null) {
                    // Requires a chosen device whose detection is pronta; the copy is zeroed on
                    // every early return.
                    if (escolhido == null || !escolhido.deteccao.pronta()) {
                        Arrays.fill(copia, '\0');
                        resposta.pronto(null, new Exception("Nenhum token pronto para conectar."));
                        return;
                    }
                    alvo = escolhido.deteccao;
                    adotado = null;
                } else {
                    if (!escolhaManual.pronta()) {
                        Arrays.fill(copia, '\0');
                        resposta.pronto(null, new Exception("O driver escolhido não enxergou o token."));
                        return;
                    }
                    // O driver testado precisa ter visto o mesmo token que está escolhido agora.
                    if (escolhido != null && !mesmoToken(escolhaManual, escolhido.deteccao)) {
                        Arrays.fill(copia, '\0');
                        resposta.pronto(null, new Exception(
                                "O token mudou enquanto o driver era testado. Teste o driver "
                                        + "de novo com o token que está conectado."));
                        return;
                    }
                    alvo = escolhaManual;
                    // Keeps the current id, so listeners still match the device; a new id is used
                    // only when nothing is chosen.
                    adotado = new DispositivoA3(
                            escolhido != null ? escolhido.id : "disp-" + proximoId++, escolhaManual);
                }
                mudarEstado(Estado.AUTENTICANDO, Evento.CARTAO_INSERIDO);
                // The token is opened on the worker so the state thread keeps handling pulses
                // meanwhile.
                trabalhoExec.execute(new Runnable() {
                    public void run() {
                        Credencial.SessaoToken nova = null;
                        Exception erro = null;
                        try {
                            nova = Credencial.abrirToken(alvo, copia);
                            // Grava o driver que funcionou; só fica marcado como escolha
                            // do usuário se foi escolha manual ou se já era a escolha
                            // lembrada para a mesma biblioteca.
                            com.galleto.assinador.MemoriaToken memoria = new com.galleto.assinador.MemoriaToken();
                            com.galleto.assinador.MemoriaToken.Entrada anterior = memoria.lembrar(alvo.chaveMemoria);
                            // Marked as the user's choice when the driver was picked by hand, or
                            // when the remembered entry already was the user's choice for the same
                            // library path; an automatic hit on a different library is stored as
                            // not chosen by the user.
                            boolean confiavel = escolhaManual != null
                                    || (anterior != null && anterior.escolhaDoUsuario
                                        && anterior.biblioteca.equals(alvo.achado.arquivo.getAbsolutePath()));
                            memoria.gravar(alvo.chaveMemoria, alvo.familia,
                                    alvo.achado.arquivo, alvo.slot, alvo.achado.origem.name(), confiavel);
                        } catch (Exception e) {
                            if (nova == null) erro = e;
                            else registrar("driver não lembrado: " + e);
                        } finally {
                            // The finally block zeroes the copy on success and on failure.
                            Arrays.fill(copia, '\0');
                        }
                        // The result goes back through the state thread, where the state changes.
                        entregarAutenticacao(nova, erro, resposta, adotado);
                    }
                });
            }
        });
    }

    /**
     * Called once per request, with exactly one of session or error not null; only a null manual
     * choice answers on the caller's thread.
     */
    public interface RespostaAutenticacao {
        void pronto(Credencial.SessaoToken sessao, Exception erro);
    }

    /** Mesma chave de memória e, quando ambas existem, mesma impressão do dispositivo. */
    static boolean mesmoToken(DetectorToken.Deteccao teste, DetectorToken.Deteccao atual) {
        // Different memory keys never match.
        if (!teste.chaveMemoria.equals(atual.chaveMemoria)) return false;
        // When both fingerprints exist they must name the same device; if either is missing, the
        // key match is enough.
        if (teste.impressao != null && atual.impressao != null) return teste.impressao.mesmoDispositivo(atual.impressao);
        return true;
    }

    // Estado coerente com a composição atual da lista (para nunca cair em estado
    // inventado quando a sessão já fechou).
    private Estado estadoSemSessao() {
        // Uses the same branches as entregarDescoberta, so a failed authentication lands where a
        // discovery would have.
        if (escolhido == null || dispositivos.isEmpty()) return Estado.SEM_TOKEN;
        DetectorToken.Deteccao d = escolhido.deteccao;
        if (d.pronta()) return Estado.PRONTO_PARA_PIN;
        return d.precisaModoIntel ? Estado.PRECISA_MODO_INTEL : Estado.PRECISA_DRIVER;
    }

    // Executado na thread de estado: publica o resultado da autenticação.
    private void entregarAutenticacao(Credencial.SessaoToken nova, Exception erro,
                                      RespostaAutenticacao resposta) {
        entregarAutenticacao(nova, erro, resposta, null);
    }

    private void entregarAutenticacao(final Credencial.SessaoToken nova, final Exception erro,
                                      final RespostaAutenticacao resposta,
                                      final DispositivoA3 adotado) {
        estadoExec.execute(new Runnable() {
            public void run() {
                // A null session without an exception gets a generic message and exception, so the
                // caller always receives an error.
                if (erro != null || nova == null) {
                    mensagem = erro == null ? "não foi possível abrir o token" : PKCS11.explicar(erro);
                    mudarEstado(estadoSemSessao(), Evento.FALHOU_AUTENTICACAO);
                    resposta.pronto(null, erro == null ? new Exception("não foi possível abrir o token") : erro);
                    return;
                }
                // Sucesso: só então o dispositivo confirmado entra como o escolhido.
                if (adotado != null) escolhido = adotado;
                // Closes any previous session before replacing it, so at most one stays open.
                if (sessao != null) sessao.close();
                sessao = nova;
                mensagem = "";
                mudarEstado(Estado.AUTENTICADO, Evento.AUTENTICOU);
                resposta.pronto(nova, null);
            }
        });
    }

    /**
     * Announces DESCONECTANDO, closes the session and reschedules discovery, which then moves
     * through DESCOBRINDO to a state with no session.
     */
    public void desconectar() {
        estadoExec.execute(new Runnable() {
            public void run() {
                mudarEstado(Estado.DESCONECTANDO, Evento.DESCONEXAO_PEDIDA);
                if (sessao != null) { sessao.close(); sessao = null; }
                mensagem = "";
                agendarDescoberta();
            }
        });
    }

    /** Sessão inválida ou operação interrompida pelo provedor/cartão. */
    public void sessaoInvalidada(final String motivo) {
        estadoExec.execute(new Runnable() {
            public void run() {
                if (sessao != null) { sessao.close(); sessao = null; }
                // A null or empty reason falls back to the default removal message.
                mensagem = motivo == null || motivo.isEmpty()
                        ? "O token foi retirado. Reconecte-o para continuar." : motivo;
                mudarEstado(Estado.REMOVIDO, Evento.SESSAO_INVALIDADA);
                agendarDescoberta();
            }
        });
    }

    /**
     * Marca início e fim de uma assinatura. Mudanças físicas vistas durante a
     * assinatura só são conferidas quando ela termina.
     */
    public void assinando(final boolean emAndamento) {
        // Only the AUTENTICADO to ASSINANDO step and its reverse are accepted; e.g.
        // assinando(true) in PRONTO_PARA_PIN does nothing.
        estadoExec.execute(new Runnable() {
            public void run() {
                if (emAndamento && estado == Estado.AUTENTICADO) {
                    mudarEstado(Estado.ASSINANDO, Evento.CARTAO_INSERIDO);
                } else if (!emAndamento && estado == Estado.ASSINANDO) {
                    mudarEstado(Estado.AUTENTICADO, Evento.DESCOBERTA_CONCLUIDA);
                    // Replays what pulsar deferred, refreshing the snapshot first so the next
                    // pulse does not report the same change again.
                    if (conferirAoTerminar) {
                        conferirAoTerminar = false;
                        DetectorToken.esquecerUsb();
                        fotoHardware = fotografar();
                        tratarMudancaFisica();       // o token saiu durante a assinatura?
                        agendarDescoberta();
                    }
                }
            }
        });
    }

    /** Foto atual, sempre copiada pela thread de estado. */
    public Situacao situacao() {
        // Blocks the caller for up to 5 s. Called from the state thread, including from a
        // listener, the queued task cannot run until the caller returns, so it times out and
        // returns the placeholder.
        final Situacao[] resposta = new Situacao[1];
        final java.util.concurrent.CountDownLatch pronto = new java.util.concurrent.CountDownLatch(1);
        estadoExec.execute(new Runnable() {
            public void run() {
                // Unlike anunciar, this snapshot includes the session in every state.
                resposta[0] = new Situacao(estado, new ArrayList<>(dispositivos), escolhido,
                        sessao, mensagem, geracao.get());
                pronto.countDown();
            }
        });
        try {
            if (!pronto.await(5, TimeUnit.SECONDS)) {
                // On timeout the caller gets an empty SEM_TOKEN snapshot with generation 0.
                return new Situacao(Estado.SEM_TOKEN, new ArrayList<DispositivoA3>(), null, null, "", 0);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return resposta[0];
    }

    /** Escolhe entre tokens conectados, na thread de estado. */
    public void escolher(final String idDispositivo) {
        estadoExec.execute(new Runnable() {
            public void run() {
                // An unknown id is ignored with no announcement; ids from an older discovery never
                // match.
                for (DispositivoA3 d : dispositivos) {
                    if (d.id.equals(idDispositivo)) {
                        escolhido = d;
                        anunciar();
                        return;
                    }
                }
            }
        });
    }

    /** Adota, sem reautenticar, uma sessão já aberta por quem testou o driver. */
    public void adotarSessaoParaTeste(final Credencial.SessaoToken nova) {
        // Keeps the current choice and message and only swaps the session and the state.
        estadoExec.execute(new Runnable() {
            public void run() {
                if (sessao != null) sessao.close();
                sessao = nova;
                mudarEstado(Estado.AUTENTICADO, Evento.AUTENTICOU);
            }
        });
    }

    /**
     * Espera as filas de estado e de trabalho esvaziarem e não haver descoberta
     * agendada, até o limite dado.
     */
    public boolean aguardarOcioso(long limiteMs) {
        // Idle means both queues are drained and no discovery is scheduled; polling continues
        // until the deadline.
        long fim = System.currentTimeMillis() + limiteMs;
        try {
            while (System.currentTimeMillis() < fim) {
                final java.util.concurrent.CountDownLatch contador = new java.util.concurrent.CountDownLatch(2);
                // Markers queued behind pending work; once both run, everything queued before them
                // has finished.
                estadoExec.execute(new Runnable() { public void run() { contador.countDown(); } });
                trabalhoExec.execute(new Runnable() { public void run() { contador.countDown(); } });
                // Each wait may use the full limit, so the call can take longer than limiteMs in
                // total.
                if (!contador.await(limiteMs, TimeUnit.MILLISECONDS)) return false;
                final boolean[] pendente = new boolean[1];
                final java.util.concurrent.CountDownLatch lido = new java.util.concurrent.CountDownLatch(1);
                estadoExec.execute(new Runnable() {
                    public void run() {
                        // Read on the state thread because descobertaPendente is only kept there.
                        pendente[0] = descobertaPendente != null && !descobertaPendente.isDone();
                        lido.countDown();
                    }
                });
                lido.await(limiteMs, TimeUnit.MILLISECONDS);
                if (!pendente[0]) return true;
                // Polls at min(50, debounce); with 400 ms that is every 50 ms.
                Thread.sleep(Math.min(50, debounceMs));
            }
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Encerra dono do estado, trabalhos e monitor. */
    public void encerrar() {
        // The flag is set before the interrupt so the monitor loop stops on either path.
        encerrado = true;
        if (monitor != null) monitor.interrupt();
        // Queued before shutdown, and shutdown still runs queued tasks, so the open session is
        // closed.
        estadoExec.execute(new Runnable() {
            public void run() {
                if (sessao != null) { sessao.close(); sessao = null; }
            }
        });
        estadoExec.shutdown();
        trabalhoExec.shutdown();
        try {
            // Waits up to 3 s per executor and returns either way.
            estadoExec.awaitTermination(3, TimeUnit.SECONDS);
            trabalhoExec.awaitTermination(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
