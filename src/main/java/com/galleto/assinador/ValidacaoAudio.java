/*
 * Judges an encoded audio file against the requested profile and the source's duration, returning
 * the approval flag, a reason for the user and the probe of the output. The checks run in a fixed
 * order and the first failure wins: size, probe validity, MP3 codec when MP3 was asked for,
 * channels, sample rate, duration drift, and then whether decoding of the source stopped early.
 * conferirComSentinela adds a spectral comparison only when all of these pass.
 */
package com.galleto.assinador;

import java.io.File;
import java.util.Locale;

/**
 * Decide se o arquivo gerado pelo codificador presta e, quando não, diz o
 * motivo: confere formato, canais, taxa e duração do resultado.
 */
public final class ValidacaoAudio {

    /** Se o arquivo foi aprovado; quando não, {@link #motivo} explica. */
    public final boolean aprovado;
    public final String motivo;
    /** Sonda do arquivo gerado. */
    public final SondaAudio saida;

    private ValidacaoAudio(boolean aprovado, String motivo, SondaAudio saida) {
        this.aprovado = aprovado;
        this.motivo = motivo;
        this.saida = saida;
    }

    private static ValidacaoAudio recusa(String motivo, SondaAudio saida) {
        return new ValidacaoAudio(false, motivo, saida);
    }

    /**
     * Confere o arquivo gerado contra o perfil pedido e a duração de referência.
     *
     * @param referencia          sonda da origem.
     * @param duracaoDecodificada duração efetivamente decodificada da origem; 0 se desconhecida.
     * @param origemSemDuracao    se a origem não declara uma duração confiável.
     */
    public static ValidacaoAudio conferir(File arquivo, SondaAudio referencia,
                                          PerfilMp3 perfil,
                                          Conversor.FormatoAudio formato,
                                          double duracaoDecodificada,
                                          boolean origemSemDuracao) {
        // Anything under 128 bytes, as well as a missing path, is reported as empty.
        if (arquivo == null || !arquivo.isFile() || arquivo.length() < 128) {
            return recusa("o arquivo saiu vazio", SondaAudio.invalida());
        }

        SondaAudio saida = SondaAudio.de(arquivo);
        if (!saida.valido) {
            return recusa("nenhum decodificador conseguiu abrir o resultado", saida);
        }

        // The codec is checked only when MP3 was requested; other formats skip this step.
        if (formato == Conversor.FormatoAudio.MP3 && !saida.ehMp3()) {
            return recusa("o resultado não é MPEG Layer III, e sim "
                    + saida.codec, saida);
        }

        if (saida.canais != perfil.canais) {
            return recusa("saiu com " + saida.canais + " canal(is) em vez de "
                    + perfil.canais, saida);
        }

        if (saida.taxa != perfil.taxa) {
            return recusa("saiu em " + saida.taxa + " Hz em vez de "
                    + perfil.taxa + " Hz", saida);
        }

        double referenciaSeg = referenciaDeDuracao(referencia,
                duracaoDecodificada, origemSemDuracao);
        // The tolerance is 0.5 s plus 1% of the reference. For a 300 s reference the limit is 3.5
        // s, so a 296.4 s output (3.6 s off) is refused while 297 s passes; the check is skipped
        // when either duration is 0.
        if (referenciaSeg > 0 && saida.duracao > 0
                && Math.abs(saida.duracao - referenciaSeg)
                > FOLGA_SEGUNDOS + referenciaSeg * FOLGA_RELATIVA) {
            return recusa(String.format(java.util.Locale.ROOT,
                    "a duração mudou: %.1fs entraram no codificador, %.1fs saíram",
                    referenciaSeg, saida.duracao), saida);
        }
        // A decodificação da origem não pode ter parado bem antes da duração declarada.
        if (!origemSemDuracao
                && referencia.duracao > 1.0
                && duracaoDecodificada > 0
                && referencia.duracao - duracaoDecodificada
                > Math.max(1.0, referencia.duracao * 0.02)) {
            // Fires when the declared duration exceeds the decoded one by more than max(1 s, 2%).
            // For 120 s declared the allowance is 2.4 s, so 117 s decoded is refused and 118 s
            // passes. It is skipped when the source has no trustworthy duration, declares 1 s or
            // less, or the decoded length is unknown.
            return recusa(String.format(java.util.Locale.ROOT,
                    "a decodificação parou antes do fim: o arquivo declara "
                            + "%.1fs e só %.1fs foram decodificados, sem defeito "
                            + "aparente na origem",
                    referencia.duracao, duracaoDecodificada), saida);
        }

        // An approved result always carries an empty reason.
        return new ValidacaoAudio(true, "", saida);
    }

    /**
     * Duração de referência: a decodificada, se houver; senão a declarada
     * pela origem, ou 0 quando a origem não tem duração confiável.
     */
    private static double referenciaDeDuracao(SondaAudio origem,
                                              double duracaoDecodificada,
                                              boolean origemSemDuracao) {
        // The decoded length is preferred because it is what actually entered the encoder; the
        // declared length is used only when the decoded one is 0.
        if (duracaoDecodificada > 0) {
            return duracaoDecodificada;
        }
        return origemSemDuracao ? 0 : origem.duracao;
    }

    /** Folga fixa na comparação de duração, somada à folga proporcional. */
    private static final double FOLGA_SEGUNDOS = 0.5;

    private static final double FOLGA_RELATIVA = 0.01;

    /**
     * Faz a conferência de {@link #conferir} e, se aprovada, compara origem e
     * saída com o {@link SentinelaEspectral}.
     */
    public static ValidacaoAudio conferirComSentinela(File arquivoOrigem, File arquivoSaida,
                                                      SondaAudio referencia, PerfilMp3 perfil,
                                                      Conversor.FormatoAudio formato,
                                                      double duracaoDecodificada,
                                                      boolean origemSemDuracao) {
        ValidacaoAudio verificado = conferir(arquivoSaida, referencia, perfil, formato,
                duracaoDecodificada, origemSemDuracao);
        if (!verificado.aprovado) {
            return verificado;
        }
        // The sentinel receives the source's declared duration, not the reference chosen by
        // referenciaDeDuracao.
        SentinelaEspectral sentinela = SentinelaEspectral.conferir(
                arquivoOrigem, arquivoSaida, referencia.duracao);
        if (!sentinela.aprovado) {
            // The refusal keeps the output probe from the first check.
            return recusa(sentinela.motivo, verificado.saida);
        }
        return verificado;
    }
}
