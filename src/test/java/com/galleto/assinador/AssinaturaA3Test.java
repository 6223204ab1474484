/*
 * Signs a file with an A3 token the way the main window does: GerenteA3 discovers the token,
 * reaches PRONTO_PARA_PIN, opens it with the PIN, and the session's credential goes to
 * MotorAssinatura. The token is SoftHSM2 (see SoftHsmDeTeste), and Bouncy Castle checks the .p7s.
 */
package com.galleto.assinador;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AssinaturaA3Test {

    @Test
    void assinaPeloGerenteComOTokenAberto(@TempDir File pasta) throws Exception {
        try (SoftHsmDeTeste token = new SoftHsmDeTeste(pasta)) {
            GerenteA3 gerente = new GerenteA3(token.fonte(), 0);
            try {
                CompletableFuture<GerenteA3.Situacao> descoberta = new CompletableFuture<>();
                gerente.ouvir(s -> {
                    if (s.estado != GerenteA3.Estado.DESCOBRINDO) descoberta.complete(s);
                });
                gerente.redescobrir();
                GerenteA3.Situacao s = descoberta.get(120, TimeUnit.SECONDS);
                assertEquals(GerenteA3.Estado.PRONTO_PARA_PIN, s.estado,
                        () -> s.escolhido == null ? "nenhum token" : String.join("\n", s.escolhido.deteccao.evidencias));

                CompletableFuture<Credencial.SessaoToken> aberta = new CompletableFuture<>();
                gerente.autenticar(SoftHsmDeTeste.PIN.toCharArray(), (sessao, erro) -> {
                    if (erro != null) aberta.completeExceptionally(erro);
                    else aberta.complete(sessao);
                });
                Credencial.SessaoToken sessao = aberta.get(60, TimeUnit.SECONDS);
                Credencial cred = sessao.credencial(sessao.aliases().get(0));
                assertEquals("FULANO DE TAL", cred.titular());

                byte[] conteudo = "Contrato de teste\n".getBytes(StandardCharsets.UTF_8);
                File doc = new File(pasta, "contrato.txt");
                Files.write(doc.toPath(), conteudo);
                File p7s = MotorAssinatura.assinar(doc, cred, true);

                CMSSignedData cms = new CMSSignedData(Files.readAllBytes(p7s.toPath()));
                assertArrayEquals(conteudo, (byte[]) cms.getSignedContent().getContent());
                SignerInformation assinante =
                        (SignerInformation) cms.getSignerInfos().getSigners().iterator().next();
                X509Certificate cert = (X509Certificate) cms.getCertificatesAndCRLs("Collection", "BC")
                        .getCertificates(assinante.getSID()).iterator().next();
                assertEquals(cred.getCertificado(), cert);
                assertTrue(assinante.verify(cert, "BC"));
            } finally {
                gerente.encerrar();
            }
        }
    }
}
