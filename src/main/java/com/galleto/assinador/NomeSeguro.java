package com.galleto.assinador;

import java.io.File;
import java.util.Locale;

/**
 * Nome de arquivo que o Windows aceita guardar: troca ou tira caracteres
 * proibidos, apara ponto e espaço do fim, evita nomes reservados e
 * respeita os limites de tamanho do nome e do caminho.
 */
public final class NomeSeguro {

  /** Caracteres proibidos pelo Windows em nome de arquivo (sem as barras
   *  e os dois-pontos). */
  public static final String ILEGAIS_WINDOWS = "*?\"<>|";

  /** Limite de tamanho de um componente do caminho (255 unidades UTF-16). */
  public static final int LIMITE_COMPONENTE = 255;

  /** Limite do caminho completo no Windows (MAX_PATH sem o terminador). */
  public static final int LIMITE_CAMINHO = 259;

  /** Folga reservada no nome para o que ainda for acrescentado a ele. */
  public static final int FOLGA_DO_MODELO = 12;

  private NomeSeguro() {}

  /** Esta máquina roda Windows? */
  public static boolean noWindows() {
    return Plataforma.atual().ehWindows();
  }

  /**
   * No Windows, tira do nome os caracteres de controle e / \ : * ? " e
   * troca &lt; &gt; | por hífen. Fora do Windows o nome passa intato.
   */
  public static String trocarIlegais(String nome, boolean windows) {
    if (!windows || nome == null) return nome;
    StringBuilder seguro = new StringBuilder(nome.length());
    for (int i = 0; i < nome.length(); i++) {
      char c = nome.charAt(i);
      if (c < 0x20 || c == 0x7F) continue;
      switch (c) {
        case '/': case '\\': case ':':
        case '*': case '?': case '"':
          break;
        case '<': case '>': case '|':
          seguro.append('-');
          break;
        default:
          seguro.append(c);
      }
    }
    return seguro.toString();
  }

  /**
   * Dá um nome aceitável ao Windows: troca os caracteres proibidos e
   * finaliza o nome com {@link #finalizar(String, boolean)}.
   */
  public static String limpar(String nome, boolean windows) {
    return finalizar(trocarIlegais(nome, windows), windows);
  }

  /**
   * No Windows, apara ponto e espaço do fim, põe "_" antes de um nome
   * reservado e corta a raiz, mantendo a extensão de até 15 caracteres,
   * até caber em {@link #LIMITE_COMPONENTE} menos a {@code folga} que o
   * chamador ainda vai acrescentar.
   */
  public static String finalizar(String nome, boolean windows, int folga) {
    if (!windows || nome == null) return nome;
    String semFinal = nome;
    while (!semFinal.isEmpty()
        && (semFinal.endsWith(".") || semFinal.endsWith(" "))) {
      semFinal = semFinal.substring(0, semFinal.length() - 1);
    }
    if (semFinal.isEmpty()) return semFinal;
    if (reservado(semFinal)) semFinal = "_" + semFinal;
    int limite = LIMITE_COMPONENTE - Math.max(0, folga);
    if (semFinal.length() > limite) {
      int ponto = semFinal.lastIndexOf('.');
      String ext = ponto > 0 && semFinal.length() - ponto <= 16
          ? semFinal.substring(ponto) : "";
      String raiz = semFinal.substring(0, semFinal.length() - ext.length());
      int cabe = Math.max(0, limite - ext.length());
      raiz = raiz.substring(0, cabe);
      // Não deixa um par substituto partido ao meio no corte.
      if (!raiz.isEmpty() && Character.isHighSurrogate(raiz.charAt(raiz.length() - 1))) {
        raiz = raiz.substring(0, raiz.length() - 1);
      }
      // O corte pode ter deixado ponto ou espaço no fim da raiz.
      while (!raiz.isEmpty()
          && (raiz.endsWith(".") || raiz.endsWith(" "))) {
        raiz = raiz.substring(0, raiz.length() - 1);
      }
      semFinal = raiz + ext;
    }
    return semFinal;
  }

  /** {@link #finalizar(String, boolean, int)} com folga zero. */
  public static String finalizar(String nome, boolean windows) {
    return finalizar(nome, windows, 0);
  }

  /** Nome reservado de dispositivo do Windows (CON, PRN, AUX, NUL, COM0-9,
   *  LPT0-9 e as variantes com ¹ ² ³), comparado até o primeiro ponto,
   *  sem espaços do fim e sem distinção de caixa. */
  public static boolean reservado(String nome) {
    if (nome == null) return false;
    int ponto = nome.indexOf('.');
    String base = ponto < 0 ? nome : nome.substring(0, ponto);
    int fim = base.length();
    while (fim > 0 && base.charAt(fim - 1) == ' ') fim--;
    base = base.substring(0, fim).toUpperCase(Locale.ROOT);
    switch (base) {
      case "CON": case "PRN": case "AUX": case "NUL":
        return true;
      default:
        if (base.length() == 4
            && (base.startsWith("COM") || base.startsWith("LPT"))) {
          char n = base.charAt(3);
          return (n >= '0' && n <= '9') || n == '¹' || n == '²' || n == '³';
        }
        return false;
    }
  }

  /**
   * Lista os caracteres proibidos presentes no nome, cada um uma vez só,
   * na ordem em que aparecem e separados por espaço. No Windows contam
   * \ / : * ? " &lt; &gt; |; fora dele, só / e :.
   */
  public static String ilegaisEm(String nome, boolean windows) {
    if (nome == null) return "";
    String proibidos = windows ? "\\/:*?\"<>|" : "/:";
    StringBuilder achados = new StringBuilder();
    for (int i = 0; i < nome.length(); i++) {
      char c = nome.charAt(i);
      if (proibidos.indexOf(c) >= 0
          && achados.indexOf(String.valueOf(c)) < 0) {
        if (achados.length() > 0) achados.append(' ');
        achados.append(c);
      }
    }
    return achados.toString();
  }

  /**
   * Por que o nome não pode ser usado, como frase para o usuário, ou null
   * se está bom.
   */
  public static String motivoInvalido(String nome, boolean windows) {
    if (nome == null) return null;
    if (!windows) {
      return nome.indexOf('/') < 0 && nome.indexOf(':') < 0
          ? null : "O nome não pode conter os caracteres “/” nem “:”.";
    }
    for (int i = 0; i < nome.length(); i++) {
      if (nome.charAt(i) < 0x20) {
        return "O nome não pode conter caracteres de controle.";
      }
    }
    String ilegais = ilegaisEm(nome, true);
    if (!ilegais.isEmpty()) {
      return "O Windows não aceita estes caracteres em nome de arquivo: "
          + ilegais + "\n\nTire-os do nome (a lista completa é: "
          + "\\ / : * ? \" < > |).";
    }
    if (nome.endsWith(".") || nome.endsWith(" ")) {
      return "O nome não pode terminar em ponto nem em espaço: o Windows"
          + " os apaga em silêncio.";
    }
    if (reservado(nome)) {
      return "“" + nome + "” é nome reservado do Windows (CON, PRN, AUX,"
          + " NUL, COM1 a COM9, LPT1 a LPT9). Escolha outro.";
    }
    if (nome.length() > LIMITE_COMPONENTE) {
      return "O nome tem " + nome.length() + " caracteres; o Windows aceita"
          + " no máximo " + LIMITE_COMPONENTE + ".";
    }
    return null;
  }

  /**
   * O caminho completo, somado à {@code reserva} que ainda será
   * acrescentada, passa do limite do Windows? Devolve o motivo como frase,
   * ou null quando cabe ou quando não há o que conferir.
   */
  public static String motivoCaminhoLongo(File destinoFinal,
      int reserva, boolean windows) {
    if (!windows || destinoFinal == null) return null;
    int total = destinoFinal.getAbsolutePath().length()
        + Math.max(0, reserva);
    return total <= LIMITE_CAMINHO ? null
        : "o caminho é longo demais para o Windows (" + total
            + " caracteres; o limite é " + LIMITE_CAMINHO + "):"
            + " mova o arquivo para uma pasta mais curta";
  }
}
