/*
 * Holds the signed-in account's profile, billing counters, session token and offline licence as
 * public mutable fields. It converts them to and from a flat JSON object through `Json`. `deJson`
 * falls back to defaults for missing or malformed values, so any object `Json.lerObjeto` returns
 * yields a filled account. `paraJsonSemSegredo` round-trips through both methods to produce a copy
 * without the token.
 */
package com.galleto.assinador;

import java.util.Map;

/**
 * A conta que está logada nesta estação, guardada localmente em JSON.
 */
public final class Conta {

    public enum Papel {
        MASTER, COMUM
    }

    /**
     * String fields start empty rather than null. `estaAutenticada` and the JSON writer rely on
     * this.
     */
    public String id = "";
    public String email = "";
    public String nome = "";
    /**
     * A new account is MASTER. `deJson` also picks MASTER for any role text other than COMUM or
     * JUNIOR, including a missing role.
     */
    public Papel papel = Papel.MASTER;

    /** Id do escritório. */
    public String escritorio = "";
    public String escritorioNome = "";

    /** Saldo de créditos; negativo quando há excedente. */
    public int creditos = 0;
    /** Cota mensal desta conta; {@code 0} ou menos = sem cota. */
    public int cotaMensal = 0;
    public int usadosNoMes = 0;

    public String plano = "teste";
    public boolean assinaturaAtiva = false;
    public boolean vipIncluido = false;
    public String emergenciaMes = "";

    /** Token de sessão. */
    public String token = "";
    /** Remessas offline restantes e até quando valem. */
    public int offlineRemessas = 0;
    public long offlineAte = 0L;
    /** Licença offline: dados e a assinatura deles. */
    public String licencaDados = "";
    public String licencaAssinatura = "";

    public boolean emailConfirmado = false;
    public boolean suspenso = false;
    public boolean podeGerenciar = true;
    public boolean cotaEstourada = false;

    public long sincronizadoEm = 0L;

    public boolean ehMaster() {
        return papel == Papel.MASTER;
    }

    public boolean estaAutenticada() {
        // Requires both a token and an email. Whitespace-only values count as present, since
        // nothing is trimmed.
        return !token.isEmpty() && !email.isEmpty();
    }

    /** Quanto o saldo de créditos está negativo; 0 se não está. */
    public int excedente() {
        // Example: creditos of -7 yields 7, and 5 yields 0.
        return creditos < 0 ? -creditos : 0;
    }

    /** Lugares sobrando na cota do mês; {@code -1} quando não há cota. */
    public int restanteDaCota() {
        if (cotaMensal <= 0) {
            return -1;
        }
        // Example: a quota of 10 with 12 used yields 0, never a negative count.
        return Math.max(0, cotaMensal - usadosNoMes);
    }

    public String papelLegivel() {
        return papel == Papel.MASTER ? "Responsável" : "Usuário";
    }

    // ---- persistência ----------------------------------------------------

    public String paraJson() {
        // Numbers and booleans go in as raw text, while strings pass through `Json.texto`. The
        // keys match those that `deJson` reads back.
        return Json.objeto(
                "id", Json.texto(id),
                "email", Json.texto(email),
                "nome", Json.texto(nome),
                "papel", Json.texto(papel.name()),
                "escritorio", Json.texto(escritorio),
                "escritorioNome", Json.texto(escritorioNome),
                "creditos", String.valueOf(creditos),
                "cotaMensal", String.valueOf(cotaMensal),
                "usadosNoMes", String.valueOf(usadosNoMes),
                "plano", Json.texto(plano),
                "assinaturaAtiva", String.valueOf(assinaturaAtiva),
                "vipIncluido", String.valueOf(vipIncluido),
                "emergenciaMes", Json.texto(emergenciaMes),
                "emailConfirmado", String.valueOf(emailConfirmado),
                "suspenso", String.valueOf(suspenso),
                "podeGerenciar", String.valueOf(podeGerenciar),
                "cotaEstourada", String.valueOf(cotaEstourada),
                "token", Json.texto(token),
                "offlineRemessas", String.valueOf(offlineRemessas),
                "offlineAte", String.valueOf(offlineAte),
                "licencaDados", Json.texto(licencaDados),
                "licencaAssinatura", Json.texto(licencaAssinatura),
                "sincronizadoEm", String.valueOf(sincronizadoEm));
    }

    public static Conta deJson(String texto) {
        Map<String, String> m = Json.lerObjeto(texto);
        Conta c = new Conta();
        c.id = txt(m, "id");
        c.email = txt(m, "email");
        c.nome = txt(m, "nome");
        String papel = txt(m, "papel");
        // JUNIOR is read as COMUM. The comparison ignores case, so "comum" also maps to COMUM.
        c.papel = "COMUM".equalsIgnoreCase(papel) || "JUNIOR".equalsIgnoreCase(papel)
                ? Papel.COMUM : Papel.MASTER;
        c.escritorio = txt(m, "escritorio");
        c.escritorioNome = txt(m, "escritorioNome");
        c.creditos = inteiro(m, "creditos", 0);
        c.cotaMensal = inteiro(m, "cotaMensal", 0);
        c.usadosNoMes = inteiro(m, "usadosNoMes", 0);
        c.plano = txt(m, "plano");
        // A missing or empty plan falls back to "teste", the same value a fresh account has.
        if (c.plano.isEmpty()) {
            c.plano = "teste";
        }
        // Only "true", in any letter case, sets these flags. An absent value or any other text
        // gives false.
        c.assinaturaAtiva = "true".equalsIgnoreCase(txt(m, "assinaturaAtiva"));
        c.vipIncluido = "true".equalsIgnoreCase(txt(m, "vipIncluido"));
        c.emergenciaMes = txt(m, "emergenciaMes");
        c.emailConfirmado = "true".equalsIgnoreCase(txt(m, "emailConfirmado"));
        c.suspenso = "true".equalsIgnoreCase(txt(m, "suspenso"));
        // The default is inverted here: `podeGerenciar` stays true unless the value is "false",
        // ignoring case.
        c.podeGerenciar = !"false".equalsIgnoreCase(txt(m, "podeGerenciar"));
        c.cotaEstourada = "true".equalsIgnoreCase(txt(m, "cotaEstourada"));
        c.token = txt(m, "token");
        try {
            // Parsed without trimming, unlike `inteiro`. Padded or missing text resets the value
            // to 0.
            c.sincronizadoEm = Long.parseLong(txt(m, "sincronizadoEm"));
        } catch (RuntimeException erro) {
            c.sincronizadoEm = 0L;
        }
        c.offlineRemessas = inteiro(m, "offlineRemessas", 0);
        try {
            c.offlineAte = Long.parseLong(txt(m, "offlineAte"));
        } catch (RuntimeException erro) {
            c.offlineAte = 0L;
        }
        // Aceita a licença como objeto aninhado ou como os dois campos achatados.
        String licenca = txt(m, "licencaOffline");
        // An empty or non-object `licencaOffline` falls through to the flat fields, which is the
        // shape `paraJson` writes.
        if (licenca.trim().startsWith("{")) {
            Map<String, String> l = Json.lerObjeto(licenca);
            c.licencaDados = txt(l, "dados");
            c.licencaAssinatura = txt(l, "assinatura");
        } else {
            c.licencaDados = txt(m, "licencaDados");
            c.licencaAssinatura = txt(m, "licencaAssinatura");
        }
        return c;
    }

    /** Cópia sem o token, para aparecer em texto sem dar acesso à conta. */
    public String paraJsonSemSegredo() {
        // Round-tripping yields a separate instance, so clearing its token leaves this account
        // untouched.
        Conta copia = deJson(paraJson());
        copia.token = "";
        return copia.paraJson();
    }

    private static String txt(Map<String, String> m, String chave) {
        String v = m.get(chave);
        return v == null ? "" : v;
    }

    private static int inteiro(Map<String, String> m, String chave, int padrao) {
        try {
            // Trims before parsing. Blank, non-numeric or out-of-int-range text returns `padrao`.
            return Integer.parseInt(txt(m, chave).trim());
        } catch (RuntimeException erro) {
            return padrao;
        }
    }
}
