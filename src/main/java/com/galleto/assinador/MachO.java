/*
 * Inspects Mach-O files by reading their headers directly with RandomAccessFile. fatias lists the
 * CPU architecture of each slice, and compativelComEstaJvm and veredito compare that list with the
 * JVM's normalised os.arch. pareceModuloPkcs11 scans the raw bytes for the C_GetFunctionList
 * symbol name. dependenciasLoaderPath walks each slice's load commands to collect libraries
 * referenced through @loader_path. Every method opens and closes its own file, and no state is
 * kept between calls.
 */
package com.galleto.assinador;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class MachO {

    public static final String ARM64 = "arm64";
    public static final String X86_64 = "x86_64";
    public static final String I386 = "i386";
    public static final String PPC = "ppc";

    /**
     * These values are compared with a big-endian readInt: FAT_MAGIC and the MH_MAGIC pair are
     * headers as read in that byte order, while the CIGAM values are the same headers stored
     * byte-swapped.
     */
    private static final int FAT_MAGIC = 0xCAFEBABE;
    private static final int MH_MAGIC = 0xFEEDFACE;
    private static final int MH_MAGIC_64 = 0xFEEDFACF;
    private static final int MH_CIGAM = 0xCEFAEDFE;
    private static final int MH_CIGAM_64 = 0xCFFAEDFE;

    private static final int CPU_TYPE_X86 = 7;
    /**
     * Each 64-bit CPU type is its 32-bit type with the 0x01000000 flag set.
     */
    private static final int CPU_TYPE_X86_64 = 0x01000007;
    private static final int CPU_TYPE_ARM = 12;
    private static final int CPU_TYPE_ARM64 = 0x0100000C;
    private static final int CPU_TYPE_POWERPC = 18;

    /**
     * In these load commands a library-name offset follows the command code and size;
     * dependenciasLoaderPath skips every other command.
     */
    private static final int LC_LOAD_DYLIB = 0x0C;
    private static final int LC_LAZY_LOAD_DYLIB = 0x20;
    private static final int LC_LOAD_WEAK_DYLIB = 0x80000018;
    private static final int LC_REEXPORT_DYLIB = 0x8000001F;
    private static final int LC_LOAD_UPWARD_DYLIB = 0x80000023;

    private MachO() {
    }

    public static String arquiteturaDaJvm() {
        // Maps the JVM's spellings onto the slice names used here, "amd64" to "x86_64" and
        // "aarch64" to "arm64"; any other value is returned lowercased, so it can still match a
        // name such as "i386".
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        if (arch.equals("aarch64") || arch.equals("arm64")) {
            return ARM64;
        }
        if (arch.equals("x86_64") || arch.equals("amd64")) {
            return X86_64;
        }
        return arch;
    }

    public static List<String> fatias(File arquivo) throws IOException {
        List<String> resultado = new ArrayList<String>();
        // A file shorter than 28 bytes cannot hold a 32-bit Mach-O header, so it gives an empty
        // list, as do missing paths and unrecognised magic.
        if (arquivo == null || !arquivo.isFile() || arquivo.length() < 28) {
            return resultado;
        }
        RandomAccessFile f = new RandomAccessFile(arquivo, "r");
        try {
            int magic = f.readInt();
            if (magic == FAT_MAGIC) {
                // The slice count is bounded to 0..32, so a garbage count read from a file that
                // merely shares FAT_MAGIC cannot drive a huge loop.
                int n = f.readInt();
                if (n < 0 || n > 32) {
                    return resultado;
                }
                for (int i = 0; i < n; i++) {
                    // Each fat_arch entry is 20 bytes: the CPU type is read and the other 16 are
                    // skipped, so the entries are read back to back without seeking.
                    int cpu = f.readInt();
                    f.skipBytes(16);
                    resultado.add(nomeArquitetura(cpu));
                }
            } else if (magic == MH_MAGIC || magic == MH_MAGIC_64) {
                // In a thin file the word right after the magic is the CPU type.
                resultado.add(nomeArquitetura(f.readInt()));
            } else if (magic == MH_CIGAM || magic == MH_CIGAM_64) {
                // In a byte-swapped header the CPU type is swapped back the same way the magic
                // was.
                resultado.add(nomeArquitetura(Integer.reverseBytes(f.readInt())));
            }
        } finally {
            f.close();
        }
        return resultado;
    }

    public static boolean compativelComEstaJvm(File arquivo) throws IOException {
        // True only when a slice names exactly the normalised JVM architecture; a file that would
        // run under Rosetta still returns false here.
        return fatias(arquivo).contains(arquiteturaDaJvm());
    }

    public static enum Veredito {
        NATIVA, ROSETTA, INCOMPATIVEL, NAO_MACHO
    }

    /**
     * Example: an arm64 JVM gives ROSETTA for slices [x86_64] and NATIVA for [arm64, x86_64]; an
     * x86_64 JVM with [arm64] gives INCOMPATIVEL; an empty slice list gives NAO_MACHO.
     */
    public static Veredito veredito(File arquivo) throws IOException {
        List<String> fatias = fatias(arquivo);
        if (fatias.isEmpty()) {
            return Veredito.NAO_MACHO;
        }
        String jvm = arquiteturaDaJvm();
        if (fatias.contains(jvm)) {
            return Veredito.NATIVA;
        }
        if (jvm.equals(ARM64) && fatias.contains(X86_64)) {
            return Veredito.ROSETTA;
        }
        return Veredito.INCOMPATIVEL;
    }

    public static boolean pareceModuloPkcs11(File arquivo) throws IOException {
        byte[] padrao = "C_GetFunctionList".getBytes("US-ASCII");
        FileInputStream in = new FileInputStream(arquivo);
        try {
            byte[] buffer = new byte[65536];
            // The window has room for one full read plus the carried tail, and the tail is at most
            // padrao.length - 1 bytes.
            byte[] janela = new byte[buffer.length + padrao.length];
            int restante = 0;
            int lido;
            while ((lido = in.read(buffer)) > 0) {
                System.arraycopy(buffer, 0, janela, restante, lido);
                int disponivel = restante + lido;
                if (indexOf(janela, disponivel, padrao) >= 0) {
                    return true;
                }
                // Guarda o fim do bloco para achar o padrão partido entre duas leituras.
                restante = Math.min(padrao.length - 1, disponivel);
                // Example: the pattern is 17 bytes, so the last 16 bytes move to the front, and a
                // match split 10/7 across two reads is found in the next window.
                System.arraycopy(janela, disponivel - restante, janela, 0, restante);
            }
            return false;
        } finally {
            in.close();
        }
    }

    public static List<String> dependenciasLoaderPath(File arquivo) throws IOException {
        ArrayList<String> saida = new ArrayList<String>();
        if (arquivo == null || !arquivo.isFile() || arquivo.length() < 28) {
            return saida;
        }
        RandomAccessFile f = new RandomAccessFile(arquivo, "r");
        try {
            long tamanho = f.length();
            int magic = f.readInt();
            if (magic == FAT_MAGIC) {
                int n = f.readInt();
                if (n < 0 || n > 32) {
                    return saida;
                }
                long[] offsets = new long[n];
                for (int i = 0; i < n; i++) {
                    // Campo offset de cada fat_arch (20 bytes, após o cabeçalho de 8).
                    f.seek(8 + i * 20L + 8);
                    // Offsets are unsigned 32-bit, so the mask keeps values above 0x7FFFFFFF
                    // positive; for example, entry i = 1 is read at 8 + 20 + 8 = 36.
                    offsets[i] = f.readInt() & 0xFFFFFFFFL;
                }
                for (long offset : offsets) {
                    lerDependencias(f, offset, tamanho, saida);
                }
            } else {
                // Thin files, and also files with unknown magic, are read from offset 0;
                // lerDependencias returns at once if the magic there is not a Mach-O header.
                lerDependencias(f, 0, tamanho, saida);
            }
        } finally {
            f.close();
        }
        return saida;
    }

    private static void lerDependencias(RandomAccessFile f, long inicio, long tamanho, List<String> saida) throws IOException {
        // Skips any offset that leaves no room for a 28-byte header, so a bad fat offset is
        // ignored instead of being read past the end of the file.
        if (inicio < 0 || inicio + 28 > tamanho) {
            return;
        }
        f.seek(inicio);
        int magic = f.readInt();
        boolean reverso;
        boolean is64;
        if (magic == MH_CIGAM || magic == MH_CIGAM_64) {
            reverso = true;
            is64 = magic == MH_CIGAM_64;
        } else if (magic == MH_MAGIC || magic == MH_MAGIC_64) {
            reverso = false;
            is64 = magic == MH_MAGIC_64;
        } else {
            return;
        }
        // ncmds and sizeofcmds sit at header offsets 16 and 20 in both layouts; the commands start
        // after 28 bytes, or after 32 in the 64-bit header.
        long ncmds = lerU32(f, inicio + 16, reverso);
        long sizeofcmds = lerU32(f, inicio + 20, reverso);
        long cursor = inicio + (is64 ? 32 : 28);
        // fim clamps the command area to the file, so a sizeofcmds larger than the file cannot
        // send reads past its end.
        long fim = Math.min(tamanho, cursor + sizeofcmds);
        // The 4096 cap and the 12-byte minimum (command code, size and name offset) bound the walk
        // even when the header is corrupt.
        for (long i = 0; i < ncmds && i < 4096 && cursor + 12 <= fim; i++) {
            // The int cast makes the high-bit command codes equal to their negative int constants.
            int comando = (int) lerU32(f, cursor, reverso);
            long tamanhoComando = lerU32(f, cursor + 4, reverso);
            // A size under 8 could not move the cursor past its own fields, and a size running
            // past fim means a corrupt command; either one ends this slice's walk and keeps the
            // names already found.
            if (tamanhoComando < 8 || cursor + tamanhoComando > fim) {
                return;
            }
            if (comando == LC_LOAD_DYLIB || comando == LC_LAZY_LOAD_DYLIB
                    || comando == LC_LOAD_WEAK_DYLIB || comando == LC_REEXPORT_DYLIB
                    || comando == LC_LOAD_UPWARD_DYLIB) {
                long offNome = lerU32(f, cursor + 8, reverso);
                // The name offset counts from the start of the command and must fall inside the
                // command.
                if (offNome >= 12 && offNome < tamanhoComando) {
                    String nome = lerAsciiz(f, cursor + offNome, cursor + tamanhoComando);
                    // Example: "@loader_path/libx.dylib" yields "libx.dylib"; absolute names and
                    // names with any other prefix are ignored.
                    if (nome.startsWith("@loader_path/")) {
                        String resto = nome.substring("@loader_path/".length());
                        if (!resto.isEmpty() && !saida.contains(resto)) {
                            saida.add(resto);
                        }
                    }
                }
            }
            cursor += tamanhoComando;
        }
    }

    private static long lerU32(RandomAccessFile f, long posicao, boolean reverso) throws IOException {
        f.seek(posicao);
        long b0 = f.read();
        long b1 = f.read();
        long b2 = f.read();
        long b3 = f.read();
        // If any byte hit end of file, read returned -1 and the OR is negative, so a truncated
        // field reads as 0.
        if ((b0 | b1 | b2 | b3) < 0) {
            return 0;
        }
        // When reverso is set the bytes are assembled little-endian, matching a CIGAM header; long
        // arithmetic keeps the result unsigned, up to 0xFFFFFFFF.
        if (reverso) {
            return (b3 << 24) | (b2 << 16) | (b1 << 8) | b0;
        }
        return (b0 << 24) | (b1 << 16) | (b2 << 8) | b3;
    }

    private static String lerAsciiz(RandomAccessFile f, long inicio, long fim) throws IOException {
        StringBuilder s = new StringBuilder();
        f.seek(inicio);
        // Stops at the first NUL, at end of file, at the end of the command or after 1024
        // characters; each byte becomes one char, so bytes 128 to 255 map to the same code points.
        for (long i = inicio; i < fim && s.length() < 1024; i++) {
            int b = f.read();
            if (b <= 0) {
                break;
            }
            s.append((char) b);
        }
        return s.toString();
    }

    private static int indexOf(byte[] janela, int tamanho, byte[] padrao) {
        // Only the first tamanho bytes are scanned, because bytes beyond them in the array are
        // left over from earlier reads.
        for (int i = 0; i + padrao.length <= tamanho; i++) {
            boolean igual = true;
            for (int j = 0; j < padrao.length; j++) {
                if (janela[i + j] != padrao[j]) {
                    igual = false;
                    break;
                }
            }
            if (igual) {
                return i;
            }
        }
        return -1;
    }

    private static String nomeArquitetura(int cpuType) {
        switch (cpuType) {
            case CPU_TYPE_X86_64:
                return X86_64;
            case CPU_TYPE_X86:
                return I386;
            case CPU_TYPE_ARM64:
                return ARM64;
            case CPU_TYPE_ARM:
                return "arm";
            case CPU_TYPE_POWERPC:
                return PPC;
            case 0x01000012:
                return "ppc64";
            default:
                // Unknown types are shown in hex; for example, 99 becomes "0x63".
                return "0x" + Integer.toHexString(cpuType);
        }
    }

    /**
     * Prints the JVM architecture, then one tab-separated line per path: the slices joined by "+",
     * the verdict, the pkcs11 flag and the path.
     */
    public static void main(String[] args) throws Exception {
        System.out.println("JVM: " + arquiteturaDaJvm());
        for (String caminho : args) {
            File arquivo = new File(caminho);
            System.out.println(String.join("+", fatias(arquivo))
                    + "\t" + veredito(arquivo)
                    + "\tpkcs11=" + (arquivo.isFile() && pareceModuloPkcs11(arquivo))
                    + "\t" + caminho);
        }
    }
}
