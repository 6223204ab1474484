package com.galleto.assinador;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Windows update: the manifest is taken only with a signature from the key it is checked with,
 * and the hand-off to LexSigner.exe is worded by what the executable reports on its channel.
 */
class ManifestoAtualizacaoTest {

    @TempDir
    File pasta;

    private final byte[] manifesto = ("LEXSIGNER-ATUALIZACAO-WINDOWS 1\nplataforma windows-x64\nversao 10.2\n"
            + "buildid 7\nbase_compat win-x64\nemitido_em 2026-12-01T00:00:00Z\n"
            + "validade 2027-12-01T00:00:00Z\nkey_id teste\n"
            + "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef 10 app/LexSigner.jar\n")
            .getBytes(StandardCharsets.US_ASCII);

    /** Uma chave de teste nova. */
    private static KeyPair chave() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(3072);
        return g.generateKeyPair();
    }

    private byte[] assinar(KeyPair chave) throws Exception {
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(chave.getPrivate());
        s.update(manifesto);
        return s.sign();
    }

    @Test
    void manifestoComAssinaturaQueNaoConfereERecusado() throws Exception {
        KeyPair nossa = chave();
        byte[] assinatura = assinar(nossa);

        // Signed with the key it is checked against, it is read.
        assertEquals(7, ManifestoAtualizacao.conferirAssinado(manifesto, assinatura, nossa.getPublic()).buildid);
        // The same bytes against the program's own key: someone else's signature.
        Exception alheia = assertThrows(Exception.class, () ->
                ManifestoAtualizacao.conferirAssinado(manifesto, assinatura, ManifestoAtualizacao.chaveEmbutida()));
        assertTrue(alheia.getMessage().contains("não confere"), alheia.getMessage());
        // One changed byte in the manifest breaks the signature too.
        manifesto[manifesto.length - 2] = 'x';
        assertThrows(Exception.class, () ->
                ManifestoAtualizacao.conferirAssinado(manifesto, assinatura, nossa.getPublic()));
    }

    @Test
    void trocaCujoCanalFechaSemEventoDizQueNadaFoiTrocado() throws Exception {
        KeyPair par = chave();
        ManifestoAtualizacao m = ManifestoAtualizacao.conferirAssinado(manifesto, assinar(par), par.getPublic());
        // The executable's part: it reads the port and secret from the intention file, presents
        // itself and closes the channel without reporting anything.
        String exe = "import socket,sys\n"
                + "d=dict(l.split(' ',1) for l in open(sys.argv[1]).read().splitlines()[1:])\n"
                + "c=socket.create_connection(('127.0.0.1',int(d['porta'])))\n"
                + "c.sendall(('LEXSIGNER-ATUALIZAR 1\\n'+d['segredo']+'\\nORQUESTRADOR\\n').encode())\n"
                + "c.recv(64)\nc.close()\n";
        AtualizadorWindows.Lancador antes = AtualizadorWindows.lancador;
        AtualizadorWindows.lancador = (cmd, onde) -> new ProcessBuilder("python3", "-c", exe, cmd.get(2)).start();
        try (AtualizadorWindows.Sessao sessao = AtualizadorWindows.iniciarOrquestrador(pasta, m,
                new File(pasta, "preparo-7"))) {
            assertEquals(AtualizadorWindows.mensagemDoEvento(null), JanelaPrincipal.desfechoDaTroca(sessao));
        } finally {
            AtualizadorWindows.lancador = antes;
        }
    }
}
