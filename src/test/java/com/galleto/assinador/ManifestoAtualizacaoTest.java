package com.galleto.assinador;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.jupiter.api.Test;

/** The Windows update manifest is taken only with a signature from the key it is checked with. */
class ManifestoAtualizacaoTest {

    @Test
    void manifestoComAssinaturaQueNaoConfereERecusado() throws Exception {
        byte[] manifesto = ("LEXSIGNER-ATUALIZACAO-WINDOWS 1\nplataforma windows-x64\nversao 10.2\n"
                + "buildid 7\nbase_compat win-x64\nemitido_em 2026-12-01T00:00:00Z\n"
                + "validade 2027-12-01T00:00:00Z\nkey_id teste\n"
                + "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef 10 app/LexSigner.jar\n")
                .getBytes(StandardCharsets.US_ASCII);
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(3072);
        KeyPair nossa = g.generateKeyPair();
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(nossa.getPrivate());
        s.update(manifesto);
        byte[] assinatura = s.sign();

        // Signed with the key it is checked against, it is read.
        assertEquals(7, ManifestoAtualizacao.conferirAssinado(manifesto, assinatura, nossa.getPublic()).buildid);
        // The same bytes against the program's own key: someone else's signature.
        Exception alheia = assertThrows(Exception.class, () ->
                ManifestoAtualizacao.conferirAssinado(manifesto, assinatura, ManifestoAtualizacao.chaveEmbutida()));
        assertTrue(alheia.getMessage().contains("não confere"), alheia.getMessage());
        // One changed byte in the manifest breaks the signature too.
        manifesto[manifesto.length - 2] = 'x';
        assertThrows(Exception.class, () ->
                ManifestoAtualizacao.conferirAssinado(manifesto, assinatura, nossa.getPublic()));
    }
}
