/*
 * Keeps the local account and usage ledger for a signing client and exchanges JSON with an
 * accounts server over HTTP. At construction it loads account state, a queue of consumed batches
 * and a list of unsent completions from two files in a per-user folder. The authorize, register
 * and sync methods change these, and every change is written back through an atomic temp-file
 * replace. Every network call goes through chamar, which updates the connection flag, marks the
 * session expired on a 401 that carried a token, and turns any non-2xx reply into
 * RecusaDoServidor. A batch normally goes autorizarRemessa, then concluirRemessa or
 * cancelarRemessa. Offline authorizations draw on local allowances, and their records are uploaded
 * later by enviarFila.
 */
package com.galleto.assinador;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.SSLException;
import javax.swing.SwingUtilities;

public final class Licenca {

    /**
     * Credits given to a brand-new trial account when carregar finds no account file or an empty
     * one.
     */
    public static final int CREDITOS_DE_TESTE = 10;

    /**
     * Used for request bodies, server replies and both local files.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Milliseconds applied separately to the connect timeout and the read timeout in chamar.
     */
    private static final int TEMPO_LIMITE = 8000;

    public static final String SERVIDOR_OFICIAL = "https://servidor-de-contas.example";

    /**
     * Base address with no trailing slash, because chamar appends paths such as "/api/conta"
     * directly. carregar replaces an unacceptable value with SERVIDOR_OFICIAL.
     */
    private String servidor = "";
    private final File pasta;
    private final File arquivoConta;
    private final File arquivoFila;

    /**
     * Replaced as a whole by aplicarConta, carregar and sair. Other code reads it through this
     * field, so a reference held elsewhere can go stale after a sync.
     */
    private Conta conta;
    /**
     * Volatile because the health-check thread and chamar write it while other threads read it. It
     * reflects only the most recent network attempt.
     */
    private volatile boolean conectado = false;
    /**
     * Set by chamar when an authenticated request gets a 401. While it is set, autorizarRemessa
     * refuses even the offline path and conferirSessaoAgora stays silent, until
     * limparSessaoExpirada clears it.
     */
    private volatile boolean sessaoExpirada = false;
    /**
     * Batches already charged locally but not yet accepted by the server. It is persisted in
     * remessas.json and emptied only by a successful enviarFila.
     */
    private final List<Remessa> fila = new ArrayList<Remessa>();

    /**
     * The emergency credit can be used once per calendar month and only with zero or negative
     * credits. emergenciaMes holds the "YYYY-MM" of the month it was last used, so a match with
     * mesCorrente() means it is already spent.
     */
    public synchronized boolean temEmergencia() {
        return conta.creditos <= 0 && !mesCorrente().equals(conta.emergenciaMes);
    }

    /**
     * Builds "YYYY-MM" with a two-digit month. Calendar.MONTH is zero-based, so a raw value of 2
     * becomes "03".
     */
    private static String mesCorrente() {
        Calendar c = Calendar.getInstance();
        int m = c.get(Calendar.MONTH) + 1;
        return c.get(Calendar.YEAR) + "-" + (m < 10 ? "0" + m : String.valueOf(m));
    }

    /**
     * One consumed batch waiting for upload. The id is a fresh UUID, or the offline key without
     * its prefix. usuario ties it to the account that consumed it, so enviarFila sends it only for
     * that account.
     */
    public static final class Remessa {
        public final String id;
        public final long quando;
        public final int arquivos;
        public final String usuario;
        Remessa(String id, long quando, int arquivos, String usuario) {
            this.id = id;
            this.quando = quando;
            this.arquivos = arquivos;
            this.usuario = usuario;
        }
        /**
         * Numbers are written bare and strings go through Json.texto. carregarFila reads the same
         * four keys back.
         */
        String paraJson() {
            return Json.objeto(
                "id", Json.texto(id),
                "quando", String.valueOf(quando),
                "arquivos", String.valueOf(arquivos),
                "usuario", Json.texto(usuario));
        }
    }

    public static final class Resultado {
        public final int creditosDepois;
        public final boolean semSaldo;
        public final boolean estourouCota;
        public final boolean registradoNoServidor;
        public final boolean usouEmergencia;

        Resultado(int creditos, boolean semSaldo, boolean estourouCota, boolean registradoNoServidor, boolean usouEmergencia) {
            this.creditosDepois = creditos;
            this.semSaldo = semSaldo;
            this.estourouCota = estourouCota;
            this.registradoNoServidor = registradoNoServidor;
            this.usouEmergencia = usouEmergencia;
        }

        /**
         * Checks run in priority order and the first match wins. Emergency use beats running out
         * of quota and credits together, which beats either one alone. null means there is nothing
         * to tell the user.
         */
        public String aviso() {
            if (usouEmergencia) {
                return "Você usou o crédito de emergência deste mês. A remessa foi processada"
                    + " normalmente e entra na próxima fatura. Até a próxima recarga, o programa"
                    + " não processará mais nada.";
            }
            if (estourouCota && semSaldo) {
                return "Sua cota do mês e os créditos do escritório acabaram. A assinatura foi"
                    + " feita normalmente e o consumo entra na próxima fatura.";
            }
            if (semSaldo) {
                return "Os créditos do escritório acabaram. A assinatura foi feita normalmente"
                    + " e o consumo entra na próxima fatura.";
            }
            if (estourouCota) {
                return "Você passou da sua cota do mês. A assinatura foi feita normalmente;"
                    + " o responsável pelo escritório verá o excedente.";
            }
            return null;
        }
    }

    /**
     * The folder must be resolved before the two file paths, and carregar needs both paths to read
     * the stored account and queue.
     */
    public Licenca() {
        this.pasta = pastaDeApoio();
        this.arquivoConta = new File(pasta, "conta.json");
        this.arquivoFila = new File(pasta, "remessas.json");
        carregar();
    }

    static File pastaDeApoioPublica() {
        return pastaDeApoio();
    }

    /**
     * Tries the Application Support folder under the user's home first. If it is not a directory
     * and cannot be created, it falls back to a hidden folder in the home directory. That folder
     * is returned even if its mkdirs also fails.
     */
    private static File pastaDeApoio() {
        String casa = System.getProperty("user.home", ".");
        File pasta = new File(casa, "Library/Application Support/LexSigner");
        if (!pasta.isDirectory() && !pasta.mkdirs()) {
            pasta = new File(casa, ".lexsigner");
            pasta.mkdirs();
        }
        return pasta;
    }

    public Conta getConta() {
        return conta;
    }

    public boolean estaConectado() {
        return conectado;
    }

    public boolean sessaoExpirada() {
        return sessaoExpirada;
    }

    public void limparSessaoExpirada() {
        this.sessaoExpirada = false;
    }

    public void marcarSessaoExpirada() {
        this.sessaoExpirada = true;
    }

    /**
     * Useful only for its side effect: a 401 makes chamar set sessaoExpirada. Every other failure
     * is ignored, and the call is skipped when there is no server, no session, or the session is
     * already marked expired.
     */
    public void conferirSessaoAgora() {
        if (!temServidor() || !conta.estaAutenticada() || sessaoExpirada) return;
        try {
            chamar("GET", "/api/conta", null, conta.token);
        } catch (Exception errou) {
        }
    }

    /**
     * Runs the health check on its own thread so the caller is not blocked by the network
     * timeouts. The optional callback is then posted to the Swing event thread.
     */
    public void verificarConexaoEmSegundoPlano(final Runnable aoTerminar) {
        Thread fio = new Thread(new Runnable() {
            public void run() {
                try {
                    chamar("GET", "/api/saude", null, null);
                    // chamar already sets the flag once a status arrives. These explicit
                    // assignments also cover failures that happen before any response, such as a
                    // malformed address.
                    conectado = true;
                } catch (Exception erro) {
                    conectado = false;
                }
                if (aoTerminar != null) SwingUtilities.invokeLater(aoTerminar);
            }
        }, "lexsigner-saude");
        // Daemon, so a pending check does not keep the JVM running at exit.
        fio.setDaemon(true);
        fio.start();
    }

    public String getServidor() {
        return servidor;
    }

    public static boolean enderecoAceitavel(String endereco) {
        if (endereco == null || endereco.trim().isEmpty()) return false;
        String limpo = endereco.trim().toLowerCase();
        if (limpo.startsWith("https://")) return true;
        return "true".equalsIgnoreCase(System.getProperty("lexsigner.dev"))
            && (limpo.startsWith("http://localhost:") || limpo.startsWith("http://127.0.0.1:"));
    }

    public void setServidor(String servidor) {
        // Trailing slashes are stripped, so a base ending in "//" loses both, and the value is
        // saved at once. This setter does not check the address with enderecoAceitavel.
        this.servidor = servidor == null ? "" : servidor.trim().replaceAll("/+$", "");
        salvarConfig();
    }

    public boolean temServidor() {
        return !servidor.isEmpty();
    }

    public int pendentes() {
        return fila.size();
    }

    /**
     * The message of the last server refusal during an upload. It becomes "" after a successful
     * upload, and other network failures leave it unchanged.
     */
    public synchronized String motivoDaFilaParada() {
        return filaParada;
    }

    private String filaParada = "";

    private static final int MAXIMO_SEM_CONFIRMAR = 5;

    /**
     * Local-first charge of one batch: it rolls the month if needed, checks credits, updates the
     * counters, queues the record, saves, and then tries to upload when a session exists. Returns
     * semSaldo true with no charge when credits are gone and the emergency credit is already
     * spent.
     */
    public synchronized Resultado registrarRemessa(int arquivos) {
        virarMesSePreciso();

        boolean emergencia = false;
        if (conta.creditos <= 0) {
            if (!temEmergencia()) {
                return new Resultado(conta.creditos, true, false, false, false);
            }
            // Using the emergency credit stamps the current month, so temEmergencia is false for
            // the rest of that month.
            emergencia = true;
            conta.emergenciaMes = mesCorrente();
        }

        // A quota of zero or less means no quota. With a quota of 20 and 20 already used, 21 > 20
        // marks the quota as exceeded, but the batch still goes through.
        boolean estouroCota = conta.cotaMensal > 0 && (conta.usadosNoMes + 1) > conta.cotaMensal;

        conta.usadosNoMes++;
        conta.creditos--;
        // With the emergency credit, credits go from 0 to -1, so ficouSem is true and the aviso
        // reports it.
        boolean ficouSem = conta.creditos < 0;

        String uid = UUID.randomUUID().toString();

        Remessa r = new Remessa(
            uid,
            System.currentTimeMillis(),
            Math.max(1, arquivos),
            conta.id.isEmpty() ? conta.email : conta.id);
        // The queue is saved before any network attempt, so an upload failure or a crash still
        // leaves the batch recorded.
        fila.add(r);
        salvar();

        boolean noServidor = false;
        if (temServidor() && conta.estaAutenticada()) {
            // A failed upload keeps the batch queued, and registradoNoServidor is false.
            noServidor = enviarFila();
        }

        return new Resultado(conta.creditos, ficouSem, estouroCota, noServidor, emergencia);
    }

    // Zera o uso do mês quando a última sincronização foi em outro mês.
    private void virarMesSePreciso() {
        // When the account was never synced, sincronizadoEm is 0 and "last" is set to now. The
        // year and month then match, so no reset happens.
        Calendar hoje = Calendar.getInstance();
        Calendar ultima = Calendar.getInstance();
        ultima.setTimeInMillis(conta.sincronizadoEm > 0 ? conta.sincronizadoEm
            : System.currentTimeMillis());
        if (conta.sincronizadoEm > 0
            && (hoje.get(Calendar.YEAR) != ultima.get(Calendar.YEAR)
                || hoje.get(Calendar.MONTH) != ultima.get(Calendar.MONTH))) {
            conta.usadosNoMes = 0;
        }
    }

    /**
     * Returns null on success or a readable message on failure. The password is turned into a
     * String for the JSON body.
     */
    public synchronized String entrar(String email, char[] senha) {
        if (!temServidor()) return "Nenhum servidor de contas configurado.";
        try {
            String resp = chamar("POST", "/api/entrar",
                Json.objeto("email", Json.texto(email), "senha", Json.texto(new String(senha))), null);
            aplicarConta(resp);
            // The upload result is ignored, and whatever fails stays queued for the next sync.
            enviarFila();
            return null;
        } catch (Exception e) {
            return legivel(e);
        }
    }

    /**
     * semResposta marks a check that reached no answer. In that case ultima holds the running
     * version and both update flags are false.
     */
    public static final class Versao {
        public final String ultima;
        public final String minima;
        public final String url;
        public final String notas;
        public final boolean obrigatoria;
        public final boolean disponivel;
        public final boolean semResposta;

        Versao(String ultima, String minima, String url, String notas,
               boolean obrigatoria, boolean disponivel, boolean semResposta) {
            this.ultima = ultima;
            this.minima = minima;
            this.url = url;
            this.notas = notas;
            this.obrigatoria = obrigatoria;
            this.disponivel = disponivel;
            this.semResposta = semResposta;
        }
    }

    public Versao verificarVersao() {
        if (!temServidor()) return new Versao(Tema.VERSAO, "", "", "", false, false, true);
        try {
            String json = chamar("GET", "/api/versao", null, null);
            Map<String, String> o = Json.lerObjeto(json);
            String ultima = valor(o, "ultima");
            String minima = valor(o, "minima");
            String url = valor(o, "url");
            String notas = valor(o, "notas");
            // A missing download address defaults to a page under the configured server.
            if (url.isEmpty()) url = servidor + "/baixar/";
            // Tema.VERSAO is the running client version. An update is mandatory when it is below
            // "minima", and available when it is below "ultima".
            boolean obrigatoria = !minima.isEmpty() && compararVersoes(Tema.VERSAO, minima) < 0;
            boolean disponivel = !ultima.isEmpty() && compararVersoes(Tema.VERSAO, ultima) < 0;
            return new Versao(ultima, minima, url, notas, obrigatoria, disponivel, false);
        } catch (Exception e) {
            return new Versao(Tema.VERSAO, "", "", "", false, false, true);
        }
    }

    private static String valor(Map<String, String> o, String chave) {
        String v = o.get(chave);
        return v == null ? "" : v;
    }

    /**
     * Splits each version on runs of non-digits and compares the parts as numbers, with missing
     * parts counted as 0. "1.10" against "1.9" returns 1, and "1.2" against "1.2.0" returns 0. A
     * leading non-digit gives an empty first part, so "v2" compares like "0.2".
     */
    public static int compararVersoes(String a, String b) {
        String[] pa = (a == null ? "" : a).split("[^0-9]+");
        String[] pb = (b == null ? "" : b).split("[^0-9]+");
        int n = Math.max(pa.length, pb.length);
        for (int i = 0; i < n; i++) {
            int x = pedaco(pa, i);
            int y = pedaco(pb, i);
            if (x != y) return x < y ? -1 : 1;
        }
        return 0;
    }

    private static int pedaco(String[] v, int i) {
        // Empty parts and parts too large for an int both count as 0.
        if (i >= v.length || v[i].isEmpty()) return 0;
        try {
            return Integer.parseInt(v[i]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * codigo carries a machine-readable reason such as "OFFLINE_LIMITE". For offline grants, id is
     * "offline:" followed by the request key.
     */
    public static final class Autorizacao {
        public final boolean autorizada;
        public final String id;
        public final String codigo;
        public final String mensagem;
        public final boolean offline;

        Autorizacao(boolean autorizada, String id, String codigo, String mensagem, boolean offline) {
            this.autorizada = autorizada;
            this.id = id;
            this.codigo = codigo;
            this.mensagem = mensagem;
            this.offline = offline;
        }
    }

    public synchronized Autorizacao autorizarRemessa(int arquivos) {
        virarMesSePreciso();

        // A fresh key for each call. Only the server request and the offline id use it.
        String ikey = UUID.randomUUID().toString();

        // An expired session blocks both the online and offline paths, so the user must log in
        // again before anything else is processed.
        if (sessaoExpirada) {
            return new Autorizacao(false, "", "SESSION_EXPIRED",
                "A sessão foi encerrada pelo servidor. Entre novamente com e-mail e senha"
                + " para continuar.", false);
        }

        if (temServidor() && conta.estaAutenticada()) {
            try {
                String json = chamar("POST", "/api/operacao/autorizar",
                    Json.objeto("idempotencyKey", Json.texto(ikey),
                                "arquivos", String.valueOf(Math.max(1, arquivos)),
                                "clientVersion", Json.texto(Tema.VERSAO)), conta.token);
                String id = valorDe(json, "id");
                // Only replies that carry a "conta" section update the account, and the current
                // token is kept if the reply has none.
                if (json != null && json.contains("\"conta\"")) {
                    aplicarContaSemToken(json);
                }
                return new Autorizacao(true, id, "", "", false);
            } catch (RecusaDoServidor recusa) {
                return new Autorizacao(false, "", recusa.codigo, recusa.getMessage(), false);
            } catch (IOException ruimDeRede) {
                return autorizacaoOffline(ikey, legivel(ruimDeRede));
            } catch (RuntimeException respostaIlegivel) {
                return new Autorizacao(false, "", "RESPOSTA_INVALIDA",
                    "O servidor respondeu algo que este programa não entendeu."
                    + " Tente de novo em instantes.", false);
            } catch (Exception erro) {
                return autorizacaoOffline(ikey, legivel(erro));
            }
        }

        // No server or no session goes straight to the offline allowance.
        return autorizacaoOffline(ikey, "sem sessao no servidor");
    }

    /**
     * Checks run in order: the offline deadline (offlineAte of 0 means none), the remaining
     * offline batches, then credits or the emergency credit. Nothing is charged here.
     * registrarRemessaOffline does that when the batch finishes, and motivo becomes the grant's
     * message.
     */
    private Autorizacao autorizacaoOffline(String ikey, String motivo) {
        long agora = System.currentTimeMillis();
        if (conta.offlineAte > 0 && agora > conta.offlineAte) {
            return new Autorizacao(false, "", "OFFLINE_EXPIRADO",
                "Faz tempo demais desde a última conexão com o servidor. Conecte-se uma vez"
                + " para continuar processando.", true);
        }
        if (conta.offlineRemessas <= 0) {
            return new Autorizacao(false, "", "OFFLINE_LIMITE",
                "As remessas que podiam ser processadas sem servidor acabaram. Conecte-se à"
                + " internet uma vez para acertar o consumo e continuar.", true);
        }
        if (conta.creditos <= 0 && !temEmergencia()) {
            return new Autorizacao(false, "", "INSUFFICIENT_CREDITS",
                "Sem créditos e sem conexão para confirmar o saldo.", true);
        }
        return new Autorizacao(true, "offline:" + ikey, "", motivo, true);
    }

    /**
     * Offline grants are charged and queued locally. Online grants are reported to the server, and
     * if that fails the completion is saved for reenviarConclusoes to retry during sincronizar.
     */
    public synchronized void concluirRemessa(Autorizacao a, int assinados) {
        if (a == null || !a.autorizada) return;
        if (a.offline) {
            registrarRemessaOffline(a.id, assinados);
            return;
        }
        if (!enviarConclusao(a.id, assinados)) {
            conclusoesPendentes.add(new Conclusao(a.id, Math.max(0, assinados)));
            salvar();
        }
    }

    // Uma recusa do servidor também encerra a tentativa: não adianta reenviar.
    private boolean enviarConclusao(String id, int assinados) {
        // Without a session it reports failure, so the caller keeps the completion for a later
        // retry.
        if (!temServidor() || !conta.estaAutenticada()) return false;
        try {
            chamar("POST", "/api/operacao/concluir",
                Json.objeto("operationId", Json.texto(id),
                            "assinados", String.valueOf(Math.max(0, assinados))), conta.token);
            return true;
        } catch (RecusaDoServidor jaConhecida) {
            return true;
        } catch (Exception naoFoi) {
            return false;
        }
    }

    public static final class Conclusao {
        public final String id;
        public final int assinados;
        Conclusao(String id, int assinados) {
            this.id = id;
            this.assinados = assinados;
        }
        String paraJson() {
            return Json.objeto("id", Json.texto(id), "assinados", String.valueOf(assinados));
        }
        /**
         * Returns null when the id is missing so that carregarFila skips the entry. A missing or
         * malformed count becomes 0.
         */
        static Conclusao deJson(String json) {
            Map<String, String> o = Json.lerObjeto(json);
            String id = o.get("id");
            if (id == null || id.isEmpty()) return null;
            int assinados = 0;
            try {
                assinados = Integer.parseInt(String.valueOf(o.get("assinados")));
            } catch (RuntimeException ruim) {
            }
            return new Conclusao(id, assinados);
        }
    }

    private final List<Conclusao> conclusoesPendentes = new ArrayList<Conclusao>();

    /**
     * Cap of 4 MiB (4,194,304 bytes) on any reply body read by ler.
     */
    private static final int MAXIMO_RESPOSTA = 4 * 1024 * 1024;

    /**
     * Retries each saved completion in order and keeps only the ones that still fail. It saves
     * only when at least one was delivered, which avoids rewriting the files for no change.
     */
    private void reenviarConclusoes() {
        if (conclusoesPendentes.isEmpty()) return;
        List<Conclusao> restantes = new ArrayList<Conclusao>();
        for (Conclusao c : conclusoesPendentes) {
            if (!enviarConclusao(c.id, c.assinados)) restantes.add(c);
        }
        if (restantes.size() != conclusoesPendentes.size()) {
            conclusoesPendentes.clear();
            conclusoesPendentes.addAll(restantes);
            salvar();
        }
    }

    public int conclusoesEmEspera() {
        return conclusoesPendentes.size();
    }

    /**
     * Offline grants are not known to the server, so there is nothing to cancel. Any failure is
     * swallowed, and the caller is not told whether the cancel reached the server.
     */
    public synchronized void cancelarRemessa(Autorizacao a, String motivo) {
        if (a == null || !a.autorizada || a.offline) return;
        try {
            String json = chamar("POST", "/api/operacao/cancelar",
                Json.objeto("operationId", Json.texto(a.id),
                            "motivo", Json.texto(motivo == null ? "" : motivo)), conta.token);
            if (json != null && json.contains("\"conta\"")) aplicarContaSemToken(json);
        } catch (Exception aceitamos) {
        }
    }

    private void registrarRemessaOffline(String id, int arquivos) {
        // "offline:" is 8 characters long, so removing it leaves the bare UUID as the queued id.
        String uid = id.startsWith("offline:") ? id.substring(8) : id;
        conta.usadosNoMes++;
        conta.creditos--;
        // The offline allowance does not drop below zero, but credits may, as in registrarRemessa.
        if (conta.offlineRemessas > 0) conta.offlineRemessas--;
        fila.add(new Remessa(uid, System.currentTimeMillis(),
            Math.max(1, arquivos), quemSou()));
        salvar();
        if (temServidor() && conta.estaAutenticada()) enviarFila();
    }

    /**
     * Extends IOException so it passes through chamar's throws clause. It carries the HTTP status
     * and a code, which is "" when none was given.
     */
    public static final class RecusaDoServidor extends IOException {
        private static final long serialVersionUID = 1L;
        public final String codigo;
        public final int http;

        RecusaDoServidor(int http, String codigo, String mensagem) {
            super(mensagem);
            this.http = http;
            this.codigo = codigo == null ? "" : codigo;
        }
    }

    /**
     * Accepts three reply shapes: a nested "error" object with code and message, a flat "erro"
     * string, or nothing usable. A 402 with only "erro" gets code INSUFFICIENT_CREDITS. An empty
     * 503 becomes "O servidor respondeu 503.", which legivel later matches as a server failure.
     */
    private static RecusaDoServidor recusaDe(String json, int http) {
        Map<String, String> o = Json.lerObjeto(json);
        String aninhado = o.get("error");
        if (aninhado != null && !aninhado.isEmpty()) {
            Map<String, String> e = Json.lerObjeto(aninhado);
            String codigo = e.get("code");
            String mensagem = e.get("message");
            return new RecusaDoServidor(http, codigo,
                mensagem != null && !mensagem.isEmpty()
                    ? mensagem : "O servidor recusou a operação.");
        }
        String antigo = o.get("erro");
        if (antigo != null && !antigo.isEmpty()) {
            return new RecusaDoServidor(http, codigoPorHttp(http), antigo);
        }
        return new RecusaDoServidor(http, codigoPorHttp(http),
            "O servidor respondeu " + http + ".");
    }

    private static String codigoPorHttp(int http) {
        switch (http) {
            case 401: return "SESSION_EXPIRED";
            case 402: return "INSUFFICIENT_CREDITS";
            case 403: return "FORBIDDEN";
            case 404: return "NOT_FOUND";
            case 409: return "STATE_CONFLICT";
            case 426: return "UPDATE_REQUIRED";
            case 429: return "RATE_LIMITED";
            default:
                // Statuses below 400 get no code. Statuses of 400 and above without a specific
                // mapping get SERVER_REFUSED.
                return http >= 400 ? "SERVER_REFUSED" : "";
        }
    }

    /**
     * A plain text scan instead of a parse. It finds the first occurrence of the quoted key
     * anywhere in the text, including nested objects, and returns what lies between the next two
     * quote marks after the following colon, so it is only suited to string values.
     */
    private static String valorDe(String json, String chave) {
        if (json == null) return "";
        int i = json.indexOf('"' + chave + '"');
        if (i < 0) return "";
        int va = json.indexOf(':', i);
        int a = json.indexOf('"', va + 1);
        int b = json.indexOf('"', a + 1);
        return a > 0 && b > a ? json.substring(a + 1, b) : "";
    }

    // Aplica a conta da resposta sem perder o token atual quando ela não traz um.
    private void aplicarContaSemToken(String json) {
        String antigo = conta.token;
        try {
            aplicarConta(json);
        } finally {
            // The finally block restores the old token even if aplicarConta throws partway
            // through.
            if (conta.token == null || conta.token.isEmpty()) {
                conta.token = antigo;
                salvar();
            }
        }
    }

    /**
     * Looks for the exact text "emailConfigurado":true with no spaces. Any failure, including no
     * server, answers true.
     */
    public boolean servidorEnviaEmail() {
        try {
            String json = chamar("GET", "/api/config", null, null);
            return json != null && json.contains("\"emailConfigurado\":true");
        } catch (Exception falhou) {
            return true;
        }
    }

    public synchronized String confirmarEmail(String email, String codigo) {
        if (!temServidor()) return "Nenhum servidor configurado.";
        try {
            chamar("POST", "/api/confirmar-email",
                Json.objeto("email", Json.texto(email), "codigo", Json.texto(codigo)), null);
            // The local account is marked confirmed only when the code was for the same e-mail,
            // compared ignoring case. Confirming another address only contacts the server.
            if (conta.email.equalsIgnoreCase(email)) {
                conta.emailConfirmado = true;
                salvar();
            }
            return null;
        } catch (Exception e) {
            return legivel(e);
        }
    }

    public synchronized String reenviarCodigo(String email) {
        if (!temServidor()) return "Nenhum servidor configurado.";
        try {
            String json = chamar("POST", "/api/reenviar-codigo",
                Json.objeto("email", Json.texto(email)), null);
            // "SEM_EMAIL" is a sentinel telling the caller the server has no mail service. null
            // means sent, and anything else is a readable error.
            if (json != null && json.contains("\"semServico\":true")) return "SEM_EMAIL";
            return null;
        } catch (Exception e) {
            return legivel(e);
        }
    }

    public synchronized String esqueciSenha(String email) {
        if (!temServidor()) return "Nenhum servidor configurado.";
        try {
            String json = chamar("POST", "/api/esqueci-senha",
                Json.objeto("email", Json.texto(email)), null);
            if (json != null && json.contains("\"semServico\":true")) return "SEM_EMAIL";
            return null;
        } catch (Exception e) {
            return legivel(e);
        }
    }

    public synchronized String redefinirSenha(String email, String codigo, char[] senha) {
        if (!temServidor()) return "Nenhum servidor configurado.";
        try {
            String json = chamar("POST", "/api/redefinir-senha",
                Json.objeto("email", Json.texto(email), "codigo", Json.texto(codigo),
                            "senha", Json.texto(new String(senha))), null);
            // A successful reset returns an account and is handled like a login: the account is
            // applied and the queue is uploaded.
            aplicarConta(json);
            enviarFila();
            return null;
        } catch (Exception e) {
            return legivel(e);
        }
    }

    public static final class RespostaPlano {
        public final boolean aplicado;
        public final String codigoPedido;
        public final String erro;
        RespostaPlano(boolean aplicado, String codigoPedido, String erro) {
            this.aplicado = aplicado;
            this.codigoPedido = codigoPedido;
            this.erro = erro;
        }
    }

    /**
     * When the server reports "aplicado" true, a full sync refreshes the plan and balance.
     * Otherwise it extracts "codigo" from the raw reply, such as an order to be paid, and returns
     * it with no error.
     */
    public synchronized RespostaPlano mudarPlano(String plano) {
        if (!temServidor() || !conta.estaAutenticada()) {
            return new RespostaPlano(false, "", "Entre na sua conta primeiro.");
        }
        try {
            String json = chamar("POST", "/api/plano",
                Json.objeto("plano", Json.texto(plano)), conta.token);
            Map<String, String> o = Json.lerObjeto(json);
            if ("true".equalsIgnoreCase(String.valueOf(o.get("aplicado")))) {
                sincronizar();
                return new RespostaPlano(true, "", null);
            }
            String codigo = "";
            int i = json.indexOf("\"codigo\"");
            if (i >= 0) {
                int a = json.indexOf('"', json.indexOf(':', i) + 1);
                int b = json.indexOf('"', a + 1);
                if (a > 0 && b > a) codigo = json.substring(a + 1, b);
            }
            return new RespostaPlano(false, codigo, null);
        } catch (Exception e) {
            return new RespostaPlano(false, "", legivel(e));
        }
    }

    /**
     * Exchanges an externally issued ID token for an account session, then handles it like the
     * e-mail login.
     */
    public synchronized String entrarComGoogle(String idToken) {
        if (!temServidor()) return "Nenhum servidor de contas configurado.";
        try {
            String resp = chamar("POST", "/api/google",
                Json.objeto("idToken", Json.texto(idToken)), null);
            aplicarConta(resp);
            enviarFila();
            return null;
        } catch (Exception e) {
            return legivel(e);
        }
    }

    /**
     * Replaces the account with an empty one, deletes the stored secret and saves. The queue is
     * kept, and batches tagged with the old user wait until that user logs in again.
     */
    public synchronized void sair() {
        this.conta = new Conta();
        CofreLocal.apagar();
        salvar();
    }

    public String lugarDoSegredo() {
        return CofreLocal.ultimoLugar() == CofreLocal.Lugar.CHAVEIRO
            ? "chaveiro do macOS" : "arquivo restrito ao seu usuário";
    }

    /**
     * Order matters: pending completions go first, then the queue, then the account is fetched so
     * the final balance includes both. Only that last GET can make this return an error, because
     * the other two steps catch their own failures.
     */
    public synchronized String sincronizar() {
        if (!temServidor() || !conta.estaAutenticada()) return "Sem servidor ou sem sessão.";
        try {
            reenviarConclusoes();
            enviarFila();
            String json = chamar("GET", "/api/conta", null, conta.token);
            aplicarConta(json);
            return null;
        } catch (Exception e) {
            return legivel(e);
        }
    }

    /**
     * Returns true when nothing is queued for the current user, because there is nothing to send.
     * Untagged batches count as the current user's.
     */
    private boolean enviarFila() {
        if (fila.isEmpty()) return true;
        if (!temServidor() || !conta.estaAutenticada()) return false;
        String quem = quemSou();
        List<String> lote = new ArrayList<String>();
        List<Remessa> mandadas = new ArrayList<Remessa>();
        List<Remessa> guardadas = new ArrayList<Remessa>();
        // Remessas de outro usuário ficam na fila até ele entrar.
        for (Remessa r : fila) {
            if (r.usuario == null || r.usuario.isEmpty() || r.usuario.equals(quem)) {
                lote.add(r.paraJson());
                mandadas.add(r);
            } else {
                guardadas.add(r);
            }
        }
        if (lote.isEmpty()) return true;

        try {
            String resp = chamar("POST", "/api/consumo",
                "{\"remessas\":" + Json.lista(lote) + "}", conta.token);
            // Only after the server accepts the batch is the queue reduced to other users' batches
            // and saved. A failure leaves the whole queue in place for the next attempt.
            aplicarConta(resp);
            fila.clear();
            fila.addAll(guardadas);
            salvar();
            filaParada = "";
            return true;
        } catch (RecusaDoServidor recusada) {
            filaParada = recusada.getMessage();
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    private String quemSou() {
        return conta.id.isEmpty() ? conta.email : conta.id;
    }

    /**
     * Accepts a reply with the account nested under "conta" or the account itself. It keeps the
     * current token when the reply has none and stamps sincronizadoEm, which virarMesSePreciso
     * reads to detect a new month.
     */
    private void aplicarConta(String json) {
        Map<String, String> o = Json.lerObjeto(json);
        String corpo = o.get("conta");
        Conta nova = Conta.deJson(corpo != null ? corpo : json);
        if (nova.token.isEmpty()) nova.token = conta.token;
        nova.sincronizadoEm = System.currentTimeMillis();
        this.conta = nova;
        salvar();
    }

    /**
     * Generic authenticated call for other code. It throws the same RecusaDoServidor and network
     * exceptions as the internal calls.
     */
    public String chamarApi(String metodo, String caminho, String corpo) throws IOException {
        if (!temServidor()) throw new IOException("Nenhum servidor de contas configurado.");
        return chamar(metodo, caminho, corpo, conta.token);
    }

    public static String mensagemDe(Exception e) {
        return legivel(e);
    }

    private String chamar(String metodo, String caminho, String corpo, String token) throws IOException {
        HttpURLConnection conexao = (HttpURLConnection) new URL(servidor + caminho).openConnection();
        try {
            conexao.setRequestMethod(metodo);
            conexao.setConnectTimeout(TEMPO_LIMITE);
            conexao.setReadTimeout(TEMPO_LIMITE);
            // Redirects are not followed, so any 3xx reaches the check below and becomes an
            // IOException instead of the request being repeated to another address.
            conexao.setInstanceFollowRedirects(false);
            conexao.setRequestProperty("Accept", "application/json");
            conexao.setRequestProperty("User-Agent", "LexSigner/LexSigner");
            if (token != null && !token.isEmpty()) {
                conexao.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (corpo != null) {
                conexao.setDoOutput(true);
                conexao.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream saida = null;
                try {
                    saida = conexao.getOutputStream();
                    saida.write(corpo.getBytes(UTF8));
                } finally {
                    fechar(saida);
                }
            }

            int codigo;
            try {
                codigo = conexao.getResponseCode();
                // Any status, even an error, proves the server was reached. Only a failure to get
                // a status clears the flag.
                conectado = true;
            } catch (IOException ruimDeRede) {
                conectado = false;
                throw ruimDeRede;
            }

            if (codigo >= 300 && codigo < 400) {
                throw new IOException("O servidor respondeu com um redirecionamento, o que esta"
                    + " API não faz. Confira o endereço do servidor.");
            }

            // Non-2xx bodies come from the error stream so recusaDe can read the server's message.
            // A null stream gives "".
            String resposta = ler(codigo >= 200 && codigo < 300
                ? conexao.getInputStream() : conexao.getErrorStream());

            // Only a request that carried a token can expire a session. A failed login with no
            // token gets a 401 without setting the flag.
            if (codigo == 401 && token != null && !token.isEmpty()) {
                sessaoExpirada = true;
            }
            if (codigo < 200 || codigo >= 300) throw recusaDe(resposta, codigo);
            return resposta;
        } finally {
            // Disconnects on every path, including after exceptions.
            conexao.disconnect();
        }
    }

    private static void fechar(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignorar) {
        }
    }

    /**
     * Reads 4 KiB blocks until the stream ends. The size check runs before each write, so with
     * 4,194,000 bytes held, a further 4,096-byte block exceeds the cap and throws. The stream is
     * always closed.
     */
    private static String ler(InputStream entrada) throws IOException {
        if (entrada == null) return "";
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] bloco = new byte[4096];
            int lidos;
            while ((lidos = entrada.read(bloco)) > 0) {
                if (buffer.size() + lidos > MAXIMO_RESPOSTA) {
                    throw new IOException("Resposta grande demais do servidor.");
                }
                buffer.write(bloco, 0, lidos);
            }
            return new String(buffer.toByteArray(), UTF8);
        } finally {
            fechar(entrada);
        }
    }

    /**
     * Known network exception types map to fixed messages first. After that it matches the
     * fallback text built by recusaDe: "respondeu 404" and any status starting with 5. Otherwise
     * it returns the message itself, or the exception's class name when there is no message.
     */
    private static String legivel(Exception e) {
        String m = e.getMessage();
        if (e instanceof UnknownHostException) {
            return "Não foi possível encontrar o servidor da LexSigner. Verifique sua conexão com a internet.";
        }
        if (e instanceof SocketTimeoutException) {
            return "O servidor da LexSigner demorou demais para responder. Tente de novo em instantes.";
        }
        if (e instanceof ConnectException) {
            return "Não foi possível falar com o servidor da LexSigner. Verifique sua conexão com a internet.";
        }
        if (e instanceof SSLException) {
            return "A conexão segura com o servidor falhou. Isso costuma ser Java desatualizado neste Mac:"
                + " instale a versão mais recente do Temurin em adoptium.net e abra o programa de novo.";
        }
        String texto = m == null ? "" : m;
        if (texto.contains("respondeu 404")) {
            return "O endereço do servidor respondeu, mas a área de contas não foi encontrada."
                + " Isso é uma falha do lado da LexSigner, não sua — avise pelo e-mail do rodapé do site.";
        }
        if (texto.contains("respondeu 5")) {
            return "O servidor da LexSigner teve uma falha interna. Tente de novo em alguns minutos.";
        }
        return texto.isEmpty() ? e.getClass().getSimpleName() : texto;
    }

    /**
     * Uma etapa concluída de um teste passo a passo (o da conexão, o do token A3).
     */
    public static final class Etapa {
        /** Resultado da etapa. {@code PULADA} nunca conta como falha. */
        public enum Estado { OK, FALHA, PULADA }

        /** Título da etapa. */
        public final String nome;
        /**
         * One of OK, FALHA or PULADA.
         */
        public final Estado estado;
        /** Frase para gente sobre o resultado. */
        public final String detalhe;
        /** Duração em ms; só é medida nas etapas OK (0 nas demais). */
        public final long ms;

        public Etapa(String nome, Estado estado, String detalhe, long ms) {
            this.nome = nome;
            this.estado = estado;
            this.detalhe = detalhe;
            this.ms = ms;
        }
    }

    /**
     * Pergunta ao servidor pela saúde, sem sessão, e diz se quem respondeu foi a área de contas.
     * Lança a falha de rede ou a recusa; {@link #mensagemDe(Exception)} a traduz.
     */
    boolean areaDeContasResponde() throws IOException {
        // Counts as the accounts area when the reply contains "ok" in quotes anywhere, whether as
        // a key or as a value.
        String json = chamar("GET", "/api/saude", null, null);
        return json != null && json.contains("\"ok\"");
    }

    /**
     * Builds a plain-text report step by step. It stops early when no server is configured, when
     * the server cannot be reached, or when the reply is not from the accounts area. Only then
     * does it test the session and count queued batches.
     */
    public String diagnostico() {
        StringBuilder o = new StringBuilder();
        o.append("Servidor: ").append(servidor.isEmpty() ? "(nenhum)" : servidor).append('\n');
        if (servidor.isEmpty()) {
            o.append("\nNenhum servidor configurado.");
            return o.toString();
        }

        // The measured time covers the whole health call, connection included.
        long inicio = System.currentTimeMillis();
        try {
            String json = chamar("GET", "/api/saude", null, null);
            long ms = System.currentTimeMillis() - inicio;
            boolean areaDeContas = json != null && json.contains("\"ok\"");
            o.append("Alcançou o servidor: sim (").append(ms).append(" ms)\n");
            o.append("Área de contas respondendo: ").append(areaDeContas ? "sim" : "NÃO").append('\n');
            if (!areaDeContas) {
                o.append("\nO endereço respondeu, mas não como a área de contas. ")
                 .append("Isso é falha do lado da LexSigner.");
                return o.toString();
            }
        } catch (Exception falha) {
            o.append("Alcançou o servidor: NÃO\n");
            o.append("Motivo: ").append(legivel(falha)).append('\n');
            o.append("Detalhe técnico: ").append(falha.getClass().getSimpleName())
             .append(": ").append(String.valueOf(falha.getMessage())).append('\n');
            return o.toString();
        }

        o.append("Sessão aberta: ")
         .append(conta.estaAutenticada() ? "sim, como " + conta.email : "não").append('\n');
        if (conta.estaAutenticada()) {
            try {
                // Uses the same account request as conferirSessaoAgora, so a 401 here also marks
                // the session expired.
                chamar("GET", "/api/conta", null, conta.token);
                o.append("Sessão aceita pelo servidor: sim\n");
            } catch (Exception falha) {
                o.append("Sessão aceita pelo servidor: NÃO (").append(legivel(falha)).append(")\n");
            }
        }
        o.append("Remessas a sincronizar: ").append(fila.size());
        return o.toString();
    }

    /**
     * Synchronous form of the background health check that returns the resulting flag.
     */
    public boolean conferirConexaoAgora() {
        try {
            chamar("GET", "/api/saude", null, null);
            conectado = true;
        } catch (Exception e) {
            conectado = false;
        }
        return conectado;
    }

    /**
     * A missing, unreadable or empty account file means a first run: a trial account with
     * CREDITOS_DE_TESTE credits and the plan "teste" is created and saved. Otherwise the account
     * may be nested under "conta" or be the whole file.
     */
    private void carregar() {
        this.conta = new Conta();
        String conteudo = lerArquivo(arquivoConta);
        if (conteudo.isEmpty()) {
            conta.creditos = CREDITOS_DE_TESTE;
            conta.plano = "teste";
            salvar();
        } else {
            Map<String, String> o = Json.lerObjeto(conteudo);
            String corpo = o.get("conta");
            this.conta = Conta.deJson(corpo != null ? corpo : conteudo);
            String salvo = o.get("servidor");
            if (salvo != null) this.servidor = salvo;

            // Token antigo gravado no arquivo passa para o cofre e sai do arquivo.
            String segredo = CofreLocal.ler();
            if (segredo != null && !segredo.isEmpty()) {
                conta.token = segredo;
            } else if (!conta.token.isEmpty() && CofreLocal.guardar(conta.token)) {
                gravar(arquivoConta, Json.objeto(
                    "servidor", Json.texto(servidor),
                    "conta", conta.paraJsonSemSegredo()));
            }
        }

        // The system property lexsigner.servidor overrides the saved address, but it still has to
        // pass enderecoAceitavel below.
        String dev = System.getProperty("lexsigner.servidor");
        if (dev != null && !dev.trim().isEmpty()) {
            this.servidor = dev.trim().replaceAll("/+$", "");
        }

        if (!enderecoAceitavel(servidor)) {
            this.servidor = SERVIDOR_OFICIAL;
        }
        if (this.servidor.isEmpty()) this.servidor = SERVIDOR_OFICIAL;
        carregarFila();
    }

    /**
     * Clears both lists before reading, so calling it twice does not duplicate entries. A file
     * holding a bare array is wrapped in a "remessas" envelope first. Entries without an id are
     * skipped, a bad timestamp becomes now, and a bad file count becomes 1.
     */
    private void carregarFila() {
        fila.clear();
        conclusoesPendentes.clear();
        String conteudo = lerArquivo(arquivoFila);
        if (conteudo.isEmpty()) return;
        String envelope = conteudo.contains("\"remessas\"")
            ? conteudo : "{\"remessas\":" + conteudo + "}";
        for (String item : Json.lerLista(envelope, "remessas")) {
            Map<String, String> o = Json.lerObjeto(item);
            String id = o.get("id");
            if (id == null || id.isEmpty()) continue;
            long quando;
            try {
                quando = Long.parseLong(String.valueOf(o.get("quando")).trim());
            } catch (RuntimeException ruim) {
                quando = System.currentTimeMillis();
            }
            int arquivos;
            try {
                arquivos = Integer.parseInt(String.valueOf(o.get("arquivos")).trim());
            } catch (RuntimeException ruim) {
                arquivos = 1;
            }
            String usuario = o.get("usuario");
            fila.add(new Remessa(id, quando, arquivos, usuario == null ? "" : usuario));
        }
        for (String item : Json.lerLista(envelope, "conclusoes")) {
            Conclusao c = Conclusao.deJson(item);
            if (c != null) conclusoesPendentes.add(c);
        }
    }

    /**
     * Every save rewrites both files: the account and server through salvarConfig, then the queue
     * and pending completions together.
     */
    private synchronized void salvar() {
        salvarConfig();
        List<String> remessas = new ArrayList<String>();
        for (Remessa r : fila) remessas.add(r.paraJson());
        List<String> conclusoes = new ArrayList<String>();
        for (Conclusao c : conclusoesPendentes) conclusoes.add(c.paraJson());
        gravar(arquivoFila, "{\"remessas\":" + Json.lista(remessas)
            + ",\"conclusoes\":" + Json.lista(conclusoes) + "}");
    }

    private void salvarConfig() {
        // Skips writing when no account object is set.
        if (conta == null) return;
        CofreLocal.guardar(conta.token);
        gravar(arquivoConta, Json.objeto(
            "servidor", Json.texto(servidor),
            "conta", conta.paraJsonSemSegredo()));
    }

    private static String lerArquivo(File arquivo) {
        // Any read failure looks like a missing file, and carregar treats that as a first run.
        if (!arquivo.isFile()) return "";
        try {
            return new String(Files.readAllBytes(arquivo.toPath()), UTF8);
        } catch (IOException e) {
            return "";
        }
    }

    // Grava num temporário e move por cima, para não deixar o arquivo pela metade.
    private static void gravar(File arquivo, String conteudo) {
        File pasta = arquivo.getParentFile();
        File temporario = null;
        try {
            // The folder is limited to the owner before the temporary file is created in it, and
            // the temporary file is limited before any content is written to it.
            restringir(pasta, true);
            temporario = File.createTempFile(".lex-", ".tmp", pasta != null ? pasta : new File("."));
            restringir(temporario, false);
            Files.write(temporario.toPath(), conteudo.getBytes(UTF8));
            try {
                Files.move(temporario.toPath(), arquivo.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException semAtomico) {
                // On file systems without atomic moves it falls back to a plain replace.
                Files.move(temporario.toPath(), arquivo.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            }
            restringir(arquivo, false);
            // Clearing the reference marks success, so the finally block deletes the temporary
            // file only when the move did not happen. Failures are silent and leave the previous
            // file as it was.
            temporario = null;
        } catch (IOException falhou) {
        } finally {
            if (temporario != null) temporario.delete();
        }
    }

    /**
     * Sets owner-only POSIX permissions: rwx for folders and rw for files. Where POSIX is not
     * supported, it removes read and write for everyone and then grants them back to the owner
     * only.
     */
    private static void restringir(File alvo, boolean ehPasta) {
        if (alvo == null || !alvo.exists()) return;
        try {
            Set<java.nio.file.attribute.PosixFilePermission> dono =
                PosixFilePermissions.fromString(ehPasta ? "rwx------" : "rw-------");
            Files.setPosixFilePermissions(alvo.toPath(), dono);
        } catch (Exception semPosix) {
            alvo.setReadable(false, false);
            alvo.setWritable(false, false);
            alvo.setReadable(true, true);
            alvo.setWritable(true, true);
        }
    }
}
