/*
 * Small decision helpers for choosing files: which dialog to use, whether folder selection goes
 * through the system's file dialog, which selected files fail the type filter, and the warning
 * text for them.
 */
package com.galleto.assinador;

import java.io.File;

public final class EscolhaPeloSistema {
    private EscolhaPeloSistema() {}

    public enum Via {
        DIALOGO_DO_SISTEMA,
        SELETOR_DE_PASTAS_DO_JAVA
    }

    /**
     * The Java folder selector is used only when both capabilities are present.
     */
    public static Via via(boolean temChooserDoSistema, boolean temSeletorDePasta) {
        return temChooserDoSistema && temSeletorDePasta
                ? Via.SELETOR_DE_PASTAS_DO_JAVA : Via.DIALOGO_DO_SISTEMA;
    }

    public static boolean fileDialogParaPastas(boolean dialogoDoSistemaAceitaPastas, boolean queriaPastas) {
        return queriaPastas && dialogoDoSistemaAceitaPastas;
    }

    /**
     * An empty or null filter rejects nothing. Extensions are compared ignoring case, so "PDF"
     * matches "pdf".
     */
    public static java.util.List<File> recusadosPeloFiltro(File[] selecionados,
                                                           java.util.List<String> extensoes) {
        java.util.List<File> fora = new java.util.ArrayList<File>();
        if (selecionados == null || extensoes == null || extensoes.isEmpty()) return fora;
        for (File f : selecionados) {
            String ext = TipoArquivo.extensaoDe(f);
            boolean casa = false;
            for (String permitida : extensoes) {
                if (permitida.equalsIgnoreCase(ext)) { casa = true; break; }
            }
            if (!casa) fora.add(f);
        }
        return fora;
    }

    /**
     * With one file the message quotes its name; with more it gives the count.
     */
    public static String avisoDeTipo(java.util.List<File> recusados, String rotuloDoTipo) {
        String frase = recusados.size() == 1
                ? "“" + recusados.get(0).getName() + "” não é do tipo escolhido"
                : recusados.size() + " arquivos não são do tipo escolhido";
        return frase + " (" + rotuloDoTipo + "). Escolha outro, ou troque o tipo no rodapé da janela.";
    }
}
