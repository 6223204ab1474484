/*
 * Builds one TLS socket factory whose trust manager checks server chains against the default Java
 * anchors first and the Windows-ROOT store second. The factory is lent to HTTPS connections or to
 * external clients. `fabrica` builds it lazily under the class lock and caches the outcome,
 * including failure, so the store is opened at most once per run. `situacao` reports which mode
 * ended up in effect. `aplicar` and `fabricaOuPadrao` are the entry points, and they differ only
 * in what they do when no combined factory exists.
 */
package com.galleto.assinador;

import java.io.File;
import java.net.Socket;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * Acrescenta à confiança TLS as autoridades raiz da loja do <b>Windows</b>.
 *
 * <p>O gerente de confiança entregue é a <b>combinação</b> dos dois: tenta
 * primeiro o padrão do Java e, só se ele recusar o servidor, pergunta à loja
 * do Windows ({@code Windows-ROOT}). Fora do Windows, ou se a loja não abrir,
 * vale só o padrão do Java.</p>
 */
public final class ConfiancaWindows {

    private ConfiancaWindows() {
    }

    /**
     * Cached result. It stays null off Windows or after a failed build.
     */
    private static SSLSocketFactory fabrica;
    /**
     * Set before the build attempt, so a failure is not retried on later calls.
     */
    private static boolean tentou;
    /**
     * Stays empty off Windows, because `fabrica` returns there before ever assigning it.
     */
    private static String situacao = "";

    /** Separador de arquivos do Windows e plataforma detectada como Windows. */
    static boolean windowsDeVerdade() {
        return File.separatorChar == '\\' && Plataforma.atual().ehWindows();
    }

    /** Devolve a fábrica, construindo-a na primeira chamada; o resultado, mesmo a falha, fica guardado. */
    static synchronized SSLSocketFactory fabrica() {
        // Checked before the cache, so off Windows every call returns null without touching
        // `tentou` or `situacao`.
        if (!windowsDeVerdade()) {
            return null;
        }
        if (tentou) {
            return fabrica;
        }
        tentou = true;
        try {
            X509ExtendedTrustManager padraoJava = gerente(null);
            KeyStore lojaWindows = KeyStore.getInstance("Windows-ROOT");
            // The Windows-ROOT store is read from the operating system, so no stream or password
            // is passed.
            lojaWindows.load(null, null);
            X509ExtendedTrustManager doWindows = gerente(lojaWindows);
            SSLContext contexto = SSLContext.getInstance("TLS");
            // No key managers are given, so this context presents no client certificate. A null
            // random source means the default one.
            contexto.init(null, new TrustManager[]{combinar(padraoJava, doWindows)}, null);
            fabrica = contexto.getSocketFactory();
            // The root count is read only after a successful load and becomes part of the status
            // text.
            situacao = "lista do Java e loja do Windows (" + lojaWindows.size() + " raízes)";
        } catch (Exception erro) {
            // Any failure, such as the store type being unavailable, leaves `fabrica` null, so
            // callers keep the Java default.
            fabrica = null;
            situacao = "só a lista do Java (a loja de certificados do Windows não abriu: "
                    + erro.getClass().getSimpleName() + ")";
        }
        return fabrica;
    }

    /** O que está valendo. */
    public static synchronized String situacao() {
        // Triggers the lazy build so the status reflects a real attempt. Both methods lock the
        // same class monitor, and the nested call re-enters it.
        fabrica();
        return situacao;
    }

    /**
     * Aplica a confiança do Windows a uma conexão HTTPS — no-op para HTTP ou
     * quando não há fábrica combinada.
     */
    public static void aplicar(URLConnection conexao) {
        if (conexao instanceof HttpsURLConnection) {
            SSLSocketFactory fab = fabrica();
            // A null factory leaves the connection with its own default socket factory.
            if (fab != null) {
                ((HttpsURLConnection) conexao).setSSLSocketFactory(fab);
            }
        }
    }

    /**
     * Fábrica a injetar num cliente externo; cai no padrão do Java quando não
     * há a loja do Windows a acrescentar.
     */
    public static SSLSocketFactory fabricaOuPadrao() {
        SSLSocketFactory fab = fabrica();
        // The cast is needed because `getDefault` is declared to return a plain SocketFactory.
        return fab != null ? fab : (SSLSocketFactory) SSLSocketFactory.getDefault();
    }

    /**
     * Gerente de confiança para umas âncoras dadas. {@code null} usa as do
     * padrão do Java.
     */
    static X509ExtendedTrustManager gerente(KeyStore ancoras) throws Exception {
        // This local shadows the static field `fabrica`. Here it is the TrustManagerFactory, not
        // the cached socket factory.
        TrustManagerFactory fabrica = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the JDK's default anchor store.
        fabrica.init(ancoras);
        for (final TrustManager tm : fabrica.getTrustManagers()) {
            if (tm instanceof X509ExtendedTrustManager) {
                return (X509ExtendedTrustManager) tm;
            }
        }
        // Reached only when the factory offers no extended X.509 manager.
        throw new IllegalStateException("sem gerente de confiança X.509");
    }

    /**
     * Cliente: só o primeiro decide. Servidor: o primeiro e, se ele recusar, a
     * reserva; se ambos recusarem, vale o erro do primeiro. Emissores aceitos
     * são a soma dos dois.
     */
    public static X509ExtendedTrustManager combinar(final X509ExtendedTrustManager primeiro,
                                                    final X509ExtendedTrustManager reserva) {
        // Client certificate checks go only to the first manager, so the reserve never decides on
        // them.
        return new X509ExtendedTrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] cadeia, String tipo) throws CertificateException {
                primeiro.checkClientTrusted(cadeia, tipo);
            }

            @Override
            public void checkClientTrusted(X509Certificate[] cadeia, String tipo, Socket socket)
                    throws CertificateException {
                primeiro.checkClientTrusted(cadeia, tipo, socket);
            }

            @Override
            public void checkClientTrusted(X509Certificate[] cadeia, String tipo, SSLEngine engine)
                    throws CertificateException {
                primeiro.checkClientTrusted(cadeia, tipo, engine);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] cadeia, String tipo) throws CertificateException {
                try {
                    // Example: a chain rooted in a CA present only in Windows-ROOT fails here,
                    // then passes in the reserve, and the check returns normally.
                    primeiro.checkServerTrusted(cadeia, tipo);
                } catch (CertificateException recusadoPeloJava) {
                    try {
                        reserva.checkServerTrusted(cadeia, tipo);
                    } catch (CertificateException recusadoPeloWindows) {
                        throw recusadoPeloJava; // a mensagem que vale é a do padrão
                    }
                }
            }

            @Override
            public void checkServerTrusted(X509Certificate[] cadeia, String tipo, Socket socket)
                    throws CertificateException {
                try {
                    // Same fallback as the two-argument variant, with the socket passed to each
                    // manager for its endpoint checks.
                    primeiro.checkServerTrusted(cadeia, tipo, socket);
                } catch (CertificateException recusadoPeloJava) {
                    try {
                        reserva.checkServerTrusted(cadeia, tipo, socket);
                    } catch (CertificateException recusadoPeloWindows) {
                        throw recusadoPeloJava;
                    }
                }
            }

            @Override
            public void checkServerTrusted(X509Certificate[] cadeia, String tipo, SSLEngine engine)
                    throws CertificateException {
                try {
                    // Same fallback again, passing the SSLEngine instead of a socket.
                    primeiro.checkServerTrusted(cadeia, tipo, engine);
                } catch (CertificateException recusadoPeloJava) {
                    try {
                        reserva.checkServerTrusted(cadeia, tipo, engine);
                    } catch (CertificateException recusadoPeloWindows) {
                        throw recusadoPeloJava;
                    }
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                X509Certificate[] a = primeiro.getAcceptedIssuers();
                X509Certificate[] b = reserva.getAcceptedIssuers();
                // Duplicates are not removed, so an issuer present in both stores appears twice.
                X509Certificate[] junto = new X509Certificate[a.length + b.length];
                System.arraycopy(a, 0, junto, 0, a.length);
                System.arraycopy(b, 0, junto, a.length, b.length);
                return junto;
            }
        };
    }
}
