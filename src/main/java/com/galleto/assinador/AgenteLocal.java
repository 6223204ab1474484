/*
 * Runs an HTTP server bound only to the loopback address, so that a browser page from an allowed
 * origin can sign files with a certificate held by this desktop process. iniciar binds the port,
 * sorts out bind failures by probing whoever holds the port, registers the routes and issues a
 * pairing code. parear trades that code for a random token. Every other route first passes
 * preflight (CORS and the origin allowlist) and then autorizado (token and paired origin). Token,
 * paired origin, code and the page-opened credential are shared state that novoCodigo and parar
 * reset together, and the generation counter lets abrirToken drop a session whose request began
 * before such a reset.
 */
package com.galleto.assinador;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/**
 * Serviço local que deixa a página do LexSigner assinar pelo certificado
 * aberto neste computador.
 *
 * Ele escuta só em 127.0.0.1. Quem manda pedidos é a página no navegador:
 *
 *   1. Pareamento. O app mostra um código de seis dígitos, válido por 180
 *      segundos; o usuário o digita na página, que recebe um token. Cinco
 *      tentativas erradas e um código novo aparece sozinho.
 *   2. Controle. Todo comando traz esse token e vem da mesma origem que
 *      pareou.
 *   3. Assinatura. Cada arquivo passa na tela: o usuário vê o nome, o tamanho
 *      e o começo do hash, e confirma.
 *
 * Só as origens oficiais são aceitas; localhost só em modo de
 * desenvolvimento.
 */
public class AgenteLocal {

	/** Porta pela qual a página fala com este aplicativo. */
	public static final int PORTA_PADRAO = 41750;

	/**
	 * Fixed at construction; used for the bind, for the probe after a failed bind, and in worker
	 * thread names.
	 */
	private final int porta;
	/**
	 * The app's own certificate, asked for on every request when the page has not opened one; a
	 * null from it makes the routes answer 409.
	 */
	private final Supplier<Credencial> credencial;
	/**
	 * Runs on a server worker thread, so the HTTP reply waits until the user decides.
	 */
	private final Confirmador confirmador;
	/**
	 * Never null after the constructor, so state changes call it without checks.
	 */
	private final Runnable aoMudarEstado;

	/**
	 * Non-null exactly while the server runs; written only under the agent's lock in iniciar and
	 * parar.
	 */
	private HttpServer servidor;
	/**
	 * Kept after parar so aguardarParado can still wait for these threads to finish.
	 */
	private ExecutorService executor;

	/**
	 * Muda a cada ligar, desligar ou código novo. Um token aberto pela página
	 * numa geração que já passou é fechado em vez de ficar valendo.
	 */
	private long geracao;

	/**
	 * Null while paired or stopped; parear then answers 409.
	 */
	private volatile String codigoPareamento;
	private volatile long expiraCodigoEm;
	/**
	 * Only touched under the lock; novoCodigo puts it back to zero.
	 */
	private int tentativasDeCodigo;

	/**
	 * 48 hex characters from novoToken; null means no page is paired.
	 */
	private volatile String token;
	private volatile String origemPareada;
	/** Origens que já parearam com este agente. */
	private final Set<String> origensConhecidas = new LinkedHashSet<>();
	/**
	 * Counts every file signed since construction; neither parar nor novoCodigo resets it.
	 */
	private volatile int assinaturasFeitas;

	/**
	 * Certificado aberto pela página via `/abrirToken`. Vale no lugar do
	 * certificado do app e some junto com o pareamento.
	 */
	private volatile Credencial credencialDaPagina;

	/** Abre o token escolhido pela página, sob a confirmação do app. */
	private volatile AbridorDeToken abridorDeToken;

	/** Drivers achados na última consulta de um pareado, prontos para `/abrirToken`. */
	private final Map<String, File> driversPorId = new LinkedHashMap<>();

	/** Token, código e driverId: tudo sai daqui, e tem que ser imprevisível. */
	private final SecureRandom aleatorio = new SecureRandom();

	/**
	 * A false from confirmar turns into a 403 for the page.
	 */
	public interface Confirmador {
		/**
		 * Mostra ao usuário o que a página pediu e devolve a decisão. Cada item
		 * traz nome, tamanho e o começo do SHA-256 do arquivo.
		 */
		boolean confirmar(String origem, List<String> itens);
	}

	/**
	 * Abre o token pelo driver escolhido pela página e devolve a sessão
	 * aberta, ou null quando o usuário recusa. Lança em qualquer falha.
	 */
	public interface AbridorDeToken {
		/**
		 * The origin passed in has already gone through limparParaTela. A thrown exception becomes
		 * a 500 worded by PKCS11.explicar, and a null becomes a 403.
		 */
		Credencial abrir(String origem, File drivers) throws Exception;
	}

	/**
	 * With no abridor set, /abrirToken answers 501.
	 */
	public void setAbridorDeToken(AbridorDeToken abridor) {
		this.abridorDeToken = abridor;
	}

	/** Certificado que a página abriu, ou null. */
	public Credencial getCredencialDaPagina() {
		return credencialDaPagina;
	}

	/**
	 * Does not bind anything; nothing listens until iniciar is called.
	 */
	public AgenteLocal(int porta, Supplier<Credencial> credencial, Confirmador confirmador,
		Runnable aoMudarEstado) {
		this.porta = porta;
		this.credencial = credencial;
		this.confirmador = confirmador;
		this.aoMudarEstado = aoMudarEstado == null ? () -> { } : aoMudarEstado;
	}

	// --- estados ---------------------------------------------------------

	public synchronized void iniciar() throws IOException {
		// A second call while running does nothing, so the current code and token stay valid.
		if (servidor != null) return;
		// The local variable shadows the field, so the field is only set once start has succeeded.
		HttpServer servidor;
		try {
			// A backlog of 0 lets the system choose the queue length.
			servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
		} catch (SocketException falha) {
			/* Distinguir o motivo da falha dá instrução diferente ao usuário. */
			Ocupacao ocupacao = classificarFalhaDeBind(porta, falha);
			// Records the classification, or an empty first slot, plus the exception class and
			// message, so the app can read them later through ultimaFalhaAoLigar.
			ultimaFalha = new String[] { ocupacao == null ? "" : ocupacao.name(),
				falha.getClass().getName(), String.valueOf(falha.getMessage()) };
			// Unclassified failures propagate unchanged; classified ones carry a message the user
			// can act on.
			if (ocupacao == null) throw falha;
			throw new PortaOcupada(porta, ocupacao, falha);
		}
		// HttpServer matches contexts by path prefix, so each handler also receives longer paths
		// under its name.
		servidor.createContext("/status", this::status);
		servidor.createContext("/parear", this::parear);
		servidor.createContext("/certificado", this::certificado);
		servidor.createContext("/drivers", this::drivers);
		servidor.createContext("/abrirToken", this::abrirToken);
		servidor.createContext("/a3/deteccao", this::deteccaoA3);
		servidor.createContext("/assinar", this::assinar);
		/* Duas threads daemon, para não segurar o encerramento do aplicativo. */
		ExecutorService trabalhadores = Executors.newFixedThreadPool(2, new ThreadFactory() {
			private final AtomicInteger n = new AtomicInteger();

			@Override
			public Thread newThread(Runnable tarefa) {
				Thread t = new Thread(tarefa, "lexsigner-agente-" + porta + "-" + n.incrementAndGet());
				t.setDaemon(true);
				return t;
			}
		});
		// The executor must be attached before start, because the server uses it from then on.
		servidor.setExecutor(trabalhadores);
		servidor.start();
		this.servidor = servidor;
		this.executor = trabalhadores;
		// A successful start clears the failure that an earlier attempt recorded.
		ultimaFalha = null;
		// The first code is issued only after the server is up; novoCodigo also bumps the
		// generation and notifies the app.
		novoCodigo();
	}

	/** A última tentativa de ligação que não chegou ao ar. */
	private static volatile String[] ultimaFalha;

	/**
	 * The failure is static and shared by all agents; the clone keeps callers from changing the
	 * stored array.
	 */
	public static String[] ultimaFalhaAoLigar() {
		String[] falha = ultimaFalha;
		return falha == null ? null : falha.clone();
	}

	public synchronized void parar() {
		// The generation is bumped first, so an abrirToken already in progress finds it changed
		// and closes the session it opened.
		geracao++;
		if (servidor != null) {
			// stop(0) does not wait for exchanges in flight to finish.
			servidor.stop(0);
			servidor = null;
		}
		// shutdownNow interrupts busy workers; the field is kept so aguardarParado can join them.
		if (executor != null) executor.shutdownNow();
		token = null;
		origemPareada = null;
		codigoPareamento = null;
		// Only the page's credential is closed; the app's credential from the supplier is left
		// alone.
		esquecerCredencialDaPagina();
		aoMudarEstado.run();
	}

	/** Fecha o certificado que a página abriu. */
	private void esquecerCredencialDaPagina() {
		Credencial credencial = credencialDaPagina;
		credencialDaPagina = null;
		if (credencial != null) credencial.fechar();
	}

	/**
	 * Espera as threads do agente terminarem depois de parado. Devolve false
	 * se o servidor ainda está ligado.
	 */
	public boolean aguardarParado(long livreEm) throws InterruptedException {
		// The executor is read under the lock, but the wait happens outside it, so parar and
		// iniciar are not blocked meanwhile.
		ExecutorService juntar;
		synchronized (this) {
			if (servidor != null) return false;
			juntar = executor;
		}
		// A null executor means the agent never started, so there is nothing to wait for.
		return juntar == null || juntar.awaitTermination(livreEm, TimeUnit.MILLISECONDS);
	}

	public boolean isAtivo() {
		return servidor != null;
	}

	public boolean isPareado() {
		// Pairing is signalled by the origin, which parear sets under the same lock as the token.
		return origemPareada != null;
	}

	public String getCodigo() {
		return codigoPareamento;
	}

	public String getOrigemPareada() {
		return origemPareada;
	}

	public int getAssinaturasFeitas() {
		return assinaturasFeitas;
	}

	/** Porta em que este agente tentou (ou está) ouvindo. */
	public int getPorta() {
		return porta;
	}

	/** O endereço em que o servidor de fato aceita, ou null com ele parado. */
	public synchronized InetSocketAddress enderecoLocal() {
		return servidor == null ? null : servidor.getAddress();
	}

	// --- pareamento ------------------------------------------------------

	/** Porta indisponível, com instrução que o usuário consiga seguir. */
	public static final class PortaOcupada extends IOException {
		private static final long serialVersionUID = 1L;

		public final int porta;
		public final Ocupacao ocupacao;

		/**
		 * The message is built from the occupation, so getMessage is ready to show to the user.
		 */
		PortaOcupada(int porta, Ocupacao ocupacao, IOException causa) {
			super(texto(porta, ocupacao), causa);
			this.porta = porta;
			this.ocupacao = ocupacao;
		}

		private static String texto(int porta, Ocupacao ocupacao) {
			switch (ocupacao) {
				case OUTRO_LEXSIGNER:
					return "Outro LexSigner já atende o navegador nesta máquina: outra janela, "
						+ "ou a de outro usuário conectado ao computador. Use aquele, ou desligue "
						+ "o agente nele antes de ligar aqui.";
				case OUTRO_PROGRAMA:
					return "A porta " + porta + ", pela qual a página fala com o LexSigner, "
						+ "está sendo usada por outro programa. Feche esse programa e ligue o "
						+ "agente de novo.";
				case NAO_RESPONDEU:
					return "Um programa aceita conexões na porta " + porta + ", mas não "
						+ "respondeu ao LexSigner. Pode ser outro LexSigner ocupado, com um "
						+ "aviso aberto ou assinando um lote, em outra janela ou de outro "
						+ "usuário conectado; ou outro programa. Confira as outras janelas do "
						+ "LexSigner antes de fechar qualquer programa.";
				case RESERVADA:
					return "O sistema não deixa o LexSigner usar a porta " + porta + ": ela está "
						+ "reservada. No Windows, o Hyper-V, o WSL e o Docker reservam faixas de "
						+ "portas (o comando netsh int ipv4 show excludedportrange protocol=tcp "
						+ "lista as faixas), e um programa de segurança também pode bloquear a "
						+ "porta.";
				// Reached for SEM_CONEXAO: the bind was refused although nothing accepted a
				// connection on the port.
				default:
					return "Nenhum programa atende na porta " + porta + ", mas o sistema não "
						+ "deixou o LexSigner usá-la. Pode ser a porta ainda sendo liberada, "
						+ "logo depois de desligar o agente ou de fechar outro LexSigner. Tente "
						+ "de novo em instantes.";
			}
		}
	}

	/** Quem ocupa a porta do agente, ou por que o sistema a recusou. */
	public enum Ocupacao {
		/** A porta respondeu com a marca do LexSigner. */
		OUTRO_LEXSIGNER,
		/** A porta respondeu, mas sem a marca do LexSigner. */
		OUTRO_PROGRAMA,
		/** A porta aceitou a conexão, mas não respondeu a tempo. */
		NAO_RESPONDEU,
		/** Ninguém aceitou a conexão. */
		SEM_CONEXAO,
		/** O sistema vetou o uso da porta. */
		RESERVADA
	}

	/** Prazo de conexão e de resposta da sonda. */
	private static final int PRAZO_SONDA_MS = 1500;

	/** Trecho que identifica a resposta de `/status` de um LexSigner. */
	private static final String MARCA_DO_LEXSIGNER = "\"aplicativo\":\"LexSigner\"";

	/** Origem que a sonda apresenta, para um LexSigner aceitar o pedido. */
	private static final String ORIGEM_DA_SONDA = "https://portal.example";

	/**
	 * 180000 ms is the 180-second life of a pairing code.
	 */
	private static final long VALIDADE_CODIGO = 180000L;
	/**
	 * The fifth wrong code in a row rotates the code.
	 */
	private static final int MAXIMO_TENTATIVAS = 5;

	/** Pergunta a quem ocupa a porta se é um LexSigner. */
	static Ocupacao sondarPorta(int porta) {
		// Connects, sends a minimal /status request, then reads up to 4 KiB within the deadline
		// while looking for the marker.
		Socket tentativa = new Socket();
		try {
			try {
				// Refused or timed out after 1500 ms means nobody is listening, even though the
				// bind failed.
				tentativa.connect(new InetSocketAddress("127.0.0.1", porta), PRAZO_SONDA_MS);
			}
			catch (IOException ninguemOuve) {
				return Ocupacao.SEM_CONEXAO;
			}
			// A single deadline covers all reads after connecting, so the whole reading phase
			// stays under 1.5 s.
			long prazo = System.nanoTime() + PRAZO_SONDA_MS * 1_000_000L;
			OutputStream envio = tentativa.getOutputStream();
			// An allowed Origin gets a peer agent past its preflight, so it answers /status
			// instead of 403. Connection: close makes the peer end the stream after its reply.
			envio.write(("GET /status HTTP/1.1\r\nHost: 127.0.0.1:" + porta
				+ "\r\nOrigin: " + ORIGEM_DA_SONDA + "\r\nConnection: close\r\n\r\n")
				.getBytes(StandardCharsets.ISO_8859_1));
			envio.flush();
			InputStream entrada = tentativa.getInputStream();
			byte[] resposta = new byte[4096];
			int lidos = 0;
			while (lidos < resposta.length) {
				// Example: 400 ms after connecting, restam is 1100 and that becomes the read
				// timeout.
				long restam = (prazo - System.nanoTime()) / 1_000_000L;
				// Under 1 ms, integer division gives 0, and the loop stops here instead of calling
				// setSoTimeout(0), which would mean no timeout at all.
				if (restam <= 0) break;
				tentativa.setSoTimeout((int) restam);
				int chegou;
				try {
					chegou = entrada.read(resposta, lidos, resposta.length - lidos);
				}
				catch (SocketTimeoutException calou) {
					break;
				}
				if (chegou < 0) break;
				lidos += chegou;
				// The whole buffer is decoded again after each chunk, so a marker split across two
				// reads is still found.
				if (new String(resposta, 0, lidos, StandardCharsets.UTF_8)
					.contains(MARCA_DO_LEXSIGNER)) return Ocupacao.OUTRO_LEXSIGNER;
			}
			// Some bytes without the marker mean another program answered; no bytes at all mean it
			// stayed silent.
			return lidos > 0 ? Ocupacao.OUTRO_PROGRAMA : Ocupacao.NAO_RESPONDEU;
		}
		catch (IOException engasgou) {
			// Any I/O error after the connection was made counts as not responding.
			return Ocupacao.NAO_RESPONDEU;
		}
		finally {
			try {
				tentativa.close();
			}
			catch (IOException ignorado) {
			}
		}
	}

	static Ocupacao classificarFalhaDeBind(int porta, SocketException falha) {
		// An address in use is checked by asking the holder; any other SocketException is judged
		// by its message.
		if (falha instanceof BindException) return sondarPorta(porta);
		/* Permissão negada: porta reservada ou bloqueada pelo sistema. */
		String dita = String.valueOf(falha.getMessage()).toLowerCase(Locale.ROOT);
		if (dita.contains("permission denied")
			|| dita.contains("forbidden by its access permissions")) return Ocupacao.RESERVADA;
		// Null makes iniciar rethrow the original exception.
		return null;
	}

	/**
	 * Drops any pairing and any page-opened credential; the app can call it to force a fresh code.
	 */
	public synchronized void novoCodigo() {
		geracao++;
		// nextInt(1_000_000) gives 0 to 999999, and %06d pads it, so 4217 becomes "004217".
		codigoPareamento = String.format("%06d", aleatorio.nextInt(1_000_000));
		// The expiry uses wall-clock time and is checked against the same clock in parear.
		expiraCodigoEm = System.currentTimeMillis() + VALIDADE_CODIGO;
		tentativasDeCodigo = 0;
		token = null;
		origemPareada = null;
		esquecerCredencialDaPagina();
		aoMudarEstado.run();
	}

	// --- rotas -----------------------------------------------------------

	private void status(HttpExchange r) throws IOException {
		// Requires an allowed origin but no token. The reply starts with the marker that
		// sondarPorta looks for.
		if (preflight(r)) return;
		responder(r, 200, "{\"aplicativo\":\"LexSigner\",\"pareado\":" + (token != null) + "}");
	}

	/** Troca o código exibido no aplicativo pelo token que autoriza as outras rotas. */
	private void parear(HttpExchange r) throws IOException {
		if (preflight(r)) return;
		// The body is read outside the lock, so a slow client does not hold up the other routes.
		String dito = extrair(new String(lerTudo(r.getRequestBody(), MAXIMO_CORPO_PEQUENO),
			StandardCharsets.UTF_8), "codigo");

		String emitido;
		synchronized (this) {
			if (codigoPareamento == null) {
				responder(r, 409, "{\"erro\":\"O agente não está aguardando pareamento.\"}");
				return;
			}
			// An expired code is replaced before answering, which also bumps the generation.
			if (System.currentTimeMillis() > expiraCodigoEm) {
				novoCodigo();
				responder(r, 403, "{\"erro\":\"O código expirou. Veja o novo no aplicativo.\"}");
				return;
			}
			if (token != null) {
				responder(r, 409, "{\"erro\":\"Já há uma página pareada. Desligue e ligue o "
					+ "agente no aplicativo para parear outra.\"}");
				return;
			}
			/* Comparação em tempo constante, para o tempo não dizer os dígitos. */
			boolean confere = dito != null && MessageDigest.isEqual(
				codigoPareamento.getBytes(StandardCharsets.UTF_8),
				dito.trim().getBytes(StandardCharsets.UTF_8));
			// trim lets "123456 " match; any other length difference fails isEqual.
			if (!confere) {
				tentativasDeCodigo++;
				// Example: the fourth wrong code gets 403, and the fifth gets 429 along with a new
				// code.
				if (tentativasDeCodigo >= MAXIMO_TENTATIVAS) {
					novoCodigo();
					responder(r, 429, "{\"erro\":\"Tentativas demais. Um código novo apareceu "
						+ "no aplicativo.\"}");
					return;
				}
				responder(r, 403, "{\"erro\":\"Código incorreto.\"}");
				return;
			}
			// Token and origin are set together under the lock; adding an origin already in the
			// set changes nothing.
			emitido = token = novoToken();
			origemPareada = origem(r);
			origensConhecidas.add(origemPareada);
			// With the code cleared, any later parear gets 409 until a new code is issued.
			codigoPareamento = null;
		}
		// The callback runs after the lock is released, so it never runs while holding the agent's
		// monitor.
		aoMudarEstado.run();
		responder(r, 200, "{\"token\":\"" + emitido + "\"}");
	}

	// --- certificado -----------------------------------------------------

	/** Certificado que vale agora: o que a página abriu, ou o do app. */
	private Credencial credencialAtual() {
		// The page's credential wins; the supplier is asked fresh on each call.
		return credencialDaPagina != null ? credencialDaPagina : credencial.get();
	}

	/** Quem é o certificado, para a página mostrar antes de mandar o lote. */
	private void certificado(HttpExchange r) throws IOException {
		// preflight runs first, so CORS headers and origin rejection happen before the token is
		// checked.
		if (preflight(r) || !autorizado(r)) return;
		Credencial c = credencialAtual();
		if (c == null) {
			responder(r, 409, "{\"erro\":\"Nenhum certificado aberto no aplicativo.\"}");
			return;
		}
		X509Certificate x = c.getCertificado();
		// A new formatter per request, because SimpleDateFormat is not thread-safe and two workers
		// may run at once.
		SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy");
		responder(r, 200, "{" + "\"titular\":\"" + escapar(c.titular()) + "\","
			+ "\"tipo\":\"" + c.getTipo() + "\","
			+ "\"validoAte\":\"" + f.format(x.getNotAfter()) + "\","
			+ "\"vencido\":" + c.vencido() + "}");
	}

	// --- assinatura ------------------------------------------------------

	/**
	 * Assina o lote depois que o usuário confirma cada arquivo pelo nome,
	 * pelo tamanho e pelo começo do hash.
	 *
	 * O corpo é um cabeçalho UTF-8, com uma linha "arquivo:tamanho|nome" por
	 * arquivo, seguido de "\n\n" e dos bytes de todos os arquivos em sequência.
	 */
	private void assinar(HttpExchange r) throws IOException {
		if (preflight(r) || !autorizado(r)) return;

		// The whole batch is held in memory, up to 256 MiB; lerTudo throws once the body passes
		// that limit.
		byte[] corpo = lerTudo(r.getRequestBody(), MAXIMO_CORPO_LOTE);
		// Only the first blank line splits the header from the data, so file bytes may contain
		// "\n\n" freely.
		int fim = indiceDe(corpo, "\n\n".getBytes(StandardCharsets.UTF_8));
		if (fim < 0) {
			responder(r, 400, "{\"erro\":\"Requisição malformada.\"}");
			return;
		}
		String cabecalho = new String(corpo, 0, fim, StandardCharsets.UTF_8);
		// A missing formato, or any value other than "destacada", gives an attached signature.
		boolean anexada = !"destacada".equals(extrair(cabecalho, "formato"));

		/* Cabeçalho inválido vira 400 com uma mensagem que o usuário entenda. */
		List<String> nomes = new ArrayList<>();
		List<Integer> tamanhos = new ArrayList<>();
		long declarado = 0;
		// Lines without the prefix are skipped, which lets a formato line sit among the file
		// lines.
		for (String l : cabecalho.split("\n")) {
			if (!l.startsWith("arquivo:")) continue;
			// substring(8) drops the prefix, and the limit of 2 keeps any '|' in the name.
			// "arquivo:1024|a|b.pdf" gives size 1024 and name "a|b.pdf".
			String[] campos = l.substring(8).split("\\|", 2);
			long tamanho;
			try {
				tamanho = Long.parseLong(campos[0].trim());
			}
			catch (NumberFormatException ruim) {
				responder(r, 400, "{\"erro\":\"Tamanho de arquivo inválido no cabeçalho.\"}");
				return;
			}
			// The per-file cap keeps the int cast below exact.
			if (tamanho < 0 || tamanho > MAXIMO_CORPO_LOTE) {
				responder(r, 400, "{\"erro\":\"Tamanho de arquivo fora do permitido.\"}");
				return;
			}
			declarado += tamanho;
			tamanhos.add((int) tamanho);
			// A line with no '|' gets the placeholder name "arquivo".
			nomes.add(campos.length > 1 ? campos[1].trim() : "arquivo");
			// Checked after adding, so the 51st file line is the one rejected.
			if (nomes.size() > MAXIMO_ARQUIVOS) {
				responder(r, 400, "{\"erro\":\"Máximo de " + MAXIMO_ARQUIVOS
					+ " arquivos por lote.\"}");
				return;
			}
		}
		if (nomes.isEmpty()) {
			responder(r, 400, "{\"erro\":\"Nenhum arquivo na requisição.\"}");
			return;
		}
		/* Os tamanhos declarados têm de somar exatamente o corpo recebido. */
		long restante = corpo.length - (fim + 2);
		// Example: with "\n\n" at index 10 and a 110-byte body, restante is 98, so files of 40 and
		// 58 bytes pass.
		if (declarado != restante) {
			responder(r, 400, "{\"erro\":\"O cabeçalho declara " + declarado
				+ " bytes e o corpo traz " + restante + ".\"}");
			return;
		}

		// Taken once, so every file in the batch is signed with the same credential, even if the
		// page opens another one meanwhile.
		Credencial c = credencialAtual();
		if (c == null) {
			responder(r, 409, "{\"erro\":\"Nenhum certificado disponível.\"}");
			return;
		}

		/* A confirmação mostra nomes, tamanhos e o começo do hash, nunca o conteúdo. */
		List<String> descricoes = new ArrayList<>();
		// Walks the body in header order; each file's slice starts where the previous one ended.
		int posicao = fim + 2;
		for (int i = 0; i < nomes.size(); i++) {
			int tamanho = tamanhos.get(i);
			descricoes.add(limparParaTela(nomes.get(i)) + "  (" + TipoArquivo.tamanhoLegivel(tamanho)
				+ " · SHA-256 " + resumoCurto(corpo, posicao, tamanho) + ")");
			posicao += tamanho;
		}
		// The origin shown is cleaned for the screen; this call blocks the worker until the user
		// answers.
		if (!confirmador.confirmar(limparParaTela(origemPareada), descricoes)) {
			responder(r, 403, "{\"erro\":\"Assinatura recusada no aplicativo.\"}");
			return;
		}

		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		StringBuilder tamanhosAssinados = new StringBuilder();
		int pos = fim + 2;
		// A fresh temporary folder per request keeps concurrent batches apart.
		File pasta = Files.createTempDirectory("assinador-agente").toFile();
		try {
			for (int i = 0; i < nomes.size(); i++) {
				int tamanho = tamanhos.get(i);
				// Files are named by index, never by the page's names, so those names never reach
				// a file path.
				File entrada = new File(pasta, "e" + i);
				try (OutputStream os = Files.newOutputStream(entrada.toPath())) {
					os.write(corpo, pos, tamanho);
				}
				pos += tamanho;

				// MotorAssinatura returns the signed file, which is read back whole and appended
				// to the reply.
				File assinado = MotorAssinatura.assinar(entrada, c, anexada);
				byte[] bytes = Files.readAllBytes(assinado.toPath());
				saida.write(bytes);
				if (tamanhosAssinados.length() > 0) tamanhosAssinados.append(",");
				// X-Tamanhos holds the signed sizes in order, such as "2048,3100", so the page can
				// split the concatenated reply.
				tamanhosAssinados.append(bytes.length);
				// Counted per file, so files signed before a later failure are still counted.
				synchronized (this) {
					assinaturasFeitas++;
				}

				// Files are deleted as soon as they are read, so the folder never holds more than
				// one pair.
				entrada.delete();
				assinado.delete();
			}
		}
		catch (Exception falha) {
			/* Uma falha no meio devolve só o erro, sem lote parcial. */
			responder(r, 500, "{\"erro\":\"" + escapar(String.valueOf(falha.getMessage())) + "\"}");
			// The finally block still runs after this return, removing the folder and notifying
			// the app on failure too.
			return;
		}
		finally {
			// apagar removes only direct children, which is enough because the files are created
			// flat in the folder.
			apagar(pasta);
			aoMudarEstado.run();
		}

		byte[] resultado = saida.toByteArray();
		// The binary reply cannot go through responder, which sends JSON, so the CORS headers are
		// set here by hand.
		cabecalhosCORS(r);
		r.getResponseHeaders().set("Content-Type", "application/octet-stream");
		r.getResponseHeaders().set("X-Tamanhos", tamanhosAssinados.toString());
		// Without this header, browser script could not read X-Tamanhos.
		r.getResponseHeaders().set("Access-Control-Expose-Headers", "X-Tamanhos");
		r.sendResponseHeaders(200, resultado.length);
		try (OutputStream os = r.getResponseBody()) {
			os.write(resultado);
		}
	}

	// --- drivers de token ------------------------------------------------

	/**
	 * Lista os drivers PKCS#11 instalados para a página escolher na hora de
	 * abrir o token. Cada um recebe um identificador novo e imprevisível.
	 */
	private void drivers(HttpExchange r) throws IOException {
		if (preflight(r) || !autorizado(r)) return;
		// Detection runs outside the lock; only the map update and the reply are serialized.
		Map<String, File> instalados = PKCS11.detectar();
		synchronized (driversPorId) {
			// Ids from an earlier listing stop working, and abrirToken then answers 400.
			driversPorId.clear();
			StringBuilder json = new StringBuilder("{\"drivers\":[");
			boolean primeiro = true;
			int i = 0;
			for (Map.Entry<String, File> e : instalados.entrySet()) {
				// The index keeps ids distinct within one listing; the random 64 bits make them
				// unguessable.
				String id = "drv" + (i++) + "-" + Long.toHexString(aleatorio.nextLong());
				driversPorId.put(id, e.getValue());
				if (!primeiro) json.append(",");
				primeiro = false;
				json.append("{\"id\":\"").append(escapar(id)).append("\",")
					.append("\"rotulo\":\"").append(escapar(e.getKey())).append("\"}");
			}
			json.append("]}");
			// Answering inside the lock keeps a concurrent listing from replacing the map between
			// the update and this reply.
			responder(r, 200, json.toString());
		}
	}

	/** Diz à página se há token A3 conectado, de que família e se está pronto. */
	private void deteccaoA3(HttpExchange r) throws IOException {
		if (preflight(r) || !autorizado(r)) return;
		DetectorToken.Deteccao achado;
		try {
			// Only RuntimeException is caught; it becomes a 500 carrying its message.
			achado = DetectorToken.detectar();
		}
		catch (RuntimeException negativo) {
			responder(r, 500, "{\"erro\":\"" + escapar(String.valueOf(negativo.getMessage())) + "\"}");
			return;
		}
		StringBuilder evidencias = new StringBuilder("[");
		for (int i = 0; i < achado.evidencias.size(); i++)
			evidencias.append(i > 0 ? "," : "").append("\"").append(escapar(achado.evidencias.get(i))).append("\"");
		evidencias.append("]");
		// Locale.ROOT forces a dot as the decimal separator, since a comma would break the JSON.
		responder(r, 200, "{\"hardware\":" + achado.hardwarePresente
			+ ",\"familia\":\"" + escapar(achado.familia) + "\""
			+ ",\"confianca\":" + String.format(Locale.ROOT, "%.2f", achado.confianca)
			+ ",\"pronta\":" + achado.pronta()
			+ ",\"modoIntelNecessario\":" + achado.precisaModoIntel
			+ ",\"outroModoNecessario\":" + achado.precisaModoIntel
			+ ",\"outroModo\":\"" + ModoAlternativo.idDestaPlataforma() + "\""
			+ ",\"rotuloOutroModo\":\"" + escapar(ModoAlternativo.rotuloDestaPlataforma()) + "\""
			+ ",\"evidencias\":" + evidencias + "}");
	}

	/**
	 * Abre o token que a página escolheu num dos drivers da consulta anterior.
	 * O arquivo não vem da página: vem só o identificador, e o identificador
	 * vem de uma consulta que o agente fez e guardou.
	 */
	private void abrirToken(HttpExchange r) throws IOException {
		if (preflight(r)) return;
		/* Lida antes de abrir: se o agente mudar de geração no meio, a sessão nova é descartada. */
		long geracaoDestePedido;
		synchronized (this) {
			// The generation is read before anything else, so a reset during the user's
			// confirmation is noticed later.
			geracaoDestePedido = geracao;
		}
		if (!autorizado(r)) return;

		String corpo = new String(lerTudo(r.getRequestBody(), MAXIMO_CORPO_PEQUENO), StandardCharsets.UTF_8);
		String id = extrair(corpo, "driverId");
		if (id == null || id.isEmpty()) {
			responder(r, 400, "{\"erro\":\"Informe o driverId obtido em /drivers.\"}");
			return;
		}
		File drivers;
		synchronized (driversPorId) {
			drivers = driversPorId.get(id);
		}
		// isFile is checked again because the driver may have been removed since it was listed.
		if (drivers == null || !drivers.isFile()) {
			responder(r, 400, "{\"erro\":\"Driver desconhecido. Consulte /drivers de novo.\"}");
			return;
		}
		// A ROSETTA verdict gets 409 with a machine-readable motivo, so the page can offer the
		// alternative mode; any other non-native verdict gets 400.
		SondaA3.Achado achado = SondaA3.inspecionarManual(drivers);
		if (achado.veredito != MachO.Veredito.NATIVA) {
			if (achado.veredito == MachO.Veredito.ROSETTA) {
				responder(r, 409, "{\"motivo\":\"modo_intel_necessario\","
					+ "\"modo\":\"" + ModoAlternativo.idDestaPlataforma() + "\","
					+ "\"rotuloModo\":\"" + escapar(ModoAlternativo.rotuloDestaPlataforma()) + "\","
					+ "\"familia\":\"" + escapar(achado.familia) + "\","
					+ "\"erro\":\"" + escapar(SondaA3.orientacao(achado)) + "\"}");
			}
			else responder(r, 400, "{\"erro\":\"" + escapar(SondaA3.orientacao(achado)) + "\"}");
			return;
		}
		if (abridorDeToken == null) {
			responder(r, 501, "{\"erro\":\"Este aplicativo não abre token pela página.\"}");
			return;
		}
		Credencial aberto;
		try {
			// Called without the lock, since opening may wait on the user and the token.
			aberto = abridorDeToken.abrir(limparParaTela(origemPareada), drivers);
		}
		catch (Exception negativo) {
			/* PKCS11.explicar põe a falha em palavras para o usuário. */
			responder(r, 500, "{\"erro\":\"" + escapar(PKCS11.explicar(negativo)) + "\"}");
			return;
		}
		if (aberto == null) {
			responder(r, 403, "{\"erro\":\"Abertura do token recusada no aplicativo.\"}");
			return;
		}

		Credencial desmontar = null;
		/* Só vale se o agente continua ligado e na mesma geração do pedido. */
		boolean descartada = false;
		synchronized (this) {
			// Example: the request read generation 7, then the user asked for a new code and it
			// became 8; the session is refused and closed.
			if (servidor != null && geracao == geracaoDestePedido) {
				desmontar = credencialDaPagina;
				credencialDaPagina = aberto;
			}
			else descartada = true;
		}
		if (descartada) {
			/* Fecha a sessão recém-aberta para não deixar o token autenticado. */
			aberto.fechar();
			responder(r, 409, "{\"erro\":\"O agente foi desligado enquanto o token era aberto. "
				+ "A sessão foi fechada.\"}");
			return;
		}
		// The replaced credential is closed outside the lock; the identity check keeps the new one
		// from being closed.
		if (desmontar != null && desmontar != aberto) desmontar.fechar();
		aoMudarEstado.run();

		X509Certificate x = aberto.getCertificado();
		SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy");
		responder(r, 200, "{\"titular\":\"" + escapar(aberto.titular()) + "\","
			+ "\"tipo\":\"A3\","
			+ "\"validoAte\":\"" + f.format(x.getNotAfter()) + "\","
			+ "\"vencido\":" + aberto.vencido() + "}");
	}

	/** Primeiros 4 bytes do SHA-256 do trecho, em hexadecimal, para a confirmação. */
	private static String resumoCurto(byte[] bytes, int pos, int tamanho) {
		try {
			// A new digest per call, so concurrent batches share no state.
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			sha.update(bytes, pos, tamanho);
			byte[] d = sha.digest();
			StringBuilder hex = new StringBuilder();
			// Four bytes make 8 hex characters, such as "3fa01c9e".
			for (int i = 0; i < 4; i++) hex.append(String.format("%02x", d[i]));
			return hex.toString();
		}
		catch (Exception ruim) {
			// "?" appears in place of the hash if the digest cannot be computed.
			return "?";
		}
	}

	/**
	 * Prepara texto vindo da página para a tela: corta em 160 caracteres,
	 * escapa HTML e troca caracteres de controle por espaço.
	 */
	public static String limparParaTela(String s) {
		if (s == null) return "";
		// A 200-character name keeps its first 160 characters plus "…".
		String recorte = s.length() > 160 ? s.substring(0, 160) + "…" : s;
		StringBuilder limpo = new StringBuilder(recorte.length());
		for (int i = 0; i < recorte.length(); i++) {
			char c = recorte.charAt(i);
			if (c == '<') limpo.append("&lt;");
			else if (c == '>') limpo.append("&gt;");
			else if (c == '&') limpo.append("&amp;");
			else if (c == '"') limpo.append("&quot;");
			else if (c < 0x20) limpo.append(' ');
			else limpo.append(c);
		}
		return limpo.toString();
	}

	// --- utilitários -----------------------------------------------------

	private boolean autorizado(HttpExchange r) throws IOException {
		String enviado = r.getRequestHeaders().getFirst("X-Token");
		// An unpaired agent (token null) or a missing header fails before the constant-time
		// comparison.
		if (token == null || enviado == null || !MessageDigest.isEqual(
			token.getBytes(StandardCharsets.UTF_8), enviado.getBytes(StandardCharsets.UTF_8))) {
			responder(r, 401, "{\"erro\":\"Não pareado. Digite o código exibido no aplicativo.\"}");
			return false;
		}
		/* Um pareamento não muda de origem no meio do caminho. */
		String agora = origem(r);
		// A valid token sent from a different origin is still refused.
		if (origemPareada != null && !origemPareada.equals(agora)) {
			responder(r, 403, "{\"erro\":\"Origem diferente da que fez o pareamento.\"}");
			return false;
		}
		return true;
	}

	private static String origem(HttpExchange r) {
		String o = r.getRequestHeaders().getFirst("Origin");
		// A missing Origin becomes "null", which origemPermitida always rejects.
		return o == null ? "null" : o;
	}

	private boolean preflight(HttpExchange r) throws IOException {
		cabecalhosCORS(r);
		// The preflight gets 204 with no body (-1). The allow headers were set only if the origin
		// is allowed, so the browser blocks the rest.
		if ("OPTIONS".equalsIgnoreCase(r.getRequestMethod())) {
			r.sendResponseHeaders(204, -1);
			r.close();
			return true;
		}
		if (!origemPermitida(origem(r))) {
			/* Origem fora da lista: 403 sem ler o corpo. */
			byte[] corpo = "{\"erro\":\"Origem não autorizada.\"}".getBytes(StandardCharsets.UTF_8);
			r.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			r.sendResponseHeaders(403, corpo.length);
			try (OutputStream os = r.getResponseBody()) { os.write(corpo); }
			return true;
		}
		return false;
	}

	private static final Set<String> ORIGENS_OFICIAIS = new LinkedHashSet<>(Arrays.asList(
		"https://portal.example",
		"https://www.portal.example",
		"https://portal-app.example"));

	/** Localhost só entra com a propriedade de desenvolvimento ligada. */
	static boolean modoDesenvolvimento() {
		// The property is read on every call, so it can be switched without a restart.
		return "true".equalsIgnoreCase(System.getProperty("lexsigner.agente.dev"));
	}

	static boolean origemPermitida(String origem) {
		if (origem == null || origem.isEmpty() || "null".equals(origem)) return false;
		if (ORIGENS_OFICIAIS.contains(origem)) return true;
		return modoDesenvolvimento()
			&& (origem.startsWith("http://localhost:") || origem.startsWith("http://127.0.0.1:"));
	}

	/** Cabeçalhos CORS só para origens permitidas, refletindo a origem do pedido. */
	private void cabecalhosCORS(HttpExchange r) {
		String autorizada = origem(r);
		/* A resposta varia com a origem; sem isto um cache poderia servir a de outra. */
		r.getResponseHeaders().set("Vary", "Origin");
		if (!origemPermitida(autorizada)) return;
		r.getResponseHeaders().set("Access-Control-Allow-Origin", autorizada);
		r.getResponseHeaders().set("Access-Control-Allow-Headers", "Content-Type, X-Token");
		r.getResponseHeaders().set("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
		/* Permite que a página pública fale com um endereço da rede local. */
		r.getResponseHeaders().set("Access-Control-Allow-Private-Network", "true");
		// The browser may reuse a preflight answer for 600 seconds.
		r.getResponseHeaders().set("Access-Control-Max-Age", "600");
	}

	private void responder(HttpExchange r, int codigo, String json) throws IOException {
		byte[] corpo = json.getBytes(StandardCharsets.UTF_8);
		// set replaces headers, so calling this again after preflight leaves no duplicates.
		cabecalhosCORS(r);
		r.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		// The length is the UTF-8 byte count; each accented letter takes two bytes.
		r.sendResponseHeaders(codigo, corpo.length);
		try (OutputStream os = r.getResponseBody()) { os.write(corpo); }
	}

	private String novoToken() {
		// 24 random bytes become 48 hex characters.
		byte[] b = new byte[24];
		aleatorio.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b) s.append(String.format("%02x", x));
		return s.toString();
	}

	/**
	 * 16 KiB for pairing and driver requests, 256 MiB for a signing batch, and at most 50 files
	 * per batch.
	 */
	static final int MAXIMO_CORPO_PEQUENO = 16 * 1024;
	static final int MAXIMO_CORPO_LOTE = 256 * 1024 * 1024;
	static final int MAXIMO_ARQUIVOS = 50;

	private static byte[] lerTudo(InputStream in, int maximo) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[16 * 1024];
		int n;
		// The check comes before the write: with a limit of 16384 and 16000 bytes kept, a
		// 1000-byte chunk throws.
		while ((n = in.read(b)) >= 0) {
			// Zero-byte reads are skipped; only -1 ends the loop.
			if (n == 0) continue;
			if (out.size() + n > maximo) {
				throw new IOException("Conteúdo grande demais para o agente (limite de "
					+ TipoArquivo.tamanhoLegivel(maximo) + ").");
			}
			out.write(b, 0, n);
		}
		return out.toByteArray();
	}

	private static int indiceDe(byte[] buf, byte[] alvo) {
		// Returns the first match, or -1 if the pattern never appears.
		for (int i = 0; i + alvo.length <= buf.length; i++) {
			boolean achou = true;
			for (int j = 0; j < alvo.length; j++) {
				if (buf[i + j] != alvo[j]) { achou = false; break; }
			}
			if (achou) return i;
		}
		return -1;
	}

	/** Aceita "chave:valor", "chave=valor" ou "chave": "valor", por linha ou separado por &. */
	private static String extrair(String texto, String chave) {
		// Takes the first line, or &-separated piece, that matches in any of the three forms.
		for (String linha : texto.split("[\n&]")) {
			linha = linha.trim();
			// "codigo: 123456" and "codigo=123456" both yield "123456".
			if (linha.startsWith(chave + ":")) return linha.substring(chave.length() + 1).trim();
			if (linha.startsWith(chave + "=")) return linha.substring(chave.length() + 1).trim();
			int i = linha.indexOf("\"" + chave + "\"");
			if (i >= 0) {
				// Searches from just past the key's closing quote, so {"codigo":"123456"} yields
				// 123456; an unquoted value is not found this way.
				int a = linha.indexOf('"', i + chave.length() + 2);
				if (a > 0) {
					int b = linha.indexOf('"', a + 1);
					if (b > a) return linha.substring(a + 1, b);
				}
			}
		}
		return null;
	}

	private static String escapar(String s) {
		if (s == null) return "";
		// Backslashes are doubled before quotes are escaped, so the added backslashes are not
		// doubled again.
		return s.replace("\\", "\\\\").replace("\"", "\\\"")
			.replace("\n", " ").replace("\r", " ");
	}

	private static void apagar(File pasta) {
		// Not recursive: only direct children are deleted, then the folder itself.
		File[] arquivos = pasta.listFiles();
		if (arquivos != null) for (File a : arquivos) a.delete();
		pasta.delete();
	}
}
