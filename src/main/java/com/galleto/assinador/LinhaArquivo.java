package com.galleto.assinador;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.io.File;
import java.util.function.IntConsumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Uma linha da fila de arquivos — com estado (pendente / assinando /
 * assinado / erro / já assinado) e o resultado quando deu certo.
 */
public class LinhaArquivo extends JPanel {

    /** Estado de cada arquivo ao longo da assinatura. */
    public enum Status { PENDENTE, ASSINANDO, ASSINADO, ERRO, JA_ASSINADO }

    private File arquivo;
    /** Nome do arquivo na origem; só muda em definirArquivo(novo, true). */
    private String nomeOriginal;
    private final TipoArquivo tipo;
    /**
     * New rows start pending with no detail and no result.
     */
    private Status status = Status.PENDENTE;
    /**
     * null means the label shows descricaoPadrao() (type · size).
     */
    private String detalhe; // mensagem de detalhe do status, ou null
    private File resultado; // arquivo gerado junto com o status

    private final Componentes.Pilula pilula;
    private final JLabel rotuloNome;
    private final JLabel rotuloDetalhe;
    private final Componentes.BotaoIcone botaoRemover;
    private final Componentes.BotaoIcone botaoSubir;
    private final Componentes.BotaoIcone botaoDescer;
    private final Componentes.BotaoIcone botaoRenomear;
    private final Componentes.BotaoIcone pegador;

    private boolean sobre;

    // ── Seleção ────────────────────────────────────────────────────────────
    // Caixa de marcação à esquerda da linha; a linha nasce marcada.
    private boolean marcada = true;
    private boolean sobreCaixa; // mouse por cima da caixa (cursor-mão + destaque)
    private Runnable aoMarcar;  // chamado quando a marcação muda

    /** Geometria da caixa no lado esquerdo da linha (coordenadas locais). */
    private static final int X_CAIXA = 12, LADO_CAIXA = 18;

    /** Ligado por travar(true): bloqueia renomear e marcar. */
    private boolean travada;

    public LinhaArquivo(File arquivo, Runnable aoRemover, Runnable aoRenomear, IntConsumer aoMover) {
        this.arquivo = arquivo;
        // nomeOriginal is set once here and afterwards only by definirArquivo(novo, true), so
        // renames keep the source name.
        this.nomeOriginal = arquivo.getName();
        this.tipo = TipoArquivo.de(arquivo);

        setOpaque(false);
        setLayout(new BorderLayout(12, 0));
        setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 10));
        // 62 = 10 top + 42 rigid area + 10 bottom of the border. Width is unbounded so a vertical
        // BoxLayout stretches rows sideways only. The 76 px west area keeps the text clear of the
        // checkbox and icon painted at x 12 to 78.
        setMaximumSize(new Dimension(Integer.MAX_VALUE, 62));

        // espaço à esquerda para a caixa de seleção e o ícone do tipo,
        // desenhados no paintComponent
        add(Box.createRigidArea(new Dimension(76, 42)), BorderLayout.WEST);

        // texto central: nome (clicável pra renomear) + detalhe (status)
        JPanel corpo = new JPanel();
        corpo.setOpaque(false);
        corpo.setLayout(new BoxLayout(corpo, BoxLayout.Y_AXIS));
        rotuloNome = Componentes.rotulo(arquivo.getName(), Tema.corpoForte(), Tema.texto());
        rotuloNome.setAlignmentX(LEFT_ALIGNMENT);
        rotuloNome.setToolTipText(arquivo.getName() + "  ·  clique para renomear");
        rotuloNome.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        rotuloNome.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                // Clicking the name renames except while signing, once signed, or while locked.
                if (status != Status.ASSINANDO && status != Status.ASSINADO && !travada) {
                    aoRenomear.run(); // durante a assinatura não dá pra renomear
                }
            }
        });
        rotuloDetalhe = Componentes.rotulo(descricaoPadrao(), Tema.pequena(), Tema.textoSuave());
        rotuloDetalhe.setAlignmentX(LEFT_ALIGNMENT);
        // mínimos para o BoxLayout do corpo não achatar os dois rótulos
        rotuloNome.setMinimumSize(new Dimension(40, 18));
        rotuloDetalhe.setMinimumSize(new Dimension(40, 14));
        corpo.setMinimumSize(new Dimension(60, 40));
        corpo.add(rotuloNome);
        corpo.add(Box.createRigidArea(new Dimension(0, 3)));
        corpo.add(rotuloDetalhe);
        add(corpo, BorderLayout.CENTER);

        // direita: estado + reordenar + renomear + remover
        JPanel acoes = new JPanel();
        acoes.setLayout(new BoxLayout(acoes, BoxLayout.X_AXIS));
        acoes.setOpaque(false);

        pilula = new Componentes.Pilula("Pendente", Tema.textoSuave());

        // pegador de arrastar (≡): agarrar por aqui e arrastar reordena a fila
        pegador = new Componentes.BotaoIcone(Icone.Tipo.PEGADOR, 26, false);
        pegador.setToolTipText("Arraste para mudar a ordem");
        pegador.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));

        botaoSubir = new Componentes.BotaoIcone(Icone.Tipo.SETA_CIMA, 26, false);
        botaoSubir.setToolTipText("Subir na ordem");
        // aoMover gets the offset: −1 moves up, +1 moves down.
        botaoSubir.addActionListener(e -> aoMover.accept(-1));

        botaoDescer = new Componentes.BotaoIcone(Icone.Tipo.SETA_BAIXO, 26, false);
        botaoDescer.setToolTipText("Descer na ordem");
        botaoDescer.addActionListener(e -> aoMover.accept(1));

        botaoRenomear = new Componentes.BotaoIcone(Icone.Tipo.LAPIS, 26, false);
        botaoRenomear.setToolTipText("Renomear o arquivo");
        botaoRenomear.addActionListener(e -> aoRenomear.run());

        botaoRemover = new Componentes.BotaoIcone(Icone.Tipo.FECHAR, 26, false);
        botaoRemover.setToolTipText("Remover da lista");
        botaoRemover.addActionListener(e -> aoRemover.run());

        acoes.add(pilula);
        acoes.add(Box.createRigidArea(new Dimension(8, 0)));
        acoes.add(pegador);
        acoes.add(Box.createRigidArea(new Dimension(2, 0)));
        acoes.add(botaoSubir);
        acoes.add(botaoDescer);
        acoes.add(Box.createRigidArea(new Dimension(2, 0)));
        acoes.add(botaoRenomear);
        acoes.add(botaoRemover);
        add(acoes, BorderLayout.EAST);

        addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent e) { sobre = true; repaint(); }
            // Leaving the row also clears the checkbox hover, so the highlight doesn't stick.
            @Override public void mouseExited(MouseEvent e) { sobre = false; sobreCaixa = false; repaint(); }
            @Override public void mouseClicked(MouseEvent e) {
                // Only clicks inside the padded hit box toggle. A locked row ignores them.
                if (!travada && dentroDaCaixa(e.getPoint())) {
                    setMarcada(!marcada);
                }
            }
        });
        // Mouse por cima da CAIXA: cursor-mão e realce ouro (marcada ou não).
        addMouseMotionListener(new MouseMotionAdapter() {
            @Override public void mouseMoved(MouseEvent e) {
                boolean dentro = dentroDaCaixa(e.getPoint());
                if (dentro != sobreCaixa) {
                    sobreCaixa = dentro;
                    setCursor(Cursor.getPredefinedCursor(
                            dentro ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
                    repaint();
                }
            }
        });
    }

    /** A hit-box da caixa (com uma folga de 4 px em volta). */
    private boolean dentroDaCaixa(Point p) {
        // Same vertical centering as paintComponent, so the hit box follows the drawn box. E.g. h
        // 62 gives topo 22, hit x 8..34, y 18..44.
        int topo = (getHeight() - LADO_CAIXA) / 2;
        return p.x >= X_CAIXA - 4 && p.x <= X_CAIXA + LADO_CAIXA + 4
                && p.y >= topo - 4 && p.y <= topo + LADO_CAIXA + 4;
    }

    // ── Seleção ────────────────────────────────────────────────────────────

    public boolean isMarcada() { return marcada; }

    public void setMarcada(boolean marcada) {
        // Same value is a no-op, so aoMarcar runs only on a real change.
        if (this.marcada == marcada) return;
        this.marcada = marcada;
        repaint();
        if (aoMarcar != null) aoMarcar.run();
    }

    /** Define o que roda quando a marcação muda. */
    public void aoMarcar(Runnable aoMarcar) { this.aoMarcar = aoMarcar; }

    /** A alça de arrastar (≡) da linha. */
    public Component getPegador() { return pegador; }

    /**
     * Prepara um texto pra virar tooltip com largura fixa: embrulha em HTML
     * (escapando {@code <}, {@code >} e {@code &}) para o balão quebrar linha.
     */
    static String emBalao(String texto) {
        // The fixed 340px width makes the tooltip wrap. Escaping keeps a "<" in a file name or
        // message from being read as a tag.
        StringBuilder html = new StringBuilder("<html><body style='width:340px'>");
        for (int i = 0; i < texto.length(); i++) {
            char c = texto.charAt(i);
            if (c == '<') html.append("&lt;");
            else if (c == '>') html.append("&gt;");
            else if (c == '&') html.append("&amp;");
            else html.append(c);
        }
        return html.append("</body></html>").toString();
    }

    private String descricaoPadrao() {
        return tipo.descricao + " · " + TipoArquivo.tamanhoLegivel(arquivo.length());
    }

    public File getArquivo() { return arquivo; }

    /** Nome de origem do arquivo. */
    public String getNomeOriginal() { return nomeOriginal; }

    /**
     * Aponta a linha para outro arquivo. Quando {@code novaOrigem} é
     * {@code true}, o nome do novo arquivo passa a ser o nome de origem.
     */
    public void definirArquivo(File novo, boolean novaOrigem) {
        this.arquivo = novo;
        if (novaOrigem) this.nomeOriginal = novo.getName();
        rotuloNome.setText(novo.getName());
        rotuloNome.setToolTipText(novo.getName() + "  ·  clique para renomear");
        // A status detail, such as an error message, is kept over the type/size text when the file
        // changes.
        if (detalhe == null) rotuloDetalhe.setText(descricaoPadrao()); // só recompõe a descrição neutra do tipo/tamanho
        revalidate();
        repaint();
    }

    /** Atalho que não toca no nome de origem. */
    public void definirArquivo(File novo) { definirArquivo(novo, false); }

    /** Habilita/desabilita os botões ↑/↓ conforme a posição na lista. */
    public void definirPosicao(boolean primeira, boolean ultima) {
        botaoSubir.setEnabled(!primeira);
        botaoDescer.setEnabled(!ultima);
    }

    public TipoArquivo getTipo() { return tipo; }
    public Status getStatus() { return status; }
    public File getResultado() { return resultado; }

    /** Atualiza estado + detalhe (mensagem de erro ou confirmação). */
    public void definirStatus(Status status, String detalhe, File resultado) {
        // All three are replaced together. A null detail or resultado clears the previous one.
        this.status = status;
        this.detalhe = detalhe;
        this.resultado = resultado;
        switch (status) {
            case PENDENTE:
                pilula.definir("Pendente", Tema.textoSuave());
                break;
            case ASSINANDO:
                pilula.definir("Assinando…", Tema.info());
                break;
            case ASSINADO:
                pilula.definir("Assinado", Tema.sucesso());
                break;
            case ERRO:
                pilula.definir("Falhou", Tema.erro());
                break;
            case JA_ASSINADO:
                pilula.definir("Já assinado", Tema.aviso());
                break;
            default:
                break;
        }
        // sem detalhe, mostra a descrição neutra do tipo/tamanho
        String texto = detalhe != null ? detalhe : descricaoPadrao();
        rotuloDetalhe.setText(texto);
        rotuloDetalhe.setForeground(status == Status.ERRO ? Tema.erro() : Tema.textoSuave());
        // texto longo ganha tooltip com quebra de linha, mostrando-o por inteiro
        rotuloDetalhe.setToolTipText(texto.length() > 60 ? emBalao(texto) : null);
        // Assinando: SEM botões de remover/renomear.
        boolean parada = status != Status.ASSINANDO;
        // Visibility here is separate from the enabled flag set by travar and definirPosicao. A
        // row can be visible yet disabled.
        botaoRemover.setVisible(parada);
        // o arquivo já assinado não renomeia
        botaoRenomear.setVisible(parada && status != Status.ASSINADO);
        // assinando não faz sentido reordenar
        botaoSubir.setVisible(parada);
        botaoDescer.setVisible(parada);
        revalidate();
        repaint();
    }

    /** Trava/destrava as ações da linha (renomear, remover, reordenar, marcar). */
    public void travar(boolean travar) {
        botaoRemover.setEnabled(!travar);
        botaoRenomear.setEnabled(!travar);
        // travar(false) enables ↑/↓ regardless of position, overriding what definirPosicao set.
        botaoSubir.setEnabled(!travar);
        botaoDescer.setEnabled(!travar);
        pegador.setEnabled(!travar);
        rotuloNome.setCursor(Cursor.getPredefinedCursor(travar ? Cursor.DEFAULT_CURSOR : Cursor.HAND_CURSOR));
        // Also read by the name click and the checkbox click, which have no button to disable.
        this.travada = travar;
    }

    /** Reaplica as cores do estado, depois de uma troca de tema. */
    void recolorirStatus() {
        definirStatus(status, detalhe, resultado);
    }

    /** Volta ao estado inicial (pendente, sem detalhe nem resultado). */
    public void redefinir() {
        definirStatus(Status.PENDENTE, null, null);
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Paints on a copy, so color, stroke and font changes don't leak to other components. The
        // copy is disposed at the end.
        Graphics2D g2 = Tema.suavizar((Graphics2D) g.create());
        int w = getWidth(), h = getHeight();

        // realce do mouse
        if (sobre) {
            g2.setColor(Tema.cartaoSuave());
            g2.fill(new RoundRectangle2D.Float(0, 0, w, h, 16, 16));
        }

        // ── caixa de SELEÇÃO (esquerda) ────────────────────────────────────
        int topoCaixa = (h - LADO_CAIXA) / 2;
        RoundRectangle2D.Float caixa = new RoundRectangle2D.Float(
                X_CAIXA, topoCaixa, LADO_CAIXA, LADO_CAIXA, 6, 6);
        if (marcada) {
            g2.setColor(Tema.ouro());
            g2.fill(caixa);
            // o visto: escuro no tema escuro, branco no claro
            g2.setColor(Tema.isEscuro() ? new Color(0x14171D) : Color.WHITE);
            g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            Path2D.Float visto = new Path2D.Float();
            // The tick scales with LADO_CAIXA. With 18 it runs from (16.5, top+9.4) to (19.9,
            // top+13) to (26, top+5).
            visto.moveTo(X_CAIXA + 4.5f, topoCaixa + LADO_CAIXA * 0.52f);
            visto.lineTo(X_CAIXA + LADO_CAIXA * 0.44f, topoCaixa + LADO_CAIXA - 5f);
            visto.lineTo(X_CAIXA + LADO_CAIXA - 4f, topoCaixa + 5f);
            g2.draw(visto);
        } else {
            g2.setColor(sobreCaixa ? Tema.cartaoSuave() : Tema.cartao());
            g2.fill(caixa);
            g2.setColor(sobreCaixa ? Tema.ouro() : Tema.bordaForte());
            g2.setStroke(new BasicStroke(1.5f));
            g2.draw(caixa);
        }

        // ícone do tipo
        g2.setStroke(new BasicStroke(1f));
        // x 40 leaves a 10 px gap after the checkbox, which ends at 30.
        int tamIcone = 38, xIcone = 40, yIcone = (h - tamIcone) / 2;
        Color cor = tipo.cor();
        g2.setColor(Tema.alpha(cor, 40));
        g2.fill(new RoundRectangle2D.Float(xIcone, yIcone, tamIcone, tamIcone, 16, 16));
        g2.setColor(cor);
        g2.setFont(Tema.mini());
        FontMetrics fm = g2.getFontMetrics();
        // Centers the sigla both ways: the baseline goes at the vertical middle of the text height
        // plus its ascent.
        g2.drawString(tipo.sigla, xIcone + (tamIcone - fm.stringWidth(tipo.sigla)) / 2f,
                yIcone + (tamIcone - fm.getHeight()) / 2f + fm.getAscent());

        // separador inferior
        g2.setColor(Tema.borda());
        g2.drawLine(12, h - 1, w - 12, h - 1);
        g2.dispose();
    }
}
