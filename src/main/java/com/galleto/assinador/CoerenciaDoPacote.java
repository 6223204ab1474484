/*
 * Checks an unpacked update folder before it is applied, and throws an Exception whose message is
 * the text to show the user on the first mismatch. conferir runs the checks in order. It rejects a
 * folder that carries app/VERSAO.txt. It compares the jar's Implementation-Version with the signed
 * manifest's version. It then reads the helper executable's VERSIONINFO and compares it with that
 * version padded to four fields. versaoDoPE is a minimal PE resource walker built on deslocamento,
 * entradas, u16 and u32, and it answers null instead of throwing on short or malformed bytes.
 */
package com.galleto.assinador;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.jar.JarFile;

/**
 * Confere que o LexSigner.jar e o lexsigner-midia.exe do pacote sao da mesma
 * versao que o manifesto assinado anuncia, e que o pacote nao traz o carimbo
 * da instalacao.
 */
final class CoerenciaDoPacote {

    /** Teto da leitura do .exe ao procurar o VERSIONINFO. */
    static final long TETO_EXE = 64L * 1024 * 1024;

    /**
     * No instances; every member is static.
     */
    private CoerenciaDoPacote() {
    }

    /** Lanca a mensagem a mostrar se o pacote nao for coerente. */
    static void conferir(File pasta, ManifestoAtualizacao manifesto) throws Exception {
        // o carimbo e gravado pelo LexSigner.exe ao aplicar; o pacote nunca o leva
        if (new File(pasta, "app/VERSAO.txt").exists()) {
            throw new Exception("O pacote não é coerente: traz app/VERSAO.txt, que é o "
                    + "carimbo da instalação; o LexSigner.exe o grava sozinho ao aplicar, com "
                    + "a base já instalada, e o pacote nunca o leva.");
        }

        File jar = new File(pasta, "app/LexSigner.jar");
        String versaoJar;
        try {
            try (JarFile j = new JarFile(jar)) {
                // A jar without a manifest, or without the attribute, leaves versaoJar null, and
                // the check below reports it as "desconhecida".
                versaoJar = j.getManifest() == null ? null
                        : j.getManifest().getMainAttributes().getValue("Implementation-Version");
            }
        } catch (IOException e) {
            throw new Exception("O pacote não é coerente: não foi possível ler a versão de "
                    + "app/LexSigner.jar.");
        }
        // Only the jar side is trimmed; manifesto.versao is compared exactly as given.
        if (versaoJar == null || !versaoJar.trim().equals(manifesto.versao)) {
            throw new Exception("O pacote não é coerente: app/LexSigner.jar"
                    + " é da versão " + (versaoJar == null ? "desconhecida" : versaoJar.trim())
                    + " e o manifesto assinado diz " + manifesto.versao + ".");
        }

        File exe = new File(pasta, "app/lexsigner-midia.exe");
        if (!exe.isFile()) {
            throw new Exception("O pacote não é coerente: não traz app/"
                    + "lexsigner-midia.exe, e todo pacote do Windows "
                    + "leva o auxiliar de mídia da mesma versão.");
        }
        String esperada = quatroCampos(manifesto.versao);
        // The whole executable is read into memory, so anything over TETO_EXE is not read at all
        // and leaves lida null, which fails the comparison with the "unknown" message.
        String lida = exe.length() > TETO_EXE ? null
                : versaoDoPE(Files.readAllBytes(exe.toPath()));
        if (!esperada.equals(lida)) {
            throw new Exception("O pacote não é coerente: app/lexsigner-midia.exe"
                    + " é da versão " + (lida == null ? "desconhecida (sem VERSIONINFO legível)" : lida)
                    + " e o manifesto assinado diz " + manifesto.versao + ".");
        }
    }

    /** Completa a versao com zeros ate quatro campos, como no VERSIONINFO. */
    static String quatroCampos(String versao) {
        String[] partes = versao.split("\\.");
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            if (i > 0) {
                s.append('.');
            }
            s.append(i < partes.length ? partes[i] : "0");
        }
        return s.toString();
    }

    /**
     * Tira a versao ("w.x.y.z") do VS_FIXEDFILEINFO de um executavel PE, ou
     * null se nao houver o que ler. Para no primeiro encontrado.
     */
    static String versaoDoPE(byte[] b) {
        try {
            // The DOS header must start with MZ and be at least 64 bytes long, so that the PE
            // header offset at byte 60 can be read.
            if (b.length < 64 || b[0] != 'M' || b[1] != 'Z') {
                return null;
            }
            int pe = u32(b, 60);
            if (pe < 0 || u32(b, pe) != 0x00004550) {
                return null; // "PE\0\0"
            }
            // The COFF header follows the 4-byte signature: the section count is at +6, and the
            // optional header starts 24 bytes after the signature.
            int secoes = u16(b, pe + 6);
            int opcional = pe + 24;
            // Magic 0x20B marks PE32+, whose data directories start at 112 instead of 96; each
            // directory is 8 bytes, so +16 lands on entry 2.
            boolean pe32mais = u16(b, opcional) == 0x20B;
            // entrada 2 (resources) do diretorio de dados
            int ddRecursos = opcional + (pe32mais ? 112 : 96) + 16;
            int rvaRsrc = u32(b, ddRecursos);
            if (rvaRsrc == 0) {
                return null;
            }
            // The section table starts right after the optional header, whose size is stored at
            // pe+20.
            int itens = opcional + u16(b, pe + 20);
            int[][] mapa = new int[secoes][];
            for (int i = 0; i < secoes; i++) {
                // Each 40-byte section header gives VirtualSize (+8), VirtualAddress (+12),
                // SizeOfRawData (+16) and PointerToRawData (+20); a row becomes {start RVA, larger
                // of the two sizes, file offset}.
                int v1 = u32(b, itens + i * 40 + 8);
                int v2 = u32(b, itens + i * 40 + 12);
                int brutos = u32(b, itens + i * 40 + 16);
                int emBruto = u32(b, itens + i * 40 + 20);
                mapa[i] = new int[]{v2, Math.max(v1, brutos), emBruto};
            }
            int rsrc = deslocamento(mapa, rvaRsrc);
            if (rsrc < 0) {
                return null;
            }
            // The resource tree has three levels (type, id, language); an entry value with its top
            // bit set points to a subdirectory, and all offsets are relative to the start of the
            // resource section.
            for (int[] tp : entradas(b, rsrc)) {
                if (tp[0] != 16 || (tp[1] & 0x8000_0000) == 0) { // RT_VERSION
                    continue;
                }
                for (int[] id : entradas(b, rsrc + (tp[1] & 0x7FFF_FFFF))) {
                    if ((id[1] & 0x8000_0000) == 0) {
                        continue;
                    }
                    for (int[] lang : entradas(b, rsrc + (id[1] & 0x7FFF_FFFF))) {
                        // A leaf points to a data entry that holds the data's RVA at +0 and its
                        // size at +4.
                        int dado = rsrc + (lang[1] & 0x7FFF_FFFF);
                        int base = deslocamento(mapa, u32(b, dado));
                        int tam = u32(b, dado + 4);
                        // Data entries that do not map into the file, or that run past its end,
                        // are skipped instead of read.
                        if (base < 0 || tam < 0 || (long) base + tam > b.length) {
                            continue;
                        }
                        // The data block is scanned byte by byte for the signature; in the
                        // VS_FIXEDFILEINFO that follows, FileVersionMS sits at +8 and
                        // FileVersionLS at +12.
                        for (int at = base; at + 16 <= base + tam; at++) {
                            if (u32(b, at) != 0xFEEF04BD) { // assinatura fixa do VS_FIXEDFILEINFO
                                continue;
                            }
                            int ms = u32(b, at + 8);
                            int ls = u32(b, at + 12);
                            return (ms >>> 16) + "." + (ms & 0xFFFF) + "."
                                    + (ls >>> 16) + "." + (ls & 0xFFFF);
                        }
                    }
                }
            }
            // No RT_VERSION entry, or no signature in any of its data blocks.
            return null;
        } catch (ArrayIndexOutOfBoundsException | NegativeArraySizeException eSujeira) {
            // executavel truncado ou malformado: sem versao legivel
            return null;
        }
    }

    /** Deslocamento no arquivo de um RVA, ou -1 se nenhuma secao o cobre. */
    private static int deslocamento(int[][] mapa, int rva) {
        // RVAs and section fields are treated as unsigned. A section covers [v, v+t): with
        // v=0x1000, t=0x800 and raw offset 0x400, RVA 0x1200 maps to 0x600.
        long r = rva & 0xFFFF_FFFFL;
        for (int[] s : mapa) {
            long v = s[0] & 0xFFFF_FFFFL;
            long t = s[1] & 0xFFFF_FFFFL;
            if (v <= r && r < v + t) {
                long posicao = (s[2] & 0xFFFF_FFFFL) + (r - v);
                // Offsets that do not fit in an int are reported as not covered.
                return posicao > Integer.MAX_VALUE ? -1 : (int) posicao;
            }
        }
        return -1;
    }

    /** As entradas de um diretorio de resources: (nome, valor crus). */
    private static int[][] entradas(byte[] b, int dir) {
        // In a resource directory the named and id entry counts sit at +12 and +14, and the 8-byte
        // entries {name or id, value} start at +16. The 4096 cap limits the allocation when the
        // counts are garbage.
        int n = u16(b, dir + 12) + u16(b, dir + 14); // nomeados + por id
        if (n > 4096) {
            return new int[0][]; // contagem absurda: diretorio invalido
        }
        int[][] lista = new int[n][];
        for (int i = 0; i < n; i++) {
            lista[i] = new int[]{u32(b, dir + 16 + i * 8), u32(b, dir + 16 + i * 8 + 4)};
        }
        return lista;
    }

    /**
     * Little-endian unsigned 16-bit read.
     */
    private static int u16(byte[] b, int i) {
        return (b[i] & 0xFF) | ((b[i + 1] & 0xFF) << 8);
    }

    /**
     * Little-endian 32-bit read returned as a signed int; callers mask with 0x7FFF_FFFF or
     * 0xFFFF_FFFFL when they need it unsigned.
     */
    private static int u32(byte[] b, int i) {
        return (b[i] & 0xFF) | ((b[i + 1] & 0xFF) << 8)
                | ((b[i + 2] & 0xFF) << 16) | ((b[i + 3] & 0xFF) << 24);
    }
}
