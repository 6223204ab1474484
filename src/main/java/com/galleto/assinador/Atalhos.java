/*
 * Builds an ordered map from display label to existing folder, to be offered as shortcuts. pastas
 * chooses a branch from the Fonte's platform. The non-Windows branch probes home subfolders,
 * Library/CloudStorage entries and /Volumes directly through File. The Windows branch asks every
 * question through the Fonte: it resolves known folders through the shell, the OneDrive roots and
 * the home, then appends drives probed in parallel under one shared deadline. The LinkedHashMap's
 * insertion order is the display order, and a repeated label replaces the earlier folder without
 * moving it, while nomeDeNuvem does the reverse lookup and names the cloud that owns a folder.
 */
package com.galleto.assinador;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.swing.filechooser.FileSystemView;

/**
 * Pastas em que o usuário já guarda coisas, oferecidas como atalhos.
 *
 * No macOS entram as pastas da casa, as nuvens em pasta local e os volumes
 * montados; no Windows, as pastas conhecidas, as nuvens e as unidades.
 */
public final class Atalhos {
    private Atalhos() {
    }

    /** Pastas existentes na máquina atual, na ordem em que aparecem. */
    public static Map<String, File> pastas() {
        // Delegates with DO_SISTEMA; the overload that takes a Fonte lets a hand-built source
        // answer instead of the machine.
        return pastas(DO_SISTEMA);
    }

    /** De onde vêm as informações da máquina: o próprio sistema
        ({@link #DO_SISTEMA}) ou uma fonte montada à mão. */
    public interface Fonte {
        /**
         * Decides which of the two branches pastas and nomeDeNuvem follow.
         */
        boolean ehWindows();
        /**
         * The home path that serves as base for every relative folder in the Windows branch.
         */
        String casa();
        /**
         * An environment variable; for DO_SISTEMA an unset variable gives null, which
         * raizesDoOneDrive skips.
         */
        String variavel(String nome);
        /** Se o caminho é uma pasta existente. */
        boolean ehPasta(File pasta);
        /** Os filhos de uma pasta, ou null. */
        File[] filhos(File pasta);
        /** A pasta que o shell conhece para "Desktop" ou "Documents", ou null. */
        File pastaDoShell(String nome);
        /** As raízes (unidades) do sistema de arquivos. */
        List<File> raizes();
        /** Descrição da unidade, "" quando não há, ou null se a raiz não é
            uma pasta. Pode demorar. */
        String sondarUnidade(File raiz);
    }

    /** A fonte que consulta o próprio sistema. */
    static final Fonte DO_SISTEMA = new Fonte() {
        @Override public boolean ehWindows() {
            return Plataforma.atual().ehWindows();
        }
        @Override public String casa() {
            return System.getProperty("user.home");
        }
        @Override public String variavel(String nome) {
            return System.getenv(nome);
        }
        @Override public boolean ehPasta(File pasta) {
            return pasta.isDirectory();
        }
        @Override public File[] filhos(File pasta) {
            return pasta.listFiles();
        }
        // Answers only the two keys the Windows branch asks for: Desktop maps to the view's home
        // directory and Documents to its default directory. Any other key, or a runtime failure
        // inside the view, yields null, so conhecida falls through to its OneDrive and home
        // candidates.
        @Override public File pastaDoShell(String nome) {
            try {
                FileSystemView visao = FileSystemView.getFileSystemView();
                if ("Desktop".equals(nome)) {
                    return visao.getHomeDirectory();
                }
                if ("Documents".equals(nome)) {
                    return visao.getDefaultDirectory();
                }
                return null;
            } catch (RuntimeException e) {
                return null;
            }
        }
        @Override public List<File> raizes() {
            // listRoots may return null, and the empty list then means no drives are probed.
            File[] raizes = File.listRoots();
            return raizes == null ? new ArrayList<File>() : Arrays.asList(raizes);
        }
        @Override public String sondarUnidade(File raiz) {
            // A root that is not a directory returns null, which unidades treats as no answer and
            // leaves out of the map.
            if (!raiz.isDirectory()) {
                return null;
            }
            try {
                String tipo = FileSystemView.getFileSystemView()
                        .getSystemTypeDescription(raiz);
                // An empty description is still non-null, so the drive is still listed, under the
                // fallback label from rotuloDaUnidade.
                return tipo != null ? tipo : "";
            } catch (RuntimeException e) {
                return "";
            }
        }
    };

    /** Tempo máximo de espera pela sondagem de todas as unidades juntas. */
    static final long PRAZO_UNIDADES_MS = 2500;

    /** Pastas existentes segundo a fonte, na ordem em que aparecem. */
    public static Map<String, File> pastas(Fonte fonte) {
        // Windows gets its own branch that asks the Fonte for everything. The code below reads the
        // real file system directly, so here a hand-built Fonte only changes the home path.
        if (fonte.ehWindows()) {
            return pastasDoWindows(fonte);
        }
        Map<String, File> lista = new LinkedHashMap<String, File>();
        String casa = fonte.casa();
        // Each juntar adds the label only when the path is an existing directory, so absent
        // folders simply drop out; the order of these calls is the display order.
        juntar(lista, "Área de Trabalho", new File(casa, "Desktop"));
        juntar(lista, "Documentos", new File(casa, "Documents"));
        juntar(lista, "Downloads", new File(casa, "Downloads"));
        juntar(lista, "iCloud Drive", icloudDrive());
        /* Nuvens sincronizadas em pasta local (Google Drive, OneDrive...). */
        File nuvens = new File(casa, "Library/CloudStorage");
        // listFiles returns null when the folder is absent or unreadable, which skips the whole
        // cloud section; sorting makes the order independent of the file system's listing.
        File[] conteudo = nuvens.listFiles();
        if (conteudo != null) {
            Arrays.sort(conteudo);
            for (File pasta : conteudo) {
                // Hidden entries with a leading dot are skipped; nomeDaNuvem turns an entry such
                // as GoogleDrive-conta into the label Google Drive.
                if (!pasta.getName().startsWith(".")) {
                    juntar(lista, nomeDaNuvem(pasta), pasta);
                }
            }
        }
        juntar(lista, "Filmes", new File(casa, "Movies"));
        juntar(lista, "Pasta pessoal", new File(casa));
        /* Volumes montados; o do próprio sistema e os volumes internos ficam de fora. */
        File volumes = new File("/Volumes");
        // Null when /Volumes does not exist or cannot be listed, in which case no volumes are
        // added.
        File[] externos = volumes.listFiles();
        if (externos != null) {
            Arrays.sort(externos);
            for (File volume : externos) {
                String nome = volume.getName();
                // The volume that resolves canonically to / is the running system and is skipped
                // along with hidden entries.
                if (nome.startsWith(".") || ehRaizDoSistema(volume)) {
                    continue;
                }
                // Internal volume names are filtered by exact, case-sensitive match; any other
                // name becomes its own label, so a volume named like an earlier label would
                // replace that entry's folder in place.
                if (Arrays.asList("Recovery", "Preboot", "VM", "Update", "Data").contains(nome)) {
                    continue;
                }
                juntar(lista, nome, volume);
            }
        }
        return lista;
    }

    /** Pastas conhecidas, nuvens e unidades do Windows. */
    private static Map<String, File> pastasDoWindows(Fonte fonte) {
        Map<String, File> lista = new LinkedHashMap<String, File>();
        File casa = new File(fonte.casa());
        // Computed once with verification, so Desktop and Documents are looked up only inside
        // OneDrive roots that exist.
        List<File> raizesDoOneDrive = raizesDoOneDrive(fonte, true);

        // Desktop and Documents try the shell's folder, then a same-named folder inside each
        // OneDrive root, then the home. The final fallback is unchecked, and juntar drops it if
        // absent.
        juntar(fonte, lista, "Área de Trabalho",
               conhecida(fonte, "Desktop", raizesDoOneDrive, casa,
                         "Desktop", "Área de Trabalho"));
        juntar(fonte, lista, "Documentos",
               conhecida(fonte, "Documents", raizesDoOneDrive, casa,
                         "Documents", "Documentos"));
        juntar(fonte, lista, "Downloads", new File(casa, "Downloads"));
        // Existing cloud folders follow Downloads in the order nuvensDoWindows builds them:
        // OneDrive roots first, then Dropbox and Google Drive.
        for (Map.Entry<String, File> nuvem : nuvensDoWindows(fonte, true).entrySet()) {
            juntar(fonte, lista, nuvem.getKey(), nuvem.getValue());
        }
        // Prefers the English Videos folder; when it is missing the Portuguese name is tried, and
        // juntar drops that too if absent.
        File videos = new File(casa, "Videos");
        juntar(fonte, lista, "Vídeos",
               fonte.ehPasta(videos) ? videos : new File(casa, "Vídeos"));
        juntar(fonte, lista, "Pasta pessoal", casa);

        // Drives go last; this call may block for up to PRAZO_UNIDADES_MS while they are probed.
        lista.putAll(unidades(fonte, PRAZO_UNIDADES_MS));
        return lista;
    }

    /** Pasta conhecida: a que o shell aponta; senão a de mesmo nome dentro
     *  do OneDrive; senão a da pasta pessoal, em inglês ou em português. */
    private static File conhecida(Fonte fonte, String chaveShell,
                                  List<File> oneDrive, File casa,
                                  String nomeIngles, String nomePrincipal) {
        // The shell's answer is used only if the Fonte reports it as an existing folder; a null or
        // missing one falls through.
        File shell = fonte.pastaDoShell(chaveShell);
        if (shell != null && fonte.ehPasta(shell)) {
            return shell;
        }
        // Roots are tried in raizesDoOneDrive order, and within each root the English name comes
        // before the Portuguese one, so the first existing match wins.
        for (File raiz : oneDrive) {
            for (String nome : new String[] {nomeIngles, nomePrincipal}) {
                File candidata = new File(raiz, nome);
                if (fonte.ehPasta(candidata)) {
                    return candidata;
                }
            }
        }
        File canonica = new File(casa, nomeIngles);
        if (fonte.ehPasta(canonica)) {
            return canonica;
        }
        // Returned without a check; callers pass it through juntar, which filters out paths that
        // do not exist.
        return new File(casa, nomePrincipal);
    }

    /** As raízes do OneDrive: as das variáveis de ambiente e, quando
     *  {@code verificar}, só as existentes mais as pastas "OneDrive*" da casa;
     *  sem verificar, a pasta "OneDrive" da casa. Sem repetições. */
    private static List<File> raizesDoOneDrive(Fonte fonte, boolean verificar) {
        // Environment variables come first, in the order Commercial, Consumer, plain; blank or
        // whitespace-only values are ignored and the others are trimmed.
        List<File> raizes = new ArrayList<File>();
        for (String nome : new String[] {"OneDriveCommercial",
                                         "OneDriveConsumer", "OneDrive"}) {
            String valor = fonte.variavel(nome);
            if (valor != null && !valor.trim().isEmpty()) {
                // Passing null as the source turns off the existence check, so the unverified mode
                // keeps every configured path.
                juntarSemRepetir(raizes, new File(valor.trim()), verificar ? fonte : null);
            }
        }
        if (verificar) {
            // Scans the home's direct children and keeps those whose lower-cased name starts with
            // onedrive, such as OneDrive - Empresa. Sorting gives a stable order, and Locale.ROOT
            // keeps the lower-casing independent of the user's locale.
            File[] soltas = fonte.filhos(new File(fonte.casa()));
            if (soltas != null) {
                Arrays.sort(soltas);
                for (File pasta : soltas) {
                    String nome = pasta.getName().toLowerCase(Locale.ROOT);
                    if (nome.startsWith("onedrive")) {
                        juntarSemRepetir(raizes, pasta, fonte);
                    }
                }
            }
        } else {
            // Without verification no disk listing is done, and the home's plain OneDrive folder
            // is added next to the environment paths.
            juntarSemRepetir(raizes, new File(fonte.casa(), "OneDrive"), null);
        }
        return raizes;
    }

    /** Junta a pasta se ainda não estiver na lista; com fonte, só se existir. */
    private static void juntarSemRepetir(List<File> lista, File pasta, Fonte fonte) {
        // Existence is checked before deduplication, and only the first of several equivalent
        // paths is kept, so earlier sources take precedence.
        if (fonte != null && !fonte.ehPasta(pasta)) {
            return;
        }
        for (File ja : lista) {
            if (mesmoCaminho(ja, pasta)) {
                return;
            }
        }
        lista.add(pasta);
    }

    /** Compara caminhos sem diferenciar maiúsculas nem barras finais. */
    static boolean mesmoCaminho(File primeira, File segunda) {
        String p = semBarraFinal(primeira.getPath());
        String s = semBarraFinal(segunda.getPath());
        return p.equalsIgnoreCase(s);
    }

    private static String semBarraFinal(String caminho) {
        String limpo = caminho;
        // Stops at length 1 so that / stays /; C:\ loses its backslash and becomes C:, and
        // repeated trailing separators are all removed.
        while (limpo.length() > 1
               && (limpo.endsWith("\\") || limpo.endsWith("/"))) {
            limpo = limpo.substring(0, limpo.length() - 1);
        }
        return limpo;
    }

    /** As nuvens em pasta local do Windows (OneDrive, Dropbox, Google Drive),
     *  pelo nome. Com {@code verificar}, só as existentes. */
    private static Map<String, File> nuvensDoWindows(Fonte fonte, boolean verificar) {
        Map<String, File> nuvens = new LinkedHashMap<String, File>();
        // The key is the folder's own name, so two roots named alike collapse into one entry and
        // the later one wins; an empty name, as for a drive root, becomes OneDrive.
        for (File onedrive : raizesDoOneDrive(fonte, verificar)) {
            nuvens.put(onedrive.getName().isEmpty() ? "OneDrive" : onedrive.getName(),
                       onedrive);
        }
        File casa = new File(fonte.casa());
        // Each pair is a label and a folder name under the home. Without verificar both are
        // included even if absent, which lets nomeDeNuvemNoWindows match paths without touching
        // the disk.
        for (String[] nuvem : new String[][] {
                {"Dropbox", "Dropbox"},
                {"Google Drive", "Google Drive"},
        }) {
            File pasta = new File(casa, nuvem[1]);
            if (!verificar || fonte.ehPasta(pasta)) {
                nuvens.put(nuvem[0], pasta);
            }
        }
        return nuvens;
    }

    /** O nome da nuvem do Windows cuja pasta é esta, ou null. */
    private static String nomeDeNuvemNoWindows(Fonte fonte, File pasta) {
        // Uses the unverified list, so a folder is named even when the configured cloud location
        // no longer exists; the first match in map order wins.
        for (Map.Entry<String, File> nuvem : nuvensDoWindows(fonte, false).entrySet()) {
            if (mesmoCaminho(nuvem.getValue(), pasta)) {
                return nuvem.getKey();
            }
        }
        return null;
    }

    /**
     * As unidades com o seu rótulo. Cada uma é sondada numa thread própria,
     * e todas juntas esperam no máximo {@code prazoMs}; as que não responderem
     * a tempo ficam de fora.
     */
    static Map<String, File> unidades(final Fonte fonte, long prazoMs) {
        LinkedHashMap<String, File> unidades = new LinkedHashMap<String, File>();
        List<File> raizes;
        // A failure while listing the roots yields an empty map instead of propagating.
        try {
            raizes = fonte.raizes();
        } catch (RuntimeException e) {
            raizes = new ArrayList<File>();
        }
        final int total = raizes.size();
        // Each probe thread writes only its own slot. The atomic array makes those writes visible
        // to this thread, even for probes still running after their join timed out.
        final AtomicReferenceArray<String> nomes =
                new AtomicReferenceArray<String>(total);
        Thread[] rodando = new Thread[total];
        for (int i = 0; i < total; i++) {
            final int indice = i;
            final File raiz = raizes.get(i);
            // One thread per root means a slow drive delays only its own answer.
            rodando[i] = new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        String nome = fonte.sondarUnidade(raiz);
                        if (nome != null) {
                            nomes.set(indice, nome);
                        }
                    } catch (RuntimeException e) {
                        /* Unidade sem resposta fica sem nome. */
                    }
                }
            }, "LexSigner-unidade");
            // Daemon threads do not keep the JVM alive, so a drive that hangs past the deadline
            // cannot block exit; its thread is simply abandoned.
            rodando[i].setDaemon(true);
            rodando[i].start();
        }

        /* O prazo vale para todas juntas, não para cada unidade. */
        long limite = System.nanoTime() + prazoMs * 1000000L;
        for (int i = 0; i < total; i++) {
            // Each join gets whatever is left of the shared deadline. Once the deadline has
            // passed, prazo is zero or negative and is raised to 1 ms, because join(0) would wait
            // forever.
            long prazo = (limite - System.nanoTime()) / 1000000L;
            try {
                rodando[i].join(Math.max(1, prazo));
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops waiting; drives that already answered are
                // still collected below.
                Thread.currentThread().interrupt();
                break;
            }
        }

        // Slots are read in root order, and those still null (not a directory, failed, or not
        // finished) are skipped, so the map lists drives in listRoots order.
        for (int i = 0; i < total; i++) {
            String nome = nomes.get(i);
            if (nome != null) {
                unidades.put(rotuloDaUnidade(raizes.get(i), nome),
                             raizes.get(i));
            }
        }
        return unidades;
    }

    /** "Nome (caminho)", ou "Unidade caminho" quando não há nome. */
    static String rotuloDaUnidade(File raiz, String nome) {
        // Example: a root C:\ with name Disco gives Disco (C:), and a blank or null name gives
        // Unidade C:.
        String caminho = semBarraFinal(raiz.getPath());
        return nome == null || nome.trim().isEmpty()
                ? "Unidade " + caminho
                : nome.trim() + " (" + caminho + ")";
    }

    private static void juntar(Fonte fonte, Map<String, File> lista, String nome,
                               File pasta) {
        // Checks through the Fonte, so the Windows branch can be driven entirely by a hand-built
        // source.
        if (pasta != null && fonte.ehPasta(pasta)) {
            lista.put(nome, pasta);
        }
    }

    private static void juntar(Map<String, File> lista, String nome, File pasta) {
        // This overload bypasses the Fonte and asks the file system directly; the non-Windows
        // branch uses it.
        if (pasta != null && pasta.isDirectory()) {
            lista.put(nome, pasta);
        }
    }

    /** Se o volume é a própria raiz do sistema. */
    private static boolean ehRaizDoSistema(File volume) {
        try {
            // Canonical paths resolve links, so a volume entry that points at / is recognised; if
            // either path cannot be resolved, the volume is kept.
            return volume.getCanonicalFile().equals(new File("/").getCanonicalFile());
        } catch (IOException e) {
            return false;
        }
    }

    /** A pasta do iCloud Drive na casa do usuário. */
    public static File icloudDrive() {
        // Always built from the JVM's user.home, never from a Fonte.
        return new File(System.getProperty("user.home"),
                        "Library/Mobile Documents/com~apple~CloudDocs");
    }

    /** Nome curto da nuvem cuja pasta é esta, ou null se não for uma nuvem. */
    public static String nomeDeNuvem(File pasta) {
        return nomeDeNuvem(DO_SISTEMA, pasta);
    }

    /** O mesmo, segundo a fonte indicada. */
    public static String nomeDeNuvem(Fonte fonte, File pasta) {
        if (pasta == null) {
            return null;
        }
        if (fonte.ehWindows()) {
            return nomeDeNuvemNoWindows(fonte, pasta);
        }
        // Exact File equality with the iCloud path; a subfolder inside it gets no name.
        if (pasta.equals(icloudDrive())) {
            return "iCloud Drive";
        }
        // Only direct children of Library/CloudStorage count, again under the JVM's user.home
        // rather than the Fonte's home.
        File nuvens = new File(System.getProperty("user.home"), "Library/CloudStorage");
        File mae = pasta.getParentFile();
        if (mae != null && mae.equals(nuvens)) {
            return nomeDaNuvem(pasta);
        }
        return null;
    }

    /** Nome da nuvem sem a conta: o que vem antes do primeiro "-". */
    private static String nomeDaNuvem(File pasta) {
        String nome = pasta.getName();
        int sep = nome.indexOf('-');
        // sep > 0 keeps the whole name when there is no dash or it starts with one: Dropbox stays
        // Dropbox, while GoogleDrive-conta becomes GoogleDrive and then Google Drive.
        String nuvem = sep > 0 ? nome.substring(0, sep) : nome;
        return nuvem.equals("GoogleDrive") ? "Google Drive" : nuvem;
    }
}
