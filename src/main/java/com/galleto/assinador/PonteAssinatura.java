/*
 * Wraps a hardware-token JCA provider so that SHA1withRSA and SHA256withRSA hash the data in
 * software and send only the finished DigestInfo to the token's raw NONEwithRSA. getService
 * answers those two names itself. It routes MessageDigest lookups to a software provider found by
 * softwareParaDigest and passes every other lookup to the token. Each Servico creates a fresh
 * Assinatura, which must be initialised for signing before it is fed data; verification is
 * refused.
 */
package com.galleto.assinador;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;

/**
 * Provider que oferece SHA1withRSA e SHA256withRSA calculando o hash em software e pedindo
 * ao token só o RSA cru (NONEwithRSA sobre o DigestInfo montado à mão). Os demais serviços
 * vêm do token, exceto os MessageDigest, que vêm de um provider de software.
 */
public final class PonteAssinatura extends Provider {

    private static final long serialVersionUID = 1L;

    // Cabeçalhos DigestInfo (RFC 8017), seguidos do hash cru.
    private static final byte[] CABECALHO_SHA1 = {
        0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14 };
    /**
     * Each header is prepended unchanged to the raw hash. This one has 19 bytes, so with a 32-byte
     * SHA-256 digest the token receives 51 bytes.
     */
    private static final byte[] CABECALHO_SHA256 = {
        0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65,
        0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20 };

    /**
     * Handles every lookup the bridge does not answer itself, and supplies the raw RSA signer.
     */
    private final Provider token;

    public PonteAssinatura(Provider token) {
        // The name embeds the token's name, so bridges over different tokens get distinct names.
        super("AVSPonte-" + token.getName(), 1.0,
            "Hash em software, RSA cru no token (CKM_RSA_PKCS)");
        this.token = token;
        // Only these two Signature services are registered here, so super.getService finds nothing
        // else.
        putService(new Servico(this, token, "SHA1withRSA", "SHA-1", CABECALHO_SHA1));
        putService(new Servico(this, token, "SHA256withRSA", "SHA-256", CABECALHO_SHA256));
    }

    @Override
    public synchronized Service getService(String tipo, String algoritmo) {
        // Os SHA*withRSA são nossos; digests vêm de software e o resto vem do token.
        Service proprio = super.getService(tipo, algoritmo);
        // The bridge's own registrations take precedence over both software and token providers.
        if (proprio != null) return proprio;
        if ("MessageDigest".equalsIgnoreCase(tipo)) {
            // Não repassa o digest ao token: roteia ao primeiro provider de software que o tenha.
            Provider sw = softwareParaDigest(algoritmo);
            // When no software provider is found, null is returned and the digest is reported as
            // unavailable.
            return sw == null ? null : sw.getService(tipo, algoritmo);
        }
        return token.getService(tipo, algoritmo);
    }

    /** Primeiro provider do sistema (não o do token) que implemente o MessageDigest pedido. */
    static Provider softwareParaDigest(String algoritmo) {
        // Well-known software providers are tried first, in this order, skipping any that are not
        // installed or lack the algorithm.
        String[] preferidos = {"SUN", "BC", "SunJCE"};
        for (String nome : preferidos) {
            Provider candidato = Security.getProvider(nome);
            if (candidato != null
                    && candidato.getService("MessageDigest", algoritmo) != null) {
                return candidato;
            }
        }
        for (Provider candidato : Security.getProviders()) {
            // The fallback scans installed providers in priority order and skips any that offers a
            // PKCS11 KeyStore.
            if (candidato.getService("MessageDigest", algoritmo) != null
                    && candidato.getService("KeyStore", "PKCS11") == null) {
                return candidato; // ignora os próprios provedores de token
            }
        }
        // Callers must handle null: getService then returns null, and engineInitSign falls back to
        // the default lookup.
        return null;
    }

    private static final class Servico extends Provider.Service {
        private final Provider token;
        private final String algoDigest;
        private final byte[] cabecalho;

        Servico(Provider dono, Provider token, String nome, String algoDigest, byte[] cabecalho) {
            super(dono, "Signature", nome, Assinatura.class.getName(), null, null);
            this.token = token;
            this.algoDigest = algoDigest;
            this.cabecalho = cabecalho;
        }

        @Override
        public Object newInstance(Object extra) {
            // The extra argument is ignored. Each call yields an independent signer with its own
            // digest state.
            return new Assinatura(token, algoDigest, cabecalho);
        }
    }

    /** Assinatura só de saída: conferir não é suportado. */
    public static final class Assinatura extends SignatureSpi {

        private final Provider token;
        private final String algoDigest;
        private final byte[] cabecalho;
        /**
         * Both stay null until engineInitSign runs, and update and sign rely on it having run
         * first.
         */
        private MessageDigest resumo;
        private Signature cru;

        Assinatura(Provider token, String algoDigest, byte[] cabecalho) {
            this.token = token;
            this.algoDigest = algoDigest;
            this.cabecalho = cabecalho;
        }

        @Override
        protected void engineInitSign(PrivateKey chave) throws InvalidKeyException {
            try {
                // The digest uses the same software search as getService, or the default JCA
                // lookup when that search finds nothing.
                Provider sw = PonteAssinatura.softwareParaDigest(algoDigest);
                this.resumo = sw != null
                    ? MessageDigest.getInstance(algoDigest, sw)
                    : MessageDigest.getInstance(algoDigest);
                // Only this raw signer touches the token, and initSign there is what accepts or
                // rejects the key.
                this.cru = Signature.getInstance("NONEwithRSA", token);
                cru.initSign(chave);
            } catch (InvalidKeyException e) {
                // Key rejections pass through unchanged. Any other failure, such as a token
                // without NONEwithRSA, becomes an InvalidKeyException carrying that cause.
                throw e;
            } catch (Exception e) {
                throw new InvalidKeyException(
                    "O token não aceitou assinatura RSA simples: " + e.getMessage(), e);
            }
        }

        @Override
        protected byte[] engineSign() throws SignatureException {
            // digest() resets the digest, and sign() returns cru to its post-init state, so
            // another update-and-sign round can follow without re-initialising.
            byte[] hash = resumo.digest();
            byte[] digestInfo = new byte[cabecalho.length + hash.length];
            System.arraycopy(cabecalho, 0, digestInfo, 0, cabecalho.length);
            System.arraycopy(hash, 0, digestInfo, cabecalho.length, hash.length);
            // NONEwithRSA pads and signs the DigestInfo as given, without hashing it again.
            cru.update(digestInfo);
            return cru.sign();
        }

        @Override
        protected void engineUpdate(byte b) {
            resumo.update(b);
        }

        @Override
        protected void engineUpdate(byte[] dados, int off, int len) {
            resumo.update(dados, off, len);
        }

        @Override
        protected void engineInitVerify(PublicKey chave) throws InvalidKeyException {
            // Refused so that callers verify through an ordinary provider instead.
            throw new InvalidKeyException("Esta ponte só assina; a conferência usa o provider comum.");
        }

        @Override
        protected boolean engineVerify(byte[] assinatura) throws SignatureException {
            throw new SignatureException("Esta ponte só assina.");
        }

        @Override
        @Deprecated
        protected void engineSetParameter(String nome, Object valor) {
            // sem parâmetros
        }

        @Override
        @Deprecated
        protected Object engineGetParameter(String nome) {
            // Reading any parameter yields null, just as setting one above is ignored.
            return null;
        }
    }
}
