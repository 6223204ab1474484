/*
 * Shows a modeless preview dialog for one file, opened and closed by the space bar, with at most
 * one open at a time through the static field aberta. The space bar works through a global key
 * dispatcher. alternar closes any open preview and then opens a new one, unless the same file was
 * asked for again. For audio and video, the constructor puts a PlayerMidia where the scroll pane
 * would be. For other files, carregar starts a SwingWorker that fills paginas with up to twelve
 * rendered PDF pages or one image, or otherwise sets the text in recado. Tela draws either
 * paginas.get(pagina) scaled to the window width or the lines of recado. dispose sets encerrada so
 * the PDF loop stops, stops the player and clears aberta.
 */
package com.galleto.assinador;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.FocusManager;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.text.JTextComponent;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Janela de pré-visualização, alternada pela barra de espaço. Mostra o nome do
 * arquivo no alto, o conteúdo no meio e, embaixo, a página e o tamanho.
 *
 * <p>Só uma de cada vez, para não empilhar janelas. A renderização do PDF
 * roda em segundo plano, então a janela abre na hora.</p>
 */
public final class Previa extends JDialog {

    /** A prévia aberta agora, se houver. */
    private static Previa aberta;

    /**
     * alternar reads this field to tell whether a second press is for the same file, which closes
     * the preview without reopening it.
     */
    private final File arquivo;
    private final JLabel titulo = new JLabel();
    private final JLabel rodape = Componentes.rotulo(" ", Tema.pequena(), Tema.textoFraco());
    private final Tela tela = new Tela();

    /** As páginas renderizadas aparecem aqui aos poucos, sem esperar o arquivo todo. */
    private final List<BufferedImage> paginas = new CopyOnWriteArrayList<>();
    /**
     * Index into paginas. Only virar changes it, on the event thread, and it keeps the value
     * between 0 and size-1.
     */
    private int pagina = 0;

    /** Marca que a janela foi fechada, para a renderização do PDF parar. */
    private volatile boolean encerrada;

    /** A mensagem mostrada quando não há página para desenhar. */
    private volatile String recado = "Carregando…";

    /** Quantas páginas mostrar no máximo. */
    private static final int MAXIMO_PAGINAS = 12;

    /**
     * Set only for media files. Whether it is null decides what the arrow keys do and whether
     * Enter is bound. dispose stops it and sets it back to null.
     */
    private PlayerMidia player;

    /**
     * Diz se o arquivo é áudio ou vídeo, que toca na própria espiada.
     *
     * @return {@code true} quando o arquivo é mídia
     */
    static boolean tocaNaEspiada(File arquivo) {
        // A null file is never media. The check looks only at the file name, not at the content.
        return arquivo != null && PlayerMidia.ehMidia(arquivo.getName());
    }

    @Override
    public void dispose() {
        // Set first, so the background PDF loop returns at its next page instead of rendering for
        // a window that is gone.
        encerrada = true;
        if (player != null) {
            player.encerrar();
            player = null;
        }
        // Clears the static field only while it still points to this instance, so closing an older
        // window never drops the reference to a newer one.
        if (aberta == this) {
            aberta = null;
        }
        super.dispose();
    }

    /**
     * Abre a pré-visualização do arquivo. Se já havia uma aberta, fecha essa; se
     * era do mesmo arquivo, só fecha.
     */
    public static void alternar(Window dono, File arquivo) {
        /* abre uma só de cada vez */
        if (aberta != null) {
            // The file is read before dispose, because dispose sets aberta to null and
            // aberta.arquivo would then have no object to read.
            File mesmo = aberta.arquivo;
            aberta.dispose();
            aberta = null;
            // Example: space on a.pdf opens it; space again on a.pdf closes it and returns; space
            // on b.pdf instead closes a.pdf and opens b.pdf.
            if (mesmo != null && mesmo.equals(arquivo)) return; // era o mesmo: só fecha
        }
        // The previous preview is already closed at this point, so a missing file or a folder just
        // leaves no preview open.
        if (arquivo == null || !arquivo.isFile()) return;
        aberta = new Previa(dono, arquivo);
        aberta.setVisible(true);
    }

    /**
     * Liga a barra de espaço para abrir a pré-visualização do arquivo sob o
     * ponteiro. Usa um despachador global de teclas.
     */
    public static void ligarAtalhoDeEspaco(Window principal, Supplier<File> quem) {
        // The dispatcher sees every key event of the application before any component does, and
        // returning true stops further dispatch. Each call to this method adds one more
        // dispatcher.
        KeyboardFocusManager.getCurrentKeyboardFocusManager()
                .addKeyEventDispatcher(new KeyEventDispatcher() {
                    @Override
                    public boolean dispatchKeyEvent(KeyEvent e) {
                        // Only a press of Space with no modifiers is handled. Shift+Space, key
                        // releases and other keys pass through untouched.
                        if (e.getID() != KeyEvent.KEY_PRESSED
                                || e.getKeyCode() != KeyEvent.VK_SPACE
                                || e.getModifiersEx() != 0) return false;
                        Window ja = janelaDe(e.getSource());
                        /* com a prévia em foco, o espaço a fecha */
                        if (aberta != null && ja == aberta) {
                            fechar();
                            return true;
                        }
                        /* fora disso, só responde na janela principal */
                        if (principal != null && ja != principal) return false;
                        // A focused text field keeps its spaces, so typing is not turned into a
                        // preview toggle.
                        if (FocusManager.getCurrentManager().getFocusOwner()
                                instanceof JTextComponent) return false;
                        // The supplier gives the file under the pointer. With no file, or a
                        // non-regular one, the event passes on as if unhandled.
                        File sel = quem.get();
                        if (sel == null || !sel.isFile()) return false;
                        alternar(principal, sel);
                        return true;
                    }
                });
    }

    /** A janela top-level de onde saiu o evento, qualquer que seja o componente. */
    private static Window janelaDe(Object origem) {
        // Anything that is neither a window nor a component gives null, which never matches aberta
        // and matches principal only when principal is also null.
        if (origem instanceof Window) return (Window) origem;
        if (origem instanceof Component) {
            return SwingUtilities.getWindowAncestor((Component) origem);
        }
        return null;
    }

    /** Fecha a pré-visualização se houver uma aberta. */
    public static void fechar() {
        if (aberta != null) { aberta.dispose(); aberta = null; }
    }

    private Previa(Window dono, File arquivo) {
        // The dialog is modeless, so the main window keeps focus and input, which lets the global
        // dispatcher keep toggling previews from it.
        super(dono, arquivo.getName(), ModalityType.MODELESS);
        this.arquivo = arquivo;

        JPanel raiz = new JPanel(new BorderLayout());
        raiz.setBackground(Tema.cartao());
        raiz.setBorder(BorderFactory.createLineBorder(Tema.borda(), 1));
        titulo.setText(arquivo.getName());
        titulo.setFont(Tema.corpoForte());
        titulo.setForeground(Tema.texto());
        JPanel barraTitulo = new JPanel(new BorderLayout());
        barraTitulo.setBackground(Tema.fundoBarra());
        barraTitulo.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, Tema.borda()),
                BorderFactory.createEmptyBorder(10, 14, 10, 14)));
        barraTitulo.add(titulo, BorderLayout.WEST);

        // The media branch below replaces this hint text.
        JLabel dica = Componentes.rotulo("espaço ou Esc para fechar", Tema.pequena(), Tema.textoFraco());
        barraTitulo.add(dica, BorderLayout.EAST);
        raiz.add(barraTitulo, BorderLayout.NORTH);

        JScrollPane rolagem = new JScrollPane(tela);
        rolagem.setBorder(BorderFactory.createEmptyBorder());
        rolagem.getViewport().setBackground(Tema.fundo());
        // The 24-pixel step matches Tela's unit increment.
        rolagem.getVerticalScrollBar().setUnitIncrement(24);
        Componentes.estilizarRolagem(rolagem);
        raiz.add(rolagem, BorderLayout.CENTER);

        /* barra de baixo: setas para virar a página e o rodapé com página e tamanho */
        JPanel fundoInf = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 8));
        fundoInf.setBackground(Tema.fundoBarra());
        fundoInf.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Tema.borda()));
        Componentes.BotaoIcone btAnt = new Componentes.BotaoIcone(Icone.Tipo.SETA_ESQUERDA, 26, false);
        // The arrow buttons call virar, which ignores moves past the first or last page.
        btAnt.addActionListener(ev -> virar(-1));
        Componentes.BotaoIcone btProx = new Componentes.BotaoIcone(Icone.Tipo.SETA_DIREITA, 26, false);
        btProx.addActionListener(ev -> virar(1));
        fundoInf.add(btAnt);
        fundoInf.add(rodape);
        fundoInf.add(btProx);
        raiz.add(fundoInf, BorderLayout.SOUTH);

        /*
         * Mídia (áudio/vídeo) toca aqui, na mesma janela: o player entra no
         * lugar da rolagem e as setas de página somem.
         */
        if (tocaNaEspiada(arquivo)) {
            List<PlayerMidia.Fonte> fontes = new ArrayList<>();
            fontes.add(new PlayerMidia.Fonte("Original", "", arquivo, arquivo.getName()));
            player = new PlayerMidia(fontes, 0);
            raiz.remove(rolagem);
            raiz.add(player, BorderLayout.CENTER);
            btAnt.setVisible(false);
            btProx.setVisible(false);
            dica.setText(Rotulos.dicaDaEspiadaComTocador(
                    Plataforma.atual().ehWindows()));
        }

        setContentPane(raiz);
        setUndecorated(false);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // The 720x780 size is the requested starting size, handed to Componentes.ajustarATela
        // together with the owner window.
        Componentes.ajustarATela(this, new Dimension(720, 780), null, dono);

        /* teclas: espaço e Esc fecham */
        JRootPane rp = getRootPane();
        // Bound with WHEN_IN_FOCUSED_WINDOW through liga, so Space and Esc work whichever child
        // component has focus.
        liga(rp, KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "fechar", ev -> fechar());
        liga(rp, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "fechar2", ev -> fechar());
        /*
         * Com mídia, as setas recuam/avançam cinco segundos e o Enter pausa ou
         * toca. Sem mídia, as setas viram a página.
         */
        liga(rp, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "ant",
                ev -> { if (player != null) player.pular(-5.0); else virar(-1); });
        liga(rp, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "prox",
                ev -> { if (player != null) player.pular(5.0); else virar(1); });
        if (player != null) {
            // The lambda checks player again because dispose can set it to null while the binding
            // still exists.
            liga(rp, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "tocar", ev -> { if (player != null) player.alternarTocar(); });
            // For media, paginas stays empty, so the footer shows only the file size.
            atualizarRodape();
        } else {
            carregar();
        }
    }

    private void liga(JComponent palco, KeyStroke tecla, String nome,
            Consumer<ActionEvent> acao) {
        // Each key gets its own action name, so "fechar" and "fechar2" are separate entries even
        // though both close the window.
        palco.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(tecla, nome);
        palco.getActionMap().put(nome, new AbstractAction() {
            private static final long serialVersionUID = 1L;
            @Override public void actionPerformed(ActionEvent ev) { acao.accept(ev); }
        });
    }

    private void virar(int delta) {
        // While nothing has been rendered yet, the page keys and buttons do nothing.
        if (paginas.isEmpty()) return;
        int nova = pagina + delta;
        // Example: with 3 pages and pagina 2, a delta of +1 gives 3, which is not less than size,
        // so the move is ignored.
        if (nova < 0 || nova >= paginas.size()) return;
        pagina = nova;
        atualizarRodape();
        // revalidate is needed as well as repaint, because Tela's preferred height depends on the
        // new page's aspect ratio.
        tela.revalidate();
        tela.repaint();
    }

    private void atualizarRodape() {
        // With zero or one page the footer shows only the size; with more it reads, for example,
        // "Página 2 de 5   ·   " followed by the size.
        if (paginas.isEmpty()) {
            rodape.setText(TipoArquivo.tamanhoLegivel(arquivo.length()));
        } else if (paginas.size() == 1) {
            /* uma página não tem o que contar: fica só o tamanho */
            rodape.setText(TipoArquivo.tamanhoLegivel(arquivo.length()));
        } else {
            rodape.setText("Página " + (pagina + 1) + " de " + paginas.size()
                    + "   ·   " + TipoArquivo.tamanhoLegivel(arquivo.length()));
        }
    }

    /** Renderiza o arquivo em segundo plano e desenha quando estiver pronto. */
    private void carregar() {
        // Shows the file size at once, before the worker starts.
        atualizarRodape();
        new SwingWorker<Void, Void>() {
            @Override protected Void doInBackground() {
                // The type is chosen in this order: pdf renders pages, p7s gets a fixed note, an
                // image read by Conversor becomes the only page, and anything else gets the text
                // from fichaDeMidia.
                String ext = TipoArquivo.extensaoDe(arquivo);
                try {
                    if ("pdf".equals(ext)) {
                        carregarPdf();
                    } else if ("p7s".equals(ext)) {
                        recado = "Arquivo assinado (.p7s).\nO conteúdo está embutido na assinatura.";
                    } else if (TipoArquivo.ehImagem(arquivo)) {
                        BufferedImage img = Conversor.lerImagemQualquer(arquivo);
                        if (img != null) paginas.add(img);
                        else recado = "Não foi possível abrir esta imagem.";
                    } else {
                        /* tudo que não é PDF nem imagem: ficha do arquivo (vídeo, etc). */
                        recado = fichaDeMidia();
                    }
                } catch (Throwable t) {
                    // Catching Throwable turns any failure in the worker, errors included, into
                    // the on-screen message instead of an empty window.
                    recado = "Não foi possível gerar a prévia.\n" + t.getMessage();
                }
                return null;
            }
            // done runs on the event thread after doInBackground. It refreshes the footer and the
            // size for every branch, including the image and text cases, which never schedule
            // their own refresh.
            @Override protected void done() {
                atualizarRodape();
                tela.revalidate();
                tela.repaint();
            }
        }.execute();
    }

    private void carregarPdf() throws Exception {
        // try-with-resources closes the document on every exit, including the early return when
        // the window closes.
        try (PDDocument doc = PDDocument.load(arquivo)) {
            PDFRenderer r = new PDFRenderer(doc);
            // Example: a 30-page PDF renders only pages 0 to 11.
            int total = Math.min(doc.getNumberOfPages(), MAXIMO_PAGINAS);
            for (int i = 0; i < total; i++) {
                if (encerrada) return; /* janela fechada: para de renderizar */
                // At 96 DPI an 8.5 by 11 inch page becomes 816 by 1056 pixels.
                BufferedImage pg = r.renderImageWithDPI(i, 96f, ImageType.RGB);
                paginas.add(pg);
                /* mostra a primeira página assim que existe */
                final int feita = i + 1;
                // Pages are added from the worker thread, which the copy-on-write list allows.
                // Only the first page schedules a refresh, so page 1 shows right away; later pages
                // show up in the count when done runs or when a page is turned.
                SwingUtilities.invokeLater(() -> {
                    if (feita == 1) { atualizarRodape(); tela.revalidate(); tela.repaint(); }
                });
            }
            /* Avisa se houver mais páginas do que mostramos. */
            if (doc.getNumberOfPages() > total) {
                recado = "Mostrando as " + total + " primeiras de "
                        + doc.getNumberOfPages() + " páginas.";
                SwingUtilities.invokeLater(() -> titulo.setText(arquivo.getName() + "   ·   " + recado));
            }
        }
    }

    /** Ficha de texto para tipos que não têm imagem para desenhar (áudio, vídeo). */
    private String fichaDeMidia() {
        StringBuilder sb = new StringBuilder();
        sb.append(arquivo.getName()).append("\n\n");
        sb.append("Tamanho: ").append(TipoArquivo.tamanhoLegivel(arquivo.length())).append('\n');
        double seg = Conversor.duracaoSegundos(arquivo);
        // Example: 125.7 seconds gives 125.7/60 = 2 minutes and 125.7 % 60 = 5 seconds once cut to
        // whole numbers. A duration of zero or less leaves the line out.
        if (seg > 0) {
            sb.append("Duração: ").append((long) (seg / 60)).append(" min ")
              .append((long) (seg % 60)).append(" s\n");
        }
        sb.append("\nÁudio e vídeo não têm imagem para mostrar aqui.");
        return sb.toString();
    }

    /** Painel que desenha a página atual ocupando a largura disponível. */
    private final class Tela extends JPanel implements Scrollable {
        private static final long serialVersionUID = 1L;

        Tela() {
            setBackground(Tema.fundo());
        }

        @Override public Dimension getPreferredSize() {
            // The fixed 600x400 size leaves room to draw the recado lines.
            if (paginas.isEmpty() || pagina >= paginas.size()) {
                return new Dimension(600, 400);
            }
            BufferedImage pg = paginas.get(pagina);
            // Leaves a 12-pixel margin on each side, with a floor of 200. Example: a parent width
            // of 824 gives 800, and an 816x1056 page then gets a height of 1056*800/816 = 1035,
            // for a preferred size of 800x1059.
            int larg = Math.max(200, getParent() == null ? 600 : getParent().getWidth() - 24);
            int alt = (int) (pg.getHeight() * ((double) larg / pg.getWidth()));
            return new Dimension(larg, alt + 24);
        }

        @Override protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            // Drawing goes to a copy of the graphics, so the hints set here do not leak out; the
            // copy is disposed at the end.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            Tema.suavizar(g2);

            if (!paginas.isEmpty() && pagina < paginas.size()) {
                BufferedImage pg = paginas.get(pagina);
                // Uses the panel's own width. Because the width tracks the viewport, this matches
                // the width getPreferredSize gave.
                int larg = getWidth() - 24;
                int alt = (int) (pg.getHeight() * ((double) larg / pg.getWidth()));
                int x = 12, y = 12;
                /* folha branca, a página por cima e a moldura */
                g2.setColor(Color.WHITE);
                g2.fillRect(x, y, larg, alt);
                g2.drawImage(pg, x, y, larg, alt, null);
                g2.setColor(Tema.borda());
                g2.drawRect(x, y, larg, alt);
            } else {
                g2.setColor(Tema.textoSuave());
                g2.setFont(Tema.corpo());
                int y = 60;
                // Each line break in recado starts a new line, 22 pixels below the last, starting
                // at y=60.
                for (String l : recado.split("\n")) {
                    g2.drawString(l, 24, y);
                    y += 22;
                }
            }
            g2.dispose();
        }

        /* Scrollable: acompanha a largura da janela e rola 24 px por vez */
        @Override public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }
        @Override public int getScrollableUnitIncrement(Rectangle v, int o, int d) { return 24; }
        @Override public int getScrollableBlockIncrement(Rectangle v, int o, int d) { return v.height; }
        /**
         * The width follows the viewport and the height comes from the preferred size, so only
         * vertical scrolling appears.
         */
        @Override public boolean getScrollableTracksViewportWidth() { return true; }
        @Override public boolean getScrollableTracksViewportHeight() { return false; }
    }
}
