/*
 * Prepares, on every non-Windows system, one PKCS#11 library for Firefox that loads up to eight
 * real token drivers listed in a config file, then registers that library in each Firefox
 * profile's pkcs11.txt. preparar is the entry point: it gathers candidates from MemoriaToken,
 * SondaA3 and DriversEmbutidos, picks one per family with escolherModulos, copies the bundled
 * library with instalar and writes the list through textoConfiguracao and gravarAtomico.
 * registrarNoFirefox and removerDoFirefox walk the profiles found by perfisFirefox and edit each
 * pkcs11.txt block by block. Every file write goes to a sibling ".novo" file that is then moved
 * into place atomically. On Windows, preparar, instalar and the Firefox-wide methods return
 * SO_NO_MAC, empty results or false instead of touching disk.
 */
package com.galleto.assinador;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * O driver PKCS#11 do LexSigner para o Firefox: UM arquivo, que carrega os
 * drivers dos tokens JA INSTALADOS no Mac.
 */
public final class DriverUniversal {

    /**
     * Only static members, so no instances are ever made.
     */
    private DriverUniversal() { }

    /**
     * Written as the name= line in pkcs11.txt, and also matched by registrarNoPerfil when it
     * decides whether a block holds only our lines.
     */
    public static final String NOME = "LexSigner Driver Universal";
    /**
     * The bundled copy and the installed copy share this file name, so noPacote and
     * arquivoInstalado differ only in folder.
     */
    static final String ARQUIVO = "libLexSignerPKCS11.dylib";
    /* quantos drivers reais o driver universal segura, no maximo */
    static final int MAXIMO_MODULOS = 8;

    /* a mensagem para o Windows, em um lugar so */
    public static final String SO_NO_MAC =
            "O driver universal do LexSigner existe só para o Mac. No Windows, "
            + "o Firefox e o Adobe Acrobat usam o driver do próprio fabricante "
            + "do token — o mesmo que o fabricante instala no computador.";

    /** onde o driver fica depois de instalado (na pasta de dados do LexSigner) */
    public static File arquivoInstalado() {
        // Resolves to <user data folder>/pkcs11/libLexSignerPKCS11.dylib. escolherModulos compares
        // candidates against this absolute path so that the universal driver never lists itself.
        return new File(new File(Plataforma.atual().pastaDadosDoUsuario(), "pkcs11"), ARQUIVO);
    }

    /* a lista que o driver le: um "modulo=<real>" por linha, na ordem */
    public static File arquivoConfiguracao() {
        // Lives directly in the user data folder, beside the pkcs11 folder, and is rewritten whole
        // on each successful preparar.
        return new File(Plataforma.atual().pastaDadosDoUsuario(), "driver-universal.conf");
    }

    /** indisponivel so no Windows */
    public static boolean disponivelNestaPlataforma() {
        // Every non-Windows platform counts as available, not only the Mac.
        return !Plataforma.atual().ehWindows();
    }

    /** onde o driver vem dentro do proprio pacote do LexSigner (pasta
     * driver-universal dos recursos); null se nao veio */
    static File noPacote() {
        if (!disponivelNestaPlataforma()) return null;
        // The resource folder comes only from the assinador.recursos system property; when that
        // property is unset there is no bundled driver to install.
        String recursos = System.getProperty("assinador.recursos");
        if (recursos == null) return null;
        File arquivo = new File(new File(recursos, "driver-universal"), ARQUIVO);
        // A directory or a missing path both yield null, which preparar reports as the driver not
        // shipping in this package.
        return arquivo.isFile() ? arquivo : null;
    }

    /**
     * QUAIS drivers reais o driver universal segura: primeiro os da memoria,
     * depois os achados pela sonda e os embutidos, um por familia, ate
     * MAXIMO_MODULOS.
     */
    public static List<File> escolherModulos(List<MemoriaToken.Entrada> entradas,
                                             List<SondaA3.Achado> sondados,
                                             List<SondaA3.Achado> embutidos) {
        // LinkedHashMap keeps insertion order, so memory entries come first in the final list,
        // then probe finds, then embedded ones. The first library stored for a family is never
        // replaced.
        java.util.Map<String,File> porFamilia = new java.util.LinkedHashMap<>();
        for (MemoriaToken.Entrada entrada : entradas) {
            File biblioteca = new File(entrada.biblioteca);
            // An entry with an empty family is keyed by its file name, so two such entries with
            // the same library name collapse to one.
            String chave = entrada.familia.isEmpty()
                    ? biblioteca.getName() : entrada.familia;
            if (porFamilia.containsKey(chave)) continue;
            // A remembered library that no longer exists or fails the native check is dropped,
            // which leaves its family open for a probe or embedded find.
            if (biblioteca.isFile() && nativa(biblioteca)) porFamilia.put(chave, biblioteca);
        }

        // Probe results are handled fully before embedded ones, so an embedded driver only fills a
        // family the probe left empty. Example: memory holds x, the probe finds x and y, embedded
        // finds y and z; the result is x from memory, y from the probe and z embedded.
        for (List<SondaA3.Achado> grupoOrigem : Arrays.asList(sondados, embutidos)) {
            java.util.Map<String,List<SondaA3.Achado>> achadosPorFamilia =
                new java.util.LinkedHashMap<String,List<SondaA3.Achado>>();
            for (SondaA3.Achado achado : grupoOrigem) {
                // Only finds marked pkcs11 and judged NATIVA are grouped.
                if (!achado.pkcs11 || achado.veredito != MachO.Veredito.NATIVA) continue;
                // o OpenSC nao entra como candidato
                if ("opensc".equals(achado.familia)) continue;
                List<SondaA3.Achado> lista = achadosPorFamilia.get(achado.familia);
                if (lista == null) {
                    lista = new ArrayList<>();
                    achadosPorFamilia.put(achado.familia, lista);
                }
                lista.add(achado);
            }

            for (java.util.Map.Entry<String,List<SondaA3.Achado>> entry
                    : achadosPorFamilia.entrySet()) {
                // Families already claimed by memory or by the probe pass are skipped before
                // preferida is asked.
                if (porFamilia.containsKey(entry.getKey())) continue;
                /* melhor achado POR FAMILIA */
                SondaA3.Achado achado = SondaA3.preferida(entry.getValue());
                // When preferida returns null the family stays open, so the embedded pass can
                // still fill it.
                if (achado != null) porFamilia.put(entry.getKey(), achado.arquivo);
            }
        }

        List<File> modulos = new ArrayList<>();
        String proprio = arquivoInstalado().getAbsolutePath();
        for (File biblioteca : porFamilia.values()) {
            // Stops once eight modules are collected; families later in insertion order are left
            // out.
            if (modulos.size() >= MAXIMO_MODULOS) break;
            if (biblioteca.getAbsolutePath().equals(proprio)) continue; /* nao e recursivo */
            // Two families can point at the same file; File.equals compares paths, so the second
            // one is not added.
            if (!modulos.contains(biblioteca)) modulos.add(biblioteca);
        }
        return modulos;
    }

    private static boolean nativa(File biblioteca) {
        // Any exception from the MachO check counts as not native, so an unreadable file is simply
        // excluded.
        try { return MachO.veredito(biblioteca) == MachO.Veredito.NATIVA; }
        catch (Exception e) { return false; }
    }

    /**
     * O CONTEUDO do arquivo de configuracao (texto puro, um "modulo=" por
     * linha na ordem).
     */
    public static String textoConfiguracao(List<File> modulos) {
        // Two comment lines come first, then one modulo=<absolute path> line per module in list
        // order; with an empty list only the header is written.
        StringBuilder sb = new StringBuilder();
        sb.append("# Gerado pelo LexSigner. Drivers que o ").append(NOME).append(" carrega, em ordem.\n")
          .append("# Editar a mao e inutil: o LexSigner reescreve.\n");
        for (File modulo : modulos) {
            /* quebra de linha no caminho abriria uma linha nova no arquivo:
             * esse caminho fica de fora */
            String caminho = modulo.getAbsolutePath();
            // Paths skipped here still appear in Situacao.modulos, because preparar passes the
            // unfiltered list.
            if (caminho.indexOf('\n') >= 0 || caminho.indexOf('\r') >= 0) continue;
            sb.append("modulo=").append(caminho).append('\n');
        }
        return sb.toString();
    }

    /**
     * O que esta montado para o Firefox ver: se instalou, onde, quais drivers
     * reais carrega e o motivo quando nao conseguiu. Imutavel.
     */
    public static final class Situacao {
        /** true = driver e lista instalados */
        public final boolean instalado;
        /** onde o driver ficou */
        public final File driver;
        /** os drivers reais que ele carrega */
        public final List<File> modulos;
        /** o motivo, em portugues de gente. Vazio quando deu certo */
        public final String problema;

        /**
         * Package-private, so only this class builds Situacao values; modulos is stored as passed.
         */
        Situacao(boolean instalado, File driver, List<File> modulos, String problema) {
            this.instalado = instalado;
            this.driver = driver;
            this.modulos = modulos;
            this.problema = problema;
        }
    }

    /**
     * A PREPARACAO: copia o driver para o lugar certo e grava a lista de
     * modulos escolhidos.
     */
    public static Situacao preparar() {
        // On Windows the result has instalado false, no driver path, an empty module list and the
        // SO_NO_MAC text.
        if (!disponivelNestaPlataforma()) {
            return new Situacao(false, null, new ArrayList<File>(), SO_NO_MAC);
        }
        File noPacote = noPacote();
        File instalado = arquivoInstalado();
        // Modules are chosen before the bundle is checked, so even a failed result lists what
        // would have been loaded.
        List<MemoriaToken.Entrada> memoria = new MemoriaToken().todas();
        List<SondaA3.Achado> sondados = SondaA3.sondar();
        List<SondaA3.Achado> embutidos = DriversEmbutidos.achados();
        List<File> modulos = escolherModulos(memoria, sondados, embutidos);
        try {
            if (noPacote == null) {
                return new Situacao(false, instalado, modulos,
                        "o driver universal não veio neste pacote do LexSigner");
            }
            // The config file is written only after the driver copy succeeds; an IOException from
            // either step becomes the problem text with its message.
            instalar(noPacote, instalado);
            gravarAtomico(arquivoConfiguracao(), textoConfiguracao(modulos));
            return new Situacao(true, instalado, modulos, "");
        } catch (java.io.IOException e) {
            return new Situacao(false, instalado, modulos,
                    "não foi possível instalar: " + e.getMessage());
        }
    }

    /**
     * Copia o driver para o destino — SO se mudou. A comparacao e por sha256.
     */
    public static void instalar(File origem, File destino) throws java.io.IOException {
        if (!disponivelNestaPlataforma()) throw new java.io.IOException(SO_NO_MAC);
        // When the installed file already has the same SHA-256 as the source, all work is skipped,
        // the quarantine removal included.
        if (destino.isFile() && sha256(destino).equals(sha256(origem))) return;
        File pasta = destino.getParentFile();
        if (!pasta.isDirectory() && !pasta.mkdirs()) throw new java.io.IOException("não criou " + pasta);
        /* copia para um arquivo do lado e so entao troca de uma vez: nunca fica
         * um driver pela metade para o Firefox carregar */
        File copia = new File(pasta, destino.getName() + ".novo");
        java.nio.file.Files.copy(origem.toPath(), copia.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // The copy is checked against the source before it replaces the live driver; on a mismatch
        // the copy is deleted and the old driver stays.
        if (!sha256(copia).equals(sha256(origem))) {
            copia.delete();
            throw new java.io.IOException("a cópia do driver não confere");
        }
        // The copy sits in the destination folder, so the move is a rename. ATOMIC_MOVE throws an
        // IOException where the filesystem cannot do that atomically.
        java.nio.file.Files.move(copia.toPath(), destino.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        try {
            // Runs xattr -d com.apple.quarantine on the installed file.
            Ferramentas.rodar(5,
                    "/usr/bin/xattr", "-d", "com.apple.quarantine", destino.getAbsolutePath());
        } catch (Exception ignorado) {
            /* tirar a quarentena e so um extra: segue sem ele */
        }
    }

    /** grava num arquivo do lado e troca de uma vez: ninguem pega o arquivo pela metade */
    static void gravarAtomico(File destino, String conteudo) throws java.io.IOException {
        File pasta = destino.getParentFile();
        if (!pasta.isDirectory() && !pasta.mkdirs()) throw new java.io.IOException("não criou " + pasta);
        // Uses the same .novo suffix as instalar; a temp file left by an earlier failure is
        // overwritten by Files.write.
        File tmp = new File(pasta, destino.getName() + ".novo");
        java.nio.file.Files.write(tmp.toPath(), conteudo.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        java.nio.file.Files.move(tmp.toPath(), destino.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                java.nio.file.StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Reads the whole file into memory and returns 64 lowercase hex digits, two per byte; b & 0xff
     * keeps each value in 0..255 before formatting.
     */
    static String sha256(File arquivo) throws java.io.IOException {
        java.security.MessageDigest digest;
        try {
            digest = java.security.MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(java.nio.file.Files.readAllBytes(arquivo.toPath()));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            // The checked exception is wrapped as IOException so that callers handle a single
            // exception type.
            throw new java.io.IOException(e);
        }
    }

    /* ---------------- Firefox: registrar no perfil ---------------- */

    /** a pasta onde o Firefox do Mac guarda os perfis */
    public static File pastaFirefox() {
        // Fixed macOS location under the user's home; where it does not exist, perfisFirefox
        // returns an empty list.
        return new File(System.getProperty("user.home"),
                "Library/Application Support/Firefox");
    }

    /**
     * Os perfis do Firefox, lidos do profiles.ini. Devolve as PASTAS dos
     * perfis que existem.
     */
    public static List<File> perfisFirefox(File pastaFirefox) {
        List<File> perfis = new ArrayList<File>();
        File ini = new File(pastaFirefox, "profiles.ini");
        if (!ini.isFile()) return perfis;
        try {
            String caminho = null;
            boolean relativo = true, emPerfil = false;
            /* o laco fecha a secao anterior antes de abrir a proxima, e um
             * sentinela no fim fecha a ultima */
            List<String> linhas = new ArrayList<String>(
                    java.nio.file.Files.readAllLines(ini.toPath(), java.nio.charset.StandardCharsets.UTF_8));
            // The [fim] sentinel makes the last profile section get flushed by the same branch as
            // the others.
            linhas.add("[fim]");
            for (String bruto : linhas) {
                String l = bruto.trim();
                if (l.startsWith("[")) {
                    // A section yields a folder only if it was a profile section with a Path=
                    // line; missing folders and repeats are dropped. Example: [Profile0],
                    // Path=Profiles/abc.default, IsRelative=1 gives <Firefox
                    // folder>/Profiles/abc.default.
                    if (emPerfil && caminho != null) {
                        File pasta = relativo ? new File(pastaFirefox, caminho) : new File(caminho);
                        if (pasta.isDirectory() && !perfis.contains(pasta)) perfis.add(pasta);
                    }
                    // The header is matched case-insensitively, so [Profile0] and [profile1] both
                    // count, while [General] does not.
                    emPerfil = l.toLowerCase(java.util.Locale.ROOT).startsWith("[profile");
                    caminho = null;
                    // Defaults are reset per section: a path is relative unless IsRelative=0
                    // appears.
                    relativo = true;
                } else if (l.startsWith("Path=")) {
                    // Keys are matched case-sensitively, and the value is taken after the
                    // five-character prefix.
                    caminho = l.substring(5);
                } else if (l.startsWith("IsRelative=")) {
                    // Any value other than exactly 0 keeps the path relative.
                    relativo = !"0".equals(l.substring(11));
                }
            }
        } catch (java.io.IOException ignorado) {
            /* profiles.ini ilegivel: segue com os perfis ja achados */
        }
        return perfis;
    }

    /**
     * O Firefox ta aberto?
     */
    public static boolean firefoxAberto() {
        // A failure to run pgrep counts as closed; ok() decides the result, and "firefox" must be
        // the whole process name.
        if (!disponivelNestaPlataforma()) return false;
        try {
            /* pgrep -x casa o nome do processo PELO TEXTO INTEIRO */
            return Ferramentas.rodar(5, "/usr/bin/pgrep", "-x", "firefox").ok();
        } catch (Exception ignorado) {
            return false;
        }
    }

    /** resultado de encostar num perfil */
    public enum EstadoPerfil {
        /** registrado agora */
        REGISTRADO,
        /** ja registrado: linha certa, e so ela, em bloco proprio */
        JA_ESTAVA,
        /** sem pkcs11.txt: o Firefox nunca abriu este perfil */
        SEM_BANCO,
        /** nao deu para ler ou gravar */
        ERRO
    }

    public static EstadoPerfil registrarNoPerfil(File perfil, File destino) {
        File conf = new File(perfil, "pkcs11.txt");
        // A profile Firefox never opened has no pkcs11.txt, and nothing is created for it.
        if (!conf.isFile()) return EstadoPerfil.SEM_BANCO;
        try {
            String conteudo = new String(java.nio.file.Files.readAllBytes(conf.toPath()),
                                     java.nio.charset.StandardCharsets.UTF_8);
        // Blocks are separated by a blank line, possibly holding spaces. A block counts as already
        // registered only if it holds our library= line and nothing else except our name= line.
        for (String bloco : conteudo.split("\n\\s*\n")) {
            boolean e_nosso = false, so_opcoes_nossas = true;
            for (String line : bloco.split("\n")) {
                String l = line.trim();
                e_nosso |= l.equals("library=" + destino.getAbsolutePath());
                if (!l.isEmpty() && !l.equals("library=" + destino.getAbsolutePath())
                               && !l.equals("name=" + NOME)) {
                    so_opcoes_nossas = false;
                }
            }
            if (e_nosso && so_opcoes_nossas) return EstadoPerfil.JA_ESTAVA;
            // When our library line is mixed with foreign lines, every block holding that line is
            // removed, the file is reread and a fresh block is appended below.
            if (e_nosso) {
                /* bloco nosso misturado com outras linhas: tira e regrava */
                removerDoPerfil(perfil, destino);
                conteudo = new String(java.nio.file.Files.readAllBytes(conf.toPath()),
                                      java.nio.charset.StandardCharsets.UTF_8);
                break;
            }
        }

        // The backup is refreshed on every write, so it holds the file as it was just before this
        // registration, after any removal above.
        File backup = new File(perfil, "pkcs11.txt.antes-do-lexsigner");
        java.nio.file.Files.copy(conf.toPath(), backup.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);

        StringBuilder novo = new StringBuilder(conteudo);
        // Ensures the content ends in a newline, then adds a blank line so the new block never
        // joins the last one. Example: "a=1" becomes "a=1", a blank line, then library=... and
        // name=LexSigner Driver Universal.
        if (novo.length() > 0 && novo.charAt(novo.length() - 1) != '\n') novo.append('\n');
        novo.append('\n').append("library=").append(destino.getAbsolutePath()).append('\n')
            .append("name=").append(NOME).append('\n');

        gravarAtomico(conf, novo.toString());
            return EstadoPerfil.REGISTRADO;
        } catch (java.io.IOException e) {
            // Any read, copy or write failure maps to ERRO; by then the backup may already have
            // been made.
            return EstadoPerfil.ERRO;
        }
    }

    /**
     * Tira do pkcs11.txt os blocos cuja linha library aponta para o destino
     * dado. true se tirou algum.
     */
    public static boolean removerDoPerfil(File perfil, File destino) {
        File conf = new File(perfil, "pkcs11.txt");
        if (!conf.isFile()) return false;
        try {
            String conteudo = new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8);
            String procurado = "library=" + destino.getAbsolutePath();
            StringBuilder sb = new StringBuilder();
            boolean tirou = false;
            // Limit -1 keeps trailing empty pieces, but empty or whitespace-only blocks are
            // dropped below anyway.
            for (String bloco : conteudo.split("\n\\s*\n", -1)) {
                boolean nosso = false;
                for (String linha : bloco.split("\n")) {
                    // Only the library line identifies our block, so a block with our path and a
                    // different name= is still removed.
                    if (linha.trim().equals(procurado)) nosso = true;
                }
                if (nosso) {
                    tirou = true;
                } else if (!bloco.trim().isEmpty()) {
                    if (sb.length() > 0) sb.append("\n\n");
                    // Surviving blocks lose trailing whitespace and are rejoined with exactly one
                    // blank line, so a rewrite also normalizes spacing.
                    sb.append(bloco.replaceAll("\\s+$", ""));
                }
            }
            // The file is rewritten only when a block was removed; otherwise it stays untouched.
            if (tirou) {
                sb.append('\n');
                gravarAtomico(conf, sb.toString());
            }
            return tirou;
        } catch (IOException e) {
            return false;
        }
    }

    /** registra o driver em todos os perfis do Firefox; uma linha por perfil */
    public static List<String> registrarNoFirefox(File destino) {
        List<String> resultados = new ArrayList<String>();
        if (!disponivelNestaPlataforma()) return resultados;
        for (File perfil : perfisFirefox(pastaFirefox())) {
            EstadoPerfil estado = registrarNoPerfil(perfil, destino);
            String nome = perfil.getName();
            // Every profile gets one message; ERRO falls to the default branch.
            switch (estado) {
            case REGISTRADO: resultados.add("perfil " + nome + ": driver incluído");  break;
            case JA_ESTAVA:  resultados.add("perfil " + nome + ": já estava incluído"); break;
            case SEM_BANCO:  resultados.add("perfil " + nome + ": ainda não foi aberto — abra o Firefox uma vez com ele e repita"); break;
            default:         resultados.add("perfil " + nome + ": não foi possível alterar"); break;
            }
        }
        return resultados;
    }

    /** tira o driver de todos os perfis do Firefox; devolve quantos mudaram */
    public static int removerDoFirefox(File destino) {
        int tirados = 0;
        if (!disponivelNestaPlataforma()) return tirados;
        for (File perfil : perfisFirefox(pastaFirefox())) {
            // Counts only the profiles whose pkcs11.txt actually lost a block.
            if (removerDoPerfil(perfil, destino)) tirados++;
        }
        return tirados;
    }
}
