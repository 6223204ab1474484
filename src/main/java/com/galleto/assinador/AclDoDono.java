/*
 * Restricts a file or folder to its owner on real Windows, the counterpart of the POSIX
 * rwx------ / rw------- used elsewhere. restringir replaces the whole DACL through
 * AclFileAttributeView with a single allow entry for the owner: full control by default, inherited
 * by the files and subfolders of a folder, or only reading, writing and deleting for a file that
 * is to hold a secret, the rw------- of the POSIX path. Inherited entries are not carried over.
 * Everything is best-effort: where the view is missing or the change is refused, the target stays
 * as it was and the caller goes on with its own fallback. windowsReal looks at os.name alone, so
 * the lexsigner.plataforma override never turns this on outside Windows.
 */
package com.galleto.assinador;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryFlag;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.UserPrincipal;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/** Restringe arquivos e pastas ao dono, pela ACL do Windows. */
final class AclDoDono {

    /** O que o dono pode num arquivo só de leitura e escrita. */
    private static final Set<AclEntryPermission> LER_E_GRAVAR = EnumSet.of(
            AclEntryPermission.READ_DATA, AclEntryPermission.WRITE_DATA,
            AclEntryPermission.APPEND_DATA, AclEntryPermission.READ_NAMED_ATTRS,
            AclEntryPermission.WRITE_NAMED_ATTRS, AclEntryPermission.READ_ATTRIBUTES,
            AclEntryPermission.WRITE_ATTRIBUTES, AclEntryPermission.DELETE,
            AclEntryPermission.READ_ACL, AclEntryPermission.SYNCHRONIZE);

    private AclDoDono() {
    }

    /** Se o sistema é de fato o Windows, sem olhar a plataforma forçada por propriedade. */
    static boolean windowsReal() {
        return System.getProperty("os.name", "").startsWith("Windows");
    }

    /** Deixa só o dono com controle total do alvo. */
    static void restringir(File alvo, boolean ehPasta) {
        restringir(alvo, ehPasta, false);
    }

    /**
     * Troca a ACL do alvo por uma entrada só do dono. Numa pasta, a entrada vale também para o que
     * for criado dentro dela.
     *
     * @param soLerEGravar o dono só lê, grava e apaga o arquivo, sem o controle total
     */
    static void restringir(File alvo, boolean ehPasta, boolean soLerEGravar) {
        if (alvo == null || !alvo.exists()) {
            return;
        }
        try {
            AclFileAttributeView vista = Files.getFileAttributeView(alvo.toPath(),
                    AclFileAttributeView.class);
            if (vista == null) {
                return;
            }
            UserPrincipal dono = vista.getOwner();
            AclEntry.Builder entrada = AclEntry.newBuilder()
                    .setType(AclEntryType.ALLOW)
                    .setPrincipal(dono)
                    .setPermissions(soLerEGravar ? LER_E_GRAVAR : EnumSet.allOf(AclEntryPermission.class));
            if (ehPasta) {
                entrada.setFlags(AclEntryFlag.FILE_INHERIT, AclEntryFlag.DIRECTORY_INHERIT);
            }
            vista.setAcl(Collections.singletonList(entrada.build()));
        } catch (Exception e) {
            // best-effort: the caller keeps its own fallback
        }
    }
}
