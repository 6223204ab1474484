/*
 * Plans the DLL chain of a small driver written here as PE32+ images with import tables: the
 * folder copies come out in load order whatever their case on disk, names the system folder or
 * the API sets resolve are left to Windows, and a DLL found nowhere is named in the explanation.
 * The load refuses a folder DLL of another architecture before loading anything.
 */
package com.galleto.assinador;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DependenciasNativasTest {

    /**
     * A minimal x64 DLL: DOS header, PE32+ headers and one .idata section at RVA 0x1000 holding one
     * import descriptor per name (with an empty thunk list) and the names.
     */
    static byte[] dll(String... importa) {
        ByteBuffer b = ByteBuffer.allocate(0x400).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort(0, (short) 0x5a4d).putInt(0x3c, 0x40);
        b.putInt(0x40, 0x00004550);
        // COFF header: AMD64, one section, 240-byte optional header, executable DLL.
        b.putShort(0x44, (short) 0x8664).putShort(0x46, (short) 1)
                .putShort(0x54, (short) 0xf0).putShort(0x56, (short) 0x2022);
        int opc = 0x58;
        b.putShort(opc, (short) 0x20b).putLong(opc + 24, 0x180000000L)
                .putInt(opc + 32, 0x1000).putInt(opc + 36, 0x200)
                .putShort(opc + 40, (short) 6).putShort(opc + 48, (short) 6)
                .putInt(opc + 56, 0x2000).putInt(opc + 60, 0x200)
                .putShort(opc + 68, (short) 2).putInt(opc + 108, 16);
        int tamanhoDescritores = 20 * (importa.length + 1);
        // Data directory 1: the import table.
        b.putInt(opc + 120, 0x1000).putInt(opc + 124, tamanhoDescritores);
        int secao = opc + 0xf0;
        b.put(secao, ".idata".getBytes(StandardCharsets.US_ASCII), 0, 6);
        b.putInt(secao + 8, 0x200).putInt(secao + 12, 0x1000)
                .putInt(secao + 16, 0x200).putInt(secao + 20, 0x200).putInt(secao + 36, 0xc0000040);
        int thunkVazio = 0x1000 + tamanhoDescritores;
        int nome = tamanhoDescritores + 8;
        for (int i = 0; i < importa.length; i++) {
            int d = 0x200 + 20 * i;
            b.putInt(d, thunkVazio).putInt(d + 12, 0x1000 + nome).putInt(d + 16, thunkVazio);
            byte[] n = importa[i].getBytes(StandardCharsets.US_ASCII);
            b.put(0x200 + nome, n, 0, n.length);
            nome += n.length + 1;
        }
        return b.array();
    }

    @Test
    void planejaAPastaEmOrdemDeCargaEExplicaADllQueFalta(@TempDir File raiz) throws IOException {
        File pasta = new File(raiz, "driver");
        File sistema = new File(raiz, "System32");
        assertTrue(pasta.mkdir() && sistema.mkdir());
        File driver = new File(pasta, "driver.dll");
        Files.write(driver.toPath(), dll("motor.dll", "KERNEL32.dll", "falta.dll"));
        Files.write(new File(pasta, "MOTOR.DLL").toPath(), dll("apoio.dll", "kernel32.dll"));
        Files.write(new File(pasta, "apoio.dll").toPath(),
                dll("api-ms-win-crt-runtime-l1-1-0.dll", "driver.dll"));
        Files.write(new File(sistema, "kernel32.dll").toPath(), dll());

        DependenciasNativas.Plano plano = DependenciasNativas.planejar(driver, new PE(),
                new DependenciasNativas.Sistema(Collections.<String>emptyList(),
                        Collections.singletonList(sistema)));

        List<String> vizinhos = new ArrayList<>();
        for (File f : plano.vizinhos) {
            vizinhos.add(f.getName());
        }
        assertEquals(Arrays.asList("apoio.dll", "MOTOR.DLL"), vizinhos);
        assertEquals(Arrays.asList("api-ms-win-crt-runtime-l1-1-0.dll", "kernel32.dll"), plano.doSistema);
        assertFalse(plano.completo());
        assertEquals("falta a DLL falta.dll (exigida por driver.dll), que não está na pasta do módulo"
                + " nem no sistema", plano.explicar());
    }

    @Test
    void cargaRecusaDllDaPastaDeOutraArquitetura(@TempDir File pasta) throws Exception {
        File driver = new File(pasta, "driver.dll");
        Files.write(driver.toPath(), dll("psapi.dll"));
        byte[] x86 = dll();
        ByteBuffer.wrap(x86).order(ByteOrder.LITTLE_ENDIAN).putShort(0x44, (short) 0x14c);
        Files.write(new File(pasta, "psapi.dll").toPath(), x86);

        List<File> carregados = new ArrayList<>();
        Exception e = assertThrows(Exception.class, () -> CargaNativaWindows.preparar(driver, new PE("x64"),
                new DependenciasNativas.Sistema(Collections.<String>emptyList(), Collections.<File>emptyList()),
                carregados::add));
        assertEquals("O módulo psapi.dll é x86 e este LexSigner roda em x64 — nada foi carregado.", e.getMessage());
        assertTrue(carregados.isEmpty());
    }
}
