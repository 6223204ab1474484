/*
 * Builds the new name for a signed file from up to five pieces, each switched on or off and joined
 * in a user-chosen order, then applies case, accent and space options, file-system cleanup and a
 * UTF-8 byte limit. All settings live in the instance: the order list, the on/off flags and texts
 * for each piece, the sequence start and the formatting flags, and aplicar reads all of them for
 * each file. colisoes runs aplicar over the whole batch with positions 1 to n and reports any
 * generated name that repeats. When the model is inactive or nothing is left to compose, aplicar
 * returns the original name unchanged.
 */
package com.galleto.assinador;

import java.io.UnsupportedEncodingException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Como o arquivo assinado vai se chamar, peça por peça.
 *
 * O nome é montado com processo, evento, parte, uma observação livre e uma numeração
 * sequencial, cada peça ligada ou desligada e na ordem escolhida.
 *
 * <p>Esta classe só <b>compõe o nome</b>. Quem chama passa a lista de nomes e usa
 * {@link #colisoes(List)} para barrar o lote antes de assinar.
 */
public final class ModeloNome {

    /** Separador entre peças. */
    public static final String SEPARADOR = " - ";

    /** Peça que compõe o nome. A numeração entra como mais uma. */
    public enum Peca {
        /**
         * The two flags are temTexto and movel. SEQUENCIA is the only piece with no text and a
         * fixed position, which is what keeps it where the constructor puts it.
         */
        PROCESSO("Número do processo", true, true),
        EVENTO("Evento · mov. · ID", true, true),
        PARTE("Nome da parte", true, true),
        OBSERVACAO("Observação", true, true),
        SEQUENCIA("Numerar em sequência", false, false);

        public final String rotulo;
        /** Tem um campo de texto. A sequência não tem. */
        public final boolean temTexto;
        /** Pode mudar de posição. A sequência não pode. */
        public final boolean movel;

        Peca(String rotulo, boolean temTexto, boolean movel) {
            this.rotulo = rotulo;
            this.temTexto = temTexto;
            this.movel = movel;
        }
    }

    /**
     * Master switch: while false, aplicar returns every name unchanged and produzNome reports
     * nothing to build.
     */
    private boolean ativo;
    /**
     * Join order of the enabled pieces; the constructor adds every Peca exactly once and mover
     * only reorders them. getOrdem returns this live list, so a caller who edits it changes the
     * model directly.
     */
    private final List<Peca> ordem = new ArrayList<>();
    private final Map<Peca, Boolean> ligadas = new EnumMap<>(Peca.class);
    private final Map<Peca, String> textos = new EnumMap<>(Peca.class);
    private int inicioSequencia = 1;
    /**
     * The setters keep maiusculo and minusculo mutually exclusive, so at most one of them is true.
     */
    private boolean maiusculo, minusculo, semAcentos;
    /**
     * Replacement for spaces; empty means spaces stay. It is always stored after the filtering in
     * setTrocaEspacoPor.
     */
    private String trocaEspacoPor = "";

    public ModeloNome() {
        // Pieces are taken in declaration order and SEQUENCIA is inserted at index 0, giving
        // SEQUENCIA, PROCESSO, EVENTO, PARTE, OBSERVACAO. Every piece starts off with empty text,
        // so a new model produces no name.
        for (Peca p : Peca.values()) {
            // A sequência começa na frente das demais peças.
            if (p == Peca.SEQUENCIA) {
                ordem.add(0, p);
            } else {
                ordem.add(p);
            }
            textos.put(p, "");
            ligadas.put(p, false);
        }
    }

    public boolean isAtivo() { return ativo; }
    public void setAtivo(boolean ativo) { this.ativo = ativo; }

    public List<Peca> getOrdem() { return ordem; }

    /**
     * Boolean.TRUE.equals treats a missing entry as off instead of failing on unboxing.
     */
    public boolean estaLigada(Peca peca) { return Boolean.TRUE.equals(ligadas.get(peca)); }

    public void ligar(Peca peca, boolean ligada) { ligadas.put(peca, ligada); }

    public String getTexto(Peca peca) {
        String t = textos.get(peca);
        return t == null ? "" : t;
    }

    /**
     * Null is stored as "", so getTexto and aplicar can call trim without a check.
     */
    public void setTexto(Peca peca, String texto) { textos.put(peca, texto == null ? "" : texto); }

    public int getInicioSequencia() { return inicioSequencia; }

    /**
     * Negative starts are clamped to 0.
     */
    public void setInicioSequencia(int ini) { this.inicioSequencia = Math.max(0, ini); }

    public boolean isMaiusculo() { return maiusculo; }
    public boolean isMinusculo() { return minusculo; }
    public boolean isSemAcentos() { return semAcentos; }
    public String getTrocaEspacoPor() { return trocaEspacoPor; }

    /**
     * Turning one case option on turns the other off; turning one off leaves the other as it is.
     */
    public void setMaiusculo(boolean v) { this.maiusculo = v; if (v) minusculo = false; }
    public void setMinusculo(boolean v) { this.minusculo = v; if (v) maiusculo = false; }
    public void setSemAcentos(boolean v) { this.semAcentos = v; }

    /**
     * Pelo que trocar o espaço.
     */
    public void setTrocaEspacoPor(String s) {
        // Null clears the replacement, and transformar then keeps spaces.
        if (s == null) { this.trocaEspacoPor = ""; return; }
        // Descarta barras, dois-pontos e caracteres de controle antes de trocar os ilegais.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '/' || c == ':' || c == '\\' || c < ' ') {
                continue;
            }
            sb.append(c);
        }
        // The filtered text goes through NomeSeguro.trocarIlegais for the current system, and
        // transformar inserts the result verbatim. For example, "_/_" reaches that call as "__".
        this.trocaEspacoPor = NomeSeguro.trocarIlegais(sb.toString(), NomeSeguro.noWindows());
    }

    /** Move uma peça móvel para cima (-1) ou para baixo (+1). */
    public void mover(Peca peca, int direcao) {
        // Fixed pieces never move. Any offset is accepted as long as the target index stays in
        // range.
        if (!peca.movel) {
            return;
        }
        int i = ordem.indexOf(peca);
        int novo = i + direcao;
        // A piece missing from the list, or a move past either end, is ignored silently.
        if (i < 0 || novo < 0 || novo >= ordem.size()) {
            return;
        }
        // Não troca de lugar com uma peça fixa.
        if (!ordem.get(novo).movel) {
            return;
        }
        // Remove-then-insert swaps neighbours for a step of one: PARTE at index 3 moved by -1
        // lands at 2, and EVENTO shifts to 3. Because SEQUENCIA sits at index 0, moving PROCESSO
        // up is refused.
        ordem.remove(i);
        ordem.add(novo, peca);
    }

    /**
     * Há algo para montar? Basta a sequência ligada ou uma peça ligada com texto.
     */
    public boolean produzNome() {
        if (!ativo) {
            return false;
        }
        // An enabled sequence alone is enough. A text piece counts only when its text is not
        // blank, which matches what aplicar skips.
        for (Peca p : ordem) {
            if (!estaLigada(p)) continue;
            if (p == Peca.SEQUENCIA) return true;
            if (!getTexto(p).trim().isEmpty()) return true;
        }
        return false;
    }

    /**
     * Nomes que mais de um arquivo do lote receberia.
     */
    public List<String> colisoes(List<String> nomesOriginais) {
        List<String> ruins = new ArrayList<>();
        // When there is nothing to build, aplicar would return the originals, so duplicates among
        // them are not reported.
        if (!produzNome() || nomesOriginais.isEmpty()) {
            return ruins;
        }
        // LinkedHashMap keeps the repeated names in the order they first appear in the batch.
        Map<String, Integer> contagem = new LinkedHashMap<>();
        int total = nomesOriginais.size();
        for (int i = 0; i < total; i++) {
            // Positions are 1-based and total is the batch size. Renaming must use the same values
            // so the real names match this check.
            String novo = aplicar(nomesOriginais.get(i), i + 1, total);
            Integer prev = contagem.get(novo);
            contagem.put(novo, prev == null ? 1 : prev + 1);
        }
        for (Map.Entry<String, Integer> e : contagem.entrySet()) {
            if (e.getValue() > 1) {
                ruins.add(e.getKey());
            }
        }
        return ruins;
    }

    /** Largura mínima da numeração. */
    private static final int LARGURA_MINIMA = 2;

    /** Monta o nome de um arquivo avulso, como primeiro e único do lote. */
    public String aplicar(String nomeOriginal) {
        // A lone file gets the number inicioSequencia, padded to at least two digits.
        return aplicar(nomeOriginal, 1, 1);
    }

    /**
     * Monta o nome de um arquivo. Devolve o nome original quando nada sobra para compor.
     *
     * @param posicao 1-based; usada para a sequência
     * @param total   tamanho do lote, para o zero à esquerda
     */
    public String aplicar(String nomeOriginal, int posicao, int total) {
        if (!ativo) {
            return nomeOriginal;
        }
        // The extension comes from the original name and is appended at the end; the composed
        // pieces never include the original base name.
        String ext = TipoArquivo.extensaoDe(nomeOriginal);
        semExtensao(nomeOriginal);
        StringBuilder sb = new StringBuilder();
        for (Peca p : ordem) {
            if (!estaLigada(p)) {
                continue;
            }
            String trecho;
            if (p == Peca.SEQUENCIA) {
                // numerar never returns empty, so an enabled sequence always adds a segment.
                trecho = numerar(posicao, total);
            } else {
                trecho = getTexto(p).trim();
            }
            // Blank pieces are skipped, so no empty segment or doubled separator appears.
            if (trecho.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(SEPARADOR);
            }
            sb.append(trecho);
        }
        String nome = sb.toString().trim();
        if (nome.isEmpty()) {
            return nomeOriginal;
        }
        // Order matters. transformar runs first so case and space replacement still see the " - "
        // separator, then limparParaArquivo runs, and encurtar cuts the result to MAX_BYTES.
        nome = encurtar(limparParaArquivo(transformar(nome)));
        // A limpeza pode deixar o nome vazio.
        if (nome.isEmpty()) {
            return nomeOriginal;
        }
        // An empty extension gives the name with no trailing dot.
        return NomeSeguro.finalizar(ext.isEmpty() ? nome : nome + "." + ext, NomeSeguro.noWindows(),
                NomeSeguro.FOLGA_DO_MODELO);
    }

    /**
     * A numeração sai com zeros à esquerda na largura do maior número do lote, para a
     * ordem alfabética coincidir com a numérica.
     */
    private String numerar(int posicao, int total) {
        // With start 1 and total 120, ultimo is 120, the width is 3 and position 5 gives "005".
        // With total 5 the width is max(2, 1) = 2, giving "05". With start 0 and total 1, ultimo
        // is 0, and Math.max(ultimo, 1) still yields width 2 and "00".
        int inicio = Math.max(0, inicioSequencia);
        int ultimo = inicio + Math.max(total, 1) - 1;
        int largura = Math.max(LARGURA_MINIMA, String.valueOf(Math.max(ultimo, 1)).length());
        String n = String.valueOf(inicio + Math.max(posicao, 1) - 1);
        StringBuilder sb = new StringBuilder(n);
        while (sb.length() < largura) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }

    /** Tamanho máximo do nome, em bytes UTF-8. */
    private static final int MAX_BYTES = 200;

    /**
     * Encurta o nome até {@link #MAX_BYTES} bytes em UTF-8, sem partir um caractere.
     */
    private static String encurtar(String nome) {
        byte[] bytes;
        try {
            // UTF-8 is always supported by the JVM, so these catch branches only satisfy the
            // checked exception.
            bytes = nome.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ignorado) {
            return nome;
        }
        if (bytes.length <= MAX_BYTES) {
            return nome;
        }
        // Drops one UTF-16 unit at a time from the end until the UTF-8 encoding fits, then trims
        // any space the cut exposed. For example, 150 two-byte letters (300 bytes) end at 100
        // letters.
        for (int fim = nome.length(); fim > 0; fim--) {
            if (Character.isHighSurrogate(nome.charAt(fim - 1))) {
                continue;
            }
            String corte = nome.substring(0, fim);
            try {
                if (corte.getBytes("UTF-8").length <= MAX_BYTES) {
                    return corte.trim();
                }
            } catch (UnsupportedEncodingException ignorado) {
                return nome;
            }
        }
        return nome;
    }

    private String transformar(String s) {
        String out = s;
        // Accents are removed before the case change, so "São" with maiusculo on becomes "SAO".
        if (semAcentos) {
            out = removerAcentos(out);
        }
        if (maiusculo) {
            out = out.toUpperCase(new Locale("pt", "BR"));
        } else if (minusculo) {
            out = out.toLowerCase(new Locale("pt", "BR"));
        }
        // With "_" as the replacement, "A - B C" first becomes "A_B C" and then "A_B_C".
        if (!trocaEspacoPor.isEmpty()) {
            // O separador ' - ' vira uma só troca, antes dos espaços soltos.
            out = out.replace(SEPARADOR, trocaEspacoPor).replace(" ", trocaEspacoPor);
        }
        return out;
    }

    /**
     * Tira acento sem perder a letra. 'São' vira 'Sao'. Letras sem decomposição
     * (ß, æ, ø, đ) e ordinais caem por tabela.
     */
    public static String removerAcentos(String s) {
        // NFD splits an accented letter into a base letter plus a combining mark; the loop drops
        // the marks, so "ã" becomes "a". The switch then maps letters that have no such split.
        String nfd = Normalizer.normalize(s, Normalizer.Form.NFD);
        StringBuilder sb = new StringBuilder(nfd.length());
        for (int i = 0; i < nfd.length(); i++) {
            char c = nfd.charAt(i);
            // Combining Diacritical Marks.
            if (Character.getType(c) == Character.NON_SPACING_MARK) {
                continue;
            }
            switch (c) {
                case 'ß': sb.append("ss"); break;
                case 'Æ': sb.append("AE"); break;
                case 'æ': sb.append("ae"); break;
                case 'Ø': case 'ø': sb.append(c == 'Ø' ? 'O' : 'o'); break;
                case 'Ð': case '\u0110': case 'đ': sb.append(c == 'đ' ? 'd' : 'D'); break;
                case 'ª': case '\u1d43': sb.append('a'); break;
                case 'º': sb.append('o'); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Limpa o nome para o sistema de arquivos atual. */
    public static String limparParaArquivo(String nome) {
        return limparParaArquivo(nome, NomeSeguro.noWindows());
    }

    /**
     * Troca os caracteres ilegais, descarta barras, dois-pontos e caracteres de controle,
     * junta espaços repetidos e tira traços e pontos das pontas.
     */
    public static String limparParaArquivo(String nome, boolean windows) {
        // Illegal characters are replaced first. Then '/', ':', '\\' and anything below a space
        // are dropped, and runs of spaces collapse to one.
        String s = NomeSeguro.trocarIlegais(nome, windows);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '/' || c == ':' || c == '\\' || c < 0x20) {
                continue;
            }
            sb.append(c);
        }
        String out = sb.toString().replaceAll(" {2,}", " ").trim();
        // Each stripped dash or dot is followed by a trim. " - .nome - " goes to "- .nome -", then
        // ".nome -", then "nome -", then "nome". Trailing dots are kept.
        while (out.startsWith("-") || out.startsWith(".")) {
            out = out.substring(1).trim();
        }
        while (out.endsWith("-")) {
            out = out.substring(0, out.length() - 1).trim();
        }
        return NomeSeguro.finalizar(out, windows, NomeSeguro.FOLGA_DO_MODELO);
    }

    private static String semExtensao(String nome) {
        // A dot at index 0 counts as no extension, so ".pdf" stays whole.
        int ponto = nome.lastIndexOf('.');
        return ponto <= 0 ? nome : nome.substring(0, ponto);
    }
}
