package com.galleto.assinador;

import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/** The main window as Main opens it, driven from a test thread. */
final class JanelaDeTeste implements AutoCloseable {

    final JanelaPrincipal janela;

    JanelaDeTeste(Licenca licenca, GerenteA3 gerente) throws Exception {
        janela = TelasDeTeste.naTela(() -> {
            JanelaPrincipal j = gerente == null ? new JanelaPrincipal(licenca) : new JanelaPrincipal(licenca, gerente);
            j.setVisible(true);
            return j;
        });
    }

    /**
     * O botão Assinar, e a espera até a remessa terminar e a fila mostrar o resultado. Os avisos
     * que a janela mostrar no caminho são fechados, como o usuário faria; volta os títulos deles.
     */
    List<String> assinar() throws Exception {
        Thread anterior = janela.remessa;
        AtomicBoolean voltou = new AtomicBoolean();
        List<String> avisos = new ArrayList<>();
        SwingUtilities.invokeLater(() -> {
            janela.assinar();
            voltou.set(true);
        });
        while (!voltou.get()) fecharAvisos(avisos);
        Thread t = janela.remessa;
        if (t != null && t != anterior) {
            while (t.isAlive()) fecharAvisos(avisos);
        }
        for (int i = 0; i < 5; i++) fecharAvisos(avisos);
        return avisos;
    }

    private static void fecharAvisos(List<String> avisos) throws Exception {
        Thread.sleep(50);
        TelasDeTeste.naTela(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog d && d.isShowing()) {
                    avisos.add(d.getTitle());
                    d.dispose();
                }
            }
            return null;
        });
    }

    /** Um certificado A1 novo, feito pelo keytool do próprio Java. */
    static File a1(File pasta, String titular) throws Exception {
        File p12 = new File(pasta, titular.replace(' ', '_') + ".p12");
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-storetype", "PKCS12", "-keystore", p12.getPath(), "-storepass", "123456",
                "-alias", "assinatura", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
                "-dname", "CN=" + titular + ":12345678901, O=Teste, C=BR").inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("keytool falhou");
        return p12;
    }

    @Override
    public void close() throws Exception {
        TelasDeTeste.fecharTudo();
    }
}
