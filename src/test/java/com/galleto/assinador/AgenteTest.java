package com.galleto.assinador;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import javax.swing.AbstractButton;
import javax.swing.JDialog;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A page on localhost pairs with the agent the main window starts and signs with its A1. */
class AgenteTest {

    private static final String ORIGEM = "http://localhost:5173";
    private final HttpClient http = HttpClient.newHttpClient();

    @TempDir
    Path pasta;

    private HttpResponse<byte[]> pedir(String rota, String token, byte[] corpo) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:41750" + rota))
                .header("Origin", ORIGEM);
        if (token != null) b.header("X-Token", token);
        b = corpo == null ? b.GET() : b.POST(HttpRequest.BodyPublishers.ofByteArray(corpo));
        return http.send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    private static String texto(HttpResponse<byte[]> r) {
        return new String(r.body(), StandardCharsets.UTF_8);
    }

    /** Responde na janela à pergunta da página, quando ela aparecer. */
    private static void responder(String botao) throws Exception {
        for (int i = 0; i < 200; i++) {
            Thread.sleep(50);
            boolean feito = TelasDeTeste.naTela(() -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog d && d.isShowing() && "Assinar pela página?".equals(d.getTitle())) {
                        for (AbstractButton b : TelasDeTeste.todos(d, AbstractButton.class)) {
                            if (botao.equals(b.getText())) {
                                b.doClick();
                                return true;
                            }
                        }
                    }
                }
                return false;
            });
            if (feito) return;
        }
        throw new AssertionError("a janela não perguntou");
    }

    @Test
    void paginaPareadaAssinaComOA1DaJanelaSoComOSimDoUsuario() throws Exception {
        System.setProperty("lexsigner.agente.dev", "true");
        try (ContasDeTeste contas = new ContasDeTeste(pasta.resolve("casa"), "ana@teste.example:senha1234");
             JanelaDeTeste t = new JanelaDeTeste(contas.entrar("ana@teste.example", "senha1234"), null)) {
            File p12 = JanelaDeTeste.a1(pasta.toFile(), "FULANO DE TAL");
            String codigo = TelasDeTeste.naTela(() -> {
                t.janela.usarA1(p12, "123456".toCharArray());
                return t.janela.rotuloCodigo.getText();
            });
            assertTrue(codigo.matches("\\d{6}"), codigo);

            String errado = codigo.equals("000000") ? "111111" : "000000";
            assertEquals(403, pedir("/parear", null, ("{\"codigo\":\"" + errado + "\"}").getBytes()).statusCode());
            HttpResponse<byte[]> par = pedir("/parear", null, ("{\"codigo\":\"" + codigo + "\"}").getBytes());
            assertEquals(200, par.statusCode(), texto(par));
            String token = Json.lerObjeto(texto(par)).get("token");

            HttpResponse<byte[]> cert = pedir("/certificado", token, null);
            assertEquals("FULANO DE TAL", Json.lerObjeto(texto(cert)).get("titular"));
            assertEquals("A1", Json.lerObjeto(texto(cert)).get("tipo"));

            byte[] a = "primeiro documento".getBytes(StandardCharsets.UTF_8);
            byte[] b = "segundo documento, maior".getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream corpo = new ByteArrayOutputStream();
            corpo.write(("arquivo:" + a.length + "|a.txt\narquivo:" + b.length + "|b.txt\n\n").getBytes(StandardCharsets.UTF_8));
            corpo.write(a);
            corpo.write(b);

            CompletableFuture<HttpResponse<byte[]>> recusada = CompletableFuture.supplyAsync(() -> {
                try { return pedir("/assinar", token, corpo.toByteArray()); } catch (Exception e) { throw new RuntimeException(e); }
            });
            responder("Recusar");
            assertEquals(403, recusada.get().statusCode());

            CompletableFuture<HttpResponse<byte[]>> aceita = CompletableFuture.supplyAsync(() -> {
                try { return pedir("/assinar", token, corpo.toByteArray()); } catch (Exception e) { throw new RuntimeException(e); }
            });
            responder("Assinar");
            HttpResponse<byte[]> assinadas = aceita.get();
            assertEquals(200, assinadas.statusCode(), texto(assinadas));
            String[] tamanhos = assinadas.headers().firstValue("X-Tamanhos").orElseThrow().split(",");
            assertEquals(2, tamanhos.length);
            int inicio = 0;
            byte[][] originais = { a, b };
            for (int i = 0; i < 2; i++) {
                int n = Integer.parseInt(tamanhos[i].trim());
                CMSSignedData cms = new CMSSignedData(Arrays.copyOfRange(assinadas.body(), inicio, inicio + n));
                inicio += n;
                Object conteudo = cms.getSignedContent() == null ? null : cms.getSignedContent().getContent();
                if (conteudo != null) assertTrue(Arrays.equals(originais[i], (byte[]) conteudo));
                SignerInformation s = (SignerInformation) cms.getSignerInfos().getSigners().iterator().next();
                X509Certificate c = (X509Certificate) cms.getCertificatesAndCRLs("Collection", "BC")
                        .getCertificates(s.getSID()).iterator().next();
                assertTrue(s.verify(c, "BC"));
            }
            assertEquals(2, t.janela.agente.getAssinaturasFeitas());
        } finally {
            System.clearProperty("lexsigner.agente.dev");
        }
    }
}
