/*
 * Moves finished output files into place and checks destinations beforehand, retrying on Windows
 * when a file is held by another program. moverPronto keeps calling the pluggable Mover with
 * growing pauses until an overall deadline passes. It then copies the file to a temporary name in
 * the destination folder and moves that copy over the target. Any definitive failure becomes a
 * Falha that records where the finished file still is. avaliarDestino, avaliarP7s and triarRemessa
 * check names and path lengths before work starts, and avaliarDestino ends in sondarPasta's
 * empty-file write probe. The static mover and escala are shared by every call and are changed
 * only through paraTeste.
 */
package com.galleto.assinador;

import java.io.File;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Grava arquivos de saída resistindo a bloqueios transitórios do Windows (um antivírus ou outro programa
 * segurando o arquivo).
 */
public final class GravacaoSegura {

    private GravacaoSegura() {}

    /** Operação de mover/renomear usada pelas gravações — injetável, para os testes simularem o bloqueio. */
    @FunctionalInterface
    public interface Mover {
        /**
         * Must move origem onto destino, replacing an existing target. moverPronto retries every
         * FileSystemException from this call except NoSuchFileException and
         * FileAlreadyExistsException, which end the attempt at once.
         */
        void mover(Path origem, Path destino) throws IOException;
    }

    /** Falha definitiva ao gravar; {@code preservado} é onde o arquivo pronto ficou guardado, ou null. */
    public static final class Falha extends IOException {
        private static final long serialVersionUID = 1L;
        /**
         * Transient, so serialization skips it and a deserialized Falha has it null. It is also
         * null when the source disappeared and nothing remains to keep.
         */
        public final transient File preservado;

        Falha(String mensagem, File preservado, Throwable causa) {
            super(mensagem, causa);
            this.preservado = preservado;
        }
    }

    /** Produção: mover atômico, ou mover comum quando a unidade não suporta o atômico. */
    public static final Mover PADRAO = (origem, destino) -> {
        try {
            // ATOMIC_MOVE switches the target in one step. File systems that reject it get the
            // plain replacing move instead.
            Files.move(origem, destino, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException semAtomico) {
            Files.move(origem, destino, StandardCopyOption.REPLACE_EXISTING);
        }
    };

    /** Pausas (ms) entre as tentativas de mover, no Windows. */
    private static final int[] ESPERAS_MS = {100, 150, 200, 300, 400, 500, 500, 500, 500};
    /** Teto de tempo das retentativas no Windows. */
    private static final long PRAZO_MS = 8_000;

    /** Operação de mover e escala das esperas; trocáveis por {@link #paraTeste}. */
    private static volatile Mover mover = PADRAO;
    /**
     * Multiplier that esperar applies to every pause; 0 makes retries immediate. Both fields are
     * volatile, so a swap from paraTeste is seen by threads that are already moving files.
     */
    private static volatile double escala = 1;

    /** Troca a operação de mover e a escala das esperas — apenas teste. Passe null para restaurar. */
    public static void paraTeste(Mover substituto, double fator) {
        // A null substituto restores both the production mover and a scale of 1, and fator is then
        // ignored. Negative factors are clamped to 0.
        mover = substituto == null ? PADRAO : substituto;
        escala = substituto == null ? 1 : Math.max(0, fator);
    }

    /**
     * Move {@code arquivo} para {@code destino}; no Windows retenta contra bloqueios transitórios e, esgotadas
     * as tentativas, passa por uma cópia temporária na pasta de destino.
     *
     * @throws Falha se não houve como gravar; {@code preservado} indica onde o arquivo pronto ficou
     */
    public static void moverPronto(File arquivo, File destino) throws IOException {
        // Uses audio wording for the failure message.
        moverPronto(arquivo, destino, "áudio");
    }

    /** Variante com o tipo de trabalho nomeado na mensagem de falha. */
    public static void moverPronto(File arquivo, File destino, String descricaoTrabalho) throws IOException {
        // Outside Windows there is a single attempt, and an IOException from the mover propagates
        // as it is, not wrapped in Falha.
        if (!NomeSeguro.noWindows()) {
            mover.mover(arquivo.toPath(), destino.toPath());
            return;
        }
        // The deadline is in nanoTime units: 8,000 ms times 1,000,000 gives 8e9 ns. nanoTime is
        // not affected by wall-clock changes.
        long prazo = System.nanoTime() + PRAZO_MS * 1_000_000;
        FileSystemException ultima = null;
        // Allows up to ten attempts, one more than the nine pauses. The pauses add up to 3,150 ms
        // at escala 1, so usually the attempt count ends the loop; the 8 s deadline matters only
        // when the moves themselves take long.
        for (int tentativa = 0; tentativa <= ESPERAS_MS.length; tentativa++) {
            try {
                mover.mover(arquivo.toPath(), destino.toPath());
                return;
            } catch (NoSuchFileException semOrigem) {
                // Se a origem sumiu, não há arquivo pronto a preservar.
                boolean removidoNaCorrida = !arquivo.exists();
                // A missing source is definitive. If the source still exists, the missing piece is
                // on the destination side and the source is reported as preserved; if the source
                // is gone, preservado is null.
                throw new Falha(mensagem(arquivo, destino, semOrigem, removidoNaCorrida, descricaoTrabalho),
                        removidoNaCorrida ? null : arquivo, semOrigem);
            } catch (FileAlreadyExistsException jaExiste) {
                // An existing target is not a lock, so retrying cannot help. The source stays
                // where it is and is reported as preserved.
                throw new Falha(mensagem(arquivo, destino, jaExiste, false, descricaoTrabalho), arquivo, jaExiste);
            } catch (FileSystemException bloqueio) {
                // Every other file-system error counts as a transient lock. It is remembered so
                // that the final message shows this phase's cause rather than the fallback's.
                ultima = bloqueio;
                // Stops after the last attempt, because ESPERAS_MS has no entry at that index, or
                // once the deadline has passed. Either way control falls through to the copy
                // fallback.
                if (tentativa == ESPERAS_MS.length || System.nanoTime() >= prazo) break;
                esperar(ESPERAS_MS[tentativa]);
            }
        }
        // O destino segue bloqueado: copia para um nome temporário na mesma pasta do destino e tenta trocá-lo
        // pelo destino algumas vezes; em qualquer falha o arquivo temporário é apagado.
        File temporario = new File(destino.getAbsoluteFile().getParentFile(),
                "~" + UUID.randomUUID().toString().replace("-", "").substring(0, 8) + ".tmp");
        // Copying instead of moving leaves the source intact until the copy holds the destination
        // name. The eight random hex characters keep concurrent calls from picking the same
        // temporary name.
        try {
            Files.copy(arquivo.toPath(), temporario.toPath());
            FileSystemException segundo = null;
            // Makes four more moves, with pauses of 150, 300, 450 and 600 ms scaled by escala; the
            // pause also runs after the last failure.
            for (int tentativa = 0; tentativa < 4; tentativa++) {
                try {
                    mover.mover(temporario.toPath(), destino.toPath());
                    // Cleared on success, so the check below can tell a successful move from four
                    // failures.
                    segundo = null;
                    break;
                } catch (FileSystemException bloqueio2) {
                    segundo = bloqueio2;
                    esperar(150 * (tentativa + 1));
                }
            }
            // Rethrowing sends the last lock into the catch below, which deletes the temporary
            // file.
            if (segundo != null) throw segundo;
            // The source is removed only at this point, and the result of the delete is not
            // checked.
            arquivo.delete(); // a cópia já ocupa o destino
        } catch (IOException e) {
            // The temporary copy is removed on every failure, including a failed copy. The source
            // is reported as preserved, and the message prefers the first phase's error.
            temporario.delete();
            throw new Falha(mensagem(arquivo, destino,
                    ultima != null ? ultima : e, false, descricaoTrabalho), arquivo, e);
        }
    }

    private static void esperar(int ms) {
        // Scales the pause: 150 ms with escala 0.5 gives 75 ms. A result of zero or less skips the
        // sleep.
        long total = Math.round(ms * escala);
        if (total <= 0) return;
        try {
            Thread.sleep(total);
        } catch (InterruptedException interrompido) {
            // Restores the interrupt flag and returns early, so the caller goes on retrying
            // without the full pause.
            Thread.currentThread().interrupt();
        }
    }

    private static String mensagem(File arquivo, File destino, IOException erro, boolean removidoNaCorrida,
            String descricaoTrabalho) {
        File pastaDestino = destino.getAbsoluteFile().getParentFile();
        // When the error is NoSuchFileException and the destination's parent is no longer a
        // directory, the failure is explained as a vanished folder.
        if (!removidoNaCorrida && erro instanceof NoSuchFileException && pastaDestino != null
                && !pastaDestino.isDirectory())
            return "a conversão terminou, mas a pasta de destino «" + pastaDestino
                    + "» não existe mais (foi renomeada, removida ou a unidade saiu). O " + descricaoTrabalho
                    + " pronto foi mantido em «" + arquivo.getAbsolutePath() + "»";
        // Used only when the source itself disappeared.
        if (removidoNaCorrida)
            return "o arquivo temporário da conversão desapareceu antes de ser gravado em «" + destino.getName() + "» "
                    + "— um antivírus pode tê-lo removido; libere a pasta do LexSigner e a de destino no antivírus e tente de novo";
        // Falls back to the exception's class name when the exception has no message.
        String descricao = erro.getMessage() == null ? erro.getClass().getSimpleName() : erro.getMessage();
        return "a conversão terminou, mas não foi possível gravar «" + destino.getName()
                + "» em " + destino.getAbsoluteFile().getParent()
                + ": um antivírus ou outro programa está segurando o arquivo "
                + "(se «" + destino.getName() + "» estiver aberto em outro programa, feche-o). "
                + "O " + descricaoTrabalho + " pronto foi mantido em «" + arquivo.getAbsolutePath()
                + "» (" + descricao + ")";
    }

    /**
     * Verifica, antes da conversão, se há como gravar {@code arquivo}: no Windows, se o nome é aceito e o caminho
     * cabe no limite; em todo sistema, com uma sonda de escrita na pasta.
     *
     * @return o motivo de não haver como gravar, ou null
     */
    public static String avaliarDestino(File arquivo) {
        // On Windows the name and the path length are checked first and can return early. The
        // folder probe runs on every system, but only after those checks pass.
        if (NomeSeguro.noWindows()) {
            String ilegais = NomeSeguro.ilegaisEm(arquivo.getName(), true);
            String invalido = NomeSeguro.motivoInvalido(arquivo.getName(), true);
            // Illegal characters take precedence in the message. Otherwise the first line of the
            // invalidity reason is shown, without its final period.
            if (!ilegais.isEmpty() || invalido != null)
                return "não foi possível gravar «" + arquivo.getName() + "»: o Windows não aceita este nome"
                        + (ilegais.isEmpty() ? " (" + primeiraLinha(invalido) + ")" : " (caracteres " + ilegais + ")");
            // O limite de caminho conta com o sufixo mais longo dos parciais gravados ao lado do destino.
            String grande = NomeSeguro.motivoCaminhoLongo(arquivo, SUFIXO_MAIS_LONGO.length(), true);
            if (grande != null) return "não foi possível gravar «" + arquivo.getName() + "»: " + grande;
        }
        return sondarPasta(arquivo);
    }

    /** {@link #avaliarDestino} só no Windows; {@code null} nos demais sistemas. */
    public static String avaliarDestinoNoWindows(File arquivo) {
        return NomeSeguro.noWindows() ? avaliarDestino(arquivo) : null;
    }

    /**
     * No Windows, verifica se o {@code .p7s} de {@code arquivo} pode ser gravado ao lado dele e, se houver outra
     * pasta de destino, também nela.
     *
     * @return o motivo de não haver como gravar, ou null
     */
    public static String avaliarP7s(File arquivo, File pastaDestino) {
        // Returns null outside Windows or when arquivo is null.
        if (!NomeSeguro.noWindows() || arquivo == null) return null;
        // Checks the signature file next to the source first. The second folder is checked only if
        // that passed and the chosen folder differs from the source's folder, compared by absolute
        // path.
        String motivo = avaliarDestino(new File(arquivo.getAbsoluteFile().getParentFile(), arquivo.getName() + ".p7s"));
        if (motivo == null && pastaDestino != null
                && !pastaDestino.getAbsoluteFile().equals(arquivo.getAbsoluteFile().getParentFile()))
            return avaliarDestino(new File(pastaDestino, arquivo.getName() + ".p7s"));
        return motivo;
    }

    /**
     * Verifica a remessa inteira antes do lote começar, pelos nomes de {@code .p7s} que cada origem geraria.
     * {@code null} quando o lote é gravável inteiro.
     *
     * @param pastaDestino a saída em massa escolhida, ou null (o {@code .p7s} fica ao lado de cada origem)
     * @return um relato com uma linha por arquivo problemático, ou null
     */
    public static String triarRemessa(List<File> arquivos, File pastaDestino, boolean lote,
            boolean reduzido) {
        // Writes nothing: only the length of the output name and of its full path are checked for
        // each source.
        if (!NomeSeguro.noWindows() || arquivos == null) return null;
        StringBuilder relatorio = new StringBuilder();
        for (File origem : arquivos) {
            File pastaOrigem = origem.getAbsoluteFile().getParentFile();
            // Sem pasta escolhida: em lote a saída vai para uma subpasta ao lado da origem; avulso, ao lado dela.
            File pasta = pastaDestino != null ? pastaDestino
                    : lote && pastaOrigem != null
                    ? new File(pastaOrigem, "LexSigner 0000-00-00 00h00 (99)") : pastaOrigem;
            String nome = origem.getName();
            int ponto = nome.lastIndexOf('.');
            // Splits at the last dot only when it is past the first character, so ".env" keeps its
            // whole name as base and gets no extension. For example, "contrato.pdf" gives base
            // "contrato" and ext ".pdf".
            String base = ponto > 0 ? nome.substring(0, ponto) : nome;
            String ext = ponto > 0 ? nome.substring(ponto) : "";
            // For example, "contrato.pdf" with reduzido set gives "contrato (reduzido)
            // (99).pdf.p7s", which is 32 characters.
            String saida = base + (reduzido ? " (reduzido)" : "") + " (99)" + ext + ".p7s";
            String problema = null;
            // A name longer than 255 characters is reported directly, and the path check is
            // skipped for it.
            if (saida.length() > NomeSeguro.LIMITE_COMPONENTE)
                problema = "o nome ficaria com " + saida.length() + " caracteres; o Windows aceita no máximo " + NomeSeguro.LIMITE_COMPONENTE;
            else if (pasta != null) {
                // The suffix allowance is 0 because saida already contains every suffix.
                String grande = NomeSeguro.motivoCaminhoLongo(new File(pasta, saida), 0, true);
                if (grande != null) problema = grande;
            }
            // Adds one bullet line per problem file, each ending in a newline; an empty report
            // becomes null.
            if (problema != null) relatorio.append("• ").append(nome).append(" — ").append(problema).append('\n');
        }
        return relatorio.length() == 0 ? null : relatorio.toString();
    }

    /**
     * Proves the target's parent folder is writable by creating and then deleting an empty file
     * beside the target. Each kind of failure is mapped to a message, and null means the folder is
     * writable.
     */
    public static String sondarPasta(File arquivo) {
        File pastaPai = arquivo.getAbsoluteFile().getParentFile();
        // Um nome dedicado, nunca o alvo real, que poderia sobrescrever algo.
        File teste = new File(pastaPai, arquivo.getName() + ".parcial00");
        try {
            Path caminho = teste.toPath();
            try {
                // CREATE_NEW fails when the name already exists, so the probe never truncates or
                // overwrites an existing file.
                Files.write(caminho, new byte[0], StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
            } catch (FileAlreadyExistsException jaExiste) {
                // Já há um arquivo com esse nome: não é apagado, e a pasta não é dada como inviável.
                return null;
            }
            try {
                Files.deleteIfExists(caminho);
            } catch (IOException sobrou) {
                // A escrita já foi provada; a sobra não impede a gravação.
            }
            return null;
        } catch (InvalidPathException caminhoInvalido) {
            return "não foi possível gravar «" + arquivo.getName()
                    + "»: o nome tem caracteres que o sistema não aceita";
        } catch (AccessDeniedException semPermissao) {
            return "não foi possível gravar em " + pastaPai + ": sem permissão de escrita nessa pasta";
        } catch (NoSuchFileException semPasta) {
            return "não foi possível gravar em " + pastaPai + ": a pasta não existe";
        } catch (FileSystemException unidade) {
            // getReason holds the system's text without the path; the full message is the
            // fallback.
            String falha = unidade.getReason() == null ? unidade.getMessage() : unidade.getReason();
            return "não foi possível gravar em " + pastaPai + ": " + falha;
        } catch (IOException geral) {
            return "não foi possível gravar em " + pastaPai + ": " + (geral.getMessage() == null
                    ? geral.getClass().getSimpleName() : geral.getMessage());
        }
    }

    /**
     * Explica uma falha de escrita: disco cheio quando a mensagem o diz; senão, o resultado da sonda da pasta.
     */
    public static String motivoSeForEscrita(IOException erro, File arquivo) {
        // Lower-cased with Locale.ROOT so the matching does not depend on the default locale. It
        // matches both English and Portuguese phrases.
        String texto = erro.getMessage() == null ? "" : erro.getMessage().toLowerCase(Locale.ROOT);
        if (texto.contains("no space left") || texto.contains("not enough space")
                || texto.contains("espaço insuficiente") || texto.contains("não há espaço")
                || texto.contains("disk full"))
            return "não foi possível gravar em " + arquivo.getAbsoluteFile().getParent() + ": o disco está cheio";
        // Any other write error is diagnosed by probing the folder, which can return null when the
        // folder looks writable.
        return sondarPasta(arquivo);
    }

    /** A primeira linha, se a mensagem vier em mais de uma, e sem o ponto do fim. */
    private static String primeiraLinha(String texto) {
        // Null gives an empty string. For example, "Reservado.\nMais" gives "Reservado".
        if (texto == null) return "";
        int quebra = texto.indexOf('\n');
        String linha = quebra < 0 ? texto : texto.substring(0, quebra);
        return linha.endsWith(".") ? linha.substring(0, linha.length() - 1) : linha;
    }

    /** Sufixo mais longo dos arquivos parciais gravados ao lado do destino; entra na conta do caminho longo. */
    private static final String SUFIXO_MAIS_LONGO = ".parcial32";

    /**
     * Move sem sobrescrever; no Windows retenta contra bloqueios transitórios.
     *
     * @throws FileAlreadyExistsException se o destino já existir
     */
    public static void moverSemSobrescrever(Path origem, Path destino) throws IOException {
        if (!NomeSeguro.noWindows()) {
            Files.move(origem, destino);
            return;
        }
        // Makes up to six moves in all: the first plus five retries 100 ms apart, scaled by
        // escala. After that the last lock is rethrown.
        int tentativas = 0;
        while (true) {
            try {
                // Without REPLACE_EXISTING, the move refuses an existing target with
                // FileAlreadyExistsException.
                Files.move(origem, destino);
                return;
            } catch (FileAlreadyExistsException | NoSuchFileException definitivo) {
                // Não são bloqueios: retentar não muda o resultado.
                throw definitivo;
            } catch (FileSystemException bloqueio) {
                if (tentativas >= 5) throw bloqueio;
                esperar(100);
                tentativas++;
            }
        }
    }

    /**
     * Renomeia retentando no Windows. {@code antesDeTentar} roda uma vez, antes das retentativas.
     *
     * @return se o arquivo ganhou o novo nome
     */
    public static boolean renomear(File origem, File destino, Runnable antesDeTentar) {
        // Every system gets one attempt. renameTo gives no reason for a failure, so on Windows
        // every failure is retried.
        if (origem.renameTo(destino)) return true;
        if (!NomeSeguro.noWindows()) return false;
        // Runs only on Windows, after the first failure, exactly once, before the five retries
        // spaced 100 ms apart (scaled).
        if (antesDeTentar != null) antesDeTentar.run();
        for (int tentativa = 0; tentativa < 5; tentativa++) {
            esperar(100);
            if (origem.renameTo(destino)) return true;
        }
        return false;
    }
}
