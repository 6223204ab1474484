package com.galleto.assinador;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Lista de classificadores (nomes de pastas): as linhas do arquivo do usuário
 * seguidas das da lista embutida no JAR, sem repetições.
 *
 * Ao criar uma pasta, o assinador sugere os nomes que CONTÊM o texto
 * digitado, para o usuário escolher entre pastas equivalentes e evitar criar
 * "cirurgia joelho" quando já existir "Ortopedia - cirurgia do joelho".
 */
public final class Classificadores {

    private static List<String> lista;

    private Classificadores() {
    }

    /** A lista completa, carregada na primeira chamada; devolve o mesmo objeto depois. */
    public static synchronized List<String> todos() {
        if (lista == null) {
            // User lines go in first and so come first in the list. The set drops only exact
            // duplicates, so names differing in case or accents are both kept.
            Set<String> entradas = new LinkedHashSet<String>();
            entradas.addAll(lerArquivoDoUsuario());
            entradas.addAll(lerEmbutida());
            lista = Collections.unmodifiableList(new ArrayList<String>(entradas));
        }
        return lista;
    }

    /** Desfaz o carregamento em memória; a próxima chamada a {@link #todos()} relê os arquivos. */
    public static synchronized void recarregar() {
        lista = null;
    }

    public static File arquivoDoUsuario() {
        return new File(Plataforma.atual().pastaDadosDoUsuario(), "classificadores.txt");
    }

    private static List<String> lerEmbutida() {
        InputStream in = Classificadores.class.getResourceAsStream("/classificadores.txt");
        if (in == null) {
            return new ArrayList<String>();
        }
        try {
            return lerLinhas(in);
        } finally {
            // lerLinhas handles its own read errors, so only closing the stream is left here.
            fechar(in);
        }
    }

    private static List<String> lerArquivoDoUsuario() {
        File arquivo = arquivoDoUsuario();
        // A missing user file gives an empty list rather than an error.
        if (!arquivo.isFile()) {
            return new ArrayList<String>();
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(arquivo);
            return lerLinhas(in);
        } catch (IOException erro) {
            return new ArrayList<String>();
        } finally {
            fechar(in);
        }
    }

    private static List<String> lerLinhas(InputStream in) {
        List<String> lidos = new ArrayList<String>();
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String linha;
            while ((linha = r.readLine()) != null) {
                // Lines are trimmed, and blank lines and lines starting with # are skipped.
                linha = linha.trim();
                if (!linha.isEmpty() && !linha.startsWith("#")) {
                    lidos.add(linha);
                }
            }
        } catch (IOException ignorar) {
            // retorna o que já foi lido
        }
        // After a read error partway through, the lines already read are returned.
        return lidos;
    }

    private static void fechar(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignorar) {
                // sem recurso a recuperar
            }
        }
    }

    /**
     * Sugestões para a consulta, em QUATRO patamares: (a) nomes que começam com a
     * consulta; (b) nomes cuja sigla começa com a consulta (sem espaços); (c) nomes
     * que contêm todas as palavras e em que a primeira palavra inicia uma palavra do
     * nome; (d) os demais que contêm todas as palavras. Limite não positivo = sem limite.
     */
    public static List<String> sugerir(String consulta, int limite) {
        List<String> resultado = new ArrayList<String>();
        if (consulta == null) {
            return resultado;
        }
        // Query and names both pass through simplificar, so "Alcântara" and "alcantara" match; a
        // null or blank query returns an empty list.
        String alvo = simplificar(consulta).trim();
        if (alvo.isEmpty()) {
            return resultado;
        }
        String[] palavras = alvo.split("\\s+");
        List<String> comecamComConsulta = new ArrayList<String>();
        List<String> inicioDePalavra = new ArrayList<String>();
        List<String> contem = new ArrayList<String>();
        List<String> iniciais = new ArrayList<String>();
        for (String nome : todos()) {
            String simples = simplificar(nome);
            // Every query word must appear in the name. For the query "joelho", "Joelho" lands in
            // the first tier and "Ortopedia - cirurgia do joelho" in the word-start tier, because
            // there the match follows a space.
            if (contemTodos(simples, palavras)) {
                if (simples.startsWith(alvo)) {
                    comecamComConsulta.add(nome);
                } else if (palavraComeca(simples, palavras[0])) {
                    inicioDePalavra.add(nome);
                } else {
                    contem.add(nome);
                }
            } else if (iniciais(simples).startsWith(alvo.replace(" ", ""))) {
                // sigla do nome ("rmo" → "Registro Médico Ortopédico"), só quando
                // as palavras não casam.
                iniciais.add(nome);
            }
        }
        // Empate dentro do mesmo patamar: o nome mais curto vem primeiro — "alcantara" traz "Alcantara" antes de
        // "Alcantara Ribeiro Silva".
        porTamanho(comecamComConsulta);
        porTamanho(inicioDePalavra);
        porTamanho(contem);
        porTamanho(iniciais);
        resultado.addAll(comecamComConsulta);
        // Acronym matches go second, ahead of word-start and plain containment matches, even
        // though they are collected only for names that failed the word test.
        resultado.addAll(iniciais);
        resultado.addAll(inicioDePalavra);
        resultado.addAll(contem);
        if (limite > 0 && resultado.size() > limite) {
            // Copies the sublist so the returned list does not depend on the full one.
            return new ArrayList<String>(resultado.subList(0, limite));
        }
        return resultado;
    }

    /**
     * A sigla de um nome: a inicial de cada palavra significativa, sem artigos e preposições —
     * "registro medico ortopedico" → "rmo", "devolucao de pericias" → "dp".
     */
    private static String iniciais(String simples) {
        StringBuilder siglas = new StringBuilder();
        // Splitting on anything outside a-z and 0-9 works because simplificar already removed
        // accents and lowercased; the listed articles and prepositions contribute no letter.
        for (String palavra : simples.split("[^a-z0-9]+")) {
            if (palavra.isEmpty() || palavra.equals("de") || palavra.equals("da")
                || palavra.equals("do") || palavra.equals("das") || palavra.equals("dos")
                || palavra.equals("e") || palavra.equals("a") || palavra.equals("o")
                || palavra.equals("ao") || palavra.equals("no") || palavra.equals("na")
                || palavra.equals("em") || palavra.equals("por") || palavra.equals("para")
                || palavra.equals("ou") || palavra.equals("via")) {
                continue;
            }
            siglas.append(palavra.charAt(0));
        }
        return siglas.toString();
    }

    private static boolean contemTodos(String nome, String[] palavras) {
        for (String p : palavras) {
            // Empty words are skipped and never cause a rejection.
            if (!p.isEmpty() && nome.indexOf(p) < 0) {
                return false;
            }
        }
        return true;
    }

    /** A palavra aparece no nome e NÃO é o miolo de outra (exige fronteira à esquerda). */
    private static boolean palavraComeca(String nome, String palavra) {
        if (palavra.isEmpty()) {
            return false;
        }
        int a = nome.indexOf(palavra);
        while (a >= 0) {
            // Each occurrence is tried in turn: in "ortopedia pedia", the first "pedia" follows a
            // letter and fails, and the later one after a space succeeds.
            if (a == 0 || !Character.isLetterOrDigit(nome.charAt(a - 1))) {
                return true;
            }
            a = nome.indexOf(palavra, a + 1);
        }
        return false;
    }

    /** Comprimento primeiro, ordem alfabética depois. */
    private static void porTamanho(List<String> l) {
        Collections.sort(l, new Comparator<String>() {
            public int compare(String a, String b) {
                if (a.length() != b.length()) {
                    return a.length() - b.length();
                }
                // Equal lengths fall back to compareTo, which orders by character code and so is
                // case-sensitive.
                return a.compareTo(b);
            }
        });
    }

    /** Minúsculas e sem acento, para "Alcântara" casar "alcantara". */
    static String simplificar(String texto) {
        // NFD splits an accented letter into its base letter and a combining mark, and the loop
        // drops the marks, so "ç" becomes "c" and "â" becomes "a".
        String decomposto = Normalizer.normalize(texto, Normalizer.Form.NFD);
        StringBuilder saida = new StringBuilder(decomposto.length());
        for (int i = 0; i < decomposto.length(); i++) {
            char c = decomposto.charAt(i);
            if (Character.getType(c) != Character.NON_SPACING_MARK) {
                saida.append(c);
            }
        }
        return saida.toString().toLowerCase(new Locale("pt", "BR"));
    }
}
