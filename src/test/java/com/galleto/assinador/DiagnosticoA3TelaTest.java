/*
 * The A3 diagnosis as the main window runs it. With pcscd and the virtual card of
 * stubs/cartao-vpcd.py in the reader, phase 1 sees the card and phase 2 names the family that the
 * card's ATR gives, and two threads listing the readers at once (the state monitor and the
 * diagnosis) leave PC/SC working. Without PC/SC, phase 1 is skipped with the code's reason and
 * detection goes on by USB. javax.smartcardio binds once per JVM, so these last two run in a child
 * JVM (the one without PC/SC has its libpcsclite look for pcscd at a socket that does not exist).
 * The report, scrubbed as the main window shows it, is still JSON and carries no path under the
 * user's home.
 */
package com.galleto.assinador;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class DiagnosticoA3TelaTest {

    /** O ATR que o catálogo leva à família safenet_sac. */
    private static final String ATR_SAFENET = "3B D5 18 00 81 31 FE 7D 80 73 C8 21 10 F4";

    @Test
    void cartaoNaLeitoraAcendeAFase1EDaAFamilia(@TempDir File pasta) throws Throwable {
        comCartao(pasta, () -> {
            List<Licenca.Etapa> etapas = TelaDiagnosticoA3.fases(DiagnosticoA3.FotoAgente.de(null), null, null);
            assertEquals(Licenca.Etapa.Estado.OK, etapas.get(0).estado, etapas.get(0).detalhe);
            assertTrue(etapas.get(0).detalhe.startsWith("conectado: "), etapas.get(0).detalhe);
            assertEquals(Licenca.Etapa.Estado.OK, etapas.get(1).estado, etapas.get(1).detalhe);
            assertTrue(etapas.get(1).detalhe.contains("safenet_sac"), etapas.get(1).detalhe);
        });
    }

    @Test
    void listagensSimultaneasNaoDerrubamOPcsc(@TempDir File pasta) throws Throwable {
        // The state monitor lists the readers every 1.5 s, and the diagnosis lists them meanwhile.
        comCartao(pasta, () -> {
            Map<String, Object> visto = filha(pasta, null, "simultaneas");
            assertEquals("", visto.get("motivo"));
            assertTrue(Json.inteiroDe(visto.get("leitoras"), 0) > 0);
        });
    }

    @Test
    void semPcscdAFase1EPuladaComOMotivoDoCodigo(@TempDir File pasta) throws Exception {
        // libpcsclite looks for pcscd at this socket, which does not exist.
        Map<String, Object> visto = filha(pasta, new File(pasta, "sem-pcscd.comm"));
        assertTrue(Json.textoDe(visto.get("motivo"), "").startsWith("PC/SC indisponível"), visto.toString());
        assertEquals("PULADA", visto.get("estado"), visto.toString());
        assertTrue(Json.textoDe(visto.get("detalhe"), "").endsWith("seguimos pelo USB"), visto.toString());
    }

    /**
     * A JVM filha: sem argumentos, o motivo da listagem e a fase 1; com "simultaneas", duas threads
     * listam as leitoras ao mesmo tempo e sai a listagem seguinte. Uma linha de JSON.
     */
    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            Runnable listar = () -> { for (int i = 0; i < 500; i++) LeitorATR.listarComMotivo(); };
            Thread outra = new Thread(listar);
            outra.start();
            listar.run();
            outra.join();
            LeitorATR.Listagem l = LeitorATR.listarComMotivo();
            System.out.println(Json.objeto("motivo", Json.texto(l.motivo), "leitoras", l.leitoras.size()));
        } else {
            String motivo = LeitorATR.listarComMotivo().motivo;
            Licenca.Etapa fase1 = TelaDiagnosticoA3.fases(DiagnosticoA3.FotoAgente.de(null), null, null).get(0);
            System.out.println(Json.objeto("motivo", Json.texto(motivo), "estado", Json.texto(fase1.estado.name()),
                    "detalhe", Json.texto(fase1.detalhe)));
        }
        System.exit(0);
    }

    @Test
    void relatorioRedigidoEJsonSemAPastaDoUsuario(@TempDir File pasta) throws Exception {
        // A driver found under the user's home puts that path into the report.
        File casa = new File(pasta, "casa");
        File raiz = new File(casa, "raiz");
        File driver = new File(raiz, "usr/local/lib/opensc-pkcs11.so");
        assertTrue(driver.getParentFile().mkdirs() && driver.createNewFile());
        String casaAnterior = System.getProperty("user.home");
        String raizAnterior = System.getProperty("lexsigner.raiz");
        System.setProperty("user.home", casa.getPath());
        System.setProperty("lexsigner.raiz", raiz.getPath());
        try {
            String cru = DiagnosticoA3.gerar(DiagnosticoA3.FotoAgente.de(null));
            assertTrue(cru.contains(casa.getPath()), cru);
            String limpo = JanelaPrincipal.semDadosPessoais(cru);
            assertFalse(limpo.contains(casa.getPath()), limpo);
            Map<String, Object> biblioteca = Json.objetoDe(Json.listaDe(
                    Json.objetoDe(Json.interpretar(limpo)).get("bibliotecas")).get(0));
            assertEquals("$HOME/raiz/usr/local/lib/opensc-pkcs11.so", biblioteca.get("caminho"));
        } finally {
            System.setProperty("user.home", casaAnterior);
            if (raizAnterior == null) System.clearProperty("lexsigner.raiz");
            else System.setProperty("lexsigner.raiz", raizAnterior);
        }
    }

    /** Roda a JVM filha (main) e devolve a última linha dela; {@code soquete} troca o do pcscd. */
    private static Map<String, Object> filha(File pasta, File soquete, String... args) throws Exception {
        List<String> comando = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Duser.home=" + pasta,
                "-cp", System.getProperty("java.class.path"), DiagnosticoA3TelaTest.class.getName()));
        comando.addAll(Arrays.asList(args));
        File erro = new File(pasta, "erro.log");
        ProcessBuilder pb = new ProcessBuilder(comando).redirectError(erro);
        if (soquete != null) pb.environment().put("PCSCLITE_CSOCK_NAME", soquete.getPath());
        Process p = pb.start();
        String saida = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue(), saida + "\n" + Files.readString(erro.toPath()));
        return Json.objetoDe(Json.interpretar(saida.substring(saida.lastIndexOf('\n') + 1)));
    }

    /** Com o pcscd e um cartão na leitora (o virtual, quando nenhum está): pula sem leitora PC/SC. */
    private static void comCartao(File pasta, Executable corpo) throws Throwable {
        Assumptions.assumeFalse(LeitorATR.listar().isEmpty(),
                "nenhuma leitora PC/SC: o pcscd (com o vsmartcard-vpcd) precisa rodar antes desta JVM");
        Process cartao = algumCartao() ? null
                : new ProcessBuilder("python3", "stubs/cartao-vpcd.py", ATR_SAFENET)
                        .redirectErrorStream(true).redirectOutput(new File(pasta, "cartao.log")).start();
        try {
            for (int i = 0; i < 40 && !algumCartao(); i++) Thread.sleep(250);
            Assumptions.assumeTrue(algumCartao(), "o cartão virtual não entrou na leitora do vpcd");
            corpo.execute();
        } finally {
            if (cartao != null) {
                cartao.destroy();
                cartao.waitFor();
                // The next test that needs a card starts its own only when the reader is empty.
                for (int i = 0; i < 40 && algumCartao(); i++) Thread.sleep(250);
            }
        }
    }

    private static boolean algumCartao() {
        for (LeitorATR.Leitora l : LeitorATR.listar()) if (l.cartaoPresente) return true;
        return false;
    }
}
