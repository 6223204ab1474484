/*
 * Replaces a set of installation files as one unit, keeping the phase and the plan in a text
 * journal under .atualizacao so that a crash at any point can be finished or undone. A caller
 * starts with iniciar, which checks the staged files in "novo" against each operation's SHA-256
 * and writes the journal as PREPARADO. It then calls comprometer, aplicar and concluir in that
 * order; each checks the current state and rewrites the whole journal after its step. Applying
 * first moves each displaced installation file into "old", and reverter relies on those copies to
 * restore it. After a restart, recuperar reloads the journal and drives the troca forward or back
 * depending on where it stopped.
 */
package com.galleto.assinador;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Troca vários arquivos da instalação de uma vez, com um registro (journal)
 * em disco, para que um corte em qualquer ponto possa ser retomado ou
 * desfeito por {@link #recuperar}.
 */
public final class TrocaAtomica {

    /** Estados gravados no registro da troca. */
    public enum Estado { PREPARADO, COMPROMETIDO, APLICADO, CONCLUIDO, REVERTIDO, REVERTENDO }

    /** SHA-256 em hexadecimal minúsculo, como aparece no registro. */
    private static final Pattern SHA_MINUSCULO = Pattern.compile("[0-9a-f]{64}");

    /**
     * Installation root: every operation's rel is resolved against it, and the constructor derives
     * the other four paths from it.
     */
    private final File raiz;
    private final File atualizacao;
    /**
     * The journal file's existence is what iniciar treats as a troca in progress and what carregar
     * reads back.
     */
    private final File journal;
    private final File novo;    // o preparo: arquivos novos à espera da troca
    private final File antigo;  // arquivos da instalação guardados para reverter

    /** Acesso ao disco, injetável para testes. */
    public interface SistemaDeArquivos {
        /** Move {@code origem} para {@code destino}. */
        void mover(File origem, File destino) throws IOException;
    }

    /** Acesso real ao disco: cria as pastas do destino e move, atomicamente quando possível. */
    public static final SistemaDeArquivos REAL = new SistemaDeArquivos() {
        @Override
        public void mover(File origem, File destino) throws IOException {
            // Creates any missing folders so that a rel inside subfolders can be moved into "old"
            // or into the root; mkdirs' result is ignored, and a folder that can't be made
            // surfaces as the move's IOException.
            destino.getParentFile().mkdirs();
            try {
                Files.move(origem.toPath(), destino.toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException semAtomismo) {
                // Fallback when the file system refuses an atomic rename; the file is still
                // replaced, just not in a single step.
                Files.move(origem.toPath(), destino.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    };

    /**
     * O plano não pode ser aplicado como está (preparo ou instalação
     * divergem dele), ao contrário de uma falha de disco.
     */
    public static final class PlanoInaplicavel extends IOException {
        /**
         * recuperar reverts only on this type; any other IOException from aplicar propagates
         * unchanged.
         */
        PlanoInaplicavel(String mensagem) { super(mensagem); }
    }

    /** O que a troca faz com um arquivo. */
    public enum Acao {
        SUBSTITUIR, ADICIONAR, REMOVER;

        /**
         * Lower-cases with Locale.ROOT so the journal text never depends on the default locale;
         * under a Turkish locale, for example, "SUBSTITUIR" would otherwise lose its dotted i.
         */
        String texto() { return name().toLowerCase(java.util.Locale.ROOT); }

        /**
         * Matching is exact against the lower-case text, so "REMOVER" read from a journal is
         * refused.
         */
        static Acao deTexto(String texto) throws IOException {
            for (Acao a : values()) {
                if (a.texto().equals(texto)) {
                    return a;
                }
            }
            throw new IOException("Ação desconhecida no registro: " + texto + ".");
        }
    }

    /**
     * Uma operação: a ação, o caminho relativo e o SHA-256 do conteúdo novo,
     * gravado no registro e conferido ao aplicar.
     */
    public static final class Operacao {
        public final Acao acao;
        public final String rel;
        /**
         * gravar writes an empty value as "-" and carregar turns "-" back into an empty string.
         */
        public final String sha256; // vazio para "remover"

        public Operacao(Acao acao, String rel, String sha256) {
            this.acao = acao;
            this.rel = rel;
            this.sha256 = sha256 == null ? "" : sha256;
        }
    }

    /**
     * Changed only together with a gravar call, so the in-memory state and the journal on disk
     * move in step; marcarReversao restores the old value if the write fails.
     */
    private Estado estado;
    /**
     * aplicar and reverter both walk this list in the same order.
     */
    private final List<Operacao> operacoes;
    private final SistemaDeArquivos fs;

    private TrocaAtomica(File raiz, SistemaDeArquivos fs, Estado estado,
                         List<Operacao> operacoes) {
        this.raiz = raiz;
        // Fixed layout .atualizacao/journal, novo and old; iniciar and carregar build the journal
        // path on their own, so all three must stay in agreement.
        this.atualizacao = new File(raiz, ".atualizacao");
        this.journal = new File(atualizacao, "journal");
        this.novo = new File(atualizacao, "novo");
        this.antigo = new File(atualizacao, "old");
        this.fs = fs;
        this.estado = estado;
        this.operacoes = operacoes;
    }

    public Estado estado() { return estado; }

    public List<Operacao> operacoes() { return Collections.unmodifiableList(operacoes); }

    /**
     * Começa uma troca. Recusa se já houver uma em andamento e confere o
     * preparo contra o plano antes de gravar o registro.
     */
    public static TrocaAtomica iniciar(File raiz, SistemaDeArquivos fs,
                                       List<Operacao> operacoes) throws IOException {
        // Checked before anything else, so a second call never overwrites the journal of an
        // unfinished troca.
        File journal = new File(new File(raiz, ".atualizacao"), "journal");
        if (journal.exists()) {
            throw new IOException("Já existe uma troca em andamento nesta instalação.");
        }
        if (operacoes.isEmpty()) {
            throw new IOException("Nenhuma operação para aplicar.");
        }
        // The state exists only in memory until gravar at the end; if any check below fails, no
        // journal is written and nothing on disk changes.
        TrocaAtomica t = new TrocaAtomica(raiz, fs, Estado.PREPARADO, new ArrayList<>(operacoes));
        for (Operacao operacao : operacoes) {
            String limpo;
            try {
                // The validated path from caminhoAceito is used for these checks and messages,
                // while the stored Operacao keeps rel as given.
                limpo = ManifestoAtualizacao.caminhoAceito(operacao.rel);
            } catch (Exception recusado) {
                // Whatever the validator throws is rewrapped as an IOException that keeps its
                // message.
                throw new IOException(recusado.getMessage(), recusado);
            }
            File preparado = new File(t.novo, limpo);
            // A removal needs nothing staged, so both checks are skipped for it.
            if (operacao.acao == Acao.REMOVER) {
                continue;
            }
            if (!preparado.isFile()) {
                throw new IOException("O preparo não tem " + limpo + ", listado no plano da troca.");
            }
            if (!sha256(preparado).equals(operacao.sha256)) {
                throw new IOException(limpo + " no preparo não confere com o plano da troca.");
            }
        }
        // The folder is created before the first gravar.
        t.atualizacao.mkdirs();
        t.gravar();
        return t;
    }

    /**
     * Abre a troca em andamento, ou devolve {@code null} se não houver
     * registro. Um registro fora do formato esperado é recusado.
     */
    public static TrocaAtomica carregar(File raiz, SistemaDeArquivos fs) throws IOException {
        File journal = new File(new File(raiz, ".atualizacao"), "journal");
        if (!journal.isFile()) {
            return null;
        }
        // Any byte outside printable ASCII (0x20–0x7E) other than newline rejects the journal, so
        // a CR, a tab or non-ASCII text is refused; this includes a journal saved with CRLF line
        // endings.
        byte[] bruto = Files.readAllBytes(journal.toPath());
        for (byte b : bruto) {
            if (b != '\n' && (b < 0x20 || b > 0x7E)) {
                throw new IOException("O registro da troca está ilegível.");
            }
        }
        String texto = new String(bruto, StandardCharsets.US_ASCII);
        // gravar ends every line, including the last, with a newline, so text without one was not
        // produced by it.
        if (!texto.endsWith("\n")) {
            throw new IOException("O registro da troca está ilegível.");
        }
        // The final newline is dropped and then the text is split with limit -1, which keeps empty
        // lines: "ESTADO APLICADO\nremover a -\n" gives two lines, while a blank line would give
        // an empty one that fails the three-field check.
        String[] linhas = texto.substring(0, texto.length() - 1).split("\n", -1);
        // split always returns at least one element, so linhas[0] exists even when the file is
        // empty.
        if (!linhas[0].startsWith("ESTADO ")) {
            throw new IOException("O registro da troca está ilegível.");
        }
        Estado estado;
        try {
            // valueOf is case-sensitive and requires the exact enum name.
            estado = Estado.valueOf(linhas[0].substring("ESTADO ".length()));
        } catch (IllegalArgumentException desconhecido) {
            throw new IOException("O registro da troca traz um estado desconhecido.");
        }
        List<Operacao> operacoes = new ArrayList<>();
        for (int i = 1; i < linhas.length; i++) {
            // Fields are separated by single spaces and there must be exactly three, so a path
            // containing a space is refused here.
            String[] partes = linhas[i].split(" ", -1);
            if (partes.length != 3) {
                // The reported line is 1-based and counts the ESTADO line, hence i + 1.
                throw new IOException("Linha ilegível no registro da troca (" + (i + 1) + ").");
            }
            Acao acao = Acao.deTexto(partes[0]);
            try {
                ManifestoAtualizacao.caminhoAceito(partes[1]);
            } catch (Exception recusado) {
                throw new IOException("Caminho recusado no registro da troca ("
                        + (i + 1) + ").", recusado);
            }
            boolean semSha = "-".equals(partes[2]);
            // A removal must carry "-" and every other action must carry 64 lowercase hex digits,
            // so "-" on a substituir line is refused.
            if (acao == Acao.REMOVER ? !semSha : !SHA_MINUSCULO.matcher(partes[2]).matches()) {
                throw new IOException("SHA-256 ilegível no registro da troca ("
                        + (i + 1) + ").");
            }
            // The path is kept as written in the journal.
            operacoes.add(new Operacao(acao, partes[1], semSha ? "" : partes[2]));
        }
        return new TrocaAtomica(raiz, fs, estado, operacoes);
    }

    /** Grava o registro inteiro: o estado atual e todas as operações. */
    private void gravar() throws IOException {
        // Format: "ESTADO <name>" on the first line, then one "<action> <rel> <sha or ->" line per
        // operation, each ending in a newline; carregar parses exactly this layout.
        StringBuilder sb = new StringBuilder("ESTADO ").append(estado.name()).append('\n');
        for (Operacao op : operacoes) {
            sb.append(op.acao.texto()).append(' ').append(op.rel).append(' ')
                    .append(op.sha256.isEmpty() ? "-" : op.sha256).append('\n');
        }
        // The whole journal is rewritten on every state change, never appended to.
        gravarAtomico(journal, sb.toString());
    }

    /**
     * Grava num arquivo temporário e renomeia por cima, para que um corte no
     * meio da escrita nunca deixe o registro pela metade.
     */
    private static void gravarAtomico(File destino, String conteudo) throws IOException {
        destino.getParentFile().mkdirs();
        // The temporary "journal.tmp" sits in the same folder so that the rename stays inside one
        // directory; a leftover file from an earlier crash is overwritten by Files.write.
        File temporario = new File(destino.getParentFile(), destino.getName() + ".tmp");
        Files.write(temporario.toPath(), conteudo.getBytes(StandardCharsets.US_ASCII));
        try {
            Files.move(temporario.toPath(), destino.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException semAtomismo) {
            // Non-atomic replacement when the file system refuses an atomic rename.
            Files.move(temporario.toPath(), destino.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // ---- As fases, chamadas nesta ordem. ----

    /** PREPARADO → COMPROMETIDO: a partir daqui a troca é retomada após um corte. */
    public void comprometer() throws IOException {
        // From here on recuperar reapplies the plan instead of discarding it, because COMPROMETIDO
        // is recorded before any file moves.
        exigirEstado(Estado.PREPARADO);
        estado = Estado.COMPROMETIDO;
        gravar();
    }

    /** COMPROMETIDO → APLICADO: os arquivos são trocados. Pode ser repetido após um corte. */
    public void aplicar() throws IOException {
        exigirEstado(Estado.COMPROMETIDO);
        for (Operacao operacao : operacoes) {
            // Each step checks what is already on disk, so running the whole loop again after a
            // crash skips the finished steps.
            aplicarUma(operacao);
        }
        // APLICADO is recorded only after every operation; a crash midway leaves COMPROMETIDO, and
        // recovery reruns aplicar from the first operation.
        estado = Estado.APLICADO;
        gravar();
    }

    /**
     * Each case resumes correctly when repeated. For SUBSTITUIR on a first run with no "old" copy,
     * the current file goes to "old" and the staged file takes its place. After a crash between
     * the two moves, "old" exists and the staged file remains, so only the second move runs. Once
     * both moves are done, neither file is staged and nothing happens.
     */
    private void aplicarUma(Operacao operacao) throws IOException {
        File atual = new File(raiz, operacao.rel);
        File preparado = new File(novo, operacao.rel);
        File antigo = new File(this.antigo, operacao.rel);
        switch (operacao.acao) {
            case SUBSTITUIR:
                // With neither the saved copy nor the staged file present, no step of this
                // operation could have run, so the plan no longer fits.
                if (!antigo.isFile() && !preparado.isFile()) {
                    throw new PlanoInaplicavel(operacao.rel + " sumiu do preparo antes de a troca chegar a ele.");
                }
                if (preparado.isFile() && !sha256(preparado).equals(operacao.sha256)) {
                    throw new PlanoInaplicavel(operacao.rel + " mudou no preparo depois do início da troca; a troca foi interrompida.");
                }
                // A saved copy already in "old" means the installation file was set aside earlier;
                // moving again would overwrite that copy with the new file.
                if (!antigo.isFile()) {
                    if (!atual.isFile()) {
                        throw new PlanoInaplicavel(operacao.rel + " não está na instalação; a troca não pode substituí-lo.");
                    }
                    fs.mover(atual, antigo);
                }
                if (preparado.isFile()) {
                    fs.mover(preparado, atual);
                }
                break;
            case ADICIONAR:
                // A missing staged file with the target present means the add already happened on
                // an earlier run.
                if (!preparado.isFile() && !atual.isFile()) {
                    throw new PlanoInaplicavel(operacao.rel + " sumiu do preparo antes de a troca chegar a ele.");
                }
                if (preparado.isFile()) {
                    if (!sha256(preparado).equals(operacao.sha256)) {
                        throw new PlanoInaplicavel(operacao.rel + " mudou no preparo depois do início da troca; a troca foi interrompida.");
                    }
                    fs.mover(preparado, atual);
                }
                break;
            case REMOVER:
                // Removal moves the file into "old" rather than deleting it, so reverter can bring
                // it back.
                if (atual.isFile()) {
                    fs.mover(atual, antigo);
                }
                break;
            default:
                throw new IOException("Ação sem tratamento: " + operacao.acao);
        }
    }

    /** APLICADO → CONCLUIDO: apaga os arquivos antigos e depois o registro. */
    public void concluir() throws IOException {
        exigirEstado(Estado.APLICADO);
        // CONCLUIDO is recorded before the saved copies are deleted, so a crash while deleting
        // never leaves an APLICADO journal whose revert would find no copies.
        estado = Estado.CONCLUIDO;
        gravar();
        AtualizadorWindows.apagarArvore(antigo.toPath());
        // limpar removes all of .atualizacao, including the journal, so carregar returns null
        // afterwards; the CONCLUIDO record only matters if that deletion is interrupted, in which
        // case recuperar just cleans up.
        limpar();
    }

    /** Desfaz a troca; só cabe a uma troca que ainda não terminou. */
    public void reverter() throws IOException {
        // Allowed from PREPARADO, COMPROMETIDO, APLICADO and REVERTENDO.
        if (estado == Estado.CONCLUIDO || estado == Estado.REVERTIDO) {
            throw new IOException("A troca já terminou (" + estado + ") e não pode ser desfeita.");
        }
        // REVERTENDO is recorded before any file is restored, so a crash mid-revert resumes as a
        // revert and not as a reapply.
        marcarReversao();
        // Each reverterUma step can be repeated: it restores only copies still in "old" and
        // deletes added files only if they exist.
        for (Operacao operacao : operacoes) {
            reverterUma(operacao);
        }
        estado = Estado.REVERTIDO;
        gravar();
        limpar();
    }

    /** Grava REVERTENDO antes de mexer na instalação; em PREPARADO não há o que marcar. */
    public void marcarReversao() throws IOException {
        if (estado == Estado.CONCLUIDO || estado == Estado.REVERTIDO) {
            throw new IOException("A troca já terminou (" + estado + ") e não pode ser desfeita.");
        }
        // In PREPARADO nothing was moved, and recuperar only cleans up, so the journal is left as
        // is; REVERTENDO is already on disk.
        if (estado == Estado.PREPARADO || estado == Estado.REVERTENDO) {
            return;
        }
        Estado anterior = estado;
        estado = Estado.REVERTENDO;
        try {
            gravar();
        } catch (IOException falhou) {
            // Restores the previous state so memory matches the journal that is still on disk.
            estado = anterior;
            throw falhou;
        }
    }

    /** REVERTENDO → REVERTIDO, depois que o trabalho de desfazer terminou. */
    public void terminarReversao() throws IOException {
        // For callers that undid the files themselves after marcarReversao.
        exigirEstado(Estado.REVERTENDO);
        estado = Estado.REVERTIDO;
        gravar();
        limpar();
    }

    private void reverterUma(Operacao operacao) throws IOException {
        File atual = new File(raiz, operacao.rel);
        File antigo = new File(this.antigo, operacao.rel);
        switch (operacao.acao) {
            case SUBSTITUIR:
            case REMOVER:
                // No saved copy means the installation file was never set aside, so whatever is at
                // the path stays.
                if (antigo.isFile()) {
                    fs.mover(antigo, atual);
                }
                break;
            case ADICIONAR:
                // Deletes whatever is at the path; no copy of it was kept.
                Files.deleteIfExists(atual.toPath());
                break;
            default:
                throw new IOException("Ação sem tratamento: " + operacao.acao);
        }
    }

    private void limpar() throws IOException {
        // Deletes journal, novo and old together.
        AtualizadorWindows.apagarArvore(atualizacao.toPath());
    }

    private void exigirEstado(Estado esperado) throws IOException {
        if (estado != esperado) {
            throw new IOException("A troca está em " + estado + ", não em " + esperado + ".");
        }
    }

    // ---- A recuperação: quem chama não precisa saber em que fase a troca parou. ----

    /**
     * Retoma a troca depois de um corte e devolve o estado em que ficou:
     * PREPARADO limpa, COMPROMETIDO reaplica (ou reverte se o plano não puder
     * ser aplicado), APLICADO fica para quem chama decidir, CONCLUIDO/REVERTIDO
     * limpam e REVERTENDO termina a reversão.
     */
    public static Estado recuperar(File raiz, SistemaDeArquivos fs) throws IOException {
        // null is returned both when no journal exists and when a PREPARADO troca is discarded.
        TrocaAtomica t = carregar(raiz, fs);
        if (t == null) {
            return null; // nada há para recuperar
        }
        switch (t.estado) {
            case PREPARADO:
                t.limpar(); // antes do compromisso a instalação não foi mexida
                return null;
            case COMPROMETIDO:
                try {
                    // Reruns aplicar from the first operation; finished steps are skipped by
                    // aplicarUma's own checks.
                    t.aplicar();
                } catch (PlanoInaplicavel inaplicavel) {
                    // O plano não cabe mais: desfaz o que foi feito. Outras falhas sobem.
                    t.reverter();
                    return Estado.REVERTIDO;
                }
                return Estado.APLICADO;
            case APLICADO:
                return Estado.APLICADO; // quem chama decide concluir ou reverter
            case CONCLUIDO:
            case REVERTIDO:
                t.limpar(); // só resta apagar o que sobrou da troca
                // Returns CONCLUIDO or REVERTIDO, whichever was recorded.
                return t.estado;
            case REVERTENDO:
                // reverter accepts REVERTENDO because marcarReversao returns early for it.
                t.reverter();
                return Estado.REVERTIDO;
            default:
                throw new IOException("Estado sem tratamento: " + t.estado);
        }
    }

    /** SHA-256 de um arquivo em hexadecimal, no formato do registro. */
    public static String sha256(File ficheiro) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Hashes in 64 KiB chunks until read reports end of stream, so large files are never
            // held whole in memory.
            byte[] buffer = new byte[65536];
            try (InputStream entrada = Files.newInputStream(ficheiro.toPath())) {
                int lidos;
                while ((lidos = entrada.read(buffer)) > 0) {
                    digest.update(buffer, 0, lidos);
                }
            }
            return AtualizadorWindows.hex(digest.digest());
        } catch (NoSuchAlgorithmException semAlgoritmo) {
            // Every Java platform must provide SHA-256, so this is not expected; it is wrapped to
            // keep the method's IOException contract.
            throw new IOException(semAlgoritmo);
        }
    }
}
