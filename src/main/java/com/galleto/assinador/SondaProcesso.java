/*
 * Probes a native PKCS#11 library by starting a second JVM that runs this same class's main, so a
 * hang or crash inside the library ends only that child. sondar builds the command with
 * comandoFilho, reads the child's merged output on a daemon thread into a capped shared buffer,
 * waits up to the deadline and then escalates to killing the child, and passes the text to
 * interpretarSaida. In the child, main calls sondarAqui, which walks the slot indices, builds a
 * JSON text by hand and prints it after the MARCA prefix. interpretarSaida finds that line and
 * rebuilds Resultado, SlotVisto and CertificadoVisto from it. Test modes chosen by a system
 * property replace the real probe with a hang, a crash or a canned JSON file.
 */
package com.galleto.assinador;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.Provider;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Sonda de uma biblioteca PKCS#11 num processo FILHO: se a biblioteca travar ou derrubar o processo, so o
 * filho e encerrado; o processo principal continua vivo. O filho devolve o resultado em JSON no stdout.
 */
public final class SondaProcesso
{
    /** Prazo maximo de espera pelo filho. */
    public static final long PRAZO_MS = 20_000L;

    /**
     * It is found with indexOf, so it may follow other text on the same line; when several lines
     * carry it, interpretarSaida keeps the last one.
     */
    private static final String MARCA = "SONDA-JSON:"; // prefixo da linha de resultado no stdout do filho

    /** Certificado visto SEM PIN, devolvido do filho. */
    public static final class CertificadoVisto
    {
        public final String alias, titular, validoAte;

        public CertificadoVisto(String alias, String titular, String validoAte)
        {
            // Null fields become empty strings, so callers such as paraSondador can use titular
            // without a null check.
            this.alias = alias == null ? "" : alias;
            this.titular = titular == null ? "" : titular;
            this.validoAte = validoAte == null ? "" : validoAte;
        }
    }

    /** Um slot varrido no filho: o que a biblioteca revelou. */
    public static final class SlotVisto
    {
        public final int indice;
        public final boolean presente;
        public final boolean exigePin;
        /**
         * Slots built by interpretarSaida always get a non-null list, possibly empty, which
         * certificadoPrincipal and paraSondador rely on.
         */
        public final List<CertificadoVisto> certificados;

        public SlotVisto(int indice, boolean presente, boolean exigePin, List<CertificadoVisto> certificados)
        {
            this.indice = indice;
            this.presente = presente;
            this.exigePin = exigePin;
            this.certificados = certificados;
        }
    }

    /** Resultado da sondagem no filho — traduzivel ao resultado do sondador. */
    public static final class Resultado
    {
        public final boolean enxergou;
        /**
         * It is -1 when no slot was seen; otherwise it is the first index at which the child saw a
         * token, with or without a PIN.
         */
        public final int indice;
        public final boolean exigePin;
        public final List<SlotVisto> slots; // todos os slots varridos (vazio = sem mapa por slot)
        public final String detalhe;
        /**
         * The child's exit value; it is -1 when the deadline expired and 0 in results made by
         * nada.
         */
        public final int codigoSaida;
        public final boolean matou; // true se o prazo estourou e o filho foi morto a forca

        public Resultado(boolean enxergou, int indice, boolean exigePin, List<SlotVisto> slots, String detalhe,
                         int codigoSaida, boolean matou)
        {
            this.enxergou = enxergou;
            this.indice = indice;
            this.exigePin = exigePin;
            this.slots = slots;
            this.detalhe = detalhe;
            this.codigoSaida = codigoSaida;
            this.matou = matou;
        }

        /**
         * Empty result for cases decided without reading child output: no slots, index -1, exit
         * code 0, not killed.
         */
        public static Resultado nada(String detalhe)
        {
            return new Resultado(false, -1, false, new ArrayList<SlotVisto>(), detalhe, 0, false);
        }

        /** Primeiro certificado visto, ou null se nenhum slot listou certificados. */
        public CertificadoVisto certificadoPrincipal()
        {
            // Slots are visited in list order, which is scan order, so a certificate in slot 0
            // wins over one in slot 3 even if the later slot holds more.
            for (SlotVisto s : slots)
                if (!s.certificados.isEmpty())
                    return s.certificados.get(0);
            return null;
        }

        /** Traduz ao resultado do sondador. */
        public SondadorProvider.Resultado paraSondador()
        {
            // total counts certificates across every slot, not only the chosen index: slots with 2
            // and 1 certificates give 3. The holder name comes from the first certificate alone,
            // or is empty text when there is none.
            int total = 0;
            for (SlotVisto s : slots)
                total += s.certificados.size();
            CertificadoVisto c = certificadoPrincipal();
            return new SondadorProvider.Resultado(enxergou, indice, total, exigePin, c == null ? "" : c.titular,
                detalhe);
        }
    }

    private SondaProcesso() {}

    /** So a biblioteca NATIVA desta JVM vai para o filho; as demais nao sao sondadas. */
    public static Resultado sondar(SondaA3.Achado a)
    {
        return sondar(a, PRAZO_MS);
    }

    /** sondar com prazo informado por quem chama. */
    public static Resultado sondar(final SondaA3.Achado a, long prazoMs)
    {
        // Null input and any verdict other than NATIVA return without starting a process.
        if (a == null) return Resultado.nada("nada a sondar");
        if (a.veredito != MachO.Veredito.NATIVA)
            return Resultado.nada("biblioteca não é nativa desta JVM — não sondada");

        List<String> cmd = comandoFilho(a.arquivo);
        // comandoFilho returns null only when javaAtual found no java executable.
        if (cmd == null) return Resultado.nada("não foi possível localizar o java para o processo de sonda");

        final Process p;
        try
        {
            ProcessBuilder pb = new ProcessBuilder(cmd);
            // Merging stderr sends a crashing child's error text into the same buffer, where it
            // can appear in the detail built by interpretarSaida, and leaves a single pipe to
            // drain.
            pb.redirectErrorStream(true); // junta stderr: o pai so le uma saida
            p = pb.start();
            Ferramentas.vigiar(p);
        }
        catch (Exception e)
        {
            return Resultado.nada("não foi possível criar o processo de sonda: " + e.getMessage());
        }

        // Shared between the reader thread and this one; every access holds its monitor.
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        Thread leitor = new Thread(new Runnable()
        { public void run()
        {
            try
            {
                java.io.InputStream in = p.getInputStream();
                byte[] b = new byte[8192];
                int n;
                // Reading continues to end of stream even after the cap is reached, so the child
                // never blocks on a full pipe; an exception while reading just ends the thread.
                while ((n = in.read(b)) > 0)
                    synchronized (buf)
                    {
                        // Keeps at most 256 KiB (262,144 bytes): with 262,000 stored and 8,192
                        // read, only 144 bytes are written and later chunks are dropped.
                        if (buf.size() < 256 * 1024) buf.write(b, 0, Math.min(n, 256 * 1024 - buf.size()));
                    }
            }
            catch (Exception ignore)
            {
            }
        }}, "sonda-filho-leitor");
        // Daemon, so a reader stuck on a child that never closes its output cannot keep the JVM
        // alive.
        leitor.setDaemon(true);
        leitor.start();

        boolean estourou = false;
        // Stays -1 when the deadline expires, because exitValue is read only after a normal exit.
        int saida = -1;
        try
        {
            if (!p.waitFor(prazoMs, TimeUnit.MILLISECONDS))
            {
                estourou = true;
                // Morte graduada: primeiro destroy(); se o filho nao sair na carencia, destroyForcibly().
                p.destroy();
                if (!p.waitFor(CARENCIA_MS, TimeUnit.MILLISECONDS))
                {
                    p.destroyForcibly();
                    p.waitFor(ESPERA_FORCADA_MS, TimeUnit.MILLISECONDS);
                }
            }
            else saida = p.exitValue();
            // Joined after the child ends so output written just before exit reaches the buffer;
            // the bound means a stuck reader delays the result by at most 1 s.
            leitor.join(ESPERA_LEITOR_MS);
        }
        catch (InterruptedException ie)
        {
            // Restores the interrupt flag for the caller and kills the child without waiting for
            // it.
            Thread.currentThread().interrupt();
            p.destroyForcibly();
            return Resultado.nada("sondagem interrompida");
        }

        String out;
        synchronized (buf)
        {
            try
            {
                // The child forces UTF-8 on its stdout in main, so decoding with the same charset
                // keeps accented text; the fallback uses the platform default.
                out = buf.toString("UTF-8");
            }
            catch (Exception e)
            {
                out = buf.toString();
            }
        }
        // After a timeout, whatever the child printed is ignored; the message shows the deadline
        // in whole seconds by integer division, so 20,000 ms reads 20 and 1,500 ms reads 1.
        if (estourou)
            return new Resultado(false, -1, false, new ArrayList<SlotVisto>(),
                "a biblioteca não respondeu em " + (prazoMs / 1000) + " s — o processo de sonda foi encerrado à força (travada no carregamento)", -1, true);

        return interpretarSaida(out, saida);
    }

    /** comando do filho: java (mesma JVM) -Xmx... -cp <classpath> SondaProcesso <biblioteca>. */
    static List<String> comandoFilho(File arquivo)
    {
        String java = javaAtual();
        if (java == null) return null;
        List<String> cmd = new ArrayList<String>();
        cmd.add(java);
        // Caps the child's heap and keeps it headless, since it only runs the scan and prints.
        cmd.add("-Xmx96m");
        cmd.add("-Djava.awt.headless=true");
        // Propaga ao filho as propriedades do pai que ele precisa.
        for (String prop : new String[]{"assinador.recursos", "assinador.frameworks", "lexsigner.plataforma"})
        {
            String v = System.getProperty(prop);
            if (v != null) cmd.add("-D" + prop + "=" + v);
        }
        cmd.add("-cp");
        // The child reuses the parent's classpath so it can load this class and its helpers; "."
        // is the fallback when the property is absent.
        cmd.add(System.getProperty("java.class.path", "."));
        cmd.add(SondaProcesso.class.getName());
        // Modos de teste:
        //  - "travar": filho que trava sem responder.
        //  - "simular:<arquivo>": filho que devolve o JSON lido do arquivo.
        //  - "falhar": filho que morre escrevendo no stderr.
        String modo = System.getProperty("lexsigner.sonda.modo", "");
        // With the property unset the mode is empty text and no branch matches, so the library's
        // absolute path becomes the only program argument; each test mode replaces that argument.
        if ("travar".equals(modo)) { cmd.add("--travar"); return cmd; }
        if ("falhar".equals(modo)) { cmd.add("--falhar"); return cmd; }
        if (modo.startsWith("simular:"))
        {
            cmd.add("--simular");
            cmd.add(modo.substring("simular:".length()));
            return cmd;
        }
        cmd.add(arquivo.getAbsolutePath());
        return cmd;
    }

    /* Corte escalonado do filho: carencia apos destroy(), espera apos destroyForcibly() e espera pela leitora. */
    static final long CARENCIA_MS = 2_000L;
    static final long ESPERA_FORCADA_MS = 3_000L;
    static final long ESPERA_LEITOR_MS = 1_000L;
    /**
     * Equals CARENCIA_MS plus ESPERA_FORCADA_MS plus ESPERA_LEITOR_MS, 6 s in all, so a caller
     * adding it to its deadline covers the longest time sondar can take after a timeout.
     */
    public static final long ALEM_DO_PRAZO_MS = ESPERA_LEITOR_MS + 5_000L;
    /**
     * Indices 0 to 15 are tried, unless two consecutive provider creation failures stop sondarAqui
     * earlier.
     */
    static final int MAXIMO_INDICES = 16;

    static String javaAtual()
    {
        // Prefers java or java.exe under java.home/bin so the child runs the same JVM as the
        // parent; each candidate must be an executable file.
        String home = System.getProperty("java.home", "");
        if (!home.isEmpty())
        {
            for (String n : new String[]{"java", "java.exe"})
            {
                File c = new File(new File(home, "bin"), n);
                if (c.isFile() && c.canExecute()) return c.getAbsolutePath();
            }
        }
        // Sem java na JVM atual: no Windows nao ha filho; nos demais sistemas recorre ao `java` do PATH.
        if (Plataforma.atual().ehWindows()) return null;
        return "java";
    }

    /** Monta o Resultado a partir do que o filho imprimiu ("SONDA-JSON:{json}"). */
    public static Resultado interpretarSaida(String out, int saida)
    {
        String json = null;
        // Splitting on \n leaves any \r at the end of a line, and trim removes it from the
        // extracted JSON.
        for (String l : out.split("\n"))
        {
            int i = l.indexOf(MARCA);
            if (i >= 0) json = l.substring(i + MARCA.length()).trim();
        }
        // Without a marker line the exit code picks the message: 0 means the child ended without
        // answering, and any other code is reported with up to 300 characters of output, followed
        // by an ellipsis when cut.
        if (json == null)
        {
            String trecho = out.trim();
            if (trecho.length() > 300) trecho = trecho.substring(0, 300) + "…";
            return new Resultado(false, -1, false, new ArrayList<SlotVisto>(),
                saida == 0 ? "o processo de sonda não devolveu resultado"
                           : "o processo de sonda morreu (código " + saida + ")" + (trecho.isEmpty() ? "" : " — " + trecho), saida, false);
        }
        try
        {
            // Each field is read with an explicit fallback (false, -1 or empty text); any
            // exception while parsing or converting turns the whole result into an
            // unreadable-result detail that keeps the exit code.
            Map<String, Object> m = Json.objetoDe(Json.interpretar(json));
            boolean enx = Json.logicoDe(m.get("enxergou"), false);
            int idx = Json.inteiroDe(m.get("indice"), -1);
            boolean exige = Json.logicoDe(m.get("exigePin"), false);
            String det = Json.textoDe(m.get("detalhe"), "");
            // O mapa por slot (todos os slots varridos); ausente -> lista vazia.
            List<SlotVisto> slots = new ArrayList<SlotVisto>();
            for (Object o : Json.listaDe(m.get("slots")))
            {
                Map<String, Object> sm = Json.objetoDe(o);
                List<CertificadoVisto> certs = new ArrayList<CertificadoVisto>();
                for (Object co : Json.listaDe(sm.get("certificados")))
                {
                    Map<String, Object> cm = Json.objetoDe(co);
                    certs.add(new CertificadoVisto(Json.textoDe(cm.get("alias"), ""),
                        Json.textoDe(cm.get("titular"), ""), Json.textoDe(cm.get("validoAte"), "")));
                }
                // A slot entry without indice gets -1, and its missing flags read as false.
                slots.add(new SlotVisto(Json.inteiroDe(sm.get("indice"), -1), Json.logicoDe(sm.get("presente"), false),
                    Json.logicoDe(sm.get("exigePin"), false), certs));
            }
            return new Resultado(enx, idx, exige, slots, det, saida, false);
        }
        catch (Exception e)
        {
            return new Resultado(false, -1, false, new ArrayList<SlotVisto>(),
                "resultado da sonda ilegível: " + e.getMessage(), saida, false);
        }
    }

    // ===================== modo FILHO (main) =====================
    public static void main(String[] args) throws Exception
    {
        // stdout em UTF-8, independente do locale do filho; antes do primeiro println.
        System.setOut(new java.io.PrintStream(new java.io.FileOutputStream(java.io.FileDescriptor.out), true, "UTF-8"));
        // Modo de teste: trava sem responder.
        if (args.length >= 1 && "--travar".equals(args[0]))
        {
            // Sleeps indefinitely so the parent's deadline and kill path can be exercised.
            Thread.sleep(Long.MAX_VALUE);
            return;
        }
        // Modo de teste: morre escrevendo no stderr.
        if (args.length >= 1 && "--falhar".equals(args[0]))
        {
            // The parent merges stderr into the same stream, so this text and exit code 3 show up
            // in its error detail.
            System.err.println("middleware simulado abortou");
            System.exit(3);
        }
        // Modo de teste: devolve o JSON lido do arquivo, sem tocar hardware.
        if (args.length >= 2 && "--simular".equals(args[0]))
        {
            // The file is echoed unchanged after the marker, so interpretarSaida parses it exactly
            // like real probe output.
            byte[] b = java.nio.file.Files.readAllBytes(new File(args[1]).toPath());
            System.out.println(MARCA + new String(b, "UTF-8").trim());
            return;
        }
        if (args.length < 1)
        {
            // Without a library argument the child still prints a well-formed result, so the
            // parent gets a readable detail instead of a missing-result error.
            System.out.println(MARCA + "{\"enxergou\":false,\"indice\":-1,\"exigePin\":false,\"slots\":[],\"detalhe\":\"uso: SondaProcesso <biblioteca>\"}");
            return;
        }
        File lib = new File(args[0]);
        System.out.println(MARCA + sondarAqui(lib));
    }

    /** Varredura PKCS#11 NESTA JVM (o filho), sem registrar o provider globalmente. */
    static String sondarAqui(File lib)
    {
        // Holds one JSON object per index whose provider was created; an index whose creation
        // failed leaves no entry.
        List<String> slotsJson = new ArrayList<String>();
        boolean enxergou = false, exigePin = false;
        // slotsMortos counts consecutive creation failures and is reset by each success.
        int indice = -1; String detalhe = ""; int slotsMortos = 0;
        for (int i = 0; i < MAXIMO_INDICES; i++)
        {
            Provider p;
            try
            {
                p = PKCS11.criarSemRegistrar(lib, i, "SondaFilho-i" + i);
                slotsMortos = 0;
            }
            catch (Throwable t)
            {
                // Only the first failure text is kept, and it is overwritten once any slot is
                // seen. Example: index 0 works and indices 1 and 2 fail to create, so the loop
                // stops at 2 and indices 3 to 15 are never tried.
                if (detalhe.isEmpty()) detalhe = "índice " + i + ": " + primeiraLinha(t);
                slotsMortos++;
                if (slotsMortos >= 2) break; // duas falhas seguidas encerram a varredura
                continue;
            }
            try
            {
                java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS11", p);
                // Loading with no PIN is the probe itself: a token that lists aliases here shows
                // certificates without login, while one that needs login throws and is handled
                // below.
                ks.load(null, null);
                List<String> certs = new ArrayList<String>();
                java.util.Enumeration<String> en = ks.aliases();
                // Expiry is formatted as day/month/year in the child's default time zone.
                java.text.SimpleDateFormat df = new java.text.SimpleDateFormat("dd/MM/yyyy");
                while (en.hasMoreElements())
                {
                    String a = en.nextElement();
                    String titular = "", validoAte = "";
                    // A certificate that cannot be read still has its alias listed, with empty
                    // holder and expiry.
                    try
                    {
                        java.security.cert.Certificate cz = ks.getCertificate(a);
                        if (cz instanceof java.security.cert.X509Certificate)
                        {
                            java.security.cert.X509Certificate x = (java.security.cert.X509Certificate) cz;
                            titular = nomeCn(x);
                            validoAte = df.format(x.getNotAfter());
                        }
                    }
                    catch (Exception ign) { }
                    // Text values go through Json.texto, while numbers and booleans are
                    // concatenated directly.
                    certs.add("{\"alias\":" + Json.texto(a) + ",\"titular\":" + Json.texto(titular)
                        + ",\"validoAte\":" + Json.texto(validoAte) + "}");
                }
                // Slot presente: registrado mesmo sem certificados visiveis.
                slotsJson.add("{\"indice\":" + i + ",\"presente\":true,\"exigePin\":false,\"certificados\":["
                    + juntar(certs) + "]}");
                // Only the first slot seen, with or without a PIN, sets indice and replaces the
                // earlier failure detail; later slots only add entries.
                if (!enxergou)
                {
                    enxergou = true;
                    indice = i;
                    detalhe = "índice " + i + ": " + certs.size() + " certificado(s) visível(is) sem PIN";
                }
            }
            catch (Throwable t)
            {
                // Messages of the whole cause chain are upper-cased so the PKCS#11 return codes
                // match regardless of case; exigiuLogin covers a PIN demand that arrives as a
                // LoginException.
                String m = mensagens(t).toUpperCase(Locale.ROOT);
                if (m.contains("CKR_USER_NOT_LOGGED_IN") || m.contains("CKR_PIN_REQUIRED") || exigiuLogin(t))
                {
                    slotsJson.add("{\"indice\":" + i + ",\"presente\":true,\"exigePin\":true,\"certificados\":[]}");
                    if (!enxergou)
                    {
                        enxergou = true;
                        exigePin = true;
                        indice = i;
                        detalhe = "índice " + i + ": token presente, exige PIN para listar";
                    }
                }
                else
                {
                    // Any other failure marks the slot absent but does not stop the scan, unlike a
                    // failure to create the provider.
                    slotsJson.add("{\"indice\":" + i + ",\"presente\":false,\"exigePin\":false,\"certificados\":[]}");
                    if (detalhe.isEmpty()) detalhe = "índice " + i + ": " + primeiraLinha(t);
                }
            }
        }
        // Booleans and the index are written the way Java prints them, true/false and decimal
        // digits, which are valid JSON literals.
        return "{\"enxergou\":" + enxergou + ",\"indice\":" + indice + ",\"exigePin\":" + exigePin
            + ",\"slots\":[" + juntar(slotsJson) + "],\"detalhe\":"
            + Json.texto(detalhe.isEmpty() ? "nenhum slot respondeu" : detalhe) + "}";
    }

    /** Alguma causa e uma LoginException "no password provided", isto e, o slot exige PIN? */
    public static boolean exigiuLogin(Throwable t)
    {
        // Follows getCause down the chain and stops when a throwable names itself as its cause; a
        // null message becomes the text "null" and never matches.
        for (Throwable c = t; c != null; c = c.getCause() == c ? null : c.getCause())
            if (c instanceof javax.security.auth.login.LoginException
                && String.valueOf(c.getMessage()).toLowerCase(Locale.ROOT).contains("no password provided"))
                return true;
        return false;
    }

    /**
     * Takes the first CN= component of the subject in its RFC 2253 form, splitting on commas, and
     * keeps what precedes the first colon when that colon is not at position 0: "CN=ABC:123" gives
     * "ABC". Returns empty text when there is no CN.
     */
    private static String nomeCn(java.security.cert.X509Certificate cert)
    {
        String sub = cert.getSubjectX500Principal().getName();
        for (String p : sub.split(","))
        {
            p = p.trim();
            if (p.toUpperCase(Locale.ROOT).startsWith("CN="))
            {
                String cn = p.substring(3);
                int c = cn.indexOf(':'); // fica so com o que vem antes de ':'
                return c > 0 ? cn.substring(0, c) : cn;
            }
        }
        return "";
    }

    /**
     * Joins already-built JSON fragments with commas; an empty list gives empty text, which
     * produces [] in the caller.
     */
    private static String juntar(List<String> xs)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < xs.size(); i++) { if (i > 0) sb.append(','); sb.append(xs.get(i)); }
        return sb.toString();
    }

    /**
     * Concatenates every message in the cause chain, each followed by " | ", with null messages
     * written as "null"; the same self-cause guard as exigiuLogin ends the loop.
     */
    private static String mensagens(Throwable t)
    {
        StringBuilder sb = new StringBuilder();
        for (Throwable c = t; c != null; c = c.getCause() == c ? null : c.getCause())
            sb.append(c.getMessage()).append(" | ");
        return sb.toString();
    }

    /**
     * Reports the innermost cause: its trimmed message up to the first line break, or the simple
     * class name when the message is null or blank.
     */
    private static String primeiraLinha(Throwable t)
    {
        Throwable u = t;
        while (u.getCause() != null && u.getCause() != u) u = u.getCause();
        String m = u.getMessage();
        return m == null || m.trim().isEmpty() ? u.getClass().getSimpleName() : m.trim().split("\n")[0];
    }
}
