package com.galleto.assinador;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * O relatório de diagnóstico do A3, em JSON.
 * <p>
 * Reúne o preâmbulo (SO, runtime, quando, CPU da JVM, modo Intel, catálogo,
 * leitoras com a ATR, tokens no USB), os achados com suas decisões (família,
 * origem, fatias, veredito, interface PKCS#11, SHA-256, quarentena, assinatura
 * de código e a sonda sem pin), o estado do motor (providers ativos, o
 * histórico de estados do gerente, as threads do A3), o retrato do agente
 * local e a varredura do script bash, quando houver.
 */
public final class DiagnosticoA3 {

    private DiagnosticoA3() {}

    /**
     * Retrato do agente local ({@link AgenteLocal}) entregue por quem abre o diagnóstico. Só o
     * estado: nada de código de pareamento nem de token.
     */
    public static final class FotoAgente {
        public final boolean ativo;
        public final int porta;
        public final boolean pareado;
        /** Origem da página pareada; vazia sem pareamento. */
        public final String origemPareada;
        public final int assinaturasFeitas;
        /** Última falha ao ligar o agente (motivo, classe e mensagem); vazia se não houve. */
        public final String falhaAoLigar;

        FotoAgente(boolean ativo, int porta, boolean pareado, String origemPareada,
                   int assinaturasFeitas, String falhaAoLigar) {
            this.ativo = ativo;
            this.porta = porta;
            this.pareado = pareado;
            this.origemPareada = origemPareada;
            this.assinaturasFeitas = assinaturasFeitas;
            this.falhaAoLigar = falhaAoLigar;
        }

        /** Fotografa o agente; {@code null} quer dizer agente desligado. */
        public static FotoAgente de(AgenteLocal agente) {
            // The last start failure is static in AgenteLocal, so it is read even without an agent.
            String[] falha = AgenteLocal.ultimaFalhaAoLigar();
            String falhaTexto = falha == null ? "" : String.join(" · ", falha);
            if (agente == null) return new FotoAgente(false, 0, false, "", 0, falhaTexto);
            String origem = agente.getOrigemPareada();
            return new FotoAgente(agente.isAtivo(), agente.getPorta(), agente.isPareado(),
                    origem == null ? "" : origem, agente.getAssinaturasFeitas(), falhaTexto);
        }

        String json() {
            return Json.objeto(
                    "ativo", ativo,
                    "porta", porta,
                    "pareado", pareado,
                    "origem_pareada", Json.texto(origemPareada),
                    "assinaturas_feitas", assinaturasFeitas,
                    "falha_ao_ligar", Json.texto(falhaAoLigar));
        }
    }

    public static String gerar() {
        return gerar(null);
    }

    /** O relatório com a seção do agente; sem foto, o agente sai como null. */
    public static String gerar(FotoAgente foto) {
        StringBuilder sb = new StringBuilder();
        // The schema tag travels with the report, so readers can tell its layout apart from other
        // versions of the same report.
        sb.append("{\n \"schema\": \"lexsigner.a3-diagnostico/2\",\n");
        // The JSON is assembled by hand. In each array a comma goes before every element except
        // the first, so an empty list still comes out as a valid "[\n ]" or "[]".
        sb.append(" \"macos\": ").append(Json.texto(
                System.getProperty("os.name", "?") + " " + System.getProperty("os.version", "?")
                        + " · " + System.getProperty("os.arch", "?"))).append(",\n");
        sb.append(" \"runtime\": ").append(Json.texto(System.getProperty("java.home", "?"))).append(",\n");
        sb.append(" \"quando\": ").append(Json.texto(
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()))).append(",\n");
        sb.append(" \"jvm\": ").append(Json.texto(MachO.arquiteturaDaJvm()
                + " · " + System.getProperty("java.version", "?"))).append(",\n");
        sb.append(" \"modo_intel\": ").append(ModoIntel.ativo()).append(",\n");
        sb.append(" \"catalogo\": ").append(Json.texto(CatalogoTokens.carregar().origem())).append(",\n");

        sb.append(" \"leitoras\": [");
        List<LeitorATR.Leitora> leitoras = LeitorATR.listar();
        for (int i = 0; i < leitoras.size(); i++) {
            LeitorATR.Leitora l = leitoras.get(i);
            sb.append(i > 0 ? "," : "").append("\n  ").append(Json.objeto(
                    "nome", Json.texto(l.nome),
                    "cartao", l.cartaoPresente,
                    "atr", Json.texto(l.atrHex),
                    "familia_sugerida", Json.texto(l.familiaSugerida)));
        }
        sb.append("\n ],\n");
        sb.append(" \"usb\": [");
        List<String[]> usb = DetectorToken.usbDoSistema();
        for (int i = 0; i < usb.size(); i++) {
            sb.append(i > 0 ? "," : "").append(
                    Json.texto(usb.get(i)[0] + ":" + usb.get(i)[1]));
        }
        sb.append("],\n");
        // Cada achado com suas decisões — e, para os nativos com PKCS#11, o
        // resultado da sonda sem pin feita em processo separado.
        sb.append(" \"bibliotecas\": [");
        // Built as a fresh list so that appending the embedded drivers leaves the list returned by
        // sondar untouched. Bundle drivers come after the found ones.
        List<SondaA3.Achado> todos = new ArrayList<SondaA3.Achado>(SondaA3.sondar());
        todos.addAll(DriversEmbutidos.achados());
        for (int i = 0; i < todos.size(); i++) {
            SondaA3.Achado a = todos.get(i);
            // Both stay "" unless a probe runs. Only NATIVA findings that expose PKCS#11 are
            // probed, each in a separate process.
            String sonda = "", sondaFato = "";
            if (a.veredito == MachO.Veredito.NATIVA && a.pkcs11) {
                SondaProcesso.Resultado r = SondaProcesso.sondar(a);
                sonda = r.detalhe;
                // The result reads like "saída 0 · 2 índice(s) enumerado(s)", or "MORTO no prazo ·
                // 0 índice(s) enumerado(s)" when the process had to be killed.
                sondaFato = (r.matou ? "MORTO no prazo" : "saída " + r.codigoSaida)
                        + " · " + r.slots.size() + " índice(s) enumerado(s)";
            }
            sb.append(i > 0 ? "," : "").append("\n  ").append(Json.objeto(
                    "caminho", Json.texto(a.arquivo.getAbsolutePath()),
                    // Caminho canônico além do caminho como foi achado: no
                    // macOS, /tmp é um link para /private/tmp.
                    "caminho_canonico", Json.texto(canonico(a.arquivo)),
                    "familia", Json.texto(a.familia),
                    "origem", Json.texto(a.origem.name()),
                    "fatias", Json.texto(String.join("+", a.fatias)),
                    "veredito", Json.texto(a.veredito.name()),
                    "pkcs11", a.pkcs11,
                    "sha256", Json.texto(sha256De(a.arquivo)),
                    "quarentena", Json.texto(quarentenaDe(a.arquivo)),
                    "assinatura_codigo", Json.texto(assinaturaDe(a.arquivo)),
                    "sonda_sem_pin", Json.texto(sonda),
                    "sonda_processo", Json.texto(sondaFato)));
        }
        sb.append("\n ],\n");

        sb.append(" \"motor\": {\n");
        sb.append("  \"providers_ativos\": [");
        List<String> ativos = RegistroProviders.ativos();
        for (int i = 0; i < ativos.size(); i++) {
            sb.append(i > 0 ? "," : "").append(Json.texto(ativos.get(i)));
        }
        sb.append("],\n");
        // O histórico de estados contado pelo gerente.
        sb.append("  \"historico_estados\": [");
        List<String> hist = GerenteA3.instancia().historico();
        for (int i = 0; i < hist.size(); i++) {
            sb.append(i > 0 ? "," : "").append("\n   ").append(Json.texto(hist.get(i)));
        }
        sb.append("\n  ],\n");
        // As threads vivas do motor e das sondas, com o estado de cada uma.
        sb.append("  \"threads_a3\": [");
        // nt counts only the threads actually written, so the comma logic holds even when the
        // first threads in the snapshot are skipped.
        int nt = 0;
        // This is a snapshot of all live threads, kept by name prefix. Their order follows the
        // map's key set, so it can differ between runs.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            String nome = t.getName();
            if (nome.startsWith("a3-") || nome.startsWith("sonda-")) {
                sb.append(nt++ > 0 ? "," : "")
                  .append(Json.texto(nome + " (" + t.getState() + ")"));
            }
        }
        sb.append("]\n },\n");
        sb.append(" \"agente\": ").append(foto == null ? "null" : foto.json()).append(",\n");
        // A varredura ampla vem do script bash; sem ela, null.
        String amplo = varreduraEmBash();
        // The scan result is either "" or text that has already parsed as JSON, so it goes in raw
        // with no quoting. "" becomes the literal null.
        sb.append(" \"varredura_bash\": ")
          .append(amplo.isEmpty() ? "null" : amplo).append("\n}");
        return sb.toString();
    }

    /** O relatório mínimo quando o completo falha: só o esquema e o erro. */
    static String jsonDeErro(String mensagem) {
        return Json.objeto("schema", Json.texto("lexsigner.a3-diagnostico/2"),
                "erro", Json.texto(mensagem));
    }

    private static String canonico(File f) {
        // Any failure yields "" so one odd path never stops the report.
        try { return f.getCanonicalPath(); } catch (Exception e) { return ""; }
    }

    /** Os primeiros 8 bytes do SHA-256 em hex bastam para conferir a
     *  identidade; o texto inteiro seria ruído num relatório lido por gente. */
    private static String sha256De(File f) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest(Files.readAllBytes(f.toPath()));
            StringBuilder sb = new StringBuilder();
            // 8 bytes give 16 hex characters plus the ellipsis. The whole file is read into memory
            // first.
            for (int i = 0; i < 8; i++) sb.append(String.format("%02x", d[i]));
            return sb.toString() + "…";
        } catch (Exception e) { return ""; }
    }

    /** Só no macOS: se o arquivo traz o atributo de quarentena. */
    private static String quarentenaDe(File f) {
        // Outside macOS the answer is "", not "livre", so "not checked" stays distinct from "no
        // attribute".
        if (!System.getProperty("os.name", "").toLowerCase().contains("mac")) return "";
        try {
            Ferramentas.Resultado r = Ferramentas.rodar(5, "/usr/bin/xattr", f.getAbsolutePath());
            // "livre" is given only when xattr succeeded and did not list the attribute. A failed
            // run falls to "" only through an exception.
            return r.ok() && r.saida.contains("com.apple.quarantine") ? "EM QUARENTENA" : "livre";
        } catch (Exception e) { return ""; }
    }

    /** A linha Authority= da assinatura de código (ou a que fala de adhoc/não
     *  assinada); sem ela, "assinada" ou "não assinada" pelo código de saída. */
    private static String assinaturaDe(File f) {
        if (!System.getProperty("os.name", "").toLowerCase().contains("mac")) return "";
        try {
            Ferramentas.Resultado r = Ferramentas.rodar(5, "/usr/bin/codesign", "-dv", "--verbose=1",
                    f.getAbsolutePath());
            // The first matching line wins. An Authority= line comes out just as codesign printed
            // it, trimmed.
            for (String l : r.saida.split("\n")) {
                if (l.startsWith("Authority=") || l.contains("adhoc") || l.contains("not signed"))
                    return l.trim();
            }
            // This fallback is reached only when no line matched; the exit status alone then
            // decides.
            return r.ok() ? "assinada" : "não assinada";
        } catch (Exception e) { return ""; }
    }

    /** Roda o lexsigner-a3-scan.sh da pasta de recursos e devolve a saída,
     *  desde que seja JSON válido. Qualquer falha devolve "". */
    private static String varreduraEmBash() {
        String rec = System.getProperty("assinador.recursos");
        if (rec == null) return "";
        File sh = new File(rec, "lexsigner-a3-scan.sh");
        if (!sh.isFile()) return "";
        try {
            Ferramentas.Resultado r = Ferramentas.rodar(60, "/bin/bash", sh.getAbsolutePath());
            if (!r.ok() || r.saida.trim().isEmpty()) return "";
            // The parsed value is discarded. The call exists only to reject output that is not
            // JSON, because the text is later embedded unquoted.
            Json.interpretar(r.saida.trim()); // lança se não for JSON válido
            return r.saida.trim();
        } catch (Exception e) {
            return "";
        }
    }
}
