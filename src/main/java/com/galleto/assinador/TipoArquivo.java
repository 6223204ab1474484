/*
 * Classifies files by their lowercase extension into a fixed set of kinds, each with an extension,
 * a short label, a description and a theme colour, and formats byte counts for display. Three
 * separate lists answer different questions: the enum constants drive de(), ACEITAS drives
 * aceito(), and IMAGENS drives ehImagem(). An extension can therefore be accepted or count as an
 * image while still being classified as OUTRO, as "ogg" and "tif" are.
 */
package com.galleto.assinador;

import java.awt.Color;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Tipos de arquivo que o app entende, com sigla e descrição. */
public enum TipoArquivo {
    PDF("pdf", "PDF", "Documento"),
    MP3("mp3", "MP3", "Áudio"),
    MP4("mp4", "MP4", "Vídeo"),
    M4A("m4a", "M4A", "Áudio"),
    MOV("mov", "MOV", "Vídeo"),
    WAV("wav", "WAV", "Áudio"),
    JPG("jpg", "JPG", "Imagem"),
    /**
     * Both spellings exist as constants so that de() recognises "jpeg", but both show the same
     * label, JPG.
     */
    JPEG("jpeg", "JPG", "Imagem"),
    PNG("png", "PNG", "Imagem"),
    HEIC("heic", "HEIC", "Imagem"),
    TIFF("tiff", "TIFF", "Imagem"),
    P7S("p7s", "P7S", "Assinado"),
    /**
     * The empty extension also matches names with no dot, because extensaoDe returns "" for them;
     * such names reach OUTRO through the loop in de() as well as through its fallback.
     */
    OUTRO("",    "ARQ", "Arquivo");

    public final String extensao, sigla, descricao;

    TipoArquivo(String extensao, String sigla, String descricao) {
        this.extensao = extensao;
        this.sigla = sigla;
        this.descricao = descricao;
    }

    /** As extensões aceitas. */
    public static final String[] ACEITAS = {
        "pdf",
        "mp3", "mp4", "m4a", "mov", "wav", "opus", "ogg", "aac", "webm",
        "wma", "wmv", "avi", "m4v", "flac", "aiff", "caf", "p7s",
        "jpg", "jpeg", "png", "heic", "heif", "tif", "tiff", "bmp", "gif"
    };

    /** Extensões de imagem. */
    public static final Set<String> IMAGENS = new HashSet<>(
        Arrays.asList("jpg", "jpeg", "png", "heic", "heif", "tif", "tiff", "bmp", "gif"));

    /** É imagem, pela extensão? */
    public static boolean ehImagem(File f) {
        return IMAGENS.contains(extensaoDe(f));
    }

    /** A extensão do nome do arquivo, em minúsculas. */
    public static String extensaoDe(File f) {
        return extensaoDe(f.getName());
    }

    /** Só a extensão do nome, em minúsculas; vazia se não houver ponto. */
    public static String extensaoDe(String nome) {
        // The last dot wins: "foto.final.JPG" gives "jpg", "arquivo." gives "" and "LEIAME" gives
        // "".
        int p = nome.lastIndexOf('.');
        // Locale.ROOT keeps the lowercasing independent of the default locale, so the result
        // compares equal to the lowercase literals here.
        return p < 0 ? "" : nome.substring(p + 1).toLowerCase(Locale.ROOT);
    }

    public static TipoArquivo de(File f) {
        String e = extensaoDe(f);
        // Scans in declaration order and returns the first constant whose extension is equal;
        // anything listed only in ACEITAS or IMAGENS falls through to OUTRO.
        for (TipoArquivo t : values()) if (t.extensao.equals(e)) return t;
        return OUTRO;
    }

    public static boolean aceito(File f) {
        String e = extensaoDe(f);
        // Exact comparison after lowercasing, so "MP3" is accepted and "mp3 " is not.
        for (String a : ACEITAS) if (a.equals(e)) return true;
        return false;
    }

    /** Áudio ou vídeo. */
    public boolean isMidia() {
        // Only these five constants count, so accepted formats such as "ogg" or "flac" resolve to
        // OUTRO and are not media here.
        return this == MP3 || this == MP4 || this == M4A || this == MOV || this == WAV;
    }

    /** Cor associada ao tipo. */
    public Color cor() {
        return switch (this) {
            case PDF          -> Tema.pdf();
            case MP3, M4A,
                 WAV            -> Tema.audio();
            case MP4, MOV       -> Tema.video();
            case JPG, JPEG,
                 PNG, HEIC, TIFF -> Tema.pdf();
            case P7S            -> Tema.assinado();
            default             -> Tema.textoSuave();
        };
    }

    /** Tamanho legível. */
    public static String tamanhoLegivel(long bytes) {
        // For example, 1536 bytes leaves the loop with v = 1.5 and i = 0, which formats as "1,5
        // KB" because pt-BR uses a decimal comma.
        if (bytes < 1024) return bytes + " B";
        String[] unidades = {"KB", "MB", "GB", "TB"};
        double v = bytes;
        int i = -1;
        // i stops at the last unit, so a value of 1024 TB or more is still shown in TB, as a
        // number of 1024 or above.
        while (v >= 1024 && i < unidades.length - 1) { v /= 1024; i++; }
        return String.format(Locale.forLanguageTag("pt-BR"), "%.1f %s", v, unidades[i]);
    }
}
