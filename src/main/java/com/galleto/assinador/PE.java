/*
 * Reads Windows PE files straight from disk with RandomAccessFile. It reports the machine
 * architecture, compares it with the running JVM's, lists exported names and collects DLL
 * dependencies. Each public query opens a Leitura, which validates the headers and keeps the
 * section table, then uses that table to turn RVAs into file offsets for the export directory and
 * the classic and delayed import directories; the file is closed in a finally. Malformed or
 * truncated input yields null, empty lists or skipped entries, with offsets checked against the
 * file size and table counts capped. Verdicts reuse MachO's enum.
 */
package com.galleto.assinador;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Locale;

/**
 * Leitor de binários PE (DLLs do Windows): arquitetura, exportações e dependências,
 * lidos direto do arquivo, sem carregar a DLL.
 */
public final class PE implements LeitorBinario {

    /**
     * Names shared with arquiteturaDaJvm, so the two sides can be compared with equals.
     */
    public static final String X86 = "x86";
    public static final String X64 = "x64";
    public static final String ARM64 = "arm64";
    public static final String ARM = "arm";

    /**
     * Values of the COFF header's Machine field, mapped to names by nomeDaMaquina.
     */
    private static final int MACHINE_I386 = 0x014c;
    private static final int MACHINE_AMD64 = 0x8664;
    private static final int MACHINE_ARM64 = 0xAA64;
    private static final int MACHINE_ARMNT = 0x01c4;
    private static final int MACHINE_IA64 = 0x0200;

    /**
     * Indices into the optional header's data-directory array, whose entries are 8 bytes each.
     */
    private static final int DIR_EXPORTACAO = 0;
    private static final int DIR_IMPORTACAO = 1;
    /** Diretório da importação adiada (carga sob demanda). */
    private static final int DIR_IMPORTACAO_ADIADA = 13;

    /** Arquivos maiores que isto não são lidos. */
    private static final long TAMANHO_MAXIMO = 256L * 1024 * 1024;

    /** Teto de descritores lidos por diretório de importação. */
    private static final int MAXIMO_DESCRITORES = 4096;

    /**
     * Null means the architecture is derived from os.arch.
     */
    private final String jvmForcada;

    public PE() { this(null); }

    /** Fixa a arquitetura tida como a da JVM, em vez de lê-la de os.arch. */
    public PE(String arquiteturaDaJvm) { this.jvmForcada = arquiteturaDaJvm; }

    @Override public String extensao() { return ".dll"; }

    @Override public String arquiteturaDaJvm() {
        if (jvmForcada != null) return jvmForcada;
        // Normalises os.arch aliases to this class's names. Any other value is returned lowercased
        // and unchanged, so it only matches a PE whose machine maps to the same text.
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        if (arch.equals("amd64") || arch.equals("x86_64")) return X64;
        if (arch.equals("x86") || arch.equals("i386") || arch.equals("i586") || arch.equals("i686")) return X86;
        if (arch.equals("aarch64") || arch.equals("arm64")) return ARM64;
        return arch;
    }


    @Override public java.util.List<String> arquiteturas(File arquivo) throws java.io.IOException {
        // A PE has a single machine, so the list holds zero or one element.
        String um = arquitetura(arquivo);
        if (um == null) return java.util.Collections.emptyList();
        java.util.List<String> r = new java.util.ArrayList<>(1); r.add(um);
        return r;
    }

    /** A arquitetura da máquina de um PE, ou null se o arquivo não for PE. */
    public String arquitetura(File arquivo) throws java.io.IOException {
        Leitura l = Leitura.abrir(arquivo);
        if (l == null) return null;
        try {
            // Leitura.abrir has already parsed the machine; reaching this point means the headers
            // were valid.
            return l.arquitetura;
        } finally {
            l.fechar();
        }
    }

    @Override public boolean compativelComEstaJvm(File arquivo) throws java.io.IOException {
        String arch = arquitetura(arquivo);
        return arch != null && arch.equals(arquiteturaDaJvm());
    }

    @Override public MachO.Veredito veredito(File arquivo) throws java.io.IOException {
        String arch = arquitetura(arquivo);
        // A non-PE file reuses NAO_MACHO as the "not this format" verdict.
        if (arch == null) return MachO.Veredito.NAO_MACHO;
        String jvm = arquiteturaDaJvm();
        if (arch.equals(jvm)) return MachO.Veredito.NATIVA;
        /* DLL de 32 bits numa JVM de 64. */
        if (X64.equals(jvm) && X86.equals(arch)) return MachO.Veredito.ROSETTA;
        /* DLL x64 ou x86 numa JVM arm64. */
        if (ARM64.equals(jvm) && (X64.equals(arch) || X86.equals(arch))) return MachO.Veredito.ROSETTA;
        // Everything else is incompatible, for example an arm64 DLL on an x64 JVM or an ia64 DLL
        // anywhere.
        return MachO.Veredito.INCOMPATIVEL;
    }

    @Override public boolean pareceModuloPkcs11(File arquivo) throws java.io.IOException {
        // The exported name alone marks a PKCS#11 module; a non-PE file gives an empty list and
        // therefore false.
        return exportacoes(arquivo).contains("C_GetFunctionList");
    }

    /**
     * Unmodifiable views over the lists built by dependencias, each in table order.
     */
    public static final class Dependencias {
        /** DLLs da tabela de importação clássica. */
        public final java.util.List<String> importacoes;
        /** DLLs da importação adiada. */
        public final java.util.List<String> adiadas;
        /** DLLs para onde a tabela de exportação repassa funções. */
        public final java.util.List<String> encaminhadas;
        /** Quantas exportações repassam para outra DLL. */
        public final int exportsEncaminhados;

        Dependencias(java.util.List<String> imp, java.util.List<String> adiadas,
                java.util.List<String> enc, int exportsEncaminhados) {
            this.importacoes = java.util.Collections.unmodifiableList(imp);
            this.adiadas = java.util.Collections.unmodifiableList(adiadas);
            this.encaminhadas = java.util.Collections.unmodifiableList(enc);
            this.exportsEncaminhados = exportsEncaminhados;
        }

        /** Todas as dependências numa lista só, sem repetir nomes que diferem apenas na caixa. */
        public java.util.List<String> todas() {
            // Lowercased keys in a LinkedHashMap keep the first spelling and the first-seen order,
            // so classic imports win over delayed and forwarded ones: KERNEL32.dll and
            // kernel32.dll yield one entry.
            java.util.Map<String, String> u = new java.util.LinkedHashMap<>();
            for (java.util.List<String> l : java.util.Arrays.asList(importacoes, adiadas, encaminhadas))
                for (String n : l) u.putIfAbsent(n.toLowerCase(Locale.ROOT), n);
            return new java.util.ArrayList<>(u.values());
        }
    }

    /**
     * As dependências do arquivo: a importação clássica, a adiada e as DLLs para onde a
     * tabela de exportação repassa funções.
     */
    public Dependencias dependencias(File arquivo) throws java.io.IOException {
        java.util.ArrayList<String> imp = new java.util.ArrayList<>();
        java.util.ArrayList<String> adiadas = new java.util.ArrayList<>();
        java.util.List<String> enc = new java.util.ArrayList<>();
        // Counts every forwarded export, including those whose module repeats or comes out empty.
        int total = 0;
        Leitura l = Leitura.abrir(arquivo);
        // A non-PE file gives empty dependencies rather than null.
        if (l == null) return new Dependencias(imp, adiadas, enc, 0);
        try {
            l.importacoes(DIR_IMPORTACAO, imp);
            l.importacoes(DIR_IMPORTACAO_ADIADA, adiadas);
            // encaminhamentos walks the export table again, this time collecting the forwarding
            // targets.
            for (String alvo : l.encaminhamentos()) {
                total++;
                String mod = moduloDoEncaminhamento(alvo);
                if (!mod.isEmpty() && !contemIgnorandoCaixa(enc, mod)) enc.add(mod);
            }
        } finally {
            l.fechar();
        }
        return new Dependencias(imp, adiadas, enc, total);
    }

    /** O módulo de um alvo "Modulo.Funcao", com ".dll" acrescentado se faltar; vazio se não houver módulo. */
    static String moduloDoEncaminhamento(String alvo) {
        // Splits at the last dot, so a target with no dot, or only a leading dot, has no module:
        // "Mod.Fn" gives "Mod.dll", and "a.dll.Fn" keeps "a.dll".
        int ult = alvo.lastIndexOf('.');
        if (ult <= 0) return "";
        String mod = alvo.substring(0, ult);
        return mod.toLowerCase(Locale.ROOT).endsWith(".dll") ? mod : mod + ".dll";
    }

    private static boolean contemIgnorandoCaixa(java.util.List<String> lista, String nome) {
        for (String n : lista) if (n.equalsIgnoreCase(nome)) return true;
        return false;
    }

    /** Os nomes exportados pelo DLL. Lista vazia para arquivo que não é PE válido. */
    public java.util.List<String> exportacoes(File arquivo) throws java.io.IOException {
        Leitura l = Leitura.abrir(arquivo);
        if (l == null) return new java.util.ArrayList<>();
        try {
            // A null destination means names only, with no forwarding lookup.
            return l.exportacoes(null);
        } finally {
            l.fechar();
        }
    }

    /* ----------------------------------------------------------------------------------
     *  Leitura: lê CABEÇALHO, SEÇÕES e a TABELA DE EXPORTAÇÃO. O PE fala em RVA (endereço
     *  relativo a base da imagem); para acessar o conteúdo no arquivo, converte com a tabela
     *  de seções (RVA -> offset de arquivo).
     * ---------------------------------------------------------------------------------- */

    private static final class Leitura {
        final RandomAccessFile arquivo;
        final long tamanho;
        String arquitetura;
        /**
         * True for the PE32+ optional-header layout, which moves the data directories 16 bytes
         * further in and widens ImageBase to 8 bytes.
         */
        boolean pe32mais;
        /**
         * File offset of the optional header. The ImageBase, directory-count and directory offsets
         * are measured from it.
         */
        long inicioOpcional;
        long imageBase;
        /** Seções: {vadr, tamanhoMemória, ponteiroNoArquivo, tamanhoBrutoNoArquivo}. */
        long[][] secoes;

        private Leitura(RandomAccessFile arquivo, long tamanho) {
            this.arquivo = arquivo;
            this.tamanho = tamanho;
        }

        static Leitura abrir(File arquivo) throws java.io.IOException {
            // A file under 64 bytes cannot reach the e_lfanew field at 0x3c; files over
            // TAMANHO_MAXIMO are refused.
            if (arquivo == null || !arquivo.isFile()) return null;
            long tam = arquivo.length();
            if (tam < 0x40 || tam > TAMANHO_MAXIMO) return null;
            RandomAccessFile raf = new RandomAccessFile(arquivo, "r");
            Leitura l = new Leitura(raf, tam);
            /* O arquivo só fica aberto se os cabeçalhos forem de um PE. */
            boolean ok = false;
            try {
                ok = l.lerCabecalhos();
                return ok ? l : null;
            } finally {
                if (!ok) raf.close();
            }
        }

        void fechar() throws java.io.IOException { arquivo.close(); }

        private boolean lerCabecalhos() throws java.io.IOException {
            // Checks the signature at offset 0. e_lfanew at 0x3c then points to the PE signature,
            // which is followed by the 20-byte COFF header.
            if (u16(arquivo, 0L) != 0x5a4d) return false;
            long lfanew = u32(arquivo, 0x3c);
            // lfanew + 24 must fit inside the file: 4 signature bytes plus 20 header bytes.
            if (lfanew <= 0 || lfanew + 4 + 20 > tamanho) return false;
            if (u32(arquivo, lfanew) != 0x00004550) return false;
            int machine = u16(arquivo, lfanew + 4);
            arquitetura = nomeDaMaquina(machine);

            // NumberOfSections is at +6 and SizeOfOptionalHeader at +20 from the signature, which
            // is +2 and +16 inside the COFF header.
            int secoesN = u16(arquivo, lfanew + 6);
            int tamanhoOpcional = u16(arquivo, lfanew + 20);
            inicioOpcional = lfanew + 24;
            // Without a readable magic, pe32mais stays false and the PE32 layout is assumed.
            if (tamanhoOpcional >= 2 && inicioOpcional + 2 <= tamanho) {
                int magic = u16(arquivo, inicioOpcional);
                pe32mais = magic == 0x20b;
            }
            // ImageBase is 8 bytes at +24 in PE32+ and 4 bytes at +28 in PE32; it is only used to
            // convert delayed-import VAs.
            if (inicioOpcional + 32 <= tamanho)
                imageBase = pe32mais
                        ? u32(arquivo, inicioOpcional + 24) | (u32(arquivo, inicioOpcional + 28) << 32)
                        : u32(arquivo, inicioOpcional + 28);

            // The section table follows the optional header, using the size declared in the COFF
            // header rather than one implied by the magic.
            long tabelaSecoes = inicioOpcional + tamanhoOpcional;
            // At most 96 sections are read. A truncated table stops early and keeps the entries
            // read so far.
            int n = Math.max(0, Math.min(secoesN, 96));
            java.util.List<long[]> tmp = new java.util.ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                long b = tabelaSecoes + (long) i * 40;
                if (b + 40 > tamanho) break;
                // Each 40-byte entry supplies VirtualAddress (+12), VirtualSize (+8),
                // PointerToRawData (+20) and SizeOfRawData (+16), stored in the order documented
                // on secoes.
                tmp.add(new long[]{u32(arquivo, b + 12), u32(arquivo, b + 8),
                        u32(arquivo, b + 20), u32(arquivo, b + 16)});
            }
            secoes = tmp.toArray(new long[0][]);
            return true;
        }

        /** {rva, tamanho} de um diretório de dados do cabeçalho opcional (0,0 = ausente). */
        long[] diretorio(int indice) throws java.io.IOException {
            // Directories follow NumberOfRvaAndSizes, at +112 in PE32+ and +96 in PE32. An index
            // at or beyond that count, or one that ends past the file, reads as absent.
            long inicioDiretorios = inicioOpcional + (pe32mais ? 112 : 96);
            if (indice >= u32(arquivo, inicioOpcional + (pe32mais ? 108 : 92))
                    || inicioDiretorios + (long) (indice + 1) * 8 > tamanho) return new long[]{0, 0};
            return new long[]{u32(arquivo, inicioDiretorios + (long) indice * 8),
                    u32(arquivo, inicioDiretorios + (long) indice * 8 + 4)};
        }

        /** Offset no arquivo a partir do RVA (-1 se fora das seções). */
        long paraOffset(long rva) {
            for (long[] s : secoes) {
                // The larger of the virtual and raw sizes is used, and the first matching section
                // wins. Example: a section at 0x1000 with raw pointer 0x400 maps RVA 0x1234 to
                // offset 0x634.
                long vadr = s[0], tam = Math.max(s[1], s[3]);
                if (rva >= vadr && rva < vadr + tam) return s[2] + (rva - vadr);
            }
            return -1;
        }

        /** ASCIIZ no RVA (vazio se fora das seções ou do arquivo). */
        String texto(long rva) throws java.io.IOException {
            long offset = paraOffset(rva);
            // A mapped offset can still lie past the end of the file, so it is checked again here.
            if (offset < 0 || offset >= tamanho) return "";
            return lerAsciiz(arquivo, offset, tamanho);
        }

        /** Nomes exportados. Com destino, acrescenta a ele os alvos "Modulo.Funcao" das
         * exportações encaminhadas, achados pelo ordinal na tabela de endereços de funções. */
        java.util.List<String> exportacoes(java.util.List<String> encaminhados) throws java.io.IOException {
            java.util.List<String> nomes = new java.util.ArrayList<>();
            long[] de = diretorio(DIR_EXPORTACAO);
            if (de[0] == 0 || de[1] == 0) return nomes;
            long inicio = paraOffset(de[0]);
            if (inicio < 0 || inicio + 40 > tamanho) return nomes; // diretório truncado
            // Export directory fields: NumberOfFunctions at +20 and NumberOfNames at +24, then the
            // RVAs of the function, name and ordinal tables at +28, +32 and +36.
            long numFuncoes = u32(arquivo, inicio + 20);
            long numNomes = u32(arquivo, inicio + 24);
            /* Quantidade de nomes fora do razoável: tabela corrompida. */
            if (numNomes <= 0 || numNomes > 65535) return nomes;
            long tabelaFunc = paraOffset(u32(arquivo, inicio + 28));
            long rvaTabelaNomes = u32(arquivo, inicio + 32);
            long tabelaNomes = paraOffset(rvaTabelaNomes);
            long tabelaOrdinais = paraOffset(u32(arquivo, inicio + 36));
            // Only the name table is required; a missing function or ordinal table just turns off
            // the forwarding lookup.
            if (tabelaNomes < 0) return nomes;
            for (long i = 0; i < numNomes; i++) {
                long pNome = tabelaNomes + i * 4;
                if (pNome + 4 > tamanho) break;
                String nome = texto(u32(arquivo, pNome));
                // An unreadable name is skipped without ending the walk.
                if (nome.isEmpty()) continue;
                nomes.add(nome);
                if (encaminhados != null && tabelaFunc >= 0 && tabelaOrdinais >= 0) {
                    long pOrd = tabelaOrdinais + i * 2;
                    if (pOrd + 2 > tamanho) continue;
                    // The ordinal table runs parallel to the name table and holds 16-bit indices
                    // straight into the function table, so no base is subtracted.
                    int ordinal = u16(arquivo, pOrd);
                    // u16 returns -1 past end of file; that case is rejected here, together with
                    // indices beyond NumberOfFunctions.
                    if (ordinal < 0 || ordinal >= numFuncoes) continue;
                    long pFunc = tabelaFunc + ordinal * 4L;
                    if (pFunc + 4 > tamanho) continue;
                    long rvaFunc = u32(arquivo, pFunc);
                    /* RVA dentro do próprio diretório de exportação é repasse; fora, é código real. */
                    if (rvaFunc < de[0] || rvaFunc >= de[0] + de[1]) continue;
                    // For a forwarded export, the RVA points at a "Mod.Fn" string stored inside
                    // the export directory.
                    String modOrigem = texto(rvaFunc);
                    if (!modOrigem.isEmpty()) encaminhados.add(modOrigem);
                }
            }
            return nomes;
        }

        /** Os alvos "Modulo.Funcao" das exportações que repassam para outra DLL. */
        java.util.List<String> encaminhamentos() throws java.io.IOException {
            java.util.ArrayList<String> enc = new java.util.ArrayList<>();
            // Called for the targets it adds to enc; the names it returns are discarded.
            exportacoes(enc);
            return enc;
        }

        /** Nomes das DLLs de um diretório de importação (clássico ou adiado), sem repetir.
         *  Para na primeira entrada zerada (fim da tabela). */
        void importacoes(int indice, java.util.List<String> para) throws java.io.IOException {
            long[] dir = diretorio(indice);
            // An absent directory, or one whose RVA is outside every section, adds nothing.
            if (dir[0] == 0) return;
            long inicio = paraOffset(dir[0]);
            if (inicio < 0) return;
            /* Clássica: IMAGE_IMPORT_DESCRIPTOR de 20 bytes, nome no 4º u32.
             * Adiada: descritor de 32 bytes, nome no 2º u32; o bit 0 dos atributos
             * ligado indica RVA, desligado, VA absoluta. */
            boolean adiada = indice == DIR_IMPORTACAO_ADIADA;
            int tamanhoEntrada = adiada ? 32 : 20;
            // MAXIMO_DESCRITORES bounds a table that lacks a terminating entry.
            for (int i = 0; i < MAXIMO_DESCRITORES; i++) {
                long b = inicio + (long) i * tamanhoEntrada;
                if (b + tamanhoEntrada > tamanho) break;
                long nomeRva;
                if (adiada) {
                    long attrs = u32(arquivo, b);
                    long rvaBruto = u32(arquivo, b + 4);
                    // A delayed entry ends the table only when the attributes, the name and the
                    // field at +12 are all zero.
                    if (attrs == 0 && rvaBruto == 0 && u32(arquivo, b + 12) == 0) break;
                    // A VA is turned into an RVA by subtracting imageBase: base 0x10000000 and VA
                    // 0x10002000 give 0x2000. A VA below the base becomes negative and is skipped
                    // just below.
                    nomeRva = (attrs & 1L) != 0 ? rvaBruto : rvaBruto - imageBase;
                } else {
                    // Classic descriptor: OriginalFirstThunk at +0, Name at +12 and FirstThunk at
                    // +16. An entry with all three zero ends the table.
                    long originalFirstThunk = u32(arquivo, b);
                    nomeRva = u32(arquivo, b + 12);
                    long firstThunk = u32(arquivo, b + 16);
                    if (originalFirstThunk == 0 && nomeRva == 0 && firstThunk == 0) break;
                }
                // A nameless entry is skipped rather than treated as the end of the table.
                if (nomeRva <= 0) continue;
                String nome = texto(nomeRva);
                if (!nome.isEmpty() && !contemIgnorandoCaixa(para, nome)) para.add(nome);
            }
        }
    }

    /** Nome da arquitetura pelo campo Machine do cabeçalho; desconhecidas saem em hexadecimal. */
    private static String nomeDaMaquina(int machine) {
        switch (machine) {
            case MACHINE_I386:
                return X86;
            case MACHINE_AMD64:
                return X64;
            case MACHINE_ARM64:
                return ARM64;
            case MACHINE_ARMNT:
                return ARM;
            case MACHINE_IA64:
                return "ia64";
            default:
                // An unknown machine such as 0x1234 comes out as "0x1234".
                return "0x" + Integer.toHexString(machine);
        }
    }

    /** Lê ASCIIZ do offset, limitado ao tamanho do arquivo e a 512 caracteres. */
    private static String lerAsciiz(RandomAccessFile arquivo, long offset, long limite) throws java.io.IOException {
        StringBuilder sb = new StringBuilder(64);
        arquivo.seek(offset);
        // Stops at a NUL byte, at end of data (read returns -1), at the file limit or after 512
        // characters. Each byte becomes one char.
        for (long i = offset; i < limite && sb.length() < 512; i++) {
            int c = arquivo.read();
            if (c <= 0) break;
            sb.append((char) c);
        }
        return sb.toString();
    }

    private static int u16(RandomAccessFile arquivo, long offset) throws java.io.IOException {
        arquivo.seek(offset);
        int a = arquivo.read(), b = arquivo.read();
        // Little-endian: the first byte read is the low one.
        return (a < 0 || b < 0) ? -1 : (b << 8) | a; // offset além do EOF -> -1
    }

    private static long u32(RandomAccessFile arquivo, long offset) throws java.io.IOException {
        arquivo.seek(offset);
        long a = arquivo.read(), b = arquivo.read(), c = arquivo.read(), d = arquivo.read();
        // The OR of the four reads is negative when any of them hit end of file.
        if ((a | b | c | d) < 0) return 0; // EOF no meio: 0
        // Built in a long, so values above 0x7FFFFFFF stay positive.
        return (d << 24) | (c << 16) | (b << 8) | a;
    }

    /** Diagnóstico: para cada caminho, mostra a arquitetura, o veredito contra a JVM e as dependências. */
    public static void main(String[] args) throws Exception {
        // The file is reopened for each query. A non-PE file still gets a line, with empty
        // dependencies.
        PE pe = new PE();
        System.out.println("JVM: " + pe.arquiteturaDaJvm());
        for (String caminho : args) {
            File arquivo = new File(caminho);
            String arch = pe.arquitetura(arquivo);
            Dependencias dep = pe.dependencias(arquivo);
            System.out.printf("%-8s %-11s %s  %s  depende de %s%n", arch == null ? "nao-PE" : arch,
                    pe.veredito(arquivo), pe.pareceModuloPkcs11(arquivo) ? "PKCS#11" : "       ",
                    arquivo.getName(), dep.todas());
        }
    }
}
