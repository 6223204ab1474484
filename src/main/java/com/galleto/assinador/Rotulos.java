/*
 * Supplies the user-visible interface strings that change between Windows and the other platform,
 * whose own wording names macOS and the Finder. Most labels come in pairs: a no-argument method
 * asks Plataforma.atual() for the running platform and delegates, and a boolean overload takes the
 * choice explicitly and holds the text. Composed labels such as dicaAbrirPasta and dicaDeNavegacao
 * build on simpler ones, so each platform word is written in one place.
 */
package com.galleto.assinador;

/**
 * Os textos da interface que mudam conforme a plataforma em que ela roda.
 */
public final class Rotulos {

    /**
     * Only static methods are offered; the private constructor keeps instances from being created.
     */
    private Rotulos() { }

    /**
     * Every no-argument overload goes through here, so each such call queries the platform again
     * instead of keeping a cached answer.
     */
    private static boolean windows() {
        return Plataforma.atual().ehWindows();
    }

    // O gerenciador de arquivos de cada sistema

    public static String explorador() {
        return explorador(windows());
    }

    public static String explorador(boolean ehWindows) {
        return ehWindows ? "Explorador de Arquivos" : "Finder";
    }

    // O botão que abre a pasta onde está o arquivo

    public static String abrirPasta() {
        return abrirPasta(windows());
    }

    public static String abrirPasta(boolean ehWindows) {
        return ehWindows ? "Abrir a pasta" : "Abrir no Finder";
    }

    public static String dicaAbrirPasta() {
        return dicaAbrirPasta(windows());
    }

    public static String dicaAbrirPasta(boolean ehWindows) {
        // Reuses explorador, so Windows gets "Mostra a pasta no Explorador de Arquivos" and the
        // other platform "Mostra a pasta no Finder".
        return "Mostra a pasta no " + explorador(ehWindows);
    }

    public static String mostrarArquivo() {
        return mostrarArquivo(windows());
    }

    public static String mostrarArquivo(boolean ehWindows) {
        return ehWindows ? "Mostrar na pasta" : "Mostrar no Finder";
    }

    // A tecla que o menu usa para atalhos

    public static String teclaDoMenu() {
        return teclaDoMenu(windows());
    }

    public static String teclaDoMenu(boolean ehWindows) {
        return ehWindows ? "Ctrl" : "\u2318";
    }

    /**
     * A tecla dos atalhos de navegação: Alt no Windows, ⌘ no Mac.
     */
    public static String teclaDeNavegacao(boolean ehWindows) {
        // Menu shortcuts use Ctrl on Windows but navigation uses Alt; on the other platform both
        // keys are the same ⌘ symbol.
        return ehWindows ? "Alt" : "\u2318";
    }

    /**
     * A descrição seguida, entre parênteses, do atalho de navegação.
     */
    public static String dicaDeNavegacao(String descricao, String atalho, boolean ehWindows) {
        // Two spaces separate the description from the parenthesised shortcut: ("Voltar", "←",
        // true) gives "Voltar  (Alt ←)".
        return descricao + "  (" + teclaDeNavegacao(ehWindows) + " " + atalho + ")";
    }

    /**
     * As instruções da espiada com o tocador, com a tecla Enter de cada sistema.
     */
    public static String dicaDaEspiadaComTocador(boolean ehWindows) {
        // Only the Enter symbol varies by platform; the rest of the instruction text is the same
        // on both.
        return (ehWindows ? "Enter" : "\u21a9") + " toca \u00b7 espa\u00e7o ou Esc fecha";
    }

    // As dicas dos botões de tamanho

    public static String dicaDiminuir(boolean ehWindows) {
        return ehWindows ? "Diminuir (Ctrl \u2212)" : "Diminuir (\u2318\u2212)";
    }

    public static String dicaAumentar(boolean ehWindows) {
        // Only the non-Windows hint mentions the trackpad pinch; both mention zooming with the
        // modifier key plus scrolling.
        return ehWindows ? "Aumentar (Ctrl +) \u00b7 tamb\u00e9m com Ctrl + rolagem"
                : "Aumentar (\u2318+) \u00b7 tamb\u00e9m com a pin\u00e7a do trackpad ou \u2318 + rolagem";
    }

    public static String dicaTamanhoPadrao(boolean ehWindows) {
        return ehWindows ? "Tamanho padr\u00e3o (Ctrl 0)" : "Tamanho padr\u00e3o (\u23180)";
    }

    // O botão que leva ao seletor nativo de cada sistema

    public static String botaoJanelaDoSistema(boolean ehWindows) {
        return ehWindows ? "Janela do Windows\u2026" : "Janela do macOS\u2026";
    }

    public static String dicaJanelaDoSistema(boolean ehWindows, boolean outro) {
        // The sentence is built from the shared "Escolher pela" prefix plus two platform-dependent
        // pieces, the window name and what that window can reach.
        return "Escolher pela "
                + (ehWindows ? "janela do Windows" : "janela do macOS")
                + (ehWindows
                        ? ", que enxerga também as outras unidades e a rede"
                        : ", que enxerga também o iCloud e as pastas protegidas");
    }

    /**
     * O nome da raiz de um caminho.
     *
     * <p>No Mac é sempre "Macintosh HD". No Windows é o caminho sem as barras
     * finais, ou "Este Computador" quando não sobra nada.
     */
    public static String nomeDaRaiz(String caminho, boolean ehWindows) {
        if (!ehWindows) {
            return "Macintosh HD";
        }
        // A null path is treated as empty, so it ends up as "Este Computador".
        String raiz = caminho == null ? "" : caminho;
        // Strips every trailing slash or backslash of either kind: "C:\" becomes "C:", "C:\Users\"
        // becomes "C:\Users", and a path made only of separators becomes empty.
        while (raiz.endsWith("\\") || raiz.endsWith("/")) {
            raiz = raiz.substring(0, raiz.length() - 1);
        }
        return raiz.isEmpty() ? "Este Computador" : raiz;
    }
}
