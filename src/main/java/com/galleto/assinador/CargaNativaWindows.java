/*
 * Loads native PKCS#11 modules on Windows only after vetting their whole dependency chain, and
 * keeps a process-wide record of what each load left in the process. preparar resolves the
 * effective module, plans its folder and system dependencies, and runs every check before loading
 * anything: manifest hashes for embedded kits, architecture, ASCII paths, earlier rejections, name
 * collisions and the live module map. It then loads the missing folder dependencies in plan order,
 * rereads the module map, and parks the effective module as in flight. The caller must then report
 * the outcome of the real load through resultadoDaCarga, which moves the module into the loaded
 * record. Every mutable map is guarded by TRAVA, and readers get an immutable Retrato that is
 * republished after each change.
 */
package com.galleto.assinador;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Carga dos módulos PKCS#11 nativos no Windows, com um quadro de tudo o que já foi carregado
 * nesta JVM.
 *
 * <p>Carregar é compor a cadeia, não só o alvo: cada dependência passa pelas mesmas
 * conferências do alvo (SHA-256 do manifesto quando embutido, ASCII, arquitetura, sem colidir
 * nome com outra cópia) e é carregada antes dele. Depois da carga, o mapa de módulos do
 * processo é relido; se uma dependência não vier só da pasta esperada, a carga é recusada e
 * os módulos carregados ficam registrados como reprovados, porque o que entra num processo
 * não sai dele.
 */
public final class CargaNativaWindows {

    /** Marca, no quadro, um nome resolvido pelo sistema em vez de uma cópia da pasta. */
    static final String RESOLVIDA_PELO_SISTEMA = "resolvida pelo sistema";

    /**
     * Static-only holder; all state lives in the static maps below.
     */
    private CargaNativaWindows() {}

    /** Resultado da preparação: o módulo efetivo e o que foi carregado antes dele. */
    public static final class Preparo {
        /** O que chegou ao método. */
        public final File pedido;
        /** O módulo que será de fato aberto — o pedido ou o motor para o qual ele encaminha. */
        public final File efetivo;
        /** Dependências carregadas por esta operação, na ordem (vazia se já estavam na JVM). */
        public final List<File> preCarregados;
        /** O alvo fazia parte de um kit com SHA-256 conferido. */
        public final boolean embutido;
        /** Os módulos carregados foram conferidos no mapa de módulos do processo. */
        public final boolean verificadoNoProcesso;

        /**
         * preCarregados is wrapped as a read-only view, not copied; prepararNaTrava never touches
         * the list it passes in after building the Preparo.
         */
        Preparo(File pedido, File efetivo, List<File> preCarregados, boolean embutido,
                boolean verificadoNoProcesso) {
            this.pedido = pedido;
            this.efetivo = efetivo;
            this.preCarregados = Collections.unmodifiableList(preCarregados);
            this.embutido = embutido;
            this.verificadoNoProcesso = verificadoNoProcesso;
        }

        /**
         * Builds a one-line summary, e.g. "w.dll (invólucro) → motor m.dll · carregadas antes:
         * a.dll, b.dll · módulos do processo conferidos"; the embedded segment is omitted when
         * embutido is false.
         */
        public String explicar() {
            StringBuilder s = new StringBuilder(pedido.getName());
            if (!efetivo.equals(pedido)) s.append(" (invólucro) → motor ").append(efetivo.getName());
            if (!preCarregados.isEmpty()) {
                java.util.List<String> ns = new java.util.ArrayList<String>();
                for (File f : preCarregados) ns.add(f.getName());
                s.append(" · carregadas antes: ").append(String.join(", ", ns));
            }
            s.append(embutido ? " · embutido conferido" : "");
            s.append(verificadoNoProcesso
                ? " · módulos do processo conferidos" : " · módulos do processo NÃO verificáveis");
            return s.toString();
        }
    }

    /** Carrega um módulo nativo no processo. */
    public interface Carregador { void carregar(File arquivo) throws Exception; }

    /** Nome de módulo → caminhos de onde ele está mapeado no processo; null se não há como ler. */
    public interface Modulos {
        /**
         * Keys are the lowercase module names used by chave; a null map means the process cannot
         * be inspected, and every check that depends on it is skipped.
         */
        Map<String, java.util.List<String>> mapeados();
    }

    private static final Carregador SYSTEM_LOAD = new Carregador() {
        @Override public void carregar(File arquivo) {
            // System.load needs an absolute path, hence getAbsolutePath rather than the path as
            // given.
            System.load(arquivo.getAbsolutePath());
        }
    };

    private static final Modulos DO_PROCESSO = new Modulos() {
        @Override public Map<String, java.util.List<String>> mapeados() {
            // Delegates to ModulosDoProcesso, whose result may be null; every caller treats null
            // as "cannot attest".
            return com.galleto.assinador.ModulosDoProcesso.mapeados();
        }
    };

    /** Sem mapa de módulos: nada pode ser conferido no processo. */
    private static final Modulos SEM_LISTA = new Modulos() {
        // With this source every process-map check is skipped, so any Preparo produced is flagged
        // unverified and logged to stderr.
        @Override public Map<String, java.util.List<String>> mapeados() { return null; }
    };

    /** Nome em minúsculas → caminho canônico da cópia carregada nesta JVM. */
    private static final Map<String, String> CARREGADAS = new LinkedHashMap<String, String>();

    /** Módulos efetivos preparados e ainda à espera do resultado da carga pelo SunPKCS11. */
    private static final Map<String, String> EM_CARGA = new LinkedHashMap<String, String>();

    /** DLLs do sistema de que dependem os módulos em carga. */
    private static final Map<String, List<String>> DO_SISTEMA_EM_CARGA = new LinkedHashMap<String, List<String>>();

    /** Nomes recusados depois de carregados; o que entra num processo não sai dele. */
    private static final Set<String> REPROVADAS = new HashSet<String>();

    /** Resultado da conferência dos módulos em carga, guardado até o resultado da carga. */
    private static final Map<String, Boolean> VERIFICADO_EM_CARGA = new LinkedHashMap<String, Boolean>();

    /** Nome → se a cópia carregada foi conferida no mapa de módulos do processo. */
    private static final Map<String, Boolean> VERIFICADAS = new LinkedHashMap<String, Boolean>();

    /** Toda leitura e escrita do estado acima ocorre sob esta trava. */
    private static final Object TRAVA = new Object();

    /** Retrato imutável do estado, republicado a cada mudança. */
    private static volatile Retrato retrato = new Retrato(
        Collections.<String,String>emptyMap(), Collections.<String,Boolean>emptyMap(),
        Collections.<String,String>emptyMap(), null);

    /** Cópia imutável do estado para leitura fora da trava. */
    public static final class Retrato {
        /**
         * Lowercase name to canonical path, or to RESOLVIDA_PELO_SISTEMA for system DLLs that
         * in-flight drivers used.
         */
        public final Map<String, String> carregadas;
        public final Map<String, Boolean> verificadas;
        /** Módulos preparados que aguardam o resultado da carga pelo SunPKCS11. */
        public final Map<String, String> aguardandoSunPkcs11;
        /** Carga em andamento, ou null. */
        public final CargaEmAndamento andamento;

        Retrato(Map<String, String> carregadas, Map<String, Boolean> verificadas,
                Map<String, String> aguardandoSunPkcs11, CargaEmAndamento andamento) {
            this.carregadas = carregadas;
            this.verificadas = verificadas;
            this.aguardandoSunPkcs11 = aguardandoSunPkcs11;
            this.andamento = andamento;
        }
    }

    /** Uma preparação de carga em curso. */
    public static final class CargaEmAndamento {
        /** Caminho canônico do módulo pedido. */
        public final String pedido;
        /** Dependências já carregadas nesta operação, ainda sem conferência no processo. */
        public final List<String> jaNoProcessoSemConferencia;
        /** Módulo sendo carregado agora, ou null entre os passos. */
        public final String atual;
        /**
         * nanoTime reading used only as the base for decorridoMs, never as wall-clock time.
         */
        private final long inicioNs;

        CargaEmAndamento(String pedido, List<String> jaNoProcessoSemConferencia,
                         String atual, long inicioNs) {
            this.pedido = pedido;
            this.jaNoProcessoSemConferencia = jaNoProcessoSemConferencia;
            this.atual = atual;
            this.inicioNs = inicioNs;
        }

        /**
         * Integer division truncates, e.g. 2_999_999 ns elapsed gives 2 ms.
         */
        public long decorridoMs() {
            return (System.nanoTime() - inicioNs) / 1_000_000L;
        }
    }

    /** Monta um novo retrato a partir do estado atual e o publica. */
    private static void publicar(CargaEmAndamento andamento) {
        // Callers hold TRAVA, so each map is copied consistently and readers of the volatile field
        // never see a map in the middle of an update; VERIFICADO_EM_CARGA and DO_SISTEMA_EM_CARGA
        // are internal and not published.
        retrato = new Retrato(
            Collections.unmodifiableMap(new LinkedHashMap<String,String>(CARREGADAS)),
            Collections.unmodifiableMap(new LinkedHashMap<String,Boolean>(VERIFICADAS)),
            Collections.unmodifiableMap(new LinkedHashMap<String,String>(EM_CARGA)),
            andamento);
    }

    /**
     * Converts the files to canonical paths so the published progress matches the paths stored in
     * CARREGADAS.
     */
    private static void publicarAndamento(File pedido, long inicioNs,
                                          List<File> carregadas, File atual) {
        List<String> ja = new ArrayList<String>();
        for (File f : carregadas) ja.add(canonico(f));
        String atualCanon = atual == null ? null : canonico(atual);
        publicar(new CargaEmAndamento(canonico(pedido),
            Collections.unmodifiableList(ja), atualCanon, inicioNs));
    }

    /**
     * Publishing with null clears the progress entry; every public mutator calls this in a finally
     * block.
     */
    private static void publicarRetratos() {
        publicar(null);
    }

    /**
     * Production entry point: real PE parser, Windows system lookup, System.load, and the live
     * process module map.
     */
    public static Preparo preparar(File drivers) throws Exception {
        return preparar(drivers, new PE(), DependenciasNativas.doWindows(), SYSTEM_LOAD, DO_PROCESSO);
    }

    /**
     * Same preparation but with no module map, so nothing can be attested in the process.
     */
    public static Preparo preparar(File arquivo, PE pe, DependenciasNativas.Sistema sistema,
                                   Carregador carregador) throws Exception {
        return preparar(arquivo, pe, sistema, carregador, SEM_LISTA);
    }

    /**
     * The whole preparation runs under TRAVA, so two drivers never interleave their checks and
     * loads; the finally block republishes with no progress entry even when a check throws.
     */
    public static Preparo preparar(File arquivo, PE pe, DependenciasNativas.Sistema sistema,
                                   Carregador carregador, Modulos modulos) throws Exception {
        synchronized (TRAVA) {
            try {
                return prepararNaTrava(arquivo, pe, sistema, carregador, modulos);
            } finally {
                publicarRetratos();
            }
        }
    }

    private static Preparo prepararNaTrava(File alvo, PE pe, DependenciasNativas.Sistema sistema,
                                           Carregador carregador, Modulos modulos) throws Exception {
        // Made absolute so the efetivo.equals(pedido) tests compare the same form; moduloEfetivo
        // returns this very object when there is no forwarding.
        File pedido = alvo.getAbsoluteFile();
        long inicioNs = System.nanoTime();
        // Publishes progress before any parsing, so a slow check is already visible to readers.
        publicarAndamento(pedido, inicioNs, Collections.<File>emptyList(), null);

        // A non-null entrada means the target belongs to a kit whose manifest was checked; this is
        // what Preparo.embutido reports.
        DriversEmbutidos.Entrada entrada = DriversEmbutidos.conferirParaCarga(pedido);

        // Um invólucro que só encaminha exportações aponta para o motor de verdade.
        File efetivo = moduloEfetivo(pedido, pe);
        // Inside a kit, forwarding is only followed to a module listed as a companion, because
        // only companions have a known hash.
        if (entrada != null && !efetivo.equals(pedido)) {
            if (shaDoCompanheiro(entrada, efetivo.getName()) == null) {
                throw new Exception("O driver embutido " + pedido.getName()
                    + " encaminha tudo para " + efetivo.getName()
                    + ", que não consta do manifesto como companheiro — nada foi carregado.");
            }
        }

        DependenciasNativas.Plano plano = DependenciasNativas.planejar(efetivo, pe, sistema);
        // An incomplete plan aborts before anything is loaded, so an unresolved dependency never
        // leaves a partial chain in the process.
        if (!plano.completo()) {
            throw new Exception("O driver " + pedido.getName() + " não pode ser carregado: "
                + plano.explicar()
                + ". Nada foi carregado.");
        }

        // Um driver embutido só pode depender de companheiros listados no manifesto.
        if (entrada != null) {
            for (File d : plano.vizinhos) {
                if (shaDoCompanheiro(entrada, d.getName()) == null) {
                    throw new Exception("O driver embutido " + pedido.getName()
                        + " depende de " + d.getName()
                        + ", que não consta do manifesto — nada foi carregado.");
                }
            }
            // Embedded drivers may not rely on any system DLL, even if one exists, because that
            // copy has no manifest hash.
            if (!plano.doSistema.isEmpty()) {
                throw new Exception("O driver embutido " + pedido.getName()
                    + " depende de " + String.join(", ", plano.doSistema)
                    + ", que não veio no kit. A cópia que existe no sistema não tem SHA-256 conferido "
                    + "e não é usada — nada foi carregado.");
            }
        }

        String arqJvm = pe.arquiteturaDaJvm();
        // The module, then each folder DLL it needs, has the architecture of this JVM.
        List<File> conferidas = new ArrayList<File>(plano.vizinhos);
        conferidas.add(0, efetivo);
        for (File f : conferidas) {
            String arqModulo = pe.arquitetura(f);
            // A module whose architecture cannot be read gives null, and equals then fails, so it
            // is refused too.
            if (!arqJvm.equals(arqModulo)) {
                throw new Exception("O módulo " + f.getName() + " é " + arqModulo
                    + " e este LexSigner roda em " + arqJvm + " — nada foi carregado.");
            }
        }

        // Dependencies come first in plan order and the effective module comes last; the loading
        // loop below only loads the dependencies.
        List<File> todas = new ArrayList<File>(plano.vizinhos);
        todas.add(efetivo);

        // All paths are checked before any load, so one non-ASCII path stops the whole chain up
        // front.
        for (File f : todas) exigirAscii(f, pedido);

        // Recusa o que já foi reprovado ou outra cópia do mesmo nome já registrada.
        for (File f : todas) {
            // A name rejected earlier in this JVM stays blocked even if the file has since
            // changed.
            if (REPROVADAS.contains(chave(f))) {
                throw new Exception(f.getName() + " já foi recusado nesta execução depois de "
                    + "carregado, e o que entra num processo não sai dele — nada mais foi carregado.");
            }
            // Loading the same canonical copy again is allowed; a different path, or a name
            // already taken by an in-flight driver's system DLL, is refused.
            String jaVimos = registrado(chave(f));
            if (jaVimos != null && !jaVimos.equals(canonico(f))) {
                throw new Exception("Outra cópia de " + f.getName() + " já foi carregada neste "
                    + "processo (" + (RESOLVIDA_PELO_SISTEMA.equals(jaVimos)
                        ? "resolvida pelo sistema, para um driver aberto antes" : jaVimos)
                    + "). Duas versões do mesmo módulo no mesmo processo não se misturam com "
                    + "segurança — nada foi carregado.");
            }
        }

        // Uma DLL do sistema não pode coincidir com uma cópia da pasta já carregada.
        for (String nome : plano.doSistema) {
            // The reverse conflict: a system DLL this plan needs must not share its name with a
            // folder copy already recorded, because Windows binds modules by name.
            String quem = registrado(nome.toLowerCase(Locale.ROOT));
            if (quem != null && !RESOLVIDA_PELO_SISTEMA.equals(quem)) {
                throw new Exception("O driver " + pedido.getName() + " usa o " + nome
                    + " do sistema, mas este processo já carregou outra cópia dele (" + quem
                    + "). O Windows ligaria um ao outro pelo nome — nada foi carregado.");
            }
        }

        // O mesmo nome já mapeado no processo a partir de outra pasta impede a carga.
        Map<String, java.util.List<String>> mapeados = modulos.mapeados();
        // Without a module map this check is skipped and the result ends up unverified through
        // atestado.
        if (mapeados != null) {
            for (File f : todas) {
                for (String dono : naoVazia(mapeados.get(chave(f)))) {
                    // Any mapped path that differs from our copy, e.g. a system-installed driver
                    // that already pulled in the same name, aborts the load.
                    if (!ModulosDoProcesso.mesmoCaminho(dono, canonico(f))) {
                        throw new Exception("Já existe um " + f.getName() + " dentro deste processo, "
                            + "carregado de outra pasta (" + dono + ") — provavelmente por um driver "
                            + "instalado no sistema. Misturar os dois não é seguro: nada foi carregado.");
                    }
                }
            }
        }

        // Carrega as dependências ainda ausentes; a primeira falha interrompe a sequência.
        List<File> carregadasAgora = new ArrayList<File>();
        Exception falha = null;
        for (File d : plano.vizinhos) {
            // Skipped by name only; the check of other copies above has already ensured that the
            // recorded copy is this same path.
            if (CARREGADAS.containsKey(chave(d))) continue;
            try {
                if (entrada != null) {
                    // The hash is checked again just before loading, so a file changed after the
                    // manifest check is not loaded.
                    exigirMesmoHash(d, shaDoCompanheiro(entrada, d.getName()), pedido);
                }
                // The file is named as current before the load, so a hang inside the native load
                // shows which module is blocking.
                publicarAndamento(pedido, inicioNs, carregadasAgora, d);
                carregador.carregar(d);
            } catch (UnsatisfiedLinkError e) {
                publicarAndamento(pedido, inicioNs, carregadasAgora, null);
                falha = new Exception("Não foi possível carregar " + d.getName() + ", de que "
                    + pedido.getName() + " depende: " + e.getMessage(), e);
                break;
            } catch (Exception e) {
                publicarAndamento(pedido, inicioNs, carregadasAgora, null);
                falha = e;
                break;
            }
            // Added only after a successful load, so the list holds exactly the modules this call
            // put into the process.
            carregadasAgora.add(d);
            publicarAndamento(pedido, inicioNs, carregadasAgora, null);
        }

        // Relê o mapa do processo: cada dependência carregada deve vir só da pasta esperada.
        Map<String, java.util.List<String>> mapeadosPosCarga = carregadasAgora.isEmpty()
            ? mapeados : modulos.mapeados();
        boolean aConferir = false;
        if (mapeadosPosCarga != null) {
            for (File d : carregadasAgora) {
                List<String> caminhos = naoVazia(mapeadosPosCarga.get(chave(d)));
                // A loaded dependency missing from the map cannot be attested; the load continues,
                // but the result is marked unverified.
                if (caminhos.isEmpty()) { aConferir = true; continue; }

                // The name must be mapped from exactly one path, and it must be ours; e.g.
                // mappings from both the kit folder and System32 make two entries and are refused.
                boolean soDaPastaEsperada = caminhos.size() == 1
                    && ModulosDoProcesso.mesmoCaminho(caminhos.get(0), canonico(d));
                if (!soDaPastaEsperada) {
                    // Everything loaded by this call is rejected for the rest of the JVM, since it
                    // cannot be unloaded; these modules are not added to CARREGADAS.
                    for (File r : carregadasAgora) REPROVADAS.add(chave(r));
                    throw new Exception("Depois da carga, o processo não mostra " + d.getName()
                        + " vindo só da pasta esperada (" + caminhos + "). O token não foi aberto.");
                }
            }
        }

        // O que foi carregado fica registrado mesmo se houve falha depois.
        for (File f : carregadasAgora) CARREGADAS.put(chave(f), canonico(f));
        if (falha != null) throw falha;

        // The effective module is hashed last, just before it is handed back; when unforwarded it
        // is checked against the entry's own hash, otherwise against its companion hash.
        if (entrada != null) {
            exigirMesmoHash(efetivo,
                efetivo.equals(pedido) ? entrada.sha256 : shaDoCompanheiro(entrada, efetivo.getName()),
                pedido);
        }

        // The effective module is not loaded here; it waits in EM_CARGA, together with its system
        // DLL names, until resultadoDaCarga reports the outcome.
        EM_CARGA.put(chave(efetivo), canonico(efetivo));
        DO_SISTEMA_EM_CARGA.put(chave(efetivo), new ArrayList<String>(plano.doSistema));
        // Attested only if the map was readable before and after loading and every loaded
        // dependency appeared in it; e.g. under SEM_LISTA mapeados is null, so the result is
        // false.
        boolean atestado = mapeados != null && mapeadosPosCarga != null && !aConferir;
        for (File f : carregadasAgora) VERIFICADAS.put(chave(f), atestado);
        VERIFICADO_EM_CARGA.put(chave(efetivo), atestado);

        Preparo preparo = new Preparo(pedido, efetivo, carregadasAgora, entrada != null, atestado);
        // Unverified preparations are logged, so a load that could not be attested still leaves a
        // trace.
        if (!atestado) {
            System.err.println("[carga nativa] " + preparo.explicar());
        }
        return preparo;
    }

    /** Registra o resultado da carga do módulo efetivo; {@code erroDaCarga} é null no sucesso. */
    public static void resultadoDaCarga(File arquivo, Throwable erroDaCarga) {
        // Uses the live module map to decide whether a failed load still left the module mapped.
        resultadoDaCarga(arquivo, erroDaCarga, DO_PROCESSO);
    }

    public static void resultadoDaCarga(File arquivo, Throwable erroDaCarga, Modulos modulos) {
        // Under the same lock as preparar, so an outcome cannot interleave with another driver's
        // checks; the finally block republishes the snapshot.
        synchronized (TRAVA) {
            try {
                registrarResultado(arquivo, erroDaCarga, modulos);
            } finally {
                publicarRetratos();
            }
        }
    }

    private static void registrarResultado(File arquivo, Throwable erroDaCarga, Modulos modulos) {
        String chave = chave(arquivo);
        String canon = canonico(arquivo);
        // In-flight entries are removed whatever the outcome, so a failed load does not keep the
        // name reserved through registrado.
        EM_CARGA.remove(chave);
        // conferido is null if this name was never prepared; in that case VERIFICADAS is left
        // untouched below.
        Boolean conferido = VERIFICADO_EM_CARGA.remove(chave);
        List<String> doSistema = DO_SISTEMA_EM_CARGA.remove(chave);

        boolean carregado;
        if (erroDaCarga == null) {
            carregado = true;
        } else {
            Map<String, java.util.List<String>> mapeados = modulos.mapeados();
            if (mapeados != null) {
                // Mesmo com erro, o módulo conta como carregado se está mapeado da pasta esperada.
                carregado = false;
                // Even after an error, the module counts as loaded if any mapped path is our
                // canonical path.
                for (String dono : naoVazia(mapeados.get(chave))) {
                    carregado |= ModulosDoProcesso.mesmoCaminho(dono, canon);
                }
            } else {
                // Sem mapa, só um erro de E/S indica que o módulo não chegou a ser carregado.
                carregado = !(raiz(erroDaCarga) instanceof IOException);
            }
        }
        // A module judged not loaded leaves no record, so a later attempt may use that name
        // freely.
        if (!carregado) return;

        CARREGADAS.put(chave, canon);
        if (conferido != null) VERIFICADAS.put(chave, conferido);
        if (doSistema != null) {
            for (String nome : doSistema) {
                String minusc = nome.toLowerCase(Locale.ROOT);
                // System DLLs are marked only when absent, so a real path already recorded for
                // that name is never overwritten by the marker.
                if (!CARREGADAS.containsKey(minusc)) CARREGADAS.put(minusc, RESOLVIDA_PELO_SISTEMA);
            }
        }
    }

    /** Caminho já registrado para o nome, ou {@link #RESOLVIDA_PELO_SISTEMA}, ou null. */
    private static String registrado(String chave) {
        // Lookup order is loaded, then in flight, then the system DLLs of in-flight drivers; these
        // last lists are not lowercased, hence equalsIgnoreCase.
        String efetiva = CARREGADAS.get(chave);
        if (efetiva == null) efetiva = EM_CARGA.get(chave);
        if (efetiva == null) {
            for (List<String> nomes : DO_SISTEMA_EM_CARGA.values()) {
                for (String nome : nomes) {
                    if (nome.equalsIgnoreCase(chave)) return RESOLVIDA_PELO_SISTEMA;
                }
            }
        }
        return efetiva;
    }

    /**
     * Se o módulo encaminha todas as exportações para um único módulo da mesma pasta, da
     * mesma arquitetura e com cara de módulo PKCS#11, devolve esse; senão, o próprio módulo.
     */
    static File moduloEfetivo(File nativa, PE pe) throws IOException {
        // Three conditions must all hold: some exports are forwarded, they all go to one module,
        // and none are local; e.g. 40 exports all forwarded to m.dll qualify, 39 of 40 do not.
        PE.Dependencias deps = pe.dependencias(nativa);
        if (deps.exportsEncaminhados == 0) return nativa;
        if (deps.encaminhadas.size() != 1) return nativa;
        if (deps.exportsEncaminhados != pe.exportacoes(nativa).size()) return nativa;

        File pasta = nativa.getAbsoluteFile().getParentFile();
        // Only a same-folder target is followed; a forward to a module found nowhere in the folder
        // leaves the wrapper itself as the effective module.
        File alvo = DependenciasNativas.naPasta(pasta, deps.encaminhadas.get(0));
        if (alvo == null) return nativa;

        String arq = pe.arquitetura(alvo);
        // An unreadable or different architecture, or a target that does not look like PKCS#11,
        // keeps the wrapper, so later checks run on the file the caller named.
        if (arq == null || !arq.equals(pe.arquitetura(nativa))) return nativa;
        if (!pe.pareceModuloPkcs11(alvo)) return nativa;
        return alvo;
    }

    /** SHA-256 do companheiro no manifesto, comparando nomes sem caixa; null se não consta. */
    private static String shaDoCompanheiro(DriversEmbutidos.Entrada entrada, String nome) {
        // Linear, case-insensitive scan; if two keys differ only in case, the first one in the
        // map's order wins.
        for (Map.Entry<String, String> c : entrada.companheiros.entrySet()) {
            if (c.getKey().equalsIgnoreCase(nome)) return c.getValue();
        }
        return null;
    }

    /** Exige que o SHA-256 atual do arquivo seja o do manifesto; vazio ou nulo é recusado. */
    private static void exigirMesmoHash(File arquivo, String sha, File driver) throws Exception {
        // Exact string comparison with DriversEmbutidos.sha256, so the manifest must use the same
        // hex form; a null or empty hash can never pass.
        if (sha != null && !sha.isEmpty() && sha.equals(DriversEmbutidos.sha256(arquivo))) return;
        throw new Exception(arquivo.getName() + " mudou depois da conferência do manifesto e não foi "
            + "carregado (driver embutido " + driver.getName() + ").");
    }

    /** Recusa caminhos com caracteres fora do ASCII. */
    private static void exigirAscii(File arquivo, File driver) throws Exception {
        // Checks the canonical path, i.e. the resolved location that is actually loaded; e.g. a
        // folder containing 'é' (code 233) is refused.
        String caminho = canonico(arquivo);
        for (int i = 0; i < caminho.length(); i++) {
            if (caminho.charAt(i) > 127) {
                throw new Exception("O caminho de " + arquivo.getName() + " tem caracteres fora do "
                    + "ASCII (" + caminho + "). O SunPKCS11 do Java entrega esse caminho ao Windows numa "
                    + "codificação que ele não entende, e " + driver.getName() + " não abriria. Instale o "
                    + "LexSigner numa pasta sem acentos (por exemplo C:\\LexSigner). Nada foi carregado.");
            }
        }
    }

    /**
     * Lock-free read of the volatile snapshot; the accessors below each reread the field, so call
     * this once to get a consistent view across fields.
     */
    public static Retrato retrato() {
        return retrato;
    }

    public static Map<String, String> carregadasNestaJvm() {
        return retrato.carregadas;
    }

    public static Map<String, Boolean> verificacaoNestaJvm() {
        return retrato.verificadas;
    }

    public static Map<String, String> aguardandoSunPkcs11() {
        return retrato.aguardandoSunPkcs11;
    }

    public static CargaEmAndamento cargaEmAndamento() {
        return retrato.andamento;
    }

    /** Limpa todo o estado; para testes. */
    public static void esquecerParaTeste() {
        // Only the records are cleared; native libraries already loaded stay in the process.
        synchronized (TRAVA) {
            VERIFICADO_EM_CARGA.clear();
            VERIFICADAS.clear();
            CARREGADAS.clear();
            EM_CARGA.clear();
            DO_SISTEMA_EM_CARGA.clear();
            REPROVADAS.clear();
            publicarRetratos();
        }
    }

    private static java.util.List<String> naoVazia(List<String> donos) {
        // Turns a missing map entry into an empty list, so lookups can loop without null checks.
        return donos == null ? Collections.<String>emptyList() : donos;
    }

    private static Throwable raiz(Throwable t) {
        while (t.getCause() != null && t.getCause() != t) t = t.getCause();
        return t;
    }

    private static String chave(File arquivo) {
        // The key is the file name alone, lowercased with Locale.ROOT so the result does not
        // depend on the default locale; "PKCS11.DLL" and "pkcs11.dll" collide, just as Windows
        // matches module names without case.
        return arquivo.getName().toLowerCase(Locale.ROOT);
    }

    private static String canonico(File arquivo) {
        try {
            // Falls back to the absolute path if canonicalization fails, so the maps always get a
            // usable string.
            return arquivo.getCanonicalPath();
        } catch (IOException e) {
            return arquivo.getAbsolutePath();
        }
    }
}
