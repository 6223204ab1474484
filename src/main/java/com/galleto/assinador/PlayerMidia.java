/*
 * Implements a Swing component that plays one or more sources of the same content and paints all
 * of its own controls. For audio it shows an animated spectrum and waveform; for video it shows a
 * frame, a thumbnail strip and a reduced waveform. Each source gets a Midia, created on first use,
 * which loads metadata, waveform and thumbnails on daemon threads and plays sound through
 * TocadorAudio. Without sound, its clock runs on system time instead. Transport calls and mouse
 * events change the current Midia on the event thread and call animar, whose timer runs passo
 * until nothing moves. Every paint first measures the layout rectangles in calcular, and the mouse
 * handler hit-tests against those same rectangles.
 */
package com.galleto.assinador;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Transparency;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.ToIntFunction;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Tocador de áudio e vídeo num único componente: espectro e onda para áudio,
 * quadro, tira de miniaturas e onda reduzida para vídeo, com a troca entre
 * várias fontes do mesmo conteúdo.
 */
public final class PlayerMidia extends JComponent {
  private static final long serialVersionUID = 1L;

  /** Extensões tratadas como áudio. */
  private static final Set<String> AUDIO = new HashSet<>(Arrays.asList("mp3", "m4a",
      "wav", "opus", "ogg", "oga", "aac", "flac", "aiff", "aif", "caf", "wma",
      "amr", "3ga"));
  /** Extensões tratadas como vídeo. */
  private static final Set<String> VIDEO = new HashSet<>(Arrays.asList("mp4", "mov",
      "m4v", "webm", "avi", "wmv", "mkv", "3gp"));

  /** {@code true} quando o arquivo é áudio ou vídeo que o tocador sabe abrir. */
  public static boolean ehMidia(String nome) {
    // The two sets share no extension, so any name accepted by ehVideo is also accepted here.
    String ext = TipoArquivo.extensaoDe(nome);
    return AUDIO.contains(ext) || VIDEO.contains(ext);
  }

  /** {@code true} quando o arquivo é vídeo. */
  public static boolean ehVideo(String nome) {
    return VIDEO.contains(TipoArquivo.extensaoDe(nome));
  }

  /** Uma fonte a tocar: rótulo, legenda, arquivo e o nome mostrado. */
  public static final class Fonte {
    public final String rotulo;
    public final String legenda;
    public final File arquivo;
    public final String nome;

    /**
     * With a null display name the file's own name is used, so arquivo must be non-null in that
     * case.
     */
    public Fonte(String rotulo, String legenda, File arquivo,
        String nomeExibido) {
      this.rotulo = rotulo;
      this.legenda = legenda;
      this.arquivo = arquivo;
      this.nome = nomeExibido != null ? nomeExibido : arquivo.getName();
    }
  }

  // --- paleta ---------------------------------------------------------------
  private static final Color OURO = new Color(0xD4AF52);
  private static final Color OURO_CLARO = new Color(0xF0DA9A);
  private static final Color OURO_ESCURO = new Color(0x9C7A26);
  private static final Color FUNDO_ALTO = new Color(0x161A23);
  private static final Color FUNDO_BAIXO = new Color(0x090B10);
  private static final Color TEXTO = new Color(0xF2F4F8);
  private static final Color SUAVE = new Color(0xA3ABBA);
  private static final Color FRACO = new Color(0x6B7486);
  /** Barras da onda que a agulha ainda não alcançou. */
  private static final Color AINDA = new Color(255, 255, 255, 52);

  private final List<Fonte> fontes;
  /** Um tocador por fonte, aberto sob demanda. */
  private final Midia[] midias;
  /**
   * Index into fontes and midias of the source being shown; the constructor clamp and the bounds
   * check in trocarFonte keep it in range.
   */
  private int atual;
  /**
   * Always midia(atual). Transport, painting and hit-testing all read this field, so it must be
   * reassigned together with atual.
   */
  private Midia m;
  /** O tocador de antes da última troca, para a transição da onda. */
  private Midia anterior;
  /**
   * System.nanoTime of the last switch. It drives the 280 ms slide of the segment marker, the 420
   * ms waveform morph and the 500 ms window that keeps the timer running.
   */
  private long trocaEm;
  /**
   * Segment the switch marker slides from. It starts equal to atual, so no slide is drawn before
   * the first switch.
   */
  private int segDe;

  /**
   * Ticks at Desempenho.intervaloQuadro() while anything animates. passo stops it when nothing
   * moves and animar restarts it.
   */
  private final Timer relogio = new Timer(Desempenho.intervaloQuadro(), e -> passo());
  /**
   * Shown spectrum bars, smoothed in passo. All three arrays must keep the same length, because
   * passo indexes them in parallel.
   */
  private final float[] espectro = new float[48];
  /**
   * Peak marks per bar, which fall slowly and never drop below the bar itself.
   */
  private final float[] picosEspectro = new float[48];
  /**
   * Buffer handed to som.espectroAgora and read back bar by bar as the target for espectro.
   */
  private final float[] lido = new float[48];
  /** Nível geral do som, suavizado. */
  private float nivel;

  /**
   * True from a press on a time bar until release. While true, the shown position comes from
   * posicaoArrasto and playback stays paused.
   */
  private boolean arrastando;
  /** Se o modo leve já valia no quadro anterior. */
  private boolean leveNoQuadro;
  /**
   * Milliseconds of the last throttled repaint of a paused video's waiting area in light mode.
   */
  private long esperaPintadaEm;
  /** Se tocava antes do arrasto, volta a tocar ao soltar. */
  private boolean tocavaAntesDeArrastar;
  /**
   * Dragged time in seconds, or -1 when no drag is under way.
   */
  private double posicaoArrasto = -1;
  private int ponteiroX = -1, ponteiroY = -1;
  /** A área sob o ponteiro ("play", "onda", "tira"...). */
  private String alvoPonteiro = "";

  // --- áreas do layout, medidas em calcular() ----------------------------------
  private Rectangle rSeg = new Rectangle();
  private Rectangle rEspectro = new Rectangle();
  private Rectangle rOnda = new Rectangle();
  private Rectangle rVideo = new Rectangle();
  private Rectangle rTira = new Rectangle();
  private Rectangle rOndaMini = new Rectangle();
  private Rectangle rPlay = new Rectangle();
  private Rectangle rVoltar = new Rectangle();
  private Rectangle rAvancar = new Rectangle();

  /**
   * At least one source is required: an empty list clamps atual to 0 and midia(0) then indexes an
   * empty array.
   */
  public PlayerMidia(List<Fonte> fontes, int comeco) {
    // buscaAdiada is built by its field initializer before this body runs. Without repeats, it
    // applies each pending seek exactly once.
    buscaAdiada.setRepeats(false);
    this.fontes = new ArrayList<>(fontes);
    this.midias = new Midia[fontes.size()];
    this.atual = Math.max(0, Math.min(fontes.size() - 1, comeco));
    this.segDe = atual;
    // Creating the starting Midia begins its background loading at once. Its ehVideo comes from
    // the display name, so the preferred size is known right away.
    this.m = midia(atual);
    setOpaque(true);
    setFocusable(false);
    // Video gets 940×660 and audio 760×520 as the preferred size.
    setPreferredSize(new Dimension(m.ehVideo ? 940 : 760, m.ehVideo ? 660 : 520));
    Rato escuta = new Rato();
    addMouseListener(escuta);
    addMouseMotionListener(escuta);
    // With coalescing, queued ticks are merged when the event thread falls behind, so a slow paint
    // does not produce a burst of passo calls.
    relogio.setCoalesce(true);
  }

  /** O tocador de uma fonte, criado e carregado na primeira vez. */
  private Midia midia(int i) {
    // The first request creates the Midia and starts its loading. Later calls reuse it, so a
    // source loads only once, even across switches.
    if (midias[i] == null) {
      midias[i] = new Midia(fontes.get(i));
      midias[i].carregar();
    }
    return midias[i];
  }

  // =========================================================================
  // TRANSPORTE
  // =========================================================================

  /** Toca ou pausa, aplicando antes uma busca ainda pendente. */
  public void alternarTocar() {
    // The pending skip target is taken and cleared before toggling, so the delayed timer cannot
    // apply it a second time.
    double alvo = alvoAdiado;
    buscaAdiada.stop();
    alvoAdiado = -1;
    if (m.tocando) {
      // When pausing, the seek comes after the pause. buscar then takes its paused branch and only
      // decodes a still frame at the target.
      m.pausar();
      if (alvo >= 0) {
        m.buscar(alvo);
      }
    } else {
      // When starting, the seek comes first. buscar closes the pipelines and sets parado, so tocar
      // reopens exactly at the target.
      if (alvo >= 0) {
        m.buscar(alvo);
      }
      m.tocar();
    }
    animar();
  }

  /** Posição pedida por pular(), ainda não aplicada; negativa quando não há. */
  private double alvoAdiado = -1;
  /** Aplica a busca pendente depois de uma pausa curta, juntando pulos seguidos. */
  private final Timer buscaAdiada = new Timer(150, e -> {
    // Swing timers fire on the event thread, so this reads and clears the same field that pular
    // writes without any locking.
    double alvo = alvoAdiado;
    alvoAdiado = -1;
    if (alvo >= 0) {
      m.buscar(alvo);
    }
    animar();
  });
  /**
   * Four separate caches are needed because each remembers only one wave, bar count and duration:
   * large and mini waveforms, each with an outgoing version for the switch morph.
   */
  private final PicosPorBarra picosGrande = new PicosPorBarra();
  private final PicosPorBarra picosMini = new PicosPorBarra();
  private final PicosPorBarra picosVelhaGrande = new PicosPorBarra();
  private final PicosPorBarra picosVelhaMini = new PicosPorBarra();
  /**
   * Segment x offsets, relative to rSeg.x, and segment widths. medirSegmentos fills them; they
   * stay empty while there is only one source.
   */
  private int[] segX = new int[0];
  private int[] segW = new int[0];

  /**
   * Skips add up on the pending target, not on the playing position, and the timer is not
   * restarted. Three +5 presses within 150 ms from 10 s therefore give one seek to 25 s, made 150
   * ms after the first press.
   */
  public void pular(double segundos) {
    double base = alvoAdiado >= 0 ? alvoAdiado : m.posicao();
    double alvo = base + segundos;
    // The target is kept within [0, duracao - 0.05], so it never lands on the end itself; with an
    // unknown duration only the lower bound applies. Example: duration 30, position 28, +5 gives
    // 29.95.
    alvoAdiado = Math.max(0, m.duracao > 0 ? Math.min(alvo, m.duracao - 0.05) : alvo);
    if (!buscaAdiada.isRunning()) {
      buscaAdiada.start();
    }
    animar();
  }

  /** Troca para outra fonte, mantendo a posição e o estado de tocar. */
  public void trocarFonte(int novaAtual) {
    // Same index or out of range does nothing, so a repeated click on the active segment costs
    // nothing.
    if (novaAtual == atual || novaAtual < 0 || novaAtual >= fontes.size()) {
      return;
    }
    buscaAdiada.stop();
    boolean ouvia = m.tocando;
    // A pending skip becomes the carried position, so switching in the middle of skipping keeps
    // the target.
    double posicao = alvoAdiado >= 0 ? alvoAdiado : m.posicao();
    alvoAdiado = -1;
    // The outgoing source is stopped but stays in midias with its loaded data. It is kept as
    // anterior only for the waveform morph.
    m.parar();
    anterior = m;
    segDe = atual;
    atual = novaAtual;
    m = midia(atual);
    trocaEm = System.nanoTime();
    // posicionar clamps to the new source's own duration. If that source is still loading, the
    // play request waits in querTocar.
    m.posicionar(posicao, ouvia);
    animar();
  }

  public void alternarFonte() {
    // Cycles through the sources, wrapping from the last back to the first.
    if (fontes.size() > 1) {
      trocarFonte((atual + 1) % fontes.size());
    }
  }

  public boolean temComparacao() {
    return fontes.size() > 1;
  }

  // =========================================================================
  // CICLO DE VIDA
  // =========================================================================

  public void encerrar() {
    // Stops both timers and shuts down every Midia that was opened. removeNotify calls this, so
    // taking the component out of its window ends playback and loading.
    relogio.stop();
    buscaAdiada.stop();
    alvoAdiado = -1;
    for (Midia x : midias) {
      if (x != null) {
        x.encerrar();
      }
    }
  }

  @Override
  public void removeNotify() {
    encerrar();
    super.removeNotify();
  }

  /**
   * These accessors read the current source's state directly. Several of those fields are
   * volatile, because background loaders write them.
   */
  boolean tocandoAgora() {
    return m.tocando;
  }

  double posicaoAgora() {
    return m.posicao();
  }

  double duracaoAgora() {
    return m.duracao;
  }

  boolean prontoAgora() {
    return m.pronto;
  }

  int fonteAtual() {
    return atual;
  }

  BufferedImage quadroAgora() {
    return m.quadro;
  }

  int miniaturasProntas() {
    return m.minisProntas;
  }

  OndaAudio ondaAgora() {
    return m.onda;
  }

  String falhaAgora() {
    return m.falha;
  }

  // =========================================================================
  // RELÓGIO — liga quando algo se mexe e se desliga sozinho quando tudo para
  // =========================================================================

  private void animar() {
    // Safe to call often: it only starts the timer if it is stopped, and it always asks for a
    // repaint.
    if (!relogio.isRunning()) {
      relogio.start();
    }
    repaint();
  }

  private void passo() {
    m.passo();
    boolean mexe = false;
    // The spectrum follows live audio only when sound is actually driving the clock. A silent
    // video, or sound that failed, makes the bars decay instead.
    boolean emAudio = m.tocando && m.som != null && m.usandoSom;

    // --- espectro: segue o som lido ou decai ---
    if (emAudio) {
      // nivel moves 35% of the way toward the level returned each tick. A bar rises 65% toward a
      // higher target but loses 12% per tick otherwise, so bars jump up and sink slowly. Example:
      // bar 0.2 with target 0.6 becomes 0.46.
      nivel += (m.som.espectroAgora(lido) - nivel) * 0.35f;
      for (int i = 0; i < espectro.length; i++) {
        float alvo = lido[i];
        espectro[i] = alvo > espectro[i] ? espectro[i] + (alvo - espectro[i]) * 0.65f : espectro[i] * 0.88f;
      }
      mexe = true;
    } else {
      // Without audio, level and bars shrink geometrically. They keep the timer alive only while
      // some bar stays above 0.004.
      nivel *= 0.85f;
      for (int i = 0; i < espectro.length; i++) {
        espectro[i] *= 0.86f;
        mexe |= espectro[i] > 0.004f;
      }
    }
    for (int i = 0; i < espectro.length; i++) {
      // A peak mark falls by 0.009 per tick but never below its bar; marks still above 0.004 also
      // keep the timer alive.
      picosEspectro[i] = Math.max(picosEspectro[i] - 0.009f, espectro[i]);
      mexe |= picosEspectro[i] > 0.004f;
    }

    long desdeTroca = (System.nanoTime() - trocaEm) / 1_000_000L;
    // The timer also stays alive for 500 ms after a switch, while playing, while waiting to play,
    // while dragging, while a seek is pending, and while a video still waits for its image.
    boolean emMovimento = desdeTroca < 500
        || m.tocando
        || m.querTocar
        || arrastando
        || alvoAdiado >= 0
        || (m.ehVideo && m.esperandoImagem());
    mexe |= emMovimento;

    // No modo leve repinta só as áreas que mudam; a espera de imagem do vídeo
    // parado é repintada no máximo a cada 100 ms.
    boolean leve = Desempenho.leve();
    // Partial repaints start only on the second consecutive light tick, so entering light mode
    // paints the whole component once. They are also skipped for video, during a drag and within
    // 500 ms of a switch.
    boolean repaintLeve = leve && leveNoQuadro && !m.ehVideo && !arrastando && desdeTroca >= 500;
    boolean esperaLeve = leve && leveNoQuadro && m.ehVideo && m.esperandoImagem() && !m.tocando
        && !m.querTocar && !arrastando && alvoAdiado < 0 && desdeTroca >= 500;
    leveNoQuadro = leve;
    if (esperaLeve) {
      long agora = System.nanoTime() / 1_000_000L;
      if (agora - esperaPintadaEm >= 100) {
        esperaPintadaEm = agora;
        // The 2 px margins cover the border stroked half outside the rectangles.
        repaint(rVideo.x - 2, rVideo.y - 2, rVideo.width + 4, rVideo.height + 4);
        repaint(rTira.x - 2, rTira.y - 2, rTira.width + 4, rTira.height + 4);
      }
    } else if (repaintLeve) {
      // The margins cover what is drawn outside each rectangle: the spectrum reflection, the
      // waveform's background pad, the hover balloon above and the time labels below, and the play
      // button's halo.
      repaint(
          rEspectro.x - 12, rEspectro.y - 12, rEspectro.width + 24, rEspectro.height + 24);
      repaint(rOnda.x - 16, rOnda.y - 44, rOnda.width + 32, rOnda.height + 76);
      repaint(rPlay.x - 44, rPlay.y - 44, rPlay.width + 88, rPlay.height + 88);
    } else {
      repaint();
    }
    if (!mexe) {
      relogio.stop();
    }
  }

  /** A leitura da onda avançou; com o relógio parado, repinta só as ondas. */
  private void ondaMudou() {
    // While the timer runs, its next tick repaints anyway, so only a stopped timer needs these
    // targeted repaints.
    if (relogio.isRunning()) {
      return;
    }
    repaint(rOnda.x - 16, rOnda.y - 44, rOnda.width + 32, rOnda.height + 76);
    repaint(rOndaMini.x - 16, rOndaMini.y - 44, rOndaMini.width + 32, rOndaMini.height + 76);
  }

  /**
   * Picos da onda por barra, guardados entre quadros: só recalcula quando a
   * onda, o número de barras ou a duração mudam, e, enquanto a leitura avança,
   * só as barras ainda não cobertas pela leitura anterior.
   */
  private static final class PicosPorBarra {
    private OndaAudio onda;
    private int barras = -1;
    private double dur = -1;
    /** Quantas amostras a onda tinha no último cálculo. */
    private int quantosAntes = -1;
    private float[] picos = new float[0];

    /**
     * Bar i covers the time slice from i·dur/n to (i+1)·dur/n and stores onda.picoEntre for it.
     * The returned array is the cache itself: callers must not change it, and the next call
     * overwrites it.
     */
    float[] de(OndaAudio onda, int barras, double dur) {
      int n = Math.max(0, barras);
      int quantosAgora = onda.quantos();
      boolean mesmo = onda == this.onda && n == this.barras && dur == this.dur
          && picos.length == n;
      // Same wave, bar layout and duration, and no new samples read: the cached peaks are still
      // valid.
      if (mesmo && quantosAgora == quantosAntes) {
        return picos;
      }
      // Barras inteiramente abaixo de {@code limpas} (em centésimos de segundo)
      // já estavam lidas e não mudam.
      int limpas = mesmo && quantosAgora > quantosAntes ? quantosAntes : -1;
      // A new array starts zeroed, but mesmo requires a matching length, so limpas is -1 here and
      // every bar is recomputed.
      if (picos.length != n) {
        picos = new float[n];
      }
      for (int i = 0; i < n; i++) {
        double a = i / (double) n * dur;
        double b = (i + 1) / (double) n * dur;
        // The floor(a·100)+1 term requires at least one sample past the bar's start. This matters
        // only for bars shorter than a hundredth of a second.
        if (limpas >= 0
            && Math.max((int) Math.ceil(b * OndaAudio.RESOLUCAO),
                (int) Math.floor(a * OndaAudio.RESOLUCAO) + 1) <= limpas) {
          continue;
        }
        picos[i] = onda.picoEntre(a, b);
      }
      this.onda = onda;
      this.barras = n;
      this.dur = dur;
      this.quantosAntes = quantosAgora;
      return picos;
    }
  }

  /**
   * O tocador de uma fonte: som pelo {@link TocadorAudio} e imagem pelos
   * quadros do {@link MidiaNativa}; sem som, o relógio corre pelo tempo do
   * sistema.
   */
  private final class Midia implements TocadorAudio.Ouvinte {
    final Fonte fonte;
    final File arquivo;
    final boolean ehVideo;
    /**
     * Written by the loader thread and read on the event thread, hence volatile. pronto becomes
     * true only in aoFicarPronto, on the event thread.
     */
    volatile boolean pronto;
    volatile String falha;
    volatile double duracao;
    volatile SondaAudio sonda;
    volatile MidiaNativa.Info info;
    /**
     * Assumed true until loading decides. falhou clears it when sound breaks during playback.
     */
    volatile boolean temSom = true;
    volatile boolean temImagem;
    /** No Windows: se o leitor de vídeo estava disponível na carga. */
    volatile boolean leitorNaCarga;
    volatile String motivoFichaWindows;
    volatile OndaAudio onda;
    /** Avisado pela onda a cada avanço da leitura. */
    final Runnable aoMudarOnda = () -> {
      SwingUtilities.invokeLater(PlayerMidia.this::ondaMudou);
    };
    TocadorAudio som;
    boolean usandoSom;
    /**
     * tocando means the clock advances; aberto means sound or frame pipelines are open; querTocar
     * asks to start once loading finishes.
     */
    boolean tocando;
    boolean aberto;
    boolean querTocar;
    /**
     * Position held while paused or closed; it is also where the next abrir starts.
     */
    double parado;
    /**
     * Silent clock: position = baseMudo + seconds elapsed since inicioMudo.
     */
    double baseMudo;
    long inicioMudo;
    /**
     * Set by fim. It makes the next tocar restart from zero and the play buttons show the restart
     * icon.
     */
    boolean terminou;
    /**
     * Indexed by thumbnail number. minisProntas is one past the index most recently reported, not
     * a count of filled slots.
     */
    volatile MidiaNativa.Quadro[] minis = new MidiaNativa.Quadro[0];
    volatile int minisProntas;
    volatile BufferedImage quadro;
    volatile BufferedImage poster;
    /** Aumenta a cada abertura ou fechamento de fluxo; fios de geração velha param. */
    private volatile int geracao;
    private volatile MidiaNativa.Fluxo fluxo;
    /** Quadros decodificados à espera da sua hora. */
    private ArrayBlockingQueue<MidiaNativa.Quadro> fila = new ArrayBlockingQueue<>(6);
    volatile boolean encerrado;
    volatile boolean minisAcabaram;
    volatile boolean quadrosAcabaram;
    /** Fluxo da busca de um quadro avulso (com a mídia parada). */
    private volatile MidiaNativa.Fluxo fluxoUnico;

    Midia(Fonte fonte) {
      this.fonte = fonte;
      this.arquivo = fonte.arquivo;
      // Video or audio is decided from the display name, not the file name.
      this.ehVideo = PlayerMidia.ehVideo(fonte.nome);
    }

    /** Lê em segundo plano a ficha, a sonda de áudio, a onda e as miniaturas. */
    void carregar() {
      Thread t = new Thread(() -> {
        // The frame reader is consulted only for video, so audio files have no info, and their
        // duration comes from the audio probe.
        boolean leitor = ehVideo && MidiaNativa.disponivel();
        MidiaNativa.Info info = leitor ? MidiaNativa.info(arquivo) : null;
        this.info = info;
        if (Plataforma.atual().ehWindows()) {
          leitorNaCarga = leitor;
          motivoFichaWindows = leitor && info == null
              ? MidiaWindows.motivoSemFicha() : null;
        }
        SondaAudio sonda = SondaAudio.de(arquivo);
        this.sonda = sonda;
        // Duration prefers the video info, then the probe, else 0. Everywhere else in the class, 0
        // means an unknown duration.
        this.duracao = info != null && info.duracao > 0
            ? info.duracao : sonda.duracao > 0 ? sonda.duracao : 0;
        this.temImagem = imagemLegivel(info);
        // Audio files always count as having sound. A video has sound if its info reports audio
        // or, without info, if the probe is valid.
        this.temSom = ehVideo ? (info != null ? info.audio : sonda.valido) : true;
        if (encerrado) {
          return;
        }
        if (temSom) {
          OndaAudio o = OndaAudio.de(arquivo);
          // The listener is registered before the wave is published, so no progress is missed
          // before the event thread can see onda.
          o.ouvir(aoMudarOnda);
          this.onda = o;
          // encerrar() pode ter passado antes de a onda ser publicada
          if (encerrado) {
            o.esquecer(aoMudarOnda);
          }
        }
        if (temImagem && !encerrado) {
          // Thumbnails load on their own thread. A still frame at parado is decoded so a paused
          // video shows an image; parado is 0 unless posicionar ran first.
          lerMiniaturas();
          buscarQuadroUnico(parado);
        } else {
          // With no image there are no thumbnails to wait for, so esperandoImagem can become false
          // once loading ends.
          minisAcabaram = true;
        }
        if (!encerrado) {
          // Handing off to the event thread keeps pronto, querTocar and the transport state on one
          // thread.
          SwingUtilities.invokeLater(this::aoFicarPronto);
        }
      }, "previa-midia");
      t.setDaemon(true);
      t.start();
    }

    /** O motivo, no Windows, de a imagem não ter sido lida. */
    String motivoLeitorWindows() {
      // If the reader was available at load time, the stored reason about the missing metadata is
      // used; otherwise MidiaWindows is asked for its current reason.
      return leitorNaCarga
          ? motivoFichaWindows
          : MidiaWindows.motivoSemQuadrosSemEsperar();
    }

    private void aoFicarPronto() {
      // A failure message is built only when neither sound nor image is usable. On Windows it
      // names the missing reader or decoder for video.
      pronto = true;
      if (!temSom && !temImagem) {
        MidiaNativa.Info i = info;
        if (Plataforma.atual().ehWindows()) {
          boolean semDecodificador = i != null && i.video && !i.decodifica;
          if (ehVideo && (!leitorNaCarga || semDecodificador)) {
            falha = fraseSemImagemWindows(i, leitorNaCarga, motivoLeitorWindows(),
                false);
          } else {
            falha = "este arquivo não tem som nem imagem que o programa consiga ler";
          }
        } else {
          falha = ehVideo && !MidiaNativa.disponivel()
              ? "a imagem do vídeo só aparece no Mac, e este vídeo não tem som"
              : "este arquivo não tem som nem imagem que o programa consiga ler";
        }
      }
      // A tocar call made during loading only set querTocar; this turns it into real playback now
      // that the metadata is known.
      if (querTocar) {
        querTocar = false;
        tocar();
      }
      // Only the current source starts the timer. A source loaded in the background just repaints.
      if (m == this) {
        animar();
      }
      repaint();
    }

    boolean esperandoImagem() {
      // Waiting means still loading or, for a source with a readable image, thumbnails still
      // arriving.
      return !pronto || (temImagem && !minisAcabaram);
    }

    /**
     * Asks for 48 thumbnails at width 96. The callback stores each one, updates minisProntas,
     * keeps the first image as poster, and returns false once encerrado is set.
     */
    private void lerMiniaturas() {
      int alvo = 48;
      // The array is allocated before the thread starts, so the event thread sees its full length
      // at once, even while slots are still null.
      minis = new MidiaNativa.Quadro[alvo];
      Thread t = new Thread(() -> {
        try {
          MidiaNativa.miniaturas(arquivo, alvo, 96, (i, q) -> {
            MidiaNativa.Quadro[] lista = minis;
            // An index beyond the array is ignored for storage but still updates minisProntas.
            if (i < lista.length) {
              lista[i] = q;
            }
            minisProntas = i + 1;
            if (poster == null && q.imagem != null) {
              poster = q.imagem;
            }
            SwingUtilities.invokeLater(PlayerMidia.this::repaint);
            return !encerrado;
          });
        } finally {
          // The finally block marks the thumbnails finished even when reading throws, so the
          // waiting sweep can stop.
          minisAcabaram = true;
          SwingUtilities.invokeLater(PlayerMidia.this::repaint);
        }
      }, "previa-miniaturas");
      t.setDaemon(true);
      t.start();
    }

    double posicao() {
      double p;
      // Picks the clock: parado when closed or paused on the silent clock, the audio player's
      // position when sound drives playback, else wall-clock extrapolation. The result is clamped
      // to [0, duracao] when the duration is known.
      if (!aberto) {
        p = parado;
      } else if (usandoSom && som != null) {
        p = som.posicao();
      } else if (tocando) {
        p = baseMudo + (System.nanoTime() - inicioMudo) / 1e9;
      } else {
        p = parado;
      }
      return duracao > 0 ? Math.max(0, Math.min(duracao, p)) : Math.max(0, p);
    }

    void tocar() {
      if (!pronto) {
        querTocar = true; // toca assim que a carga terminar
        return;
      }
      // A source that loaded with neither sound nor image and already has a message cannot play;
      // it stays stopped.
      if (falha != null && !temSom && !temImagem) {
        return;
      }
      // já aberta e pausada: só retoma
      if (aberto && !terminou) {
        tocando = true;
        if (usandoSom && som != null) {
          som.continuar();
        } else {
          // The silent clock restarts from the held position, so time spent paused is not counted.
          baseMudo = parado;
          inicioMudo = System.nanoTime();
        }
        return;
      }
      // no fim (ou já terminada) recomeça do zero
      abrir(!terminou && !(duracao > 0 && parado >= duracao - 0.05) ? parado : 0);
    }

    /** Abre som e quadros a partir de {@code de} e começa a tocar. */
    private void abrir(double de) {
      // Closing first also increments geracao, so every frame thread of the previous opening
      // stops.
      fecharCanos();
      terminou = false;
      parado = de;
      usandoSom = false;
      if (temSom) {
        try {
          if (som == null) {
            // The output format is 48000 Hz only if the probe says so, else 44100. It is mono only
            // for a probed mono file and stereo in every other case.
            int taxa = sonda != null && sonda.taxa == 48000 ? 48000 : 44100;
            int canais = sonda != null && sonda.canais >= 2 ? 2
                : sonda != null && sonda.canais == 1 ? 1 : 2;
            // The player is created once and reused: fecharCanos closes it but keeps the
            // reference, so later openings call tocar on the same object.
            som = new TocadorAudio(arquivo, taxa, canais, this);
          }
          som.tocar(de);
          usandoSom = true;
          falha = null;
        } catch (IOException e) {
          falha = e.getMessage();
          usandoSom = false;
          if (!temImagem) {
            tocando = false;
            aberto = false;
            repaint();
            return;
          }
        }
      }
      if (!usandoSom) {
        // sem som, o relógio corre pelo tempo do sistema
        if (!temImagem) {
          // Neither sound nor image: nothing is opened, and tocando stays false.
          return;
        }
        baseMudo = de;
        inicioMudo = System.nanoTime();
      }
      quadrosAcabaram = false;
      if (temImagem) {
        iniciarQuadros(de);
      }
      // These flags are set last, so early returns leave the source closed and stopped.
      aberto = true;
      tocando = true;
    }

    void pausar() {
      // Pausing a source that is not playing only cancels a play request made while it was
      // loading.
      if (!tocando) {
        querTocar = false;
        return;
      }
      // The position is read before tocando is cleared, because the silent clock only extrapolates
      // while tocando is true.
      parado = posicao();
      tocando = false;
      if (usandoSom && som != null) {
        som.pausar();
      }
    }

    /** Vai para {@code para}: reabre se toca, senão só mostra o quadro dali. */
    void buscar(double para) {
      terminou = false;
      // While playing, a seek reopens everything at the target. While paused, pipelines close and
      // a single frame is decoded, so the next tocar reopens at parado.
      if (tocando) {
        abrir(para);
      } else {
        fecharCanos();
        parado = para;
        if (temImagem) {
          buscarQuadroUnico(para);
        }
      }
    }

    void posicionar(double de, boolean depoisDisso) {
      // The switch target is kept within 0.05 s of the end. Example: duration 20 and position 25
      // give 19.95.
      double posto = duracao > 0 ? Math.min(de, Math.max(0, duracao - 0.05)) : de;
      parado = posto;
      terminou = false;
      // While loading, only the position and the play request are stored; aoFicarPronto acts on
      // them later.
      if (!pronto) {
        querTocar = depoisDisso;
        return;
      }
      if (depoisDisso) {
        abrir(posto);
      } else if (temImagem) {
        buscarQuadroUnico(posto);
      }
    }

    void parar() {
      // The position is read before the pipelines close, because posicao asks the audio player
      // while sound is in use.
      parado = posicao();
      tocando = false;
      querTocar = false;
      fecharCanos();
    }

    private void fecharCanos() {
      // som is closed but kept, and aberto becomes false, so the next tocar reopens instead of
      // resuming.
      if (som != null) {
        som.fechar();
      }
      usandoSom = false;
      fecharQuadros();
      aberto = false;
    }

    void encerrar() {
      // encerrado is set first so the loader and thumbnail threads see it and stop publishing
      // results.
      encerrado = true;
      parar();
      OndaAudio o = onda;
      if (o != null) {
        o.esquecer(aoMudarOnda);
      }
    }

    /** O som acabou; num vídeo cujo som é mais curto, a imagem segue sem ele. */
    @Override
    public void terminou() {
      // A report arriving after the pipelines closed, or after the clock moved to system time, is
      // ignored.
      if (!aberto || !usandoSom) {
        return;
      }
      double agora = som.posicao();
      // If more than 0.3 s of video remains, the clock switches to wall time from the sound's last
      // position; otherwise playback ends. Example: video 120 s with sound ending at 100 s keeps
      // showing frames for 20 s.
      if (ehVideo && duracao - agora > 0.3) {
        usandoSom = false;
        baseMudo = agora;
        inicioMudo = System.nanoTime();
        return;
      }
      fim();
    }

    @Override
    public void naoAbriu(String motivo) {
      // Falls back the same way as the catch in abrir, but keeps temSom, so a later opening tries
      // sound again.
      if (!aberto || !usandoSom) {
        return;
      }
      falha = motivo;
      usandoSom = false;
      if (!temImagem) {
        tocando = false;
        aberto = false;
      } else {
        baseMudo = parado;
        inicioMudo = System.nanoTime();
      }
      repaint();
    }

    @Override
    public void falhou(String motivo) {
      // Unlike naoAbriu, this clears temSom, so later openings skip sound entirely. The message is
      // stored only when there is no image to keep showing.
      if (!aberto) {
        return;
      }
      temSom = false;
      double agora = posicao();
      usandoSom = false;
      if (!temImagem) {
        falha = motivo;
        tocando = false;
        aberto = false;
      } else {
        baseMudo = agora;
        inicioMudo = System.nanoTime();
      }
      repaint();
    }

    private void fim() {
      // Parks at the full duration, or at the current position if the duration is unknown, so the
      // needle rests at the end.
      parado = duracao > 0 ? duracao : posicao();
      tocando = false;
      terminou = true;
      fecharCanos();
      repaint();
    }

    /** Um tique: mostra o quadro da hora e detecta o fim sem som. */
    void passo() {
      if (!tocando) {
        return;
      }
      double agora = posicao();
      if (temImagem) {
        MidiaNativa.Quadro q = null, prox;
        // Takes every queued frame that is due, with a 10 ms tolerance, and shows only the newest.
        // A late tick therefore skips frames instead of falling behind.
        while ((prox = fila.peek()) != null && prox.tempo <= agora + 0.01) {
          q = fila.poll();
        }
        if (q != null && q.imagem != null) {
          quadro = q.imagem;
        }
      }
      // Only the silent clock needs end detection here; with sound, the player reports the end
      // through terminou. Playback ends at the duration, or when the frame stream is finished and
      // the queue is empty.
      if (!usandoSom
          && ((duracao > 0 && agora >= duracao - 0.01)
          || (temImagem && quadrosAcabaram && fila.isEmpty()))) {
        fim();
      }
    }

    /** Largura em pixels dos quadros a decodificar. */
    private int larguraQuadros() {
      if (Plataforma.atual().ehWindows()) {
        // Before layout, the width is estimated as the component width minus margins; if even that
        // is zero, 888 is used.
        int mostrada = rVideo.width > 0 ? rVideo.width : Math.max(0, getWidth() - 52);
        return larguraQuadrosWindows(mostrada > 0 ? mostrada : 888,
            escalaDaTela(), Desempenho.leve());
      }
      // Outside Windows the scale is 2 when it cannot be read, and light mode forces 1. Example: a
      // 700 px box at scale 2 gives 1400, under the 1600 cap; in light mode it gives 700.
      double escala = 2;
      try {
        escala = getGraphicsConfiguration().getDefaultTransform().getScaleX();
      } catch (Exception ignorada) {
        // sem configuração gráfica: fica a escala padrão
      }
      if (Desempenho.leve()) {
        escala = 1;
      }
      int alvo = (int) Math.round(Math.max(480, rVideo.width) * Math.max(1, escala));
      return Math.max(480, Math.min(
          Desempenho.leve() ? LARGURA_MAX_QUADROS_LEVE : LARGURA_MAX_QUADROS, alvo));
    }

    private double escalaDaTela() {
      // Gives 1 when the component has no graphics configuration yet or reading it fails.
      try {
        GraphicsConfiguration gc = getGraphicsConfiguration();
        return gc == null ? 1 : gc.getDefaultTransform().getScaleX();
      } catch (Exception ignorada) {
        return 1;
      }
    }

    /** Abre o fluxo de quadros a partir de {@code de} e enche a fila. */
    private void iniciarQuadros(double de) {
      // The generation is captured after fecharQuadros increments it, so this thread runs only
      // until the next close or single-frame request.
      fecharQuadros();
      int gerAgora = geracao;
      // A fresh queue per opening keeps frames of an old position out of the one passo reads.
      ArrayBlockingQueue<MidiaNativa.Quadro> filaAgora = new ArrayBlockingQueue<>(6);
      fila = filaAgora;
      int larg = larguraQuadros();
      Thread t = new Thread(() -> {
        try (MidiaNativa.Fluxo f = MidiaNativa.quadros(arquivo, de, larg)) {
          fluxo = f;
          // fluxo is published before this check, so fecharQuadros can close a stream that was
          // still opening; a stale thread returns at once.
          if (gerAgora != geracao) {
            return;
          }
          MidiaNativa.Quadro q;
          while (gerAgora == geracao && (q = f.proximo()) != null) {
            // Frames more than 50 ms before the requested start are dropped.
            if (q.tempo < de - 0.05) {
              continue; // quadros antes do ponto pedido
            }
            // The 100 ms timeout lets the loop recheck geracao while the queue is full, so a
            // closed pipeline does not leave the thread blocked.
            while (gerAgora == geracao && !filaAgora.offer(q, 100, TimeUnit.MILLISECONDS)) {
              // fila cheia: espera vaga
            }
          }
          // Only the live generation may mark the stream finished, so a stale thread cannot end
          // the current playback.
          if (gerAgora == geracao) {
            quadrosAcabaram = true;
          }
        } catch (IOException | InterruptedException ignorados) {
        }
      }, "previa-quadros");
      t.setDaemon(true);
      t.start();
    }

    private void fecharQuadros() {
      // Incrementing first makes every running frame thread see the change before its stream is
      // taken away and closed.
      geracao++;
      MidiaNativa.Fluxo f = fluxo, g = fluxoUnico;
      fluxo = null;
      fluxoUnico = null;
      // fecha fora da thread da interface
      if (f != null || g != null) {
        Thread t = new Thread(() -> {
          if (f != null) {
            f.close();
          }
          if (g != null) {
            g.close();
          }
        }, "previa-fechar");
        t.setDaemon(true);
        t.start();
      }
      // Clears the queue the field points to now; queues of older openings were already replaced.
      fila.clear();
    }

    /** Decodifica um só quadro em {@code em}, para a mídia parada. */
    private void buscarQuadroUnico(double em) {
      // This gets its own generation, which also stops a playing pipeline's thread. The previous
      // single-frame stream is closed on the new thread, away from the event thread.
      int gerAgora = ++geracao;
      int larg = larguraQuadros();
      MidiaNativa.Fluxo anterior = fluxoUnico;
      fluxoUnico = null;
      Thread t = new Thread(() -> {
        if (anterior != null) {
          anterior.close();
        }
        // A newer request or encerrar makes this one give up before opening anything.
        if (gerAgora != geracao || encerrado) {
          return;
        }
        try (MidiaNativa.Fluxo f = MidiaNativa.quadros(arquivo, em, larg)) {
          fluxoUnico = f;
          if (gerAgora != geracao) {
            return;
          }
          MidiaNativa.Quadro q = f.proximo();
          if (q != null
              && q.imagem != null
              && gerAgora == geracao) {
            quadro = q.imagem;
            SwingUtilities.invokeLater(PlayerMidia.this::repaint);
          }
        } catch (IOException ignorada) {
          // busca abandonada
        } finally {
          // fluxoUnico is cleared only if no newer request has replaced this one.
          if (gerAgora == geracao) {
            fluxoUnico = null;
          }
        }
      }, "previa-quadro");
      t.setDaemon(true);
      t.start();
    }

    /** A miniatura mais próxima de {@code seg} que já foi lida. */
    BufferedImage miniaturaEm(double seg) {
      // Returns null with no thumbnails or an unknown duration. Otherwise it maps seg to a
      // proportional index and searches outward, left before right, for the nearest loaded image.
      // Example: 48 thumbnails, 96 s, seg 10 gives index 5; if it is missing, 4 and then 6 are
      // tried.
      MidiaNativa.Quadro[] m = minis;
      if (m.length == 0 || duracao <= 0) {
        return null;
      }
      int i = (int) Math.floor(seg / duracao * m.length);
      i = Math.max(0, Math.min(m.length - 1, i));
      for (int raio = 0; raio < m.length; raio++) {
        for (int j : new int[] {i - raio, i + raio}) {
          if (j >= 0 && j < m.length && m[j] != null && m[j].imagem != null) {
            return m[j].imagem;
          }
        }
      }
      return null;
    }

    /** Os dados técnicos mostrados no cabeçalho. */
    List<String> ficha() {
      List<String> v = new ArrayList<>();
      String ext = TipoArquivo.extensaoDe(fonte.nome).toUpperCase(Locale.ROOT);
      v.add(ext.isEmpty() ? "ARQUIVO" : ext);
      MidiaNativa.Info i = info;
      // Resolution and frame rate appear only for video that has info with a positive width.
      if (ehVideo && i != null && i.largura > 0) {
        v.add(i.largura + " × " + i.altura);
        if (i.fps > 0) {
          v.add(String.format(new Locale("pt", "BR"), "%.0f qps", i.fps));
        }
      }
      SondaAudio s = sonda;
      if (duracao > 0) {
        // Average bitrate from file size and duration. Example: 12,000,000 bytes over 60 s gives
        // 1,600,000 bps, shown as 1,6 Mbps; 480,000 bytes over 60 s shows 64 kbps.
        long bps = (long) (arquivo.length() * 8L / duracao);
        v.add(bps >= 1_000_000
            ? String.format(new Locale("pt", "BR"), "%.1f Mbps", bps / 1e6)
            : bps / 1000 + " kbps");
      }
      if (s != null && s.valido && temSom) {
        // The codec is listed only for audio files, and only when it adds something beyond the
        // extension and is not plain PCM.
        if (!ehVideo
            && s.codec != null
            && !s.codec.isEmpty()
            && !s.codec.equalsIgnoreCase(ext)
            && !s.codec.toLowerCase(Locale.ROOT).startsWith("pcm")) {
          v.add(s.codec.toUpperCase(Locale.ROOT));
        }
        v.add(s.canais == 1 ? "mono" : s.canais == 2 ? "estéreo" : s.canais + " canais");
        if (s.taxa > 0) {
          // A whole kHz value loses its ",0", so 48000 shows as 48 kHz while 44100 stays 44,1 kHz.
          v.add(String.format(new Locale("pt", "BR"), "%.1f kHz", s.taxa / 1000.0)
              .replace(",0 ", " "));
        }
      } else if (ehVideo && pronto && !temSom) {
        v.add("sem som");
      }
      v.add(TipoArquivo.tamanhoLegivel(arquivo.length()));
      if (duracao > 0) {
        v.add(tempo(duracao));
      }
      return v;
    }
  }

  static final int LARGURA_MAX_QUADROS = 1600;
  static final int LARGURA_MAX_QUADROS_LEVE = 960;

  /**
   * Largura dos quadros no Windows: a área mostrada em pixels do dispositivo,
   * arredondada para par, entre 64 e o limite do modo.
   */
  static int larguraQuadrosWindows(int larguraMostrada, double escalaDaTela,
      boolean memoriaLeve) {
    // A zero, negative, NaN or infinite scale falls back to 1.
    double escala = escalaDaTela > 0 && !Double.isNaN(escalaDaTela)
        && !Double.isInfinite(escalaDaTela) ? escalaDaTela : 1;
    // Device width is rounded up, with a 1e-6 tolerance for floating error, plus one pixel, then
    // made even by clearing the last bit. Example: 700 px at scale 1.25 gives 876; at scale 1, 701
    // becomes 700.
    long pedido = (long) Math.ceil(Math.max(1, larguraMostrada) * escala - 1e-6) + 1;
    long limite = memoriaLeve ? LARGURA_MAX_QUADROS_LEVE : LARGURA_MAX_QUADROS;
    // The result always lies between 64 and the cap of the current mode.
    return (int) Math.max(64, Math.min(limite, pedido & ~1L));
  }

  /**
   * Encaixa a imagem na caixa mantendo a proporção; diferenças de até 2 pixels
   * ficam no tamanho original para não reamostrar.
   */
  static Rectangle encaixeNoDispositivo(int larguraImg, int alturaImg, int larguraCaixa,
      int alturaCaixa) {
    // Any non-positive size gives the whole box, with negative box sizes turned into 0.
    if (larguraImg <= 0 || alturaImg <= 0 || larguraCaixa <= 0 || alturaCaixa <= 0) {
      return new Rectangle(0, 0, Math.max(0, larguraCaixa), Math.max(0, alturaCaixa));
    }
    double escala = Math.min(larguraCaixa / (double) larguraImg,
        alturaCaixa / (double) alturaImg);
    int larg = (int) Math.round(larguraImg * escala);
    int alt = (int) Math.round(alturaImg * escala);
    // Example: a 1280×720 image in a 1281×721 box scales to 1281×721, within 2 px, so it stays
    // 1280×720 at offset (0, 0).
    if (Math.abs(larg - larguraImg) <= 2 && Math.abs(alt - alturaImg) <= 2) {
      larg = larguraImg;
      alt = alturaImg;
    }
    return new Rectangle(
        Math.floorDiv(larguraCaixa - larg, 2),
        Math.floorDiv(alturaCaixa - alt, 2),
        larg, alt);
  }

  /** Desenha a imagem em pixels do dispositivo quando a transformação permite. */
  static void desenharNoDispositivo(Graphics2D g, BufferedImage imagem, Rectangle caixa) {
    AffineTransform tx = g.getTransform();
    // With shear or a non-positive scale, device pixels cannot be computed, so the image is simply
    // fitted in user space.
    if (tx.getShearX() != 0 || tx.getShearY() != 0
        || tx.getScaleX() <= 0 || tx.getScaleY() <= 0) {
      double escala = Math.min(caixa.width / (double) imagem.getWidth(),
          caixa.height / (double) imagem.getHeight());
      int larg = (int) Math.round(imagem.getWidth() * escala);
      int alt = (int) Math.round(imagem.getHeight() * escala);
      g.drawImage(imagem,
          caixa.x + (caixa.width - larg) / 2,
          caixa.y + (caixa.height - alt) / 2,
          larg, alt, null);
      return;
    }
    // The box corners are mapped to device pixels and the image is fitted there. Drawing under an
    // identity transform then maps image pixels one to one when the sizes match.
    int x1 = (int) Math.round(tx.getScaleX() * caixa.x + tx.getTranslateX());
    int y1 = (int) Math.round(tx.getScaleY() * caixa.y + tx.getTranslateY());
    int x2 = (int) Math.round(tx.getScaleX() * (caixa.x + caixa.width) + tx.getTranslateX());
    int y2 = (int) Math.round(tx.getScaleY() * (caixa.y + caixa.height) + tx.getTranslateY());
    Rectangle alvo = encaixeNoDispositivo(
        imagem.getWidth(), imagem.getHeight(), x2 - x1, y2 - y1);
    // A copy is drawn on, so resetting the transform does not change the caller's Graphics.
    Graphics2D nova = (Graphics2D) g.create();
    try {
      nova.setTransform(new AffineTransform());
      if (alvo.width == imagem.getWidth() && alvo.height == imagem.getHeight()) {
        nova.drawImage(imagem, x1 + alvo.x, y1 + alvo.y, null);
      } else {
        nova.drawImage(imagem, x1 + alvo.x, y1 + alvo.y, alvo.width, alvo.height, null);
      }
    } finally {
      nova.dispose();
    }
  }

  // =========================================================================
  // PINTURA
  // =========================================================================

  @Override
  protected void paintComponent(Graphics gRaw) {
    // A copy is painted on, so the hints, paints and clips set below never reach the Swing
    // Graphics, and it is disposed at the end.
    Graphics2D g = (Graphics2D) gRaw.create();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    Tema.textoDoSistema(g);
    int W = getWidth();
    int H = getHeight();
    g.setPaint(new GradientPaint(0, 0, FUNDO_ALTO, 0, H, FUNDO_BAIXO));
    g.fillRect(0, 0, W, H);
    // Layout is measured before any drawing, because every drawing method and the mouse handler
    // read the rectangles it sets.
    calcular(W, H);

    // The pulsing glow is skipped in light mode; its radius is at least 80 px.
    if (!Desempenho.leve()) {
      // brilho dourado atrás do vídeo ou do espectro, pulsando com o nível
      Rectangle foco = m.ehVideo ? rVideo : rEspectro;
      float raio = Math.max(80, foco.width * 0.55f);
      g.setPaint(new RadialGradientPaint(
          new Point2D.Float((float) foco.getCenterX(), (float) foco.getCenterY()), raio,
          new float[] {0f, 1f},
          new Color[] {
            new Color(0xD4, 0xAF, 0x52, 0x1A + (int) (nivel * 40)),
            new Color(0xD4, 0xAF, 0x52, 0)
          }));
      g.fillRect(0, 0, W, H);
    }

    cabecalho(g, W);

    if (m.ehVideo) {
      video(g);
      tira(g);
      ondaMini(g);
      cursorDoVideo(g);
    } else {
      espectro(g);
      onda(g);
    }
    controles(g);
    dica(g, W, H);
    // The floating card is drawn last so it sits above the controls and the hint.
    if (m.ehVideo) {
      cartaoFlutuante(g);
    }
    g.dispose();
  }

  /** Mede todas as áreas do layout. */
  private void calcular(int W, int H) {
    // Fixed bands: 96 px for the header at the top and 96 px for the controls at the bottom. The
    // play button is centred on the bottom band line, with 42 px skip buttons on either side.
    int margem = 26;
    int topo = 96;
    int fundo = H - 96;
    int esq = margem;
    int larg = W - 2 * margem;

    int play = 60;
    rPlay = new Rectangle(W / 2 - play / 2, fundo - play / 2, play, play);
    rVoltar = new Rectangle(W / 2 - play / 2 - 64 - 21, fundo - 21, 42, 42);
    rAvancar = new Rectangle(W / 2 + play / 2 + 22, fundo - 21, 42, 42);

    int baseOnda = fundo - 46;
    // Space between the header and the waveform baseline, but never less than 120 px.
    int altoPalco = Math.max(120, baseOnda - topo);

    if (fontes.size() > 1) {
      medirSegmentos();
      // Total width is the end of the last segment plus 3 px of padding, matching the 3 px offset
      // of the first.
      int larguraSeg = segX[segX.length - 1] + segW[segW.length - 1] + 3;
      rSeg = new Rectangle(W - margem - larguraSeg, 20, larguraSeg, 36);
    } else {
      rSeg = new Rectangle();
    }

    if (m.ehVideo) {
      rOndaMini = new Rectangle(esq, baseOnda - 24, larg, 24);
      // The strip is 60 px tall, sitting 8 px above the 24 px mini waveform.
      rTira = new Rectangle(esq, rOndaMini.y - 8 - 60, larg, 60);

      int altoFigura = Math.max(80, rTira.y - 22 - topo);
      // o vídeo fica na sua proporção, centrado na área disponível
      double prop = aspectoDoVideo();
      // The video box keeps the aspect ratio: width from the available height, capped by the
      // available width, then height recomputed. Example: 888×300 at 16:9 gives 533×300.
      int larguraFigura = larg;
      int alturaFigura = altoFigura;
      if (prop > 0) {
        larguraFigura = (int) Math.min(larg, Math.round(altoFigura * prop));
        alturaFigura = (int) Math.min(altoFigura, Math.round(larguraFigura / prop));
      }
      rVideo =
          new Rectangle(esq + (larg - larguraFigura) / 2, topo + (altoFigura - alturaFigura) / 2,
              larguraFigura, alturaFigura);
    } else {
      // The spectrum takes 40% of the stage up to 150 px, the waveform takes the rest up to 200
      // px, and the pair is centred vertically.
      int altoEspectro = Math.min(150, (int) (altoPalco * 0.40));
      int altoOnda = Math.min(200, altoPalco - altoEspectro - 22);
      int topoEspectro = topo + Math.max(0, (altoPalco - (altoEspectro + 22 + altoOnda)) / 2);
      rEspectro = new Rectangle(esq, topoEspectro, larg, altoEspectro);
      rOnda = new Rectangle(esq, topoEspectro + altoEspectro + 22, larg, altoOnda);
    }
  }

  /** Proporção do vídeo: do quadro, da ficha ou 16:9. */
  private double aspectoDoVideo() {
    // The shown frame is preferred over the poster, and both over the info, so the box follows the
    // real picture once it arrives.
    BufferedImage fonte = m.quadro != null ? m.quadro : m.poster;
    if (fonte != null && fonte.getHeight() > 0) {
      return fonte.getWidth() / (double) fonte.getHeight();
    }
    MidiaNativa.Info i = m.info;
    if (i != null && i.altura > 0) {
      return i.largura / (double) i.altura;
    }
    return 16.0 / 9;
  }

  // ---------------- cabeçalho: rótulo + nome + ficha ----------------

  private void cabecalho(Graphics2D g, int W) {
    Fonte fonte = m.fonte;
    int margem = 26;
    int x = margem;

    String rotulo = fonte.rotulo.toUpperCase(new Locale("pt", "BR"));
    g.setFont(Tema.fonte(10, Font.BOLD));
    // The chip is the label's width plus 8 px of padding on each side.
    int wChip = g.getFontMetrics().stringWidth(rotulo) + 16;
    g.setPaint(new GradientPaint(x, 20, OURO_CLARO, x, 38, OURO));
    g.fill(new RoundRectangle2D.Float(x, 21, wChip, 18, 9, 9));
    g.setColor(new Color(0x2A1F05));
    g.drawString(rotulo, x + 8, 34);
    x += wChip + 10;

    // o nome não invade os segmentos
    int limite = rSeg.width > 0 ? rSeg.x - 16 : W - margem;
    g.setFont(Tema.fonte(15, Font.BOLD));
    g.setColor(TEXTO);
    g.drawString(encurtar(g, fonte.nome, limite - x), x, 36);

    int fx = margem;
    g.setFont(Tema.fonte(11, Font.PLAIN));
    FontMetrics fm = g.getFontMetrics();
    // Pills go left to right, and the first that would overflow ends the row, so later data are
    // dropped rather than wrapped.
    for (String pil : m.ficha()) {
      int p = fm.stringWidth(pil) + 16;
      if (fx + p > W - margem) {
        break;
      }
      g.setColor(new Color(255, 255, 255, 14));
      g.fill(new RoundRectangle2D.Float(fx, 50, p, 22, 11, 11));
      g.setColor(new Color(255, 255, 255, 26));
      g.draw(new RoundRectangle2D.Float(fx + 0.5f, 50.5f, p - 1f, 21, 11, 11));
      g.setColor(SUAVE);
      g.drawString(pil, fx + 8, 65);
      fx += p + 6;
    }

    if (rSeg.width > 0) {
      segmentado(g);
    }
  }

  // ---------------- segmentos: uma fonte cada ----------------

  private void medirSegmentos() {
    // Measured with the component's font metrics rather than the paint Graphics. Each segment is
    // label plus optional caption, with 16 px padding on each side; offsets start at 3.
    int n = fontes.size();
    segX = new int[n];
    segW = new int[n];
    FontMetrics fb = getFontMetrics(Tema.fonte(12, Font.BOLD));
    FontMetrics fp = getFontMetrics(Tema.fonte(11, Font.PLAIN));
    int x = 3;
    for (int i = 0; i < n; i++) {
      Fonte fonte = fontes.get(i);
      int w = fb.stringWidth(fonte.rotulo) + (fonte.legenda.isEmpty() ? 0 : 6 + fp.stringWidth(fonte.legenda));
      segX[i] = x;
      segW[i] = w + 32;
      x += segW[i];
    }
  }

  private void segmentado(Graphics2D g) {
    Rectangle r = rSeg;
    g.setColor(new Color(255, 255, 255, 16));
    g.fill(new RoundRectangle2D.Float(r.x, r.y, r.width, r.height, r.height, r.height));
    g.setColor(new Color(255, 255, 255, 30));
    g.draw(new RoundRectangle2D.Float(r.x + 0.5f, r.y + 0.5f, r.width - 1f, r.height - 1f, r.height, r.height));

    // o marcador desliza do segmento anterior para o atual
    int n = fontes.size();
    // Position and width move from segDe to atual over 280 ms with cubic ease-out.
    float t = suave(Math.min(1f, (System.nanoTime() - trocaEm) / 280_000_000f));
    float px = segX[segDe] + (segX[atual] - segX[segDe]) * t;
    float pw = segW[segDe] + (segW[atual] - segW[segDe]) * t;
    g.setPaint(new GradientPaint(0, r.y, OURO_CLARO, 0, r.y + r.height, OURO));
    g.fill(new RoundRectangle2D.Float(r.x + px, r.y + 3, pw, r.height - 6, r.height - 6, r.height - 6));

    Font fb = Tema.fonte(12, Font.BOLD);
    Font fp = Tema.fonte(11, Font.PLAIN);
    FontMetrics fm = g.getFontMetrics(fb);
    int y = r.y + r.height / 2 + 4;
    for (int i = 0; i < n; i++) {
      Fonte fonte = fontes.get(i);
      boolean ativo = i == atual;
      int x = r.x + segX[i] + 16;
      g.setFont(fb);
      g.setColor(ativo ? new Color(0x2A1F05) : TEXTO);
      g.drawString(fonte.rotulo, x, y);
      if (!fonte.legenda.isEmpty()) {
        g.setFont(fp);
        g.setColor(ativo ? new Color(0x5A4410) : SUAVE);
        g.drawString(fonte.legenda, x + fm.stringWidth(fonte.rotulo) + 6, y);
      }
    }
  }

  /**
   * Returns the first segment whose right edge lies beyond px; points past every segment map to
   * the last one.
   */
  private int segmentoEm(int px) {
    for (int i = 0; i < segX.length; i++) {
      if (px < rSeg.x + segX[i] + segW[i]) {
        return i;
      }
    }
    return segX.length - 1;
  }

  // ---------------- espectro ----------------

  private void espectro(Graphics2D g) {
    Rectangle r = rEspectro;
    int n = espectro.length;
    float gap = 4;
    // Bar width is what remains after 47 gaps of 4 px, shared among 48 bars.
    float barra = (r.width - gap * (n - 1)) / (float) n;
    // Bars rise from a baseline at 74% of the area; the remaining 26% holds their reflection.
    float base = r.y + r.height * 0.74f;
    float altoMax = r.height * 0.74f;
    float altoRefl = r.height * 0.26f;

    LinearGradientPaint cor =
        new LinearGradientPaint(
            0, r.y, 0, base,
            new float[] {0f, 0.55f, 1f},
            new Color[] {OURO_CLARO, OURO, OURO_ESCURO});

    for (int i = 0; i < n; i++) {
      float x = r.x + i * (barra + gap);
      // A floor of 2.5% keeps silent bars visible as stubs.
      float alt = Math.max(0.025f, espectro[i]) * altoMax;
      g.setPaint(cor);
      g.fill(new RoundRectangle2D.Float(x, base - alt, barra, alt, barra, barra));
      // reflexo abaixo da base
      if (!Desempenho.leve()) {
        g.setPaint(
            new GradientPaint(
                0, base + 2, new Color(0xD4, 0xAF, 0x52, 0x3C), 0, base + 2 + altoRefl, new Color(0xD4, 0xAF, 0x52, 0)));
        g.fill(new RoundRectangle2D.Float(x, base + 2, barra, Math.min(altoRefl, alt * 0.45f), barra, barra));
      }
      // marca do pico
      float pico = picosEspectro[i];
      if (pico > 0.04f) {
        g.setColor(new Color(255, 240, 200, 190));
        g.fill(new RoundRectangle2D.Float(x, base - pico * altoMax - 5, barra, 2.5f, 2, 2));
      }
    }
    g.setColor(new Color(255, 255, 255, 18));
    g.fillRect(r.x, (int) base, r.width, 1);

    // The prompt shows only when stopped and quiet, so it does not flash over bars that are still
    // decaying.
    if (!m.tocando && nivel < 0.01f) {
      texto(g, m.pronto ? (m.falha != null ? m.falha : "Aperte ▶ para ouvir") : "Preparando o som…",
          r.x + r.width / 2, (int) (base - altoMax * 0.42f), SUAVE, 13, true);
    }
  }

  /** A onda grande do áudio, com os tempos embaixo. */
  private void onda(Graphics2D g) {
    Rectangle r = rOnda;
    desenharOnda(g, r, 3f, 1.5f, true);

    g.setFont(Tema.fonte(12, Font.BOLD));
    double posMostrada = posicaoMostrada();
    g.setColor(OURO_CLARO);
    g.drawString(tempo(posMostrada), r.x, r.y + r.height + 20);
    String total = m.duracao > 0 ? tempo(m.duracao) : "—";
    g.setColor(SUAVE);
    g.drawString(total, r.x + r.width - g.getFontMetrics().stringWidth(total), r.y + r.height + 20);

    OndaAudio o = m.onda;
    if (o != null && !o.completa() && m.duracao > 0) {
      // Capped at 99% so the read percentage never says 100 before the wave is complete.
      int pct = (int) Math.min(99, o.segundosLidos() / m.duracao * 100);
      texto(g, "lendo a faixa de áudio… " + pct + "%", r.x + r.width / 2, r.y + r.height + 20, FRACO, 11, true);
    }
  }

  /**
   * Desenha a onda em barras: as já tocadas em dourado, as demais apagadas.
   * Na versão grande há brilho junto à agulha, dica do ponteiro e a agulha.
   */
  private void desenharOnda(Graphics2D g, Rectangle r, float barra, float gap, boolean grande) {
    OndaAudio o = m.onda;
    double dur = m.duracao;
    float mid = r.y + r.height / 2f;

    g.setColor(new Color(255, 255, 255, 10));
    g.fill(new RoundRectangle2D.Float(r.x - 8, r.y - 6, r.width + 16, r.height + 12, 14, 14));

    // With no wave yet, or an unknown duration, a dotted line stands in for the bars.
    if (o == null || dur <= 0) {
      // sem onda ainda: uma linha de pontos
      g.setColor(new Color(255, 255, 255, 30));
      for (float x = r.x; x < r.x + r.width; x += barra + gap) {
        g.fill(new Ellipse2D.Float(x, mid - 1, 2, 2));
      }
      if (m.pronto && !m.temSom) {
        texto(g, "sem som", r.x + r.width / 2, (int) mid + 4, FRACO, 11, true);
      }
      return;
    }

    double posMostrada = posicaoMostrada();
    float xAgulha = (float) (r.x + posMostrada / dur * r.width);
    // The scale is shared with the other sources so their bars compare. The 0.05 floor avoids
    // dividing by a near-zero peak.
    float pico = Math.max(0.05f, maiorPico());

    // logo após uma troca de fonte, a onda anterior se transforma na nova
    OndaAudio deSai = anterior != null && anterior.onda != null
        && anterior.duracao > 0 ? anterior.onda : null;
    float velhaSai = deSai == null ? 1f
        : suave(Math.min(1f, (System.nanoTime() - trocaEm) / 420_000_000f));

    // Whole bars that fit the width; any leftover pixels stay empty on the right.
    int n = (int) (r.width / (barra + gap));
    LinearGradientPaint cor = new LinearGradientPaint(
        0, r.y, 0, r.y + r.height,
        new float[] {0f, 0.5f, 1f},
        new Color[] {OURO_CLARO, OURO, OURO_ESCURO});

    double lidos = o.segundosLidos();
    float[] picos = (grande ? picosGrande : picosMini).de(o, n, dur);
    // Old peaks are computed only while the morph is still running.
    float[] picosVelhos = deSai != null && velhaSai < 1f
        ? (grande ? picosVelhaGrande : picosVelhaMini).de(deSai, n, anterior.duracao) : null;
    for (int i = 0; i < n; i++) {
      float x = r.x + i * (barra + gap);
      float pk = picos[i];
      // A negative peak marks a slice not read yet, which is drawn as a faint dot.
      if (pk < 0) {
        // trecho ainda não lido
        g.setColor(new Color(255, 255, 255, 26));
        g.fill(new Ellipse2D.Float(x, mid - 1, 2, 2));
        continue;
      }
      float energia = pk / pico;
      if (picosVelhos != null) {
        float velha = Math.max(0, picosVelhos[i]) / pico;
        energia = velha + (energia - velha) * velhaSai;
      }
      // Energy raised to the power 0.8 lifts quiet passages. Bars extend equally above and below
      // the middle line and are at least 1.5 px tall.
      float alt = Math.max(1.5f, (float) Math.pow(energia, 0.8) * (r.height / 2f - 2));
      // A bar counts as played once its centre is at or left of the needle.
      boolean tocada = x + barra / 2 <= xAgulha;
      if (tocada) {
        g.setPaint(cor);
        float dist = xAgulha - x;
        if (dist < 46 && grande) {
          // brilho que se apaga com a distância da agulha
          float intens = 1f - dist / 46f;
          g.fill(new RoundRectangle2D.Float(x, mid - alt, barra, alt * 2, barra, barra));
          g.setColor(new Color(255, 248, 225, (int) (110 * intens)));
        }
      } else {
        g.setColor(AINDA);
      }
      g.fill(new RoundRectangle2D.Float(x, mid - alt, barra, alt * 2, barra, barra));
    }

    // frente da leitura enquanto a onda não está completa
    if (!o.completa()) {
      // A fading band marks how far reading has got.
      float xFim = (float) (r.x + Math.min(1, lidos / dur) * r.width);
      g.setPaint(new GradientPaint(xFim - 50, 0, new Color(0xD4, 0xAF, 0x52, 0), xFim, 0, new Color(0xF0, 0xDA, 0x9A, 120)));
      g.fill(new Rectangle2DF(xFim - 50, r.y, 50, r.height));
    }

    // The hover balloon shows the time under the pointer, but not during a drag, which has its own
    // balloon.
    if (grande && alvoPonteiro.equals("onda") && ponteiroX >= r.x && !arrastando) {
      g.setColor(new Color(255, 255, 255, 90));
      g.fill(new Rectangle2DF(ponteiroX, r.y, 1, r.height));
      balao(g, tempo((ponteiroX - r.x) / (double) r.width * dur), ponteiroX, r.y - 10);
    }
    if (grande) {
      cursor(g, xAgulha, r.y - 6, r.y + r.height + 6, true);
    }

    if (arrastando && grande) {
      balao(g, tempo(posMostrada), (int) xAgulha, r.y - 10);
    }
  }

  /** O maior pico entre a onda atual e as ondas completas, para uma escala comum. */
  private float maiorPico() {
    // The current wave counts even while partial, but other sources count only when complete, so
    // their partial reads cannot shift the scale.
    float pk = m.onda == null ? 0 : m.onda.maximo();
    for (Midia outra : midias) {
      if (outra != null && outra.onda != null && outra.onda.completa()) {
        pk = Math.max(pk, outra.onda.maximo());
      }
    }
    return pk;
  }

  /** A agulha: halo, linha e bolinha no topo. */
  private void cursor(Graphics2D g, float x, float topo, float base, boolean brilha) {
    // Three halo layers widen with nivel on the bright version, under a solid line and a round
    // knob.
    float inten = brilha ? nivel * 6 : 0;
    for (int r = 3; r >= 1; r--) {
      g.setColor(new Color(0xF0, 0xDA, 0x9A, 22 + (3 - r) * 10));
      float e = 2 + r * 3 + inten;
      g.fill(new RoundRectangle2D.Float(x - e / 2, topo, e, base - topo, e, e));
    }
    g.setColor(new Color(0xFF, 0xF4, 0xD6));
    g.fill(new RoundRectangle2D.Float(x - 1.25f, topo, 2.5f, base - topo, 2.5f, 2.5f));
    float d = brilha ? 6.5f : 5.5f;
    g.setPaint(new GradientPaint(0, topo - d, OURO_CLARO, 0, topo + d, OURO));
    g.fill(new Ellipse2D.Float(x - d, topo - d, d * 2, d * 2));
    g.setColor(new Color(0xFF, 0xF8, 0xE6));
    g.fill(new Ellipse2D.Float(x - 2, topo - 2, 4, 4));
  }

  /** Balão com um texto curto acima de um ponto. */
  private void balao(Graphics2D g, String rotulo, int xPonta, int yPonta) {
    g.setFont(Tema.fonte(11, Font.BOLD));
    int w = g.getFontMetrics().stringWidth(rotulo) + 14;
    int h = 20;
    // The balloon is clamped to stay 4 px inside the component's width.
    int x = Math.max(4, Math.min(getWidth() - w - 4, xPonta - w / 2));
    int y = yPonta - h - 4;
    g.setColor(new Color(0, 0, 0, 120));
    g.fill(new RoundRectangle2D.Float(x, y + 2, w, h, 10, 10));
    g.setColor(new Color(0x232835));
    g.fill(new RoundRectangle2D.Float(x, y, w, h, 10, 10));
    g.setColor(new Color(0xD4, 0xAF, 0x52, 160));
    g.draw(new RoundRectangle2D.Float(x + 0.5f, y + 0.5f, w - 1, h - 1, 10, 10));
    g.setColor(TEXTO);
    g.drawString(rotulo, x + 7, y + 14);
  }

  // ---------------- vídeo ----------------

  private void video(Graphics2D g) {
    Rectangle r = rVideo;
    RoundRectangle2D.Float moldura = new RoundRectangle2D.Float(r.x, r.y, r.width, r.height, 16, 16);
    // sombra
    for (int e = Desempenho.leve() ? 2 : 8; e >= 1; e--) {
      g.setColor(new Color(0, 0, 0, Desempenho.leve() ? 30 : 10));
      g.fill(
          new RoundRectangle2D.Float(
              r.x - e, r.y - e + 6, r.width + 2 * e, r.height + 2 * e, 16 + e, 16 + e));
    }
    g.setColor(Color.BLACK);
    g.fill(moldura);

    // The decoded frame is preferred over the poster thumbnail.
    BufferedImage pronta = m.quadro != null ? m.quadro : m.poster;
    // durante o arrasto mostra a miniatura da posição arrastada
    if (arrastando) {
      BufferedImage c = m.miniaturaEm(posicaoMostrada());
      if (c != null) {
        pronta = c;
      }
    }

    Shape antes = g.getClip();
    g.clip(moldura);
    // On Windows the image is drawn in device pixels; elsewhere it is fitted in user space.
    if (pronta != null && Plataforma.atual().ehWindows()) {
      desenharNoDispositivo(g, pronta, r);
    } else if (pronta != null) {
      double esc = Math.min(r.width / (double) pronta.getWidth(),
          r.height / (double) pronta.getHeight());
      int fw = (int) Math.round(pronta.getWidth() * esc);
      int fh = (int) Math.round(pronta.getHeight() * esc);
      g.drawImage(pronta, r.x + (r.width - fw) / 2, r.y + (r.height - fh) / 2, fw, fh, null);
    } else if (m.pronto && (!m.temImagem || !m.esperandoImagem())) {
      // carregado e sem imagem: explica o motivo
      if (Plataforma.atual().ehWindows()) {
        textoEmLinhas(g, m.falha != null ? m.falha : fraseSemImagemWindows(
            m.info, m.leitorNaCarga, m.motivoLeitorWindows(), m.temSom), r, SUAVE, 12, true);
      } else {
        texto(
            g,
            m.falha != null
                ? m.falha
                : (MidiaNativa.disponivel()
                ? "a imagem deste vídeo não pôde ser lida — o som toca normalmente"
                : "a imagem do vídeo aparece no Mac; aqui toca só o som"),
            r.x + r.width / 2,
            r.y + r.height / 2,
            SUAVE,
            12,
            true);
      }
    } else {
      brilhoDeEspera(g, r);
    }

    // escurece a base para o tempo ficar legível
    g.setPaint(new GradientPaint(0, r.y + r.height - 70, new Color(0, 0, 0, 0), 0, r.y + r.height, new Color(0, 0, 0, 150)));
    g.fillRect(r.x, r.y + r.height - 70, r.width, 70);

    g.setClip(antes);
    g.setColor(new Color(255, 255, 255, 22));
    g.draw(new RoundRectangle2D.Float(r.x + 0.5f, r.y + 0.5f, r.width - 1f, r.height - 1f, 16, 16));

    g.setFont(Tema.fonte(12, Font.BOLD));
    String tc = tempo(posicaoMostrada()) + (m.duracao > 0 ? "  /  " + tempo(m.duracao) : "");
    g.setColor(new Color(255, 255, 255, 220));
    g.drawString(tc, r.x + 16, r.y + r.height - 14);

    // The big play overlay shows when stopped and there is an image, or loading is not finished,
    // but not while an empty video still waits for its image.
    boolean esperando = pronta == null && m.ehVideo && m.esperandoImagem();
    if (!m.tocando && (pronta != null || !m.pronto) && !esperando) {
      float cx = (float) r.getCenterX();
      float cy = (float) r.getCenterY();
      boolean h = alvoPonteiro.equals("video");
      float raio = h ? 42 : 38;
      g.setColor(new Color(8, 10, 14, 150));
      g.fill(new Ellipse2D.Float(cx - raio, cy - raio, raio * 2, raio * 2));
      g.setColor(new Color(0xF0, 0xDA, 0x9A, h ? 200 : 130));
      g.setStroke(new BasicStroke(1.6f));
      g.draw(new Ellipse2D.Float(cx - raio, cy - raio, raio * 2, raio * 2));
      g.setPaint(new GradientPaint(0, cy - 14, OURO_CLARO, 0, cy + 14, OURO));
      if (m.terminou) {
        icRecomecar(g, cx, cy, 15);
      } else {
        g.fill(triangulo(cx + 3, cy, 16));
      }
    }
  }

  /** Faixa de brilho que passa pela área enquanto a imagem não chega. */
  private void brilhoDeEspera(Graphics2D g, Rectangle r) {
    // The sweep repeats every 1600 ms, moving from 40% left of the box to 40% past its right edge.
    float frente = (System.nanoTime() / 1_000_000L % 1600L) / 1600f;
    float x = r.x - r.width * 0.4f + frente * r.width * 1.8f;
    g.setPaint(new GradientPaint(x - 120, 0, new Color(255, 255, 255, 0), x, 0, new Color(255, 255, 255, 18)));
    g.fillRect(r.x, r.y, r.width, r.height);
    AvisoDePreparo.desenhar(g, r, frente, OURO, OURO_CLARO);
  }

  // ---------------- tira de miniaturas ----------------

  private void tira(Graphics2D g) {
    Rectangle r = rTira;
    RoundRectangle2D.Float clipe = new RoundRectangle2D.Float(r.x, r.y, r.width, r.height, 10, 10);
    g.setColor(new Color(255, 255, 255, 12));
    g.fill(clipe);
    Shape antes = g.getClip();
    g.clip(clipe);

    // The first available thumbnail fixes the tile proportions.
    BufferedImage min = m.miniaturaEm(0);
    double dur = m.duracao;
    if (min != null && dur > 0) {
      // The cached picture is used when possible; otherwise the tiles are drawn directly.
      BufferedImage montada = tiraPronta(g, r, dur, min);
      if (montada != null) {
        g.drawImage(montada,
            new AffineTransform((double) r.width / montada.getWidth(), 0, 0,
            (double) r.height / montada.getHeight(), r.x, r.y), null);
      } else {
        miniaturasDaTira(g, r.x, r.y, r.width, r.height, dur, min);
      }
    } else if (m.esperandoImagem()) {
      brilhoDeEspera(g, r);
    }
    // escurece o que ainda não tocou e marca o progresso no topo
    double pos = posicaoMostrada();
    // Everything right of the needle is darkened, and a gold bar along the top marks progress.
    float xCursor = dur > 0 ? (float) (r.x + pos / dur * r.width) : r.x;
    g.setColor(new Color(9, 11, 16, 150));
    g.fill(new Rectangle2DF(xCursor, r.y, r.x + r.width - xCursor, r.height));
    g.setPaint(new GradientPaint(r.x, 0, OURO_ESCURO, xCursor, 0, OURO_CLARO));
    g.fill(new Rectangle2DF(r.x, r.y, xCursor - r.x, 3));

    g.setClip(antes);
    g.setColor(new Color(255, 255, 255, 34));
    g.draw(new RoundRectangle2D.Float(r.x + 0.5f, r.y + 0.5f, r.width - 1f, r.height - 1f, 10, 10));
  }

  private void miniaturasDaTira(Graphics2D g, int x, int y, int w, int h, double dur, BufferedImage amostral) {
    // The tile width follows the thumbnail's aspect, at least 24 px. Each tile shows the thumbnail
    // nearest its centre time. Example: height 60 at 16:9 gives 107 px tiles.
    int cada = (int) Math.max(24, Math.round(h * (amostral.getWidth() / (double) amostral.getHeight())));
    for (int px = x; px < x + w; px += cada) {
      double no = (px - x + cada / 2.0) / w * dur;
      BufferedImage c = m.miniaturaEm(no);
      if (c != null) {
        g.drawImage(c, px, y, cada, h, null);
      }
      g.setColor(new Color(0, 0, 0, 70));
      g.fillRect(px + cada - 1, y, 1, h);
    }
  }

  /** A tira montada guardada numa imagem, refeita só quando a chave muda. */
  private BufferedImage tiraGuardada;
  private Object[] chaveTira;

  private BufferedImage tiraPronta(Graphics2D g, Rectangle r, double dur, BufferedImage amostral) {
    AffineTransform tx = g.getTransform();
    // Shear or a non-positive scale gives null, and the caller then draws the tiles directly.
    if (tx.getShearX() != 0 || tx.getShearY() != 0
        || tx.getScaleX() <= 0 || tx.getScaleY() <= 0) {
      return null;
    }
    double sx = tx.getScaleX(), sy = tx.getScaleY();
    int cw = (int) Math.ceil(r.width * sx);
    int ch = (int) Math.ceil(r.height * sy);
    // Empty images or images over 6000×1000 device pixels are not cached.
    if (cw <= 0 || ch <= 0 || cw > 6000 || ch > 1000) {
      return null;
    }
    // The key holds everything the picture depends on: source, thumbnail array and progress, size,
    // duration, scale, sample image and interpolation. Any change rebuilds the picture.
    Object[] chave = {m, m.minis, m.minisProntas, m.minisAcabaram,
        r.width, r.height, dur, sx, sy, amostral,
        g.getRenderingHint(RenderingHints.KEY_INTERPOLATION)};
    BufferedImage guardada = tiraGuardada;
    if (guardada != null && Arrays.equals(chave, chaveTira)) {
      return guardada;
    }
    BufferedImage montada = g.getDeviceConfiguration()
        .createCompatibleImage(cw, ch, Transparency.TRANSLUCENT);
    Graphics2D o = montada.createGraphics();
    try {
      o.setRenderingHints(g.getRenderingHints());
      // Drawing at this scale makes the cached image hold device-resolution tiles for a box
      // measured in user units.
      o.scale(cw / (double) r.width, ch / (double) r.height);
      miniaturasDaTira(o, 0, 0, r.width, r.height, dur, amostral);
    } finally {
      o.dispose();
    }
    tiraGuardada = montada;
    chaveTira = chave;
    return montada;
  }

  /** A agulha do vídeo, cobrindo a tira e a onda reduzida. */
  private void cursorDoVideo(Graphics2D g) {
    // One needle spans both the strip and the mini waveform.
    if (m.duracao > 0) {
      cursor(g, (float) (rTira.x + posicaoMostrada() / m.duracao * rTira.width),
          rTira.y - 8, rOndaMini.y + rOndaMini.height + 4, true);
    }
  }

  private void ondaMini(Graphics2D g) {
    desenharOnda(g, rOndaMini, 2f, 1f, false);
  }

  /** Cartão com a miniatura e o tempo sobre a tira, ao passar o ponteiro ou arrastar. */
  private void cartaoFlutuante(Graphics2D g) {
    if (!(alvoPonteiro.equals("tira") || arrastando) || m.duracao <= 0) {
      return;
    }
    Rectangle r = rTira;
    // During a drag the card follows the drag position; otherwise it follows the pointer.
    int px = arrastando ? (int) (r.x + posicaoMostrada() / m.duracao * r.width) : ponteiroX;
    double no = Math.max(0, Math.min(m.duracao, (px - r.x) / (double) r.width * m.duracao));
    BufferedImage c = m.miniaturaEm(no);
    int cw = 196;
    // The card is 196 px wide, with height from the thumbnail's aspect up to 220; portrait
    // thumbnails narrow the card instead. Without a thumbnail, a 34 px bar shows only the time.
    int ch = c == null ? 34 : Math.min((int) Math.round(cw
        * (c.getHeight() / (double) c.getWidth())), 220);
    if (c != null && c.getHeight() > c.getWidth()) {
      cw = (int) Math.round(ch * (c.getWidth() / (double) c.getHeight()));
    }
    // The card is clamped to stay 8 px inside the component's width.
    int x = Math.max(8, Math.min(getWidth() - cw - 8, px - cw / 2));
    int y = r.y - 18 - ch;

    for (int i = 6; i >= 1; i--) {
      g.setColor(new Color(0, 0, 0, 16));
      g.fill(new RoundRectangle2D.Float(x - i, y - i + 4, cw + 2 * i, ch + 2 * i, 12 + i, 12 + i));
    }
    RoundRectangle2D.Float moldura = new RoundRectangle2D.Float(x, y, cw, ch, 12, 12);
    g.setColor(new Color(0x1B1F29));
    g.fill(moldura);
    if (c != null) {
      Shape antes = g.getClip();
      g.clip(moldura);
      g.drawImage(c, x, y, cw, ch, null);
      g.setPaint(new GradientPaint(0, y + ch - 34, new Color(0, 0, 0, 0), 0, y + ch, new Color(0, 0, 0, 170)));
      g.fillRect(x, y + ch - 34, cw, 34);
      g.setClip(antes);
    }
    g.setStroke(new BasicStroke(1.5f));
    g.setColor(OURO);
    g.draw(moldura);
    // bico apontando para a posição na tira
    Path2D seta = new Path2D.Float();
    seta.moveTo(px - 7, y + ch);
    seta.lineTo(px, y + ch + 8);
    seta.lineTo(px + 7, y + ch);
    seta.closePath();
    g.fill(seta);
    texto(g, tempo(no), x + cw / 2, y + ch - 10, Color.WHITE, 12, true);
  }

  // ---------------- controles ----------------

  private void controles(Graphics2D g) {
    for (Rectangle b : new Rectangle[] {rVoltar, rAvancar}) {
      boolean h = alvoPonteiro.equals(b == rVoltar ? "voltar" : "avancar");
      g.setColor(new Color(255, 255, 255, h ? 34 : 16));
      g.fill(new Ellipse2D.Float(b.x, b.y, b.width, b.height));
      g.setColor(new Color(255, 255, 255, h ? 90 : 50));
      g.setStroke(new BasicStroke(1.2f));
      g.draw(new Ellipse2D.Float(b.x + 0.5f, b.y + 0.5f, b.width - 1, b.height - 1));
      icPular(g, (float) b.getCenterX(), (float) b.getCenterY(), b == rAvancar);
    }

    // play, com halo que pulsa com o nível
    Rectangle r = rPlay;
    float cx = (float) r.getCenterX();
    float cy = (float) r.getCenterY();
    boolean h = alvoPonteiro.equals("play");
    // The halo grows with the sound level, and slightly more on hover.
    float raio = 34 + nivel * 16 + (h ? 3 : 0);
    g.setPaint(
        new RadialGradientPaint(
            new Point2D.Float(cx, cy),
            raio + 14,
            new float[] {0.55f, 1f},
            new Color[] {new Color(0xD4, 0xAF, 0x52, m.tocando ? 70 : 40), new Color(0xD4, 0xAF, 0x52, 0)}));
    g.fill(new Ellipse2D.Float(cx - raio - 14, cy - raio - 14, (raio + 14) * 2, (raio + 14) * 2));
    float d = h ? 30 + 1.5f : 30f;
    g.setPaint(new GradientPaint(0, cy - d, OURO_CLARO, 0, cy + d, OURO_ESCURO));
    g.fill(new Ellipse2D.Float(cx - d, cy - d, d * 2, d * 2));
    g.setColor(new Color(255, 248, 225, 150));
    g.setStroke(new BasicStroke(1.2f));
    g.draw(new Ellipse2D.Float(cx - d + 1, cy - d + 1, d * 2 - 2, d * 2 - 2));

    g.setColor(new Color(0x2A1F05));
    if (m.tocando) {
      g.fill(new RoundRectangle2D.Float(cx - 9, cy - 11, 6, 22, 3, 3));
      g.fill(new RoundRectangle2D.Float(cx + 3, cy - 11, 6, 22, 3, 3));
    } else if (m.terminou) {
      icRecomecar(g, cx, cy, 12);
    } else {
      g.fill(triangulo(cx + 3, cy, 13));
    }
  }

  private void dica(Graphics2D g, int W, int H) {
    // The caption line for up and down arrows appears only when there is more than one source.
    String t =
        "↩  tocar ou pausar        ←  →  5 segundos"
            + (fontes.size() > 1 ? "        ↑  ↓  antes e depois" : "")
            + "        espaço  fecha";
    texto(g, t, W / 2, H - 20, FRACO, 11, true);
  }

  // ---------------- formas ----------------

  private static Shape triangulo(float x, float y, float tam) {
    // The triangle spans 1.35 times tam in width and 1.5 times tam in height around the given
    // point.
    Path2D p = new Path2D.Float();
    p.moveTo(x - tam * 0.6f, y - tam * 0.75f);
    p.lineTo(x + tam * 0.75f, y);
    p.lineTo(x - tam * 0.6f, y + tam * 0.75f);
    p.closePath();
    return p;
  }

  /** Seta circular com o "5" no meio. */
  private void icPular(Graphics2D g, float cx, float cy, boolean frente) {
    g.setColor(TEXTO);
    g.setStroke(new BasicStroke(1.7f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
    // Arcs of 300° open in opposite directions for forward and back, with the arrowhead at the
    // open end.
    double inicio = frente ? 60 : 120;
    g.draw(new Arc2D.Float(cx - 10, cy - 10, 20, 20, (float) inicio, frente ? -300 : 300, Arc2D.OPEN));
    float ax = frente ? cx + 5 : cx - 5, ay = cy - 9;
    Path2D a = new Path2D.Float();
    a.moveTo(ax + (frente ? -4 : 4), ay - 3.5f);
    a.lineTo(ax, ay);
    a.lineTo(ax + (frente ? -4 : 4), ay + 3.5f);
    g.draw(a);
    texto(g, "5", (int) cx, (int) cy + 4, TEXTO, 10, true);
  }

  /** Ícone de recomeçar, com a pintura atual. */
  private void icRecomecar(Graphics2D g, float cx, float cy, float raio) {
    // The stroke width scales with the radius. The arc leaves a gap at the top where the arrowhead
    // sits.
    Paint antes = g.getPaint();
    g.setStroke(new BasicStroke(raio / 5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
    g.draw(new Arc2D.Float(cx - raio, cy - raio, raio * 2, raio * 2, 90, 290, Arc2D.OPEN));
    Path2D a = new Path2D.Float();
    float ay = cy - raio;
    a.moveTo(cx - raio * 0.15f, ay - raio * 0.45f);
    a.lineTo(cx + raio * 0.35f, ay);
    a.lineTo(cx - raio * 0.15f, ay + raio * 0.45f);
    a.closePath();
    g.fill(a);
    g.setPaint(antes);
  }

  /** Retângulo em {@code float} que nunca tem largura ou altura negativa. */
  private static final class Rectangle2DF extends Rectangle2D.Float {
    private static final long serialVersionUID = 1L;

    Rectangle2DF(float x, float y, float w, float h) {
      super(x, y, Math.max(0, w), Math.max(0, h));
    }
  }

  // ---------------- texto ----------------

  private static void texto(Graphics2D g, String t, int cx, int y, Color cor, int tam, boolean negrito) {
    // The text is centred horizontally on cx; y is the baseline.
    g.setFont(Tema.fonte(tam, negrito ? Font.BOLD : Font.PLAIN));
    g.setColor(cor);
    g.drawString(t, cx - g.getFontMetrics().stringWidth(t) / 2, y);
  }

  static boolean imagemLegivel(MidiaNativa.Info info) {
    // Readable only if the info reports a video stream that can also be decoded.
    return info != null && info.video && info.decodifica;
  }

  /** A frase que explica, no Windows, por que o vídeo aparece sem imagem. */
  static String fraseSemImagemWindows(MidiaNativa.Info info,
      boolean leitorNaCarga, String motivoLeitor, boolean temSom) {
    String motivo = semPontoFinal(motivoLeitor);
    String quebra;
    // A missing decoder takes precedence; then a reader that ran but failed; then a reader that
    // was never available. The sound clause is added in every case.
    if (info != null && info.video && !info.decodifica) {
      String motivoFormato = semPontoFinal(info.motivo);
      quebra = "a imagem deste vídeo não aparece neste computador: "
          + (!motivoFormato.isEmpty() ? motivoFormato
          : "falta o decodificador do formato "
          + (info.codec.isEmpty() ? "deste vídeo" : info.codec));
    } else if (leitorNaCarga) {
      quebra = "a imagem deste vídeo não pôde ser lida"
          + (motivo.isEmpty() ? "" : ": " + motivo);
    } else {
      quebra = "este computador não leu a imagem do vídeo"
          + (motivo.isEmpty() ? "" : ": " + motivo);
    }
    return quebra + (temSom
        ? " — o som toca normalmente"
        : ", e este vídeo não tem som");
  }

  private static String semPontoFinal(String texto) {
    // null gives an empty string. Trailing periods are removed repeatedly, together with the
    // spaces before them.
    String limpo = texto == null ? "" : texto.trim();
    while (limpo.endsWith(".")) {
      limpo = limpo.substring(0, limpo.length() - 1).trim();
    }
    return limpo;
  }

  private static void textoEmLinhas(Graphics2D g, String texto, Rectangle caixa,
      Color cor, int tam, boolean negrito) {
    // Up to four lines within the box width minus 48 px, at least 120 px, centred vertically as a
    // block.
    g.setFont(Tema.fonte(tam, negrito ? Font.BOLD : Font.PLAIN));
    List<String> linhas = quebrarEmLinhas(
        texto, Math.max(120, caixa.width - 48), 4, g.getFontMetrics()::stringWidth);
    int altura = g.getFontMetrics().getHeight();
    int y = caixa.y + caixa.height / 2 - (linhas.size() - 1) * altura / 2;
    for (String quebra : linhas) {
      texto(g, quebra, caixa.x + caixa.width / 2, y, cor, tam, negrito);
      y += altura;
    }
  }

  /** Quebra o texto em linhas até a largura dada; além do máximo, a última termina em reticências. */
  static List<String> quebrarEmLinhas(String texto, int larguraMaxima,
      int linhasMaximas, ToIntFunction<String> larguraDo) {
    // Greedy word wrap. A word wider than the limit still gets a line of its own, because a line
    // breaks only when it already holds text. Empty or null text gives no lines.
    final List<String> linhas = new ArrayList<>();
    StringBuilder atual = new StringBuilder();
    for (String palavra : (texto == null ? "" : texto.trim()).split("\\s+")) {
      String candidato = atual.length() == 0 ? palavra : atual + " " + palavra;
      if (atual.length() > 0 && larguraDo.applyAsInt(candidato) > larguraMaxima) {
        linhas.add(atual.toString());
        atual = new StringBuilder(palavra);
      } else {
        atual = new StringBuilder(candidato);
      }
    }
    if (atual.length() > 0) {
      linhas.add(atual.toString());
    }
    // Example with a limit of 2: lines A, B, C become A and "B…", with B shortened one character
    // at a time until it fits with the ellipsis.
    if (linhas.size() > linhasMaximas) {
      List<String> cortadas = new ArrayList<>(linhas.subList(0, linhasMaximas));
      String ultima = cortadas.get(linhasMaximas - 1);
      while (ultima.length() > 1 && larguraDo.applyAsInt(ultima + "…") > larguraMaxima) {
        ultima = ultima.substring(0, ultima.length() - 1);
      }
      cortadas.set(linhasMaximas - 1, ultima + "…");
      return cortadas;
    }
    return linhas;
  }

  private static String encurtar(Graphics2D g, String texto, int larguraMax) {
    FontMetrics fm = g.getFontMetrics();
    // Text that fits is returned unchanged. Otherwise at least 4 characters are kept before the
    // ellipsis, even if that still overflows.
    if (fm.stringWidth(texto) <= larguraMax) {
      return texto;
    }
    String t = texto;
    while (t.length() > 4 && fm.stringWidth(t + "…") > larguraMax) {
      t = t.substring(0, t.length() - 1);
    }
    return t + "…";
  }

  /** Suavização cúbica de saída. */
  private static float suave(float x) {
    // Example: 0.5 gives 0.875, so motion is fast at first and slows near the end.
    return 1 - (1 - x) * (1 - x) * (1 - x);
  }

  /** Tempo como {@code m:ss} ou {@code h:mm:ss}. */
  static String tempo(double segundos) {
    // Negative or NaN becomes 0, and fractions are dropped. Example: 3725 gives 1:02:05, and 65.9
    // gives 1:05.
    if (segundos < 0 || Double.isNaN(segundos)) {
      segundos = 0;
    }
    long t = (long) Math.floor(segundos);
    long h = t / 3600;
    long min = (t % 3600) / 60;
    long s = t % 60;
    return h > 0
        ? String.format(Locale.ROOT, "%d:%02d:%02d", h, min, s)
        : String.format(Locale.ROOT, "%d:%02d", min, s);
  }

  /** A posição a mostrar: a do arrasto, a da busca pendente ou a real. */
  private double posicaoMostrada() {
    // During a drag the dragged time wins; then a pending skip; then the live clock.
    return arrastando && posicaoArrasto >= 0
        ? posicaoArrasto
        : alvoAdiado >= 0 ? alvoAdiado : m.posicao();
  }

  // =========================================================================
  // MOUSE
  // =========================================================================

  private final class Rato extends MouseAdapter {
    /** A barra em que o arrasto começou. */
    private Rectangle barraArrastada;

    /**
     * Checked in order, so buttons and segments win over the larger bar areas around them.
     */
    private String alvo(int x, int y) {
      if (rPlay.contains(x, y)) {
        return "play";
      }
      if (rVoltar.contains(x, y)) {
        return "voltar";
      }
      if (rAvancar.contains(x, y)) {
        return "avancar";
      }
      if (rSeg.contains(x, y)) {
        return "seg";
      }
      if (m.ehVideo) {
        // áreas de toque um pouco maiores que as barras
        if (new Rectangle(rTira.x, rTira.y - 10, rTira.width, rTira.height + 20).contains(x, y)) {
          return "tira";
        }
        if (new Rectangle(rOndaMini.x, rOndaMini.y - 4, rOndaMini.width, rOndaMini.height + 8)
                .contains(x, y)) {
          return "ondaMini";
        }
        if (rVideo.contains(x, y)) {
          return "video";
        }
      } else if (new Rectangle(
              rOnda.x - 8, rOnda.y - 12, rOnda.width + 16, rOnda.height + 24)
          .contains(x, y)) {
        return "onda";
      }
      return "";
    }

    /** A barra de tempo correspondente ao alvo, ou {@code null}. */
    private Rectangle barraDe(String alvo) {
      return switch (alvo) {
        case "onda" -> rOnda;
        case "ondaMini" -> rOndaMini;
        case "tira" -> rTira;
        default -> null;
      };
    }

    /** O tempo correspondente ao x dentro da barra. */
    private double tempoEm(Rectangle barra, int x) {
      // The fraction is clamped to [0, 1], so dragging past either end pins to the start or the
      // end.
      return Math.max(0, Math.min(1, (x - barra.x) / (double) barra.width)) * m.duracao;
    }

    @Override
    public void mouseMoved(MouseEvent e) {
      ponteiroX = e.getX();
      ponteiroY = e.getY();
      String novo = alvo(e.getX(), e.getY());
      boolean mudou = !novo.equals(alvoPonteiro);
      alvoPonteiro = novo;
      setCursor(novo.isEmpty() ? Cursor.getDefaultCursor() : Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      // sobre uma barra, a dica acompanha o ponteiro
      if (mudou || barraDe(novo) != null) {
        repaint();
      }
    }

    @Override
    public void mouseExited(MouseEvent e) {
      alvoPonteiro = "";
      ponteiroX = -1;
      repaint();
    }

    @Override
    public void mousePressed(MouseEvent e) {
      // Only the left button acts; other buttons are ignored.
      if (!SwingUtilities.isLeftMouseButton(e)) {
        return;
      }
      String al = alvo(e.getX(), e.getY());
      Rectangle barra = barraDe(al);
      // A drag starts only with a known duration. Otherwise a press on a bar falls through to the
      // switch below and does nothing.
      if (barra != null && m.duracao > 0) {
        // começa o arrasto: descarta a busca pendente e pausa
        buscaAdiada.stop();
        alvoAdiado = -1;
        barraArrastada = barra;
        arrastando = true;
        tocavaAntesDeArrastar = m.tocando;
        if (tocavaAntesDeArrastar) {
          m.pausar();
        }
        posicaoArrasto = tempoEm(barra, e.getX());
        animar();
        return;
      }
      switch (al) {
        case "play", "video" -> alternarTocar();
        case "voltar" -> pular(-5);
        case "avancar" -> pular(5);
        case "seg" -> trocarFonte(
            Math.max(0, Math.min(fontes.size() - 1, segmentoEm(e.getX()))));
        default -> {
        }
      }
    }

    @Override
    public void mouseDragged(MouseEvent e) {
      ponteiroX = e.getX();
      if (arrastando && barraArrastada != null) {
        posicaoArrasto = tempoEm(barraArrastada, e.getX());
        repaint();
      }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
      if (!arrastando) {
        return;
      }
      // The drag state is cleared before seeking. buscar runs while paused and decodes a frame; if
      // it was playing before, tocar then reopens at the destination.
      double destino = posicaoArrasto;
      arrastando = false;
      barraArrastada = null;
      posicaoArrasto = -1;
      m.buscar(destino);
      if (tocavaAntesDeArrastar) {
        m.tocar();
      }
      animar();
    }
  }
}
