/*
 * Loads a catalog of token and smart-card families from JSON and answers lookups that map a USB
 * vid:pid pair, an ATR or a reader name to a family id or a display model. carregar keeps one
 * shared instance built by carregarSemCache. That method picks the newer of the on-disk and
 * bundled copies, parses it with interpretarCatalogo and falls back to minimoDeEmergencia.
 * Families are held in ascending prioridade, and every lookup walks them in that order, so the
 * first matching family wins. Keys are normalized at parse time (USB pairs lowercase, ATR prefixes
 * uppercase without spaces, reader terms lowercase), and the lookup methods normalize their inputs
 * the same way.
 */
package com.galleto.assinador;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Catálogo de tokens / smart cards, interpretado pelo {@link Json} do projeto.
 *
 * Um mínimo embutido garante o funcionamento mesmo sem catálogo; a cópia local
 * em disco prevalece sobre a embutida no JAR quando é mais recente.
 *
 * Contrato de leitura: campo desconhecido é ignorado; JSON malformado não lança
 * exceção — cai para o catálogo mínimo de emergência.
 */
public final class CatalogoTokens {

	/** Uma família de token. */
	public static final class Familia {
		public final String id;
		public final String nome;
		/**
		 * Lower values come first: interpretarCatalogo sorts by it and every lookup stops at the
		 * first match, so the lower number wins when two families claim the same key; it is 99
		 * when the JSON omits it.
		 */
		public final int prioridade;
		/** Caminhos das bibliotecas PKCS#11, em ordem de preferência. */
		public final List<String> caminhos;
		/** Pares USB "vid:pid", minúsculos. */
		public final List<String> usbIds;
		/** Prefixos hexadecimais do ATR, maiúsculos, SEM espaços. */
		public final List<String> atrPrefixos;
		/** Termos buscados no NOME da leitora, minúsculos. */
		public final List<String> nomesLeitora;
		public final String bibliotecaPreferida;
		public final boolean embutivel;
		public final String licenca;
		/**
		 * Rotas de download universais: {@code "url|sha256"}.
		 */
		public final List<String> downloadsUniversais;
		/** Modelo do periférico por par USB "vid:pid". */
		public final Map<String, String> modelosUsb = new LinkedHashMap<String, String>();
		/** Pares USB marcados no catálogo como leitora (e não como o próprio token). */
		public final Set<String> usbLeitoras = new HashSet<String>();
		/** Modelo do cartão por prefixo de ATR. */
		public final Map<String, String> modelosAtr = new LinkedHashMap<String, String>();

		/**
		 * Takes the lists as given without copying; modelosUsb, usbLeitoras and modelosAtr start
		 * empty and are filled by the caller after construction.
		 */
		Familia(String id, String nome, int prioridade, List<String> caminhos, List<String> usbIds,
				List<String> atrPrefixos, List<String> nomesLeitora, String bibliotecaPreferida,
				boolean embutivel, String licenca, List<String> downloadsUniversais) {
			this.id = id;
			this.nome = nome;
			this.prioridade = prioridade;
			this.caminhos = caminhos;
			this.usbIds = usbIds;
			this.atrPrefixos = atrPrefixos;
			this.nomesLeitora = nomesLeitora;
			this.bibliotecaPreferida = bibliotecaPreferida;
			this.embutivel = embutivel;
			this.licenca = licenca;
			this.downloadsUniversais = downloadsUniversais;
		}
	}

	/**
	 * Insertion order is the priority order prepared by interpretarCatalogo or minimoDeEmergencia,
	 * and every lookup depends on iterating it in that order.
	 */
	private final Map<String, Familia> familias = new LinkedHashMap<String, Familia>();
	private final String origem;

	private CatalogoTokens(Map<String, Familia> familias, String origem) {
		this.familias.putAll(familias);
		this.origem = origem;
	}

	/**
	 * Shared instance; volatile so the unsynchronized read in carregar sees a fully built catalog
	 * published by another thread.
	 */
	private static volatile CatalogoTokens guardado;

	/** Obtém o catálogo, carregando-o na primeira chamada e guardando-o depois. */
	public static CatalogoTokens carregar() {
		// Double-checked: the common path reads the volatile field once without locking, and the
		// second check under the class lock keeps two first callers from both loading.
		CatalogoTokens c = guardado;
		if (c == null) {
			synchronized (CatalogoTokens.class) {
				if (guardado == null) guardado = carregarSemCache();
				c = guardado;
			}
		}
		return c;
	}

	/** Relê o catálogo, descartando o guardado. */
	public static synchronized CatalogoTokens recarregar() {
		// Synchronized on the class, the same lock carregar takes, so a reload cannot interleave
		// with a first load.
		guardado = carregarSemCache();
		return guardado;
	}

	/**
	 * Pilha: (1) cópia LOCAL se mais recente que a embutida por {@code gerado_em};
	 * (2) cópia EMBUTIDA; (3) catálogo mínimo de emergência. Nunca lança exceção.
	 */
	static CatalogoTokens carregarSemCache() {
		String embutida = lerRecurso("/catalogo/tokens-a3-catalogo.json");
		File arquivo = arquivoLocal();
		String local = (arquivo != null && arquivo.isFile()) ? lerArquivo(arquivo) : null;
		String escolhido = embutida;
		String origem = "jar";
		// The local copy wins only when its gerado_em is strictly greater. With no bundled copy
		// the threshold is 0, so a local file whose gerado_em has no digits is still not chosen
		// and the emergency minimum follows.
		if (local != null && geradoEm(local) > (embutida == null ? 0 : geradoEm(embutida))) {
			escolhido = local;
			origem = "local";
		}
		// Only the chosen copy is parsed: if it is malformed or yields no families the result is
		// the emergency minimum, and the other copy is not tried.
		if (escolhido != null) {
			try {
				Map<String, Familia> fs = interpretarCatalogo(escolhido);
				if (!fs.isEmpty()) return new CatalogoTokens(fs, origem);
			} catch (RuntimeException ignorar) {
				// catálogo malformado -> mínimo de emergência
			}
		}
		return new CatalogoTokens(minimoDeEmergencia(), "emergência");
	}

	private static long geradoEm(String json) {
		try {
			// Keeps only the digits of gerado_em and reads at most the first 14 as a number, so
			// timestamps with different punctuation compare by digit sequence; a value with 17
			// digits keeps its first 14. Any failure, or no digits, counts as 0.
			String g = Json.textoDe(Json.objetoDe(Json.interpretar(json)).get("gerado_em"), "")
					.replaceAll("[^0-9]", "");
			return g.isEmpty() ? 0 : Long.parseLong(g.substring(0, Math.min(14, g.length())));
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static File arquivoLocal() {
		// The lexsigner.catalogo system property replaces the default location entirely; without
		// it and without user.home there is no local copy.
		String sobrescrito = System.getProperty("lexsigner.catalogo");
		if (sobrescrito != null) return new File(sobrescrito);
		if (System.getProperty("user.home") == null) return null;
		return new File(new File(Plataforma.atual().pastaDadosDoUsuario(), "catalogo"),
				"tokens-a3-catalogo.json");
	}

	@SuppressWarnings("unchecked")
	static Map<String, Familia> interpretarCatalogo(String json) {
		Map<String, Familia> mapa = new LinkedHashMap<String, Familia>();
		Map<String, Object> raiz = Json.objetoDe(Json.interpretar(json));
		List<Familia> lidas = new ArrayList<Familia>();
		// Families without an id are skipped; a family's name defaults to its id and its priority
		// to 99.
		for (Object o : Json.listaDe(raiz.get("familias"))) {
			Map<String, Object> f = Json.objetoDe(o);
			String id = Json.textoDe(f.get("id"), "");
			if (id.isEmpty()) continue;
			List<String> usb = new ArrayList<String>();
			Map<String, String> modelosUsb = new LinkedHashMap<String, String>();
			List<String> usbLeitoras = new ArrayList<String>();
			for (Object u : Json.listaDe(f.get("usb_ids"))) {
				Map<String, Object> m = Json.objetoDe(u);
				String vid = Json.textoDe(m.get("vid"), "").toLowerCase(Locale.ROOT);
				String pid = Json.textoDe(m.get("pid"), "").toLowerCase(Locale.ROOT);
				// An entry needs both vid and pid. The same lowercase "vid:pid" string keys
				// usbIds, modelosUsb and usbLeitoras, which is what the lookups query.
				if (!vid.isEmpty() && !pid.isEmpty()) {
					usb.add(vid + ":" + pid);
					String modelo = Json.textoDe(m.get("modelo"), "").trim();
					if (!modelo.isEmpty()) modelosUsb.put(vid + ":" + pid, modelo);
					// Par USB marcado como leitora no catálogo.
					if (Json.logicoDe(m.get("leitora"), false)) usbLeitoras.add(vid + ":" + pid);
				}
			}
			List<String> atr = new ArrayList<String>();
			Map<String, String> modelosAtr = new LinkedHashMap<String, String>();
			for (Object a : Json.listaDe(f.get("atr_prefixos"))) {
				Map<String, Object> m = Json.objetoDe(a);
				// Spaces are removed and letters uppercased so the prefix compares directly
				// against an ATR normalized the same way in the lookups.
				String prefixo = Json.textoDe(m.get("prefixo"), "").replace(" ", "")
						.toUpperCase(Locale.ROOT);
				if (prefixo.isEmpty()) continue;
				atr.add(prefixo);
				// Prefixo sem "modelo" identifica a família, mas não nomeia o cartão.
				String modeloAtr = Json.textoDe(m.get("modelo"), "").trim();
				if (!modeloAtr.isEmpty()) modelosAtr.put(prefixo, modeloAtr);
			}
			List<String> nomes = new ArrayList<String>();
			for (String n : textos(f.get("nomes_leitora"))) nomes.add(n.toLowerCase(Locale.ROOT));
		    List<String> downloads = new ArrayList<String>();
		    for (Object d : Json.listaDe(f.get("downloads"))) {
				Map<String, Object> dm = Json.objetoDe(d);
				List<Object> archs = Json.listaDe(dm.get("arquiteturas"));
				// Só rotas universais: duas ou mais arquiteturas, ou a única "universal".
				if (archs.size() >= 2 || (archs.size() == 1
						&& "universal".equals(Json.textoDe(archs.get(0), "")))) {
					// Each route is stored as one "url|sha256" string; a missing field leaves its
					// side empty.
					downloads.add(Json.textoDe(dm.get("url"), "") + "|"
							+ Json.textoDe(dm.get("sha256"), ""));
				}
			}
			Familia fam = new Familia(id,
					Json.textoDe(f.get("nome"), id),
					Json.inteiroDe(f.get("prioridade"), 99),
					textos(f.get("bibliotecas_pkcs11")),
					usb, atr, nomes,
					Json.textoDe(f.get("biblioteca_preferida"), ""),
					Json.logicoDe(f.get("embutivel"), false),
					Json.textoDe(f.get("licenca"), ""),
					downloads);
			fam.modelosUsb.putAll(modelosUsb);
			fam.usbLeitoras.addAll(usbLeitoras);
			fam.modelosAtr.putAll(modelosAtr);
			lidas.add(fam);
		}
		// Collections.sort is stable, so families with equal priority keep their order from the
		// file.
		Collections.sort(lidas, new Comparator<Familia>() {
			public int compare(Familia a, Familia b) {
				return Integer.compare(a.prioridade, b.prioridade);
			}
		});
		// A repeated id replaces the earlier family's value but, in a LinkedHashMap, keeps the
		// position of its first insertion.
		for (Familia fam : lidas) mapa.put(fam.id, fam);
		return mapa;
	}

	@SuppressWarnings("unchecked")
	private static List<String> textos(Object o) {
		List<String> r = new ArrayList<String>();
		// Items that are not strings are dropped without notice.
		for (Object item : Json.listaDe(o)) if (item instanceof String) r.add((String) item);
		return r;
	}

	/** Mínimo de emergência, usado quando nenhum catálogo pode ser lido. */
	public static Map<String, Familia> minimoDeEmergencia() {
		// Inserted in priority order 1, 2, 3, 10, which the map must keep because it is not sorted
		// again. opensc has no USB pairs, ATR prefixes or reader terms, so no lookup returns it;
		// it only supplies library paths.
		Map<String, Familia> mapa = new LinkedHashMap<String, Familia>();
		mapa.put("safenet_sac", new Familia("safenet_sac", "Thales / SafeNet (eToken, IDPrime)", 1,
				Arrays.asList("/Library/Frameworks/eToken.framework/Versions/A/libeToken.dylib",
				"/usr/local/lib/libeToken.dylib", "/usr/local/lib/libeTPkcs11.dylib"),
				Arrays.asList("0529:0620", "0529:0600"), Collections.<String>emptyList(),
				Arrays.asList("safenet", "etoken", "aladdin", "token jc"),
				"/Library/Frameworks/eToken.framework/Versions/A/libeToken.dylib", true,
				            "proprietária Thales", Collections.<String>emptyList()));
		mapa.put("safesign_aet", new Familia("safesign_aet", "SafeSign (G+D StarSign)", 2,
				Arrays.asList("/Applications/tokenadmin.app/Contents/Frameworks/libaetpkss.dylib",
				"/usr/local/lib/libaetpkss.dylib"),
				Arrays.asList("1059:0017"), Collections.<String>emptyList(),
				Arrays.asList("starsign", "giesecke", "g+d"),
				"/Applications/tokenadmin.app/Contents/Frameworks/libaetpkss.dylib", true,
				            "proprietária A.E.T./G+D", Collections.<String>emptyList()));
		mapa.put("feitian_epass2003", new Familia("feitian_epass2003", "Feitian ePass2003", 3,
				Arrays.asList("/usr/local/lib/libcastle.1.0.0.dylib", "/usr/local/lib/libcastle.dylib"),
				Arrays.asList("096e:0807", "096e:080a", "096e:0503", "096e:0507"), Collections.<String>emptyList(),
				Arrays.asList("feitian", "epass", "entersafe"),
				"/usr/local/lib/libcastle.1.0.0.dylib", true,
				            "SDK Feitian", Collections.<String>emptyList()));
		// Only one pair per family gets a model; the other pairs still identify the family in
		// familiaPorUsb but give modeloDe no USB model.
		mapa.get("safenet_sac").modelosUsb.put("0529:0620", "SafeNet eToken 5110");
		mapa.get("safesign_aet").modelosUsb.put("1059:0017", "G+D StarSign Crypto USB Token");
		mapa.get("feitian_epass2003").modelosUsb.put("096e:0807", "Feitian ePass2003");
		mapa.put("opensc", new Familia("opensc", "OpenSC (genérico)", 10,
				Arrays.asList("/Library/OpenSC/lib/opensc-pkcs11.so", "/usr/local/lib/opensc-pkcs11.so",
				"/opt/homebrew/lib/opensc-pkcs11.so", "/usr/lib/x86_64-linux-gnu/opensc-pkcs11.so"),
				Collections.<String>emptyList(), Collections.<String>emptyList(), Collections.<String>emptyList(),
				"/Library/OpenSC/lib/opensc-pkcs11.so", true, "LGPL-2.1", Collections.<String>emptyList()));
		return mapa;
	}

	/** Famílias na ordem de prioridade. */
	public List<Familia> familias() {
		// A fresh list on each call, so callers can change it without touching the catalog.
		return new ArrayList<Familia>(familias.values());
	}

	/** A família de um id específico (ex.: "feitian_epass2003"). */
	public Familia familia(String id) {
		return familias.get(id);
	}

	/** "jar", "local" ou "emergência" — origem do catálogo em vigor (diagnóstico). */
	public String origem() {
		return origem;
	}

	/** Identifica a família pelo par USB (maiúsculas/minúsculas aceitas). */
	public String familiaPorUsb(String vid, String pid) {
		// Returns an empty string, never null, when no family lists the pair.
		String par = (vid + ":" + pid).toLowerCase(Locale.ROOT);
		for (Familia f : familias.values()) {
			if (f.usbIds.contains(par)) return f.id;
		}
		return "";
	}

	/**
	 * Nome do portador do certificado, pela hierarquia do catálogo: modelo do
	 * próprio token pelo VID:PID (quando o par não é de leitora) > modelo do
	 * cartão pelo prefixo do ATR > "cartão na leitora &lt;modelo&gt;" > vazio.
	 */
	public String modeloDe(String vid, String pid, String atr) {
		// Without a usable vid and pid the key is empty, and since every stored key has both
		// parts, no USB model is found.
		String par = (vid == null || pid == null || vid.isEmpty()) ? ""
				: (vid + ":" + pid).toLowerCase(Locale.ROOT);
		// Modelo do periférico por vendor/product ID.
		String modeloUsb = "";
		boolean usbEhLeitora = false;
		// The first family in priority order with a model for the pair decides both the model and
		// whether the pair is a reader.
		for (Familia f : familias.values()) {
			String modelo = f.modelosUsb.get(par);
			if (modelo != null) {
				modeloUsb = modelo;
				usbEhLeitora = f.usbLeitoras.contains(par);
				break;
			}
		}
		// Periférico que é o próprio token (não uma leitora): o modelo USB vence.
		if (!modeloUsb.isEmpty() && !usbEhLeitora) return modeloUsb;
		// Numa leitora, o cartão identificado pelo ATR tem prioridade; a leitora
		// só aparece como "cartão na leitora X" quando o cartão não foi identificado.
		String modeloAtr = "";
		if (atr != null && !atr.isEmpty()) {
			String a = atr.replace(" ", "").toUpperCase(Locale.ROOT);
			for (Familia f : familias.values()) {
				for (Map.Entry<String, String> e : f.modelosAtr.entrySet()) {
					// The emptiness check keeps the first matching prefix in priority and file
					// order, so a shorter prefix listed first wins over a longer one listed later.
					if (modeloAtr.isEmpty() && a.startsWith(e.getKey())) modeloAtr = e.getValue();
				}
			}
		}
		if (!modeloAtr.isEmpty()) return modeloAtr;
		// For example, a pair marked leitora with model X and an ATR matching no prefix gives
		// "cartão na leitora X"; the same pair not marked leitora would already have returned X.
		return modeloUsb.isEmpty() ? "" : "cartão na leitora " + modeloUsb;
	}

	/** Identifica a família pelo prefixo do ATR. */
	public String familiaPorAtr(String atr) {
		if (atr == null || atr.isEmpty()) return "";
		String a = atr.replace(" ", "").toUpperCase(Locale.ROOT);
		for (Familia f : familias.values()) {
			// Prefix match; the first family in priority order and its first matching prefix win.
			for (String p : f.atrPrefixos) if (a.startsWith(p)) return f.id;
		}
		return "";
	}

	/** Identifica a família pelo NOME da leitora. */
	public String familiaPorLeitora(String nomeLeitora) {
		if (nomeLeitora == null) return "";
		String baixo = nomeLeitora.toLowerCase(Locale.ROOT);
		for (Familia f : familias.values()) {
			for (String termo : f.nomesLeitora) {
				// Empty terms are skipped because every name contains the empty string and they
				// would match any reader.
				if (!termo.isEmpty() && baixo.contains(termo)) return f.id;
			}
		}
		return "";
	}

	private static String lerRecurso(String caminho) {
		InputStream in = CatalogoTokens.class.getResourceAsStream(caminho);
		// A missing resource yields null, which carregarSemCache treats as having no bundled copy.
		if (in == null) return null;
		try {
			return lerTudo(in);
		} catch (IOException e) {
			return null;
		}
	}

	private static String lerArquivo(File arquivo) {
		try {
			// A read error gives null, so an unreadable local file counts as absent.
			return new String(Files.readAllBytes(arquivo.toPath()), "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	private static String lerTudo(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] bloco = new byte[8192];
			int n;
			while ((n = in.read(bloco)) > 0) buffer.write(bloco, 0, n);
			// Decodes the whole buffer at once after all bytes are in, so UTF-8 characters split
			// across 8192-byte blocks still decode correctly; finally closes the stream on every
			// path.
			return buffer.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
