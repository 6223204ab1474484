/*
 * Works out an audio file's codec, container, channels, rate, duration and bitrate. It runs
 * `ffmpeg -i` first, calls afinfo only when that reading is incomplete or its codec is marked
 * undecodable, and falls back to the file's own header. The readings are merged field by field by
 * fundir, where the first reading wins. Inside de, every probe appends to two local lists of
 * sources and diagnostics, which are attached to the result at the end through com. The text
 * parsers (interpretar, interpretarAfinfo) take plain strings, so they can run without any tool,
 * and invalida is the shared "nothing known" value of empty strings and zeros.
 */
package com.galleto.assinador;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Descobre o que e um arquivo de audio: codec, conteiner, canais, taxa, duracao e bitrate.
// Combina a saida do ffmpeg, a do afinfo e a leitura do proprio conteudo do arquivo, e guarda
// as fontes que sustentaram a leitura junto com o diagnostico de cada sonda.
public final class SondaAudio {

    /**
     * An empty string or a zero in these fields means "unknown"; fundir depends on that convention
     * when it fills gaps from the secondary reading.
     */
    public final String codec;          // "mp3", "aac", "wmav2", "pcm_s16le"
    public final String conteiner;      // "mp3", "adts", "asf"
    public final int canais;            // 1 mono, 2 stereo
    public final int taxa;              // Hz
    public final double duracao;        // segundos
    public final int kbps;
    /**
     * A reading can carry a codec and still be invalid: deConteudo returns the likely codec with
     * valido false when channels and rate are unknown.
     */
    public final boolean valido;

    // Fontes que sustentaram a interpretacao -- "ffmpeg", "afinfo", "conteúdo" --, e o diagnostico
    // de cada sonda.
    public final List<String> fontes;
    /**
     * Both lists are stored exactly as passed, with no copy; the short constructor gives them the
     * immutable empty lists.
     */
    public final List<String> diagnosticos;

    private SondaAudio(String codec, String conteiner, int canais, int taxa,
                       double duracao, int kbps, boolean valido) {
        this(codec, conteiner, canais, taxa, duracao, kbps, valido,
                Collections.<String>emptyList(), Collections.<String>emptyList());
    }

    private SondaAudio(String codec, String conteiner, int canais, int taxa,
                       double duracao, int kbps, boolean valido,
                       List<String> fontes, List<String> diagnosticos) {
        this.codec = codec;
        this.conteiner = conteiner;
        this.canais = canais;
        this.taxa = taxa;
        this.duracao = duracao;
        this.kbps = kbps;
        this.valido = valido;
        this.fontes = fontes;
        this.diagnosticos = diagnosticos;
    }

    // Copia a sonda com outras fontes e diagnosticos, sem tocar os numeros.
    SondaAudio com(List<String> fontes, List<String> diagnosticos) {
        // Used at the end of fundir and de, so every returned probe carries the lists built by its
        // caller.
        return new SondaAudio(codec, conteiner, canais, taxa, duracao, kbps, valido,
                fontes, diagnosticos);
    }

    // Funde duas leituras: a principal prevalece, a secundaria preenche o que faltou.
    static SondaAudio fundir(SondaAudio principal, SondaAudio secundaria) {
        // An invalid principal hands over the secondary as is, even when it is also invalid; only
        // a null secondary becomes invalida. Example: ffmpeg reads mp3, 44100 Hz, 2 ch, duration
        // 0, and afinfo reads 245.1 s, so the result is mp3, 44100 Hz, 2 ch, 245.1 s.
        if (principal == null || !principal.valido) {
            return secundaria == null ? invalida() : secundaria;
        }
        if (secundaria == null || !secundaria.valido) {
            return principal;
        }
        SondaAudio melhor = new SondaAudio(
                principal.codec.isEmpty() ? secundaria.codec : principal.codec,
                principal.conteiner.isEmpty() ? secundaria.conteiner : principal.conteiner,
                principal.canais > 0 ? principal.canais : secundaria.canais,
                principal.taxa > 0 ? principal.taxa : secundaria.taxa,
                principal.duracao > 0 ? principal.duracao : secundaria.duracao,
                principal.kbps > 0 ? principal.kbps : secundaria.kbps,
                true);
        // Only the principal's sources and diagnostics survive; in de these are later replaced by
        // the accumulated lists anyway.
        return melhor.com(principal.fontes, principal.diagnosticos);
    }

    // ASF/WMA com duracao conhecida: presume WMA a 44,1 kHz estereo.
    static SondaAudio presumidaDeAsf(double duracao) {
        // A zero or negative duration gives an invalid probe; kbps stays 0, meaning unknown.
        if (duracao <= 0) {
            return invalida();
        }
        return new SondaAudio("wma", "asf", 2, 44100, duracao, 0, true);
    }

    // Ogg: presume Opus quando o codec nao foi identificado, sempre a 48 kHz.
    static SondaAudio presumidaDeOgg(InspetorOgg ogg) {
        if (ogg == null || !ogg.ehOgg) {
            return invalida();
        }
        // Channels are always set to 1 and the rate to 48000, whatever codec the Ogg inspector
        // reported.
        String codec = ogg.codec.isEmpty() ? "opus" : ogg.codec;
        int taxa = 48000;
        double duracao = 0;
        // A duracao so sai do granule final, e so para Opus (48 kHz). Fora dele a duracao
        // fica 0, isto e, desconhecida.
        if ("opus".equals(codec) && ogg.granuleFinal > 0) {
            // Example: a final granule of 2,880,000 gives 2,880,000 / 48000 = 60 s.
            duracao = ogg.granuleFinal / 48000.0;
        }
        return new SondaAudio(codec, "ogg", 1, taxa, duracao, 0, true);
    }

    // Fabrica de teste: monta uma sonda com codec/conteiner/canais/taxa arbitrarios, sem passar
    // pela interpretacao de saida de ferramenta.
    public static SondaAudio invalidaParaTeste(String codec, String conteiner, int canais, int taxa) {
        // Duration and kbps are zero and valido is true, so callers treat the result as a usable
        // reading.
        return new SondaAudio(codec, conteiner, canais, taxa, 0, 0, true);
    }

    static SondaAudio invalida() {
        return new SondaAudio("", "", 0, 0, 0, 0, false);
    }

    public boolean ehMp3() {
        // A prefix test, so any codec name starting with "mp3" counts; an empty codec never does.
        return codec.startsWith("mp3");
    }

    // "Duration: 00:04:05.12"
    private static final Pattern DURACAO =
            Pattern.compile("Duration:\\s*(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    // "Stream #0:0(und): Audio: mp3 (lame), 44100 Hz, stereo, fltp, 192 kb/s"
    private static final Pattern TRILHA =
            Pattern.compile("Stream #\\d+:\\d+.*?:\\s*Audio:\\s*([A-Za-z0-9_]+)");
    /**
     * Takes the first number followed by "Hz" on the track line, which is the sample rate in
     * ffmpeg's stream line.
     */
    private static final Pattern HERTZ = Pattern.compile("(\\d+)\\s*Hz");
    private static final Pattern CANAIS = Pattern.compile("(\\d+)\\s*channels");
    private static final Pattern TAXA_TRILHA = Pattern.compile("(\\d+)\\s*kb/s");

    // "Audio: wmav2, 44100 Hz, 5.1(side), fltp" -- os canais vem pelo NOME do layout, quando
    // o ffmpeg nao escreve "N channels".
    private static final Pattern LAYOUT = Pattern.compile("\\d+\\s*Hz,\\s*([^,]+)");

    // Layout numerico como "5.1" ou "7.1(wide)": os canais sao a soma das partes.
    private static final Pattern LAYOUT_NUMERICO =
            Pattern.compile("^(\\d+)((?:\\.\\d+){1,2})(?:\\([^)]*\\))?$");

    static int canaisDoLayout(String linha) {
        // Example: for "Audio: wmav2, 44100 Hz, 5.1(side), fltp" the layout is "5.1(side)", which
        // is not a named layout, so the numeric rule gives 5 + 1 = 6. Returns 0 when there is no
        // layout or it is not recognised.
        Matcher m = LAYOUT.matcher(linha);
        if (!m.find()) {
            return 0;
        }
        String layout = m.group(1).trim().toLowerCase(Locale.ROOT);
        switch (layout) {
            case "mono": return 1;
            case "stereo":
            case "downmix": return 2;
            case "quad":
            case "quad(side)": return 4;
            case "hexagonal": return 6;
            case "octagonal":
            case "cube": return 8;
            default:
                Matcher num = LAYOUT_NUMERICO.matcher(layout);
                // Recusa o layout que nao casou inteiro.
                if (!num.matches()) {
                    return 0;
                }
                int canais = Integer.parseInt(num.group(1));
                // substring(1) drops the leading dot before the split, so ".1.2" yields "1" and
                // "2", and "5.1.2" sums to 8.
                for (String g : num.group(2).substring(1).split("\\.")) {
                    canais += Integer.parseInt(g);
                }
                // Totals outside 1..32 are rejected as 0, the same value as "unknown".
                return canais > 0 && canais <= 32 ? canais : 0;
        }
    }

    // Sonda o arquivo com o conteudo farejado e as capacidades desta maquina.
    public static SondaAudio de(File arquivo) {
        return de(arquivo, SniffConteiner.de(arquivo), CapacidadesAudio.daMaquina());
    }

    // Roda a cadeia inteira de sondas: ffmpeg, afinfo quando preciso e o cabecalho do proprio
    // arquivo. As fontes que sustentam a medida e o diagnostico de cada sonda vao juntos.
    static SondaAudio de(File arquivo, SniffConteiner conteudo, CapacidadesAudio regua) {
        List<String> fontes = new ArrayList<String>();
        List<String> diagnosticos = new ArrayList<String>();
        // A missing, non-regular or empty file returns at once, with no sources or diagnostics
        // attached.
        if (arquivo == null || !arquivo.isFile() || arquivo.length() == 0) {
            return invalida();
        }
        if (conteudo != null && conteudo.pareceAudio()) {
            fontes.add("conteúdo");
            diagnosticos.add("conteúdo: " + conteudo);
        }

        // A fonte primaria: a saida de `ffmpeg -i`.
        SondaAudio viaFfmpeg = invalida();
        if (regua != null && regua.ffmpegExecuta()) {
            File ff = Ferramentas.ffmpeg();
            try {
                // `-hide_banner` trims the tool's preamble and `-nostdin` keeps ffmpeg from
                // reading standard input. With only `-i` and no output file, ffmpeg prints the
                // input description and exits.
                viaFfmpeg = interpretar(Ferramentas.rodar(120,
                        ff.getAbsolutePath(), "-hide_banner", "-nostdin", "-i", arquivo.getAbsolutePath())
                        .saida);
                if (viaFfmpeg.valido) {
                    fontes.add("ffmpeg");
                    diagnosticos.add("ffmpeg: " + viaFfmpeg);
                } else {
                    diagnosticos.add("ffmpeg: não identificou trilha de áudio");
                }
            } catch (Exception e) {
                // Any exception, including one from running the tool, is logged by its simple
                // class name only; viaFfmpeg stays invalida, so afinfo is then considered.
                diagnosticos.add("ffmpeg: falhou ao sondar (" + e.getClass().getSimpleName() + ")");
            }
        } else {
            diagnosticos.add("ffmpeg: não disponível para sondar");
        }

        // O afinfo so e chamado quando o ffmpeg deixou a medida incompleta -- sem duracao, canais
        // ou taxa -- ou nao decodifica o codec.
        boolean faltaMedida = !viaFfmpeg.valido || viaFfmpeg.duracao <= 0
                || viaFfmpeg.canais <= 0 || viaFfmpeg.taxa <= 0;
        // Only an explicit NAO answer counts; any other answer does not trigger afinfo.
        boolean incapaz = viaFfmpeg.valido && regua != null
                && regua.ffmpegDecodifica(viaFfmpeg.codec) == CapacidadesAudio.Resposta.NAO;
        SondaAudio viaAfinfo = invalida();
        if (regua != null && regua.temAfinfo() && (faltaMedida || incapaz)) {
            try {
                viaAfinfo = interpretarAfinfo(Ferramentas.rodar(60,
                        Ferramentas.afinfo().getAbsolutePath(), arquivo.getAbsolutePath()).saida);
                if (viaAfinfo.valido) {
                    fontes.add("afinfo");
                    diagnosticos.add("afinfo: " + viaAfinfo);
                } else {
                    diagnosticos.add("afinfo: não reconheceu o arquivo");
                }
            } catch (Exception e) {
                diagnosticos.add("afinfo: falhou (" + e.getClass().getSimpleName() + ")");
            }
        }

        // ffmpeg is the principal reading, so afinfo only fills the fields ffmpeg left empty or
        // zero.
        SondaAudio sondado = fundir(viaFfmpeg, viaAfinfo);

        // Sem leitura valida das sondas, recorre ao cabecalho do proprio arquivo.
        if (!sondado.valido && conteudo != null) {
            // Only an ADTS header produces a valid reading here; every other family returns
            // invalid and leaves sondado unchanged.
            SondaAudio lido = deConteudo(arquivo, conteudo);
            if (lido.valido) {
                if (!fontes.contains("conteúdo")) {
                    fontes.add("conteúdo");
                }
                diagnosticos.add("conteúdo: cabeçalho declara " + lido.canais + " canal(is) a "
                        + lido.taxa + " Hz");
                sondado = lido;
            }
        }

        // O ffmpeg achou codec e taxa mas nao os canais: assume estereo.
        if (!sondado.valido && !viaFfmpeg.codec.isEmpty()
                && viaFfmpeg.taxa > 0 && viaFfmpeg.canais <= 0) {
            diagnosticos.add("ffmpeg: layout de canais desconhecido; assumido estéreo");
            sondado = new SondaAudio(viaFfmpeg.codec, viaFfmpeg.conteiner, 2,
                    viaFfmpeg.taxa, viaFfmpeg.duracao, viaFfmpeg.kbps, true);
            if (!fontes.contains("ffmpeg")) {
                fontes.add("ffmpeg");
            }
        }

        // Em ADTS, a duracao somada quadro a quadro prevalece sobre a das sondas.
        if (sondado.valido && conteudo != null
                && conteudo.familia == SniffConteiner.Familia.ADTS_AAC) {
            // A zero or negative result keeps the probes' duration; the diagnostic records both
            // values to two decimals.
            double porQuadros = SniffConteiner.duracaoAdts(arquivo);
            if (porQuadros > 0) {
                diagnosticos.add(String.format(Locale.ROOT,
                        "conteúdo: %.2f s somando os quadros ADTS (as sondas davam %.2f s)",
                        porQuadros, sondado.duracao));
                sondado = new SondaAudio(sondado.codec, sondado.conteiner, sondado.canais,
                        sondado.taxa, porQuadros, sondado.kbps,
                        true, sondado.fontes, sondado.diagnosticos);
            }
        }
        // Attaches the lists built in this method, replacing whatever lists the chosen reading
        // carried.
        return sondado.com(fontes, diagnosticos);
    }

    // Le o que o proprio arquivo declara. So o ADTS e lido de fato: canais e taxa saem do
    // cabecalho do primeiro quadro.
    static SondaAudio deConteudo(File arquivo, SniffConteiner conteudo) {
        // Non-ADTS content is returned as invalid even when a codec is known, so de's valido check
        // skips it.
        if (conteudo.familia != SniffConteiner.Familia.ADTS_AAC) {
            // Tem o codec provavel, nao tem os numeros: canais/taxa ficam em 0 e a sonda nao vale.
            return conteudo.codecProvavel.isEmpty()
                    ? invalida()
                    : new SondaAudio(conteudo.codecProvavel,
                    conteudo.familia.name().toLowerCase(Locale.ROOT), 0, 0, 0, 0, false);
        }
        try {
            byte[] cab = new byte[16];
            java.io.FileInputStream fis = new java.io.FileInputStream(arquivo);
            try {
                // A single read must fill all 16 bytes; a shorter file, or a short read, gives
                // invalid.
                if (fis.read(cab) < cab.length) {
                    return invalida();
                }
            } finally {
                fis.close();
            }
            int taxa = SniffConteiner.taxaAdts(cab);
            int canais = SniffConteiner.canaisAdts(cab);
            // A zero or negative rate or channel count from the header helpers makes the reading
            // invalid.
            if (taxa <= 0 || canais <= 0) {
                return invalida();
            }
            // O cabecalho nao traz a duracao: fica 0.
            return new SondaAudio("aac", "adts", canais, taxa, 0, 0, true);
        } catch (IOException e) {
            return invalida();
        }
    }

    // Interpreta a saida do `afinfo`:
    //   "2 ch,  44100 Hz, 'lpcm' (0x0000000C) 16-bit little-endian signed integer"
    // e, opcionais,
    //   "estimated duration: 2188.06 sec"
    //   "bit rate: 1411200 bits per second"
    static SondaAudio interpretarAfinfo(String saida) {
        if (saida == null) {
            return invalida();
        }
        // The pattern is compiled on every call. A fractional rate such as "44100.0 Hz" keeps only
        // 44100.
        Matcher cab = Pattern.compile("(\\d+) ch,\\s*(\\d+)(?:\\.\\d+)? Hz, '([^']+)'")
                .matcher(saida);
        if (!cab.find()) {
            return invalida();
        }
        int canais = Integer.parseInt(cab.group(1));
        int taxa = Integer.parseInt(cab.group(2));
        // Normaliza o formato do afinfo para os nomes de codec do ffmpeg.
        String formato = cab.group(3).trim().toLowerCase(Locale.ROOT);
        if ("lpcm".equals(formato)) {
            formato = "pcm_s16le";
        } else if ("aac"
                .startsWith(formato) || formato.startsWith("aac")) {
            formato = "aac";
        } else if (formato.startsWith(".mp3") || "mp3".equals(formato)) {
            formato = "mp3";
        }
        double duracao = 0;
        Matcher dur = Pattern.compile("estimated duration:\\s*([0-9.]+)").matcher(saida);
        if (dur.find()) {
            duracao = Double.parseDouble(dur.group(1));
        }
        int kbps = 0;
        Matcher br = Pattern.compile("bit rate:\\s*(\\d+)").matcher(saida);
        if (br.find()) {
            // Integer division of bits per second: 1411200 becomes 1411 kbps.
            kbps = Integer.parseInt(br.group(1)) / 1000;
        }
        // The container stays empty because afinfo's line does not name one; duration is not
        // required for validity.
        return new SondaAudio(formato, "", canais, taxa, duracao, kbps,
                canais > 0 && taxa > 0);
    }

    // Interpreta a saida do `ffmpeg -i`.
    public static SondaAudio interpretar(String saidaStderr) {
        if (saidaStderr == null) {
            return invalida();
        }
        // Usa so a primeira linha de trilha de audio da saida.
        String trilha = null;
        // Only the first audio stream line is used; later audio streams are ignored.
        for (String l : saidaStderr.split("\n")) {
            if (TRILHA.matcher(l).find()) {
                trilha = l;
                break;
            }
        }
        if (trilha == null) {
            return invalida();
        }

        Matcher mCodec = TRILHA.matcher(trilha);
        // The group stops at the first character outside letters, digits and underscore, so "mp3
        // (lame)" yields "mp3".
        String codec = mCodec.find() ? mCodec.group(1).toLowerCase(Locale.ROOT) : "";

        Matcher mTaxa = HERTZ.matcher(trilha);
        int taxa = mTaxa.find() ? Integer.parseInt(mTaxa.group(1)) : 0;

        Matcher mCanais = CANAIS.matcher(trilha);
        int layout = canaisDoLayout(trilha);
        // Priority: an explicit "N channels", then the layout count, then a plain "stereo" or
        // "mono" anywhere on the line, and 0 otherwise.
        int canais = mCanais.find() ? Integer.parseInt(mCanais.group(1))
                : layout > 0 ? layout
                : trilha.contains("stereo") ? 2
                : trilha.contains("mono") ? 1 : 0;

        int kbps = 0;
        Matcher mKbps = TAXA_TRILHA.matcher(trilha);
        if (mKbps.find()) {
            kbps = Integer.parseInt(mKbps.group(1));
        }

        double duracao = 0;
        Matcher mDur = DURACAO.matcher(saidaStderr);
        if (mDur.find()) {
            // Example: "Duration: 00:04:05.12" gives 0×3600 + 4×60 + 5.12 = 245.12 s.
            duracao = Integer.parseInt(mDur.group(1)) * 3600.0
                    + Integer.parseInt(mDur.group(2)) * 60.0
                    + Double.parseDouble(mDur.group(3));
        }

        // Sem bitrate na trilha, usa o "bitrate:" geral do arquivo.
        if (kbps == 0) {
            // Takes the overall "bitrate: N kb/s" from the file header line when the stream line
            // has none.
            Matcher mBr = Pattern.compile("bitrate:\\s*(\\d+)\\s*kb/s").matcher(saidaStderr);
            if (mBr.find()) {
                kbps = Integer.parseInt(mBr.group(1));
            }
        }

        String conteiner = "";
        // Takes the first comma-separated field after "Input #N,", so "Input #0, mp3, from ..."
        // gives "mp3", and a list like "mov,mp4,..." keeps only "mov".
        Matcher mCont = Pattern.compile("Input #\\d+,\\s*([^,]+),").matcher(saidaStderr);
        if (mCont.find()) {
            conteiner = mCont.group(1).trim().toLowerCase(Locale.ROOT);
        }

        // Duration and bitrate are not required, which is why de checks faltaMedida separately
        // before calling afinfo.
        boolean valido = !codec.isEmpty() && taxa > 0 && canais > 0;
        return new SondaAudio(codec, conteiner, canais, taxa, duracao, kbps, valido);
    }

    @Override
    public String toString() {
        // This text goes straight into the diagnostics; Locale.ROOT keeps a dot as the decimal
        // separator.
        return valido
                ? codec + " " + canais + "ch " + taxa + "Hz "
                  + String.format(Locale.ROOT, "%.2f", duracao) + "s " + kbps + "kbps"
                : "audio nao reconhecido";
    }
}
