/*
 * Decides whether the interface opens dark or light and stores the user's own choice.
 * escuroNoWindows reads the saved choice first and asks reg.exe for the apps theme only when
 * nothing is saved. It then passes both values, with the lexsigner.tema property, to decidir.
 * lerEscolha and gravarEscolha share one small text file holding "escuro" or "claro". lerDoSistema
 * and interpretar turn reg.exe output into true, false or null, where null means no answer.
 */
package com.galleto.assinador;

/**
 * Qual aparencia o lexsigner abre: clara ou escura.
 *
 * <p>A propriedade {@code lexsigner.tema} (claro/escuro) prevalece; depois vale a escolha
 * gravada na pasta de dados locais; depois, no Windows, o tema dos aplicativos do sistema.
 * Sem nada disso, a aparencia e escura.
 */
public final class PreferenciaDeTema {

    /** Nome do arquivo com a escolha gravada, na pasta de dados locais. */
    static final String ARQUIVO = "aparencia.txt";

    /** Prazo, em segundos, da consulta ao reg.exe. */
    static final int PRAZO_REG_S = 3;

    /** Chave do registro com o tema dos aplicativos do usuario. */
    static final String CHAVE =
            "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize";

    private PreferenciaDeTema() { }

    /** Propriedades de suavizacao de fontes do Swing; nenhuma quando {@code windows} e verdadeiro. */
    public static String[] propriedadesDeSuavizacao(boolean windows) {
        if (windows) return new String[0];
        return new String[] { "swing.aatext", "awt.useSystemAAFontSettings" };
    }

    /**
     * Decide se a aparencia e escura: o valor forcado (claro/escuro) vence, depois a escolha
     * salva, depois a do sistema; sem nenhuma delas, escura.
     */
    public static boolean decidir(String forcado, Boolean escolhaSalva,
                                  Boolean escolhaDoSistema) {
        if (forcado != null) {
            // The comparison ignores case, so "ESCURO" also forces dark. Any other text, including
            // the "" that escuroNoWindows passes when the property is unset, falls through.
            // Example: forcado "auto", no saved choice and a light system theme give false.
            if (forcado.equalsIgnoreCase("claro")) return false;
            if (forcado.equalsIgnoreCase("escuro")) return true;
        }
        if (escolhaSalva != null) return escolhaSalva;
        if (escolhaDoSistema != null) return escolhaDoSistema;
        return true; // sem escolha nem tema do sistema: escura
    }

    /** Decide a aparencia no Windows. */
    public static boolean escuroNoWindows() {
        // The lexsigner.tema property is examined only inside decidir, after these reads, so the
        // registry may be queried even when the property will override it.
        Boolean salva = lerEscolha(Plataforma.atual().pastaDadosLocais());
        // o registro so e consultado quando nao ha escolha salva
        Boolean doSistema = salva != null ? null
                : lerDoSistema(Ferramentas.PADRAO,
                        PlataformaWindows.doSistema("System32", "reg.exe"));
        return decidir(System.getProperty("lexsigner.tema", ""), salva, doSistema);
    }

    /**
     * Le a escolha gravada: {@code true} = escuro, {@code false} = claro; {@code null} se o
     * arquivo nao existe, passa de 64 bytes, tem outro conteudo ou nao pode ser lido.
     */
    public static Boolean lerEscolha(java.io.File pasta) {
        try {
            java.io.File arquivo = new java.io.File(pasta, ARQUIVO);
            // The 64-byte cap limits what readAllBytes loads, and trimming plus lowercasing accept
            // forms such as "Escuro\n".
            if (!arquivo.isFile() || arquivo.length() > 64L) return null;
            String texto = new String(java.nio.file.Files.readAllBytes(arquivo.toPath()),
                    java.nio.charset.StandardCharsets.UTF_8)
                    .trim().toLowerCase(java.util.Locale.ROOT);
            if (texto.equals("escuro")) return Boolean.TRUE;
            if (texto.equals("claro")) return Boolean.FALSE;
            return null;
        } catch (java.io.IOException | RuntimeException e) {
            return null;
        }
    }

    /** Grava a escolha; uma falha so e avisada no stderr. */
    public static void gravarEscolha(java.io.File pasta, boolean escuro) {
        try {
            // An existing folder is reused. If the folder is missing and cannot be created, the
            // method returns without writing or printing.
            if (!pasta.isDirectory() && !pasta.mkdirs()) return;
            // dois passos: grava num arquivo temporario e so entao o move para o nome final
            java.io.File destino = new java.io.File(pasta, ARQUIVO);
            java.io.File novo = new java.io.File(pasta, ARQUIVO + ".novo");
            java.nio.file.Files.write(novo.toPath(),
                    (escuro ? "escuro" : "claro").getBytes(java.nio.charset.StandardCharsets.UTF_8));
            // If the write fails, the final file keeps its previous content; REPLACE_EXISTING lets
            // the new choice overwrite an older one.
            java.nio.file.Files.move(novo.toPath(), destino.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (java.io.IOException | RuntimeException e) {
            System.err.println("[tema] nao foi possivel lembrar a escolha: "
                    + e.getMessage());
        }
    }

    /**
     * Consulta o tema dos aplicativos no registro pelo reg.exe indicado.
     * @return {@code true} = escuro, {@code false} = claro, {@code null} = sem resposta
     */
    public static Boolean lerDoSistema(Ferramentas.Executor executor, java.io.File reg) {
        // No process starts when the reg.exe path is null or not a regular file. A run that does
        // not end with ok() also yields null.
        if (reg == null || !reg.isFile()) return null;
        try {
            Ferramentas.Resultado r = executor.rodar(PRAZO_REG_S, null,
                    reg.getAbsolutePath(), "query", CHAVE, "/v", "AppsUseLightTheme");
            return r.ok() ? interpretar(r.saida) : null;
        } catch (java.io.IOException | RuntimeException e) {
            return null;
        } catch (InterruptedException e) {
            // Catching the exception cleared the interrupt status, so it is restored for callers.
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /**
     * Procura o valor {@code REG_DWORD} de AppsUseLightTheme na saida do reg.exe.
     * {@code true} quando vale 0 (escuro); {@code false} para outro valor; {@code null} se o
     * valor nao aparece ou nao e um numero.
     */
    public static Boolean interpretar(String saida) {
        if (saida == null) return null;
        // Example: the line "    AppsUseLightTheme    REG_DWORD    0x0" splits into three fields.
        // The field after REG_DWORD, 0x0, parses as hex 0, so the result is true (dark); "0x1"
        // would give false.
        for (String linha : saida.split("\\r?\\n")) {
            if (!linha.contains("AppsUseLightTheme")) continue;
            String[] campos = linha.trim().split("\\s+");
            for (int i = 0; i < campos.length - 1; i++) {
                if (!campos[i].equals("REG_DWORD")) continue;
                String valor = campos[i + 1].toLowerCase(java.util.Locale.ROOT);
                try {
                    long vale = valor.startsWith("0x")
                            ? Long.parseLong(valor.substring(2), 16) : Long.parseLong(valor);
                    return vale == 0 ? Boolean.TRUE : Boolean.FALSE;
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }
        return null;
    }

}
