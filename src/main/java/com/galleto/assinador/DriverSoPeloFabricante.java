/*
 * Maps a fixed set of family keys to the names and installer programs needed to word user guidance
 * about tokens whose PKCS#11 driver must come from the maker's installer. nomeDoToken, orientacao
 * and orientacaoCurta all go through soNoWindows, so they return null on any other platform.
 * motivoForaDoKit and ehDaLista only check the key and answer the same way on every platform.
 */
package com.galleto.assinador;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Famílias de tokens cujo PKCS#11 <em>no Windows</em> vem só pelo instalador
 * do fabricante, fora dos drivers embutidos. Fora do Windows nenhuma
 * orientação é dada.
 */
public final class DriverSoPeloFabricante {

    /**
     * @param token nome como o usuário reconhece o aparelho ("token Dexon")
     * @param programa nome comercial do aplicativo do fabricante ("DXSafe Middleware")
     * @param peca nome do objeto, para a orientação ("o token", "o cartão")
     */
    static final class Fabricante {
        final String token;
        final String programa;
        final String peca;

        Fabricante(String token, String programa, String peca) {
            this.token = token;
            this.peca = peca;
            this.programa = programa;
        }
    }

    /**
     * Built once in the static block and wrapped as unmodifiable, so the set of families is fixed
     * for the life of the program.
     */
    private static final Map<String, Fabricante> FAMILIAS;
    static {
        // A LinkedHashMap keeps the insertion order, and familias() relies on it to return keys in
        // registration order.
        Map<String, Fabricante> mapa = new LinkedHashMap<>();
        mapa.put("dexon_dxsafe", new Fabricante("token Dexon", "DXSafe Middleware", "o token"));
        mapa.put("idemia_awp", new Fabricante("cartão IDEMIA (Oberthur)", "AWP Manager", "o cartão"));
        FAMILIAS = Collections.unmodifiableMap(mapa);
    }

    private DriverSoPeloFabricante() {}

    /** Chaves das famílias conhecidas, na ordem de cadastro. */
    public static List<String> familias() {
        // Copies the keys into a new list, so the result does not change if the map does and
        // callers cannot modify it.
        return Collections.unmodifiableList(new ArrayList<>(FAMILIAS.keySet()));
    }

    /** A chave está na lista de famílias conhecidas? */
    public static boolean ehDaLista(String chave) {
        // The null check comes first so that a null key simply returns false.
        return chave != null && FAMILIAS.containsKey(chave);
    }

    /**
     * Motivo de a família ficar fora dos drivers embutidos, ou null se a
     * chave não é desta lista.
     */
    public static String motivoForaDoKit(String chave) {
        // Does not consult the platform, unlike the other text methods, so a known key returns a
        // reason even outside Windows.
        Fabricante fabricante = chave == null ? null : FAMILIAS.get(chave);
        if (fabricante == null) {
            return null;
        }
        return "no Windows este driver vem só pelo instalador do fabricante ("
                + fabricante.programa + "), fora dos drivers embutidos";
    }

    /**
     * Nome para repetir nos textos ("token Dexon"), ou null se a família não
     * é desta lista ou se o sistema não é Windows.
     */
    public static String nomeDoToken(String chave) {
        Fabricante f = soNoWindows(chave);
        return f == null ? null : f.token;
    }

    /**
     * Orientação completa para instalar o programa do fabricante e reconectar
     * o aparelho, ou null fora do Windows ou para famílias fora da lista.
     */
    public static String orientacao(String chave) {
        Fabricante f = soNoWindows(chave);
        if (f == null) {
            return null;
        }
        return "para usar este " + f.token + " no Windows, instale o programa do fabricante, o "
                + f.programa + " (peça a quem lhe vendeu o certificado ou baixe do site do fabricante);"
                + " depois retire " + f.peca
                + ", coloque de novo e clique em «Procurar de novo»";
    }

    /**
     * Versão curta da {@link #orientacao(String)}.
     */
    public static String orientacaoCurta(String chave) {
        Fabricante f = soNoWindows(chave);
        if (f == null) {
            return null;
        }
        return "instale o programa " + f.programa + " do fabricante (peça a quem vendeu o certificado) e reconecte " + f.peca;
    }

    private static Fabricante soNoWindows(String chave) {
        // A null key short-circuits before the platform is queried. On Windows an unknown key
        // still gives null through the map lookup.
        return chave == null || !Plataforma.atual().ehWindows() ? null : FAMILIAS.get(chave);
    }
}
