/*
 * Gathers the behavior that differs between Mac and Windows behind one interface: library
 * discovery, binary reading, native-load preparation and reporting, USB queries and system facts.
 * Callers reach it through the static atual, which asks Fabrica for a single instance chosen on
 * first use and then reused by every later call. The default methods give a shared answer where an
 * implementation has nothing specific: local data goes to the user data folder, and a USB query
 * carries no reason.
 */
package com.galleto.assinador;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reúne o que difere entre Mac e Windows num único objeto, escolhido em
 * runtime pela {@link Fabrica}.
 *
 * <p>Há implementações para macOS e Windows ({@link PlataformaMac} e
 * {@link PlataformaWindows}).
 */
public interface Plataforma {
  /** Identificador curto da plataforma. */
  String id();

  /** Nome exibível da plataforma. */
  String nome();

  /** true se for macOS. */
  boolean ehMac();

  /** true se for Windows. */
  boolean ehWindows();

  /** Leitor dos binários nativos desta plataforma. */
  LeitorBinario leitorBinario();

  /** true se o nome parece o de uma biblioteca nativa desta plataforma. */
  boolean pareceNomeDeBiblioteca(String nome);

  /** Pastas varridas na busca por bibliotecas. */
  String[] pastasDeVarredura();

  /** Caminhos conhecidos de drivers, por família de fabricante. */
  Map<String, String[]> caminhosPorFamilia();

  /** Pasta de dados do usuário para o assinador. */
  File pastaDadosDoUsuario();

  /** Pasta de dados locais; por padrão, a mesma de dados do usuário. */
  default File pastaDadosLocais() {
    // Implementations that keep local data elsewhere override this; otherwise both folders are the
    // same.
    return pastaDadosDoUsuario();
  }

  /** Pasta dos drivers embutidos, a partir da pasta da aplicação. */
  File pastaDriversEmbutidos(File pastaAplicacao);

  /** Prepara a biblioteca para a carga nativa e devolve o arquivo a carregar. */
  File prepararCargaNativa(File biblioteca) throws Exception;

  /** Registra o resultado da carga nativa; causa nula indica sucesso. */
  void resultadoCargaNativa(File biblioteca, Throwable causa);

  /** Pares de identificação dos dispositivos USB do sistema. */
  List<String[]> usbDoSistema();

  /** Consulta USB com o motivo de uma leitura incompleta; por padrão, sem motivo. */
  default ConsultaUsb consultarUsb() {
    // Wraps the plain USB list with an empty reason, so callers can always read motivo without a
    // null check.
    return new ConsultaUsb(usbDoSistema(), "");
  }

  /** Resultado de uma consulta USB. */
  final class ConsultaUsb {
    /** Pares no mesmo formato de {@code usbDoSistema}. */
    public final List<String[]> pares;
    /** Motivo informado pela consulta; vazio quando não há, nunca nulo. */
    public final String motivo;

    public ConsultaUsb(List<String[]> pares, String motivo) {
      this.pares = pares;
      this.motivo = motivo == null ? "" : motivo;
    }
  }

  /** Fatos do sistema para diagnóstico. */
  Map<String, String> fatosDoSistema();

  /** Assinatura de código do binário, em texto. */
  String assinaturaDe(File biblioteca);

  /** Modo alternativo desta plataforma. */
  ModoAlternativo outroModo();

  /** Escolhe a plataforma desta JVM uma única vez, no primeiro uso. */
  final class Fabrica {
    /**
     * Volatile, so an instance published by one thread is fully visible to the unlocked read in
     * atual.
     */
    private static volatile Plataforma atual;

    private Fabrica() {}

    /** Plataforma viva desta JVM. */
    public static Plataforma atual() {
      Plataforma p = atual;
      // Double-checked locking: only the first callers take the lock, and the second null check
      // keeps criar from running twice.
      if (p == null) {
        synchronized (Fabrica.class) {
          if (atual == null) atual = criar();
          p = atual;
        }
      }
      return p;
    }

    /** Substitui a plataforma atual. */
    static void definir(Plataforma plataforma) {
      // Replaces the instance for every later caller; the volatile write makes the change visible
      // across threads.
      atual = plataforma;
    }

    private static Plataforma criar() {
      // A propriedade lexsigner.plataforma, quando definida, substitui os.name.
      String override = System.getProperty("lexsigner.plataforma", "");
      String os = (override.isEmpty()
              ? System.getProperty("os.name", "")
              : override)
          .toLowerCase(Locale.ROOT);
      // Any OS name containing "win" selects Windows; every other name, including Linux, gets the
      // Mac implementation.
      if (os.contains("win")) {
        return new PlataformaWindows();
      }
      return new PlataformaMac();
    }
  }

  /** Atalho: a plataforma atual. */
  static Plataforma atual() {
    return Fabrica.atual();
  }
}
