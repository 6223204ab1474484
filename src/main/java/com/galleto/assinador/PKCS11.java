/*
 * Turns a PKCS#11 token library file into a SunPKCS11 Provider and turns the failures into short
 * user guidance. detectar merges probe findings with embedded drivers and orders them by
 * preference. carregarProvider hands off to RegistroProviders. criarSemRegistrar builds a fresh
 * provider in a fixed order: it refuses non-native binaries, asks the platform to prepare the
 * file, renders the configuration text, then tries the Java 9+ configure path before the Java 8
 * constructor path. Every outcome of that build, success or failure, is reported to the platform
 * through resultadoCargaNativa, and explicar reads the exceptions that come out of it.
 */
package com.galleto.assinador;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Descoberta e carregamento das bibliotecas PKCS#11 de tokens A3 pelo SunPKCS11.
 */
public final class PKCS11 {
  /** Caminhos conhecidos de bibliotecas PKCS#11, por fabricante. */
  private static final String[][] CONHECIDAS = {
      {"SafeNet eToken", "/Library/Frameworks/eToken.framework/Versions/A/libeToken.dylib"},
      {"SafeNet eToken", "/usr/local/lib/libeToken.dylib"},
      {"SafeNet eToken", "/usr/local/lib/libeTPkcs11.dylib"},
      {"SafeNet Authentication", "/Library/Frameworks/libIDPrimePKCS11.dylib"},
      {"SafeNet IDPrime", "/usr/local/lib/libIDPrimePKCS11.dylib"},
      {"SafeSign (A.E.T.)", "/usr/local/lib/libaetpkss.dylib"},
      {"SafeSign (A.E.T.)", "/Library/Frameworks/libaetpkss.dylib"},
      {"Watchdata", "/usr/local/lib/libwdpkcs.dylib"},
      {"Watchdata SafeSign", "/usr/local/lib/libwdpkcs_SafeSign.dylib"},
      {"Watchdata", "/Library/Watchdata/Watchdata PKCS11 SafeSign/lib/libwdpkcs.dylib"},
      {"Bit4id", "/usr/local/lib/libbit4xpki.dylib"},
      {"Bit4id", "/Library/Bit4id/PKCS11/libbit4xpki.dylib"},
      {"Gemalto Classic", "/usr/local/lib/libgclib.dylib"},
      {"Idemia / Oberthur", "/usr/local/lib/libOcsCryptoki.dylib"},
      {"Feitian ePass2003", "/usr/local/lib/libcastle.dylib"},
      {"Feitian", "/usr/local/lib/libshuttle_p11v220.dylib"},
      {"Morpho / Idemia", "/usr/local/lib/libASEP11.dylib"},
      {"OpenSC (genérico)", "/Library/OpenSC/lib/opensc-pkcs11.so"},
      {"OpenSC (genérico)", "/usr/local/lib/opensc-pkcs11.so"},
      {"OpenSC (genérico)", "/opt/homebrew/lib/opensc-pkcs11.so"},
      {"OpenSC (Linux)", "/usr/lib/x86_64-linux-gnu/opensc-pkcs11.so"},
      {"SafeNet (Linux)", "/usr/lib/libeTPkcs11.so"},
      {"Watchdata (Linux)", "/usr/lib/libwdpkcs.so"}
  };

  /** Pastas de varredura de bibliotecas. */
  private static final String[] PASTAS_VARREDURA = {
      "/usr/local/lib", "/opt/homebrew/lib", "/Library/OpenSC/lib", "/usr/lib"
  };

  /**
   * Recusa de uma biblioteca que não pode ser carregada nesta máquina, com o
   * veredito do leitor binário que a motivou.
   */
  public static final class ArquiteturaIncompativel extends Exception {
    /** Veredito técnico que gerou a recusa. */
    public final MachO.Veredito veredito;

    /**
     * Package-private, so only this package raises the refusal; explicar finds it anywhere in a
     * cause chain and returns its message unchanged.
     */
    ArquiteturaIncompativel(String mensagem, MachO.Veredito veredito) {
      super(mensagem);
      this.veredito = veredito;
    }
  }

  private static boolean ehMacOS() {
    return Plataforma.atual().ehMac();
  }

  /**
   * Recusa, antes do SunPKCS11, a biblioteca que não é nativa desta arquitetura
   * ou, no Windows, que não exporta a interface PKCS#11. Só verifica no Mac e no
   * Windows.
   */
  private static void exigirNativa(File file) throws ArquiteturaIncompativel {
    Plataforma plataforma = Plataforma.atual();
    // On any other platform the method returns at once, and the library goes to SunPKCS11
    // unchecked.
    if (!ehMacOS() && !plataforma.ehWindows()) {
      return;
    }
    LeitorBinario reader = plataforma.leitorBinario();
    final MachO.Veredito veredito;
    final boolean interface_ok;
    try {
      // Reads the verdict first; on Windows the same reader also checks the exports, and one
      // IOException from either read ends both checks.
      veredito = reader.veredito(file);
      // A checagem dos exports PKCS#11 só é feita no Windows.
      interface_ok = !plataforma.ehWindows() || reader.pareceModuloPkcs11(file);
    } catch (IOException e) {
      // A read failure is still reported as this refusal, carrying NAO_MACHO as its verdict.
      throw new ArquiteturaIncompativel("Não foi possível ler a biblioteca do token ("
          + file.getName() + "): " + e.getMessage(), MachO.Veredito.NAO_MACHO);
    }
    // Architecture is checked before the interface, so a DLL built for another architecture gets
    // the architecture guidance rather than the exports message.
    if (veredito != MachO.Veredito.NATIVA) {
      // The user-facing text comes from SondaA3's manual inspection of the same file, not from the
      // verdict alone.
      throw new ArquiteturaIncompativel(
          SondaA3.orientacao(SondaA3.inspecionarManual(file)), veredito);
    }
    if (!interface_ok) {
      throw new ArquiteturaIncompativel(
          "O arquivo " + file.getName()
              + " é uma DLL desta arquitetura, mas não é um módulo PKCS#11"
              + " (não exporta C_GetFunctionList). Aponte a biblioteca PKCS#11 do fabricante.",
          MachO.Veredito.NAO_MACHO);
    }
  }

  private PKCS11() {}

  /**
   * Bibliotecas PKCS#11 encontradas pela Sonda A3 e entre os drivers embutidos,
   * por rótulo de exibição, das mais confiáveis para as menos.
   */
  public static Map<String, File> detectar() {
    Map<String, File> drivers = new LinkedHashMap<>();
    List<SondaA3.Achado> achados = new ArrayList<>(SondaA3.sondar());
    achados.addAll(DriversEmbutidos.achados());
    // List.sort is stable, so findings with equal weight keep their order: probe results first,
    // then embedded drivers.
    achados.sort((achado1, achado2) -> Integer.compare(pesoDe(achado1), pesoDe(achado2)));
    for (SondaA3.Achado achado : achados) {
      // LinkedHashMap keeps the sorted order for display. A repeated label keeps its first
      // position but maps to the last file put under it.
      drivers.put(achado.rotuloCombo(), achado.arquivo);
    }
    return drivers;
  }

  /** Ordem de preferência: menor vem primeiro. */
  private static int pesoDe(SondaA3.Achado achado) {
    // Weights: native PKCS#11 from the system is 0, native PKCS#11 from any other origin is 1,
    // Rosetta PKCS#11 is 2, and everything else, including non-PKCS#11 files, is 3.
    if (achado.veredito == MachO.Veredito.NATIVA && achado.pkcs11) {
      // Instalado no sistema ganha do restante.
      return achado.origem == SondaA3.Origem.SISTEMA ? 0 : 1;
    }
    if (achado.veredito == MachO.Veredito.ROSETTA && achado.pkcs11) {
      return 2;
    }
    return 3;
  }

  /**
   * Obtém, pelo RegistroProviders, o Provider da biblioteca do token no slot indicado.
   */
  public static Provider carregarProvider(File biblioteca, int indiceSlot)
      throws Exception {
    // The slot index selects the token slot through slotListIndex once the configuration is
    // written.
    return RegistroProviders.alugar(biblioteca, indiceSlot).provider;
  }

  /**
   * Cria um provider SunPKCS11 novo, sem reaproveitar instância existente.
   */
  static Provider criarSemRegistrar(File file, int indiceSlot, String nome) throws Exception {
    // Runs before any platform preparation, so a refused file never reaches prepararCargaNativa or
    // resultadoCargaNativa.
    exigirNativa(file);
    // The prepared file may differ from the one given. The configuration and the platform reports
    // use lib, while the user-facing messages name the original file.
    File lib = Plataforma.atual().prepararCargaNativa(file);
    final String cfg;
    try {
      cfg = textoDeConfiguracao(lib, indiceSlot, nome);
    } catch (Exception e) {
      // Even a failure to build the configuration text is reported to the platform before it
      // propagates.
      Plataforma.atual().resultadoCargaNativa(lib, e);
      throw e;
    }
    // Java 9+ (Provider.configure) primeiro; depois o construtor String do Java 8.
    Throwable falhaModerna = null;
    Throwable falhaJava8 = null;
    Provider provider = null;
    // The modern path is tried only when the SunPKCS11 provider is registered in this JVM.
    if (Security.getProvider("SunPKCS11") != null) {
      try {
        provider = criarProviderModerno(cfg);
      } catch (Throwable e) {
        // Only the innermost cause is kept, so the message shows the native or SunPKCS11 error
        // rather than reflection wrappers.
        falhaModerna = raiz(e);
      }
    }
    // Also reached when the modern path returned null without throwing, because the configure
    // method is missing.
    if (provider == null) {
      try {
        provider = criarProviderJava8(cfg);
      } catch (Throwable e) {
        falhaJava8 = raiz(e);
      }
    }
    if (provider == null) {
      // When both paths failed, the modern failure is the one reported and chained.
      Throwable causa = falhaModerna != null ? falhaModerna : falhaJava8;
      Plataforma.atual().resultadoCargaNativa(lib, causa != null
          ? causa : new IOException(
              "este Java não traz o SunPKCS11: " + lib.getName() + " não foi carregada"));
      // A null cause means neither path threw but neither produced a provider, so this Java has no
      // usable SunPKCS11.
      throw causa == null
          ? new Exception("Este Java não traz o provider SunPKCS11, necessário para token A3."
              + " Instale o Temurin em adoptium.net.")
          : new Exception("Não foi possível abrir a biblioteca do token ("
              + file.getName() + "): " + textoDe(causa), causa);
    }
    // A null cause tells the platform the load succeeded.
    Plataforma.atual().resultadoCargaNativa(lib, null);
    return provider;
  }

  /**
   * Java 9+: configura o SunPKCS11 registrado por {@code Provider.configure}.
   * Retorna null se o provider não existe nesta JVM ou se a API de configuração
   * não está presente; nesse caso o chamador cai no caminho do Java 8.
   */
  private static Provider criarProviderModerno(String configuracao) throws Exception {
    Provider base = Security.getProvider("SunPKCS11");
    if (base == null) {
      return null;
    }
    final Method configure;
    try {
      // The method is looked up by reflection, so this class still loads on Java 8, where
      // configure does not exist.
      configure = Provider.class.getMethod("configure", String.class);
    } catch (NoSuchMethodException e) {
      return null;
    }
    try {
      // O "--" faz o SunPKCS11 tratar o resto como texto de configuração, não caminho de arquivo.
      return (Provider) configure.invoke(base, "--" + configuracao);
    } catch (InvocationTargetException e) {
      // Unwraps the reflection layer so callers see SunPKCS11's own exception. Throwables that are
      // not Exceptions, such as Errors, are wrapped in a plain Exception.
      Throwable causa = e.getCause() != null ? e.getCause() : e;
      if (causa instanceof Exception) {
        throw (Exception) causa;
      }
      throw new Exception(String.valueOf(causa.getMessage()), causa);
    }
  }

  private static File arquivoDeConfiguracao(String configuracao) throws Exception {
    // O arquivo de configuração é gravado em ISO 8859-1.
    if (!StandardCharsets.ISO_8859_1.newEncoder().canEncode(configuracao)) {
      throw new Exception("o caminho da biblioteca tem caracteres que o SunPKCS11 do"
          + " Java não consegue ler (fora do Latin-1); instale o LexSigner numa pasta sem"
          + " esses caracteres");
    }
    File configArquivo =
        File.createTempFile("assinador-pkcs11-", ".cfg");
    // Only a fallback, because criarProviderJava8 deletes the file itself once the constructor
    // returns.
    configArquivo.deleteOnExit();
    try (FileOutputStream config = new FileOutputStream(configArquivo)) {
      config.write(configuracao.getBytes("ISO-8859-1"));
    }
    return configArquivo;
  }

  /**
   * Texto de configuração do SunPKCS11. O caminho da linha {@code library=} vai
   * entre aspas, com barras invertidas e aspas escapadas em octal.
   */
  static String textoDeConfiguracao(File biblioteca, int indiceSlot, String nome) {
    // Caminho canônico quando possível; senão, o absoluto.
    String caminho;
    try {
      // The canonical form resolves links and relative segments; if it fails, the absolute path
      // still gives SunPKCS11 a full path.
      caminho = biblioteca.getCanonicalPath();
    } catch (IOException e) {
      caminho = biblioteca.getAbsolutePath();
    }
    // Example: the path C:\a"b becomes C:\134a\042b inside the quotes, so neither character ends
    // or breaks the quoted value.
    String library = caminho.replace("\\", "\\134").replace("\"", "\\042");
    // With nome "tok", path /usr/lib/x.so and slot 0 the text is three lines: name=tok,
    // library="/usr/lib/x.so" and slotListIndex=0, each ending in a newline.
    return "name=" + nome + "\n"
        + "library=\"" + library + "\"\n"
        + "slotListIndex=" + indiceSlot + "\n";
  }

  /**
   * Java 8: a configuração vira arquivo temporário e o provider nasce pelo
   * construtor String de {@code sun.security.pkcs11.SunPKCS11}. Retorna null se
   * a classe não existe.
   */
  private static Provider criarProviderJava8(String configuracao) throws Exception {
    File arquivo = null;
    try {
      // The file is written before the class lookup, so a missing Latin-1 encoding fails here even
      // on a JVM without the class.
      arquivo = arquivoDeConfiguracao(configuracao);
      final Class<?> sunPkcs11;
      try {
        sunPkcs11 = Class.forName("sun.security.pkcs11.SunPKCS11");
      } catch (ClassNotFoundException e) {
        return null;
      }
      // The String constructor receives the path of the configuration file, not the configuration
      // text.
      Constructor<?> ctor = sunPkcs11.getConstructor(String.class);
      try {
        return (Provider) ctor.newInstance(arquivo.getAbsolutePath());
      } catch (InvocationTargetException e) {
        Throwable causa = e.getCause() != null ? e.getCause() : e;
        if (causa instanceof Exception) {
          throw (Exception) causa;
        }
        throw new Exception(String.valueOf(causa.getMessage()), causa);
      }
    } finally {
      if (arquivo != null) {
        // The file is removed whether construction succeeded, failed or returned null, so it only
        // has to exist during the constructor call.
        arquivo.delete();
      }
    }
  }

  /** Causa mais interna da cadeia. */
  private static Throwable raiz(Throwable e) {
    Throwable atual = e;
    // Stops at a cause that points to itself. Example: an Exception wrapping an IOException
    // wrapping an UnsatisfiedLinkError yields the UnsatisfiedLinkError.
    while (atual.getCause() != null && atual.getCause() != atual) {
      atual = atual.getCause();
    }
    return atual;
  }

  /** Mensagem legível de uma falha, com o tipo como rede de segurança. */
  private static String textoDe(Throwable e) {
    String texto = e.getMessage();
    // Example: a NullPointerException with no message gives "NullPointerException"; "  x  " gives
    // "x".
    return texto == null || texto.trim().isEmpty() ? e.getClass().getSimpleName() : texto.trim();
  }

  /**
   * Traduz erros técnicos do PKCS#11 em orientação curta para o usuário.
   * Recusa de arquitetura primeiro; depois o catálogo do ErrosPkcs11; por fim os
   * textos conhecidos de falha de carga; sem dica, a mensagem original.
   */
  public static String explicar(Throwable e) {
    // A cause equal to itself ends the walk, so a self-referencing exception cannot loop forever.
    for (Throwable c = e; c != null; c = (c.getCause() == c) ? null : c.getCause()) {
      if (c instanceof ArquiteturaIncompativel) {
        return c.getMessage();
      }
    }
    // Junta as mensagens da cadeia de causas para a busca por textos conhecidos.
    String completa = String.valueOf(e.getMessage());
    for (Throwable cc = e.getCause(); cc != null; cc = cc.getCause()) {
      // Builds, for example, "open failed | dlopen: image not found", so text found only in an
      // inner cause still matches below.
      completa += " | " + cc.getMessage();
    }
    // The ErrosPkcs11 catalog wins over the text matching below; OTRO means it had no category for
    // this error.
    ErrosPkcs11.Categoria codigo = ErrosPkcs11.classificar(e);
    if (codigo != ErrosPkcs11.Categoria.OUTRO) {
      return ErrosPkcs11.mensagem(codigo);
    }
    // Upper-casing makes all the text matches below case-insensitive.
    String up = completa.toUpperCase();
    if (up.contains("FILE TOO SHORT") || up.contains("NOT A MACH-O") || up.contains("MACH-O")
        || up.contains("INVALID ELF") || up.contains("WRONG ELF") || up.contains("BAD MAGIC")
        || up.contains("INCOMPATIBLE ARCHITECTURE") || up.contains("NO SUITABLE IMAGE")
        || up.contains("IMAGE NOT FOUND")) {
      return "O arquivo escolhido não é uma biblioteca de token válida para este Mac."
        + " Procure o arquivo .dylib do fabricante do seu certificado — e confira se é a"
        + " versão para o processador deste computador (Apple Silicon ou Intel).";
    }
    // Checked after the file-format texts, so a format error that also mentions "library" gets the
    // more specific advice.
    if (up.contains("LIBRARY") || up.contains("CANNOT LOAD") || up.contains("DLOPEN")) {
      return "A biblioteca do token não pôde ser carregada."
        + " Confirme se o driver do fabricante está instalado.";
    }
    // No known text matched, so the outermost message is returned, or its type when it has none.
    return textoDe(e);
  }

  public static List<String> rotulos(Map<String, File> drivers) {
    // A copy, so callers can change the list without touching the map; the labels keep detectar's
    // preference order.
    return new ArrayList<>(drivers.keySet());
  }
}
