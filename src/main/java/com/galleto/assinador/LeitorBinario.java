/*
 * Declares the binary checks: extension, PKCS#11 module test, JVM and file architectures,
 * compatibility and a MachO.Veredito; file reads may throw IOException.
 */
package com.galleto.assinador;

import java.io.File;
import java.io.IOException;
import java.util.List;

public interface LeitorBinario {

    String extensao();

    boolean pareceModuloPkcs11(File arquivo) throws IOException;

    String arquiteturaDaJvm();

    List<String> arquiteturas(File arquivo) throws IOException;

    boolean compativelComEstaJvm(File arquivo) throws IOException;

    MachO.Veredito veredito(File arquivo) throws IOException;
}
