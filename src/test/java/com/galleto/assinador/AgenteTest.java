/*
 * Runs the signing agent end to end. A test pairs with the six-digit code the main window shows
 * and receives a token. It then sends that token to the agent's HTTP routes, and each step that
 * needs the user is answered by clicking in the window's dialogs. Requests that wait for a dialog
 * are sent on another thread, so that the test thread stays free to find and answer the dialog.
 * One test opens an A3 on SoftHSM by PIN. The other signs a two-file batch with an A1 and checks
 * the credit charge.
 */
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
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JPasswordField;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A page on localhost pairs with the agent the main window starts and signs with its A1. */
class AgenteTest {

    /**
     * Every request carries this Origin header, so the agent sees each call as coming from the
     * same page.
     */
    private static final String ORIGEM = "http://localhost:5173";
    private final HttpClient http = HttpClient.newHttpClient();

    @TempDir
    Path pasta;

    /**
     * Sends to the agent's fixed loopback port. Without a token there is no X-Token header, as
     * pairing requires, and with no body the request is a GET. The reply body is kept as raw
     * bytes, because /assinar returns binary CMS data and the other routes return JSON text.
     */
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
        // Polls 200 times at 50 ms, about ten seconds, for the dialog to appear. Each check runs
        // inside TelasDeTeste.naTela, and a true result ends the wait.
        for (int i = 0; i < 200; i++) {
            Thread.sleep(50);
            boolean feito = TelasDeTeste.naTela(() -> {
                for (Window w : Window.getWindows()) {
                    // Only a showing dialog with exactly this title counts. The button is matched
                    // by its exact text, such as "Assinar" or "Recusar", and the first match is
                    // clicked.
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

    /** Pareia com o código que a janela mostra; devolve o token. */
    private String parear(JanelaPrincipal janela) throws Exception {
        // The code is read from the label at the moment of the call, so a "Novo código" click
        // before this yields the new code.
        String codigo = TelasDeTeste.naTela(() -> janela.rotuloCodigo.getText());
        HttpResponse<byte[]> par = pedir("/parear", null, ("{\"codigo\":\"" + codigo + "\"}").getBytes());
        assertEquals(200, par.statusCode(), texto(par));
        return Json.lerObjeto(texto(par)).get("token");
    }

    /** A página abre o token pelo driver dado e o usuário digita o PIN na janela. */
    private HttpResponse<byte[]> abrirToken(String token, String driverId, String pin) throws Exception {
        // The agent answers /abrirToken only after the PIN dialog is closed. So the request runs
        // on another thread while this one fills in and confirms the dialog. A checked exception
        // is wrapped, because the supplier cannot throw one.
        CompletableFuture<HttpResponse<byte[]>> resposta = CompletableFuture.supplyAsync(() -> {
            try {
                return pedir("/abrirToken", token, ("{\"driverId\":\"" + driverId + "\"}").getBytes());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        Window dialogo = TelasDeTeste.janela("PIN do token");
        TelasDeTeste.naTela(() -> {
            // The first JPasswordField found in the dialog receives the PIN.
            TelasDeTeste.achar(dialogo, JPasswordField.class, c -> true).setText(pin);
            return null;
        });
        TelasDeTeste.clicar(dialogo, "Abrir");
        // Waits at most 120 seconds for the reply. A wrapped failure surfaces from get as an
        // ExecutionException.
        return resposta.get(120, TimeUnit.SECONDS);
    }

    @Test
    void paginaAbreOTokenPeloDriverEscolhidoESoComOPinCerto() throws Exception {
        // Set before any resource opens and cleared in finally, so a failing test does not leave
        // it set for the next test.
        System.setProperty("lexsigner.agente.dev", "true");
        try (ContasDeTeste contas = new ContasDeTeste(pasta.resolve("casa"), "ana@teste.example:senha1234");
             SoftHsmDeTeste hsm = new SoftHsmDeTeste(Files.createDirectories(pasta.resolve("token")).toFile());
             JanelaDeTeste t = new JanelaDeTeste(contas.entrar("ana@teste.example", "senha1234"),
                     new GerenteA3(hsm.fonte(), 0))) {
            // The window probes the driver in a child JVM, which would not get the test's platform:
            // the child's own test mode hands on the probe run here.
            File sonda = pasta.resolve("sonda.json").toFile();
            // The probe runs in this JVM against the SoftHSM module. Its output goes into the file
            // that the "simular:" mode points to.
            Files.writeString(sonda.toPath(), SondaProcesso.sondarAqui(new File(SoftHsmDeTeste.MODULO)));
            System.setProperty("lexsigner.sonda.modo", "simular:" + sonda);
            String token = parear(t.janela);
            // Keeps the id of the listed driver whose label contains "softhsm". If several match,
            // the last one wins, and if none match, null is sent.
            String driver = null;
            for (String d : Json.lerLista(texto(pedir("/drivers", token, null)), "drivers")) {
                if (Json.lerObjeto(d).get("rotulo").contains("softhsm")) driver = Json.lerObjeto(d).get("id");
            }
            HttpResponse<byte[]> aberto = abrirToken(token, driver, SoftHsmDeTeste.PIN);
            assertEquals(200, aberto.statusCode(), texto(aberto));
            // After the PIN is accepted, /certificado reports the opened token as type A3.
            assertEquals("A3", Json.lerObjeto(texto(pedir("/certificado", token, null))).get("tipo"));

            // A new code drops the page's session; a wrong PIN then does not open the token.
            TelasDeTeste.clicar(t.janela, "Novo código");
            // Waits until the agent holds no page credential, so that the pairing below starts a
            // new session rather than reusing the dropped one.
            TelasDeTeste.esperar("o fim da sessão da página", () -> t.janela.agente.getCredencialDaPagina() == null);
            token = parear(t.janela);
            // "9999" is not the SoftHSM PIN, so the agent must answer 500 and name the wrong PIN
            // in the body.
            HttpResponse<byte[]> errado = abrirToken(token, driver, "9999");
            assertEquals(500, errado.statusCode());
            assertTrue(texto(errado).contains("PIN incorreto"), texto(errado));
        } finally {
            System.clearProperty("lexsigner.sonda.modo");
            System.clearProperty("lexsigner.agente.dev");
        }
    }

    @Test
    void paginaPareadaAssinaComOA1DaJanelaSoComOSimDoUsuario() throws Exception {
        System.setProperty("lexsigner.agente.dev", "true");
        try (ContasDeTeste contas = new ContasDeTeste(pasta.resolve("casa"), "ana@teste.example:senha1234");
             JanelaDeTeste t = new JanelaDeTeste(contas.entrar("ana@teste.example", "senha1234"), null)) {
            File p12 = JanelaDeTeste.a1(pasta.toFile(), "FULANO DE TAL");
            String codigo = TelasDeTeste.naTela(() -> {
                // Loads the A1 and reads the pairing code in the same naTela call, so the code
                // read belongs to the window that now holds the A1.
                t.janela.usarA1(p12, "123456".toCharArray());
                return t.janela.rotuloCodigo.getText();
            });
            assertTrue(codigo.matches("\\d{6}"), codigo);

            // Picks a code that surely differs from the real one: if the window shows 000000, the
            // wrong code is 111111.
            String errado = codigo.equals("000000") ? "111111" : "000000";
            // A wrong code must get 403 before the right code is used.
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
            // The batch body lists one header line per file, "arquivo:<length>|<name>", then a
            // blank line, then the file bytes in the same order. Here a has 18 bytes and b has 24,
            // so the header reads arquivo:18|a.txt, arquivo:24|b.txt and the two contents follow.
            corpo.write(("arquivo:" + a.length + "|a.txt\narquivo:" + b.length + "|b.txt\n\n").getBytes(StandardCharsets.UTF_8));
            corpo.write(a);
            corpo.write(b);

            // The agent waits for the user's answer before replying. Clicking "Recusar" must end
            // the request with 403.
            CompletableFuture<HttpResponse<byte[]>> recusada = CompletableFuture.supplyAsync(() -> {
                try { return pedir("/assinar", token, corpo.toByteArray()); } catch (Exception e) { throw new RuntimeException(e); }
            });
            responder("Recusar");
            assertEquals(403, recusada.get().statusCode());

            // toByteArray returns a new copy each time, so the same batch can be sent again
            // unchanged.
            CompletableFuture<HttpResponse<byte[]>> aceita = CompletableFuture.supplyAsync(() -> {
                try { return pedir("/assinar", token, corpo.toByteArray()); } catch (Exception e) { throw new RuntimeException(e); }
            });
            responder("Assinar");
            HttpResponse<byte[]> assinadas = aceita.get();
            assertEquals(200, assinadas.statusCode(), texto(assinadas));
            // X-Tamanhos gives the length of each CMS object, comma separated, in file order. The
            // body is those objects laid end to end.
            String[] tamanhos = assinadas.headers().firstValue("X-Tamanhos").orElseThrow().split(",");
            assertEquals(2, tamanhos.length);
            int inicio = 0;
            byte[][] originais = { a, b };
            for (int i = 0; i < 2; i++) {
                int n = Integer.parseInt(tamanhos[i].trim());
                // Slices out the i-th signature: with lengths n0 and n1, the first spans [0, n0)
                // and the second spans [n0, n0+n1).
                CMSSignedData cms = new CMSSignedData(Arrays.copyOfRange(assinadas.body(), inicio, inicio + n));
                inicio += n;
                // A signature without embedded content skips the content check. Otherwise the
                // content must equal the original file.
                Object conteudo = cms.getSignedContent() == null ? null : cms.getSignedContent().getContent();
                if (conteudo != null) assertTrue(Arrays.equals(originais[i], (byte[]) conteudo));
                // Takes the first signer, finds its certificate among those embedded in the CMS by
                // signer id, and verifies with the BC provider.
                SignerInformation s = (SignerInformation) cms.getSignerInfos().getSigners().iterator().next();
                X509Certificate c = (X509Certificate) cms.getCertificatesAndCRLs("Collection", "BC")
                        .getCertificates(s.getSID()).iterator().next();
                assertTrue(s.verify(c, "BC"));
            }
            // The refused request signed nothing, so only the two files of the accepted batch are
            // counted.
            assertEquals(2, t.janela.agente.getAssinaturasFeitas());
            // The page's batch is charged as the window's: one credit, and none left refuses it.
            Licenca licenca = (Licenca) TelasDeTeste.campo(t.janela, "licenca");
            assertEquals(9, licenca.getConta().creditos);
            // Spends the nine remaining credits one at a time, so the next batch finds none.
            for (int i = 0; i < 9; i++) licenca.autorizarRemessa(1);
            CompletableFuture<HttpResponse<byte[]>> semCreditos = CompletableFuture.supplyAsync(() -> {
                try { return pedir("/assinar", token, corpo.toByteArray()); } catch (Exception e) { throw new RuntimeException(e); }
            });
            responder("Assinar");
            // Even with the user clicking "Assinar", the batch is refused with 403. The count
            // stays at 2, and the window shows "Remessa não autorizada".
            assertEquals(403, semCreditos.get().statusCode());
            assertEquals(2, t.janela.agente.getAssinaturasFeitas());
            TelasDeTeste.janela("Remessa não autorizada");
        } finally {
            System.clearProperty("lexsigner.agente.dev");
        }
    }
}
