/*
 * Moves a finished file to its final path and turns failures into messages for the user. Outside
 * Windows it makes a single call to the current Mover. On Windows it retries the move with growing
 * pauses under a six-second deadline. If that still fails, it copies the file to a random
 * temporary next to the destination, renames that over the destination, and deletes the origin
 * only on success. The Mover and the pause scale are static fields shared by all threads and
 * changed only through paraTeste.
 */
package com.galleto.assinador;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

/**
 * Move um arquivo finalizado para o destino definitivo.
 *
 * <p>Fora do Windows o movimento é direto. No Windows, onde outro programa
 * pode estar com o arquivo aberto, o movimento é repetido com esperas
 * crescentes dentro de um prazo; se ainda falhar, o arquivo é copiado para
 * um temporário na pasta do destino e esse temporário é renomeado por cima
 * do destino.</p>
 */
public final class TrocaDeArquivo {

    private TrocaDeArquivo() {
    }

    /** Falha definitiva da troca, com uma mensagem para o usuário. */
    public static final class Falha extends IOException {
        private static final long serialVersionUID = 1L;

        Falha(String message, Throwable causa) {
            super(message, causa);
        }
    }

    // ---- Injeção para teste. ----

    /** O movimento em si; substituível em testes. */
    public interface Mover {
        void mover(Path origem, Path destino, boolean substituir) throws IOException;
    }

    /** Movimento padrão: Files.move, atômico quando substitui e o sistema permite. */
    public static final Mover PADRAO = (origem, destino, substituir) -> {
        if (!substituir) {
            Files.move(origem, destino);
            return;
        }
        try {
            Files.move(origem, destino, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException semAtomismo) {
            Files.move(origem, destino, StandardCopyOption.REPLACE_EXISTING);
        }
    };

    /**
     * volatile so that a change made by paraTeste is seen by threads already running.
     */
    private static volatile Mover mover = PADRAO;
    private static volatile double escala = 1.0;

    /** Esperas entre as tentativas de mover no Windows. */
    static final int[] ESPERAS_MS = {50, 100, 150, 250, 400, 600, 800};

    /** Prazo total das tentativas de mover. */
    static final long PRAZO_MS = 6000L;

    /** Esperas entre as tentativas de renomear o temporário vizinho. */
    private static final int[] ESPERAS_VIZINHO_MS = {150, 300, 600};

    /** Monitor usado nas esperas. */
    private static final Object ESPERA = new Object();

    /**
     * Troca o movimento e a escala das esperas em testes; {@code null}
     * restaura o movimento padrão e a escala 1.
     */
    public static void paraTeste(Mover novoMover, double fatorEscala) {
        mover = novoMover == null ? PADRAO : novoMover;
        // A negative factor is clamped to 0, which makes esperar return immediately; passing null
        // ignores the factor and restores 1.0.
        escala = novoMover == null ? 1.0 : Math.max(0.0, fatorEscala);
    }

    /** Move sem contexto adicional na mensagem de erro. */
    public static void trocar(Path origem, Path destino, boolean substituir) throws IOException {
        trocar(origem, destino, substituir, "");
    }

    /**
     * Move {@code origem} para {@code destino}.
     *
     * @param acao texto acrescentado ao fim da mensagem de erro, se não vazio.
     */
    public static void trocar(Path origem, Path destino, boolean substituir,
                              String acao) throws IOException {
        if (!Plataforma.atual().ehWindows()) {
            mover.mover(origem, destino, substituir);
            return;
        }
        // The deadline is based on nanoTime, which is immune to clock changes.
        long prazo = System.nanoTime() + PRAZO_MS * 1_000_000L;
        FileSystemException ultimo = null;
        int tentativa = 0;
        // tentativa runs from 0 to ESPERAS_MS.length inclusive; the last index has no pause left,
        // so it breaks instead.
        for (; tentativa <= ESPERAS_MS.length; tentativa++) {
            try {
                // NoSuchFileException and FileAlreadyExistsException extend FileSystemException,
                // so they must be caught before it; any other IOException propagates directly
                // without the fallback.
                mover.mover(origem, destino, substituir);
                return;
            } catch (NoSuchFileException semOrigem) {
                // Esperar não traz o arquivo de volta.
                throw new Falha(mensagem(origem, destino, semOrigem, acao,
                        !Files.exists(origem)), semOrigem);
            } catch (FileAlreadyExistsException existiu) {
                // O destino já existe e não deve ser substituído.
                throw new Falha(mensagem(origem, destino, existiu, acao, false), existiu);
            } catch (FileSystemException erro) {
                // Provavelmente o arquivo está preso por outro programa: espera e tenta de novo.
                ultimo = erro;
                // Leaving by the deadline or after the last attempt both lead to the copy fallback
                // below.
                if (tentativa == ESPERAS_MS.length || System.nanoTime() >= prazo) {
                    break;
                }
                esperar(ESPERAS_MS[tentativa]);
            }
        }
        // Último recurso: copiar para um temporário vizinho do destino e renomeá-lo.
        IOException causa = copiarEPassar(origem, destino, substituir);
        if (causa == null) {
            return;
        }
        // The message is built from the last move error when there is one, because that error
        // describes the locked file better than the copy's error.
        throw new Falha(mensagem(origem, destino,
                ultimo != null ? ultimo : causa, acao, false),
                ultimo != null ? ultimo : causa);
    }

    /**
     * Copia a origem para um temporário na pasta do destino e renomeia esse
     * temporário para o destino; se der certo, apaga a origem.
     *
     * @return {@code null} se deu certo; senão o último erro.
     */
    private static IOException copiarEPassar(Path origem, Path destino, boolean substituir) {
        // The name takes eight hex characters of a random UUID with the dashes removed; the
        // temporary goes in the destination's folder so the final rename stays in one directory.
        Path temporario = destino.toAbsolutePath().getParent()
                .resolve("~lex-" + UUID.randomUUID().toString().replace("-", "")
                        .substring(0, 8) + ".tmp");
        try {
            // Copy errors end the fallback at once, returning that error.
            Files.copy(origem, temporario);
        } catch (IOException erro) {
            deleteQuietly(temporario);
            return erro;
        }
        IOException ultimo = null;
        // Up to four renames, with pauses of 150, 300 and 600 ms between them and none after the
        // last.
        for (int tentativa = 0; tentativa <= ESPERAS_VIZINHO_MS.length; tentativa++) {
            try {
                mover.mover(temporario, destino, substituir);
                // The origin is deleted only once the destination is in place; a failed delete is
                // ignored and leaves the origin behind.
                deleteQuietly(origem);
                return null;
            } catch (FileAlreadyExistsException | NoSuchFileException semDestino) {
                // Repetir não resolve estes casos.
                ultimo = semDestino;
                break;
            } catch (IOException erro) {
                ultimo = erro;
                if (tentativa < ESPERAS_VIZINHO_MS.length) {
                    esperar(ESPERAS_VIZINHO_MS[tentativa]);
                }
            }
        }
        // On failure the temporary is removed and the origin is left untouched.
        deleteQuietly(temporario);
        return ultimo;
    }

    private static void deleteQuietly(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (IOException ignorado) {
            // Falhar ao apagar não muda o resultado da troca.
        }
    }

    private static void esperar(long ms) {
        // The scaled pause is rounded: 150 ms at a scale of 0.01 gives 1.5, which rounds to 2 ms,
        // while 0.002 gives 0 and no wait.
        long efetivo = Math.round(ms * escala);
        if (efetivo <= 0) {
            return;
        }
        // Prazo medido em nanoTime; o wait é retomado até o prazo vencer.
        long fim = System.nanoTime() + efetivo * 1_000_000L;
        // wait requires holding the monitor; the loop recomputes what remains after every wake-up,
        // so early returns keep waiting until the end, and a remainder under one millisecond ends
        // the loop.
        synchronized (ESPERA) {
            long restante;
            while ((restante = (fim - System.nanoTime()) / 1_000_000L) > 0) {
                try {
                    ESPERA.wait(restante);
                } catch (InterruptedException interrompido) {
                    // Preserva a interrupção e encerra a espera.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private static String mensagem(Path origem, Path destino, IOException erro, String acao, boolean origemSumiu) {
        String nome = String.valueOf(destino.getFileName());
        Path pasta = destino.toAbsolutePath().getParent();
        String contexto = acao == null || acao.isEmpty() ? "" : " " + acao;
        // The vanished-origin case takes precedence over the kind of error.
        if (origemSumiu) {
            return "o arquivo temporário desapareceu antes de ser gravado em «" + nome + "»"
                    + " — um antivírus pode tê-lo removido. Libere a pasta do LexSigner e a de destino no antivírus e tente de novo."
                    + contexto;
        }
        // When the exception has no message, its simple class name is used instead.
        String detalhe = erro.getMessage() == null ? erro.getClass().getSimpleName() : erro.getMessage();
        if (erro instanceof FileAlreadyExistsException) {
            return "já existe «" + nome + "» em " + pasta + "; o arquivo novo não foi gravado por cima." + contexto;
        }
        String causa = erro instanceof AccessDeniedException
                ? "o Windows recusou o acesso (outro programa está com o arquivo aberto, ou a pasta é protegida)"
                : "o arquivo está sendo usado por outro programa";
        return "não foi possível gravar «" + nome + "» em " + pasta + ": " + causa
                + ". Pode ser antivírus, OneDrive/sincronização ou um leitor de PDF. Feche o arquivo, pause a sincronização e tente de novo."
                + contexto + " (" + detalhe + ")";
    }
}
