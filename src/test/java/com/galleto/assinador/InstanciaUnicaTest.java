/*
 * The single-instance lock and the "Abrir com" channel: a launch waits for an instance that holds
 * the lock in another process and follows it once it exits, a relaunch goes on at once and starts
 * its listener when the lock comes, requests sent the way a later launch sends them reach the
 * window in order on the event thread, and the launcher hears whether this instance took over.
 */
package com.galleto.assinador;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Exercises InstanciaUnica across real processes and loopback sockets. A child JVM (Anterior)
 * stands for the running instance by holding an OS file lock, and the tests ask whether a launch
 * may go on. They also send requests to the listener that iniciar opens and play the launcher's
 * server side for avisarLancador. Requests are newline-separated lines ended by a blank line, and
 * each reply is read as one ASCII line.
 */
class InstanciaUnicaTest {

    /**
     * Each test gets its own folder, which holds either the lock file or the listener's
     * announcement file.
     */
    @TempDir
    File pasta;

    /** The previous instance: holds the lock in its own process until its stdin closes. */
    public static final class Anterior {
        /**
         * The lock is taken in a separate process because Java file locks are held per JVM, so a
         * second lock from the test's own JVM would not show real contention.
         */
        public static void main(String[] args) throws Exception {
            try (FileChannel c = FileChannel.open(Paths.get(args[0]),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                 FileLock l = c.lock()) {
                // "travada" is printed only after lock() returns, so the parent's readLine proves
                // the lock is already held.
                System.out.println("travada");
                System.out.flush();
                // Reading until end of stream blocks until the parent closes stdin;
                // try-with-resources then releases the lock and the process exits.
                while (System.in.read() >= 0) {
                    // waits for the parent to close stdin
                }
            }
        }
    }

    /**
     * Starts Anterior with the running JDK's java and the test classes' code-source location as
     * classpath, then blocks until the child reports the lock. Because stderr is merged into
     * stdout, a startup error would become the first line and fail the assertion.
     */
    private static Process anterior(File trava) throws Exception {
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        String cp = Paths.get(Anterior.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .toString();
        Process p = new ProcessBuilder(java, "-cp", cp, Anterior.class.getName(), trava.getPath())
                .redirectErrorStream(true).start();
        assertEquals("travada", new BufferedReader(new InputStreamReader(p.getInputStream())).readLine());
        return p;
    }

    /**
     * Closing the child's stdin is its exit signal, and the child must be gone within 10 seconds.
     */
    private static void sair(Process p) throws Exception {
        p.getOutputStream().close();
        assertTrue(p.waitFor(10, TimeUnit.SECONDS));
    }

    @Test
    void lancamentoComumRecusaAInstanciaVivaESegueQuandoElaSai() throws Exception {
        File arquivo = new File(pasta, "instancia.lock");
        Process viva = anterior(arquivo);
        // The child holds the lock, so travar returns a handle that has not obtained it.
        InstanciaUnica.Trava t = InstanciaUnica.travar(arquivo);
        assertFalse(t.obtida());
        // On a normal launch (false), podeSeguir waits up to 300 ms and gives up while the lock
        // stays held.
        assertFalse(InstanciaUnica.podeSeguir(t, false, 300, null));

        // Releases the lock after about 300 ms, well inside the 10-second wait that follows, so
        // that wait should see the lock freed and take it.
        Thread saida = new Thread(() -> {
            try {
                Thread.sleep(300);
                sair(viva);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        saida.start();
        assertTrue(InstanciaUnica.podeSeguir(t, false, 10_000, null));
        assertTrue(t.obtida());
        saida.join();
    }

    @Test
    void relancamentoSegueJaEIniciaAEscutaQuandoATravaVem() throws Exception {
        File arquivo = new File(pasta, "instancia.lock");
        Process anterior = anterior(arquivo);
        InstanciaUnica.Trava t = InstanciaUnica.travar(arquivo);
        AtomicInteger vezes = new AtomicInteger();
        CountDownLatch obtida = new CountDownLatch(1);

        // On a relaunch (true), podeSeguir returns true at once without the lock; the callback is
        // kept for when the lock arrives.
        assertTrue(InstanciaUnica.podeSeguir(t, true, 3000, () -> {
            vezes.incrementAndGet();
            obtida.countDown();
        }));
        assertFalse(t.obtida());
        // The callback has not run, since the child still holds the lock.
        assertEquals(0, vezes.get());

        sair(anterior);
        assertTrue(obtida.await(10, TimeUnit.SECONDS));
        assertTrue(t.obtida());
        // The extra pause checks that the callback fires only once after the lock is taken.
        Thread.sleep(300);
        assertEquals(1, vezes.get());
    }

    /** Sends one request the way a later launch does and returns the listener's answer. */
    private static String pedir(int porta, String segredo, String... caminhos) throws IOException {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), porta)) {
            StringBuilder b = new StringBuilder(InstanciaUnica.CABECALHO_PEDIDO).append('\n')
                    .append(segredo).append('\n');
            for (String c : caminhos) {
                b.append(c).append('\n');
            }
            s.getOutputStream().write(b.append('\n').toString().getBytes(StandardCharsets.UTF_8));
            return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII))
                    .readLine();
        }
    }

    @Test
    void pedidosDeOutroLancamentoChegamAJanelaEmOrdem() throws Exception {
        InstanciaUnica.Fila fila = new InstanciaUnica.Fila();
        // iniciar leaves exactly one announcement file in the folder, made of key-value lines with
        // the port and the secret a later launch needs.
        InstanciaUnica.iniciar(pasta, fila);
        File[] anuncios = pasta.listFiles();
        int porta;
        String segredo;
        try {
            assertEquals(1, anuncios.length);
            Map<String, String> campos = new HashMap<>();
            for (String l : Files.readAllLines(anuncios[0].toPath(), StandardCharsets.UTF_8)) {
                // Splits at the first space only, so a value may contain spaces; a key with no
                // value maps to an empty string.
                String[] kv = l.split(" ", 2);
                campos.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            assertTrue(campos.containsKey("LEXSIGNER-INSTANCIA"));
            porta = Integer.parseInt(campos.get("porta"));
            segredo = campos.get("segredo");

            // A well-formed but wrong 32-character secret is refused with the reason "segredo".
            assertEquals("RECUSADO segredo", pedir(porta, "0123456789abcdef0123456789abcdef", "C:\\x.pdf"));
            // Both requests are accepted before any consumer exists, so the queue must hold them
            // until entregarA is called.
            assertEquals("ACEITO", pedir(porta, segredo, "C:\\Contratos\\ação.pdf", "C:\\b.docx"));
            assertEquals("ACEITO", pedir(porta, segredo, "C:\\c.pdf"));

            List<String[]> recebidos = new ArrayList<>();
            List<Boolean> naThreadDeEventos = new ArrayList<>();
            CountDownLatch tres = new CountDownLatch(3);
            fila.entregarA(caminhos -> {
                recebidos.add(caminhos);
                naThreadDeEventos.add(SwingUtilities.isEventDispatchThread());
                tres.countDown();
            });
            // One request sent after the consumer is set; together with the two held earlier,
            // three deliveries are expected, in sending order.
            assertEquals("ACEITO", pedir(porta, segredo, "C:\\d.pdf"));
            assertTrue(tres.await(10, TimeUnit.SECONDS));
            // An empty task on the event thread makes any delivery still queued there finish
            // before the plain ArrayLists are read.
            SwingUtilities.invokeAndWait(() -> {
            });

            assertEquals(3, recebidos.size());
            assertArrayEquals(new String[] {"C:\\Contratos\\ação.pdf", "C:\\b.docx"}, recebidos.get(0));
            assertArrayEquals(new String[] {"C:\\c.pdf"}, recebidos.get(1));
            assertArrayEquals(new String[] {"C:\\d.pdf"}, recebidos.get(2));
            assertFalse(naThreadDeEventos.contains(false));
        } finally {
            // In finally, so the instance is marked as ending even when an assertion above fails.
            InstanciaUnica.marcarEncerrando();
        }
        // An instance that is ending is no longer announced and takes no request.
        assertEquals(0, pasta.listFiles().length);
        String resposta;
        // Either a refused connection or any reply other than ACEITO passes.
        try {
            resposta = pedir(porta, segredo, "C:\\e.pdf");
        } catch (IOException recusada) {
            resposta = null;
        }
        assertNotEquals("ACEITO", resposta);
    }

    @Test
    void lancadorOuveQueEstaInstanciaAssumiuEEntregaOQueGuardou() throws Exception {
        // A loopback server on a free port (port 0) with a backlog of one plays the launcher.
        try (ServerSocket lancador = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty(InstanciaUnica.PROP_PORTA_LANCADOR, String.valueOf(lancador.getLocalPort()));
            System.setProperty(InstanciaUnica.PROP_TOKEN_LANCADOR, "segredo-do-lancador");
            InstanciaUnica.Fila fila = new InstanciaUnica.Fila();
            InstanciaUnica.avisarLancador(fila);
            try (Socket s = lancador.accept()) {
                BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(),
                        StandardCharsets.US_ASCII));
                // The instance first proves itself with the launcher's token, then reports that it
                // took over with "ATIVA".
                assertEquals("segredo-do-lancador", r.readLine());
                assertEquals("ATIVA", r.readLine());
                // The launcher answers with the paths it kept; a blank line ends each batch, so a
                // and b form one delivery and c another.
                s.getOutputStream().write("C:\\a.pdf\nC:\\b.pdf\n\nC:\\c.pdf\n\n"
                        .getBytes(StandardCharsets.UTF_8));
            }
            List<String[]> recebidos = new ArrayList<>();
            CountDownLatch dois = new CountDownLatch(2);
            // The consumer is registered only after the socket has closed, so both batches must
            // have waited in the queue.
            fila.entregarA(caminhos -> {
                recebidos.add(caminhos);
                dois.countDown();
            });
            assertTrue(dois.await(10, TimeUnit.SECONDS));
            assertArrayEquals(new String[] {"C:\\a.pdf", "C:\\b.pdf"}, recebidos.get(0));
            assertArrayEquals(new String[] {"C:\\c.pdf"}, recebidos.get(1));
        }
    }
}
