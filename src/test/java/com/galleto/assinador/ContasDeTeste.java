package com.galleto.assinador;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The account service stand-in (stubs/servidor-contas.py) on a free loopback port, and a home
 * folder of the test's own, so that each Licenca starts from empty files and keeps its token
 * there while the test runs. The e-mail codes the stand-in writes on its console are read from
 * its output.
 */
final class ContasDeTeste implements AutoCloseable {

    final String endereco;
    private final List<String> comando;
    private Process processo;
    /** As linhas que o servidor escreveu depois da primeira, na ordem. */
    private final List<String> saida = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Integer> codigosLidos = new HashMap<>();
    private final String casaAntes = System.getProperty("user.home");

    ContasDeTeste(Path casa, String... contas) throws Exception {
        comando = new ArrayList<>(List.of("python3", "stubs/servidor-contas.py", "--porta", "0"));
        // "email:senha[:Nome]" is an account; "--opcao=valor" goes to the stand-in as it is.
        for (String c : contas) {
            if (!c.startsWith("--")) comando.add("--conta");
            comando.add(c);
        }
        String linha = iniciar();
        endereco = linha.substring(linha.indexOf("http://")).trim();
        comando.set(3, endereco.substring(endereco.lastIndexOf(':') + 1));
        System.setProperty("user.home", casa.toString());
        System.setProperty("lexsigner.dev", "true");
        System.setProperty("lexsigner.servidor", endereco);
    }

    /** Uma Licenca nova, já com a conta dada autenticada no servidor. */
    Licenca entrar(String email, String senha) {
        Licenca licenca = new Licenca();
        String erro = licenca.entrar(email, senha.toCharArray());
        if (erro != null) throw new IllegalStateException(erro);
        return licenca;
    }

    /** Sobe o servidor e devolve a primeira linha que ele escreve; as outras vão para a saída. */
    private String iniciar() throws Exception {
        processo = new ProcessBuilder(comando).redirectErrorStream(true).start();
        BufferedReader leitor = new BufferedReader(new InputStreamReader(processo.getInputStream(), StandardCharsets.UTF_8));
        String primeira = leitor.readLine();
        Thread t = new Thread(() -> {
            try {
                for (String l; (l = leitor.readLine()) != null; ) saida.add(l);
            } catch (IOException fim) {
                // the server stopped
            }
        });
        t.setDaemon(true);
        t.start();
        return primeira;
    }

    /** O próximo código que o servidor escreveu em vez de mandar ao e-mail, na ordem em que os escreveu. */
    String proximoCodigo(String email) throws Exception {
        int lidos = codigosLidos.getOrDefault(email, 0);
        for (int espera = 0; espera < 400; espera++) {
            List<String> deste = new ArrayList<>();
            synchronized (saida) {
                for (String l : saida) if (l.contains("would send code ") && l.endsWith(" to " + email)) deste.add(l);
            }
            if (deste.size() > lidos) {
                codigosLidos.put(email, lidos + 1);
                String l = deste.get(lidos);
                return l.substring(l.indexOf("code ") + 5, l.indexOf(" to "));
            }
            Thread.sleep(50);
        }
        throw new AssertionError("o servidor não escreveu um código para " + email);
    }

    /** Reinicia o servidor na mesma porta: as contas voltam ao início e as sessões abertas acabam. */
    void reiniciar() throws Exception {
        parar();
        iniciar();
    }

    /** Para o servidor, como quando ele cai. */
    void parar() throws Exception {
        processo.destroy();
        processo.waitFor();
    }

    @Override
    public void close() throws Exception {
        parar();
        System.setProperty("user.home", casaAntes);
        System.clearProperty("lexsigner.servidor");
    }
}
