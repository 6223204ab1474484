package com.galleto.assinador;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSProcessableFile;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Assina qualquer arquivo em CMS/PKCS#7 usando o certificado de uma
 * {@link Credencial}. Puro: sem interface, sem thread. Pode ser chamado
 * de dentro de um motor em lote.
 */
public final class MotorAssinatura {

  /**
   * Tamanho máximo (700 MiB) de um arquivo para a assinatura anexada, que
   * embute o conteúdo inteiro dentro do .p7s. Também é o maior pacote que
   * {@link #lerAssinatura(File)} aceita ler.
   */
  private static final long TETO_ANEXADA = 700L * 1024 * 1024;

  static {
    // BouncyCastle como provider: gera CMS/PKCS#7 SignedData.
    Security.addProvider(new BouncyCastleProvider());
  }

  private MotorAssinatura() {}

  /** OID do SHA-256, o digest usado na assinatura — vem de CMSSignedDataGenerator. */
  public static final String DIGEST_SHA256 =
      CMSSignedDataGenerator.DIGEST_SHA256;

  /** Onde a assinatura será gravada: sempre "<arquivo>.p7s". Se o arquivo
   *  já for um .p7s, devolve ele mesmo (e a assinatura entra como uma a
   *  mais dentro do mesmo pacote). */
  public static File arquivoDestino(File arquivo) {
    String nome = arquivo.getName();
    if (nome.toLowerCase().endsWith(".p7s")) return arquivo;
    return new File(arquivo.getParentFile(), nome + ".p7s");
  }

  /** O arquivo cabe numa assinatura anexada? Sem arquivo, considera que sim. */
  public static boolean cabeAnexada(File arquivo) {
    return arquivo == null || arquivo.length() <= TETO_ANEXADA;
  }

  /** O teto, em bytes, da assinatura anexada. */
  public static long tetoAnexada() {
    return TETO_ANEXADA;
  }

  /**
   * Assina o arquivo e grava o resultado em
   * {@link #arquivoDestino(File) arquivoDestino} (ou em "&lt;arquivo&gt;.p7s",
   * quando o arquivo é um .p7s que não se lê como pacote CMS).
   * <ul>
   *   <li>anexada=true: o conteúdo do arquivo vai dentro do .p7s
   *       (lido inteiro para a memória).</li>
   *   <li>anexada=false: a assinatura é destacada, sem os bytes do
   *       arquivo.</li>
   * </ul>
   * Quando já existe um pacote para o arquivo, a nova assinatura é
   * acrescentada a ele, preservando as anteriores:
   * <ul>
   *   <li>um .p7s ao lado que assina outro documento não é sobrescrito:
   *       {@link AssinaturaConflitante};</li>
   *   <li>para coassinar uma assinatura destacada, o documento original
   *       tem de estar na mesma pasta e conferir com o resumo:
   *       {@link OriginalNecessario};</li>
   *   <li>arquivo grande demais para a anexada:
   *       {@link ArquivoGrandeDemais}.</li>
   * </ul>
   *
   * O arquivo de saída é gravado num temporário na mesma pasta e só então
   * trocado pelo destino.
   */
  public static File assinar(File arquivo, Credencial cred, boolean anexada)
      throws Exception {
    // Uma tentativa de correção por arquivo: com handle inválido, reconecta
    // e repete; com mecanismo recusado pelo token, liga a Ponte e repete.
    // Qualquer outra falha, ou a falha com a Ponte já ligada, sobe ao chamador.
    try {
      return assinarUmaVez(arquivo, cred, anexada);
    } catch (Exception e) {
      if (handleInvalido(e) && cred.reconectar()) {
        return assinarUmaVez(arquivo, cred, anexada);
      }
      if (mecanismoInvalido(e) && !cred.getPrecisaPonte()) {
        cred.setPrecisaPonte(true);
        return assinarUmaVez(arquivo, cred, anexada);
      }
      throw e;
    }
  }

  /**
   * O token recusou o mecanismo ou o algoritmo de assinatura pedido?
   * Percorre a cadeia de causas procurando os códigos do PKCS#11 e as
   * mensagens do provedor que indicam isso.
   */
  static boolean mecanismoInvalido(Throwable t) {
    for (Throwable c = t; c != null; c = (c.getCause() == c) ? null : c.getCause()) {
      String m = c.getMessage();
      if (m == null) continue;
      String up = m.toUpperCase();
      if (up.contains("CKR_MECHANISM_INVALID")
          || up.contains("CKR_MECHANISM_PARAM_INVALID")
          || up.contains("CKR_FUNCTION_NOT_SUPPORTED")
          || up.contains("CKR_KEY_TYPE_INCONSISTENT")
          || up.contains("CKR_KEY_FUNCTION_NOT_PERMITTED")
          || up.contains("NO SUCH ALGORITHM")
          || up.contains("SHA256WITHRSA")) return true;
    }
    return false;
  }

  /**
   * O handle de objeto ou de sessão do PKCS#11 deixou de valer, ou a
   * sessão saiu do login. Percorre a cadeia de causas, porque o código do
   * PKCS#11 costuma vir embrulhado em outra exceção.
   */
  static boolean handleInvalido(Throwable t) {
    for (Throwable c = t; c != null; c = (c.getCause() == c) ? null : c.getCause()) {
      String m = c.getMessage();
      if (m == null) continue;
      String up = m.toUpperCase();
      if (up.contains("CKR_OBJECT_HANDLE_INVALID")
          || up.contains("CKR_SESSION_HANDLE_INVALID")
          || up.contains("CKR_SESSION_CLOSED")
          || up.contains("CKR_USER_NOT_LOGGED_IN")) return true;
    }
    return false;
  }

  private static File assinarUmaVez(File arquivo, Credencial cred, boolean anexada)
      throws Exception {
    CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
    generator.addSigner(cred.getChavePrivada(), cred.getCertificado(), DIGEST_SHA256);
    generator.addCertificatesAndCRLs(cred.certStore());
    Provider provider = cred.getProvider();
    if (cred.getPrecisaPonte() && provider != null) {
      provider = new PonteAssinatura(provider);
    }
    File destino = arquivoDestino(arquivo);
    CMSSignedData anterior = lerAssinatura(arquivo);
    if (anterior == null && destino.equals(arquivo)) {
      destino = new File(arquivo.getParentFile(), arquivo.getName() + ".p7s");
    }
    // Um .p7s já ao lado do arquivo só é estendido se assina este mesmo
    // conteúdo; se assina outro, ou não se lê, não é sobrescrito.
    if (anterior == null && !destino.equals(arquivo) && destino.isFile()) {
      CMSSignedData existente = lerAssinatura(destino);
      if (existente != null && mesmoConteudo(existente, arquivo)) {
        anterior = existente;
      } else {
        throw new AssinaturaConflitante(destino);
      }
    }
    CMSSignedData assinado;
    if (anterior != null) {
      preservarAssinaturasAnteriores(anterior, generator);
      CMSProcessable conteudo = anterior.getSignedContent();
      if (conteudo != null) {
        assinado = generator.generate(conteudo, true, provider);
      } else {
        File original = documentoDaDestacada(arquivo);
        if (original == null || !mesmoConteudo(anterior, original)) {
          throw new OriginalNecessario(arquivo);
        }
        assinado = generator.generate(new CMSProcessableFile(original), false, provider);
      }
    } else if (anexada) {
      if (!cabeAnexada(arquivo)) {
        throw new ArquivoGrandeDemais(arquivo);
      }
      byte[] bytes = Files.readAllBytes(arquivo.toPath());
      assinado = generator.generate(new CMSProcessableByteArray(bytes), true, provider);
    } else {
      assinado = generator.generate(new CMSProcessableFile(arquivo), false, provider);
    }
    gravarAtomico(destino, emDer(assinado));
    return destino;
  }

  /** O pacote codificado em DER. */
  static byte[] emDer(CMSSignedData assinado) throws IOException {
    ByteArrayOutputStream saida = new ByteArrayOutputStream();
    new DEROutputStream(saida).writeObject(assinado.getContentInfo());
    return saida.toByteArray();
  }

  /** Grava num temporário da mesma pasta e só então o troca pelo destino;
   *  o temporário nunca fica para trás. */
  private static void gravarAtomico(File destino, byte[] bytes) throws IOException {
    File pasta = destino.getParentFile();
    File temporario = File.createTempFile(".lexsigner-", ".parcial",
        pasta != null ? pasta : new File("."));
    try {
      try (OutputStream saida = Files.newOutputStream(temporario.toPath())) {
        saida.write(bytes);
      }
      TrocaDeArquivo.trocar(temporario.toPath(), destino.toPath(), true,
          "A assinatura não foi gravada e nenhum crédito foi cobrado;"
          + " refaça a operação.");
    } finally {
      if (temporario.exists()) {
        temporario.delete();
      }
    }
  }

  /** Já existe na pasta um .p7s com o nome de destino, e ele assina um
   *  documento diferente. */
  public static final class AssinaturaConflitante extends Exception {
    private static final long serialVersionUID = 1L;
    public final File existente;
    AssinaturaConflitante(File existente) {
      super("Já existe " + existente.getName() + " nesta pasta, e ele assina um"
          + " documento diferente. Renomeie ou mova esse arquivo antes de"
          + " assinar, para não apagar a assinatura de ninguém.");
      this.existente = existente;
    }
  }

  /** A assinatura destacada que se quer estender não tem, na mesma pasta e
   *  com o nome certo, o documento original com o mesmo resumo. */
  public static final class OriginalNecessario extends Exception {
    private static final long serialVersionUID = 1L;
    public final File assinatura;
    OriginalNecessario(File assinatura) {
      super("Para coassinar " + assinatura.getName() + ", que é uma assinatura"
          + " destacada, deixe o documento original na mesma pasta, com o"
          + " mesmo nome e sem alteração, e escolha o documento.");
      this.assinatura = assinatura;
    }
  }

  /** O arquivo passa do teto da assinatura anexada. */
  public static final class ArquivoGrandeDemais extends Exception {
    private static final long serialVersionUID = 1L;
    public final File arquivo;
    ArquivoGrandeDemais(File arquivo) {
      super("Este arquivo tem " + TipoArquivo.tamanhoLegivel(arquivo.length())
          + " e não cabe numa assinatura anexada, que embute o conteúdo dentro"
          + " do .p7s. Use a assinatura DESTACADA — ela não tem esse limite — e"
          + " envie o original junto.");
      this.arquivo = arquivo;
    }
  }

  /** O arquivo lido como pacote CMS. null quando não existe, está vazio,
   *  passa do teto ou não é um pacote CMS. */
  private static CMSSignedData lerAssinatura(File arquivo) {
    if (arquivo == null || !arquivo.isFile() || arquivo.length() == 0) {
      return null;
    }
    if (arquivo.length() > TETO_ANEXADA) return null;
    try {
      return new CMSSignedData(java.nio.file.Files.readAllBytes(arquivo.toPath()));
    } catch (Exception lixo) {
      // Não está ali um pacote CMS de verdade: para este método, não há
      // pacote nenhum.
      return null;
    }
  }

  /** O documento que acompanha um pacote: o da assinatura destacada, ao
   *  lado dele; null quando o pacote leva o próprio conteúdo. */
  static File documentoDoPacote(File pacote) {
    CMSSignedData p = lerAssinatura(pacote);
    return p == null || p.getSignedContent() != null ? null : documentoDaDestacada(pacote);
  }

  /** O arquivo original de uma assinatura DESTACADA, pelo nome (o mesmo
   *  sem o ".p7s"), ou null se ele não estiver na pasta. Não sendo um
   *  .p7s, o original é o próprio arquivo. */
  private static File documentoDaDestacada(File arquivo) {
    String nome = arquivo.getName();
    if (!nome.toLowerCase().endsWith(".p7s")) return arquivo;
    File doc = new File(arquivo.getParentFile(),
        nome.substring(0, nome.length() - ".p7s".length()));
    return doc.isFile() ? doc : null;
  }

  /** Confere o resumo de mensagem de cada signatário contra o arquivo,
   *  lendo-o em blocos, com o algoritmo que o signatário declara. */
  private static boolean resumoConfere(CMSSignedData proprio, File original)
      throws Exception {
    java.util.Collection<SignerInformation> signers =
        proprio.getSignerInfos().getSigners();
    if (signers.isEmpty()) return false;
    for (SignerInformation si : signers) {
      org.bouncycastle.asn1.cms.Attribute mdAttr =
          si.getSignedAttributes() == null ? null
              : si.getSignedAttributes().get(
                  org.bouncycastle.asn1.cms.CMSAttributes.messageDigest);
      if (mdAttr == null) return false;
      byte[] esperado = ((org.bouncycastle.asn1.ASN1OctetString)
          mdAttr.getAttrValues().getObjectAt(0)).getOctets();
      java.security.MessageDigest dig =
          java.security.MessageDigest.getInstance(si.getDigestAlgOID(), "BC");
      try (java.io.InputStream in =
          java.nio.file.Files.newInputStream(original.toPath())) {
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) dig.update(buf, 0, n);
      }
      if (!java.security.MessageDigest.isEqual(esperado, dig.digest())) {
        return false;
      }
    }
    return true;
  }

  /** O conteúdo do pacote é exatamente o arquivo: mesmo número de bytes e
   *  mesmos bytes, ou, na destacada, o mesmo resumo. */
  private static boolean mesmoConteudo(CMSSignedData proprio, File arquivo) {
    try {
      CMSProcessable conteudo = proprio.getSignedContent();
      if (conteudo == null) {
        return resumoConfere(proprio, arquivo);
      }
      Object c = conteudo.getContent();
      if (!(c instanceof byte[])) return false;
      byte[] antigo = (byte[]) c;
      if (antigo.length != arquivo.length()) return false;
      return java.security.MessageDigest.isEqual(antigo,
          java.nio.file.Files.readAllBytes(arquivo.toPath()));
    } catch (Exception e) {
      return false;
    }
  }

  /** Leva ao novo pacote os certificados, CRLs, certificados de atributo e
   *  signatários do pacote anterior. */
  private static void preservarAssinaturasAnteriores(
      CMSSignedData proprio, CMSSignedDataGenerator generator) throws Exception {
    generator.addCertificatesAndCRLs(
        proprio.getCertificatesAndCRLs("Collection", "BC"));
    try {
      org.bouncycastle.x509.X509Store attrs =
          proprio.getAttributeCertificates("Collection", "BC");
      if (attrs != null) generator.addAttributeCertificates(attrs);
    } catch (Exception semAtributos) {
      // Sem certificados de atributo legíveis: segue sem eles.
    }
    generator.addSigners(proprio.getSignerInfos());
  }

  /** O certificado em mãos já assinou este arquivo? Compara a identidade
   *  do signatário (emissor + número de série), não o nome. */
  public static boolean jaAssinadoPor(File arquivo, Credencial cred) {
    if (cred == null || cred.getCertificado() == null) return false;
    CMSSignedData proprio = lerAssinatura(arquivo);
    if (proprio == null) return false;
    try {
      return proprio.getSignerInfos().get(identidadeDe(cred.getCertificado())) != null;
    } catch (Exception lixo) {
      return false;
    }
  }

  /** Identidade CMS do certificado: DN do emissor e número de série. */
  static SignerId identidadeDe(X509Certificate cert) throws Exception {
    return new SignerId(
        new X500Name(cert.getIssuerX500Principal().getName("RFC2253")),
        cert.getSerialNumber());
  }

  /** Nome legível do titular: campo CN do subject, ou o DN inteiro se não
   *  houver CN. */
  public static String nomeTitular(X509Certificate cert) {
    if (cert == null) return "";
    String dn = cert.getSubjectDN().getName();
    String[] partes = dn.split(",");
    for (String parte : partes) {
      String p = parte.trim();
      if (p.toUpperCase().startsWith("CN=")) return p.substring(3).trim();
    }
    return dn;
  }

  /** O mesmo nome, sem o que vem a partir do primeiro ":" do CN. */
  public static String nomeTitularLimpo(X509Certificate cert) {
    String nome = nomeTitular(cert);
    int doisPontos = nome.indexOf(':');
    return doisPontos > 0 ? nome.substring(0, doisPontos).trim() : nome;
  }
}
