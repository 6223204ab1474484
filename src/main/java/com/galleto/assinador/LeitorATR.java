/*
 * Enumerates smart-card readers through javax.smartcardio, reads the ATR of any inserted card, and
 * guesses a token family from the reader name or the ATR prefix. listarComMotivo does the work and
 * returns a Listagem; listar drops the reason, and main prints listar's readers as a JSON array.
 * When enumeration fails, motivoDoErro turns the error into a readable reason, walking the
 * exception chain through servicoDeCartaoParado and causaMaisFunda. A failure on one reader only
 * blanks that reader's ATR and increments a counter. No state is kept between calls.
 */
package com.galleto.assinador;

import java.util.ArrayList;
import java.util.List;

/**
 * Diagnóstico de leitora/cartão: lista as leitoras visíveis pelo PC/SC, com o
 * nome atual e o ATR do cartão inserido, e sugere a família de fabricante.
 *
 * <p>O {@code main} imprime a lista em JSON no stdout.
 */
public final class LeitorATR {

    /** Uma leitora vista pelo PC/SC, com ou sem cartão inserido. */
    public static final class Leitora {
        /** Nome exatamente como o PC/SC informa. */
        public final String nome;
        /**
         * True only when isCardPresent returned true; if that call threw, this stays false, while
         * a failure in connect or getATR leaves it true with an empty ATR.
         */
        public final boolean cartaoPresente;
        /** ATR em hexadecimal maiúsculo com espaços; vazio se não houver cartão ou se a leitura falhar. */
        public final String atrHex;
        /** Família de fabricante sugerida pelo nome ou ATR; "desconhecida" se o ATR não
         *  bater com nada, vazio se não houver ATR nem nome reconhecido. */
        public final String familiaSugerida;

        public Leitora(String nome, boolean cartaoPresente, String atrHex, String familiaSugerida) {
            this.nome = nome;
            this.cartaoPresente = cartaoPresente;
            this.atrHex = atrHex;
            this.familiaSugerida = familiaSugerida;
        }
    }

    private LeitorATR() {
    }

    /**
     * Lê as leitoras visíveis pelo PC/SC. Em caso de erro na enumeração retorna o
     * que conseguiu (lista vazia no pior caso).
     */
    public static List<Leitora> listar() {
        // The reason and the unreadable-ATR count are discarded, so an empty list here looks the
        // same whether enumeration failed or there were simply no readers.
        return listarComMotivo().leitoras;
    }

    /** Resultado de {@link #listarComMotivo()}: a lista + o motivo quando o PC/SC não
     *  respondeu ou a enumeração falhou. */
    public static final class Listagem {
        public final List<Leitora> leitoras;
        /** Vazio quando a enumeração rodou; texto amigável quando o PC/SC não respondeu
         *  ou quando uma falha interrompeu a leitura da lista. */
        public final String motivo;
        /** Quantidade de terminais cuja verificação de cartão ou leitura do ATR deu erro. */
        public final int atrIlegivel;

        public Listagem(List<Leitora> leitoras, String motivo, int atrIlegivel) {
            this.leitoras = leitoras;
            // Null is normalised to empty, so motivo is never null.
            this.motivo = motivo == null ? "" : motivo;
            this.atrIlegivel = atrIlegivel;
        }
    }

    /** Como {@link #listar()}, mas expõe o motivo quando a enumeração não rodou ou falhou
     *  no meio. Falhas de {@code isCardPresent}/{@code connect} deixam só o ATR vazio da
     *  própria {@link Leitora} e contam em {@code atrIlegivel}, sem disparar o motivo. */
    // One listing at a time: javax.smartcardio hands every thread the same card of a reader, so a
    // disconnect in one listing would free the handle that another is still checking.
    public static synchronized Listagem listarComMotivo() {
        List<Leitora> lista = new ArrayList<Leitora>();
        int atrIlegivel = 0;
        try {
            // getDefault picks the default provider; when its type is not PC/SC the method returns
            // at once with an empty list and a count of zero.
            javax.smartcardio.TerminalFactory factory = javax.smartcardio.TerminalFactory.getDefault();
            // Sem a fábrica PC/SC não há como enumerar as leitoras.
            if (!"PC/SC".equals(factory.getType())) {
                return new Listagem(lista,
                        "PC/SC indisponível nesta JVM (fábrica " + factory.getType() + ")", 0);
            }
            // Listing can throw, for example a CardException from the PC/SC layer; that goes to
            // the outer catch, and readers already added stay in the result.
            for (javax.smartcardio.CardTerminal terminal : factory.terminals().list()) {
                boolean presente = false;
                String atr = "";
                // Errors on one reader are caught here so the loop goes on, and that reader is
                // still listed.
                try {
                    presente = terminal.isCardPresent();
                    if (presente) {
                        // The "*" protocol lets the provider choose any protocol the card
                        // supports; the connection is opened only to read the ATR.
                        javax.smartcardio.Card card = terminal.connect("*");
                        try {
                            atr = hex(card.getATR());
                        } finally {
                            // disconnect(false) releases the card without resetting it, and the
                            // finally block runs even when getATR or hex throws.
                            card.disconnect(false);
                        }
                    }
                } catch (Exception ignored) {
                    // Counted whether isCardPresent or connect/getATR failed; the presente value
                    // of the entry tells the two cases apart.
                    atrIlegivel++;
                    // Leitora travada/sem cartão legível: lista ela mesma, sem ATR.
                }
                // getName is outside the inner try, so an exception here reaches the outer catch
                // and ends enumeration with the readers gathered so far.
                lista.add(new Leitora(terminal.getName(), presente, atr,
                        sugerirFamilia(terminal.getName(), atr)));
            }
        } catch (Exception | LinkageError e) {            // falha na enumeração: devolve o que já foi lido
            // LinkageError is caught too, so a native-library problem in the provider comes back
            // as a reason instead of being thrown to the caller.
            return new Listagem(lista, motivoDoErro(e), atrIlegivel);
        }
        // An empty reason marks a completed enumeration, even one that found zero readers.
        return new Listagem(lista, "", atrIlegivel);
    }

    /**
     * Traduz o erro da enumeração em mensagem amigável. Para o serviço «Cartão
     * Inteligente» do Windows parado explica a causa provável e a ação; para o resto,
     * devolve o tipo e a mensagem da causa mais funda.
     */
    static String motivoDoErro(Throwable erro) {
        // The detail is computed first so that both messages carry the deepest cause.
        String detalhe = causaMaisFunda(erro);
        if (Plataforma.atual().ehWindows() && servicoDeCartaoParado(erro)) {
            return "PC/SC indisponível: o serviço «Cartão Inteligente» do Windows não está"
                    + " respondendo (" + detalhe + "). Inicie-o em services.msc («Cartão Inteligente»"
                    + " › Iniciar) e use «Procurar de novo»; se o token continuar sem aparecer,"
                    + " envie o relatório ao suporte";
        }
        return "PC/SC indisponível: " + detalhe;
    }

    /** Detecta, pelas mensagens da cadeia de exceções, os códigos com que o PC/SC
     *  sinaliza serviço de cartão parado ou inacessível. */
    static boolean servicoDeCartaoParado(Throwable erro) {
        // Walks from the outer exception through its causes, stopping when a cause refers to
        // itself so that this case does not loop forever.
        for (Throwable t = erro; t != null; t = t.getCause() == t ? null : t.getCause()) {
            String msg = t.getMessage();
            if (msg == null) continue;
            // Upper-casing with Locale.ROOT makes the match case-insensitive and independent of
            // the default locale.
            String m = msg.toUpperCase(java.util.Locale.ROOT);
            if (m.contains("SCARD_E_NO_SERVICE")
                    || m.contains("SCARD_E_SERVICE_STOPPED")
                    || m.contains("SCARD_E_INVALID_HANDLE")
                    || m.contains("SCARD_E_SYSTEM_CANCELLED")
                    || m.contains("SERVICE NOT AVAILABLE")) return true;
        }
        return false;
    }

    /** Tipo + mensagem da causa mais funda da cadeia de exceções, limitado a 160 caracteres. */
    static String causaMaisFunda(Throwable erro) {
        Throwable t = erro;
        while (t.getCause() != null && t.getCause() != t) t = t.getCause();
        String texto = t.getClass().getSimpleName()
                + (t.getMessage() == null ? "" : ": " + t.getMessage());
        // Example: a 200-character text becomes its first 160 characters followed by one ellipsis
        // character, 161 in total.
        if (texto.length() > 160) texto = texto.substring(0, 160) + "…";
        return texto;
    }

    /**
     * Sugere a família de fabricante a partir do nome da leitora e/ou do ATR: é só uma
     * dica. Retorna um identificador curto da família, "desconhecida" se o ATR não bate
     * com nada ou vazio se não houver ATR.
     */
    public static String sugerirFamilia(String nomeLeitora, String atr) {
        // Checks run in order and the first match wins, so a recognised reader name always decides
        // the result and the ATR is used only when no name pattern matches; a name containing
        // "Token JC" returns safenet_sac whatever the ATR.
        String nome = nomeLeitora == null ? "" : nomeLeitora.toLowerCase(java.util.Locale.ROOT);
        if (nome.contains("safenet") || nome.contains("etoken") || nome.contains("aladdin")
                || nome.contains("token jc")) return "safenet_sac";
        if (nome.contains("starsign") || nome.contains("giesecke") || nome.contains("g+d")
                || nome.contains("gd ")) return "safesign_aet";
        if (nome.contains("feitian") || nome.contains("epass") || nome.contains("ft ")
                || nome.contains("entersafe") || nome.contains("fs usb token")) return "feitian_epass2003";
        if (nome.contains("watchdata") || nome.contains("proxkey") || nome.contains("watchkey"))
            return "watchdata";
        if (nome.contains("bit4id") || nome.contains("minilector") || nome.contains("tokenme"))
            return "bit4id";
        if (nome.contains("morpho") || nome.contains("ypsid") || nome.contains("idemia"))
            return "morpho_ypsid";
        // Dexon só é reconhecido pelo nome no Windows.
        if (Plataforma.atual().ehWindows()
                && (nome.contains("dexon") || nome.contains("dxsafe") || nome.contains("dxtoken")))
            return "dexon_dxsafe";
        // Spaces are removed and letters upper-cased, so both the hex() format with spaces and a
        // lowercase compact string compare in the same form.
        String a = atr == null ? "" : atr.replace(" ", "").toUpperCase(java.util.Locale.ROOT);
        // "" means no ATR was read and "desconhecida" means an ATR was read but matched nothing,
        // so callers can tell the two apart.
        if (a.isEmpty()) return "";
        // Heurística pelo prefixo do ATR:
        if (a.startsWith("3BD518008131FE7D8073C82110F4")) return "safenet_sac";
        if (a.startsWith("3BFF9600008131FE4380318065B0")) return "safenet_sac";
        if (a.startsWith("3B9F958131FE9F006646530501")) return "feitian_epass2003";
        if (a.startsWith("3BFE1800008031FE45") || a.startsWith("3BF81800008031FE45")) return "safesign_aet";
        if (a.startsWith("3BDB96008131FE45") || a.startsWith("3BDD18008131FE45")) return "idemia_awp";
        if (a.startsWith("3B7F96000080318065B0")) return "athena_idprotect";
        return "desconhecida";
    }

    /**
     * Writes each byte as two upper-case hex digits with single spaces between them; the & 0xFF
     * stops negative bytes from sign-extending, so byte -1 prints as "FF" and {0x3B, 0x0A} as "3B
     * 0A".
     */
    private static String hex(javax.smartcardio.ATR atr) {
        byte[] b = atr.getBytes();
        StringBuilder sb = new StringBuilder(b.length * 3);
        for (int i = 0; i < b.length; i++) {
            if (i > 0) sb.append(' ');
            sb.append(String.format("%02X", b[i] & 0xFF));
        }
        return sb.toString();
    }

    /** Imprime as leitoras em JSON no stdout, uma por linha. */
    public static void main(String[] args) {
        // Uses listar, so on an enumeration failure it prints whatever was read, possibly just "["
        // and "]", with no reason.
        List<Leitora> leitoras = listar();
        System.out.println("[");
        for (int i = 0; i < leitoras.size(); i++) {
            Leitora l = leitoras.get(i);
            // The comma goes before every object after the first, which keeps the array valid with
            // no trailing comma; the strings pass through Json.texto.
            System.out.println((i > 0 ? "," : "") + "{\"leitora\":" + Json.texto(l.nome)
                    + ",\"cartao\":" + l.cartaoPresente
                    + ",\"atr\":" + Json.texto(l.atrHex)
                    + ",\"familia_sugerida\":" + Json.texto(l.familiaSugerida)
                    + "}");
        }
        System.out.println("]");
    }
}
