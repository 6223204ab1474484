/*
 * Verifies and parses the signed Windows update manifest. conferirAssinado rejects a missing or
 * weak key and a wrongly sized signature, and verifies SHA256withRSA over the raw bytes. Only then
 * does it pass those bytes to interpretar, a strict line-by-line parser that returns an instance
 * with read-only lists. That instance then judges itself against the installed version, build,
 * base and the current clock in motivoParaRecusar, which returns a reason string instead of
 * throwing. chaveEmbutida supplies the key, and compararVersoes gives the numeric version order
 * used in that judgement.
 */
package com.galleto.assinador;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * <b>Manifesto da atualização do Windows.</b> Lista os arquivos "app/"/"drivers/" que compõem a
 * atualização, cada um com sha256 e tamanho. O manifesto só é aceito se a assinatura
 * SHA256withRSA confere com a chave pública embutida (RSA de pelo menos 3072 bits); é recusado
 * também por versão/buildid não mais novos, emissão no futuro, validade vencida, base
 * incompatível, caminho fora de "app/"/"drivers/" e formato de linha.
 *
 * <p><b>Formato.</b> Linhas ASCII imprimíveis, separadas e concluídas por {@code \n}: o
 * cabeçalho {@link #CABECALHO}, os campos plataforma, versao, buildid, base_compat, emitido_em,
 * validade e key_id, e depois uma linha "sha256 bytes caminho" por arquivo.
 *
 * <p><b>Chave pública.</b> {@link #CHAVE_PUBLICA_B64} é a metade pública da chave RSA de
 * atualização, em X.509 DER (SubjectPublicKeyInfo), Base64 sem quebra de linha.
 */
public final class ManifestoAtualizacao {

    /** Cabeçalho exigido. */
    static final String CABECALHO = "LEXSIGNER-ATUALIZACAO-WINDOWS 1";

    /** Módulo RSA mínimo aceito para a chave pública. */
    static final int BITS_MINIMOS = 3072;

    /** Teto de um único arquivo da atualização, em bytes. */
    static final long TETO_POR_ARQUIVO = 300L * 1024L * 1024L;

    /** Teto de entradas por manifesto. */
    static final int MAXIMO_DE_ARQUIVOS = 4_096;

    /** Folga para emissão no futuro, para absorver pequena deriva de relógio. */
    static final long TOLERANCIA_EMISSAO_S = 24L * 3600L;

    /** DER X.509 (SubjectPublicKeyInfo) da chave pública de atualização, em Base64 de linha única. */
    static final String CHAVE_PUBLICA_B64 =
            "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAxmjKioR4Q0fykudAV2MgUig5/6Moy0XI"
            + "7XL+9JHqPh5b/v7taqX4TGx2sw9tAH1wAJG4SyA8wTyRYcI4OqIr8B7tlE6hVw/7pqeTiS9Pn9fi"
            + "lb5bWBySQqEQz/EWLD2k/oA75PCPDGHEV8VcardrwbF+zMovk/y3fx4SxHxi86FlqiuP/cmEEo83"
            + "E1l3qJyS5maoYzZ8pGNAqq1fc5tOVGdN7obPU6Q413wvufMZAR+IgAWda/dTM2Qx4+FodzaXxflW"
            + "nZeV03JiGDLBB5EeAhYr7h9YTfPsuj+vQh1WbTHF2yJRPLH7DuYfME65Q7ka1yQxqvqvgZqDKU3w"
            + "VOGB+JDtTZ4eS6taQjemPsMsRu28iHW80UlV5oqGcpoOfFfm3ZzVAAVA31XlLZ7i2ffzokVi9SfX"
            + "bXN2fIddRq1VFqgE+8qXaGIcfWowEs76OScOuRCipnhv/9zwQoiYyuy6WljzzcCTKXsybLr6xuye"
            + "SpfKJopMec08q5o4evzjLnMnAgMBAAE=";

    /**
     * A path segment is 1 to 120 letters, digits, dots, underscores or hyphens; spaces and
     * backslashes can never appear, so the three space-separated fields of a file line stay
     * unambiguous.
     */
    private static final Pattern SEGMENTO = Pattern.compile("[A-Za-z0-9._-]{1,120}");
    /**
     * Exactly 64 lowercase hex digits; an uppercase digest is rejected.
     */
    private static final Pattern SHA = Pattern.compile("[0-9a-f]{64}");
    /**
     * One to four dot-separated numbers of up to six digits each: "10.1" matches, while "10." and
     * "1.2.3.4.5" do not.
     */
    private static final Pattern VERSAO = Pattern.compile("[0-9]{1,6}(\\.[0-9]{1,6}){0,3}");
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9._-]{1,64}");
    /**
     * Checked against the part of a segment before its first dot, lowercased, so "CON.txt" and
     * "nul" are refused but "com10.dll" is not.
     */
    private static final Set<String> RESERVADOS = new HashSet<>(Arrays.asList(
            "con", "prn", "aux", "nul", "com1", "com2", "com3", "com4", "com5", "com6", "com7",
            "com8", "com9", "lpt1", "lpt2", "lpt3", "lpt4", "lpt5", "lpt6", "lpt7", "lpt8", "lpt9"));

    /** Uma linha do manifesto: prova e destino de um arquivo do conjunto. */
    public static final class Arquivo {
        public final String sha256;
        public final long bytes;
        /** Caminho relativo à instalação, com "/", começando por "app/" ou "drivers/". */
        public final String caminho;

        /**
         * Package-private, so file entries are only built by interpretar after their fields pass
         * validation.
         */
        Arquivo(String sha256, long bytes, String caminho) {
            this.sha256 = sha256;
            this.bytes = bytes;
            this.caminho = caminho;
        }
    }

    public final String plataforma;
    public final String versao;
    public final long buildid;
    public final List<String> baseCompat;
    public final Instant emitidoEm;
    public final Instant validade;
    public final String keyId;
    public final List<Arquivo> arquivos;

    private ManifestoAtualizacao(String plataforma, String versao, long buildid,
                                 List<String> baseCompat, Instant emitidoEm, Instant validade,
                                 String keyId, List<Arquivo> arquivos) {
        this.plataforma = plataforma;
        this.versao = versao;
        this.buildid = buildid;
        // Both lists are wrapped unmodifiable, and the parser's own references go out of scope
        // when it returns, so callers cannot change the parsed contents.
        this.baseCompat = Collections.unmodifiableList(baseCompat);
        this.emitidoEm = emitidoEm;
        this.validade = validade;
        this.keyId = keyId;
        this.arquivos = Collections.unmodifiableList(arquivos);
    }

    /**
     * Chave pública embutida, ou {@code null} quando a constante está vazia (nenhuma atualização
     * é aceita).
     */
    static PublicKey chaveEmbutida() throws Exception {
        // Decodes the constant on every call; malformed Base64 makes the decoder throw
        // IllegalArgumentException.
        byte[] x509 = CHAVE_PUBLICA_B64.isEmpty()
                ? null
                : Base64.getDecoder().decode(CHAVE_PUBLICA_B64);
        return x509 == null ? null : chaveDeX509(x509);
    }

    /** Interpreta X.509 DER (SubjectPublicKeyInfo) como RSA. */
    static PublicKey chaveDeX509(byte[] x509) throws Exception {
        // Throws when the bytes are not a valid X.509 RSA public key.
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(x509));
    }

    /**
     * Confere a assinatura (SHA256withRSA sobre o manifesto inteiro, bytes crus) e interpreta a
     * estrutura. Chave ausente ou fraca, assinatura de tamanho errado ou que não confere lançam
     * exceção.
     */
    public static ManifestoAtualizacao conferirAssinado(byte[] conteudo, byte[] assinatura,
                                                        PublicKey publica) throws Exception {
        // The checks run in order (null key, then type and modulus size, then signature length),
        // all before any cryptographic work.
        if (publica == null) {
            throw new Exception("Este LexSigner não tem chave de atualização: nenhuma atualização é aceita.");
        }
        if (!(publica instanceof RSAPublicKey)
                || ((RSAPublicKey) publica).getModulus().bitLength() < BITS_MINIMOS) {
            throw new Exception("A chave de atualização não é RSA de pelo menos 3072 bits.");
        }
        // The signature must be exactly the modulus size in bytes; a 3072-bit key demands 384
        // bytes. Null content is refused here too.
        if (conteudo == null || assinatura == null
                || assinatura.length != tamanhoDaAssinatura((RSAPublicKey) publica)) {
            throw new Exception("A atualização não traz uma assinatura do tamanho esperado.");
        }
        Signature verificador = Signature.getInstance("SHA256withRSA");
        verificador.initVerify(publica);
        verificador.update(conteudo);
        if (!verificador.verify(assinatura)) {
            throw new Exception("A assinatura da atualização não confere: o pacote foi recusado.");
        }
        // Parsing happens only after verification succeeds, so the parser never acts on unsigned
        // bytes.
        return interpretar(conteudo);
    }

    /** Tamanho da assinatura RSA = tamanho do módulo, em bytes. */
    private static int tamanhoDaAssinatura(RSAPublicKey chave) {
        // Rounds up to whole bytes: 3072 bits gives (3072+7)/8 = 384, and 3073 bits gives 385.
        return (chave.getModulus().bitLength() + 7) / 8;
    }

    /** Parser estrito do manifesto. */
    static ManifestoAtualizacao interpretar(byte[] conteudo) throws Exception {
        for (byte b : conteudo) {
            // Java bytes are signed, so any byte at or above 0x80 is negative and fails b < 0x20;
            // control characters other than \n, such as \r and tab, are refused as well.
            if (b != '\n' && (b < 0x20 || b > 0x7E)) {
                throw new Exception("O manifesto tem caractere fora do ASCII imprimível.");
            }
        }
        String texto = new String(conteudo, StandardCharsets.US_ASCII);
        if (!texto.endsWith("\n")) {
            throw new Exception("O manifesto não termina em fim de linha.");
        }
        // The trailing \n is stripped before a split with limit -1, so a blank line anywhere,
        // including a doubled final newline, survives as an empty element and later fails a field
        // or file-line check.
        String[] linhas = texto.substring(0, texto.length() - 1).split("\n", -1);
        // Nine lines is the minimum: the header, seven fields at indexes 1 to 7, and at least one
        // file line.
        if (linhas.length < 9 || !CABECALHO.equals(linhas[0])) {
            throw new Exception("O manifesto não é do formato " + CABECALHO + ".");
        }
        // Each field must sit at its fixed index, in the documented order, with no reordering or
        // omission.
        String plataforma = campo(linhas[1], "plataforma");
        if (!"windows-x64".equals(plataforma)) {
            throw new Exception("O manifesto é para " + plataforma + ", não para windows-x64.");
        }
        String versao = campo(linhas[2], "versao");
        if (!VERSAO.matcher(versao).matches()) {
            throw new Exception("Versão ilegível no manifesto.");
        }
        long buildid = numero(campo(linhas[3], "buildid"), "buildid");
        List<String> compat = new ArrayList<>();
        // Limit -1 keeps empty entries, so "a,,b" or a trailing comma yields an empty string that
        // fails ID.
        for (String base : campo(linhas[4], "base_compat").split(",", -1)) {
            if (!ID.matcher(base).matches()) {
                throw new Exception("base_compat ilegível no manifesto.");
            }
            compat.add(base);
        }
        Instant emitido = instante(campo(linhas[5], "emitido_em"), "emitido_em");
        Instant validade = instante(campo(linhas[6], "validade"), "validade");
        // Equal emission and validity instants are rejected as well; validity must be strictly
        // later.
        if (!validade.isAfter(emitido)) {
            throw new Exception("A validade do manifesto não é posterior à emissão.");
        }
        String keyId = campo(linhas[7], "key_id");
        if (!ID.matcher(keyId).matches()) {
            throw new Exception("key_id ilegível no manifesto.");
        }
        List<Arquivo> arquivos = new ArrayList<>();
        Set<String> caminhos = new HashSet<>();
        for (int i = 8; i < linhas.length; i++) {
            // Fields are separated by single spaces; a doubled space produces an extra empty
            // field, so the count is not 3.
            String[] campos = linhas[i].split(" ", -1);
            if (campos.length != 3 || !SHA.matcher(campos[0]).matches()) {
                // i + 1 turns the array index into the 1-based line number within the manifest.
                throw new Exception("Linha de arquivo ilegível no manifesto (" + (i + 1) + ").");
            }
            long bytes = numero(campos[1], "bytes");
            if (bytes > TETO_POR_ARQUIVO) {
                throw new Exception("Arquivo acima do teto no manifesto (" + (i + 1) + ").");
            }
            String caminho = caminhoAceito(campos[2]);
            // Duplicates are detected case-insensitively with Locale.ROOT, so "app/A.dll" and
            // "app/a.dll" count as the same file.
            if (!caminhos.add(caminho.toLowerCase(Locale.ROOT))) {
                throw new Exception("Arquivo repetido no manifesto: " + caminho + ".");
            }
            arquivos.add(new Arquivo(campos[0], bytes, caminho));
        }
        // The count limit is enforced after every line has been parsed and validated.
        if (arquivos.size() > MAXIMO_DE_ARQUIVOS) {
            throw new Exception("O manifesto lista arquivos demais.");
        }
        return new ManifestoAtualizacao(plataforma, versao, buildid, compat, emitido, validade, keyId, arquivos);
    }

    private static String campo(String linha, String chave) throws Exception {
        String prefixo = chave + " ";
        // Requires the exact "key " prefix and a non-empty value, so a line holding only "versao "
        // is rejected.
        if (!linha.startsWith(prefixo) || linha.length() == prefixo.length()) {
            throw new Exception("O manifesto não traz " + chave + " no lugar certo.");
        }
        return linha.substring(prefixo.length());
    }

    private static long numero(String texto, String chave) throws Exception {
        // No sign, no leading zeros and at most 18 digits, so Long.parseLong cannot overflow;
        // "007" and "-1" are refused.
        if (!texto.matches("0|[1-9][0-9]{0,17}")) {
            throw new Exception(chave + " ilegível no manifesto.");
        }
        return Long.parseLong(texto);
    }

    private static Instant instante(String texto, String chave) throws Exception {
        // Only UTC at whole-second precision is accepted: four-digit year, then month, day, hours,
        // minutes and seconds, then Z, with no fraction or offset.
        if (!texto.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}Z")) {
            throw new Exception(chave + " ilegível no manifesto.");
        }
        try {
            Instant instante = Instant.parse(texto);
            // The parsed value must print back identical to the input, so any text that parses but
            // would be normalised differently is refused.
            if (!instante.toString().equals(texto)) {
                throw new Exception(chave + " ilegível no manifesto.");
            }
            return instante;
        } catch (DateTimeParseException erro) {
            throw new Exception(chave + " ilegível no manifesto.");
        }
    }

    /**
     * Caminho aceito: relativo, com "/", começando por "app/" ou "drivers/", sem segmentos
     * vazios, "." ou "..", terminados em ponto ou com nomes reservados do Windows.
     */
    static String caminhoAceito(String caminho) throws Exception {
        // Limit -1 keeps empty segments from leading, trailing or doubled slashes, and these then
        // fail SEGMENTO; for example, "app/" yields ["app", ""].
        String[] segmentos = caminho.split("/", -1);
        if (segmentos.length < 2
                || (!"app".equals(segmentos[0]) && !"drivers".equals(segmentos[0]))) {
            throw new Exception("Caminho fora de app/ e drivers/ no manifesto: " + caminho + ".");
        }
        for (String segmento : segmentos) {
            // The name is the text before the first dot, so "com1.dll" becomes "com1" and is
            // refused; the leading "app" or "drivers" segment is checked too.
            String nome = segmento.contains(".") ? segmento.substring(0, segmento.indexOf('.')) : segmento;
            if (!SEGMENTO.matcher(segmento).matches()
                    || ".".equals(segmento) || "..".equals(segmento)
                    || segmento.endsWith(".")
                    || RESERVADOS.contains(nome.toLowerCase(Locale.ROOT))) {
                throw new Exception("Caminho recusado no manifesto: " + caminho + ".");
            }
        }
        return caminho;
    }

    /**
     * Compara duas versões (cada componente como número; o que falta conta como 0 — "10" é igual a
     * "10.0"). &lt;0 se {@code a} vem antes, 0 se iguais, &gt;0 se {@code a} vem depois.
     */
    public static int compararVersoes(String a, String b) throws Exception {
        // A null or malformed version throws instead of producing a comparison result.
        if (a == null || b == null || !VERSAO.matcher(a).matches() || !VERSAO.matcher(b).matches()) {
            throw new Exception("Versão ilegível: " + a + " / " + b + ".");
        }
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            // A missing component counts as zero: "10" against "10.0" compares 10 with 10, then 0
            // with 0, giving 0; "2.10" against "2.9" returns positive because 10 > 9.
            BigInteger va = new BigInteger(i < pa.length ? pa[i] : "0");
            BigInteger vb = new BigInteger(i < pb.length ? pb[i] : "0");
            int cmp = va.compareTo(vb);
            if (cmp != 0) {
                return cmp;
            }
        }
        return 0;
    }

    /**
     * Motivo para RECUSAR o manifesto sobre a instalação, ou {@code null} se pode seguir: versão
     * não menor e buildid estritamente maior que os instalados, base compatível, emitido_em não
     * muito no futuro, validade ainda não vencida.
     */
    public String motivoParaRecusar(String versaoInstalada, long buildidInstalado,
                                    String baseInstalada, Instant agora) throws Exception {
        // An equal version passes only with a higher build. Installed "10.1" build 5 accepts
        // "10.1" build 6. It refuses build 5 itself, and it refuses "10.0" even at build 9.
        if (compararVersoes(versao, versaoInstalada) < 0 || buildid <= buildidInstalado) {
            return "a atualização " + versao + " (build " + buildid
                    + ") não é mais nova que a instalada " + versaoInstalada
                    + " (build " + buildidInstalado + ")";
        }
        if (!baseCompat.contains(baseInstalada)) {
            return "a atualização não serve para esta instalação (base " + baseInstalada
                    + "): use o instalador";
        }
        // Emission may be up to one day ahead of agora; one second beyond that is refused.
        if (emitidoEm.isAfter(agora.plusSeconds(TOLERANCIA_EMISSAO_S))) {
            return "a atualização foi emitida no futuro em relação ao relógio desta máquina";
        }
        // A validity equal to agora already counts as expired.
        if (!validade.isAfter(agora)) {
            return "a atualização passou da validade";
        }
        // null means accept; because the checks run in this order, the first failing condition is
        // the one reported.
        return null;
    }
}
