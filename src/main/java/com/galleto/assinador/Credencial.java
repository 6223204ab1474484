/*
 * Wraps a signing identity that comes either from a PKCS#12 file through `deArquivo` or from a
 * PKCS#11 token through a SessaoToken opened by `abrirToken`. The session owns the token keystore,
 * a copy of the PIN and a leased provider. Each A3 credential keeps a reference to that session,
 * so `reconectar` can reload the key with the same PIN after the token drops. Closing the session,
 * directly or through `fechar`, ends it for every credential that shares it. `getChavePrivada`
 * prefers the reloaded key, and `certStore` packs the chain into a Bouncy Castle CertStore.
 */
package com.galleto.assinador;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Uma identidade que pode assinar: certificado + chave privada + provider.
 *
 * <p>Vem de um arquivo A1 (PKCS#12) ou de um token A3 (PKCS#11).</p>
 */
public class Credencial {

    public enum Tipo { A1, A3 }

    private final Tipo tipo;
    private final PrivateKey chavePrivada;
    private final X509Certificate certificado;
    private final Certificate[] cadeia;
    /** Provider que guarda a chave (PKCS11 de token ou o BC para A1). */
    private final Provider provider;
    private final String origem;
    /** Sessão guardada para reabrir a chave no token se ele cair. */
    private SessaoToken sessao;
    private String alias;
    /**
     * Chave na sessão vigente — a inicial até uma reconexão, a recriada depois
     * dela. Volátil porque {@code reconectar} pode trocá-la em outra thread.
     */
    private volatile PrivateKey chaveAtual;
    private boolean precisaPonte;

    static {
        // Registers Bouncy Castle when the class loads, so `deArquivo` and `certStore` can look up
        // the "BC" provider.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Shared by every credential built from it. Closing it makes all of them report unusable
     * through `utilizavel`.
     */
    public static class SessaoToken implements AutoCloseable {
        /**
         * Volatile because `reconectar` swaps in a freshly loaded keystore, and `close` sets it to
         * null.
         */
        private volatile KeyStore keyStore;
        private final java.security.Provider provider;
        private final RegistroProviders.Alugado lease;
        private final char[] pin;
        private final String origem;
        /**
         * Guards `close` so the PIN wipe and lease release run only once, even when two threads
         * close at the same time.
         */
        private final AtomicBoolean fechada = new AtomicBoolean(false);

        String familia = "";
        SondaA3.Origem origemDriver = SondaA3.Origem.SISTEMA;
        List<String> evidencias = Collections.emptyList();
        /** Rastro do hardware do token, para conferir se ele ainda está presente. */
        ImpressaoToken impressao;

        /**
         * Sessão para testes, já com a impressão pronta.
         */
        public static SessaoToken paraTeste(KeyStore keyStore, RegistroProviders.Alugado lease,
                char[] pin, ImpressaoToken impressao) {
            SessaoToken s = new SessaoToken(keyStore, lease, pin, "teste");
            s.impressao = impressao;
            return s;
        }

        SessaoToken(KeyStore keyStore, RegistroProviders.Alugado lease, char[] pin,
                String origem) {
            this.keyStore = keyStore;
            this.lease = lease;
            this.provider = lease.provider;
            // The PIN is cloned so that wiping it on close does not touch the caller's array. A
            // null PIN becomes an empty array.
            this.pin = pin == null ? new char[0] : pin.clone();
            this.origem = origem;
        }

        public String getFamilia() { return familia; }
        public java.util.List<String> getEvidencias() { return evidencias; }
        public ImpressaoToken getImpressao() { return impressao; }

        public boolean fechada() {
            return fechada.get();
        }

        private void exigirAberta() throws Exception {
            if (fechada.get()) {
                throw new Exception("sessão fechada — o token foi desconectado");
            }
        }

        // Fecha uma vez só: zera o PIN, solta o keystore, sai do token e devolve o provider.
        @Override
        public synchronized void close() {
            // `compareAndSet` lets only the first caller proceed. Later calls return at once.
            if (!fechada.compareAndSet(false, true)) {
                return;
            }
            // After this the session reads as closed, so `reconectar` and `credencial` refuse to
            // run.
            Arrays.fill(pin, '\0');
            keyStore = null;
            // The token stays logged in after its provider goes, so the next login would take any PIN.
            try {
                if (provider instanceof java.security.AuthProvider auth) auth.logout();
            } catch (Exception ignorado) {
                // a token that left is no longer logged in
            }
            try {
                lease.close();
            } catch (RuntimeException ignorado) {
                // falha ao devolver o provider não impede o fechamento
            }
        }

        // Só os aliases que têm chave.
        public java.util.List<String> aliases() throws Exception {
            exigirAberta();
            java.util.List<String> r = new java.util.ArrayList<>();
            // Certificate-only entries are skipped, so the list holds only aliases that have a
            // key.
            java.util.Enumeration<String> e = keyStore.aliases();
            while (e.hasMoreElements()) {
                String a = e.nextElement();
                if (keyStore.isKeyEntry(a)) {
                    r.add(a);
                }
            }
            return r;
        }

        public String descricao(String alias) {
            try {
                exigirAberta();
                X509Certificate c = (X509Certificate) keyStore.getCertificate(alias);
                // Any failure, including a closed session or a missing certificate, falls back to
                // showing the bare alias.
                return MotorAssinatura.nomeTitularLimpo(c) + "  ·  válido até "
                        + new SimpleDateFormat("dd/MM/yyyy").format(c.getNotAfter());
            } catch (Exception e) {
                return alias;
            }
        }

        public Credencial credencial(String alias) throws Exception {
            exigirAberta();
            // The session PIN is also used as the key password.
            PrivateKey chave = (PrivateKey) keyStore.getKey(alias, pin);
            if (chave == null) {
                throw new Exception("O token não liberou a chave privada deste certificado.");
            }
            X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
            Certificate[] cadeia = keyStore.getCertificateChain(alias);
            // When the token stores no chain, the leaf certificate alone serves as the chain.
            if (cadeia == null || cadeia.length == 0) {
                cadeia = new Certificate[]{cert};
            }
            Credencial credencial = new Credencial(Tipo.A3, chave, cert, cadeia,
                    provider, origem);
            // Linking the session here is what lets `reconectar` and `tokenContinuaConectado` act
            // on this credential.
            credencial.sessao = this;
            credencial.alias = alias;
            // A família do driver decide se a credencial precisa da ponte.
            if ("opensc".equals(familia)) {
                credencial.setPrecisaPonte(true);
            } else if ("safenet_sac".equals(familia)) {
                // Na família SafeNet, só quando o provider se descreve como iDPrime ou 5110.
                String info = provider.getInfo() == null ? "" : provider.getInfo().toLowerCase(Locale.ROOT);
                if (info.contains("idprime") || info.contains("5110")) {
                    credencial.setPrecisaPonte(true);
                }
            }
            return credencial;
        }
    }

    /**
     * Abre o token detectado com o PIN e devolve a sessão, de onde saem as
     * credenciais.
     */
    public static SessaoToken abrirToken(DetectorToken.Deteccao det, char[] pin) throws Exception {
        // Rejects a null detection, or one that is not ready, before any provider is leased.
        if (det == null || !det.pronta()) {
            throw new Exception("Nenhum token detectado. Conecte o token e clique em "
                    + "Procurar de novo.");
        }
        RegistroProviders.Alugado lease =
                RegistroProviders.alugar(det.achado.arquivo, det.slot);
        KeyStore ks;
        try {
            ks = KeyStore.getInstance("PKCS11", lease.provider);
            // Loading with the PIN is the token login, so a rejected PIN surfaces here as the
            // thrown exception.
            ks.load(null, pin);
        } catch (Exception e) {
            lease.close();
            throw e;
        }
        // Origem: nome da biblioteca do driver, marcada quando é a embutida.
        String origem = det.achado.arquivo.getName()
                + (det.achado.origem == SondaA3.Origem.EMBUTIDO ? " (embutido)" : "");
        // The session clones the PIN, so the caller may wipe its own array after this returns.
        SessaoToken s = new SessaoToken(ks, lease, pin, origem);
        s.familia = det.familia;
        s.origemDriver = det.achado.origem;
        s.evidencias = det.evidencias;
        s.impressao = det.impressao;
        return s;
    }

    private Credencial(Tipo tipo, PrivateKey chave, X509Certificate cert,
            Certificate[] cadeia, Provider provider, String origem) {
        this.tipo = tipo;
        this.chavePrivada = chave;
        this.certificado = cert;
        this.cadeia = cadeia;
        this.provider = provider;
        this.origem = origem;
    }

    public static Credencial deArquivo(File pfx, char[] senha) throws Exception {
        if (pfx == null || !pfx.isFile()) {
            throw new Exception("Arquivo de certificado não encontrado.");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(pfx)) {
            ks.load(in, senha);
        }
        // Takes the first alias with a key. A file holding several keys yields whichever one the
        // keystore enumerates first.
        String alias = aliasComChave(ks);
        if (alias == null) {
            throw new Exception("O arquivo não contém uma chave privada. "
                    + "Confirme que é um certificado A1 e não apenas a parte pública.");
        }
        PrivateKey chave = (PrivateKey) ks.getKey(alias, senha);
        Certificate[] cadeia = ks.getCertificateChain(alias);
        X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
        if (cadeia == null || cadeia.length == 0) {
            cadeia = new Certificate[]{cert};
        }
        // A1 keys are paired with the BC provider registered in the static block.
        Provider bc = Security.getProvider("BC");
        return new Credencial(Tipo.A1, chave, cert, cadeia, bc, pfx.getName());
    }

    public boolean getPrecisaPonte() {
        return precisaPonte;
    }

    public void setPrecisaPonte(boolean precisaPonte) {
        this.precisaPonte = precisaPonte;
    }

    /**
     * Reabre a chave no token com o PIN guardado. Devolve {@code true} só
     * quando a chave nova já vale.
     */
    public synchronized boolean reconectar() {
        // Only an A3 credential with an open session and a known alias can be reconnected. A1
        // credentials always get false.
        if (tipo != Tipo.A3 || sessao == null || alias == null || sessao.fechada()) {
            return false;
        }
        // Se o hardware conhecido sumiu, a sessão é fechada em vez de reaberta
        // em outro dispositivo.
        if (sessao.impressao != null && !mesmoHardwarePresente(sessao.impressao)) {
            // Closing here wipes the PIN, so any later call returns false at the first check.
            sessao.close();
            return false;
        }
        synchronized (sessao) {
            if (sessao.fechada()) {
                return false;
            }
            try {
                // Reuses the provider bound to the original driver and slot, along with the PIN kept
                // by the session.
                KeyStore novo = KeyStore.getInstance("PKCS11", provider);
                novo.load(null, sessao.pin);
                PrivateKey chaveNova = (PrivateKey) novo.getKey(alias, sessao.pin);
                if (chaveNova == null) {
                    return false;
                }
                // Both the session keystore and the current key are swapped, so later `credencial`
                // calls and `getChavePrivada` use the new login. Any failure before this point leaves
                // the previous key in place.
                sessao.keyStore = novo;
                chaveAtual = chaveNova;
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Conferência sem tocar no token: o leitor com o mesmo hardware ainda está
     * presente?
     */
    public boolean tokenContinuaConectado() {
        // Requires a stored fingerprint. Without one the answer is false, even when a reader is
        // present.
        return tipo == Tipo.A3 && sessao != null && sessao.impressao != null
                && mesmoHardwarePresente(sessao.impressao);
    }

    /**
     * Alguma leitora presente tem o mesmo hardware cadastrado.
     */
    private static boolean mesmoHardwarePresente(ImpressaoToken cadastrado) {
        try {
            // Compares each reader's name and ATR against the stored fingerprint, passing empty
            // strings for the last two fingerprint fields.
            for (LeitorATR.Leitora l : LeitorATR.listar()) {
                if (cadastrado.mesmoDispositivo(ImpressaoToken.deHardware(
                        l.nome, l.atrHex, "", ""))) {
                    return true;
                }
            }
        } catch (Throwable leitorAusente) {
            // sem como listar as leitoras, conta como ausente
        }
        return false;
    }

    /** Fecha a sessão e esquece a chave reaberta. */
    public void fechar() {
        if (sessao != null) {
            sessao.close();
        }
        // Clearing `chaveAtual` makes `getChavePrivada` fall back to the key from the initial
        // login.
        chaveAtual = null;
    }

    /**
     * A1 sempre; A3 enquanto a sessão não foi fechada.
     */
    public boolean utilizavel() {
        // A3 credentials without a session also count as usable.
        return tipo != Tipo.A3 || sessao == null || !sessao.fechada();
    }

    public Tipo getTipo() { return tipo; }
    public PrivateKey getChavePrivada() {
        // After a successful `reconectar` this returns the reloaded key. Otherwise it returns the
        // key given at construction.
        return chaveAtual != null ? chaveAtual : chavePrivada;
    }
    public SessaoToken getSessao() { return sessao; }
    public X509Certificate getCertificado() { return certificado; }
    public Certificate[] getCadeia() { return cadeia; }
    public Provider getProvider() { return provider; }
    public String getOrigem() { return origem; }
    public String titular() { return MotorAssinatura.nomeTitularLimpo(certificado); }
    public Date validoAte() { return certificado.getNotAfter(); }
    /**
     * Compared against the current clock on every call.
     */
    public boolean vencido() { return certificado.getNotAfter().before(new Date()); }

    public CertStore certStore() throws Exception {
        List<Certificate> todos = new ArrayList<>();
        for (Certificate c : cadeia) {
            todos.add(c);
        }
        // Adds the leaf only when the chain lacks it, which avoids a duplicate entry.
        if (!todos.contains(certificado)) {
            todos.add(certificado);
        }
        // Built through the BC provider registered in the static block.
        return CertStore.getInstance("Collection",
                new CollectionCertStoreParameters(todos), "BC");
    }

    private static String aliasComChave(KeyStore ks) throws Exception {
        Enumeration<String> e = ks.aliases();
        while (e.hasMoreElements()) {
            String a = e.nextElement();
            if (ks.isKeyEntry(a)) {
                return a;
            }
        }
        return null;
    }
}
