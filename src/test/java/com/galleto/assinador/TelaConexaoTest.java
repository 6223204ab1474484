/*
 * Checks the connection test. TelaConexao.etapas returns five stages, each ending as OK, FALHA or
 * PULADA. Two tests point a Licenca at a small local HTTP server whose health endpoint answers
 * with a chosen body. A third clicks the menu of the main window's pill, first with the account
 * service running and then after stopping it.
 */
package com.galleto.assinador;

import static com.galleto.assinador.TelasDeTeste.campo;
import static com.galleto.assinador.TelasDeTeste.clicar;
import static com.galleto.assinador.TelasDeTeste.esperar;
import static com.galleto.assinador.TelasDeTeste.esperarTexto;
import static com.galleto.assinador.TelasDeTeste.janela;
import static com.galleto.assinador.TelasDeTeste.janelaPrincipal;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TelaConexaoTest {

    @TempDir
    Path casa;

    /** A Licenca with its files in a temporary home, pointed at a local address. */
    private Licenca licencaEm(String servidor) {
        // The three properties are set only while the Licenca is built and then restored. The
        // Licenca reads the temporary home and local server when it is built, and no other test
        // inherits them.
        String casaAntes = System.getProperty("user.home");
        String devAntes = System.getProperty("lexsigner.dev");
        String servidorAntes = System.getProperty("lexsigner.servidor");
        System.setProperty("user.home", casa.toString());
        System.setProperty("lexsigner.dev", "true");
        System.setProperty("lexsigner.servidor", servidor);
        try {
            return new Licenca();
        } finally {
            repor("user.home", casaAntes);
            repor("lexsigner.dev", devAntes);
            repor("lexsigner.servidor", servidorAntes);
        }
    }

    private static void repor(String chave, String valor) {
        // A null saved value means the property was absent, so it is cleared; System.setProperty
        // would reject a null value.
        if (valor == null) System.clearProperty(chave); else System.setProperty(chave, valor);
    }

    @AfterEach
    void fechar() throws Exception {
        TelasDeTeste.fecharTudo();
    }

    /**
     * Joins the stage states with spaces, for example "OK OK FALHA PULADA PULADA", so a whole run
     * is compared in one assertion.
     */
    private static String estados(List<Licenca.Etapa> etapas) {
        StringBuilder s = new StringBuilder();
        for (Licenca.Etapa e : etapas) s.append(e.estado).append(' ');
        return s.toString().trim();
    }

    /** As etapas contra um servidor cujo /api/saude responde este corpo. */
    private List<Licenca.Etapa> etapasContra(String saude) throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress. Only
        // /api/saude is served; any other path gets the server's 404.
        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/api/saude", troca -> {
            byte[] corpo = saude.getBytes(StandardCharsets.UTF_8);
            troca.sendResponseHeaders(200, corpo.length);
            try (OutputStream saida = troca.getResponseBody()) {
                saida.write(corpo);
            }
        });
        servidor.start();
        try {
            // etapas runs while the server is up; stop(0) then closes it without waiting.
            return TelaConexao.etapas(licencaEm("http://127.0.0.1:" + servidor.getAddress().getPort()), null);
        } finally {
            servidor.stop(0);
        }
    }

    @Test
    void servidorQueNaoEhAAreaDeContasFalhaNaTerceiraEtapa() throws Exception {
        // A reply that parses but has no ok status fails the third stage, and the two stages after
        // it are skipped.
        assertEquals("OK OK FALHA PULADA PULADA", estados(etapasContra("{\"pagina\":\"inicial\"}")));
    }

    @Test
    void servidorSaudavelSemSessaoPulaSoASessao() throws Exception {
        List<Licenca.Etapa> etapas = etapasContra("{\"status\":\"ok\"}");
        assertEquals("OK OK OK PULADA OK", estados(etapas));
        // With no session only the fourth stage is skipped; the fifth still runs and reports that
        // no batch is waiting.
        assertEquals("nenhuma remessa esperando", etapas.get(4).detalhe);
    }

    /** O "Testar conexão" do menu de compra da pílula. */
    private static void testarPelaPilula(JanelaPrincipal janela) throws Exception {
        Component menu = TelasDeTeste.abrirMenuDaPilula(janela.pilula);
        // The link's area is read from the menu's rLink2 field and clicked at its centre.
        Rectangle link = (Rectangle) campo(menu, "rLink2");
        TelasDeTeste.clicarEm(menu, (int) link.getCenterX(), (int) link.getCenterY());
    }

    @Test
    void peloMenuDaPilulaPassaComOServidorNoArEFalhaComEleParado() throws Exception {
        try (ContasDeTeste contas = new ContasDeTeste(casa, "ana@teste.example:senha1234:Ana")) {
            JanelaPrincipal janela = janelaPrincipal(contas.entrar("ana@teste.example", "senha1234"));
            testarPelaPilula(janela);
            Window teste = janela("Teste de conexão");
            String t = esperarTexto(teste, "Tudo certo com a conexão.");
            assertTrue(t.contains("Aceita, como ana@teste.example"), t);
            clicar(teste, "Fechar");
            esperar("o teste fechado", () -> !teste.isShowing());

            // Stopping the account service makes the next run stop at the "Servidor ao alcance"
            // stage, with the message Licenca gives for a refused connection.
            contas.parar();
            testarPelaPilula(janela);
            Window deNovo = janela("Teste de conexão");
            t = esperarTexto(deNovo, "A conexão parou em: Servidor ao alcance.");
            assertTrue(t.contains(Licenca.mensagemDe(new ConnectException())), t);
            clicar(deNovo, "Fechar");
            // Closing the test checks the connection again, and the pill's dot goes out.
            esperar("o ponto apagado", () -> !(Boolean) campo(janela.pilula, "conectado"));
        }
    }
}
