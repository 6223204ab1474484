/*
 * Chooses MP3 channels, sample rate and bitrate from a probed source, a byte budget and a
 * compression level. With a known budget and duration the bitrate is what fits, capped by the
 * source's useful ceiling and the level's ceiling, and stereo drops to mono when it cannot reach
 * the voice floor. The final bitrate then lowers the sample rate through taxaParaOrcamento, and
 * valida snaps the bitrate to the MPEG grid of that rate. gravadoComo later records the settings
 * actually written while keeping the flags.
 */
package com.galleto.assinador;

import java.util.Locale;

/**
 * Perfil de codificação do MP3 (canais, taxa de amostragem e bitrate), escolhido
 * a partir do áudio de origem, de um orçamento em bytes e do nível de compactação.
 */
public final class PerfilMp3 {
  /** Canais do MP3: 1 ou 2. */
  public final int canais;
  /** Taxa de amostragem MPEG do MP3, em Hz. */
  public final int taxa;
  /** Bitrate em kbps, da grade MPEG da taxa. */
  public final int kbps;
  /** O orçamento não alcança o piso de voz. */
  public final boolean abaixoDoPiso;
  /** Mídia estéreo rebaixada a mono (pelo nível de compactação ou pelo orçamento). */
  public final boolean rebaixadoParaMono;

  /** Mesmo perfil com a taxa, os canais e o bitrate efetivamente gravados. */
  PerfilMp3 gravadoComo(int taxaGravada, int canaisGravados, int kbpsGravado) {
    return new PerfilMp3(canaisGravados, taxaGravada, kbpsGravado, abaixoDoPiso, rebaixadoParaMono);
  }

  /** Piso de bitrate por canal, em kbps, abaixo do qual o resultado fica abaixo do piso de voz. */
  public static final int PISO_VOZ_POR_CANAL = 48;

  /** Grades de bitrate MPEG-1 e MPEG-2, em kbps. */
  private static final int[] TAXAS_MPEG1 =
      {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
  private static final int[] TAXAS_MPEG2 =
      {8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
  /** Taxas de amostragem MPEG, em Hz. */
  private static final int[] TAXAS_MPEG = {8000, 11025, 12000, 16000, 22050, 24000, 32000, 44100, 48000};

  PerfilMp3(int canais, int taxa, int kbps, boolean abaixoDoPiso, boolean rebaixadoParaMono) {
    this.canais = canais;
    this.taxa = taxa;
    this.kbps = kbps;
    this.abaixoDoPiso = abaixoDoPiso;
    this.rebaixadoParaMono = rebaixadoParaMono;
  }

  public static PerfilMp3 escolher(SondaAudio sonda, long bytesWav) {
    return escolher(sonda, bytesWav, Compactacao.MINIMA);
  }

  /**
   * Com orçamento e duração conhecidos, o bitrate é o que cabe no orçamento,
   * limitado pelo teto razoável da origem e pelo teto do nível; se o estéreo não
   * alcança o piso de voz, rebaixa a mono. Sem orçamento, usa um bitrate padrão
   * limitado pelos mesmos tetos.
   */
  public static PerfilMp3 escolher(SondaAudio sonda, long bytesWav, Compactacao compactacao) {
    Compactacao nivel = compactacao != null ? compactacao : Compactacao.MINIMA;
    // Clamps the probed channel count to 1 or 2, so a 6-channel source is encoded as stereo.
    int canais = Math.min(2, Math.max(1, sonda.canais));
    int taxa = taxaMpegPara(sonda.taxa);
    boolean rebaixado = false;
    if (canais == 2 && nivel.forcaMono()) {
      canais = 1;
      rebaixado = true;
    }
    int tetoNivel = nivel.tetoKbps(canais);
    // Needs a positive budget and a duration over half a second; otherwise the default branch
    // below is used.
    if (bytesWav > 0 && !(sonda.duracao <= 0.5)) {
      // Bitrate que cabe no orçamento, com 4% de folga.
      int alvo = (int) Math.floor(bytesWav * 0.96 * 8.0 / sonda.duracao / 1000.0);
      int piso = PISO_VOZ_POR_CANAL * canais;
      // Example: a target of 80 kbps in stereo misses the 96 floor, so it drops to mono, where the
      // floor is 48 and 80 passes.
      if (alvo < piso && canais == 2) {
        canais = 1;
        rebaixado = true;
        piso = PISO_VOZ_POR_CANAL;
      }
      boolean abaixoDoPiso = alvo < piso;
      // Below the floor the target is not capped, so all of the small budget is used.
      if (!abaixoDoPiso) {
        alvo = Math.min(alvo, tetoRazoavel(sonda, canais));
        int teto = nivel.tetoKbps(canais);
        if (teto > 0) {
          // The level's ceiling never pushes the bitrate below the floor. Example: target 100,
          // ceiling 40, floor 48 gives max(40, 48) = 48.
          alvo = Math.max(Math.min(alvo, teto), Math.min(alvo, piso));
        }
      }
      // The bitrate never goes below 8 kbps, the smallest entry of the MPEG-2 grid.
      int kbps = Math.max(alvo, 8);
      int taxaOrcamento = taxaParaOrcamento(taxa, kbps, canais);
      return new PerfilMp3(canais, taxaOrcamento, valida(kbps, taxaOrcamento), abaixoDoPiso, rebaixado);
    }
    // Without a budget the default is 160 kbps for stereo or 96 for mono, capped by the source's
    // useful ceiling; the sample rate is lowered only when the level sets a ceiling.
    int teto = Math.min(canais == 2 ? 160 : 96, tetoRazoavel(sonda, canais));
    if (tetoNivel > 0) {
      teto = Math.min(teto, tetoNivel);
      taxa = taxaParaOrcamento(taxa, teto, canais);
    }
    return new PerfilMp3(canais, taxa, valida(teto, taxa), false, rebaixado);
  }

  /** Maior bitrate que vale a pena para a taxa e os canais da origem. */
  private static int tetoRazoavel(SondaAudio sonda, int canaisAudio) {
    int taxa = sonda.taxa;
    // Example: a lossy 22,050 Hz mono source at 32 kbps starts at 64; 32 × 6 = 192 does not lower
    // it, so the ceiling stays 64.
    int teto = taxa <= 8000 ? 32 : taxa <= 16000 ? 48 : taxa <= 24000 ? 64 : taxa <= 32000 ? 96 : 128;
    if (canaisAudio == 2) {
      teto = Math.min(320, teto * 2);
    }
    // Origem sem perdas ganha 50% a mais.
    if (semPerda(sonda)) {
      // Example: a 44,100 Hz stereo PCM source has 128 doubled to 256, and 256 × 1.5 = 384 is
      // capped to 320.
      return Math.min(320, (int) Math.round(teto * 1.5));
    }
    // Origem com perdas: não passa de seis vezes o bitrate dela (mínimo de 64).
    if (sonda.kbps > 0) {
      teto = Math.min(teto, Math.max(64, sonda.kbps * 6));
    }
    return teto;
  }

  /** PCM cru, ou FLAC/ALAC (sem perdas). */
  private static boolean semPerda(SondaAudio s) {
    return s.codec.startsWith("pcm") || s.codec.startsWith("flac") || s.codec.startsWith("alac");
  }

  static int taxaMpegPara(int taxaSaida) {
    // An unknown or non-positive rate falls back to 44,100 Hz.
    if (taxaSaida <= 0) {
      return 44100;
    }
    // Rounds up to the next MPEG rate, so 22,000 Hz becomes 22,050 Hz; anything over 48,000 Hz
    // becomes 48,000.
    for (int candidata : TAXAS_MPEG) {
      if (candidata >= taxaSaida) {
        return candidata;
      }
    }
    return 48000;
  }

  /**
   * Com 64+ kbps por canal mantém a taxa; abaixo disso, limita a taxa de
   * amostragem conforme o bitrate por canal.
   */
  private static int taxaParaOrcamento(int taxaSaida, int kbps, int canais) {
    // Example: 128 kbps in stereo is 64 per channel, so 44,100 Hz is kept; 80 kbps in stereo is 40
    // per channel and caps the rate at 24,000.
    int porCanal = kbps / Math.max(1, canais);
    if (porCanal >= 64) {
      return taxaSaida;
    } else if (porCanal >= 48) {
      return Math.min(taxaSaida, 32000);
    } else if (porCanal >= 32) {
      return Math.min(taxaSaida, 24000);
    } else if (porCanal >= 24) {
      return Math.min(taxaSaida, 22050);
    } else {
      return Math.min(taxaSaida, 16000);
    }
  }

  /** Maior bitrate válido da grade da taxa que não excede o alvo (piso: o menor da grade). */
  static int valida(int kbps, int taxaSaida) {
    // Rates of 32,000 Hz and up use the MPEG-1 grid, and lower rates the MPEG-2 grid.
    int[] grade = taxaSaida >= 32000 ? TAXAS_MPEG1 : TAXAS_MPEG2;
    int melhor = grade[0];
    for (int candidato : grade) {
      // Example: valida(100, 44100) gives 96, but valida(20, 44100) gives 32, because the grid's
      // smallest entry is kept even when it exceeds the target.
      if (candidato <= kbps) {
        melhor = candidato;
      }
    }
    return melhor;
  }

  @Override
  public String toString() {
    String canais = this.canais == 2 ? "estéreo" : "mono";
    // Example: 48,000 shows as "48 kHz" and 44,100 as "44.1 kHz"; Locale.ROOT keeps the decimal
    // point a dot.
    String taxa = this.taxa % 1000 == 0
        ? (this.taxa / 1000) + " kHz"
        : String.format(Locale.ROOT, "%.1f kHz", this.taxa / 1000.0);
    return kbps + " kbps · " + canais + " · " + taxa;
  }
}
