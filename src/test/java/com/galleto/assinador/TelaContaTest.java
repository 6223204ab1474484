/*
 * Drives the account screen the way a user would: it opens from the main window's "Conta" menu,
 * then fields are filled and buttons clicked through the TelasDeTeste helpers. Results are checked
 * on screen and also through Licenca and its API calls. Each test seeds a ContasDeTeste in the
 * temporary directory with ANA's account, and try-with-resources closes it when the test ends.
 * Clicks are only queued on the event thread, so each step after a click waits for a window or
 * text to appear instead of reading the screen at once.
 */
package com.galleto.assinador;

import static com.galleto.assinador.TelasDeTeste.achar;
import static com.galleto.assinador.TelasDeTeste.botao;
import static com.galleto.assinador.TelasDeTeste.campo;
import static com.galleto.assinador.TelasDeTeste.clicar;
import static com.galleto.assinador.TelasDeTeste.esperar;
import static com.galleto.assinador.TelasDeTeste.esperarTexto;
import static com.galleto.assinador.TelasDeTeste.janela;
import static com.galleto.assinador.TelasDeTeste.janelaPrincipal;
import static com.galleto.assinador.TelasDeTeste.naTela;
import static com.galleto.assinador.TelasDeTeste.preencher;
import static com.galleto.assinador.TelasDeTeste.texto;
import static com.galleto.assinador.TelasDeTeste.todos;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The account screen's jobs, opened from the main window and done against the stand-in. */
class TelaContaTest {

    private static final String ANA = "ana@teste.example";
    /**
     * Read from the installed look and feel so that clicks match the label it gives option-pane
     * buttons.
     */
    private static final String OK = UIManager.getString("OptionPane.okButtonText");

    /**
     * A fresh directory for each test; it roots the ContasDeTeste data and also receives the saved
     * CSV.
     */
    @TempDir
    Path casa;

    @AfterEach
    void fechar() throws Exception {
        // Runs even when a test fails, so a dialog or main window left showing cannot block the
        // next test.
        TelasDeTeste.fecharTudo();
    }

    /** "Minha conta…" da janela principal, já na tela. */
    private static Window abrirConta(JanelaPrincipal janela) throws Exception {
        // menu only queues the click and returns, so the screen is found by waiting up to 20
        // seconds for its title.
        TelasDeTeste.menu(janela, "Conta", "Minha conta…");
        return janela("Conta · LexSigner");
    }

    /** Abre a aba (de novo, se a tela se remontou) até o trecho aparecer nela. */
    private static String naAba(Window tela, String aba, String trecho) throws Exception {
        // The lambda is repeated every 50 ms on the event thread until it gives a non-null value.
        // The tab is selected again on each pass, because a rebuilt screen can show another tab.
        return esperar("\"" + trecho + "\" na aba " + aba, () -> {
            // Null while the screen has not built its tabs yet; the wait then tries again.
            JTabbedPane abas = achar(tela, JTabbedPane.class, a -> true);
            if (abas == null) return null;
            int i = abas.indexOfTab(aba);
            if (abas.getSelectedIndex() != i) abas.setSelectedIndex(i);
            String t = texto(tela);
            // The whole screen text is returned so callers can assert more than the awaited
            // fragment.
            return t.contains(trecho) ? t : null;
        });
    }

    @Test
    void entraPeloFormularioTrocaASenhaConfirmaOEmailESaiPelaJanelaPrincipal() throws Exception {
        try (ContasDeTeste contas = new ContasDeTeste(casa, ANA + ":senha1234:Ana")) {
            Licenca licenca = new Licenca();
            JanelaPrincipal janela = janelaPrincipal(licenca);
            Window conta = abrirConta(janela);

            // A wrong password must show the error and leave the Licenca signed out.
            preencher(conta, ANA, "errada");
            clicar(conta, "Entrar");
            esperarTexto(conta, "E-mail ou senha incorretos.");
            assertFalse(licenca.getConta().estaAutenticada());

            // The stand-in writes the codes it would mail: the account's, then the reset's.
            String codigoDaConta = contas.proximoCodigo(ANA);
            // The reset dialog opens with the account's e-mail already filled in its first field.
            clicar(conta, "Esqueci minha senha");
            Window pedir = janela("Recuperar senha");
            assertEquals(ANA, naTela(() -> todos(pedir, JTextField.class).get(0).getText()));
            clicar(pedir, OK);
            String codigoDaSenha = contas.proximoCodigo(ANA);
            // The second step reuses the title "Recuperar senha", so the first dialog is excluded
            // by identity to avoid matching it again.
            Window redefinir = esperar("o código e a nova senha", () -> {
                for (Window w : Window.getWindows()) {
                    if (w != pedir && w.isShowing() && w instanceof java.awt.Dialog d
                            && "Recuperar senha".equals(d.getTitle())) return w;
                }
                return null;
            });
            naTela(() -> {
                List<JTextField> campos = todos(redefinir, JTextField.class);
                // Fields in screen order: first the reset code, then the new password.
                campos.get(0).setText(codigoDaSenha);
                campos.get(1).setText("novaSenha99");
                return null;
            });
            clicar(redefinir, OK);
            clicar(janela("Senha trocada"), "OK");
            // A successful reset leaves the user signed in, with the e-mail marked as not yet
            // confirmed.
            String t = esperarTexto(conta, "Sair da conta");
            assertTrue(t.contains(ANA + "  · não confirmado"), t);
            assertTrue(licenca.getConta().estaAutenticada());
            // The screen tells the main window, whose pill now shows the account's balance.
            esperar("o saldo na pílula", () -> Integer.valueOf(10).equals(campo(janela.pilula, "creditos")));

            // Confirming the e-mail: a wrong code is refused, the code sent confirms it.
            assertTrue(t.contains("Enviamos um código de 6 dígitos para " + ANA), t);
            // Picks a code certain to differ from the real one; for example, if the real code is
            // 000000 the wrong one is 111111.
            String errado = codigoDaConta.equals("000000") ? "111111" : "000000";
            naTela(() -> {
                todos(conta, JTextField.class).get(0).setText(errado);
                return null;
            });
            clicar(conta, "Confirmar");
            Window recusa = janela("Não foi possível confirmar");
            assertTrue(texto(recusa).contains("Código inválido ou vencido."), texto(recusa));
            clicar(recusa, "OK");
            naTela(() -> {
                todos(conta, JTextField.class).get(0).setText(codigoDaConta);
                return null;
            });
            clicar(conta, "Confirmar");
            esperarTexto(conta, ANA + "  ✓ confirmado");
            assertTrue(licenca.getConta().emailConfirmado);

            // Signing out closes the account screen and brings up the sign-in dialog; signing in
            // again with the new password proves the reset took effect.
            clicar(conta, "Sair da conta");
            Window login = TelasDeTeste.entrada();
            assertFalse(conta.isShowing());
            assertFalse(licenca.getConta().estaAutenticada());
            preencher(login, ANA, "novaSenha99");
            clicar(login, "Entrar");
            esperar("a volta à conta", () -> !login.isShowing() && licenca.getConta().estaAutenticada());
        }
    }

    @Test
    void mudarDePlanoViraPedidoComOCodigoNaTela() throws Exception {
        try (ContasDeTeste contas = new ContasDeTeste(casa, ANA + ":senha1234:Ana")) {
            Licenca licenca = contas.entrar(ANA, "senha1234");
            Window conta = abrirConta(janelaPrincipal(licenca));

            // Waits until the Planos tab shows the request button before clicking it.
            naAba(conta, "Planos", "Pedir o plano mensal");
            clicar(conta, "Pedir o plano mensal");
            Window pedido = janela("Pedido registrado");
            // The extract must hold exactly one open order, and its code must be the one the
            // dialog shows.
            String extrato = licenca.chamarApi("GET", "/api/extrato", null);
            List<String> abertos = Json.lerLista(extrato, "pedidosAbertos");
            assertEquals(1, abertos.size());
            String codigo = Json.lerObjeto(abertos.get(0)).get("codigo");
            assertTrue(texto(pedido).contains("com o código " + codigo + "."), texto(pedido));
            clicar(pedido, "OK");
            // Asking for a plan only records an order; the account's plan stays "teste".
            assertTrue(licenca.chamarApi("GET", "/api/conta", null).contains("\"plano\":\"teste\""));
        }
    }

    @Test
    void responsavelCadastraMudaACotaESuspendeUmUsuario() throws Exception {
        try (ContasDeTeste contas = new ContasDeTeste(casa, ANA + ":senha1234:Ana")) {
            Licenca licenca = contas.entrar(ANA, "senha1234");
            Window conta = abrirConta(janelaPrincipal(licenca));

            // Waits for the responsible user's own row before the register button is used.
            naAba(conta, "Usuários", "Ana  ·  responsável");
            clicar(conta, "Cadastrar usuário");
            Window form = janela("Cadastrar usuário");
            naTela(() -> {
                // Form fields in screen order: name, e-mail, provisional password and monthly
                // quota.
                List<JTextField> campos = todos(form, JTextField.class);
                campos.get(0).setText("Bruno");
                campos.get(1).setText("bruno@teste.example");
                campos.get(2).setText("provisoria1");
                campos.get(3).setText("0");
                return null;
            });
            clicar(form, OK);
            Window cadastrado = janela("Usuário cadastrado");
            assertTrue(texto(cadastrado).contains("Enviamos a ela um e-mail com o código de confirmação."));
            clicar(cadastrado, "OK");

            // The new user's row must be listed before its quota is changed.
            naAba(conta, "Usuários", "bruno@teste.example");
            clicar(conta, "Mudar cota");
            Window cota = janela("Cota mensal");
            naTela(() -> {
                todos(cota, JTextField.class).get(0).setText("5");
                return null;
            });
            clicar(cota, OK);
            // The row text reflects the new quota of 5.
            naAba(conta, "Usuários", "0 de 5 remessas neste mês");
            clicar(conta, "Suspender");
            naAba(conta, "Usuários", "Bruno  ·  suspenso");

            Map<String, String> bruno = null;
            // Reads back the saved user from the API; Json.lerObjeto gives every value as a
            // string, hence "5" and "true".
            for (String u : Json.lerLista(licenca.chamarApi("GET", "/api/usuarios", null), "usuarios")) {
                Map<String, String> o = Json.lerObjeto(u);
                if ("bruno@teste.example".equals(o.get("email"))) bruno = o;
            }
            assertEquals("COMUM", bruno.get("papel"));
            assertEquals("5", bruno.get("cotaMensal"));
            assertEquals("true", bruno.get("suspenso"));
        }
    }

    @Test
    void extratoMostraOConsumoEGravaOCsv() throws Exception {
        try (ContasDeTeste contas = new ContasDeTeste(casa, ANA + ":senha1234:Ana")) {
            Licenca licenca = contas.entrar(ANA, "senha1234");
            // The authorization must succeed before the screen opens, so the extract already
            // counts it.
            assertTrue(licenca.autorizarRemessa(2).autorizada);
            Window conta = abrirConta(janelaPrincipal(licenca));

            String t = naAba(conta, "Extrato", "Saldo atual");
            // texto puts each component on its own line, so a label and its value appear as
            // consecutive lines; the balance drops from 10 to 9.
            assertTrue(t.contains("Remessas neste mês\n1\n"), t);
            assertTrue(t.contains("Saldo atual\n9\n"), t);
            clicar(conta, "Salvar extrato em CSV");
            Window salvar = janela("Salvar extrato");
            File destino = casa.resolve("extrato-do-mes.csv").toFile();
            naTela(() -> {
                // The save dialog holds a JFileChooser; approveSelection acts as the user
                // confirming the chosen file.
                JFileChooser escolha = achar(salvar, JFileChooser.class, c -> true);
                escolha.setSelectedFile(destino);
                escolha.approveSelection();
                return null;
            });
            Window salvo = janela("Extrato salvo");
            clicar(salvo, "OK");
            List<String> linhas = Files.readAllLines(destino.toPath(), StandardCharsets.UTF_8);
            // The file starts with a UTF-8 byte order mark and uses semicolons as separators.
            assertEquals("\uFEFFData;Créditos;Valor;Meio;Observação;Saldo depois", linhas.get(0));
        }
    }
}
