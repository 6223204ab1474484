package com.galleto.assinador;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * O Mac identifica o token automaticamente sempre que possível — não
 * é algo que você escolhe.
 *
 * Ele cruza quatro fontes de evidência. Nenhuma delas sozinha é
 * suficiente; juntas, raramente erram:
 *
 *   1. o ATR  — a "impressão digital" que o cartão manda ao ser lido;
 *   2. o USB  — VID/PID, que diz quem fabricou o leitor;
 *   3. a leitora — o nome que macOS/Linux dá ao aparelho;
 *   4. a sonda — perguntar a cada biblioteca candidata o que ela vê.
 *
 * A sonda é o passo decisivo: só a biblioteca que enxerga o token é
 * entregue como pronta.
 *
 * Um token já reconhecido nesta máquina é lembrado: na segunda vez, vai direto.
 */
public final class DetectorToken {

    /** O que foi achado e por quê — exibido para o usuário. */
    public static final class Deteccao {
        /** Família apontada. Vazia quando as evidências não apontam nenhuma. */
        public final String familia;
        /** 0..1. */
        public final double confianca;
        public final List<String> evidencias;
        /** A biblioteca a usar; nula quando nenhuma enxergou o token. */
        public final SondaA3.Achado achado;
        /**
         * 0 whenever no library was chosen.
         */
        public final int slot;
        /** Token presente, mas só há driver Intel. */
        public final boolean precisaModoIntel;
        /** Há um token / leitora de fato conectado. Falso → "insira o token". */
        public final boolean hardwarePresente;
        /** Chave de memória deste cartão/leitor. */
        public final String chaveMemoria;
        /** Identidade deste hardware. Nula quando não há hardware. */
        public final ImpressaoToken impressao;
        /** A etiqueta que o driver leu no token; vazia quando não leu nenhuma. */
        public String titularVisto = "";
        /** Modelo do token segundo o catálogo; vazio quando desconhecido ou sem hardware. */
        public String modelo = "";
        /** Token ou leitora presente, mas nenhuma leitora com cartão: o chip não respondeu. */
        public boolean chipSemResposta;

        Deteccao(String familia, double confianca, List<String> evidencias,
                 SondaA3.Achado achado, int slot, boolean intel, boolean hardware, String memoria) {
            this(familia, confianca, evidencias, achado, slot, intel, hardware, memoria, null);
        }

        Deteccao(String familia, double confianca, List<String> evidencias,
                 SondaA3.Achado achado, int slot, boolean intel, boolean hardware, String memoria,
                 ImpressaoToken impressao) {
            this.familia = familia;
            this.confianca = confianca;
            this.evidencias = evidencias;
            this.achado = achado;
            this.slot = slot;
            this.precisaModoIntel = intel;
            this.hardwarePresente = hardware;
            this.chaveMemoria = memoria;
            this.impressao = impressao;
        }

        /**
         * Ready only when a library saw the token; the Intel-only and not-seen results are never
         * ready.
         */
        public boolean pronta() { return achado != null; }
    }

    /**
     * O token está espetado, mas o chip dele não respondeu: alguma leitora sem cartão tem nome
     * de token conhecido. Uma leitora comum sem cartão não conta.
     */
    static boolean chipSemResposta(List<LeitorATR.Leitora> leitoras) {
        for (LeitorATR.Leitora l : leitoras) {
            if (!l.cartaoPresente && !l.familiaSugerida.isEmpty()
                    && !"desconhecida".equals(l.familiaSugerida)) return true;
        }
        return false;
    }

    /** Como perguntar a uma biblioteca o que ela enxerga, hoje. */
    public interface Sondador {
        SondadorProvider.Resultado sondar(SondaA3.Achado candidato);
    }

    private final List<LeitorATR.Leitora> leitoras;
    private final List<String[]> usb;                 // [vid, pid]
    private final List<SondaA3.Achado> achados;
    private final CatalogoTokens catalogo;
    private final MemoriaToken memoria;
    private final Sondador sondador;

    public DetectorToken(List<LeitorATR.Leitora> leitoras, List<String[]> usb,
                         List<SondaA3.Achado> achados, CatalogoTokens catalogo,
                         MemoriaToken memoria, Sondador sondador) {
        this.leitoras = leitoras;
        this.usb = usb;
        this.achados = achados;
        this.catalogo = catalogo;
        this.memoria = memoria;
        this.sondador = sondador;
    }

    /**
     * O primeiro token detectado.
     * Sem token, narra o que viu.
     */
    public static Deteccao detectar() {
        List<Deteccao> todos = detectarTodos();
        if (!todos.isEmpty()) return todos.get(0);
        // No token found: the detection runs again over all readers only to return the narrative,
        // with hardwarePresente false.
        return producao(LeitorATR.listar()).executar();
    }

    /**
     * TODOS os tokens presentes, um por leitora com cartão.
     */
    public static List<Deteccao> detectarTodos() {
        return producaoTodos(LeitorATR.listar());
    }

    /** Montagem com o hardware, as bibliotecas e a memória reais da máquina. */
    private static DetectorToken producao(List<LeitorATR.Leitora> leitoras) {
        // The copy keeps the list returned by SondaA3 unchanged when the embedded drivers are
        // appended.
        List<SondaA3.Achado> a = new ArrayList<>(SondaA3.sondar());
        a.addAll(DriversEmbutidos.achados());
        return new DetectorToken(leitoras, usbDoSistema(), a, CatalogoTokens.carregar(),
                new MemoriaToken(), new Sondador() {
                    public SondadorProvider.Resultado sondar(SondaA3.Achado c) {
                        return SondaProcesso.sondar(c).paraSondador();
                    }
                });
    }

    private static List<Deteccao> producaoTodos(List<LeitorATR.Leitora> leitoras) {
        return producao(leitoras).executarTodos();
    }

    public List<Deteccao> executarTodos() {
        List<Deteccao> saida = new ArrayList<>();
        List<LeitorATR.Leitora> ocupadas = new ArrayList<>();
        for (LeitorATR.Leitora l : leitoras) if (l.cartaoPresente) ocupadas.add(l);

        // With zero or one occupied reader, all readers go to executar. This lets step 3 still
        // report a reader without a card; only results with hardware present are kept.
        if (ocupadas.size() <= 1) {               // caso comum: zero ou um
            Deteccao d = executar();
            if (d.hardwarePresente) saida.add(d);
            return saida;
        }

        for (LeitorATR.Leitora l : ocupadas) {
            List<LeitorATR.Leitora> sozinha = new ArrayList<>();
            sozinha.add(l);
            // Each occupied reader is probed alone because executar reads only the first reader
            // with a card. The USB list, libraries and memory are shared, so the same USB evidence
            // reaches every reader.
            Deteccao d = new DetectorToken(sozinha, usb, achados, catalogo, memoria, sondador).executar();
            if (!d.hardwarePresente) continue;
            // o mesmo dispositivo visto por mais de uma leitora entra uma vez só
            boolean duplicada = false;
            for (Deteccao prev : saida) {
                // Duplicates are only recognised when both results carry an impressao.
                if (d.impressao != null && prev.impressao != null
                        && d.impressao.mesmoDispositivo(prev.impressao)) duplicada = true;
            }
            if (!duplicada) saida.add(d);
        }
        return saida;
    }

    public Deteccao executar() {
        List<String> ev = new ArrayList<>();

        // 1. ATR e nome da leitora — só da primeira com cartão de fato.
        String atr = "", nomeLeitora = "";
        boolean cartao = false;
        for (LeitorATR.Leitora l : leitoras) {
            if (!l.cartaoPresente) continue;
            cartao = true;
            atr = l.atrHex;
            nomeLeitora = l.nome;
            ev.add("leitora \"" + l.nome + "\" com cartão presente"
                    + (l.atrHex.isEmpty() ? "" : " · ATR " + l.atrHex));
            break;
        }

        // 2. USB: o primeiro VID/PID que o catálogo reconhece.
        String vidpid = "";
        for (String[] vv : usb) {
            String f = catalogo.familiaPorUsb(vv[0], vv[1]);
            if (!f.isEmpty()) {
                vidpid = vv[0] + ":" + vv[1];
                ev.add("USB " + vidpid + " reconhecido como " + nome(f));
                break;
            }
        }

        // 3. Leitora sem cartão, mas o nome aponta a família — o estado
        //    "presente, aguardando o cartão".
        if (!cartao && vidpid.isEmpty()) {
            for (LeitorATR.Leitora l : leitoras) {
                String f = catalogo.familiaPorLeitora(l.nome);
                if (f.isEmpty()) {
                    f = LeitorATR.sugerirFamilia(l.nome, "");
                    if ("desconhecida".equals(f)) f = "";
                }
                if (!f.isEmpty()) {
                    nomeLeitora = l.nome;
                    ev.add("leitora \"" + l.nome + "\" presente (ainda sem cartão reportado)"
                            + " — o nome aponta " + nome(f));
                    break;
                }
            }
        }

        if (!cartao && vidpid.isEmpty() && nomeLeitora.isEmpty()) {
            if (leitoras.isEmpty() && usb.isEmpty()) {
                ev.add("o sistema não enxerga nenhuma leitora nem nenhum dispositivo USB de token"
                        + " — verifique porta, cabo ou hub (conecte direto ao Mac, sem adaptador, e tente outra porta)");
            } else if (!leitoras.isEmpty()) {
                ev.add("há leitora(s) sem cartão e nenhum USB de token conhecido"
                        + " — insira o cartão ou reconecte o token");
            } else {
                ev.add("nenhum dos " + usb.size() + " dispositivos USB vistos é um token conhecido"
                        + " — verifique porta e cabo");
            }
            // No hardware at all: confidence 0, no library, empty memory key.
            return new Deteccao("", 0.0, ev, null, 0, false, false, "");
        }

        // The memory key combines ATR, VID:PID and reader name; a change in any of them makes a
        // different key.
        String chaveMemoria = MemoriaToken.chaveDe(atr, vidpid, nomeLeitora);
        // An empty vidpid becomes two empty strings so vp[0] and vp[1] always exist.
        String[] vp = vidpid.isEmpty() ? new String[]{"", ""} : vidpid.split(":");
        ImpressaoToken id = ImpressaoToken.deHardware(nomeLeitora, atr, vp[0], vp[1]);
        String modelo = catalogo.modeloDe(vp[0], vp[1], atr);

        // 4. Memória: token já reconhecido, e a biblioteca ainda lembrada existe?
        MemoriaToken.Entrada mem = memoria.lembrar(chaveMemoria);
        if (mem != null) {
            SondaA3.Achado lembrado = achadoPorCaminho(mem.biblioteca);
            // A remembered library is reused only while it still resolves to a native binary.
            // Otherwise the entry is forgotten so a stale path is not tried again.
            if (lembrado != null && lembrado.veredito == MachO.Veredito.NATIVA) {
                ev.add("token já conhecido desta máquina (" + mem.quando
                        + ") — biblioteca lembrada: " + new File(mem.biblioteca).getName());
                // Memory hits skip every probe and report confidence 1.0 with the remembered slot.
                return marcar(new Deteccao(mem.familia, 1.0, ev, lembrado, mem.slot, false, true, chaveMemoria, id),
                        modelo, !cartao);
            }
            ev.add("a biblioteca lembrada não existe mais ou deixou de ser nativa"
                    + " — refazendo a detecção completa");
            memoria.esquecer(chaveMemoria);
        }

        // 5. Pontua as famílias pelas evidências e sonda as bibliotecas de cada
        //    uma, da mais provável à menos.
        Map<String, Double> pontos = new LinkedHashMap<>();
        String famAtr = catalogo.familiaPorAtr(atr);
        if (famAtr.isEmpty() && !atr.isEmpty()) {
            famAtr = LeitorATR.sugerirFamilia("", atr);
            if ("desconhecida".equals(famAtr)) famAtr = "";
        }
        String famLeitora = catalogo.familiaPorLeitora(nomeLeitora);
        if (famLeitora.isEmpty() && !nomeLeitora.isEmpty()) {
            famLeitora = LeitorATR.sugerirFamilia(nomeLeitora, "");
            if ("desconhecida".equals(famLeitora) || famLeitora.isEmpty()) famLeitora = "";
        }
        String famUsb = vidpid.isEmpty() ? "" : catalogo.familiaPorUsb(vidpid.split(":")[0], vidpid.split(":")[1]);
        for (String f : new String[]{famAtr, famLeitora, famUsb}) {
            // Each evidence that names a family adds 0.6. For example, ATR and USB naming "x" give
            // it 1.2, while a family with one system library has 0.2.
            if (!f.isEmpty()) somar(pontos, f, 0.6);
        }
        if (!famAtr.isEmpty()) {
            ev.add("ATR aponta para " + nome(famAtr));
        }
        if (!famLeitora.isEmpty() && !famLeitora.equals(famAtr)) {
            ev.add("nome da leitora aponta para " + nome(famLeitora));
        }
        for (SondaA3.Achado a : achados) {
            // A family gains 0.2 for each system PKCS#11 library and 0.1 for each embedded one.
            // Having a driver weighs less than any single hardware evidence.
            if (a.origem == SondaA3.Origem.SISTEMA && a.pkcs11) {
                somar(pontos, a.familia, 0.2);
                continue;
            }
            if (a.origem == SondaA3.Origem.EMBUTIDO && a.pkcs11) {
                somar(pontos, a.familia, 0.1);
            }
        }
        // OpenSC entra sempre, como último recurso.
        somar(pontos, "opensc", 0.1);

        int testadas = 0;
        SondaA3.Achado soIntel = null;
        for (String fam : ordenarPorPesoEPrioridade(pontos)) {
            for (SondaA3.Achado c : bibliotecasDa(fam)) {
                // The first Intel-only library is noted before the native and PKCS#11 filter, so
                // step 6 can fire even for a library that would never be probed.
                if (c.veredito == MachO.Veredito.ROSETTA && soIntel == null) soIntel = c;
                if (c.veredito != MachO.Veredito.NATIVA || !c.pkcs11) continue;
                // At most 4 native PKCS#11 libraries are probed in the whole pass, across all
                // families; the check at the end of the outer loop stops the remaining families
                // too.
                if (testadas >= 4) break;
                testadas++;
                SondadorProvider.Resultado r = sondador.sondar(c);
                ev.add("sonda " + c.arquivo.getName() + " ("
                        + (c.origem == SondaA3.Origem.EMBUTIDO ? "embutida" : "sistema") + "): " + r.detalhe);
                if (r.enxergou) {
                    // ATR ou USB confirmando a família valem mais que só o nome
                    // da leitora ou a presença do driver.
                    double conf = !fam.equals(famAtr) && !fam.equals(famUsb) ? 0.8 : 0.95;
                    if (!r.rotuloToken.isEmpty()) ev.add("o driver identificou: " + r.rotuloToken);
                    // A negative slot from the probe is clamped to 0.
                    Deteccao ok = new Deteccao(fam, conf, ev, c, Math.max(0, r.slot),
                            false, true, chaveMemoria, id);
                    ok.titularVisto = r.rotuloToken;
                    return marcar(ok, modelo, !cartao);
                }
            }
            if (testadas >= 4) break;
        }

        // 6. Há driver da família, mas só Intel.
        if (soIntel != null) {
            ev.add("há driver da família, mas só em versão Intel: " + soIntel.arquivo.getName());
            // The Intel case prefers ATR, then USB, then the library's own family; the reader name
            // is not used here.
            String fam = !famAtr.isEmpty() ? famAtr : !famUsb.isEmpty() ? famUsb : soIntel.familia;
            return marcar(new Deteccao(fam, 0.6, ev, null, 0, true, true, chaveMemoria, id), modelo, !cartao);
        }

        // 7. Nada enxergou o token.
        String fam = !famAtr.isEmpty() ? famAtr : !famUsb.isEmpty() ? famUsb : !famLeitora.isEmpty() ? famLeitora : "";
        if (!fam.isEmpty()) {
            ev.add("nenhuma biblioteca desta máquina enxergou o token — instale o driver universal de " + nome(fam));
        } else {
            ev.add("token presente, mas nenhuma biblioteca o enxergou e as evidências não apontam a família");
        }
        return marcar(new Deteccao(fam, fam.isEmpty() ? 0.2 : 0.5, ev, null, 0, false, true, chaveMemoria, id),
                modelo, !cartao);
    }

    // ---- apoio ------------------------------------------------------------

    /** Anota o modelo e se o chip ficou sem resposta (hardware presente sem cartão lido). */
    private static Deteccao marcar(Deteccao d, String modelo, boolean chipSemResposta) {
        d.modelo = modelo;
        d.chipSemResposta = chipSemResposta;
        return d;
    }

    private void somar(Map<String, Double> pontos, String familia, double peso) {
        Double atual = pontos.get(familia);
        pontos.put(familia, (atual == null ? 0 : atual) + peso);
    }

    /** Maior pontuação primeiro; empate desempata pela prioridade do catálogo. */
    private List<String> ordenarPorPesoEPrioridade(Map<String, Double> pontos) {
        List<String> fams = new ArrayList<>(pontos.keySet());
        Collections.sort(fams, new Comparator<String>() {
            public int compare(String a, String b) {
                // Higher score comes first. Ties go to the lower catalog priority, and families
                // not in the catalog count as 99. The sort is stable, so equal ties keep insertion
                // order.
                int c = Double.compare(pontos.get(b), pontos.get(a));
                if (c != 0) return c;
                return Integer.compare(prioridadeDe(a), prioridadeDe(b));
            }
        });
        return fams;
    }

    private int prioridadeDe(String familia) {
        CatalogoTokens.Familia f = catalogo.familia(familia);
        return f == null ? 99 : f.prioridade;
    }

    private String nome(String familia) {
        CatalogoTokens.Familia f = catalogo.familia(familia);
        return f == null ? familia : f.nome;
    }

    /** Bibliotecas da família: as do sistema antes das embutidas. */
    private List<SondaA3.Achado> bibliotecasDa(String familia) {
        List<SondaA3.Achado> fila = new ArrayList<>();
        for (SondaA3.Achado a : achados) {
            if (a.familia.equals(familia) && a.origem == SondaA3.Origem.SISTEMA) fila.add(a);
        }
        for (SondaA3.Achado a : achados) {
            if (a.familia.equals(familia) && a.origem == SondaA3.Origem.EMBUTIDO) fila.add(a);
        }
        return fila;
    }

    private SondaA3.Achado achadoPorCaminho(String caminho) {
        for (SondaA3.Achado a : achados) {
            // Matches by absolute path first. Otherwise the file is inspected from disk, and only
            // a native result is returned.
            if (a.arquivo.getAbsolutePath().equals(caminho)) return a;
        }
        File f = new File(caminho);
        if (f.isFile()) {
            SondaA3.Achado a = SondaA3.inspecionarManual(f);
            return a.veredito == MachO.Veredito.NATIVA ? a : null;
        }
        return null;
    }

    // ---- coleta do USB do sistema -----------------------------------------

    /** Validade da foto do USB do sistema guardada em cache. */
    static final long USB_VALIDADE_MS = 5000;

    private static final Object USB_TRAVA = new Object();
    private static List<String[]> usbCache;
    private static long usbCacheQuando;

    /** Esquece a foto do USB guardada em cache. */
    public static void esquecerUsb() {
        synchronized (USB_TRAVA) { usbCache = null; }
    }

    /** Todos os dispositivos USB visíveis, como pares [vid, pid] em hex. */
    public static List<String[]> usbDoSistema() {
        synchronized (USB_TRAVA) {
            long agora = System.currentTimeMillis();
            if (usbCache != null && agora - usbCacheQuando < USB_VALIDADE_MS) {
                return new ArrayList<>(usbCache);    // cópia: quem chama pode alterar a lista
            }
            List<String[]> lista = usbDoSistemaSemCache();
            usbCache = lista;
            // The timestamp is taken after collection, so the 5000 ms window starts when the slow
            // tools finish.
            usbCacheQuando = System.currentTimeMillis();
            return new ArrayList<>(lista);
        }
    }

    private static List<String[]> usbDoSistemaSemCache() {
        List<String[]> lista = new ArrayList<>();
        String os = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT);
        try {
            if (os.contains("mac")) {
                Ferramentas.Resultado r = Ferramentas.rodar(10,
                        "/usr/sbin/ioreg", "-p", "IOUSB", "-l", "-w0");
                // Each tool call gets its own timeout value: 10 for ioreg and lsusb, 25 for
                // system_profiler.
                if (r.ok()) colherIoreg(r.saida, lista);
                // ioreg sem nenhum par: tenta o system_profiler.
                if (lista.isEmpty()) {
                    Ferramentas.Resultado p = Ferramentas.rodar(25,
                            "/usr/sbin/system_profiler", "SPUSBDataType", "-json");
                    if (p.ok()) colherVidPid(Json.interpretar(p.saida), lista);
                }
            } else {
                Ferramentas.Resultado r = Ferramentas.rodar(10, "lsusb");
                if (r.ok()) {
                    // lsusb prints "ID 0951:1666". Lowercasing keeps the pairs in the same form as
                    // the ioreg and system_profiler paths.
                    java.util.regex.Matcher m = java.util.regex.Pattern
                            .compile("ID ([0-9a-fA-F]{4}):([0-9a-fA-F]{4})").matcher(r.saida);
                    while (m.find()) lista.add(new String[]{
                            m.group(1).toLowerCase(java.util.Locale.ROOT),
                            m.group(2).toLowerCase(java.util.Locale.ROOT)});
                }
            }
        } catch (Exception e) {
            // sem USB enumerável: a sonda de bibliotecas ainda funciona
        }
        return lista;
    }

    /**
     * ioreg -l: idVendor e idProduct (em decimal) de cada nó. Um nó novo
     * ("+-o ") fecha o par do anterior; par incompleto é descartado.
     */
    public static void colherIoreg(String saida, List<String[]> lista) {
        java.util.regex.Pattern pv = java.util.regex.Pattern.compile("\"idVendor\"\\s*=\\s*(\\d+)");
        java.util.regex.Pattern pp = java.util.regex.Pattern.compile("\"idProduct\"\\s*=\\s*(\\d+)");
        String v = "", prod = "";
        for (String line : saida.split("\n")) {
            // The last node has no following "+-o ", so its pair is closed after the loop.
            if (line.contains("+-o ")) {               // novo nó começa
                if (!v.isEmpty() && !prod.isEmpty()) lista.add(new String[]{v, prod});
                v = ""; prod = "";
            }
            java.util.regex.Matcher m = pv.matcher(line);
            // A later idVendor or idProduct within the same node overwrites the earlier one.
            if (m.find()) v = hexDeDecimal(m.group(1));
            m = pp.matcher(line);
            if (m.find()) prod = hexDeDecimal(m.group(1));
        }
        if (!v.isEmpty() && !prod.isEmpty()) lista.add(new String[]{v, prod});
    }

    private static String hexDeDecimal(String s) {
        try {
            // Example: 2385 becomes "951", then "0951". Values above 0xFFFF give more than 4
            // digits, and a number too large for int gives "", which discards the pair.
            String h = Integer.toHexString(Integer.parseInt(s.trim()));
            while (h.length() < 4) h = "0" + h;
            return h;
        } catch (NumberFormatException e) { return ""; }
    }

    /** Varre o JSON do system_profiler atrás de vendor_id/product_id. */
    static void colherVidPid(Object node, List<String[]> lista) {
        if (node instanceof Map) {
            Map<String, Object> m = Json.objetoDe(node);
            String vid = hex4(Json.textoDe(m.get("vendor_id"), ""));
            String pid = hex4(Json.textoDe(m.get("product_id"), ""));
            if (!vid.isEmpty() && !pid.isEmpty()) lista.add(new String[]{vid, pid});
            // The recursion also descends into a node that already produced a pair, so nested
            // devices are collected too.
            for (Object v : m.values()) colherVidPid(v, lista);
        } else if (node instanceof List) {
            for (Object o : (List<?>) node) colherVidPid(o, lista);
        }
    }

    /** "0x1234 (Fornecedor)" → "1234". */
    private static String hex4(String s) {
        // Example: "0x51 (Fornecedor)" becomes "0051"; text without "0x" becomes "", and the pair
        // is dropped.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("0x([0-9a-fA-F]{1,4})").matcher(s);
        if (!m.find()) return "";
        String h = m.group(1).toLowerCase(java.util.Locale.ROOT);
        while (h.length() < 4) h = "0" + h;
        return h;
    }
}
