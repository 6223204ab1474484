/*
 * Holds an immutable reading of a PC/SC device: reader name, ATR, USB vendor, product and serial,
 * and optionally the label, chip serial and holder taken from a probe. The constructor turns null
 * into an empty string, so no field is ever null and empty means unknown. deHardware builds a
 * reading from hardware data only, and comSonda copies it with probe data added. mesmoDispositivo
 * compares two readings in a fixed priority order; exigeNovaSessao and chaveMemoria build on it
 * and on the same fields.
 */
package com.galleto.assinador;

import java.util.Locale;

/**
 * Identidade leve e independente de PIN do dispositivo observado através do PC/SC.
 */
public final class ImpressaoToken {

    public final String nomeLeitora;
    public final String atr;
    public final String vid;
    public final String pid;
    public final String serialUsb;
    public final String rotuloToken;
    public final String serialToken;
    public final String titular;

    public ImpressaoToken(String nomeLeitora, String atr, String vid, String pid,
                          String serialUsb, String rotuloToken, String serialToken, String titular) {
        this.nomeLeitora = normal(nomeLeitora);
        // Spaces are removed and Locale.ROOT uppercasing is used, so "3b 8f" and "3B8F" become
        // equal and no locale-specific case rule applies.
        this.atr = normalHex(atr);
        this.vid = normal(vid);
        this.pid = normal(pid);
        this.serialUsb = normal(serialUsb);
        this.rotuloToken = normal(rotuloToken);
        this.serialToken = normal(serialToken);
        this.titular = normal(titular);
    }

    private static String normal(String valor) {
        return valor == null ? "" : valor.trim();
    }

    private static String normalHex(String valor) {
        return valor == null ? "" : valor.replace(" ", "").toUpperCase(Locale.ROOT);
    }

    /**
     * Impressão mínima, só com os dados de hardware.
     */
    public static ImpressaoToken deHardware(String nome, String atr, String vid, String pid) {
        return new ImpressaoToken(nome, atr, vid, pid, "", "", "", "");
    }

    public ImpressaoToken comSonda(String rotulo, String serial, String titular) {
        // Keeps the four hardware fields and the USB serial, and replaces only the three probe
        // fields.
        return new ImpressaoToken(nomeLeitora, atr, vid, pid, serialUsb,
                rotulo, serial, titular);
    }

    /**
     * Avalia se duas leituras representam o mesmo cartão/leitora.
     * Serial do chip tem prioridade; sem serial, ATR+USB+leitora.
     */
    public boolean mesmoDispositivo(ImpressaoToken outra) {
        if (outra == null) return false;
        // When both chip serials are known they decide alone, whatever the other fields say.
        if (!serialToken.isEmpty() && !outra.serialToken.isEmpty()) {
            return serialToken.equals(outra.serialToken);
        }
        // Two known USB serials that differ rule the match out; if either is empty this check is
        // skipped.
        if (!serialUsb.isEmpty() && !outra.serialUsb.isEmpty()
                && !serialUsb.equals(outra.serialUsb)) {
            return false;
        }
        // With both ATRs known, the reader name must also match: the same ATR under a different
        // reader name gives false.
        if (!atr.isEmpty() && !outra.atr.isEmpty()) {
            if (!atr.equals(outra.atr)) return false;
            return nomeLeitora.equals(outra.nomeLeitora);
        }
        // The USB fallback checks only vid for emptiness; pid and reader name must still be equal.
        if (!vid.isEmpty() && !outra.vid.isEmpty()) {
            return vid.equals(outra.vid) && pid.equals(outra.pid)
                    && nomeLeitora.equals(outra.nomeLeitora);
        }
        // Two readings with no field known on both sides never count as the same device.
        return false;
    }

    /**
     * Conservador: qualquer leitura que não seja do mesmo dispositivo exige nova sessão.
     */
    public boolean exigeNovaSessao(ImpressaoToken outra) {
        // Any reading not proven to be the same device, including a null one, calls for a new
        // session.
        return !mesmoDispositivo(outra);
    }

    /** Chave estável do dispositivo na memória de tokens. */
    public String chaveMemoria() {
        // Chip serial, when known, is the whole key, with a "serial:" prefix; otherwise ATR, a
        // vid:pid pair (empty when vid is unknown) and reader name go to MemoriaToken.chaveDe.
        if (!serialToken.isEmpty()) return "serial:" + serialToken;
        return MemoriaToken.chaveDe(atr,
                vid.isEmpty() ? "" : vid + ":" + pid,
                nomeLeitora);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (!nomeLeitora.isEmpty()) sb.append("leitora=").append(nomeLeitora).append(' ');
        if (!atr.isEmpty()) sb.append("atr=").append(atr).append(' ');
        if (!vid.isEmpty()) sb.append("usb=").append(vid).append(':').append(pid).append(' ');
        if (!serialToken.isEmpty()) sb.append("serial=").append(serialToken).append(' ');
        if (!rotuloToken.isEmpty()) sb.append("rotulo=").append(rotuloToken);
        // Each part appends a trailing space, and trim removes the last one; a reading with every
        // field empty gives an empty string.
        return sb.toString().trim();
    }
}
