package com.galleto.assinador;

/**
 * Textos e decisões puras sobre o que a interface oferece de mídia: o menu
 * do formato de áudio, a dica ao lado dele, a página de Ajuda e o rótulo e
 * a dica da linha de vídeo.
 */
public final class OfertaMidia {

  private OfertaMidia() {}

  public static final String ROTULO_MP3 = "MP3";
  public static final String ROTULO_M4A = "M4A";
  public static final String ROTULO_WAV = "WAV";

  // ----- áudio -----

  /**
   * Os formatos que o menu oferece, na ordem em que aparecem, para este
   * computador.
   */
  public static String[] rotulosFormatoAudio() {
    return rotulosFormatoAudio(Plataforma.atual().ehWindows(),
        Conversor.m4aDisponivelSemEsperar());
  }

  /**
   * A mesma regra tomando os dois fatos como argumentos: no Windows sem o
   * codificador AAC, o M4A sai do menu.
   *
   * @param windows          o computador é Windows.
   * @param m4aDisponivel    o codificador AAC foi encontrado neste computador.
   */
  public static String[] rotulosFormatoAudio(
      boolean windows, boolean m4aDisponivel) {
    if (windows && !m4aDisponivel) {
      return new String[]{ROTULO_MP3, ROTULO_WAV};
    }
    return new String[]{ROTULO_MP3, ROTULO_M4A, ROTULO_WAV};
  }

  /** O formato que a escolha do menu representa. Qualquer rótulo que não
   *  seja M4A nem WAV é MP3, o padrão. */
  public static Conversor.FormatoAudio formatoDoRotulo(String rotulo) {
    if (ROTULO_M4A.equals(rotulo)) return Conversor.FormatoAudio.M4A;
    if (ROTULO_WAV.equals(rotulo)) return Conversor.FormatoAudio.WAV;
    return Conversor.FormatoAudio.MP3;
  }

  /** A mesma decisão a partir do índice do combo. Fora da faixa, ou sem
   *  rótulos, o resultado é MP3. */
  public static Conversor.FormatoAudio formatoDoIndice(String[] rotulos, int indice) {
    if (rotulos == null || indice < 0 || indice >= rotulos.length) {
      return Conversor.FormatoAudio.MP3;
    }
    return formatoDoRotulo(rotulos[indice]);
  }

  /**
   * A dica em HTML ao lado do menu de formato: uma linha por formato
   * oferecido e, no Windows sem o codificador AAC, o aviso de por que o
   * M4A não aparece.
   */
  public static String dicaFormatoAudio(boolean ehWindows, boolean m4aDisponivel) {
    StringBuilder dica = new StringBuilder("<html><b>MP3</b> — compatibilidade"
        + " máxima e formato padrão do LexSigner. O codificador vai dentro do"
        + " programa e a qualidade é ajustada sozinha para preservar a"
        + " inteligibilidade dentro do limite.");
    // A dica segue o menu: sem o codificador no Windows, o M4A não é listado.
    if (!ehWindows || m4aDisponivel) {
      dica.append("<br><b>M4A (AAC)</b> — menor arquivo para a mesma qualidade.");
    }
    dica.append("<br><b>WAV</b> — sem compressão, arquivo grande; só quando a"
        + " perícia exigir.");
    if (ehWindows && !m4aDisponivel) {
      dica.append("<br><i>M4A só aparece quando este computador tem o"
          + " codificador AAC do Windows.</i>");
    }
    return dica.append("</html>").toString();
  }

  /**
   * O texto da Ajuda sobre o formato de áudio: MP3, M4A e WAV, com o
   * trecho do M4A conforme o sistema.
   */
  public static String ajudaFormatoAudio(boolean ehWindows) {
    String confiabilidade = ehWindows
        ? "funciona em qualquer computador, sem instalar nada"
        : "funciona em qualquer Mac, sem instalar nada";
    // No Windows o M4A depende do codificador AAC do próprio sistema.
    String m4a = ehWindows
        ? "M4A (AAC) — o menor arquivo para a mesma qualidade,"
          + " gravado com o codificador AAC do próprio Windows. Só aparece"
          + " quando este computador o tem (as edições \u201cN\u201d do"
          + " Windows precisam do Media Feature Pack, gratuito, da"
          + " Microsoft). Abaixo de 96 kbps o Windows não codifica AAC;"
          + " se o limite pedir menos, use MP3."
          + "\n\n"
        : "M4A (AAC) — o menor arquivo para a mesma qualidade."
          + " Também é aceito sem reclamação pelo Projudi e pelo e-proc."
          + "\n\n";
    return "Escolhe em que formato o áudio é gravado depois de convertido."
        + "\n\n"
        + "MP3 — o formato padrão do LexSigner: o mais universal, e o que"
        + " várias serventias pedem por escrito. O codificador vai dentro"
        + " do programa, então " + confiabilidade + "."
        + "\n\n"
        + m4a
        + "A qualidade é escolhida pelo próprio programa a partir do que"
        + " o arquivo é — canais, taxa de amostragem e duração — e do"
        + " limite acima. Se o limite for pequeno demais para a gravação,"
        + " o programa avisa em vez de entregar um áudio irreconhecível."
        + "\n\n"
        + "WAV — áudio sem compressão. O arquivo fica muito maior que o"
        + " original, e por isso ele não respeita o tamanho máximo acima:"
        + " use só quando a perícia exigir o áudio sem perda.";
  }

  // ----- vídeo -----

  /**
   * Este computador compacta vídeo? Fora do Windows, sempre. No Windows,
   * só quando a sondagem já concluiu que sim.
   */
  public static boolean compactaVideo() {
    if (!Plataforma.atual().ehWindows()) return true;
    MidiaWindows.Capacidades caps = MidiaWindows.jaSondadas();
    return caps != null && caps.compactaVideo();
  }

  /**
   * O rótulo da linha de vídeo, com a sondagem dada como feita ou não.
   */
  public static String rotuloVideo(boolean ehWindows, boolean sondada,
      boolean compactaVideo) {
    return rotuloVideo(ehWindows, sondada ? MidiaWindows.Estado.PRONTA
        : MidiaWindows.Estado.NAO_FEITA, compactaVideo);
  }

  /**
   * O rótulo da linha de vídeo conforme o estado da sondagem: pronta sem
   * compactação, falhou, ou ainda em andamento.
   */
  public static String rotuloVideo(boolean ehWindows,
      MidiaWindows.Estado estado, boolean compactaVideo) {
    if (ehWindows && !compactaVideo) {
      switch (estado) {
        case PRONTA: return "Vídeo · compactação indisponível neste computador";
        case FALHOU: return "Vídeo · não foi possível verificar a compactação";
        default:     return "Vídeo · verificando a compactação deste computador…";
      }
    }
    return "Vídeo · compactação";
  }

  /**
   * A dica da linha de vídeo quando a compactação não está disponível: o
   * motivo, quando há, e que vídeos acima do tamanho máximo não serão
   * enviados.
   */
  public static String dicaVideoIndisponivel() {
    MidiaWindows.Capacidades caps = MidiaWindows.jaSondadas();
    if (caps == null) {
      // O motivo da última falha só é citado quando a sondagem terminou
      // em falha; antes disso, a sondagem ainda está em andamento.
      MidiaWindows.Capacidades ultimaFalha = MidiaWindows.ultimaFalha();
      if (ultimaFalha != null
          && MidiaWindows.estadoSondagem() == MidiaWindows.Estado.FALHOU) {
        return MidiaWindows.traduzir(ultimaFalha.motivoGeral) + ". "
            + (MidiaWindows.cicloEmAndamento()
            ? "O LexSigner tenta de novo sozinho em instantes. "
            : "Use «Verificar de novo» ao lado da barra. ")
            + "Vídeos que passarem do tamanho máximo não serão enviados:"
            + " reduza o vídeo antes ou aumente o limite.";
      }
      return "O LexSigner está verificando se este computador compacta vídeo.";
    }
    String motivo = caps.semVideo();
    return (motivo == null ? "" : MidiaWindows.traduzir(motivo) + ". ")
        + "Vídeos que passarem do tamanho máximo não serão enviados:"
        + " reduza o vídeo antes ou aumente o limite.";
  }
}
