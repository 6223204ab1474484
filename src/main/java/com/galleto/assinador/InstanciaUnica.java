/*
 * Keeps one LexSigner per user on Windows and carries "Abrir com" requests to it. travar takes an
 * OS lock on a file in the local data folder; a Trava that could not get it keeps trying, and
 * podeSeguir decides whether startup goes on: an ordinary launch waits a little for an instance
 * that is closing, while a relaunch goes on at once and leaves the wait to a daemon thread that
 * runs a callback when the lock comes. iniciar opens a loopback listener guarded by a random secret
 * and publishes its port and secret in a file of the "instancias" folder; a later launch reads that
 * file, connects and sends the header, the secret and one path per line. Each accepted request
 * enters a Fila, which buffers until the window asks for them and then hands them over on the Swing
 * event thread, in arrival order. avisarLancador and recusarLancador answer the launcher that
 * started this process, over the loopback port and token it passed as system properties, in the
 * same way Relancamento signals readiness. marcarEncerrando closes the listener and removes its
 * file, so no request goes to an instance that is about to exit.
 */
package com.galleto.assinador;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

/**
 * Instância única por usuário (Windows) e o canal do "Abrir com".
 *
 * <p>Um lançamento posterior entrega caminhos à instância viva assim: lê um arquivo
 * {@code instancia-<pid>.txt} da pasta de escuta ({@code LEXSIGNER-INSTANCIA 1}, {@code pid},
 * {@code porta}, {@code segredo}), conecta-se a {@code 127.0.0.1:<porta>} e envia, em UTF-8,
 * {@code LEXSIGNER-ABRIR 1}, o segredo, um caminho por linha e uma linha vazia. A resposta é
 * {@code ACEITO} ou {@code RECUSADO segredo}. Sem arquivo, ou sem conexão, não há instância viva.
 *
 * <p>O lançador que inicia o processo passa {@code -Dlexsigner.abertura.porta} e
 * {@code -Dlexsigner.abertura.token}; a instância conecta-se a essa porta e envia o token e
 * {@code ATIVA} ou {@code RECUSADA <motivo>}. Depois de {@code ATIVA}, o lançador pode mandar os
 * caminhos que guardou, em grupos terminados por uma linha vazia, e fecha a conexão.
 */
final class InstanciaUnica {

    /** Propriedade com a porta em que o lançador espera a resposta desta instância. */
    static final String PROP_PORTA_LANCADOR = "lexsigner.abertura.porta";
    /** Propriedade com o token da resposta ao lançador. */
    static final String PROP_TOKEN_LANCADOR = "lexsigner.abertura.token";

    /** Primeira linha de um pedido do "Abrir com". */
    static final String CABECALHO_PEDIDO = "LEXSIGNER-ABRIR 1";
    /** Primeira linha do arquivo que anuncia a escuta. */
    static final String CABECALHO_INSTANCIA = "LEXSIGNER-INSTANCIA 1";

    /** Intervalo entre as tentativas de pegar a trava. */
    private static final long INTERVALO_MS = 100;
    /** Teto de uma linha do pedido (um caminho longo do Windows em UTF-8 cabe com folga). */
    private static final int TETO_LINHA = 128 * 1024;
    /** Teto de caminhos num pedido. */
    private static final int TETO_CAMINHOS = 4096;

    /** A escuta desta execução e o arquivo que a anuncia; null quando não há. */
    private static ServerSocket escuta;
    private static File anuncio;

    private InstanciaUnica() {
    }

    /** A trava por usuário: obtida, ou ainda à espera da instância anterior. */
    static final class Trava {
        // The channel stays open for the whole run; the OS releases the lock when the process
        // ends, which is how a waiting instance learns that the previous one is gone.
        private final FileChannel canal;
        private volatile FileLock trava;

        private Trava(FileChannel canal) {
            this.canal = canal;
        }

        /** Se esta execução detém a trava. */
        boolean obtida() {
            return trava != null;
        }

        /** Tenta pegar a trava mais uma vez; devolve se ela está obtida. */
        synchronized boolean tentar() throws IOException {
            if (trava == null) {
                // null means another process holds it.
                trava = canal.tryLock();
            }
            return trava != null;
        }
    }

    /** Fila segura entre fios dos pedidos do "Abrir com", entregues em ordem de chegada. */
    static final class Fila {
        private final ArrayDeque<String[]> pendentes = new ArrayDeque<>();
        private Consumer<String[]> receptor;

        public Fila() {
        }

        /** Acrescenta um pedido; com receptor já definido, ele o recebe logo. */
        synchronized void acrescentar(String[] caminhos) {
            if (receptor == null) {
                pendentes.add(caminhos);
            } else {
                entregar(receptor, caminhos);
            }
        }

        /**
         * Entrega os pedidos guardados, em ordem, e passa a entregar os próximos assim que chegarem,
         * sempre na thread de eventos do Swing.
         */
        synchronized void entregarA(Consumer<String[]> receptor) {
            this.receptor = receptor;
            // Posting under the monitor keeps the event-thread order equal to the arrival order,
            // even for a request that arrives while the buffer is being drained.
            while (!pendentes.isEmpty()) {
                entregar(receptor, pendentes.poll());
            }
        }

        private static void entregar(Consumer<String[]> r, String[] caminhos) {
            SwingUtilities.invokeLater(() -> r.accept(caminhos));
        }
    }

    /**
     * Se este processo foi relançado por uma instância anterior, que espera o aviso de pronto. Só
     * lê as propriedades, antes de {@link Relancamento#avisarPronto()} apagá-las.
     */
    static boolean relancada() {
        return System.getProperty(Relancamento.PROP_PORTA) != null
                && System.getProperty(Relancamento.PROP_TOKEN) != null;
    }

    /**
     * Abre (ou cria) o arquivo da trava e tenta travá-lo. Devolve a trava mesmo quando outra
     * instância a detém; nesse caso ela fica à espera.
     *
     * @throws IOException quando o arquivo não pode ser aberto nem travado
     */
    static Trava travar(File arquivoDaTrava) throws IOException {
        File pasta = arquivoDaTrava.getAbsoluteFile().getParentFile();
        if (pasta != null && !pasta.isDirectory() && !pasta.mkdirs()) {
            throw new IOException("não foi possível criar " + pasta);
        }
        FileChannel canal = FileChannel.open(arquivoDaTrava.toPath(),
                StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
        Trava t = new Trava(canal);
        try {
            t.tentar();
        } catch (IOException | RuntimeException e) {
            canal.close();
            throw e;
        }
        return t;
    }

    /**
     * Decide se a abertura segue. Num lançamento comum, espera até {@code esperaMs} por uma
     * instância que está fechando e devolve se a trava veio. Num relançamento, devolve true já: a
     * instância anterior só sai depois do aviso de pronto, então a espera continua num fio à parte,
     * que roda {@code aoObter} (se houver) quando a trava vier.
     */
    static boolean podeSeguir(Trava t, boolean relancada, long esperaMs, Runnable aoObter)
            throws IOException {
        if (t.tentar()) {
            if (aoObter != null) {
                aoObter.run();
            }
            return true;
        }
        if (relancada) {
            Thread espera = new Thread(() -> {
                try {
                    while (!t.tentar()) {
                        Thread.sleep(INTERVALO_MS);
                    }
                } catch (IOException | InterruptedException e) {
                    System.err.println("[instância] a trava não veio: " + e.getMessage());
                    return;
                }
                if (aoObter != null) {
                    aoObter.run();
                }
            }, "lexsigner-instancia-espera");
            espera.setDaemon(true);
            espera.start();
            return true;
        }
        long fim = System.nanoTime() + esperaMs * 1_000_000L;
        while (System.nanoTime() < fim) {
            try {
                Thread.sleep(INTERVALO_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            if (t.tentar()) {
                if (aoObter != null) {
                    aoObter.run();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Levanta a escuta do "Abrir com" na pasta dada: um servidor no loopback e o arquivo que
     * anuncia a sua porta e o seu segredo. Os pedidos aceitos entram na fila.
     *
     * @throws IOException quando a escuta não pode ser aberta ou anunciada
     */
    static synchronized void iniciar(File pasta, Fila fila) throws IOException {
        if (escuta != null) {
            return;
        }
        if (!pasta.isDirectory() && !pasta.mkdirs()) {
            throw new IOException("não foi possível criar " + pasta);
        }
        long pid = ProcessHandle.current().pid();
        // Announcements left by instances that ended without marcarEncerrando are dropped.
        File[] antigos = pasta.listFiles((d, n) -> n.matches("instancia-[0-9]{1,18}\\.txt"));
        if (antigos != null) {
            for (File f : antigos) {
                String n = f.getName();
                long outro = Long.parseLong(n.substring(10, n.length() - 4));
                if (outro != pid && !ProcessHandle.of(outro).isPresent()) {
                    f.delete();
                }
            }
        }
        ServerSocket servidor = new ServerSocket();
        File arquivo = new File(pasta, "instancia-" + pid + ".txt");
        try {
            servidor.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 8);
            String segredo = Relancamento.segredo();
            gravarAtomico(arquivo, CABECALHO_INSTANCIA + "\npid " + pid + "\nporta "
                    + servidor.getLocalPort() + "\nsegredo " + segredo + "\n");
            Thread fio = new Thread(() -> escutar(servidor, segredo, fila),
                    "lexsigner-abrir-com");
            fio.setDaemon(true);
            fio.start();
        } catch (IOException | RuntimeException e) {
            servidor.close();
            throw e;
        }
        escuta = servidor;
        anuncio = arquivo;
    }

    /** Aceita conexões até a escuta ser fechada; cada pedido válido vai para a fila. */
    private static void escutar(ServerSocket servidor, String segredo, Fila fila) {
        while (!servidor.isClosed()) {
            Socket s;
            try {
                s = servidor.accept();
            } catch (IOException fechada) {
                // marcarEncerrando closed the listener.
                return;
            }
            if (servidor.isClosed()) {
                // A connection taken just as marcarEncerrando ran gets no answer.
                fechar(s);
                return;
            }
            try {
                // A silent client holds the loop for at most 5 s per line.
                s.setSoTimeout(5000);
                InputStream in = s.getInputStream();
                boolean ok = CABECALHO_PEDIDO.equals(linha(in, 64));
                String seg = ok ? linha(in, 64) : null;
                ok = seg != null && MessageDigest.isEqual(seg.getBytes(StandardCharsets.US_ASCII),
                        segredo.getBytes(StandardCharsets.US_ASCII));
                if (ok) {
                    List<String> caminhos = lerCaminhos(in);
                    fila.acrescentar(caminhos.toArray(new String[0]));
                }
                OutputStream out = s.getOutputStream();
                out.write((ok ? "ACEITO\n" : "RECUSADO segredo\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
            } catch (IOException e) {
                // A broken or over-long request is dropped; the listener goes on.
            } finally {
                fechar(s);
            }
        }
    }

    private static void fechar(Socket s) {
        try {
            s.close();
        } catch (IOException ignorado) {
            // nada a fazer
        }
    }

    /**
     * Um caminho por linha até uma linha vazia (ou o fim do fluxo). Um pedido sem caminhos só traz
     * a janela para a frente.
     */
    private static List<String> lerCaminhos(InputStream in) throws IOException {
        List<String> caminhos = new ArrayList<>();
        String l;
        while ((l = linha(in, TETO_LINHA)) != null && !l.isEmpty()) {
            if (caminhos.size() >= TETO_CAMINHOS) {
                throw new IOException("caminhos demais num pedido");
            }
            caminhos.add(l);
        }
        return caminhos;
    }

    /** Uma linha UTF-8 até o LF, sem o CR final; null quando o fluxo acaba antes de um LF. */
    private static String linha(InputStream in, int teto) throws IOException {
        ByteArrayOutputStream acc = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            if (b == '\n') {
                String s = new String(acc.toByteArray(), StandardCharsets.UTF_8);
                return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
            }
            if (acc.size() >= teto) {
                throw new IOException("linha longa demais no pedido");
            }
            acc.write(b);
        }
        return null;
    }

    /**
     * Num lançamento comum, diz ao lançador que iniciou este processo que esta é a instância viva;
     * os caminhos que ele guardou enquanto esperava chegam em seguida e entram na fila. Sem
     * lançador, nada faz.
     */
    static void avisarLancador(Fila fila) {
        Socket s = conectarAoLancador("ATIVA");
        if (s == null) {
            return;
        }
        // The launcher's answer is read off the event thread; each group of paths ended by an
        // empty line is one request, and the launcher closes the connection when done.
        Thread fio = new Thread(() -> {
            try {
                InputStream in = s.getInputStream();
                while (true) {
                    List<String> caminhos = lerCaminhos(in);
                    if (caminhos.isEmpty()) {
                        break;
                    }
                    fila.acrescentar(caminhos.toArray(new String[0]));
                }
            } catch (IOException e) {
                System.err.println("[instância] o lançador não entregou os pedidos: " + e.getMessage());
            } finally {
                fechar(s);
            }
        }, "lexsigner-lancador");
        fio.setDaemon(true);
        fio.start();
    }

    /** Diz ao lançador que iniciou este processo que ele se recusa a abrir, com um motivo curto. */
    static void recusarLancador(String motivo) {
        Socket s = conectarAoLancador("RECUSADA " + motivo);
        if (s != null) {
            fechar(s);
        }
    }

    /**
     * Conecta-se ao lançador e envia o token e a linha dada. As propriedades são apagadas antes,
     * como em {@link Relancamento#avisarPronto()}. Devolve o socket aberto, ou null quando não há
     * lançador ou ele não respondeu.
     */
    private static Socket conectarAoLancador(String linha) {
        String porta = System.getProperty(PROP_PORTA_LANCADOR);
        String token = System.getProperty(PROP_TOKEN_LANCADOR);
        if (porta == null || token == null) {
            return null;
        }
        System.clearProperty(PROP_PORTA_LANCADOR);
        System.clearProperty(PROP_TOKEN_LANCADOR);
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(porta)), 5000);
            s.setSoTimeout(5000);
            OutputStream out = s.getOutputStream();
            out.write((token + "\n" + linha + "\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            return s;
        } catch (IOException | NumberFormatException e) {
            System.err.println("[instância] o lançador não recebeu a resposta: " + e.getMessage());
            fechar(s);
            return null;
        }
    }

    /**
     * Marca esta instância como encerrando: fecha a escuta e apaga o seu anúncio, para que nenhum
     * pedido novo venha para quem vai sair.
     */
    static synchronized void marcarEncerrando() {
        if (anuncio != null) {
            anuncio.delete();
            anuncio = null;
        }
        if (escuta != null) {
            try {
                escuta.close();
            } catch (IOException ignorado) {
                // nada a fazer
            }
            escuta = null;
        }
    }

    /**
     * Grava o texto num arquivo ao lado e troca-o de uma vez pelo destino: quem lê nunca pega o
     * arquivo pela metade.
     */
    static void gravarAtomico(File destino, String conteudo) throws IOException {
        DriverUniversal.gravarAtomico(destino, conteudo);
    }
}
