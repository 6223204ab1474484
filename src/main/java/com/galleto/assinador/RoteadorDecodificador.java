/*
 * Decides which audio decoders to try for a file, and in what order. It combines the container
 * family from `SniffConteiner`, the codec from `SondaAudio` (falling back to the container's
 * likely codec) and the `SIM`/`NAO`/`DESCONHECIDO` answers of `CapacidadesAudio`. The ffmpeg pipe
 * and file backends come first when ffmpeg runs and no answer is `NAO`. Windows Media Foundation
 * follows for ASF on Windows, then macOS `afconvert` unless known unable. A last resort tries
 * ffmpeg by file when some answer is unknown. The resulting `Plano` holds the ordered list, a
 * readable reason and, only when the list is empty, a message for the user from `impedimento`.
 */
package com.galleto.assinador;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Planeja quais decodificadores tentar, e em que ordem, a partir do que o exame do contêiner e a sonda
 * de áudio disseram e do que a máquina oferece ({@link CapacidadesAudio}).
 */
public final class RoteadorDecodificador {

    public enum Backend { FFMPEG_CANO, FFMPEG_ARQUIVO, APPLE_AFCONVERT, WINDOWS_MF }

    /** Os decodificadores escolhidos, o motivo da escolha e, sem candidatos, o que impede a leitura. */
    public static final class Plano {
        /**
         * List order is try order: earlier backends are attempted first.
         */
        public final List<Backend> candidatos;
        /** Explicação legível da escolha. */
        public final String razao;
        /** Mensagem para o usuário quando não há candidatos; vazia nos outros casos. */
        public final String impedimento;

        Plano(List<Backend> candidatos, String razao, String impedimento) {
            this.candidatos = candidatos;
            this.razao = razao;
            this.impedimento = impedimento;
        }

        /** Se não há decodificador a tentar. */
        public boolean vazio() {
            return candidatos.isEmpty();
        }

        @Override
        public String toString() {
            return (candidatos.isEmpty() ? "(sem candidatos)" : candidatos.toString()) + " — " + razao;
        }
    }

    private RoteadorDecodificador() {}

    /**
     * `sniff` and `sonda` may be null, which counts as an unknown family and codec; `cap` must not
     * be null.
     */
    public static Plano planejar(SniffConteiner sniff, SondaAudio sonda, CapacidadesAudio cap) {
        List<Backend> c = new ArrayList<>();
        StringBuilder razao = new StringBuilder();

        SniffConteiner.Familia familia = sniff != null ? sniff.familia : SniffConteiner.Familia.DESCONHECIDO;
        // O codec da sonda, quando válido; senão o provável pelo contêiner.
        String codec = (sonda != null && sonda.valido && !sonda.codec.isEmpty())
                ? sonda.codec
                : (sniff != null ? sniff.codecProvavel : "");
        // The canonical name feeds the messages and the Apple query, while the raw codec goes to
        // the ffmpeg query. An empty result means the codec is unknown.
        String canon = CapacidadesAudio.canonico(codec);

        CapacidadesAudio.Resposta aberturaFfmpeg = cap.ffmpegAbre(familia);
        CapacidadesAudio.Resposta decodFfmpeg = cap.ffmpegDecodifica(codec);
        CapacidadesAudio.Resposta aberturaApple = cap.appleDecodifica(familia, canon);

        // O ffmpeg serve se executa e não diz que não abre o contêiner nem que não decodifica o codec.
        boolean ffmpegServe = cap.ffmpegExecuta()
                && aberturaFfmpeg != CapacidadesAudio.Resposta.NAO
                && decodFfmpeg != CapacidadesAudio.Resposta.NAO;
        // `DESCONHECIDO` counts as usable here. Example: ffmpeg runs, opening is `SIM` and
        // decoding `DESCONHECIDO`, so both ffmpeg backends are added and the reason says it is
        // worth trying.
        if (ffmpegServe) {
            c.add(Backend.FFMPEG_CANO);
            c.add(Backend.FFMPEG_ARQUIVO);
            razao.append("o ffmpeg desta máquina abre ").append(nomeFamilia(familia))
                    .append(decodFfmpeg == CapacidadesAudio.Resposta.SIM
                            ? " e tem decodificador de " + (canon.isEmpty() ? "áudio" : canon)
                            : " e a lista de decodificadores é desconhecida — vale tentar");
        } else if (cap.ffmpegExecuta()) {
            // Reaching here means one answer is `NAO`. The message names the container when
            // opening is refused, otherwise the codec.
            razao.append("o ffmpeg desta máquina ")
                    .append(aberturaFfmpeg == CapacidadesAudio.Resposta.NAO
                            ? "não abre " + nomeFamilia(familia)
                            : "não tem decodificador de " + (canon.isEmpty() ? "áudio" : canon));
        } else {
            razao.append("o ffmpeg embutido não pôde ser executado");
        }

        // Windows Media no Windows, quando o decodificador do sistema está disponível.
        if (familia == SniffConteiner.Familia.ASF && Plataforma.atual().ehWindows()
                && MidiaWindows.motivoSemWma() == null) {
            // A null `motivoSemWma()` is read as "no reason the system decoder is missing", so the
            // backend is added.
            c.add(Backend.WINDOWS_MF);
            razao.append(razao.length() > 0 ? "; " : "")
                    .append("o decodificador de áudio do próprio Windows lê Windows Media");
        }

        // O decodificador nativo do macOS entra sempre que não se sabe que ele não lê o formato.
        if (aberturaApple != CapacidadesAudio.Resposta.NAO) {
            // `afconvert` comes after the ffmpeg and Windows backends and is added on `SIM` and on
            // `DESCONHECIDO`.
            c.add(Backend.APPLE_AFCONVERT);
            razao.append(razao.length() > 0 ? "; " : "")
                    .append(aberturaApple == CapacidadesAudio.Resposta.SIM
                            ? "o decodificador nativo do macOS lê este formato"
                            : "vale tentar o decodificador nativo do macOS");
        }

        if (c.isEmpty() && cap.ffmpegExecuta()
                && (aberturaFfmpeg == CapacidadesAudio.Resposta.DESCONHECIDO
                        || decodFfmpeg == CapacidadesAudio.Resposta.DESCONHECIDO)) {
            // Example: ffmpeg runs, opening is `NAO`, decoding is `DESCONHECIDO`, and the other
            // backends were refused. The list then holds only `FFMPEG_ARQUIVO`, and the reason
            // gains this extra clause.
            c.add(Backend.FFMPEG_ARQUIVO);
            razao.append("; sem lista confiável de capacidades, tenta assim mesmo");
        }

        String impedimento = "";
        if (c.isEmpty()) {
            // The message is built only when nothing is left to try; otherwise `impedimento` stays
            // empty.
            impedimento = impedimento(familia, canon, codec, cap);
        }
        return new Plano(c, razao.toString(), impedimento);
    }

    /** Mensagem ao usuário explicando por que nenhum decodificador pode ler o arquivo. */
    private static String impedimento(SniffConteiner.Familia familia, String canon, String codec,
                                      CapacidadesAudio cap) {
        // The format counts as unknown only if both the family and the canonical codec are
        // unknown.
        boolean conhecido = familia != SniffConteiner.Familia.DESCONHECIDO || !canon.isEmpty();
        if (!conhecido) {
            return "não foi possível identificar o formato deste arquivo";
        }
        String codecNome = CapacidadesAudio.descricaoDoCodec(codec);
        // Example: if the canonical codec is `aac` in ISOBMFF, this gives "AAC em M4A/MP4".
        String formato = canon.isEmpty()
                ? nomeFamilia(familia)
                : canon.toUpperCase(Locale.ROOT) + " em " + nomeFamilia(familia);
        // Neither converter runs, so the file is not blamed. On Windows,
        // `Ferramentas.ffmpegDemorou()` chooses between "try again shortly" and "unblock and
        // reinstall".
        if (!cap.ffmpegExecuta() && !cap.temAfconvert()) {
            // Nenhum conversor executa: o problema é do programa, não do arquivo.
            return "o áudio é " + formato
                    + ", mas nenhum conversor pôde ser executado nesta máquina"
                    + " — o problema é do programa, não do seu arquivo"
                    + (Plataforma.atual().ehWindows()
                            ? (Ferramentas.ffmpegDemorou()
                                    ? ": o antivírus pode estar verificando o conversor; tente de novo em instantes"
                                    : ": o antivírus ou o Windows pode ter bloqueado ou removido o conversor (ffmpeg.exe)"
                                    + " da pasta do LexSigner; libere essa pasta no antivírus"
                                    + " e reinstale o LexSigner com o instalador completo")
                            : "");
        }
        // Codec com descrição conhecida num contêiner que o ffmpeg abre: falta só o decodificador.
        if (!codecNome.isEmpty() && cap.ffmpegAbre(familia) != CapacidadesAudio.Resposta.NAO) {
            // Here the codec has a readable description and ffmpeg is not known to reject the
            // container, so the user is told to re-export.
            return "o áudio é " + codecNome + " em " + nomeFamilia(familia)
                    + ", formato que este computador ainda não lê (o conversor do programa"
                    + " não traz o decodificador dele). O arquivo não está com defeito:"
                    + " exporte-o de novo em WAV de 16 bits, FLAC ou MP3 no programa de"
                    + " origem e tente outra vez";
        }
        // The fallback message covers a recognized format that no remaining check explains.
        return "o áudio é " + formato
                + " e foi reconhecido, mas nenhum decodificador disponível nesta"
                + " máquina consegue abri-lo";
    }

    /** Nome legível da família de contêiner. */
    static String nomeFamilia(SniffConteiner.Familia f) {
        // The `default` covers `DESCONHECIDO` and any family not listed here.
        switch (f) {
            case OGG:
                return "Ogg";
            case ISOBMFF:
                return "M4A/MP4";
            case ADTS_AAC:
                return "AAC (ADTS)";
            case RIFF_WAVE:
                return "WAV";
            case AIFF:
                return "AIFF";
            case FLAC:
                return "FLAC";
            case EBML:
                return "WebM";
            case CAF:
                return "CAF";
            case MP3:
                return "MP3";
            case AMR:
                return "AMR";
            case ASF:
                return "Windows Media (ASF)";
            default:
                return "formato não identificado";
        }
    }
}
