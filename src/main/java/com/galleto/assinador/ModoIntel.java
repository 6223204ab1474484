/*
 * Static checks for the Mac Intel mode: whether a token finding requires it, whether Rosetta is
 * installed, and where an x86_64 java lives. These match the inputs ModoAlternativo.doMac takes.
 * It also reads the first universal download of a token family from the catalog and tests the
 * lexsigner.modo property. The class cannot be instantiated.
 */
package com.galleto.assinador;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * O que o modo Intel (Rosetta) precisa no Mac: quando é necessário, se a Rosetta está
 * instalada e onde há uma JVM x86_64.
 */
public final class ModoIntel {

    private ModoIntel() {
    }

    /**
     * O token só funciona sob Rosetta e esta JVM roda em arm64.
     */
    public static boolean necessario(SondaA3.Achado achado) {
        // Both conditions must hold: a ROSETTA verdict and a running JVM that reports arm64. A
        // null finding means the mode is not needed.
        return achado != null && achado.veredito == MachO.Veredito.ROSETTA
                && "arm64".equals(MachO.arquiteturaDaJvm());
    }

    public static boolean rosettaInstalada() {
        // Presence is judged by this single file only.
        return new File("/Library/Apple/usr/share/rosetta/rosetta").isFile();
    }

    /**
     * Onde está uma JVM x86_64, ou null se não houver.
     */
    public static File jvmX86() {
        // Candidates are kept in search order, and the first that qualifies wins.
        List<File> candidatos = new ArrayList<>();

        // Primeiro o runtime ao lado dos recursos do aplicativo.
        String recursos = System.getProperty("assinador.recursos");
        if (recursos != null) {
            // The bundled runtime is looked for in the parent of the resources folder.
            candidatos.add(new File(new File(recursos).getParentFile(), "Runtime-x86_64/bin/java"));
        }
        candidatos.add(new File(System.getProperty("user.home", "."),
                "Library/Application Support/LexSigner/runtime-x86_64/bin/java"));

        // Depois as JVMs instaladas na máquina; só serve a que traz a fatia x86_64.
        File base = new File("/Library/Java/JavaVirtualMachines");
        File[] instaladas = base.listFiles();
        if (instaladas != null) {
            for (File j : instaladas) {
                candidatos.add(new File(j, "Contents/Home/bin/java"));
            }
        }
        candidatos.add(new File("/Library/Internet Plug-Ins/JavaAppletPlugin.plugin/Contents/Home/bin/java"));

        for (File c : candidatos) {
            try {
                // Existing is not enough: MachO.fatias must list x86_64, so arm64-only installs
                // are skipped and universal binaries are accepted.
                if (c.isFile() && MachO.fatias(c).contains("x86_64")) {
                    return c;
                }
            } catch (IOException ilegivel) {
                // Candidato ilegível é ignorado; segue para o próximo.
            }
        }
        return null;
    }

    /**
     * O primeiro download universal da família do token no catálogo, ou "" se não houver.
     */
    public static String downloadUniversal(String idDaFamilia) {
        CatalogoTokens.Familia familia = CatalogoTokens.carregar().familia(idDaFamilia);
        if (familia == null || familia.downloadsUniversais.isEmpty()) {
            return "";
        }
        // Entries are "|"-separated and only the first field is returned, so "a|b" gives "a". An
        // entry without "|" comes back whole.
        return familia.downloadsUniversais.get(0).split("\\|")[0];
    }

    /**
     * O processo atual é o relançado em modo Intel.
     */
    public static boolean ativo() {
        // Unlike ModoAlternativo.idAtivo, this accepts only "intel".
        return "intel".equals(System.getProperty("lexsigner.modo", ""));
    }
}
