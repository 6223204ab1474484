package com.galleto.assinador;

import java.security.KeyStore;
import java.util.Enumeration;
import java.util.Locale;

/**
 * Sonda de bibliotecas PKCS#11 dentro da propria JVM.
 *
 * A chamada bloqueante roda em uma thread daemon e e abandonada se o prazo
 * expirar; uma thread travada em codigo nativo pode nao morrer, mas nao
 * prende quem chamou.
 *
 * Os providers alugados sao devolvidos ao fim de cada tentativa: a sonda so
 * olha, nao assina.
 */
public final class SondadorProvider {

    /** Prazo da sonda. */
    static final long PRAZO_MS = 20000L;

    /** Resultado humano da sonda. */
    public static final class Resultado {
        /** Verdadeiro se a biblioteca expoe um token PKCS#11 visivel. */
        public final boolean enxergou;
        /** Slot/indice que deu retorno conclusivo, ou -1. */
        public final int slot;
        /** Certificados listados sem pedir PIN. */
        public final int aliases;
        /** Verdadeiro quando ha token, mas exige autenticacao para listar. */
        public final boolean exigePin;
        /** Rotulo do token, se houver. */
        public final String rotuloToken;
        /** Explicacao para a tela e o diagnostico. */
        public final String detalhe;

        public Resultado(boolean enxergou, int slot, int aliases, boolean exigePin,
                         String rotuloToken, String detalhe) {
            this.enxergou = enxergou;
            this.slot = slot;
            this.aliases = aliases;
            this.exigePin = exigePin;
            this.rotuloToken = rotuloToken;
            this.detalhe = detalhe;
        }

        public static Resultado nada(String detalhe) {
            return new Resultado(false, -1, 0, false, "", detalhe);
        }
    }

    private SondadorProvider() {
    }

    /** Sonda a biblioteca numa thread daemon, esperando no maximo o prazo. */
    public static Resultado sondar(final SondaA3.Achado achado) {
        // Both null and non-native libraries get the same "not native" detail.
        if (achado == null || achado.veredito != MachO.Veredito.NATIVA) {
            return Resultado.nada("biblioteca não é nativa desta JVM — não sondada");
        }
        // The holder is written by the probe thread. A null after the wait means no answer within
        // the deadline.
        final Resultado[] resposta = new Resultado[1];
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                resposta[0] = sondarNaThread(achado);
            }
        }, "sonda-a3-" + achado.arquivo.getName());
        // Daemon, so a thread stuck in native code never keeps the JVM from exiting.
        t.setDaemon(true);
        t.start();
        try {
            t.join(PRAZO_MS);
        } catch (InterruptedException e) {
            // After an interrupt the flag is restored and the code falls through. Without an
            // answer yet, it reports the same as a timeout.
            Thread.currentThread().interrupt();
        }
        if (resposta[0] == null) {
            return Resultado.nada("a biblioteca não respondeu em "
                    + (PRAZO_MS / 1000) + " s — travada no carregamento");
        }
        return resposta[0];
    }

    /** Percorre os slots ate o primeiro retorno conclusivo; nunca lanca. */
    private static Resultado sondarNaThread(SondaA3.Achado achado) {
        String primeiraFalha = "";
        // Only slots 0..3 are tried here. The first conclusive answer returns at once.
        for (int slot = 0; slot < 4; slot++) {
            RegistroProviders.Alugado alugado = null;
            try {
                alugado = RegistroProviders.alugar(achado.arquivo, slot);
                KeyStore ks = KeyStore.getInstance("PKCS11", alugado.provider);
                ks.load(null, null);
                int n = 0;
                Enumeration<String> aliases = ks.aliases();
                while (aliases.hasMoreElements()) {
                    aliases.nextElement();
                    n++;
                }
                return new Resultado(true, slot, n, false,
                        rotuloDoProvider(alugado.provider),
                        "slot " + slot + ": " + n + " certificado(s) visível(is) sem PIN");
            } catch (Throwable erro) {
                String msg = mensagens(erro).toUpperCase(Locale.ROOT);
                // A token that demands login counts as conclusive, with 0 aliases.
                if (msg.contains("CKR_USER_NOT_LOGGED_IN") || msg.contains("CKR_PIN_REQUIRED")) {
                    return new Resultado(true, slot, 0, true,
                            alugado == null ? "" : rotuloDoProvider(alugado.provider),
                            "slot " + slot + ": token presente, exige PIN para listar");
                }
                if (primeiraFalha.isEmpty()) {
                    primeiraFalha = "slot " + slot + ": " + primeiraLinha(erro);
                }
            } finally {
                // Runs on the return paths too, so every rented provider is given back.
                if (alugado != null) alugado.close();
            }
        }
        return Resultado.nada(primeiraFalha.isEmpty()
                ? "nenhum slot respondeu" : primeiraFalha);
    }

    /** Rotulo do token a partir da descricao do provider. */
    private static String rotuloDoProvider(java.security.Provider provider) {
        if (provider == null) return "";
        String info = provider.getInfo();
        return info == null ? "" : info.trim();
    }

    /** Mesclagem de causas, para reconhecer CKR_* embutido no cause. */
    private static String mensagens(Throwable erro) {
        StringBuilder b = new StringBuilder();
        Throwable atual = erro;
        while (atual != null) {
            b.append(atual.getMessage()).append(" | ");
            atual = (atual.getCause() == atual) ? null : atual.getCause();
        }
        return b.toString();
    }

    /**
     * Unlike the child's version, this keeps the whole trimmed message, including later lines.
     */
    private static String primeiraLinha(Throwable erro) {
        Throwable a = erro;
        while (a.getCause() != null && a.getCause() != a) a = a.getCause();
        String m = a.getMessage();
        return m == null || m.trim().isEmpty() ? a.getClass().getSimpleName() : m.trim();
    }
}
