/*
 * Runs a separate Windows helper converter process to probe what media this machine supports and
 * to compress video, encode AAC, decode audio, read file details and convert images. Every call
 * goes through executar, which starts the process, reads its merged output line by line, kills it
 * at a deadline, and wraps the lines in a Resultado that parses the "erro", "ok" and "aviso"
 * lines. The probe result is shared in static volatile fields: a lasting answer in guardada, and a
 * passing failure in transitoria with a counter. capacidades() runs at most one probe at a time
 * under SONDA and spaces out retries; sondarEmSegundoPlano repeats the probe on a daemon
 * scheduler. ThreadLocals hold why the last info or image call failed, so callers must read them
 * on the same thread right after a call returns null or -1.
 */
package com.galleto.assinador;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.DoubleConsumer;

/**
 * Recursos de mídia do Windows, feitos pelo conversor auxiliar (lexsigner-midia.exe), que roda em
 * processo separado com prazo.
 */
public final class MidiaWindows {

  /**
   * Every member is static, so the class is never created.
   */
  private MidiaWindows() {}

  // Pausa entre uma sondagem que falhou e a próxima tentativa.
  private static final long PAUSA_APOS_FALHA_NS() {
    // Reads the seconds from a system property on every call, 30 by default, and turns them into
    // nanoseconds for comparison with System.nanoTime(); for example 30 becomes 30_000_000_000.
    // The long literal keeps the product from overflowing int.
    return 1_000_000_000L * Integer.getInteger("lexsigner.midia.pausaSondaS", 30);
  }

  // Quantas sondagens seguidas podem falhar antes de parar de repetir sozinho.
  public static int tentativasMax() {
    // Math.max keeps at least one attempt, so a property of 0 or less still gives 1. After that
    // first failure, respostaRapida serves the stored failure and does not probe again.
    return Math.max(1, Integer.getInteger("lexsigner.midia.tentativasSonda", 3));
  }

  // Folga somada ao prazo do conversor antes de encerrá-lo à força.
  private static int graca() {
    // Added to the deadline handed to the helper, so the helper can stop on its own before
    // executar kills it. For the probe with defaults, the process limit is 45 + 20 = 65 seconds.
    return Integer.getInteger("lexsigner.midia.gracaS", 20);
  }

  // Prazo que o conversor recebe para a sondagem.
  private static int prazoSondaS() {
    // Passed to the helper as --prazo; default 45 seconds.
    return Integer.getInteger("lexsigner.midia.prazoSondaS", 45);
  }

  /** O que o conversor auxiliar informou sobre este Windows. */
  public static final class Capacidades {
    /** O conversor respondeu à sondagem na versão esperada. */
    public final boolean sondado;
    /** O conversor auxiliar existe na pasta do programa. */
    public final boolean auxiliarPresente;

    /**
     * Like every flag read through bool(), this is true only when the probe map holds Boolean.TRUE
     * under its key. It is false for a null map, a missing key, or a value that is not a boolean.
     */
    public final boolean mediaFoundation;
    public final boolean mp4;
    /** Codificador de vídeo H.264. */
    public final boolean h264Codifica;
    /** Decodificador de vídeo H.264. */
    public final boolean h264Decodifica;
    public final boolean hevcDecodifica;
    /** Codificador de áudio AAC. */
    public final boolean aacCodifica;
    public final boolean aacCodificaMono;
    public final boolean aacDecodifica;
    /**
     * Parsed from the key edicaoN like the other flags.
     */
    public final boolean edicaoN;
    public final boolean wic;
    public final boolean wicTiff;
    /** O WIC abre fotos HEIC/HEIF. */
    public final boolean wicHeic;
    public final boolean wicWebp;
    /** O conversor consegue tirar a imagem de um vídeo para a prévia. */
    public final boolean quadrosPrevia;
    /** O WIC abre o HEIC e há decodificador HEVC. */
    public final boolean wicHeicPronto;
    /** Decodificador de áudio WMA. */
    public final boolean wmaDecodifica;
    /** O conversor informou se decodifica WMA. */
    public final boolean wmaConhecido;
    /**
     * Built in the constructor, with the Media Foundation reason taking precedence over the H.264
     * encoder reason.
     */
    public final String motivoVideo;
    /**
     * Also prefers the Media Foundation reason, then falls back to the AAC encoder reason.
     */
    public final String motivoAac;
    public final String motivoHeic;
    public final String motivoHevc;
    public final String motivoWma;
    /**
     * Reason used when no valid probe exists (not on Windows, helper missing, failure, or version
     * mismatch); the constructor turns null into "".
     */
    public final String motivoGeral;
    /** O conversor informou se tira quadros para a prévia. */
    public final boolean quadrosConhecido;
    /**
     * Used by semQuadros when Media Foundation exists but frame preview is still unavailable.
     */
    public final String motivoH264Decodifica;

    /**
     * Every case without a valid probe passes a null map, which leaves all flags false and all
     * helper reasons empty. In that case only motivoGeral carries text.
     */
    Capacidades(
        boolean sondado,
        boolean auxiliarPresente,
        Map<String, Object> mapa,
        String motivoGeral
    ) {
      this.sondado = sondado;
      this.auxiliarPresente = auxiliarPresente;
      this.mediaFoundation = bool(mapa, "mediaFoundation");
      this.mp4 = bool(mapa, "mp4");
      this.h264Codifica = bool(mapa, "h264Codifica");
      this.h264Decodifica = bool(mapa, "h264Decodifica");
      this.hevcDecodifica = bool(mapa, "hevcDecodifica");
      this.aacCodifica = bool(mapa, "aacCodifica");
      this.aacCodificaMono = bool(mapa, "aacCodificaMono");
      this.aacDecodifica = bool(mapa, "aacDecodifica");
      this.edicaoN = bool(mapa, "edicaoN");
      this.wic = bool(mapa, "wic");
      this.wicTiff = bool(mapa, "wicTiff");
      this.wicHeic = bool(mapa, "wicHeic");
      this.wicWebp = bool(mapa, "wicWebp");
      this.quadrosPrevia = bool(mapa, "quadrosPrevia");
      // Records whether the key was present, apart from its value, so motivoSemWma can avoid
      // blaming a helper that simply does not report WMA.
      this.wmaConhecido = mapa != null && mapa.containsKey("wmaDecodifica");
      this.wmaDecodifica = bool(mapa, "wmaDecodifica");
      // Sem a chave wicHeicPronto, deduz de wicHeic e hevcDecodifica.
      this.wicHeicPronto = mapa != null && mapa.containsKey("wicHeicPronto")
          ? bool(mapa, "wicHeicPronto")
          : wicHeic && hevcDecodifica;
      // Each helper reason is read with "" as the default, so the isEmpty checks in the sem*
      // methods can choose between the helper's text and a built-in phrase.
      String vmf = Json.textoDe(mapa == null ? null : mapa.get("motivoMediaFoundation"), "");
      String vh264 = Json.textoDe(mapa == null ? null : mapa.get("motivoH264Codifica"), "");
      // For example, if motivoMediaFoundation is "x" and motivoH264Codifica is "y", motivoVideo is
      // "x". If the first is empty, it is "y".
      this.motivoVideo = !vmf.isEmpty() ? vmf : vh264;
      String vaac = Json.textoDe(mapa == null ? null : mapa.get("motivoAacCodifica"), "");
      this.motivoAac = !vmf.isEmpty() ? vmf : vaac;
      this.motivoHeic = Json.textoDe(mapa == null ? null : mapa.get("motivoHeic"), "");
      this.motivoHevc = Json.textoDe(mapa == null ? null : mapa.get("motivoHevc"), "");
      this.motivoWma = Json.textoDe(mapa == null ? null : mapa.get("motivoWma"), "");
      // A null argument becomes "", so motivoGeral is never null.
      this.motivoGeral = motivoGeral == null ? "" : motivoGeral;
      // Presence of the key separates an older helper that does not report frames from one that
      // reports false; semQuadros words its answer differently for each.
      this.quadrosConhecido = mapa != null && mapa.containsKey("quadrosPrevia");
      this.motivoH264Decodifica = Json.textoDe(mapa == null ? null : mapa.get("motivoH264Decodifica"), "");
    }

    /**
     * Only an actual Boolean.TRUE counts; a string "true" or the number 1 read as false.
     */
    private static boolean bool(Map<String, Object> mapa, String chave) {
      return mapa != null && Boolean.TRUE.equals(mapa.get(chave));
    }

    /** Pode compactar o vídeo (MP4 com H.264) neste Windows? */
    public boolean compactaVideo() {
      // A failed, mismatched or missing probe has sondado false, so this is always false in those
      // cases.
      return sondado && auxiliarPresente && mediaFoundation && mp4 && h264Codifica;
    }

    /** Pode gravar o áudio em M4A (AAC) neste Windows? */
    public boolean codificaM4a() {
      return sondado && auxiliarPresente && mediaFoundation && mp4 && aacCodifica;
    }

    /** Por que não compacta o vídeo, ou {@code null} se compacta. */
    public String semVideo() {
      // Three outcomes: null when encoding is possible; the helper's reason or a fixed phrase
      // after a valid probe; otherwise motivoGeral. That last case also covers a helper that
      // exists but failed or mismatched, because sondado is false there.
      if (compactaVideo()) return null;
      if (auxiliarPresente && sondado) {
        return motivoVideo.isEmpty()
            ? "este Windows não trouxe o codificador de vídeo H.264"
            : motivoVideo;
      }
      return motivoGeral;
    }

    /** Por que não grava M4A, ou {@code null} se grava. */
    public String semM4a() {
      // Same three outcomes as semVideo, applied to the AAC encoder.
      if (codificaM4a()) return null;
      if (auxiliarPresente && sondado) {
        return motivoAac.isEmpty()
            ? "este Windows não trouxe o codificador de áudio AAC"
            : motivoAac;
      }
      return motivoGeral;
    }

    /** Por que não há prévia de quadros de vídeo, ou vazio se há. */
    public String semQuadros() {
      // Returns "" rather than null when preview is possible, unlike semVideo and semM4a. The
      // checks run in order: the helper does not report frames, then Media Foundation is missing,
      // then the H.264 decoder reason.
      if (sondado && auxiliarPresente && quadrosPrevia) return "";
      if (auxiliarPresente && sondado) {
        if (!quadrosConhecido) {
          return "o conversor de mídia instalado é de uma versão anterior, que não lê a imagem do "
              + "vídeo; reinstale o LexSigner com o instalador completo";
        }
        if (!mediaFoundation)
          return motivoVideo.isEmpty() ? "o Media Foundation não existe neste Windows" : motivoVideo;
        return motivoH264Decodifica.isEmpty()
            ? "este Windows não traz o decodificador de vídeo H.264; "
                + "se for uma edição N, instale o Media Feature Pack"
            : motivoH264Decodifica;
      }
      return motivoGeral;
    }
  }

  // Resultado definitivo da sondagem.
  private static volatile Capacidades guardada;
  // Última falha passageira da sondagem.
  private static volatile Falha transitoria;
  /**
   * Consecutive passing failures. Only falhouAgora increments it, and that runs inside sondar
   * under SONDA; forcarNovaSondagem and esquecerParaTeste reset it.
   */
  private static volatile int falhasSeguidas;
  /**
   * True while the thread holding SONDA runs sondar; status methods read it without taking the
   * lock.
   */
  private static volatile boolean sondando;

  /**
   * Lock that serializes probes. A caller that waited on it rechecks respostaRapida and reuses the
   * answer the previous holder stored.
   */
  private static final Object SONDA = new Object();

  /** Em que pé está a sondagem do conversor. */
  public enum Estado {
    /** Ainda não sondado. */
    NAO_FEITA,
    /** Sondagem em curso. */
    SONDANDO,
    /** A última sondagem falhou. */
    FALHOU,
    /** Resultado guardado. */
    PRONTA
  }

  /** Saída de uma execução do conversor auxiliar. */
  public static final class Resultado {
    /**
     * The process exit code, or -1 on timeout, when the process is still alive, or for results
     * built without running the helper.
     */
    public final int codigo;
    /**
     * Output lines kept by executar. Progress lines go to the callback when there is one, and at
     * most 4000 lines are kept.
     */
    public final List<String> linhas;
    public final boolean estourouPrazo;
    /**
     * Second word of the first "erro" line.
     */
    public final String nomeErro;
    public final String textoErro;
    /** O texto depois de "ok", ou {@code null} se o conversor não confirmou. */
    public final String ok;
    /** As linhas "aviso ...", sem o prefixo. */
    public final List<String> avisos;

    /**
     * The constructor parses every line. For "erro CANCELADO 0x00000000 interrompido", split with
     * limit 4 gives four parts, so nomeErro is "CANCELADO" and textoErro is "interrompido". The
     * limit keeps spaces inside the message text.
     */
    Resultado(int codigo, List<String> linhas, boolean estourouPrazo) {
      this.codigo = codigo;
      this.linhas = linhas;
      this.estourouPrazo = estourouPrazo;
      String erro = "";
      String txt = "";
      String ok = null;
      java.util.List<String> avisos = new ArrayList<>();
      for (String l : linhas) {
        // The erro.isEmpty() guard keeps the first error line with a name; later error lines do
        // not replace it.
        if (l.startsWith("erro ") && erro.isEmpty()) {
          String[] p = l.split(" ", 4);
          erro = p.length > 1 ? p[1] : "";
          txt = p.length > 3 ? p[3] : "";
        } else if (l.equals("ok") || l.startsWith("ok ")) {
          ok = l.length() > 3 ? l.substring(3) : "";
        } else if (l.startsWith("aviso ")) {
          // Six characters is the length of the "aviso " prefix.
          avisos.add(l.substring(6));
        }
      }
      this.nomeErro = erro;
      this.textoErro = txt;
      this.ok = ok;
      this.avisos = avisos;
    }

    public boolean sucesso() {
      // All three are needed, so a process that exits 0 without an "ok" line counts as a failure.
      return codigo == 0 && !estourouPrazo && ok != null;
    }

    /** O valor de {@code chave=valor} na linha "ok", ou {@code null}. */
    public String valor(String chave) {
      // Splits the ok text on spaces and returns the first match. With ok "a=1 b=2", valor("b") is
      // "2". Tokens without '=' or starting with '=' are skipped.
      if (ok == null) return null;
      for (String p : ok.split(" ")) {
        int i = p.indexOf('=');
        if (i > 0 && p.substring(0, i).equals(chave)) return p.substring(i + 1);
      }
      return null;
    }

    /** Uma frase para o assinante sobre a falha. */
    public String motivo() {
      // Priority: timeout, then the helper's own error text, then exit 0 without confirmation,
      // then the bare exit code.
      if (estourouPrazo)
        return "o conversor de mídia do Windows passou do tempo limite e foi encerrado";
      if (!textoErro.isEmpty()) return textoErro;
      if (codigo == 0 && ok == null)
        return "o conversor de mídia terminou sem confirmar o resultado";
      return "o conversor de mídia falhou (código " + codigo + ")";
    }
  }

  /** O conversor auxiliar, ou {@code null} fora do Windows. */
  public static File auxiliar() {
    // Callers treat null as "no helper" and build an SEM_AUXILIAR result or a probe reason from
    // it.
    return Plataforma.atual().ehWindows() ? Ferramentas.auxiliarMidia() : null;
  }

  /** Versão esperada do conversor, completada a quatro partes. */
  static String versaoEsperada() {
    String[] p = "10.1".split("\\.");
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < 4; i++) {
      if (i > 0) s.append('.');
      s.append(i < p.length ? p[i] : "0");
    }
    return s.toString();
  }

  /** As capacidades deste Windows; sonda o conversor se ainda não houver resposta. */
  public static Capacidades capacidades() {
    // Outside Windows this builds a fresh result each time and stores nothing, so no probe state
    // changes.
    if (!Plataforma.atual().ehWindows())
      return new Capacidades(
          false, false, null, "só há auxiliar de mídia no Windows");
    // Lock-free fast path over the volatile fields; the check repeats under the lock because
    // another thread may have probed while this one waited.
    Capacidades j = respostaRapida();
    if (j != null) return j;

    synchronized (SONDA) {
      j = respostaRapida();
      if (j != null) return j;
      // The finally block clears the flag even if sondar throws, so the status never stays stuck
      // on SONDANDO.
      sondando = true;
      try {
        return sondar();
      } finally {
        sondando = false;
      }
    }
  }

  /** Há prévia de quadros segundo a sondagem já guardada, sem esperar por uma nova. */
  public static boolean quadrosPreviaSemEsperar() {
    // Only reads the stored result and never starts a probe. It is false while a probe runs or
    // after failures.
    Capacidades cap = guardada;
    return Plataforma.atual().ehWindows() && cap != null && cap.sondado && cap.auxiliarPresente && cap.quadrosPrevia;
  }

  /** Grava M4A (AAC) segundo a sondagem já guardada, sem esperar por uma nova. */
  public static boolean codificaM4aSemEsperar() {
    // Like quadrosPreviaSemEsperar, only reads the stored result and never starts a probe.
    Capacidades cap = guardada;
    return cap != null && cap.codificaM4a();
  }

  /** Por que não há prévia de quadros, sem esperar pela sondagem. */
  public static String motivoSemQuadrosSemEsperar() {
    // Order: the stored result's reason, then the last failure's reason, then a "still checking"
    // phrase during a probe. An empty string means no probe has happened yet.
    Capacidades cap = guardada;
    if (cap != null) return cap.semQuadros();
    Capacidades falha = ultimaFalha();
    if (falha != null) return falha.motivoGeral;
    return sondando
        ? "o conversor de mídia do Windows ainda está sendo verificado; "
            + "abra o vídeo de novo em instantes"
        : "";
  }

  /**
   * A sondagem guardada, ou a falha recente enquanto durar a pausa ou se as tentativas se
   * esgotaram; {@code null} se é preciso sondar.
   */
  private static Capacidades respostaRapida() {
    // With the defaults, a failure at time t is served to callers until t + 30 s. After that this
    // returns null and the caller probes again. After three failures in a row, the failure is
    // served with no time limit until forcarNovaSondagem resets the counter.
    Capacidades cap = guardada;
    if (cap != null) return cap;
    Falha f = transitoria;
    if (f != null
        && (falhasSeguidas >= tentativasMax() || System.nanoTime() - f.emNs < PAUSA_APOS_FALHA_NS()))
      return f.capacidades;
    return null;
  }

  /**
   * Must run while holding SONDA. A missing helper and a version mismatch are stored in guardada
   * for good. Launch errors, interruption, timeout and a malformed answer go through falhouAgora
   * as passing failures that may be retried.
   */
  private static Capacidades sondar() {
    File auxiliar = auxiliar();
    if (auxiliar == null) {
      Capacidades cap = new Capacidades(
          false,
          false,
          null,
          "o conversor de mídia do LexSigner (lexsigner-midia.exe) não está "
              + "na pasta do programa — o antivírus pode tê-lo removido; libere a pasta do "
              + "LexSigner no antivírus e reinstale com o instalador completo");
      // Stored as final, so respostaRapida never probes again until esquecerParaTeste clears it;
      // forcarNovaSondagem refuses while guardada is set.
      guardada = cap;
      return cap;
    }
    Resultado r;
    try {
      // The process gets prazoSondaS + graca (65 s by default), while the helper is told the
      // shorter prazoSondaS.
      r = executar(prazoSondaS() + graca(), null, auxiliar,
          "--sondar", "--prazo", String.valueOf(prazoSondaS()), "--cancelar-por-stdin");
    } catch (IOException e) {
      return falhouAgora(
          "o conversor de mídia não iniciou (" + e.getMessage() + "): o antivírus ou "
              + "o Windows pode tê-lo bloqueado; libere a pasta do LexSigner e tente de novo");
    } catch (InterruptedException e) {
      // Restores the interrupt flag that catching InterruptedException cleared, so the caller's
      // thread still sees it.
      Thread.currentThread().interrupt();
      return falhouAgora("a verificação do conversor de mídia foi interrompida");
    }
    if (r.estourouPrazo)
      return falhouAgora(
          "o conversor de mídia demorou demais para responder — o antivírus pode estar verificando o programa");

    // Vale o último objeto JSON da saída.
    java.util.Map<String, Object> proto = null;
    // The last line that parses as a JSON object wins. A later line starting with "{" that fails
    // to parse sets proto back to null, so it counts as no answer.
    for (String l : r.linhas) {
      String s = l.trim();
      if (s.startsWith("{")) {
        try {
          proto = Json.objetoDe(Json.interpretar(s));
        } catch (RuntimeException e) {
          proto = null;
        }
      }
    }
    // A valid answer needs exit code 0, a parsed object, and "fim" equal to true.
    if (r.codigo != 0 || proto == null || !Boolean.TRUE.equals(proto.get("fim"))) {
      return falhouAgora(
          "o conversor de mídia não respondeu como devia"
              + (r.textoErro.isEmpty() ? " (código " + r.codigo + ")" : ": " + r.textoErro));
    }
    Object pVal = proto.get("protocolo");
    String versao = Json.textoDe(proto.get("versao"), "");
    String esperada = versaoEsperada();
    // Any Number whose double value is 1 is accepted, so both 1 and 1.0 pass.
    boolean protOk = pVal instanceof Number && ((Number) pVal).doubleValue() == 1;
    // The mismatch is stored for good with auxiliarPresente true and sondado false, so the sem*
    // methods report this motivoGeral.
    if (!protOk || !esperada.equals(versao)) {
      Capacidades cap = new Capacidades(
          false,
          true,
          null,
          "o conversor de mídia é de outra versão (" + (versao.isEmpty() ? "desconhecida" : versao)
              + (protOk ? "" : ", protocolo " + (pVal == null ? "ausente" : pVal))
              + "; esperada " + esperada + "); reinstale o LexSigner com o instalador completo");
      guardada = cap;
      return cap;
    }

    // The only path that produces sondado true.
    Capacidades cap = new Capacidades(true, true, proto, "");
    guardada = cap;
    return cap;
  }

  // Registra uma falha passageira, que pode ser tentada de novo depois da pausa.
  private static Capacidades falhouAgora(String motivo) {
    // auxiliarPresente true marks a helper that exists but did not answer. The result goes to
    // transitoria, not guardada, so respostaRapida controls when the next attempt happens.
    Capacidades cap = new Capacidades(false, true, null, motivo);
    falhasSeguidas++;
    transitoria = new Falha(cap, System.nanoTime());
    return cap;
  }

  /** Ainda cabe uma nova tentativa automática de sondagem. */
  public static boolean podeRepetirSozinho() {
    // False once a result is stored or once the failures reach tentativasMax (the third failure
    // with the default).
    return guardada == null && falhasSeguidas < tentativasMax();
  }

  /** Zera as falhas para permitir uma nova sondagem, se nenhuma estiver guardada nem em curso. */
  public static boolean forcarNovaSondagem() {
    // Checks the volatiles without SONDA and refuses while a probe runs. It returns true only when
    // it reset the failures, which lets the next capacidades() call probe immediately.
    if (guardada == null && !sondando) {
      transitoria = null;
      falhasSeguidas = 0;
      return true;
    }
    return false;
  }

  /**
   * Takes SONDA, so it waits for a running probe to finish before clearing all shared state.
   */
  public static void esquecerParaTeste() {
    synchronized (SONDA) {
      guardada = null;
      transitoria = null;
      falhasSeguidas = 0;
      sondando = false;
    }
  }

  /** A sondagem guardada, ou {@code null} se ainda não houver. */
  public static Capacidades jaSondadas() {
    return guardada;
  }

  /** As capacidades da última falha, enquanto não houver sondagem guardada. */
  public static Capacidades ultimaFalha() {
    Falha f = transitoria;
    // Hides an old transitoria once a lasting result exists.
    return guardada == null && f != null ? f.capacidades : null;
  }

  /**
   * Precedence: stored result, then probe in progress, then recorded failure, then not done.
   */
  public static Estado estadoSondagem() {
    if (guardada != null) return Estado.PRONTA;
    if (sondando) return Estado.SONDANDO;
    return transitoria != null ? Estado.FALHOU : Estado.NAO_FEITA;
  }

  public static int falhasDaSondagem() {
    return falhasSeguidas;
  }

  /**
   * Ensures only one background cycle at a time. It becomes true when a cycle starts and false
   * when the cycle ends.
   */
  private static final java.util.concurrent.atomic.AtomicBoolean cicloAtivo =
      new java.util.concurrent.atomic.AtomicBoolean();
  private static volatile java.util.concurrent.ScheduledExecutorService agenda;

  /**
   * Creates the executor on first use. synchronized ensures only one is made, and the thread is a
   * daemon so it does not keep the JVM running. All attempts run one after another on that single
   * thread.
   */
  private static synchronized java.util.concurrent.ScheduledExecutorService agenda() {
    if (agenda == null)
      agenda = java.util.concurrent.Executors.newSingleThreadScheduledExecutor(
          r -> {
            Thread t = new Thread(r, "lexsigner-sondar-midia");
            t.setDaemon(true);
            return t;
          });
    return agenda;
  }

  /** Há um ciclo de sondagem em segundo plano em andamento. */
  public static boolean cicloEmAndamento() {
    return cicloAtivo.get();
  }

  /**
   * Sonda em segundo plano, repetindo após a pausa enquanto puder; {@code aoTerminar} roda depois
   * de cada tentativa.
   */
  public static boolean sondarEmSegundoPlano(Runnable aoTerminar) {
    // Returns false when not on Windows, when a result is already stored, or when a cycle is
    // already active. True means the first attempt was queued.
    if (!Plataforma.atual().ehWindows() || guardada != null) return false;
    if (!cicloAtivo.compareAndSet(false, true)) return false;
    agenda().execute(() -> tentativaDoCiclo(aoTerminar));
    return true;
  }

  // Uma tentativa do ciclo; reagenda-se depois da pausa enquanto ainda puder repetir.
  private static void tentativaDoCiclo(Runnable aoTerminar) {
    boolean retentar = false;
    try {
      // During the pause this may return the stored failure without running the helper.
      // Rescheduling after PAUSA_APOS_FALHA_NS makes the next attempt land after the pause has
      // passed.
      capacidades();
      retentar = podeRepetirSozinho();
    } catch (RuntimeException e) {
      retentar = false;
    } finally {
      if (retentar) {
        try {
          agenda()
              .schedule(() -> tentativaDoCiclo(aoTerminar), PAUSA_APOS_FALHA_NS(),
                  TimeUnit.NANOSECONDS);
        } catch (java.util.concurrent.RejectedExecutionException fora) {
          retentar = false;
        }
      }
      // Cleared before aoTerminar runs, so on the last attempt the callback already sees
      // cicloEmAndamento() as false and may start a new cycle.
      if (!retentar) cicloAtivo.set(false);
      if (aoTerminar != null) {
        try {
          aoTerminar.run();
        } catch (RuntimeException ignorada) {
          // O aviso ao terminar não derruba o ciclo.
        }
      }
    }
  }

  /**
   * Pairs a failure's capacities with the System.nanoTime() at which it happened; respostaRapida
   * measures the pause from that time.
   */
  private static final class Falha {
    final Capacidades capacidades;
    final long emNs;

    Falha(Capacidades capacidades, long emNs) {
      this.capacidades = capacidades;
      this.emNs = emNs;
    }
  }

  /**
   * Roda o conversor com prazo em segundos. Linhas "p &lt;número&gt;" vão para o progresso; as
   * demais são guardadas, até 4000.
   */
  static Resultado executar(int prazoS, DoubleConsumer progresso, File exe, String... argumentos)
      throws IOException, InterruptedException {
    // The absolute path and each argument are separate list items, so paths containing spaces need
    // no quoting.
    List<String> cmd = new ArrayList<>();
    cmd.add(exe.getAbsolutePath());
    for (String arg : argumentos) cmd.add(arg);

    ProcessBuilder pb = new ProcessBuilder(cmd);
    // Merging stderr into stdout lets the single reader below drain both, and the erro/ok lines
    // are parsed from either stream.
    pb.redirectErrorStream(true);
    Process p = pb.start();
    Ferramentas.vigiar(p);

    // The deadline is fixed once, before any reading; for example 65 s becomes 65_000_000_000 ns.
    long fim = System.nanoTime() + prazoS * 1_000_000_000L;
    java.util.concurrent.atomic.AtomicBoolean estourou = new java.util.concurrent.atomic.AtomicBoolean();
    // Encerra o processo à força se passar do prazo.
    Thread vigia = new Thread(() -> {
      try {
        long resto = fim - System.nanoTime();
        if (resto <= 0 || !p.waitFor(resto, TimeUnit.NANOSECONDS)) {
          estourou.set(true);
          p.destroyForcibly();
        }
      } catch (InterruptedException ignorado) {
        // O processo terminou antes do prazo.
      }
    }, "lexsigner-prazo-midia");
    vigia.setDaemon(true);
    vigia.start();

    List<String> linhas = new ArrayList<>();
    try (BufferedReader in =
        new BufferedReader(
            new InputStreamReader(p.getInputStream(), java.nio.charset.StandardCharsets.UTF_8))) {
      String linha;
      // Reads until end of stream, which comes when the process closes its output or is killed.
      while ((linha = in.readLine()) != null) {
        // "p 0.5" calls progresso.accept(0.5). When progresso is null, "p" lines fall through and
        // are kept as ordinary lines.
        if (linha.startsWith("p ") && progresso != null) {
          try {
            progresso.accept(Double.parseDouble(linha.substring(2).trim()));
          } catch (NumberFormatException ignorado) {
            // Progresso ilegível é ignorado.
          }
        } else if (linhas.size() < 4000) {
          linhas.add(linha);
        }
      }
      // After end of stream, waits up to 10 s for the exit. If the process is still alive it is
      // killed, followed by another 5 s wait.
      if (!p.waitFor(10, TimeUnit.SECONDS)) {
        p.destroyForcibly();
        p.waitFor(5, TimeUnit.SECONDS);
      }
    } finally {
      vigia.interrupt();
      // Closes the child's standard input once reading is over; an IOException here is ignored.
      try {
        p.getOutputStream()
            .close();
      } catch (IOException ignorado) {
        // O processo já pode ter fechado a entrada.
      }
      if (p.isAlive()) p.destroyForcibly();
    }

    // A timeout forces -1 even when the killed process has an exit value.
    int codigo = p.isAlive() ? -1 : p.exitValue();
    if (estourou.get()) codigo = -1;
    return new Resultado(codigo, linhas, estourou.get());
  }

  // Prazo para compactar um vídeo: quatro vezes a duração mais cinco minutos, entre 10 min e 6 h.
  static int prazoParaVideo(double duracaoS) {
    // A forced property value is returned as is, with no clamping.
    Integer forcado = Integer.getInteger("lexsigner.midia.prazoVideoS");
    if (forcado != null) return forcado;
    // A zero or negative duration, meaning it is unknown, gets the 6-hour maximum.
    if (duracaoS <= 0) return 6 * 3600;
    // A 60 s video gives 60×4+300 = 540, raised to 600. A 2 h video gives 7200×4+300 = 29100,
    // capped at 21600.
    return (int) Math.max(600, Math.min(6 * 3600, duracaoS * 4 + 300));
  }

  /** Compacta o vídeo em MP4 (H.264 + AAC). */
  public static Resultado comprimirVideo(
      File entrada, File saida, int lado, int kbpsVideo, int kbpsAudio, double duracaoS, DoubleConsumer progresso) {
    // The process limit is prazo + graca, while the helper receives the shorter prazo.
    File exe = auxiliar();
    if (exe == null) return semAuxiliar();
    int prazo = prazoParaVideo(duracaoS);
    try {
      Resultado r = executar(prazo + graca(), progresso, exe,
          "--video", entrada.getAbsolutePath(), saida.getAbsolutePath(),
          "--lado", String.valueOf(lado),
          "--kbps-video", String.valueOf(kbpsVideo),
          "--kbps-audio", String.valueOf(kbpsAudio),
          "--prazo", String.valueOf(prazo),
          "--cancelar-por-stdin");
      // On any failure, removes the ".parcial" file next to the output; the final output file
      // itself is not touched here.
      if (!r.sucesso()) apagarParciais(saida);
      return r;
    } catch (IOException e) {
      // Builds an "erro" line so Resultado parses nomeErro "INTERNO" and the message as textoErro.
      // codigo -1 makes sucesso() false.
      return new Resultado(
          -1, listaCom("erro INTERNO 0x00000000 o conversor de mídia não iniciou: " + e.getMessage()), false);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return new Resultado(-1, listaCom("erro CANCELADO 0x00000000 interrompido"), false);
    }
  }

  /** Codifica o áudio em AAC (M4A). */
  public static Resultado codificarAac(File entrada, File saida, int kbps) {
    File exe = auxiliar();
    if (exe == null) return semAuxiliar();
    // Default 30 minutes, overridable by system property.
    int prazo = Integer.getInteger("lexsigner.midia.prazoAacS", 30 * 60);
    try {
      Resultado r = executar(prazo + graca(), null, exe,
          "--aac", entrada.getAbsolutePath(), saida.getAbsolutePath(),
          "--kbps", String.valueOf(kbps),
          "--prazo", String.valueOf(prazo),
          "--cancelar-por-stdin");
      if (!r.sucesso()) apagarParciais(saida);
      return r;
    } catch (IOException e) {
      return new Resultado(
          -1, listaCom("erro INTERNO 0x00000000 o conversor de mídia não iniciou: " + e.getMessage()), false);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return new Resultado(-1, listaCom("erro CANCELADO 0x00000000 interrompido"), false);
    }
  }

  /** Por que este Windows não decodifica WMA, ou {@code null} se decodifica. */
  public static String motivoSemWma() {
    // May block on a probe. Order of checks: Media Foundation missing, then WMA reported and
    // unsupported; everything else means WMA decoding is possible.
    Capacidades c = capacidades();
    if (c.sondado && c.auxiliarPresente) {
      if (!c.mediaFoundation)
        return c.motivoVideo.isEmpty()
            ? "o Media Foundation não existe neste Windows"
            : c.motivoVideo;
      // Conversor antigo que não informa WMA: não acusa falta.
      if (c.wmaConhecido && !c.wmaDecodifica)
        return c.motivoWma.isEmpty()
            ? "este Windows não traz o decodificador de áudio WMA; se for uma edição N, "
                + "instale o Media Feature Pack gratuito da Microsoft (Configurações > "
                + "Aplicativos > Recursos opcionais) e abra o LexSigner de novo"
            : c.motivoWma;
      return null;
    }
    return c.motivoGeral.isEmpty()
        ? "o conversor de mídia do Windows não está disponível"
        : c.motivoGeral;
  }

  /** Decodifica o áudio com os canais e a taxa pedidos. */
  public static Resultado decodificarAudio(File entrada, File saida, int canais, int sampleRate) {
    File exe = auxiliar();
    if (exe == null) return semAuxiliar();
    // Default one hour, overridable by system property.
    int prazo = Integer.getInteger("lexsigner.midia.prazoDecodificarS", 60 * 60);
    try {
      Resultado r = executar(prazo + graca(), null, exe,
          "--decodificar-audio", entrada.getAbsolutePath(), saida.getAbsolutePath(),
          "--canais", String.valueOf(canais),
          "--taxa", String.valueOf(sampleRate),
          "--prazo", String.valueOf(prazo),
          "--cancelar-por-stdin");
      if (!r.sucesso()) apagarParciais(saida);
      return r;
    } catch (IOException e) {
      return new Resultado(
          -1, listaCom("erro INTERNO 0x00000000 o conversor de mídia não iniciou: " + e.getMessage()), false);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return new Resultado(-1, listaCom("erro CANCELADO 0x00000000 interrompido"), false);
    }
  }

  /**
   * Calls capacidades(), which on Windows may run a probe. The result parses as nomeErro
   * "SEM_AUXILIAR" with motivoGeral as the text.
   */
  private static Resultado semAuxiliar() {
    return new Resultado(
        -1, listaCom("erro SEM_AUXILIAR 0x00000000 " + capacidades().motivoGeral), false);
  }

  private static List<String> listaCom(String linha) {
    List<String> l = new ArrayList<>();
    l.add(linha);
    return l;
  }

  /** O arquivo parcial ao lado da saída ("nome.parcial.ext"). */
  static File parcialDe(File saida) {
    String nome = saida.getName();
    int p = nome.lastIndexOf('.');
    String r = p > 0 ? nome.substring(0, p) + ".parcial" + nome.substring(p) : nome + ".parcial";
    return new File(saida.getParentFile(), r);
  }

  private static void apagarParciais(File saida) {
    File p = parcialDe(saida);
    // If the file cannot be deleted now, deletion is scheduled for JVM exit.
    if (p.exists() && !p.delete()) p.deleteOnExit();
  }

  // Por que a última ficha desta thread falhou: {origem, motivo}.
  private static final ThreadLocal<String[]> motivoFicha = new ThreadLocal<>();

  /** Por que a última ficha desta thread falhou, ou {@code null}. */
  public static String motivoSemFicha() {
    // Index 1 of the stored pair is the reason; index 0 is the origin.
    String[] m = motivoFicha.get();
    return m == null ? null : m[1];
  }

  /** A última ficha desta thread falhou pelo conversor, não pelo arquivo. */
  public static boolean semFichaPorFalhaDoAuxiliar() {
    String[] m = motivoFicha.get();
    return m != null && "AUXILIAR".equals(m[0]);
  }


  /**
   * Always returns null, so callers can write return semFicha(...). The origin says whether the
   * helper or the file was at fault.
   */
  private static MidiaNativa.Info semFicha(boolean doAuxiliar, String motivo) {
    motivoFicha.set(
        new String[] {doAuxiliar ? "AUXILIAR" : "ARQUIVO", motivo});
    return null;
  }

  /** Códigos de saída do conversor para arquivo que o Windows não lê. */
  static boolean codigoDeArquivoIlegivel(int codigo) {
    // Exit codes 7 and 13 are treated as the file's fault rather than the helper's.
    return codigo == 7 || codigo == 13;
  }

  // A ficha do arquivo (duração, tamanho, fps, faixas), ou null com o motivo em motivoSemFicha().
  static MidiaNativa.Info info(File arquivo) {
    // Clears the previous reason, so after a success motivoSemFicha() returns null.
    motivoFicha.remove();
    // A non-null result from NomeSeguro is blamed on the file and stops before the helper runs.
    String problema = NomeSeguro.motivoCaminhoLongo(arquivo, 0, true);
    if (problema != null) return semFicha(false, problema);
    File exe = auxiliar();
    // Without a valid probe this is blamed on the helper. The second capacidades() call returns
    // the answer just stored or served.
    if (exe == null || !capacidades().sondado) {
      Capacidades s = capacidades();
      return semFicha(
          true,
          s.motivoGeral.isEmpty()
              ? "o conversor de mídia do Windows não está disponível"
              : s.motivoGeral);
    }
    try {
      // Fixed 60 s process limit, with the helper told 45 s.
      Resultado r = executar(60, null, exe,
          "--info", arquivo.getAbsolutePath(), "--prazo", "45");
      // Any non-zero code other than 7 or 13, or a timeout, is blamed on the helper.
      if (r.estourouPrazo
          || (r.codigo != 0 && !codigoDeArquivoIlegivel(r.codigo)))
        return semFicha(
            true,
            "o conversor de mídia do Windows não respondeu (antivírus, pasta ou prazo): "
                + r.motivo());
      // Only codes 7 and 13 reach here, and they are blamed on the file.
      if (r.codigo != 0) {
        return semFicha(
            false, r.textoErro.isEmpty() ? "o Windows não abriu o arquivo" : r.textoErro);
      }
      // The first line starting with "{" decides the result; earlier lines are skipped.
      for (String l : r.linhas) {
        l = l.trim();
        if (!l.startsWith("{")) continue;
        // A parse error thrown as a RuntimeException is caught below and reported as a helper
        // failure.
        java.util.Map<String, Object> m = Json.objetoDe(Json.interpretar(l));
        if (m == null)
          return semFicha(
              true, "o conversor de mídia do Windows respondeu fora do formato");
        if (!Boolean.TRUE.equals(m.get("legivel")))
          return semFicha(
              false, Json.textoDe(m.get("motivo"), "o Windows não abriu o arquivo"));
        // Numbers go through numero, so missing values become 0; the int casts truncate, so 1080.9
        // becomes 1080.
        return new MidiaNativa.Info(
            numero(m.get("duracao")),
            (int) numero(m.get("largura")),
            (int) numero(m.get("altura")),
            numero(m.get("fps")),
            Boolean.TRUE.equals(m.get("video")),
            Boolean.TRUE.equals(m.get("audio")),
            // Só acusa falta de decodificador se o conversor disser explicitamente.
            !Boolean.FALSE.equals(m.get("decodifica")),
            Json.textoDe(m.get("motivo"), ""),
            Json.textoDe(m.get("codecVideo"), ""));
      }
      // Reached when the helper exited 0 but printed no JSON line.
      return semFicha(
          true, "o conversor de mídia do Windows terminou sem dar a ficha do arquivo");
    } catch (IOException e) {
      return semFicha(
          true,
          "o conversor de mídia do Windows não respondeu (antivírus, pasta ou prazo): "
              + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return semFicha(true, "a leitura do arquivo foi interrompida");
    } catch (RuntimeException e) {
      return semFicha(
          true,
          "o conversor de mídia do Windows não respondeu (antivírus, pasta ou prazo): "
              + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
    }
  }

  /** Duração em segundos, ou 0 se não for possível lê-la. */
  public static double duracao(File arquivo) {
    // Every failure returns 0 and records no reason, so callers cannot tell a failure from a zero
    // duration.
    if (NomeSeguro.motivoCaminhoLongo(arquivo, 0, true) != null) return 0;
    File exe = auxiliar();
    if (exe == null || !capacidades().sondado) return 0;
    try {
      Resultado r = executar(60, null, exe,
          "--duracao", arquivo.getAbsolutePath(), "--prazo", "45");
      if (r.codigo != 0) return 0;
      for (String l : r.linhas)
        if (l.startsWith("duracao ")) return Double.parseDouble(l.substring(8).trim());
      return 0;
    } catch (IOException | RuntimeException e) {
      return 0;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return 0;
    }
  }

  private static double numero(Object valor) {
    // Accepts a Number or any value whose text parses: "12.5" gives 12.5, while null or unparsable
    // text gives 0.
    if (valor instanceof Number) return ((Number) valor).doubleValue();
    try {
      return valor == null ? 0 : Double.parseDouble(valor.toString());
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  // Motivo e origem da última falha de imagem desta thread.
  private static final ThreadLocal<String> motivoImagem = new ThreadLocal<>();
  /**
   * Set together with motivoImagem by falhaDeImagem; read through
   * ultimaFalhaDeImagemFoiDoAuxiliar.
   */
  private static final ThreadLocal<Boolean> imagemFalhaDoAuxiliar = new ThreadLocal<>();

  /**
   * Appended to the HEIC phrases so each one ends with the same workaround.
   */
  private static final String EXPORTAR_JPG =
      "exporte a foto como JPG (no iPhone: Ajustes > Câmera > Formatos > Mais compatível) e adicione de novo";

  /** Por que a última imagem desta thread falhou, ou {@code null}. */
  public static String ultimoMotivoDeImagem() {
    return motivoImagem.get();
  }

  /** A última falha de imagem desta thread foi do conversor, não do arquivo. */
  public static boolean ultimaFalhaDeImagemFoiDoAuxiliar() {
    return Boolean.TRUE.equals(imagemFalhaDoAuxiliar.get());
  }

  /**
   * Both values are set together, so the reason and its origin always describe the same failure.
   */
  private static void falhaDeImagem(String motivo, boolean doAuxiliar) {
    motivoImagem.set(motivo);
    imagemFalhaDoAuxiliar.set(doAuxiliar);
  }

  // Prazo estourado ou código que não seja 7 nem 11 conta como falha do conversor.
  private static boolean falhaDeImagemEDoAuxiliar(Resultado r) {
    // Exit codes 7 and 11 count as the file's fault. A code of 3, or any timeout, counts as the
    // helper's.
    return r.estourouPrazo || (r.codigo != 7 && r.codigo != 11);
  }

  /** Quantos quadros a imagem tem, ou -1 se não foi possível saber. */
  public static int quadrosDeImagem(File entrada) {
    // Clears the previous failure so a success leaves no stale reason behind.
    motivoImagem.remove();
    imagemFalhaDoAuxiliar.remove();
    String problema = NomeSeguro.motivoCaminhoLongo(entrada, 0, true);
    if (problema != null) {
      falhaDeImagem(problema, false);
      return -1;
    }
    File exe = auxiliar();
    // Returns -1 without recording a reason when there is no helper or WIC is not reported, and
    // likewise on interruption below.
    if (exe == null || !capacidades().wic) return -1;
    try {
      // 120 s process limit, with the helper told 90 s.
      Resultado r = executar(120, null, exe, "--imagem-info", entrada.getAbsolutePath(), "--prazo", "90");
      if (r.codigo != 0 || r.estourouPrazo) {
        falhaDeImagem(r.motivo(), falhaDeImagemEDoAuxiliar(r));
        return -1;
      }
      for (String l : r.linhas) {
        l = l.trim();
        if (!l.startsWith("{")) continue;
        java.util.Map<String, Object> m = Json.objetoDe(Json.interpretar(l));
        if (m == null || !m.containsKey("quadros")) {
          falhaDeImagem("o conversor de imagens do Windows respondeu fora do formato", true);
          return -1;
        }
        // The first JSON line decides, and the count is truncated to int.
        return (int) numero(m.get("quadros"));
      }
      falhaDeImagem("o conversor de imagens do Windows terminou sem informar a imagem", true);
      return -1;
    } catch (IOException | RuntimeException e) {
      falhaDeImagem("o conversor de imagens do Windows não iniciou ou não respondeu: "
          + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()), true);
      return -1;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return -1;
    }
  }

  /**
   * Converte o {@code quadro} da imagem em PNG, reduzindo ao {@code maiorLado} quando este for
   * positivo.
   */
  public static Resultado imagemParaPng(File entrada, File saida, int quadro, int maiorLado) {
    motivoImagem.remove();
    imagemFalhaDoAuxiliar.remove();
    String problema = NomeSeguro.motivoCaminhoLongo(entrada, 0, true);
    if (problema != null) {
      falhaDeImagem(problema, false);
      // The code 7 built here is one falhaDeImagemEDoAuxiliar treats as the file's fault, and it
      // parses as nomeErro "ENTRADA_ILEGIVEL".
      return new Resultado(7, listaCom("erro ENTRADA_ILEGIVEL 0x00000000 " + problema), false);
    }
    File exe = auxiliar();
    if (exe == null) return semAuxiliar();
    try {
      List<String> args = new ArrayList<>();
      args.add("--imagem");
      args.add(entrada.getAbsolutePath());
      args.add(saida.getAbsolutePath());
      args.add("--quadro");
      // A negative frame index is clamped to 0.
      args.add(String.valueOf(Math.max(0, quadro)));
      // A maiorLado of zero or less leaves the flag out.
      if (maiorLado > 0) {
        args.add("--maior-lado");
        args.add(String.valueOf(maiorLado));
      }
      args.add("--prazo");
      args.add("150");
      Resultado r =
          executar(170, null, exe, args.toArray(new String[0]));
      if (!r.sucesso()) {
        apagarParciais(saida);
        // An exit of 0 without an "ok" line also counts as the helper's fault, even though code 0
        // is neither 7 nor 11.
        falhaDeImagem(r.motivo(), falhaDeImagemEDoAuxiliar(r) || r.codigo == 0);
      }
      return r;
    } catch (IOException e) {
      falhaDeImagem("o conversor de mídia não iniciou: " + e.getMessage(), true);
      return new Resultado(
          -1, listaCom("erro INTERNO 0x00000000 o conversor de mídia não iniciou: " + e.getMessage()), false);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return new Resultado(-1, listaCom("erro CANCELADO 0x00000000 interrompido"), false);
    }
  }

  /** O arquivo parece HEIC/HEIF, pela extensão ou pela marca "ftyp" do cabeçalho. */
  public static boolean pareceHeic(File arquivo) {
    // Checks the extension first, then the first 16 bytes: bytes 4–7 must be "ftyp" and bytes 8–11
    // one of the listed brands. Fewer than 12 bytes read gives false, and a missing or unreadable
    // file throws IOException, which returns false.
    String ext = TipoArquivo.extensaoDe(arquivo);
    if (ext.equals("heic") || ext.equals("heif")) return true;
    try (java.io.InputStream in =
        new java.io.FileInputStream(arquivo)) {
      byte[] c = new byte[16];
      return in.read(c) >= 12
          && c[4] == 'f'
          && c[5] == 't'
          && c[6] == 'y'
          && c[7] == 'p'
          && (new String(c, 8, 4, java.nio.charset.StandardCharsets.ISO_8859_1)
              .equals("heic")
              || new String(c, 8, 4, java.nio.charset.StandardCharsets.ISO_8859_1)
                  .equals("heix")
              || new String(c, 8, 4, java.nio.charset.StandardCharsets.ISO_8859_1)
                  .equals("heim")
              || new String(c, 8, 4, java.nio.charset.StandardCharsets.ISO_8859_1)
                  .equals("heis")
              || new String(c, 8, 4, java.nio.charset.StandardCharsets.ISO_8859_1)
                  .equals("hevc")
              || new String(c, 8, 4, java.nio.charset.StandardCharsets.ISO_8859_1)
                  .equals("mif1")
              || new String(c, 8, 4, java.nio.charset.StandardCharsets.ISO_8859_1)
                  .equals("msf1"));
    } catch (IOException e) {
      return false;
    }
  }

  /** O arquivo parece AVIF, pela extensão ou pela marca "ftyp" do cabeçalho. */
  public static boolean pareceAvif(File arquivo) {
    // Same header test as pareceHeic, accepting only the brands "avif" and "avis".
    if (TipoArquivo.extensaoDe(arquivo).equals("avif")) return true;
    try (java.io.InputStream in =
        new java.io.FileInputStream(arquivo)) {
      byte[] c = new byte[16];
      return in.read(c) >= 12
          && c[4] == 'f'
          && c[5] == 't'
          && c[6] == 'y'
          && c[7] == 'p'
          && (new String(c, 8, 4, java.nio.charset.StandardCharsets.ISO_8859_1)
              .equals("avif")
              || new String(c, 8, 4, java.nio.charset.StandardCharsets.ISO_8859_1)
                  .equals("avis"));
    } catch (IOException e) {
      return false;
    }
  }

  /** Frase para foto HEIC que este Windows não abre. */
  public static String frasePorHeic() {
    // May run a probe. The helper's HEIC reason passes through traduzir before use; without one, a
    // fixed installation hint is used.
    String motivo = capacidades().motivoHeic;
    return "foto HEIC do iPhone que este Windows não abre — "
        + (motivo.isEmpty()
            ? "instale gratuitamente as «Extensões de Imagem HEIF» na Microsoft Store"
            : traduzir(motivo))
        + ", ou " + EXPORTAR_JPG;
  }

  /** Frase para HEIC com as extensões HEIF, mas sem o decodificador HEVC. */
  public static String fraseHeicSemHevc() {
    return "foto HEIC do iPhone: as Extensões de Imagem HEIF estão instaladas, mas falta "
        + "o decodificador HEVC (as «Extensões de Vídeo HEVC», extensão paga da Microsoft "
        + "Store). Sem instalar nada: " + EXPORTAR_JPG;
  }

  /** Frase para HEIC que não foi lido mesmo com as extensões instaladas. */
  public static String fraseHeicNaoLido(String motivo) {
    // A null or empty motivo leaves out the parenthesised detail.
    return "a foto HEIC não pôde ser lida pelo Windows"
        + (motivo == null || motivo.isEmpty() ? "" : " (" + motivo + ")")
        + ", mesmo com as Extensões de Imagem HEIF instaladas; " + EXPORTAR_JPG;
  }

  /** Frase para imagem AVIF que este Windows não abre. */
  public static String fraseAvif() {
    return "imagem AVIF que este Windows não abre (sem decodificador AVIF neste "
        + "Windows); exporte como JPG ou PNG e adicione de novo, ou procure as "
        + "«Extensões de Vídeo AV1» da Microsoft Store";
  }

  /** Põe os acentos nos nomes que o conversor escreve sem eles. */
  static String traduzir(String motivo) {
    // Plain, case-sensitive replacements of exact phrases; for example "instale a extensao"
    // becomes "instale a extensão". The longer phrases come first, and "Extensoes" does not
    // contain "extensao", so the last replacement does not touch them.
    return motivo.replace("Extensoes de Imagem HEIF", "Extensões de Imagem HEIF")
        .replace("Extensoes de Video HEVC", "Extensões de Vídeo HEVC")
        .replace("extensao", "extensão");
  }
}
