/*
 * Decides whether a folder can receive the program's files. The cheap checks for a directory with
 * write permission come first, and only then is a real probe file created and removed. The probe
 * creator can be swapped through Criador, and every expected failure becomes false instead of an
 * exception.
 */
package com.galleto.assinador;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

/**
 * Decide se uma pasta serve para o assinador gravar arquivos: além de checar a
 * permissão, cria e apaga de fato um arquivo-sonda nela.
 *
 * <p>A criação do arquivo-sonda é injetável pelo {@link Criador}.
 */
public final class PastaDeGravacao {
  /** Cria o arquivo-sonda na pasta e devolve o caminho criado. */
  public interface Criador {
    Path criar(Path pasta) throws IOException;
  }

  private PastaDeGravacao() {}

  /** Sonda padrão: um arquivo temporário com prefixo ".lex" e sufixo ".tmp". */
  public static boolean podeGravar(File pasta) {
    return podeGravar(pasta, dir -> Files.createTempFile(dir, ".lex", ".tmp"));
  }

  public static boolean podeGravar(File pasta, Criador criador) {
    // A null folder is refused without any check on the file system.
    if (pasta == null) {
      return false;
    }
    try {
      Path dir = pasta.toPath();
      // Fails fast on a missing folder, a plain file or a folder without write permission, before
      // anything is created.
      if (!Files.isDirectory(dir) || !Files.isWritable(dir)) {
        return false;
      }
      // Permission checks alone do not prove a file can be created, so a real file is created
      // here.
      Path sonda = criador.criar(dir);
      try {
        Files.deleteIfExists(sonda);
      } catch (IOException e) {
        // A criação bastou para provar a gravação; a remoção fica para a saída da JVM.
        sonda.toFile().deleteOnExit();
      }
      return true;
    } catch (IOException
        | SecurityException
        | InvalidPathException
        | UnsupportedOperationException e) {
      // Any of these failures, including an invalid path, means the folder is not usable.
      return false;
    }
  }
}
