/*
 * Remembers, per token key, which PKCS#11 library and slot were last recorded, in an
 * insertion-ordered map that the constructor fills from a JSON file. Callers derive a key with
 * chaveDe, read entries with lembrar, and change them with gravar or esquecer. Each change that
 * takes effect rewrites the whole file right away, through a partial file that is then swapped in.
 * Read and write failures are absorbed, so the in-memory state stays usable even when the disk
 * copy is missing, unreadable or out of date.
 */
package com.galleto.assinador;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Memória por token: guarda qual biblioteca PKCS#11 e qual slot serviram a
 * cada token já usado, para reaproveitar a escolha na próxima conexão.
 *
 * Chave: número de série do token; sem ele, uma chave composta por família e
 * identificador do leitor.
 *
 * Formato em disco: JSON (tokens.json na pasta de dados do usuário, ou o
 * arquivo da propriedade "lexsigner.memoria"), escrito num arquivo parcial e
 * depois trocado pelo definitivo.
 */
public final class MemoriaToken {

    /** Um lembrete persistido. */
    public static final class Entrada {
        public final String chave;
        public final String familia;
        public final String biblioteca;
        public final int slot;
        /**
         * Local time of the last recording, formatted as year-month-day, a literal 'T', then
         * hours:minutes:seconds with no zone offset; empty when the loaded file lacked it.
         */
        public final String quando;
        /** De onde veio o lembrete. */
        public final String origem;
        /** Escolhido à mão pelo usuário. */
        public final boolean escolhaDoUsuario;

        Entrada(String chave, String familia, String biblioteca, int slot,
                String quando, String origem, boolean escolhaDoUsuario) {
            this.chave = chave;
            this.familia = familia;
            this.biblioteca = biblioteca;
            this.slot = slot;
            this.quando = quando;
            this.origem = origem;
            this.escolhaDoUsuario = escolhaDoUsuario;
        }
    }

    /**
     * Insertion-ordered, so the file lists tokens in the order they were first recorded; putting
     * an existing key again replaces its value without moving its position.
     */
    private final Map<String, Entrada> entradas = new LinkedHashMap<>();
    private final File arquivo;

    /** Usa a pasta de dados do usuário (ou a propriedade "lexsigner.memoria"). */
    public MemoriaToken() {
        this(arquivoPadrao());
    }

    public MemoriaToken(File arquivo) {
        this.arquivo = arquivo;
        // Loading happens here, so the map is populated before any other call; a missing file just
        // leaves it empty.
        carregar();
    }

    /** Cópia de todas as entradas lembradas. */
    public synchronized List<Entrada> todas() {
        // A new list over the immutable entries, so callers can change the list without touching
        // the map.
        return new ArrayList<>(entradas.values());
    }

    /** Onde a memória é gravada. */
    public File arquivo() {
        return arquivo;
    }

    private static File arquivoPadrao() {
        String sobrescrito = System.getProperty("lexsigner.memoria");
        // The property wins even when it names a file that does not exist yet; the first save
        // creates it.
        if (sobrescrito != null) return new File(sobrescrito);
        return new File(Plataforma.atual().pastaDadosDoUsuario(), "tokens.json");
    }

    /** Chave estável do token: número de série sem espaços, ou chave composta "usb:". */
    public static String chaveDe(String numeroSerie, String familia, String identificador) {
        // Spaces are removed and letters upper-cased, so " ab 12 " yields "AB12"; a null or
        // all-space serial with familia "Xyz" and identificador "1-2" yields "usb:xyz:1-2".
        String serie = numeroSerie == null ? "" : numeroSerie.replace(" ", "").toUpperCase(Locale.ROOT);
        if (!serie.isEmpty()) return serie;
        // Sem número de série: chave por família + identificador do leitor.
        return "usb:" + (familia == null ? "" : familia.toLowerCase(Locale.ROOT))
                + ":" + (identificador == null ? "" : identificador);
    }

    /** Entrada do token, ou null se nunca visto. */
    public synchronized Entrada lembrar(String chave) {
        // A null key returns null without querying the map.
        return chave == null ? null : entradas.get(chave);
    }

    /** Esquece a escolha de um token e grava a memória se algo foi removido. */
    public synchronized void esquecer(String chave) {
        if (chave == null || chave.isEmpty()) return;
        // Saves only when an entry actually existed, so forgetting an unknown token leaves the
        // file untouched.
        if (entradas.remove(chave) != null) salvar();
    }

    /** Grava (ou atualiza) o driver que funcionou para o token. */
    public synchronized void gravar(String chave, String familia, File biblioteca, int slot) {
        gravar(chave, familia, biblioteca, slot, "", false);
    }

    public synchronized void gravar(String chave, String familia, File biblioteca, int slot,
                                    String origem, boolean escolhaDoUsuario) {
        // Calls without a usable key or library are ignored and nothing is written.
        if (chave == null || chave.isEmpty() || biblioteca == null) return;
        String quando = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
        // The library is stored as an absolute path and a null origin as an empty string; an
        // existing entry for the key is replaced whole, including its user-choice flag.
        entradas.put(chave, new Entrada(chave, familia, biblioteca.getAbsolutePath(), slot,
                quando, origem == null ? "" : origem, escolhaDoUsuario));
        salvar();
    }

    // ----- persistência -----

    private void carregar() {
        // No file, or a path that is not a regular file, means an empty memory rather than an
        // error.
        if (arquivo == null || !arquivo.isFile()) return;
        // Any exception while reading or parsing, even after some entries were added, reaches the
        // catch, which clears the map so no partial memory survives.
        try {
            String lido = new String(Files.readAllBytes(arquivo.toPath()), "UTF-8");
            Map<String, Object> raiz = Json.objetoDe(Json.interpretar(lido));
            for (Object o : Json.listaDe(raiz.get("tokens"))) {
                Map<String, Object> m = Json.objetoDe(o);
                String chave = Json.textoDe(m.get("chave"), "");
                // Records without a key are skipped; a key repeated later in the file overwrites
                // the earlier values but keeps the first position.
                if (chave.isEmpty()) continue;
                // Missing text fields become empty and a missing slot becomes 0; the user-choice
                // flag is true when the stored value's text is "true", whether it was saved as a
                // JSON boolean or as a string.
                entradas.put(chave, new Entrada(chave,
                        Json.textoDe(m.get("familia"), ""),
                        Json.textoDe(m.get("biblioteca"), ""),
                        Json.inteiroDe(m.get("slot"), 0),
                        Json.textoDe(m.get("quando"), ""),
                        Json.textoDe(m.get("origem"), ""),
                        "true".equals(String.valueOf(m.get("escolhaDoUsuario")))));
            }
        } catch (Exception ignorado) {
            // Memória ilegível: começa vazia.
            entradas.clear();
        }
    }

    private void salvar() {
        try {
            File pasta = arquivo.getParentFile();
            // Missing parent directories are created first; if that fails, the write below throws
            // and the save is abandoned.
            if (pasta != null && !pasta.isDirectory()) pasta.mkdirs();
            List<Object> lista = new ArrayList<>();
            for (Entrada e : entradas.values()) {
                lista.add(Json.objeto(
                        "chave", Json.texto(e.chave),
                        "familia", Json.texto(e.familia),
                        "biblioteca", Json.texto(e.biblioteca),
                        "slot", e.slot,
                        "quando", Json.texto(e.quando),
                        "origem", Json.texto(e.origem),
                        "escolhaDoUsuario", e.escolhaDoUsuario));
            }
            // The whole file is rebuilt from the current map each time, as an object holding a
            // single "tokens" array.
            String conteudo = "{\"tokens\":" + Json.lista(lista) + "}";
            // Escreve num arquivo parcial e troca pelo definitivo.
            File temporario = new File(arquivo.getParentFile(), arquivo.getName() + ".parcial");
            // The partial file sits beside the target, in the same directory; the stream is closed
            // in finally even when the write fails.
            FileOutputStream saida = new FileOutputStream(temporario);
            try {
                saida.write(conteudo.getBytes("UTF-8"));
            } finally {
                saida.close();
            }
            // The target is replaced only after the partial file is fully written; an exception
            // before this call leaves the previous file untouched and is swallowed.
            TrocaDeArquivo.trocar(temporario.toPath(), arquivo.toPath(), true);
        } catch (Exception ignorado) {
            // Falha de escrita é ignorada.
        }
    }
}
