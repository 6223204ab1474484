/*
 * Drives the main window's signing run end to end against a test account service, and checks the
 * CMS files it writes with Bouncy Castle. Each test signs in through ContasDeTeste and builds a
 * JanelaDeTeste around the resulting Licenca. It then sets the window's queue, credential and
 * options inside TelasDeTeste.naTela. Most tests then call t.assinar() and check row statuses, the
 * files in the destination folder and the account's credit count. arquivo makes small input files
 * in the temporary folder, and verificar checks every signer of a produced package. The A3 case
 * waits for the token manager to be ready for a PIN before it authenticates.
 */
package com.galleto.assinador;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;

import org.bouncycastle.cms.CMSProcessableFile;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Signing batches through the main window's own "Assinar", against the account stand-in. */
class RemessaTest {

    /**
     * JUnit gives each test a fresh temporary folder. Every input, destination folder and account
     * home lives under it, so tests never see each other's files.
     */
    @TempDir
    Path pasta;

    /**
     * The content embeds the name, so files with different names never share bytes, and checking a
     * signature against the wrong file fails. An existing file of that name is overwritten.
     */
    private File arquivo(String nome) throws Exception {
        File f = pasta.resolve(nome).toFile();
        Files.write(f.toPath(), ("conteúdo de " + nome).getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** Confere cada signatário do pacote contra o certificado que ele traz; devolve quantos são. */
    private static int verificar(File p7s, File original) throws Exception {
        byte[] der = Files.readAllBytes(p7s.toPath());
        // With original null the package must carry its own content, which is the attached form.
        // Otherwise the external file is supplied as the signed content, which is how a detached
        // .p7s is checked. A wrong original makes verify fail, because the digest no longer
        // matches.
        CMSSignedData cms = original == null ? new CMSSignedData(der)
                : new CMSSignedData(new CMSProcessableFile(original), der);
        Collection<?> assinantes = cms.getSignerInfos().getSigners();
        for (Object o : assinantes) {
            SignerInformation s = (SignerInformation) o;
            // Finds the signer's own certificate inside the package by its signer identifier and
            // takes the first match. The BC provider must already be registered for this lookup.
            X509Certificate cert = (X509Certificate) cms.getCertificatesAndCRLs("Collection", "BC")
                    .getCertificates(s.getSID()).iterator().next();
            assertTrue(s.verify(cert, "BC"));
            assertEquals("2.16.840.1.101.3.4.2.1", s.getDigestAlgOID()); // SHA-256
        }
        // The count tells a single signature from a co-signature: 2 means a second signer was
        // added to the same package.
        return assinantes.size();
    }

    /**
     * Two files signed with an A1 certificate, first attached and then detached. The credit count
     * drops by one per run, not per file: two files leave 9, two more leave 8.
     */
    @Test
    void loteComA1AnexadaEDestacadaGastaUmCreditoPorLote() throws Exception {
        try (ContasDeTeste contas = new ContasDeTeste(pasta.resolve("casa"), "ana@teste.example:senha1234")) {
            Licenca licenca = contas.entrar("ana@teste.example", "senha1234");
            // The null second argument passes no A3 token manager, unlike the last test, which
            // passes one.
            JanelaDeTeste t = new JanelaDeTeste(licenca, null);
            File destino = pasta.resolve("destino").toFile();
            File a = arquivo("a.pdf"), b = arquivo("b.pdf");
            TelasDeTeste.naTela(() -> {
                // The A1 certificate must load with nothing returned; usarA1 gives back null when
                // it loads.
                assertNull(t.janela.usarA1(JanelaDeTeste.a1(pasta.toFile(), "FULANO DE TAL"), "123456".toCharArray()));
                t.janela.abrirArquivos(new String[] { a.getPath(), b.getPath() });
                // The outputs go to a separate folder here. Tests that leave pastaDestino unset
                // find the .p7s beside the source file.
                t.janela.pastaDestino = destino;
                return null;
            });
            // The statuses and files are checked right after this call, so assinar must have
            // finished the whole batch when it returns.
            t.assinar();
            assertEquals(LinhaArquivo.Status.ASSINADO, t.janela.fila.get(0).getStatus());
            assertEquals(LinhaArquivo.Status.ASSINADO, t.janela.fila.get(1).getStatus());
            // a.pdf is checked with no external content, so this only passes if the package embeds
            // the document, which is the default attached mode.
            assertEquals(1, verificar(new File(destino, "a.pdf.p7s"), null));
            CMSSignedData anexada = new CMSSignedData(Files.readAllBytes(new File(destino, "b.pdf.p7s").toPath()));
            // The embedded content must match the source file byte for byte.
            assertArrayEquals(Files.readAllBytes(b.toPath()), (byte[]) anexada.getSignedContent().getContent());
            assertEquals(9, licenca.getConta().creditos);

            // Destacada: o .p7s vai sem o conteúdo, com o original junto no destino.
            File c = arquivo("c.pdf"), d = arquivo("d.pdf");
            File destino2 = pasta.resolve("destino2").toFile();
            TelasDeTeste.naTela(() -> {
                t.janela.abrirArquivos(new String[] { c.getPath(), d.getPath() });
                // abrirArquivos appends to the queue, so rows 0 and 1 are the already signed a.pdf
                // and b.pdf. Unmarking them leaves only c.pdf and d.pdf for this run.
                t.janela.fila.get(0).setMarcada(false);
                t.janela.fila.get(1).setMarcada(false);
                // anexada false switches this window to detached packages for the runs that
                // follow.
                t.janela.anexada = false;
                t.janela.pastaDestino = destino2;
                return null;
            });
            t.assinar();
            // The detached run also puts the original in the destination folder, so c.pdf is read
            // from there and must be the signed bytes.
            assertEquals(1, verificar(new File(destino2, "c.pdf.p7s"), new File(destino2, "c.pdf")));
            assertEquals(1, verificar(new File(destino2, "d.pdf.p7s"), d));
            // A detached package carries no content at all.
            assertNull(new CMSSignedData(Files.readAllBytes(new File(destino2, "d.pdf.p7s").toPath()))
                    .getSignedContent());
            assertEquals(8, licenca.getConta().creditos);
            // The server's record of the account must agree with the local counter; its creditos
            // field comes back as the text 8.
            assertEquals("8", Json.lerObjeto(Json.lerObjeto(
                    licenca.chamarApi("GET", "/api/conta", null)).get("conta")).get("creditos"));
            // This window is not a try-with-resources resource here, so it is closed by hand while
            // the account service is still open.
            t.close();
        }
    }

    /**
     * Co-signing: a second certificate adds its signature to the existing package instead of
     * writing a new file. The first certificate signing again is then refused.
     */
    @Test
    void segundaAssinaturaEntraNoMesmoPacote() throws Exception {
        try (ContasDeTeste contas = new ContasDeTeste(pasta.resolve("casa"), "ana@teste.example:senha1234");
             JanelaDeTeste t = new JanelaDeTeste(contas.entrar("ana@teste.example", "senha1234"), null)) {
            File doc = arquivo("contrato.pdf");
            TelasDeTeste.naTela(() -> {
                t.janela.usarA1(JanelaDeTeste.a1(pasta.toFile(), "FULANO DE TAL"), "123456".toCharArray());
                t.janela.abrirArquivos(new String[] { doc.getPath() });
                return null;
            });
            t.assinar();
            TelasDeTeste.naTela(() -> {
                t.janela.usarA1(JanelaDeTeste.a1(pasta.toFile(), "BELTRANA"), "123456".toCharArray());
                // redefinir puts the signed row back so the next assinar processes it again.
                t.janela.fila.get(0).redefinir();
                return null;
            });
            t.assinar();
            assertEquals(LinhaArquivo.Status.ASSINADO, t.janela.fila.get(0).getStatus());
            // No destination folder was set, so the package sits beside contrato.pdf. Two signers
            // show that the second run added to it.
            assertEquals(2, verificar(new File(pasta.toFile(), "contrato.pdf.p7s"), null));

            // O mesmo certificado de novo: o arquivo já está assinado por ele.
            TelasDeTeste.naTela(() -> { t.janela.fila.get(0).redefinir(); return null; });
            t.assinar();
            assertEquals(LinhaArquivo.Status.JA_ASSINADO, t.janela.fila.get(0).getStatus());
        }
    }

    /**
     * A detached run when the destination already holds a different file with the same name. Then
     * a detached co-signature is started from the .p7s itself.
     */
    @Test
    void destacadaLevaODocumentoQueOPacoteAssina() throws Exception {
        try (ContasDeTeste contas = new ContasDeTeste(pasta.resolve("casa"), "ana@teste.example:senha1234");
             JanelaDeTeste t = new JanelaDeTeste(contas.entrar("ana@teste.example", "senha1234"), null)) {
            File destino = pasta.resolve("destino").toFile(), destino2 = pasta.resolve("destino2").toFile();
            destino.mkdirs();
            // Sets up the clash: destino already has a peticao.pdf whose bytes differ from the one
            // being signed.
            Files.writeString(destino.toPath().resolve("peticao.pdf"), "outra petição");
            File peticao = arquivo("peticao.pdf"), contrato = arquivo("contrato.pdf");
            TelasDeTeste.naTela(() -> {
                t.janela.usarA1(JanelaDeTeste.a1(pasta.toFile(), "FULANO DE TAL"), "123456".toCharArray());
                t.janela.abrirArquivos(new String[] { peticao.getPath(), contrato.getPath() });
                t.janela.anexada = false;
                t.janela.pastaDestino = destino;
                return null;
            });
            t.assinar();
            // Another file is named peticao.pdf there: the .p7s stays beside its own document.
            LinhaArquivo linha = t.janela.fila.get(0);
            assertEquals(LinhaArquivo.Status.ASSINADO, linha.getStatus());
            // Verified against the source file, which shows the package signs the queued document
            // and not the one already in destino.
            assertEquals(1, verificar(new File(pasta.toFile(), "peticao.pdf.p7s"), peticao));
            assertTrue(!new File(destino, "peticao.pdf.p7s").exists());
            // The clashing file is left untouched, and the row's text explains this with "com
            // outro conteúdo".
            assertEquals("outra petição", Files.readString(destino.toPath().resolve("peticao.pdf")));
            assertTrue(TelasDeTeste.texto(linha).contains("com outro conteúdo"), TelasDeTeste.texto(linha));

            // A detached co-signature delivers one package and the document it signs.
            File pacote = new File(destino, "contrato.pdf.p7s");
            TelasDeTeste.naTela(() -> {
                t.janela.usarA1(JanelaDeTeste.a1(pasta.toFile(), "BELTRANA"), "123456".toCharArray());
                // Opening the package adds a third row. Rows 0 and 1 are the first run's files and
                // are unmarked, so only the package is signed.
                t.janela.abrirArquivos(new String[] { pacote.getPath() });
                t.janela.fila.get(0).setMarcada(false);
                t.janela.fila.get(1).setMarcada(false);
                t.janela.pastaDestino = destino2;
                return null;
            });
            t.assinar();
            // Two signers, verified against the contrato.pdf delivered next to the package in
            // destino2.
            assertEquals(2, verificar(new File(destino2, "contrato.pdf.p7s"), new File(destino2, "contrato.pdf")));
            // Exactly two files: the package and its document.
            assertEquals(2, destino2.list().length);
            // The row now points to the delivered package, not to the one it was opened from.
            assertEquals(new File(destino2, "contrato.pdf.p7s"), t.janela.fila.get(2).getArquivo());
        }
    }

    /**
     * A .p7s that does not hold a readable CMS package. As an input it is signed like any
     * document; as a file already beside a document, it blocks the write.
     */
    @Test
    void p7sQueNaoSeLeNaoESobrescrito() throws Exception {
        try (ContasDeTeste contas = new ContasDeTeste(pasta.resolve("casa"), "ana@teste.example:senha1234");
             JanelaDeTeste t = new JanelaDeTeste(contas.entrar("ana@teste.example", "senha1234"), null)) {
            // A .p7s that holds no CMS package is signed as a document, beside itself.
            File nota = arquivo("nota.p7s"), laudo = arquivo("laudo.pdf"), vizinho = arquivo("laudo.pdf.p7s");
            File destino = pasta.resolve("destino").toFile();
            TelasDeTeste.naTela(() -> {
                t.janela.usarA1(JanelaDeTeste.a1(pasta.toFile(), "FULANO DE TAL"), "123456".toCharArray());
                t.janela.abrirArquivos(new String[] { nota.getPath(), laudo.getPath() });
                t.janela.anexada = false;
                t.janela.pastaDestino = destino;
                return null;
            });
            t.assinar();
            assertEquals(LinhaArquivo.Status.ASSINADO, t.janela.fila.get(0).getStatus());
            // The source nota.p7s keeps its text, and its signature goes to nota.p7s.p7s in
            // destino.
            assertEquals("conteúdo de nota.p7s", Files.readString(nota.toPath()));
            // Checked with nota as external content, so the package is detached and signs the
            // file's raw bytes.
            assertEquals(1, verificar(new File(destino, "nota.p7s.p7s"), nota));
            // An unreadable .p7s already beside the document is kept, and the row says why.
            LinhaArquivo linha = t.janela.fila.get(1);
            // The existing laudo.pdf.p7s cannot be read as a package, so the row ends in ERRO
            // instead of co-signing it.
            assertEquals(LinhaArquivo.Status.ERRO, linha.getStatus());
            assertTrue(TelasDeTeste.texto(linha).contains("Já existe laudo.pdf.p7s"), TelasDeTeste.texto(linha));
            assertEquals("conteúdo de laudo.pdf.p7s", Files.readString(vizinho.toPath()));
        }
    }

    /** O lápis da linha: o nome novo no diálogo e o botão Renomear; devolve o aviso, se houver. */
    private static String renomear(LinhaArquivo linha, String nome) throws Exception {
        // The rename button is looked up by its tooltip inside naTela and clicked outside it. The
        // dialog titled Renomear is then fetched.
        TelasDeTeste.clicar(TelasDeTeste.naTela(() -> TelasDeTeste.achar(linha, AbstractButton.class,
                b -> "Renomear o arquivo".equals(b.getToolTipText()))));
        Window dialogo = TelasDeTeste.janela("Renomear");
        TelasDeTeste.naTela(() -> {
            // The first text field in the dialog takes the new name. The name is typed without its
            // extension: contrato becomes contrato.pdf.
            TelasDeTeste.achar(dialogo, JTextField.class, c -> true).setText(nome);
            return null;
        });
        TelasDeTeste.clicar(dialogo, "Renomear");
        // The pause lets a refusal dialog appear before the open windows are scanned.
        Thread.sleep(300);
        return TelasDeTeste.naTela(() -> {
            // A refusal is another showing dialog with the same Renomear title. Its text is
            // returned and the dialog is disposed so no stray window is left. Null, with no such
            // dialog, is what callers read as a successful rename.
            for (Window w : Window.getWindows()) {
                if (w != dialogo && w.isShowing() && w instanceof JDialog d && "Renomear".equals(d.getTitle())) {
                    String aviso = TelasDeTeste.texto(d);
                    d.dispose();
                    return aviso;
                }
            }
            return null;
        });
    }

    /**
     * Moves the second row to the top with its up button, then renames its file. A name already in
     * the folder is refused and the file stays; a free name renames the file on disk and the row
     * follows it.
     */
    @Test
    void filaSobeALinhaERenomeiaOArquivoNaPasta() throws Exception {
        try (ContasDeTeste contas = new ContasDeTeste(pasta.resolve("casa"), "ana@teste.example:senha1234");
             JanelaDeTeste t = new JanelaDeTeste(contas.entrar("ana@teste.example", "senha1234"), null)) {
            File a = arquivo("a.pdf"), b = arquivo("b.pdf");
            TelasDeTeste.naTela(() -> {
                t.janela.abrirArquivos(new String[] { a.getPath(), b.getPath() });
                return null;
            });
            LinhaArquivo linha = t.janela.fila.get(1);
            TelasDeTeste.clicar(TelasDeTeste.naTela(() -> TelasDeTeste.achar(linha, AbstractButton.class,
                    x -> "Subir na ordem".equals(x.getToolTipText()))));
            // Polls until the very same row object is at index 0.
            TelasDeTeste.esperar("b.pdf no topo da fila", () -> t.janela.fila.get(0) == linha);

            // A name the folder already has is refused; another one renames the file in its folder.
            String aviso = renomear(linha, "a");
            assertTrue(aviso != null && aviso.contains("Já existe um arquivo com esse nome na pasta."), aviso);
            assertEquals(b, linha.getArquivo());
            assertNull(renomear(linha, "contrato"));
            File contrato = new File(pasta.toFile(), "contrato.pdf");
            assertEquals(contrato, linha.getArquivo());
            assertTrue(contrato.isFile() && !b.exists());
        }
    }

    /**
     * A file name template that would name both files 0001234.pdf is rejected before anything is
     * signed or charged. Adding the sequence piece prefixes 01 - and 02 - and the run goes
     * through.
     */
    @Test
    void modeloDeNomeBarraColisaoERenomeiaPelaSequencia() throws Exception {
        try (ContasDeTeste contas = new ContasDeTeste(pasta.resolve("casa"), "ana@teste.example:senha1234")) {
            Licenca licenca = contas.entrar("ana@teste.example", "senha1234");
            try (JanelaDeTeste t = new JanelaDeTeste(licenca, null)) {
                File a = arquivo("a.pdf"), b = arquivo("b.pdf");
                TelasDeTeste.naTela(() -> {
                    t.janela.usarA1(JanelaDeTeste.a1(pasta.toFile(), "FULANO DE TAL"), "123456".toCharArray());
                    t.janela.abrirArquivos(new String[] { a.getPath(), b.getPath() });
                    t.janela.pastaDestino = pasta.resolve("destino").toFile();
                    t.janela.modelo.setAtivo(true);
                    t.janela.modelo.ligar(ModeloNome.Peca.PROCESSO, true);
                    t.janela.modelo.setTexto(ModeloNome.Peca.PROCESSO, "0001234");
                    return null;
                });
                // Both files would be named "0001234.pdf": the batch stops before asking the server.
                assertTrue(t.assinar().contains("Modelo de nome"));
                assertEquals(LinhaArquivo.Status.PENDENTE, t.janela.fila.get(0).getStatus());
                // Credits are untouched: the name check happens before the server is asked to
                // authorize the batch.
                assertEquals(Licenca.CREDITOS_DE_TESTE, licenca.getConta().creditos);

                TelasDeTeste.naTela(() -> { t.janela.modelo.ligar(ModeloNome.Peca.SEQUENCIA, true); return null; });
                t.assinar();
                // With the sequence on, the numbers follow queue order with two digits: 01 -
                // 0001234.pdf for a.pdf and 02 - 0001234.pdf for b.pdf.
                assertTrue(new File(pasta.toFile(), "destino/01 - 0001234.pdf.p7s").isFile());
                assertTrue(new File(pasta.toFile(), "destino/02 - 0001234.pdf.p7s").isFile());
                // The row's file takes the template name too, not only the package.
                assertEquals("01 - 0001234.pdf", t.janela.fila.get(0).getArquivo().getName());
            }
        }
    }

    /**
     * An account with no credits left: the batch is refused as a whole, the row stays pending and
     * nothing is written.
     */
    @Test
    void semCreditosALoteERecusadoSemGravarNada() throws Exception {
        try (ContasDeTeste contas = new ContasDeTeste(pasta.resolve("casa"), "ana@teste.example:senha1234")) {
            Licenca licenca = contas.entrar("ana@teste.example", "senha1234");
            // Each autorizarRemessa(1) spends one credit, so CREDITOS_DE_TESTE calls empty the
            // account before the window opens.
            for (int i = 0; i < Licenca.CREDITOS_DE_TESTE; i++) licenca.autorizarRemessa(1);
            try (JanelaDeTeste t = new JanelaDeTeste(licenca, null)) {
                File doc = arquivo("peticao.pdf");
                TelasDeTeste.naTela(() -> {
                    t.janela.usarA1(JanelaDeTeste.a1(pasta.toFile(), "FULANO DE TAL"), "123456".toCharArray());
                    t.janela.abrirArquivos(new String[] { doc.getPath() });
                    return null;
                });
                List<String> avisos = t.assinar();
                // The refusal is shown; buying stays in the pill's menu.
                assertEquals(List.of("Remessa não autorizada"), avisos);
                assertEquals(LinhaArquivo.Status.PENDENTE, t.janela.fila.get(0).getStatus());
                assertTrue(!new File(pasta.toFile(), "peticao.pdf.p7s").exists());
                assertEquals(0, licenca.getConta().creditos);
            }
        }
    }

    /**
     * Signs with an A3 token through the token manager. The test waits for the manager to find the
     * token, authenticates with the PIN, then signs one file.
     */
    @Test
    void loteComA3PeloGerenteNoSoftHsm() throws Exception {
        try (ContasDeTeste contas = new ContasDeTeste(pasta.resolve("casa"), "ana@teste.example:senha1234");
             SoftHsmDeTeste token = new SoftHsmDeTeste(Files.createDirectories(pasta.resolve("token")).toFile())) {
            GerenteA3 gerente = new GerenteA3(token.fonte(), 0);
            CompletableFuture<GerenteA3.Situacao> pronto = new CompletableFuture<>();
            // Completes the future the first time the manager reports it is ready for a PIN. Later
            // events change nothing, because complete on a finished future is ignored.
            gerente.ouvir(s -> {
                if (s.estado == GerenteA3.Estado.PRONTO_PARA_PIN) pronto.complete(s);
            });
            try (JanelaDeTeste t = new JanelaDeTeste(contas.entrar("ana@teste.example", "senha1234"), gerente)) {
                // The listener is registered and the window built before redescobrir, so the ready
                // event has a listener when it comes.
                gerente.redescobrir();
                // Detection gets up to two minutes; past that, get throws TimeoutException and the
                // test fails.
                pronto.get(120, TimeUnit.SECONDS);
                File doc = arquivo("contrato.pdf");
                TelasDeTeste.naTela(() -> {
                    t.janela.autenticarA3(SoftHsmDeTeste.PIN.toCharArray());
                    t.janela.abrirArquivos(new String[] { doc.getPath() });
                    return null;
                });
                // The credential arrives after autenticarA3 returns, so the test waits up to 600 ×
                // 100 ms, one minute, for it.
                for (int i = 0; i < 600 && t.janela.credencial == null; i++) Thread.sleep(100);
                assertEquals(Credencial.Tipo.A3, t.janela.credencial.getTipo());
                t.assinar();
                assertEquals(LinhaArquivo.Status.ASSINADO, t.janela.fila.get(0).getStatus());
                assertEquals(1, verificar(new File(pasta.toFile(), "contrato.pdf.p7s"), null));
            } finally {
                // Shuts the manager down even when the window or an assertion fails, before the
                // token helper's close undoes its setup.
                gerente.encerrar();
            }
        }
    }
}
