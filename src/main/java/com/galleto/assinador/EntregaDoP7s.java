/*
 * Moves a generated file into a chosen destination folder without overwriting anything, picking
 * the first free name there. mover returns a Resultado: on success arquivo is the new location and
 * motivo is null; on failure arquivo stays the original file and motivo explains why. nota turns a
 * file that stayed where it was into a message for the user.
 */
package com.galleto.assinador;

import java.io.File;
import java.io.IOException;

public final class EntregaDoP7s {
    private EntregaDoP7s() {}

    public static final class Resultado {
        public final File arquivo;
        public final String motivo;
        Resultado(File arquivo, String motivo) { this.arquivo = arquivo; this.motivo = motivo; }
    }

    /**
     * Null inputs, or a file already in the destination, count as success without a move. Each of
     * up to 20 attempts picks a free name again; if another file takes that name first, the loop
     * retries. Other file-system errors fall back to TrocaDeArquivo.trocar.
     */
    public static Resultado mover(File gerado, File destino) {
        if (gerado == null || destino == null) return new Resultado(gerado, null);
        try {
            File pasta = gerado.getParentFile();
            if (pasta != null && pasta.getCanonicalPath().equals(destino.getCanonicalPath())) {
                return new Resultado(gerado, null);
            }
            // mkdirs also returns false when another process created the folder in the meantime,
            // hence the second isDirectory check.
            if (!destino.isDirectory() && !destino.mkdirs() && !destino.isDirectory()) {
                return new Resultado(gerado, "não consegui criar a pasta");
            }
            String base = semExtensao(gerado.getName());
            String ext = TipoArquivo.extensaoDe(gerado);
            for (int i = 0; i < 20; i++) {
                File sede = livre(destino, base, ext);
                try {
                    GravacaoSegura.moverSemSobrescrever(gerado.toPath(), sede.toPath());
                    return new Resultado(sede, null);
                } catch (java.nio.file.FileAlreadyExistsException j) {
                    continue;
                } catch (java.nio.file.FileSystemException e) {
                    try {
                        TrocaDeArquivo.trocar(gerado.toPath(), sede.toPath(), false);
                        return new Resultado(sede, null);
                    } catch (java.nio.file.FileAlreadyExistsException j) {
                        continue;
                    } catch (TrocaDeArquivo.Falha f) {
                        if (f.getCause() instanceof java.nio.file.FileAlreadyExistsException) {
                            continue;
                        }
                        return new Resultado(gerado, f.getMessage());
                    } catch (IOException cross) {
                        return new Resultado(gerado, texto(cross));
                    }
                }
            }
            return new Resultado(gerado, "os nomes livres da pasta foram ocupados por outros"
                    + " arquivos durante a gravação");
        } catch (IOException | RuntimeException errado) {
            return new Resultado(gerado, texto(errado));
        }
    }

    /**
     * Returns null when no note is needed. The extension is shown in upper case, except that "P7S"
     * becomes ".p7s", so "pdf" prints as "PDF".
     */
    public static String nota(File gerado, File destino, String motivo, boolean assinaturaSeparada) {
        if (gerado == null || destino == null || gerado.getParentFile() == null) return null;
        try {
            if (gerado.getParentFile().getCanonicalPath().equals(destino.getCanonicalPath())) return null;
        } catch (IOException ignorado) { }
        String ext = TipoArquivo.extensaoDe(gerado).toUpperCase(java.util.Locale.ROOT)
                .replace("P7S", ".p7s");
        return "o " + ext + " ficou em " + gerado.getParent()
                + "; não foi possível levá-lo para " + destino
                + (motivo != null && !motivo.isEmpty() ? " (" + motivo + ")" : "")
                + (assinaturaSeparada ? ". O documento está em " + destino + " e o .p7s na pasta de origem" : "");
    }

    private static String texto(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }

    /**
     * Checks only whether a name exists, for example "contrato.p7s", then "contrato (2).p7s", then
     * "contrato (3).p7s". A name taken after this check is handled by mover's retry.
     */
    private static File livre(File pasta, String base, String ext) {
        String sufixo = ext == null || ext.isEmpty() ? "" : "." + ext;
        File f = new File(pasta, base + sufixo);
        for (int n = 2; f.exists(); n++) {
            f = new File(pasta, base + " (" + n + ")" + sufixo);
        }
        return f;
    }

    /**
     * Removes only the last extension: "a.pdf.p7s" becomes "a.pdf".
     */
    private static String semExtensao(String nome) {
        int p = nome.lastIndexOf('.');
        return p < 0 ? nome : nome.substring(0, p);
    }
}
