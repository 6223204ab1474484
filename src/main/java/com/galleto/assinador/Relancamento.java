/*
 * Starts a relaunched copy of the program and waits for its ready signal over loopback TCP.
 * `executar` binds an ephemeral loopback server socket and generates a random token. It then has
 * the `Montador` build a command carrying both, starts the process with all output going to a log
 * file, and accepts connections. The loop ends when one presents the right token, the deadline
 * passes, or the process exits. A daemon watcher closes the server when the process ends, turning
 * a blocked accept into a `SocketException` reported as `MORREU`. In the child, `avisarPronto`
 * reads `PROP_PORTA` and `PROP_TOKEN`, so the built command must carry them as system properties
 * for the signal to arrive.
 */
package com.galleto.assinador;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.List;

/**
 * Relança o programa em outro processo e espera que ele avise que está pronto.
 *
 * <p>O aviso chega por TCP no endereço de loopback: o processo novo recebe a porta e um token
 * aleatório, conecta-se e envia o token ({@link #avisarPronto()}). Só a conexão com o token certo
 * conta como aviso.
 */
public final class Relancamento {

    /** Propriedade com a porta em que o processo anterior espera o aviso. */
    public static final String PROP_PORTA = "lexsigner.relancado.porta";
    /** Propriedade com o token do aviso de pronto. */
    public static final String PROP_TOKEN = "lexsigner.relancado.token";

    /** Como o acompanhamento terminou. */
    public enum Desfecho {
        /** O processo relançado avisou, com o token certo, que está pronto. */
        PRONTO,
        /** O processo terminou sem avisar. */
        MORREU,
        /** O prazo acabou sem aviso, com o processo ainda vivo. */
        PRAZO
    }

    /** Resultado do relançamento. */
    public static final class Resultado {
        public final Desfecho desfecho;
        /** Código de saída quando o processo morreu; -1 nos outros casos. */
        public final int codigo;

        /** Últimas linhas do registro quando o processo morreu; vazio nos outros casos. */
        public final String ultimasLinhas;

        /** Arquivo que recebe a saída do processo relançado. */
        public final File registro;

        /** O processo relançado. */
        public final Process processo;

        Resultado(Desfecho d, int codigo, String ult, File registro, Process processo) {
            this.desfecho = d;
            this.codigo = codigo;
            this.ultimasLinhas = ult;
            this.registro = registro;
            this.processo = processo;
        }
    }

    private Relancamento() {}

    /** Monta o comando do processo relançado, dados a porta e o token do aviso. */
    public interface Montador {
        /**
         * Called once, after the server is bound; `porta` is that server's local port.
         */
        List<String> comando(int porta, String token);
    }

    /**
     * Inicia o processo montado, com a saída desviada para o registro, e espera o aviso de pronto por
     * até {@code prazoMs} milissegundos.
     *
     * @throws IOException se o servidor de aviso ou o processo não puderem ser criados
     */
    public static Resultado executar(Montador montador, File registro, long prazoMs) throws IOException {
        File pai = registro.getAbsoluteFile().getParentFile();
        if (pai != null) {
            pai.mkdirs();
        }

        final ServerSocket servidor = new ServerSocket();
        final Process processo;
        final String token;
        try {
            // Port 0 lets the system choose a free port, and binding to loopback accepts only
            // local connections. The backlog is 4.
            servidor.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 4);
            token = segredo();
            // The command can be built only here, once the port is known and the token generated.
            ProcessBuilder pb = new ProcessBuilder(montador.comando(servidor.getLocalPort(), token));
            pb.redirectErrorStream(true);
            // `redirectErrorStream` merges stderr into stdout, and `Redirect.to` truncates the
            // log, so it holds only this run's output.
            pb.redirectOutput(ProcessBuilder.Redirect.to(registro));
            processo = pb.start();
        } catch (IOException e) {
            // Closing the server before rethrowing keeps a failed start from leaving the bound
            // socket open.
            fechar(servidor);
            throw e;
        } catch (RuntimeException e) {
            fechar(servidor);
            throw e;
        }

        // Fecha o servidor assim que o processo termina, para a espera não ir até o fim do prazo.
        Thread vigia = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    processo.waitFor();
                } catch (InterruptedException fim) {
                    // An interrupt comes from the `finally` below when `executar` returns; the
                    // server is closed there.
                    return;
                }
                fechar(servidor);
            }
        }, "lexsigner-relancamento-vigia");
        vigia.setDaemon(true);
        vigia.start();

        // `nanoTime` is monotonic, so clock changes do not move the deadline.
        long fimMs = System.nanoTime() + prazoMs * 1_000_000L;
        try {
            while (true) {
                // The remaining time is recomputed each round, so connections with a wrong token
                // never extend the total wait. `falta` is at least 1 when used, so `setSoTimeout`
                // never gets 0, which would mean waiting forever.
                long falta = (fimMs - System.nanoTime()) / 1_000_000L;
                if (falta <= 0) {
                    return semAviso(processo, registro);
                }
                Socket conexao;
                try {
                    servidor.setSoTimeout((int) Math.min(Integer.MAX_VALUE, falta));
                    conexao = servidor.accept();
                } catch (SocketTimeoutException semResposta) {
                    // The process may have died just as the timeout fired; `semAviso` checks this
                    // before reporting `PRAZO`.
                    return semAviso(processo, registro);
                } catch (SocketException x) {
                    if (!processo.isAlive()) {
                        // o servidor foi fechado pelo vigia
                        return morreu(processo, registro);
                    }
                    // A socket error while the process is still alive is not the watcher's doing
                    // and propagates to the caller.
                    throw x;
                }
                // A wrong or missing token just starts another round; `segredoConfere` has already
                // closed that connection.
                if (segredoConfere(conexao, token)) {
                    return new Resultado(Desfecho.PRONTO, -1, "", registro, processo);
                }
            }
        } finally {
            // Runs on every exit, including `PRONTO`: the watcher stops and the server closes, but
            // the process keeps running and is handed back in the result.
            vigia.interrupt();
            fechar(servidor);
        }
    }

    /**
     * No processo relançado: se as propriedades de porta e token existem, apaga-as e envia o token ao
     * processo anterior numa thread à parte. Devolve essa thread, ou {@code null} quando não há a quem
     * avisar.
     */
    public static Thread avisarPronto() {
        final String porta = System.getProperty(PROP_PORTA);
        final String token = System.getProperty(PROP_TOKEN);
        if (porta == null || token == null) {
            return null;
        }
        // Clearing both properties means a second call returns null and the token is not left in
        // this process's properties.
        System.clearProperty(PROP_PORTA);
        System.clearProperty(PROP_TOKEN);

        Thread fio = new Thread(new Runnable() {
            public void run() {
                Socket s = new Socket();
                try {
                    // `porta` must hold only the port number. The connection gets up to 5 s.
                    s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(porta)), 5000);
                    OutputStream out = s.getOutputStream();
                    // The newline ends the read in `segredoConfere`.
                    out.write((token + "\n").getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                } catch (IOException e) {
                    // Failures are only logged; the waiting process then sees a timeout or the
                    // process ending.
                    System.err.println("[relançamento] a janela anterior não recebeu o aviso: " + e.getMessage());
                } catch (NumberFormatException portaInvalida) {
                    System.err.println("[relançamento] porta inválida para o aviso: " + porta);
                } finally {
                    try {
                        s.close();
                    } catch (IOException ignorado) {
                        // nada a fazer
                    }
                }
            }
        }, "lexsigner-relancamento-aviso");
        // As a daemon, the thread does not keep the JVM alive; callers may `join` the returned
        // thread to wait for the send.
        fio.setDaemon(true);
        fio.start();
        return fio;
    }

    private static Resultado semAviso(Process processo, File registro) {
        if (!processo.isAlive()) {
            return morreu(processo, registro);
        }
        return new Resultado(Desfecho.PRAZO, -1, "", registro, processo);
    }

    private static Resultado morreu(Process processo, File registro) {
        // `exitValue` is only reached once `isAlive` is false or the watcher closed the server
        // after `waitFor`, so it does not throw here.
        int codigo = processo.exitValue();
        String fim = ultimasLinhas(registro, 12);
        return new Resultado(Desfecho.MORREU, codigo, fim, registro, processo);
    }

    /**
     * Lê da conexão uma linha de até 128 caracteres e compara-a com o token em tempo constante. A
     * conexão é fechada em todo caso.
     */
    private static boolean segredoConfere(Socket conexao, String token) {
        try {
            // A silent client holds the accept loop for at most 2 s per connection.
            conexao.setSoTimeout(2000);
            InputStream in = conexao.getInputStream();
            StringBuilder sb = new StringBuilder();
            int lido;
            // Reading stops at end of stream, at a newline, or after 128 characters, which leaves
            // room for the 32-character token.
            while ((lido = in.read()) >= 0 && lido != '\n' && sb.length() < 128) {
                sb.append((char) lido);
            }
            // `MessageDigest.isEqual` returns false at once on different lengths. For equal
            // lengths its time does not depend on where the bytes differ.
            return MessageDigest.isEqual(sb.toString().getBytes(StandardCharsets.US_ASCII),
                    token.getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            // A read timeout or other I/O error counts as a wrong token.
            return false;
        } finally {
            try {
                conexao.close();
            } catch (IOException ignorado) {
                // nada a fazer
            }
        }
    }

    /**
     * As últimas linhas do arquivo, lidas dos seus 64 KiB finais e limitadas a 2000 caracteres; se o
     * arquivo não puder ser lido, uma mensagem dizendo isso.
     */
    static String ultimasLinhas(File arquivo, int linhas) {
        try {
            RandomAccessFile raf = new RandomAccessFile(arquivo, "r");
            try {
                long tam = raf.length();
                // Example: for a 100,000-byte file it seeks to 34,464 and reads 65,536 bytes;
                // smaller files are read whole. The first decoded character may be cut
                // mid-sequence.
                int lim = (int) Math.min(tam, 65_536L);
                byte[] bytes = new byte[lim];
                raf.seek(tam - lim);
                raf.readFully(bytes);
                // `split` drops trailing empty strings, so a final newline does not count as a
                // line.
                String[] ls = new String(bytes, StandardCharsets.UTF_8).split("\r?\n");
                StringBuilder sb = new StringBuilder();
                for (int i = Math.max(0, ls.length - linhas); i < ls.length; i++) {
                    sb.append(ls[i]).append('\n');
                }
                String s = sb.toString().trim();
                // Over 2,000 characters, the tail is kept, since the last lines are the relevant
                // ones.
                return s.length() > 2_000 ? "…" + s.substring(s.length() - 2_000) : s;
            } finally {
                raf.close();
            }
        } catch (IOException e) {
            return "(o registro " + arquivo + " não pôde ser lido: " + e.getMessage() + ")";
        }
    }

    /** Token aleatório: 16 bytes de {@link SecureRandom} em 32 dígitos hex. */
    static String segredo() {
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            // `%02x` formats a negative byte as its unsigned value, so each byte gives exactly two
            // lowercase digits.
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    /** Fecha o servidor, ignorando erros. */
    private static void fechar(ServerSocket s) {
        // Called by both the watcher and `executar`, so the server may be closed twice; the second
        // close has no effect.
        try {
            s.close();
        } catch (IOException ignorado) {
            // nada a fazer
        }
    }
}
