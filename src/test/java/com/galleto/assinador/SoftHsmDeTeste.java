/*
 * Test helper that turns a SoftHSM2 token into the A3 token the program finds and opens. It starts
 * the virtual card (stubs/cartao-vpcd.py) when no PC/SC reader has a card, since detection needs
 * hardware evidence; creates a SoftHSM2 token with an RSA key and a self-signed certificate
 * (openssl, softhsm2-util, pkcs11-tool); links the module under a test root (-Dlexsigner.raiz)
 * where SondaA3's scan finds it; and installs, through Plataforma.Fabrica.definir, a platform that
 * is PlataformaMac except that its binary reader takes the SoftHSM2 module as native and its user
 * data folder is the test folder. fonte() is the production discovery (readers, USB, scan, catalog,
 * memory) with the probe child's own code, SondaProcesso.sondarAqui, run in this JVM: the child
 * JVM would not get this platform. close() undoes all of it.
 *
 * SoftHSM2 reads SOFTHSM2_CONF from the process environment when the module loads, which a running
 * JVM cannot change. When the variable is set and its file is missing, the helper writes that file
 * with a token folder beside it; without the variable, SoftHSM2 uses the package's default
 * configuration. The token folder should hold no other token, because detection takes the first
 * slot that answers. SoftHSM2 reads its tokens once per process, so the token is made once per JVM
 * and deleted when the JVM ends.
 */
package com.galleto.assinador;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Assumptions;

final class SoftHsmDeTeste implements AutoCloseable {

    static final String MODULO = "/usr/lib/softhsm/libsofthsm2.so";
    static final String PIN = "1234";

    private final File pasta;
    private static final String ROTULO = "LexTeste" + Long.toHexString(System.nanoTime());
    private static boolean tokenCriado;
    private final Plataforma anterior = Plataforma.atual();
    private final String raizAnterior = System.getProperty("lexsigner.raiz");
    private Process cartao;

    /** Pula o teste quando falta o SoftHSM2, as ferramentas ou uma leitora PC/SC. */
    SoftHsmDeTeste(File pasta) throws Exception {
        this.pasta = pasta;
        Assumptions.assumeTrue(new File(MODULO).isFile() && noPath("softhsm2-util")
                && noPath("pkcs11-tool") && noPath("openssl"), "SoftHSM2, OpenSC ou openssl ausentes");
        Assumptions.assumeFalse(LeitorATR.listar().isEmpty(),
                "nenhuma leitora PC/SC: o pcscd (com o vsmartcard-vpcd) precisa rodar antes desta JVM");
        try {
            if (!algumCartao()) {
                cartao = new ProcessBuilder("python3", "stubs/cartao-vpcd.py")
                        .redirectErrorStream(true).redirectOutput(new File(pasta, "cartao.log")).start();
                for (int i = 0; i < 40 && !algumCartao(); i++) Thread.sleep(250);
            }
            Assumptions.assumeTrue(algumCartao(), "o cartão virtual não entrou na leitora do vpcd");
            synchronized (SoftHsmDeTeste.class) {
                if (!tokenCriado) criarToken();
            }
            File raiz = new File(pasta, "raiz");
            File lib = new File(raiz, "usr/local/lib/libsofthsm2-pkcs11.so");
            lib.getParentFile().mkdirs();
            Files.createSymbolicLink(lib.toPath(), new File(MODULO).toPath());
            System.setProperty("lexsigner.raiz", raiz.getAbsolutePath());
            Plataforma.Fabrica.definir(plataforma(new PlataformaMac(), new File(pasta, "dados")));
        } catch (Throwable t) {
            close();
            throw t;
        }
    }

    /** A descoberta de produção, com a sonda do processo filho rodando nesta JVM. */
    GerenteA3.Fonte fonte() {
        return new GerenteA3.Fonte() {
            public List<LeitorATR.Leitora> leitoras() { return LeitorATR.listar(); }
            public List<DetectorToken.Deteccao> detectar() {
                List<SondaA3.Achado> achados = new ArrayList<>(SondaA3.sondar());
                achados.addAll(DriversEmbutidos.achados());
                return new DetectorToken(LeitorATR.listar(), DetectorToken.usbDoSistema(), achados,
                        CatalogoTokens.carregar(), new MemoriaToken(),
                        c -> SondaProcesso.interpretarSaida(
                                "SONDA-JSON:" + SondaProcesso.sondarAqui(c.arquivo), 0).paraSondador())
                        .executarTodos();
            }
        };
    }

    private void criarToken() throws Exception {
        String conf = System.getenv("SOFTHSM2_CONF");
        if (conf != null && !new File(conf).isFile()) {
            File tokens = new File(new File(conf).getAbsoluteFile().getParentFile(), "tokens");
            tokens.mkdirs();
            Files.writeString(new File(conf).toPath(), "directories.tokendir = " + tokens + "\n"
                    + "objectstore.backend = file\nlog.level = ERROR\n");
        }
        rodar("softhsm2-util", "--init-token", "--free", "--label", ROTULO, "--so-pin", "12345678",
                "--pin", PIN);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                new ProcessBuilder("softhsm2-util", "--delete-token", "--token", ROTULO).start().waitFor();
            } catch (Exception jaFoi) {
                // nothing left to delete
            }
        }));
        rodar("openssl", "genpkey", "-algorithm", "RSA", "-pkeyopt", "rsa_keygen_bits:2048",
                "-out", "chave.pem");
        rodar("openssl", "req", "-x509", "-new", "-key", "chave.pem", "-days", "365",
                "-subj", "/C=BR/O=Teste/CN=FULANO DE TAL:12345678901", "-outform", "DER", "-out", "cert.der");
        rodar("softhsm2-util", "--import", "chave.pem", "--token", ROTULO, "--label", "assinatura",
                "--id", "01", "--pin", PIN);
        rodar("pkcs11-tool", "--module", MODULO, "--token-label", ROTULO, "--login", "--pin", PIN,
                "--write-object", "cert.der", "--type", "cert", "--id", "01", "--label", "assinatura");
        tokenCriado = true;
    }

    /** PlataformaMac com outro leitor binário e outra pasta de dados do usuário. */
    private static Plataforma plataforma(PlataformaMac mac, File dados) throws IOException {
        String modulo = new File(MODULO).getCanonicalPath();
        LeitorBinario leitor = (LeitorBinario) Proxy.newProxyInstance(LeitorBinario.class.getClassLoader(),
                new Class<?>[]{LeitorBinario.class}, (p, m, a) -> {
                    boolean ehModulo = a != null && a[0] instanceof File
                            && ((File) a[0]).getCanonicalPath().equals(modulo);
                    if (ehModulo && m.getName().equals("veredito")) return MachO.Veredito.NATIVA;
                    if (ehModulo && m.getName().equals("arquiteturas")) return Arrays.asList(MachO.arquiteturaDaJvm());
                    return chamar(m, mac.leitorBinario(), a);
                });
        return (Plataforma) Proxy.newProxyInstance(Plataforma.class.getClassLoader(),
                new Class<?>[]{Plataforma.class}, (p, m, a) -> m.getName().equals("leitorBinario") ? leitor
                        : m.getName().equals("pastaDadosDoUsuario") ? dados : chamar(m, mac, a));
    }

    private static Object chamar(java.lang.reflect.Method m, Object alvo, Object[] a) throws Throwable {
        try {
            return m.invoke(alvo, a);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private static boolean algumCartao() {
        for (LeitorATR.Leitora l : LeitorATR.listar()) if (l.cartaoPresente) return true;
        return false;
    }

    private static boolean noPath(String programa) {
        for (String d : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
            if (new File(d, programa).canExecute()) return true;
        }
        return false;
    }

    private void rodar(String... comando) throws Exception {
        Process p = new ProcessBuilder(comando).directory(pasta).redirectErrorStream(true).start();
        String saida = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IOException(String.join(" ", comando) + " falhou: " + saida);
    }

    @Override
    public void close() throws Exception {
        Plataforma.Fabrica.definir(anterior);
        if (raizAnterior == null) System.clearProperty("lexsigner.raiz");
        else System.setProperty("lexsigner.raiz", raizAnterior);
        if (cartao != null) {
            cartao.destroy();
            cartao.waitFor();
            // The next helper starts its own card only once PC/SC no longer lists this one.
            for (int i = 0; i < 40 && algumCartao(); i++) Thread.sleep(250);
        }
    }
}
