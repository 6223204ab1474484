package com.galleto.assinador;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The account service stand-in (stubs/servidor-contas.py) on a free loopback port, and a home
 * folder of the test's own, so that each Licenca starts from empty files and keeps its token
 * there while the test runs.
 */
final class ContasDeTeste implements AutoCloseable {

    final String endereco;
    private final List<String> comando;
    private Process processo;
    private final String casaAntes = System.getProperty("user.home");

    ContasDeTeste(Path casa, String... contas) throws Exception {
        comando = new ArrayList<>(List.of("python3", "stubs/servidor-contas.py", "--porta", "0"));
        for (String c : contas) {
            comando.add("--conta");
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

    /** Sobe o servidor e devolve a primeira linha que ele escreve. */
    private String iniciar() throws Exception {
        processo = new ProcessBuilder(comando).redirectErrorStream(true).start();
        return new BufferedReader(new InputStreamReader(processo.getInputStream(), StandardCharsets.UTF_8)).readLine();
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
