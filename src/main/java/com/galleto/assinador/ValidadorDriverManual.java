/*
 * Decides whether a file the operator picked can serve as the PKCS#11 module, stopping at the
 * first check that fails. It first rejects missing paths, then runs the embedded-driver check on
 * paths that look embedded, then asks SondaA3.inspecionarManual for a finding. It turns three of
 * the finding's verdicts into platform-specific messages and finally requires the pkcs11 flag.
 * Every refusal goes through recusa, so a Veredito holds either an accepted finding with an empty
 * reason or a null finding with a non-empty reason.
 */
package com.galleto.assinador;

import java.io.File;

/**
 * Veredito sobre a biblioteca PKCS#11 indicada manualmente pelo operador.
 *
 * <p>O arquivo é aceito só quando a inspeção de {@link SondaA3#inspecionarManual}
 * o considera carregável nesta JVM e ele exporta {@code C_GetFunctionList}.
 * Caminhos que parecem de drivers embutidos passam antes pela conferência de
 * {@link DriversEmbutidos#conferirParaCarga}.
 */
public final class ValidadorDriverManual {

    private ValidadorDriverManual() {
    }

    /**
     * Resultado do veredito: o {@link SondaA3.Achado} da sonda ({@link #aceito})
     * ou o motivo da recusa.
     */
    public static final class Veredito {

        /** Achado da sonda quando o arquivo foi aceito; {@code null} na recusa. */
        public final SondaA3.Achado achado;
        /**
         * Reason shown to the operator on refusal. It is empty on acceptance and never null,
         * because recusa replaces a null or empty reason with a default.
         */
        public final String recusa;

        Veredito(SondaA3.Achado achado, String recusa) {
            this.achado = achado;
            this.recusa = recusa;
        }

        /**
         * Acceptance is read only from achado, never from the recusa text.
         */
        public boolean aceito() {
            return achado != null;
        }
    }

    /**
     * SondaA3 is only consulted for an existing file that has passed the embedded check. Each
     * later step assumes the earlier ones succeeded.
     */
    public static Veredito validar(File arquivo) {
        // Read once so that every message built in this call refers to the same platform.
        boolean win = Plataforma.atual().ehWindows();
        if (arquivo == null || !arquivo.isFile()) {
            return recusa("O arquivo não existe" + (arquivo == null ? "." : ": " + arquivo.getName() + "."));
        }

        // Um arquivo no lugar de um driver embutido precisa passar pela mesma conferência da carga.
        if (DriversEmbutidos.pareceCaminhoDeEmbutido(arquivo)) {
            try {
                DriversEmbutidos.conferirParaCarga(arquivo);
            } catch (Exception motivo) {
                // The exception's message becomes the reason. If that message is null or empty,
                // recusa substitutes its default text.
                return recusa(motivo.getMessage());
            }
        }

        SondaA3.Achado achado = SondaA3.inspecionarManual(arquivo);

        // Mensagens próprias por plataforma, em vez de repetir o diagnóstico da sonda.
        switch (achado.veredito) {
            case NAO_MACHO: {
                return recusa(arquivo.getName()
                        + (win
                            ? " não é uma DLL. Aponte a biblioteca PKCS#11 do fabricante (arquivo .dll)."
                            : " não é uma biblioteca do macOS. Aponte a biblioteca PKCS#11 do fabricante (arquivo .dylib ou .so)."));
            }
            case ROSETTA: {
                return recusa(arquivo.getName() + " é " + String.join("+", achado.fatias)
                        + " e este LexSigner roda em "
                        + Plataforma.atual().leitorBinario().arquiteturaDaJvm()
                        + ": ele não entra nesta JVM. Use “Abrir em " + ModoAlternativo.rotuloDestaPlataforma() + "” com o token conectado, ou instale o driver "
                        + (win ? "de 64 bits" : "universal") + " do fabricante.");
            }
            case INCOMPATIVEL: {
                return recusa(arquivo.getName() + " é "
                        + (achado.fatias.isEmpty()
                            ? "de arquitetura desconhecida"
                            : String.join("+", achado.fatias))
                        + ", e nenhum modo deste LexSigner o carrega (ele roda em "
                        + Plataforma.atual().leitorBinario().arquiteturaDaJvm()
                        + "). Instale o driver atual do fabricante.");
            }
            // Any other verdict falls through to the export check below.
            default:
                break;
        }

        // Reached only when the verdict is none of the three handled above. A loadable file that
        // lacks the export is still refused.
        if (!achado.pkcs11) {
            return recusa(arquivo.getName()
                    + " não exporta C_GetFunctionList: não é o módulo PKCS#11 do driver,"
                    + " e sim uma biblioteca de apoio. "
                    + (win
                        ? "No SafeNet, por exemplo, o módulo é o eTPKCS11.dll; no Dexon, o DXSafePKCS11.dll."
                        : "No SafeNet, por exemplo, o módulo é o libeToken.dylib; no ePass2003, o libcastle.1.0.0.dylib."));
        }

        // An empty reason together with a non-null finding marks acceptance.
        return new Veredito(achado, "");
    }

    private static Veredito recusa(String motivo) {
        // For example, recusa(null) and recusa("") both yield the default text, so no refusal ever
        // carries a blank reason.
        return new Veredito(null, motivo == null || motivo.isEmpty() ? "O arquivo foi recusado." : motivo);
    }
}
