/*
 * Sorts a PKCS#11 provider exception into one of five categories and gives a Portuguese message
 * for each. It joins the whole cause chain into one upper-cased text and searches it for CKR codes
 * and a few phrases. The class holds no state: classificar uses textoDe, remocaoFisica uses
 * classificar, and mensagem takes the category classificar returns.
 */
package com.galleto.assinador;

import java.util.Locale;

/**
 * Classifica as exceções do provedor PKCS#11 pelos códigos CKR presentes na
 * cadeia de causas e traduz cada categoria numa mensagem em português.
 */
public final class ErrosPkcs11 {

    public enum Categoria { REMOVIDO, PIN_ERRADO, PIN_BLOQUEADO, SEM_TOKEN, OUTRO }

    private ErrosPkcs11() {
    }

    /** Percorre a cadeia de causas e devolve a categoria do problema. */
    public static Categoria classificar(Throwable erro) {
        // A null error has no text to search, so it is reported as OUTRO.
        if (erro == null) {
            return Categoria.OUTRO;
        }
        String texto = textoDe(erro);
        // The checks run in a fixed order and the first match wins, so a chain naming both
        // CKR_DEVICE_REMOVED and CKR_PIN_INCORRECT becomes REMOVIDO. Both spellings of the
        // closed-session phrase are listed because the text is upper-cased but its accents are
        // kept.
        if (texto.contains("CKR_DEVICE_REMOVED")
                || texto.contains("CKR_TOKEN_NOT_PRESENT")
                || texto.contains("CKR_SESSION_HANDLE_INVALID")
                || texto.contains("CKR_OBJECT_HANDLE_INVALID")
                || texto.contains("CKR_SESSION_CLOSED")
                || texto.contains("CKR_CRYPTOKI_NOT_INITIALIZED")
                || texto.contains("CKR_DEVICE_ERROR")
                || texto.contains("TOKEN HAS BEEN REMOVED")
                || texto.contains("SESSAO FECHADA")
                || texto.contains("SESSÃO FECHADA")) {
            return Categoria.REMOVIDO;
        }
        // This check comes before the wrong-PIN codes, so a locked token is not reported as a
        // mistyped PIN.
        if (texto.contains("CKR_PIN_LOCKED")) {
            return Categoria.PIN_BLOQUEADO;
        }
        if (texto.contains("CKR_PIN_INCORRECT")
                || texto.contains("CKR_PIN_INVALID")
                || texto.contains("CKR_PIN_LEN_RANGE")) {
            return Categoria.PIN_ERRADO;
        }
        if (texto.contains("CKR_SLOT_ID_INVALID")
                || texto.contains("NO SUCH TOKEN")) {
            return Categoria.SEM_TOKEN;
        }
        return Categoria.OUTRO;
    }

    /** True quando o erro indica que o token foi fisicamente retirado. */
    public static boolean remocaoFisica(Throwable erro) {
        return classificar(erro) == Categoria.REMOVIDO;
    }

    public static String mensagem(Categoria categoria) {
        // OUTRO has no case of its own and falls to the default branch.
        switch (categoria) {
            case REMOVIDO:
                return "O token foi retirado. Reconecte-o para continuar.";
            case PIN_ERRADO:
                return "PIN incorreto. Atenção: algumas tentativas erradas bloqueiam o token.";
            case PIN_BLOQUEADO:
                return "Token bloqueado por erros de PIN. Desbloqueie com o gerenciador do fabricante.";
            case SEM_TOKEN:
                return "Nenhum token encontrado. Verifique se ele está conectado na porta USB.";
            default:
                return "";
        }
    }

    private static String textoDe(Throwable erro) {
        StringBuilder acumulado = new StringBuilder();
        Throwable atual = erro;
        while (atual != null) {
            // Each link adds its simple class name and its message, with "null" when the message
            // is missing.
            acumulado.append(atual.getClass().getSimpleName())
                    .append(' ')
                    .append(String.valueOf(atual.getMessage()))
                    .append(" | ");
            Throwable causa = atual.getCause();
            // The loop stops when a cause refers to itself.
            atual = (causa == atual) ? null : causa;
        }
        // Locale.ROOT makes the upper-casing the same under any default locale.
        return acumulado.toString().toUpperCase(Locale.ROOT);
    }
}
