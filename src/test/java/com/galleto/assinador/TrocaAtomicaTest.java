/*
 * Checks that an update swap interrupted in its last phase can still be undone. The test builds an
 * install root with the old jar and a prepared new jar, then starts a swap with one SUBSTITUIR
 * operation bound to the new jar's SHA-256. It commits and applies the swap, then makes concluir
 * fail. After that, recovery must report APLICADO and reverter must restore the old content.
 */
package com.galleto.assinador;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The update journal: a troca cut short at any phase can still be undone after a restart. */
class TrocaAtomicaTest {

    @TempDir
    File raiz;

    @Test
    void corteAoConcluirAindaDeixaReverter() throws Exception {
        File jar = new File(raiz, "app/LexSigner.jar");
        jar.getParentFile().mkdirs();
        Files.write(jar.toPath(), "versão velha".getBytes(StandardCharsets.UTF_8));
        File preparado = new File(raiz, ".atualizacao/novo/app/LexSigner.jar");
        preparado.getParentFile().mkdirs();
        Files.write(preparado.toPath(), "versão nova".getBytes(StandardCharsets.UTF_8));
        TrocaAtomica troca = TrocaAtomica.iniciar(raiz, TrocaAtomica.REAL, Collections.singletonList(
                new TrocaAtomica.Operacao(TrocaAtomica.Acao.SUBSTITUIR, "app/LexSigner.jar",
                        TrocaAtomica.sha256(preparado))));
        // comprometer must come before aplicar.
        troca.comprometer();
        troca.aplicar();

        // O registro não se grava (o disco falha) e o programa cai ali mesmo.
        File temporario = new File(raiz, ".atualizacao/journal.tmp");
        // A non-empty directory at the temporary journal's path makes writing that file fail with
        // an IOException.
        new File(temporario, "ocupado").mkdirs();
        assertThrows(IOException.class, troca::concluir);
        // Removing the blocker lets recovery write the journal again.
        AtualizadorWindows.apagarArvore(temporario.toPath());

        assertEquals(TrocaAtomica.Estado.APLICADO, TrocaAtomica.recuperar(raiz, TrocaAtomica.REAL));
        TrocaAtomica.carregar(raiz, TrocaAtomica.REAL).reverter();
        assertEquals("versão velha", new String(Files.readAllBytes(jar.toPath()), StandardCharsets.UTF_8));
    }
}
