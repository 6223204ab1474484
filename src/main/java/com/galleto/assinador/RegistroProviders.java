package com.galleto.assinador;

import java.io.File;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Registro vivo dos providers PKCS#11 alugados. Cada aluguel registra o
 * provider em {@link Security}; fechar o aluguel o remove de lá e do registro.
 *
 * Quem segura a referência precisa fechar de toda maneira, e o
 * try-with-resources existe para isso.
 */
public final class RegistroProviders {

    private RegistroProviders() {}

    /**
     * Cartão de um provider ativo. Para usar; para liberar, fechar (em
     * try-with-resources, normalmente). Fechar duas vezes dá no mesmo.
     */
    public static final class Alugado implements AutoCloseable {

        public final Provider provider;
        public final String nome;
        public final File biblioteca;
        public final int indiceSlot;
        public final long geracao;

        private final AtomicBoolean fechado = new AtomicBoolean(false);

        Alugado(Provider provider, String nome, File biblioteca,
                int indiceSlot, long geracao) {
            this.provider     = provider;
            this.nome         = nome;
            this.biblioteca   = biblioteca;
            this.indiceSlot   = indiceSlot;
            this.geracao      = geracao;
        }

        /** Verdadeiro depois do {@link #close()}. */
        public boolean fechado() { return fechado.get(); }

        @Override
        public void close() {
            // Only the first close, from any thread, removes anything. Later calls return at once.
            if (!fechado.compareAndSet(false, true)) return;
            // A failure in Security is swallowed so the entry still leaves ATIVOS.
            try { Security.removeProvider(provider.getName()); }
            catch (RuntimeException ignorado) { /* segue removendo do registro */ }
            ATIVOS.remove(nome);
        }
    }

    /**
     * This counter only increases, and each new name takes a fresh value from it.
     */
    private static final AtomicLong GERACAO = new AtomicLong();
    private static final Map<String, Alugado> ATIVOS = new ConcurrentHashMap<String, Alugado>();

    /**
     * Aluga um provider para a biblioteca informada e slot informado. O nome
     * carrega o fingerprint do caminho da biblioteca e o índice do slot; a
     * geração garante unicidade mesmo para a mesma biblioteca e o mesmo slot.
     */
    public static Alugado alugar(File biblioteca, int indiceSlot) throws Exception {
        // The generation is taken once, so the name's suffix and the record agree.
        long g = GERACAO.incrementAndGet();
        String nome = nomeUnico(biblioteca, indiceSlot, g);
        // If creation throws, nothing has been added to Security or ATIVOS yet.
        Provider p = PKCS11.criarSemRegistrar(biblioteca, indiceSlot, nome);
        Alugado al = new Alugado(p, nome, biblioteca, indiceSlot, g);
        // The generation suffix keeps this name distinct from every earlier name from this
        // registry.
        Security.addProvider(p);
        ATIVOS.put(nome, al);
        return al;
    }

    private static String nomeUnico(File biblioteca, int indiceSlot, long geracao) {
        String caminho;
        // Uses the canonical path when it resolves and the absolute path otherwise, so different
        // spellings of one path can share a fingerprint.
        try { caminho = biblioteca.getCanonicalPath(); }
        catch (Exception e) { caminho = biblioteca.getAbsolutePath(); }
        String fp;
        try {
            // The first 4 bytes of the path's SHA-256 give 8 hex digits. The name reads LexA3-<8
            // hex>-i<slot>-g<n>.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(caminho.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(8);
            // A negative byte prints as its unsigned value, so each byte yields exactly two
            // digits.
            for (int i = 0; i < 4; i++) sb.append(String.format(Locale.ROOT, "%02x", hash[i]));
            fp = sb.toString();
        } catch (Exception e) {
            // Without a digest, the path length in hex is used instead, so a 42-character path
            // gives "2a".
            fp = Integer.toHexString(caminho.length());
        }
        return "LexA3-" + fp + "-i" + indiceSlot + "-g" + geracao;
    }

    /** Aluga um provider de mentira para teste da infraestrutura. */
    public static Alugado paraTeste(String marca) {
        long g = GERACAO.incrementAndGet();
        String nome = "LexA3-teste-" + marca + "-g" + g;
        Provider p = new Provider(nome, 1.0, "provider inerte de teste") {};
        Alugado al = new Alugado(p, nome, new File("/tmp/inerte.dylib"), 0, g);
        Security.addProvider(p);
        ATIVOS.put(nome, al);
        return al;
    }

    /** Quantos providers do registro estão vivos neste momento. */
    public static int quantosAtivos() { return ATIVOS.size(); }

    /** Resumo legível em uma linha por provider, em ordem alfabética. */
    public static List<String> ativos() {
        List<String> r = new ArrayList<String>();
        for (Alugado a : ATIVOS.values()) {
            r.add(a.nome + " · " + a.biblioteca.getName() + " · índice " + a.indiceSlot);
        }
        // The list is sorted because the map's iteration order is unspecified.
        Collections.sort(r);
        return r;
    }

    /** Fecha todos os providers ainda ativos. */
    public static void fecharTodos() {
        // Iterates over a copy because each close removes its own entry from ATIVOS.
        for (Alugado a : new ArrayList<Alugado>(ATIVOS.values())) a.close();
    }
}
