/*
 * Answers, with a three-valued Resposta, whether this machine can open or decode an audio
 * container or codec through ffmpeg or afconvert. daMaquina gathers the facts once from
 * Ferramentas into a snapshot, and every query then works only on those copied sets and flags.
 * Codec names pass through canonico so aliases such as libopus and opus count as one, while
 * per-format families like PCM are matched by exact name. Unreadable lists give DESCONHECIDO
 * rather than NAO.
 */
package com.galleto.assinador;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Capacidades de áudio desta máquina.
 *
 * Toda pergunta sobre backend vira uma consulta a ESTA classe, nunca uma string a casar.
 */
public final class CapacidadesAudio {

    /** Capacidade desconhecida não equivale a "não pode". */
    public enum Resposta { SIM, NAO, DESCONHECIDO }

    private final boolean ffmpegExecuta;
    private final Set<String> decodificadores;
    private final Set<String> demuxers;
    /** {@code false} quando o ffmpeg nem roda OU não deu para ler a lista: fail-open, nunca condenar no escuro. */
    private final boolean listasConhecidas;
    private final boolean afconvertExiste;
    private final boolean afinfoExiste;

    /** Recebe as capacidades prontas; listas nulas viram vazias. */
    public CapacidadesAudio(boolean ffmpegExecuta, Set<String> decodificadores,
                            Set<String> demuxers, boolean listasConhecidas,
                            boolean afconvertExiste, boolean afinfoExiste) {
        this.ffmpegExecuta = ffmpegExecuta;
        // The sets are copied, so later changes to the caller's sets do not alter this snapshot.
        this.decodificadores = decodificadores == null
                ? Collections.<String>emptySet() : new HashSet<String>(decodificadores);
        this.demuxers = demuxers == null
                ? Collections.<String>emptySet() : new HashSet<String>(demuxers);
        this.listasConhecidas = listasConhecidas;
        this.afconvertExiste = afconvertExiste;
        this.afinfoExiste = afinfoExiste;
    }

    /** Consulta as ferramentas presentes nesta máquina. */
    public static CapacidadesAudio daMaquina() {
        boolean executa = Ferramentas.ffmpegFunciona();
        Set<String> cods = Ferramentas.decodificadores();
        Set<String> dems = Ferramentas.demuxers();
        // The lists count as known only when ffmpeg runs and reported at least one decoder. An
        // empty decoder list is treated as unreadable, not as "decodes nothing".
        boolean conhecidas = executa && !cods.isEmpty();
        return new CapacidadesAudio(executa, cods, dems, conhecidas, Ferramentas.afconvert() != null,
                Ferramentas.afinfo() != null);
    }

    public boolean ffmpegExecuta() { return ffmpegExecuta; }
    public boolean temAfconvert() { return afconvertExiste; }
    public boolean temAfinfo() { return afinfoExiste; }
    /**
     * Returned as a read-only view over the internal copy.
     */
    public Set<String> decodificadores() { return Collections.unmodifiableSet(decodificadores); }

    // ── Nomes canônicos ──────────────────────────────────────────────────
    // O ffmpeg tem DOIS decodificadores de Opus (`opus`, interno, e `libopus`) e vários de AAC.
    // Quem pergunta "você decodifica Opus" não deve decorar essa variedade: pergunta por `opus`.

    private static final Map<String, String[]> ALIASES = new HashMap<String, String[]>();
    static {
        // chave canônica -> decodificadores equivalentes
        ALIASES.put("opus", new String[] { "opus", "libopus" });
        ALIASES.put("vorbis", new String[] { "vorbis", "libvorbis" });
        ALIASES.put("mp3", new String[] { "mp3", "mp3float", "mp3adu", "mp3on4" });
        ALIASES.put("aac", new String[] { "aac", "aac_fixed", "aac_latm", "libfdk_aac" });
        ALIASES.put("alac", new String[] { "alac" });
        ALIASES.put("flac", new String[] { "flac" });
        ALIASES.put("amr", new String[] { "amrnb", "amrwb", "amr_nb", "amr_wb",
                "libopencore_amrnb", "libopencore_amrwb" });
        ALIASES.put("pcm", new String[] { "pcm_s16le", "pcm_s16be", "pcm_s24le",
                "pcm_s32le", "pcm_u8", "pcm_f32le" });
    }

    /** Traduz um nome de codec (ou de decodificador) para a chave canônica. */
    public static String canonico(String nome) {
        if (nome == null || nome.isEmpty()) return "";
        // Trimmed and lower-cased with Locale.ROOT so matching ignores the default locale. For
        // example, " LibOpus" becomes libopus and maps to opus.
        String n = nome.trim().toLowerCase(Locale.ROOT);
        // ALIASES is a HashMap, so iteration order is unspecified. The first match is unambiguous
        // only because no decoder name appears under two keys.
        for (Map.Entry<String, String[]> e : ALIASES.entrySet()) {
            for (String a : e.getValue()) {
                if (a.equals(n)) return e.getKey();
            }
        }
        // Toda variante de PCM cai na chave única.
        if (n.startsWith("pcm_")) return "pcm";
        // Unknown names come back normalised but otherwise unchanged, e.g. gsm_ms stays gsm_ms.
        // pcm_s8 is not in the alias list but still maps to pcm through the prefix rule.
        return n;
    }

    /**
     * Descrição HUMANA de um codec, para o diagnóstico: nunca o nome técnico cru (`pcm_s16be`),
     * que não diz nada para o usuário. "" para codec desconhecido — quem chama completa o que sabe.
     */
    public static String descricaoDoCodec(String codec) {
        if (codec == null) return "";
        String c = codec.trim().toLowerCase(Locale.ROOT);
        if (c.startsWith("gsm")) return "GSM (voz de telefonia)";
        if (c.startsWith("adpcm_")) {
            switch (c) {
                case "adpcm_ms": return "ADPCM da Microsoft (WAV)";
                case "adpcm_ima_wav": return "ADPCM IMA (WAV)";
                default: return "ADPCM (" + c.substring("adpcm_".length()) + ")";
            }
        }
        if (!c.startsWith("pcm_")) return "";
        // Drops the "pcm_" prefix; the rest describes sign, width and byte order.
        String resto = c.substring(4);
        if (resto.equals("alaw")) return "PCM A-law";
        if (resto.equals("mulaw")) return "PCM \u00b5-law";
        // pcm_{s|u|f}<bits>[{le|be}]
        if (resto.length() >= 2 && (resto.charAt(0) == 's' || resto.charAt(0) == 'u' || resto.charAt(0) == 'f')) {
            int i = 1;
            while (i < resto.length() && Character.isDigit(resto.charAt(i))) i++;
            // Requires at least one digit after the letter. Otherwise, as with pcm_sx, the code
            // falls through to the generic "PCM (sx)".
            if (i > 1) {
                String bits = resto.substring(1, i);
                String fim = resto.substring(i);
                String tipo = resto.charAt(0) == 'f' ? "ponto flutuante"
                        : (resto.charAt(0) == 'u' ? "sem sinal" : "inteiro");
                return "PCM " + tipo + " de " + bits + " bits"
                        + (fim.equals("be") ? " (big-endian)" : (fim.equals("le") ? " (little-endian)" : ""));
            }
        }
        return "PCM (" + resto + ")";
    }

    // ── Perguntas ────────────────────────────────────────────────────────

    /** O ffmpeg decodifica este codec NESTA máquina? */
    public Resposta ffmpegDecodifica(String codec) {
        // Order matters: a non-running ffmpeg is a firm NAO, while unreadable lists give
        // DESCONHECIDO before any name is looked up.
        if (!ffmpegExecuta) return Resposta.NAO;
        if (!listasConhecidas) return Resposta.DESCONHECIDO;

        String canon = canonico(codec);
        // A null or blank codec canonicalises to "" and returns here, so codec.trim() below never
        // sees null.
        if (canon.isEmpty()) return Resposta.DESCONHECIDO;
        String n = codec.trim().toLowerCase(Locale.ROOT);

        // PCM, ADPCM e GSM têm uma variante por formato ("pcm_s16le", "pcm_s24be", ...): casar o
        // nome EXATO, nunca pelo grupo canônico. "pcm_u8" não pode responder por "pcm_s24le".
        if (n.startsWith("pcm_") || n.startsWith("adpcm_")) {
            // For example, with only pcm_s16le in the list, pcm_s24le answers NAO even though both
            // canonicalise to pcm.
            return decodificadores.contains(n) ? Resposta.SIM : Resposta.NAO;
        }
        if (n.equals("gsm") || n.startsWith("gsm_")) {
            return decodificadores.contains(n) ? Resposta.SIM : Resposta.NAO;
        }

        // Any alias of the canonical key is enough, so asking for opus succeeds when only libopus
        // is present. A name with no alias entry, such as wmav2, is checked as itself.
        String[] alternativas = ALIASES.get(canon);
        if (alternativas == null) alternativas = new String[] { canon };
        for (String a : alternativas) {
            if (decodificadores.contains(a)) return Resposta.SIM;
        }
        return Resposta.NAO;
    }

    /** O ffmpeg sabe DEMULTIPLEXAR este formato? */
    public Resposta ffmpegAbre(SniffConteiner.Familia familia) {
        if (!ffmpegExecuta) return Resposta.NAO;
        // Demuxer knowledge is judged by this set being empty, independently of listasConhecidas.
        if (demuxers.isEmpty()) return Resposta.DESCONHECIDO; // lista desconhecida: não condena

        String[] nomes;
        switch (familia) {
            case OGG: nomes = new String[] { "ogg" }; break;
            case ISOBMFF: nomes = new String[] { "mov", "mp4", "m4a" }; break;
            case ADTS_AAC: nomes = new String[] { "aac" }; break;
            case RIFF_WAVE: nomes = new String[] { "wav" }; break;
            case AIFF: nomes = new String[] { "aiff" }; break;
            case FLAC: nomes = new String[] { "flac" }; break;
            // The separate names and the combined matroska,webm entry are all accepted; any one
            // present gives SIM.
            case EBML: nomes = new String[] { "matroska", "webm", "matroska,webm" }; break;
            case CAF: nomes = new String[] { "caf" }; break;
            case MP3: nomes = new String[] { "mp3" }; break;
            case AMR: nomes = new String[] { "amr" }; break;
            case ASF: nomes = new String[] { "asf" }; break;
            default: return Resposta.DESCONHECIDO; // não condenamos o que não provamos.
        }
        for (String n : nomes) {
            if (demuxers.contains(n)) return Resposta.SIM;
        }
        return Resposta.NAO;
    }

    /** O backend da Apple (afconvert) decodifica este par de container e codec? */
    public Resposta appleDecodifica(SniffConteiner.Familia familia, String codec) {
        // Without afconvert every family answers NAO before the codec is considered.
        if (!afconvertExiste) return Resposta.NAO;

        // canon is only consulted for ISOBMFF; every other family is decided by the container
        // alone.
        String canon = canonico(codec);
        switch (familia) {
            case RIFF_WAVE:
            case AIFF:
            case CAF:
            case MP3:
                // A carga é conhecida pelo container.
                return Resposta.SIM;

            case ISOBMFF:
                // AAC, ALAC e MP3 (ou codec não informado) passam; o resto fica desconhecido.
                if ("aac".equals(canon) || "alac".equals(canon) || "mp3".equals(canon) || canon.isEmpty()) {
                    // An empty canon, from a null or blank codec, also lands here as SIM.
                    return Resposta.SIM;
                }
                return Resposta.DESCONHECIDO;

            case ADTS_AAC:
                // ADTS cru fica como desconhecido.
                return Resposta.DESCONHECIDO;

            // OGG, EBML e ASF: o backend da Apple não os decodifica.
            case OGG:
            case EBML:
            case ASF:
                return Resposta.NAO;

            default:
                return Resposta.DESCONHECIDO;
        }
    }

    @Override
    public String toString() {
        // Runs the real aac and opus queries, so the text follows the same rules, including
        // DESCONHECIDO when the lists are unknown.
        return "ffmpeg=" + (ffmpegExecuta ? "executa" : "não executa")
                + " · decodificadores=" + (listasConhecidas ? decodificadores.size() + "" : "desconhecidos")
                + " · aac=" + ffmpegDecodifica("aac")
                + " · opus=" + ffmpegDecodifica("opus")
                + " · afconvert=" + (afconvertExiste ? "sim" : "não")
                + " · afinfo=" + (afinfoExiste ? "sim" : "não");
    }

    /** Resumo das capacidades, uma por linha. */
    public String autoteste() {
        StringBuilder s = new StringBuilder();
        s.append("FFmpeg executa: ").append(ffmpegExecuta ? "sim" : "não").append('\n');
        // "pcm" has no "pcm_" prefix, so it takes the alias path and answers SIM when any listed
        // PCM variant is present.
        for (String c : Arrays.asList("aac", "opus", "vorbis", "flac", "alac", "mp3", "pcm")) {
            s.append("  decodificador ").append(c).append(": ").append(ffmpegDecodifica(c)).append('\n');
        }
        s.append("Backend da Apple (afconvert): ").append(afconvertExiste ? "sim" : "não").append('\n');
        s.append("Sonda da Apple (afinfo): ").append(afinfoExiste ? "sim" : "não").append('\n');
        return s.toString();
    }
}
