/*
 * Shows a modal dialog where the user signs in, sees credit balance and plan, confirms e-mail,
 * recovers a password, changes plan, manages team quotas and reads the purchase statement.
 * `montar` clears the root panel and rebuilds header, tabs and footer from the current `Conta` in
 * `licenca`, and the handlers call it again after each action that changes the account. The Conta
 * and Planos tabs are built at once. The team and statement tabs register a builder by tab index
 * and run it in a `SwingWorker` the first time the tab is selected. After account changes, the
 * `aoMudar` callback (through `avisar`) lets the owner window refresh. Static helpers (`coluna`,
 * `rolar`, `rot`) give every tab the same width-tracking, vertically scrolling column of wrapping
 * labels.
 */
package com.galleto.assinador;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Conta, saldo e recarga.
 * 
 * <p>A compra acontece no site, não aqui: esta tela mostra o saldo e abre o navegador
 * no endereço de compra.</p>
 *
 * <p>Layout: o conteúdo de cada aba vai num único painel com BoxLayout vertical dentro de
 * um JScrollPane.</p>
 * 
 * @see Licenca
 */
public final class TelaConta extends JDialog {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Source of all account state and server calls (login, sync, plan change, raw API calls);
     * `montar` rereads `getConta()` from it on every rebuild, so nothing about the account is
     * cached in this dialog except `emailDoServidor`.
     */
    private final Licenca licenca;
    private final Caixa   caixa;
    /**
     * May be null: `avisar` checks before running it, so callers may pass no callback.
     */
    private final Runnable aoMudar;
    
    /** Painel raiz do diálogo. Reconstruído ao mudar o estado da conta. */
    private JPanel corpo;

    /**
     * Cria o diálogo. Deve ser chamado da EDT.
     * 
     * @param dono janela proprietária
     * @param licenca licença em uso
     * @param aoMudar executado quando o saldo ou o estado da conta muda, para a tela
     *        principal atualizar o cabeçalho e destravar/travar os botões
     */
    public TelaConta(Window dono, Licenca licenca, Runnable aoMudar) {
        // Application-modal, so the constructor's caller is blocked from interacting with other
        // windows while the dialog is open, and handlers that call the network from the EDT freeze
        // only this dialog's repainting.
        super(dono, "Conta · LexSigner", ModalityType.APPLICATION_MODAL);
        this.licenca  = licenca;
        this.caixa    = new Caixa(licenca);
        this.aoMudar  = aoMudar;

        // Disposing on close releases the dialog; since it is rebuilt in place by `montar`,
        // nothing is kept for reopening, and a new instance starts with `emailDoServidor` unknown
        // again.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // BorderLayout lets `montar` place the header in NORTH, the tabs in CENTER and the footer
        // in SOUTH; each rebuild adds into these same three regions after `removeAll`.
        corpo = new JPanel(new BorderLayout());
        corpo.setBackground(Tema.fundo());
        corpo.setBorder(BorderFactory.createEmptyBorder(22, 24, 20, 24));
        setContentPane(corpo);

        // Must run before `setSize` and `setLocationRelativeTo` only so that the first layout
        // already has content; the fixed 560×620 size does not depend on it.
        montar();

        setSize(560, 620);
        setLocationRelativeTo(dono);
    }

    /**
     * Reconstrói o conteúdo. Chamado na abertura e depois de cada ação que muda o estado
     * (entrar, sair, confirmar e-mail, recargar) — é o que troca a tela de login pela de
     * conta no lugar, sem fechar o diálogo.
     */
    private void montar() {
        // Clearing first is what lets a rebuild swap the sign-in form for the account view without
        // closing the dialog; without it the new header, tabs and footer would pile on top of the
        // old ones in the same BorderLayout regions.
        corpo.removeAll();
        Conta conta = licenca.getConta();
        
    // Cabeçalho: nome da conta.

        JPanel cab = new JPanel(new BorderLayout());
        cab.setOpaque(false);

        // Signed in: the account name, or the e-mail when the name is empty; signed out: the fixed
        // "Sua conta". Example: nome "" and email "a@b" gives "a@b".
        String titulo = conta.estaAutenticada()
                ? (conta.nome.isEmpty() ? conta.email : conta.nome)
                : "Sua conta";

        cab.add(Componentes.rotulo(titulo, Tema.titulo(), Tema.texto()), BorderLayout.WEST);
        corpo.add(cab, BorderLayout.NORTH);

    // Abas.

        JTabbedPane abas = new JTabbedPane();
        abas.setFont(Tema.pequena());
        abas.setOpaque(true);
        abas.setBackground(Tema.fundo());
        abas.setForeground(Tema.texto());
        abas.setBorder(BorderFactory.createEmptyBorder());
        
    // Conta e Planos já vêm montados. Usuários e Extrato entram como painel provisório e
    // trocam na primeira vez que a aba abre, para não buscar na API o que nem está na tela.
        abas.addTab("Conta",   painelConta());
        // Tabs are only appended, so indices follow insertion order: a signed-in manager gets
        // Conta 0, Usuários 1, Planos 2, Extrato 3; a signed-in non-manager gets Conta 0, Planos
        // 1, Extrato 2; signed out gives only Conta and Planos.
        if (conta.estaAutenticada() && conta.podeGerenciar)
            abaPreguicosa(abas, "Usuários", this::painelUsuarios);
        abas.addTab("Planos",  painelPlanos());
        if (conta.estaAutenticada())
            abaPreguicosa(abas, "Extrato", this::painelExtrato);
        
        corpo.add(abas, BorderLayout.CENTER);
        
        // Attached after every `addTab`, so the automatic selection of tab 0 during construction
        // does not fire it; tab 0 (Conta) is never in `pendentes`, so the first load only ever
        // happens on a user's tab change.
        abas.addChangeListener(e -> carregarAbaSePreciso(abas));

    // Rodapé.

        JPanel rodape = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        rodape.setOpaque(false);
        rodape.setBorder(BorderFactory.createEmptyBorder(14, 0, 0, 0));
        Componentes.Botao fechar = new Componentes.Botao("Fechar", Componentes.Estilo.SECUNDARIO);
        fechar.addActionListener(e -> dispose());
        rodape.add(fechar);
        corpo.add(rodape, BorderLayout.SOUTH);

        // The root panel is already visible after the first rebuild, so adding and removing
        // children requires revalidate to relayout and repaint to clear the old drawing.
        corpo.revalidate();
        corpo.repaint();
    }

// ─── Aba Conta ─────────────────────────────────────────────────────────────────────────

    private JComponent painelConta() {
        // Read once per build; every value shown in this tab is a snapshot from this moment,
        // refreshed only by the next `montar`.
        Conta conta = licenca.getConta();

        JPanel col = coluna();
        
    // Saldo em destaque.
        
        col.add(caixaSaldo(conta));
        col.add(Componentes.espaco(16));

        // Signed-out branch builds the login form; the signed-in branch below shows details and
        // actions. Both end in the same `rolar(col)`.
        if (!conta.estaAutenticada()) {
            
        // Não autenticado: explica o que é uma conta antes de oferecer o formulário.
            
            col.add(rot("Entrar", Tema.corpoForte(), Tema.texto()));
            col.add(Componentes.espaco(8));
            col.add(rot(
                    "A conta é criada no site da LexSigner, onde ficam os planos e a "
                  + "recarga. Aqui no aplicativo você entra com ela.\n\nEntrar faz o saldo "
                  + "do escritório acompanhar você em qualquer computador, e permite ao "
                  + "responsável administrar as cotas de cada usuário.",
                    Tema.pequena(), Tema.textoSuave()));
            col.add(Componentes.espaco(12));
            
            JTextField    email = Componentes.campoTexto();
            // A maximum height of 34 keeps the vertical BoxLayout from stretching the fields to
            // fill spare height, while the unbounded width lets them span the column.
            email.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
            JPasswordField senha = Componentes.campoSenha();
            senha.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
            
            col.add(rot("E-mail", Tema.pequena(), Tema.textoSuave()));
            col.add(Componentes.espaco(4));
            col.add(email);
            col.add(Componentes.espaco(8));
            col.add(rot("Senha", Tema.pequena(), Tema.textoSuave()));
            col.add(Componentes.espaco(4));
            col.add(senha);
            col.add(Componentes.espaco(12));

            // Starts as a single space so the label already occupies one text line; setting a
            // message later does not push the layout down.
            JLabel     aviso = rot(" ", Tema.pequena(), Tema.erro());
            Componentes.Botao entrar = new Componentes.Botao("Entrar", Componentes.Estilo.PRIMARIO);
            entrar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
            entrar.setAlignmentX(Component.LEFT_ALIGNMENT);
            entrar.addActionListener(e -> {
                aviso.setText("Entrando…");
                // `entrar` returns null on success or a readable error. It runs synchronously on
                // the EDT; the e-mail is trimmed, the password is passed as the char array from
                // the field.
                String erro = licenca.entrar(email.getText().trim(), senha.getPassword());
                if (erro == null) {
                    // On success the connection check, the owner notification and the rebuild
                    // happen in that order, so the owner window and this dialog both reflect the
                    // signed-in account; the rebuild discards these fields and this button.
                    licenca.conferirConexaoAgora();
                    avisar();
                    montar();    // passa à aba Conta já autenticada
                } else {
                    // The error becomes HTML so it wraps; '<' is turned into an entity so text
                    // from the error is not read as tags.
                    aviso.setText("<html>" + erro.replace("<", "&lt;") + "</html>");
                }
            });
            // Pressing Enter in the password field triggers the same handler as clicking "Entrar".
            senha.addActionListener(e -> entrar.doClick());
            col.add(entrar);
            col.add(Componentes.espaco(8));

            Componentes.Botao criar = new Componentes.Botao("Criar conta no site",
                    Componentes.Estilo.SECUNDARIO);
            criar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
            criar.setAlignmentX(Component.LEFT_ALIGNMENT);
            criar.addActionListener(e -> abrirNavegador("https://portal-assinaturas.example/cadastro/"));
            col.add(criar);
            col.add(Componentes.espaco(8));

            Componentes.Botao google =
                    new Componentes.Botao("Entrar com Google", Componentes.Estilo.SECUNDARIO);
            google.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
            google.setAlignmentX(Component.LEFT_ALIGNMENT);
            // This button does not sign in; it only shows an informational dialog.
            google.addActionListener(e -> Dialogos.informar(this, "Entrar com Google",
                    "O acesso pelo Google depende de um identificador de aplicativo "
                  + "registrado no Google Cloud, no CNPJ do escritório.\n\n"
                  + "Assim que esse identificador existir, este botão abre o navegador, "
                  + "recebe a credencial e entra sem senha. O resto do programa já está "
                  + "preparado para isso."));
            col.add(google);
            col.add(Componentes.espaco(8));

            Componentes.Botao esqueci = new Componentes.Botao("Esqueci minha senha",
                    Componentes.Estilo.FANTASMA);
            esqueci.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
            esqueci.setAlignmentX(Component.LEFT_ALIGNMENT);
            // Passes the e-mail typed so far, trimmed, so the recovery dialog starts prefilled; an
            // empty field simply opens it blank.
            esqueci.addActionListener(e -> recuperarSenha(email.getText().trim()));
            col.add(esqueci);

            Componentes.Botao diagnostico = new Componentes.Botao(
                    "Testar conexão com o servidor", Componentes.Estilo.FANTASMA);
            diagnostico.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
            diagnostico.setAlignmentX(Component.LEFT_ALIGNMENT);
            diagnostico.addActionListener(e -> mostrarDiagnostico());
            col.add(diagnostico);
            col.add(Componentes.espaco(6));

            col.add(aviso);

        } else {
            
        // Autenticado. Confirmação de e-mail pendente vem antes do resto: sem ela, esquecer
        // a senha vira um problema sem saída.
            
            if (!conta.emailConfirmado) {
                // Shown only while the e-mail is unconfirmed and placed above the details, so it
                // is the first thing a signed-in user sees after the balance.
                col.add(caixaConfirmacao(conta));
                col.add(Componentes.espaco(14));
            }

            // An empty office name is shown as a dash rather than a blank value on the right side
            // of the row.
            col.add(linhaInfo("Escritório", conta.escritorioNome.isEmpty() ? "—" : conta.escritorioNome));
            col.add(linhaInfo("E-mail", conta.email
                    + (conta.emailConfirmado ? "  ✓ confirmado" : "  · não confirmado")));
            col.add(linhaInfo("Perfil", conta.podeGerenciar ? "Responsável (master)" : "Usuário comum"));
            col.add(linhaInfo("Plano vigente", nomePlano(conta)));
            col.add(linhaInfo("Créditos", String.valueOf(conta.creditos)));
            // Only a positive monthly quota gets its own row; zero means no per-user limit, so the
            // row is omitted. Example: used 7, quota 20, exceeded → "7 de 20 remessas  ·
            // esgotada".
            if (conta.cotaMensal > 0)
                col.add(linhaInfo("Cota do mês",
                        conta.usadosNoMes + " de " + conta.cotaMensal + " remessas"
                        + (conta.cotaEstourada ? "  · esgotada" : "")));

            // `licenca.pendentes()` counts unsynced batches, not the `pendentes` tab map of this
            // class. A non-empty stop reason marks the queue as stopped and adds a second row with
            // that reason.
            if (licenca.pendentes() > 0) {
                String motivo = licenca.motivoDaFilaParada();
                col.add(linhaInfo("A sincronizar",
                        licenca.pendentes() + " remessa(s)"
                                + (motivo.isEmpty() ? "" : " — PARADA")));
                if (!motivo.isEmpty())
                    col.add(linhaInfo("Motivo", motivo));
            }

            col.add(Componentes.espaco(14));

            JPanel acoes = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
            acoes.setOpaque(false);
            acoes.setAlignmentX(Component.LEFT_ALIGNMENT);
            acoes.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
            Componentes.Botao atualizar = new Componentes.Botao("Atualizar saldo",
                    Componentes.Estilo.SECUNDARIO);
            // Even when sync fails, the error is shown and then the owner is notified and the
            // dialog rebuilt, so whatever partial state `licenca` now holds is displayed.
            atualizar.addActionListener(e -> {
                String erro = licenca.sincronizar();
                if (erro != null)
                    Dialogos.alertar(this, "Não foi possível atualizar", erro);
                avisar();
                montar();
            });
            
        // A compra é feita no site.
            
            Componentes.Botao comprar = new Componentes.Botao("Comprar créditos",
                    Componentes.Estilo.PRIMARIO);
            comprar.addActionListener(e -> abrirNavegador("https://portal-assinaturas.example/creditos/"));

            Componentes.Botao sair = new Componentes.Botao("Sair da conta",
                    Componentes.Estilo.FANTASMA);
            sair.addActionListener(e -> {
                // The owner window is looked up before disposing; the account is then signed out
                // through the main window only when the owner is a `JanelaPrincipal`, otherwise
                // the dialog just closes.
                Window dono = SwingUtilities.getWindowAncestor(this);
                dispose();
                if (dono instanceof JanelaPrincipal jp)
                    jp.sairDaConta();
            });
            
            // Buttons are added in visual order (buy first, refresh second), which differs from
            // the order in which they are created above.
            acoes.add(comprar);
            acoes.add(atualizar);
            col.add(acoes);
            col.add(Componentes.espaco(8));

            JPanel acoes2 = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
            acoes2.setOpaque(false);
            acoes2.setAlignmentX(Component.LEFT_ALIGNMENT);
            acoes2.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
            Componentes.Botao testar = new Componentes.Botao("Testar conexão",
                    Componentes.Estilo.FANTASMA);
            testar.addActionListener(e -> mostrarDiagnostico());
            acoes2.add(testar);
            acoes2.add(sair);
            col.add(acoes2);
        }

        // Every branch returns the column wrapped in the shared vertical scroller so long content
        // scrolls instead of being cut off.
        return rolar(col);
    }

    /**
     * Se o servidor envia e-mail. Consultado uma vez e guardado enquanto o diálogo existe.
     *
     * @return a resposta de {@link Licenca#servidorEnviaEmail()}
     */
    private boolean emailLigado() {
        // Null means "not asked yet"; the first call queries the server and later calls, including
        // those from rebuilds by `montar`, reuse the answer for the dialog's lifetime.
        if (emailDoServidor == null)
            emailDoServidor = licenca.servidorEnviaEmail();

        return emailDoServidor;
    }

    /**
     * `Boolean` rather than `boolean` so that null can mark the not-yet-queried state used by
     * `emailLigado`.
     */
    private Boolean emailDoServidor;

    /** Saldo em destaque, com a explicação do que ele significa. */
    private JComponent caixaSaldo(Conta conta) {
        JPanel card = new JPanel();
        card.setOpaque(false);
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The card uses 14-pixel insets on each side, which is why its labels wrap at 344 pixels:
        // the 372-pixel column width minus 14 + 14.
        card.setBorder(new Componentes.BordaArredondada(Tema.RAIO_PEQ,
                new Insets(14, 14, 14, 14)));

        // Text and colour both depend on the sign of the balance. Example: 1 → "1 crédito" in
        // gold; 0 → "0 créditos" in the warning colour; -3 → "sem créditos" in the error colour.
        int s = conta.creditos;
        JLabel n = rot((s >= 0 ? s + (s == 1 ? " crédito" : " créditos") : "sem créditos"),
                Tema.titulo(),
                s > 0 ? Tema.ouro() : (s == 0 ? Tema.aviso() : Tema.erro()),
                344);
        card.add(n);
        
        card.add(Componentes.espaco(4));
        
        String info;
        
        // A negative balance takes precedence over the plan: it explains the overage from
        // `conta.excedente()` whatever the plan is; only non-negative balances reach the
        // plan-specific texts.
        if (s < 0) {
            info = conta.excedente() + " remessa(s) além do contratado. Nada foi bloqueado: "
                 + "o excedente entra na próxima fatura.";
        } else if ("teste".equals(conta.plano)) {
            info = "Plano gratuito: 10 remessas de entrada e mais 1 a cada mês. Cada remessa "
                 + "processada consome um crédito, não importa quantos arquivos ela tenha.";
        } else {
            info = "Cada remessa processada consome um crédito, não importa quantos "
                 + "arquivos ela tenha.";
        }
        
        card.add(rot(info, Tema.pequena(), Tema.textoSuave(), 344));
        
        return card;
    }
    
// ─── Aba Caixa de entrada ──────────────────────────────────────────────────────────────

    /**
     * Pedidos de assinatura recebidos, lidos de {@link Caixa#atualizar()}. Se a leitura
     * falha, mostra o erro no lugar da lista.
     */
    private JComponent painelCaixa() {
        
        // Lists incoming requests from `caixa`. The early returns give one message per case in
        // order: not available (not signed in), read error, empty list, and otherwise one card per
        // item.
        JPanel col = coluna();
        col.add(rot("Caixa de entrada", Tema.corpoForte(), Tema.texto()));
        col.add(Componentes.espaco(8));
        col.add(rot(
                "Pedidos de assinatura, convites de co-assinatura e avisos de arquivo "
              + "assinado.\n\nO documento não passa por aqui: ele fica no Google Drive ou "
              + "no pasta do próprio escritório. O que viaja é o recado, o endereço do "
              + "arquivo e o resumo (hash) do conteúdo. Antes de assinar, o programa "
              + "confere se o arquivo baixado é exatamente o que foi pedido — se alguém "
              + "trocou o documento no caminho, a assinatura não acontece.",
                Tema.pequena(), Tema.textoSuave()));
        col.add(Componentes.espaco(14));
        
        if (!caixa.disponivel()) {
            col.add(rot(
                    "Entre na sua conta, na aba “Conta”, para ver os pedidos.",
                    Tema.pequena(), Tema.aviso()));
            return rolar(col);
        }
        
        // `atualizar` returns null on success or an error text; only after a null does
        // `getItens()` hold the list to render.
        String erro = caixa.atualizar();
        
        if (erro != null) {
            col.add(rot(erro, Tema.pequena(), Tema.aviso()));
            return rolar(col);
        }
        
        if (caixa.getItens().isEmpty()) {
            col.add(rot("Nada por enquanto.", Tema.pequena(), Tema.textoSuave()));
            return rolar(col);
        }
        
        for (Pedido p : caixa.getItens())
            col.add(cartaoPedido(p));

        return rolar(col);
    }

    /** Cartão de um pedido da caixa: remetente, arquivo, origem e estado. */
    private JComponent cartaoPedido(Pedido p) {

        JPanel card = new JPanel();
        card.setOpaque(false);
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.setBorder(new Componentes.BordaArredondada(Tema.RAIO_PEQ,
                new Insets(12, 12, 12, 12)));

        // Sender shown by name, falling back to the e-mail when the name is empty.
        String de = p.deNome.isEmpty() ? p.deEmail : p.deNome;
        card.add(rot(de + " " + p.descricaoDoTipo(), Tema.corpoForte(), Tema.texto()));

        card.add(Componentes.espaco(3));
        card.add(rot(p.arquivoNome + "  ·  "
                + TipoArquivo.tamanhoLegivel(p.arquivoBytes) + "  ·  "
                + (p.origem == Pedido.Origem.GOOGLE_DRIVE ? "Google Drive" : "pasta local"),
                Tema.pequena(), Tema.ouro()));

        if (!p.observacao.isEmpty()) {
            card.add(Componentes.espaco(4));
            card.add(rot(p.observacao, Tema.pequena(), Tema.textoSuave()));
        }

        card.add(Componentes.espaco(4));
        // The state is the enum constant name lower-cased with `Locale.ROOT`, so the result does
        // not depend on the user's locale; pending items get the warning colour.
        card.add(rot("Estado: " + p.estado.name().toLowerCase(Locale.ROOT),
                Tema.pequena(), p.pendente() ? Tema.aviso() : Tema.textoSuave()));

        JPanel wrap = new JPanel(new BorderLayout());
        wrap.setOpaque(false);
        wrap.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Caps the wrapper at 150 pixels high so the vertical BoxLayout does not stretch a card;
        // the 10-pixel bottom border spaces consecutive cards.
        wrap.setMaximumSize(new Dimension(Integer.MAX_VALUE, 150));
        wrap.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        wrap.add(card, BorderLayout.CENTER);
        return wrap;
    }

// ─── Abas montadas sob demanda ─────────────────────────────────────────────────────────

    /**
     * Receitas de montagem por posição de aba, guardadas para a primeira abertura: o painel
     * de uma aba que nunca é vista não faz chamada à rede.
     */
    private final Map<Integer, Supplier<JComponent>> pendentes = new HashMap<>();

    /**
     * Adds a placeholder tab and stores the builder under that tab's index, which is the last one
     * because tabs are only appended; `carregarAbaSePreciso` later looks the builder up by the
     * selected index.
     */
    private void abaPreguicosa(JTabbedPane abas, String titulo, Supplier<JComponent> monta) {
        JPanel espera = coluna();
        espera.add(rot("Carregando…", Tema.corpo(), Tema.textoSuave()));
        abas.addTab(titulo, rolar(espera));
        pendentes.put(abas.getTabCount() - 1, monta);
    }

    /**
     * Troca o painel provisório pelo montado na primeira vez que a aba abre. Fora da EDT: a
     * tela já está na janela e a chamada à rede acontece sem travá-la.
     */
    private void carregarAbaSePreciso(JTabbedPane abas) {
        int posicao = abas.getSelectedIndex();
        // `remove` instead of `get` makes loading happen once: reselecting the tab finds nothing
        // and returns, so the built panel stays. A null result also covers tabs that were never
        // lazy, such as Conta and Planos.
        Supplier<JComponent> monta = pendentes.remove(posicao);
        if (monta == null) return;
        new SwingWorker<JComponent, Void>() {
            // The builder, with its API call, runs on the worker thread so the dialog stays
            // responsive while the placeholder shows "Carregando…".
            @Override protected JComponent doInBackground() {
                return monta.get();
            }
            @Override protected void done() {
                try {
                    // `get()` rethrows a failure of the builder wrapped in an exception, which
                    // lands in the catch below and replaces the placeholder with an error message
                    // instead of leaving "Carregando…".
                    JComponent painel = get();
                    // Index guard: the tab is replaced only if that position still exists in this
                    // tab pane when the worker finishes.
                    if (posicao < abas.getTabCount())
                        abas.setComponentAt(posicao, painel);
                } catch (Exception e) {
                    JPanel espera = coluna();
                    espera.add(rot("Não foi possível carregar: " + Licenca.mensagemDe(e),
                            Tema.pequena(), Tema.aviso()));
                    if (posicao < abas.getTabCount())
                        abas.setComponentAt(posicao, rolar(espera));
                }
            }
        }.execute();
    }

// ─── Aba Usuários (responsável) ────────────────────────────────────────────────────────

    /**
     * Equipe do escritório e suas cotas. Cada pessoa consome das remessas, mas o débito sai
     * do saldo do escritório.
     */
    private JComponent painelUsuarios() {
        
        JPanel col = coluna();
        col.add(rot("Usuários do escritório", Tema.corpoForte(), Tema.texto()));
        col.add(Componentes.espaco(8));
        col.add(rot(
                "Os créditos são do escritório. Cada pessoa entra com a própria conta e "
              + "assina com o próprio certificado — o LexSigner nunca guarda nem "
              + "compartilha certificado entre pessoas.\n\nA cota limita quantas remessas "
              + "cada um pode consumir por mês. Zero significa sem limite, dentro do saldo "
              + "do escritório.",
                Tema.pequena(), Tema.textoSuave()));
        col.add(Componentes.espaco(14));

        // Checked again here because the builder can run after the account state has changed; a
        // signed-out user gets a warning instead of an API call.
        if (!licenca.getConta().estaAutenticada()) {
            col.add(rot("Entre na sua conta para administrar a equipe.",
                    Tema.pequena(), Tema.aviso()));
            return rolar(col);
        }

        String erro = carregarEquipe();
        if (erro != null) {
            col.add(rot("Não foi possível carregar a equipe: " + erro,
                    Tema.pequena(), Tema.aviso()));
            col.add(Componentes.espaco(10));
            Componentes.Botao tentar = new Componentes.Botao("Tentar de novo",
                    Componentes.Estilo.SECUNDARIO);
            tentar.setAlignmentX(Component.LEFT_ALIGNMENT);
            // Retrying rebuilds the whole dialog through `montar`: the new tab pane starts on
            // Conta with a fresh placeholder for this tab, so the team is fetched again when the
            // tab is next opened.
            tentar.addActionListener(e -> montar());
            col.add(tentar);
            return rolar(col);
        }

        // Reads `equipe` as just filled by `carregarEquipe`; the list is only iterated when that
        // call returned null.
        for (Usuario u : equipe) {
            col.add(linhaUsuario(u));
            col.add(Componentes.espaco(8));
        }

        col.add(Componentes.espaco(6));
        Componentes.Botao cadastrar = new Componentes.Botao("Cadastrar usuário",
                Componentes.Estilo.PRIMARIO);
        cadastrar.setAlignmentX(Component.LEFT_ALIGNMENT);
        cadastrar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
        cadastrar.addActionListener(e -> cadastrarUsuario());
        col.add(cadastrar);

        return rolar(col);
    }

    /** Uma pessoa da equipe, como o servidor a descreve. */
    private static final class Usuario {
        /**
         * Text fields start empty rather than null, so the display code can call `isEmpty` and
         * concatenate without null checks.
         */
        String  email = "";
        String  nome  = "";
        String  papel = "";
        int     cotaMensal;
        int     usadosNoMes;
        boolean emailConfirmado;
        boolean suspenso;
    }

    /** Equipe carregada da API na última consulta. */
    private final List<Usuario> equipe = new ArrayList<>();

    /** Largura do texto nas colunas, em pixels. */
    private static final int LARGURA_COLUNA = 372;

    private String carregarEquipe() {
        // Cleared before the call, so a failure leaves the list empty or partly filled; the caller
        // only renders it when null is returned.
        equipe.clear();
        try {
            String json = licenca.chamarApi("GET", "/api/usuarios", null);
            for (String item : Json.lerLista(json, "usuarios")) {
                Map<String, String> o = Json.lerObjeto(item);
                Usuario u = new Usuario();
                u.email            = valor(o, "email");
                u.nome             = valor(o, "nome");
                u.papel            = valor(o, "papel");
                u.cotaMensal       = numero(o, "cotaMensal");
                u.usadosNoMes      = numero(o, "usadosNoMes");
                // Booleans count as true only for the text "true" in any case; a missing field
                // reads as "" and so as false.
                u.emailConfirmado  = "true".equalsIgnoreCase(valor(o, "emailConfirmado"));
                u.suspenso         = "true".equalsIgnoreCase(valor(o, "suspenso"));
                equipe.add(u);
            }
            return null;
        } catch (Exception e) {
            // Any failure, from the HTTP call or from parsing, becomes a message string; null
            // return is the success signal.
            return Licenca.mensagemDe(e);
        }
    }

    private static String valor(Map<String, String> o, String campo) {
        String v = o.get(campo);
        // A missing key yields "" instead of null, which the callers rely on for `isEmpty`,
        // `equals` and concatenation.
        return v == null ? "" : v;
    }

    /** Leitura tolerante: campo ausente conta como zero, não como erro. */
    private static int numero(Map<String, String> o, String campo) {
        // Trims then parses; `NumberFormatException` is a `RuntimeException`, so bad text also
        // yields 0. Example: " 12 " → 12, "" → 0, "12.5" → 0.
        try { return Integer.parseInt(valor(o, campo).trim()); }
        catch (RuntimeException e) { return 0; }
    }

    /** O responsável da conta não recebe botões de cota nem de suspensão. */
    private JComponent linhaUsuario(Usuario u) {
        JPanel card = new JPanel();
        card.setOpaque(false);
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.setBorder(new Componentes.BordaArredondada(Tema.RAIO_PEQ, new Insets(12, 12, 12, 12)));
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 132));

        // Role match is case-insensitive, so "master" and "Master" both hide the quota and
        // suspension buttons.
        boolean master = "MASTER".equalsIgnoreCase(u.papel);

        // Suspended users are drawn in the faint colour; cards wrap at 348 pixels, the 372 column
        // minus the 12 + 12 insets.
        card.add(rot((u.nome.isEmpty() ? u.email : u.nome)
                        + (master ? "  ·  responsável" : "")
                        + (u.suspenso ? "  ·  suspenso" : ""),
                Tema.corpoForte(), u.suspenso ? Tema.textoFraco() : Tema.texto(), 348));
        card.add(rot(u.email + (u.emailConfirmado ? "" : "  ·  e-mail não confirmado"),
                Tema.pequena(), Tema.textoSuave(), 348));

        card.add(Componentes.espaco(4));
        // A quota of zero or less is shown as "no own limit". Example: used 3, quota 10 → "3 de 10
        // remessas neste mês".
        card.add(rot(u.cotaMensal > 0
                        ? u.usadosNoMes + " de " + u.cotaMensal + " remessas neste mês"
                        : u.usadosNoMes + " remessas neste mês · sem limite próprio",
                Tema.pequena(), Tema.textoSuave(), 348));

        if (!master) {
            card.add(Componentes.espaco(8));
            JPanel linha = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
            linha.setOpaque(false);
            linha.setAlignmentX(Component.LEFT_ALIGNMENT);

            Componentes.Botao cota = new Componentes.Botao("Mudar cota",
                    Componentes.Estilo.SECUNDARIO);
            cota.setFont(Tema.pequena());
            cota.addActionListener(e -> mudarCota(u));

            Componentes.Botao suspender = new Componentes.Botao(
                    u.suspenso ? "Reativar" : "Suspender",
                    u.suspenso ? Componentes.Estilo.SECUNDARIO : Componentes.Estilo.PERIGO);
            suspender.setFont(Tema.pequena());
            // Toggles: sends the opposite of the current flag and no quota (null), so only the
            // suspension field is included in the request.
            suspender.addActionListener(e -> alterarUsuario(u.email, null, !u.suspenso));

            linha.add(cota);
            linha.add(suspender);
            card.add(linha);
        }
        return card;
    }

    private void mudarCota(Usuario u) {
        String atual = String.valueOf(u.cotaMensal);
        // With no selection values the input dialog shows a text field and returns its text as a
        // `String`, or null on cancel, which is why the cast is made.
        String nova = (String) JOptionPane.showInputDialog(this,
                "Quantas remessas " + (u.nome.isEmpty() ? u.email : u.nome)
                        + " pode fazer por mês?\n\nZero = sem limite próprio (usa o saldo do "
                        + "escritório).",
                "Cota mensal", JOptionPane.PLAIN_MESSAGE, null, null, atual);
        if (nova == null) return;                         // cancelou: não mexe
        // All non-digits are stripped, and an empty result becomes "0". Example: "1.000" → "1000",
        // "-5" → "5", "abc" → "0". The result is always digits only, which the raw append in
        // `alterarUsuario` relies on.
        String limpo = nova.replaceAll("[^0-9]", "");
        alterarUsuario(u.email, limpo.isEmpty() ? "0" : limpo, null);
    }

    private void alterarUsuario(String email, String cotaMensal, Boolean suspenso) {
        // The local `corpo` shadows the root-panel field of the same name; here it is the request
        // body. Null arguments are left out, so the body carries only the fields being changed,
        // e.g. {"email":…,"suspenso":true}.
        StringBuilder corpo = new StringBuilder("{\"email\":").append(Json.texto(email));
        if (cotaMensal != null) corpo.append(",\"cotaMensal\":").append(cotaMensal);
        if (suspenso   != null) corpo.append(",\"suspenso\":").append(suspenso.booleanValue());
        corpo.append('}');
        try {
            licenca.chamarApi("POST", "/api/usuarios/alterar", corpo.toString());
            // On success the whole dialog is rebuilt, which returns to the Conta tab; the team
            // list reloads when the Usuários tab is opened again.
            montar();
        } catch (Exception e) {
            Dialogos.alertar(this, "Não foi possível alterar", Licenca.mensagemDe(e));
        }
    }

    private void cadastrarUsuario() {
        JPanel form = new JPanel();
        form.setLayout(new BoxLayout(form, BoxLayout.Y_AXIS));
        JTextField  nome  = new JTextField(22);
        JTextField  email = new JTextField(22);
        JPasswordField senha = new JPasswordField(22);
        JTextField  cota  = new JTextField("0", 22);

        form.add(new JLabel("Nome")); form.add(nome);
        form.add(Box.createVerticalStrut(8));
        form.add(new JLabel("E-mail")); form.add(email);
        form.add(Box.createVerticalStrut(8));
        form.add(new JLabel("Senha provisória (ao menos 8 caracteres)")); form.add(senha);
        form.add(Box.createVerticalStrut(8));
        form.add(new JLabel("Cota mensal de remessas (0 = sem limite)")); form.add(cota);

        int op = JOptionPane.showConfirmDialog(this, form, "Cadastrar usuário",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        // Both Cancel and closing the dialog return something other than OK_OPTION, so nothing is
        // sent.
        if (op != JOptionPane.OK_OPTION) return;

        // Same digit filtering as `mudarCota`: an empty or non-numeric quota becomes "0", which is
        // passed as a raw JSON number.
        String c = cota.getText().replaceAll("[^0-9]", "");
        String corpo = Json.objeto(
                "nome", Json.texto(nome.getText().trim()),
                "email", Json.texto(email.getText().trim()),
                "senha", Json.texto(new String(senha.getPassword())),
                "cotaMensal", c.isEmpty() ? "0" : c);
        try {
            String resp = licenca.chamarApi("POST", "/api/usuarios", corpo);
            // The e-mail-service flag is detected by the exact substring "semServico":true in the
            // raw response; a null response or any other spelling leads to the "e-mail sent"
            // message.
            boolean semEmail = resp != null && resp.contains("\"semServico\":true");
            Dialogos.informar(this, "Usuário cadastrado",
                    "A pessoa já pode entrar com esse e-mail e a senha que você definiu."
                  + (semEmail
                        ? "\n\nO e-mail de boas-vindas não foi enviado porque o serviço "
                          + "de e-mail ainda não está configurado. Passe a senha a ela por "
                          + "outro meio."
                        : "\n\nEnviamos a ela um e-mail com o código de confirmação."));
            montar();
        } catch (Exception e) {
            Dialogos.alertar(this, "Não foi possível cadastrar", Licenca.mensagemDe(e));
        }
    }

// ─── Confirmação de e-mail ─────────────────────────────────────────────────────────────

    /**
     * Caixa para digitar o código de 6 dígitos, com reenvio. Não bloqueia o uso: o problema
     * é só que, sem confirmar, não há como recuperar a senha por e-mail.
     */
    private JComponent caixaConfirmacao(Conta conta) {
        JPanel card = new JPanel();
        card.setOpaque(false);
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.setBorder(new Componentes.BordaArredondada(Tema.RAIO_PEQ, new Insets(12, 12, 12, 12)));

        card.add(rot("Confirme seu e-mail", Tema.corpoForte(), Tema.aviso(), 348));
        card.add(Componentes.espaco(4));

        // Sem envio de e-mail no servidor nenhum código chega: o texto explica como obtê-lo
        // e "Reenviar" fica desligado.

        boolean códigoPossível = emailLigado();

        // The two texts match the two server states: with e-mail on, the code was sent to the
        // account address; with it off, the text explains where to get a code, and "Reenviar" is
        // disabled below.
        card.add(rot(códigoPossível
                ? "Enviamos um código de 6 dígitos para " + conta.email
                  + ". Sem a confirmação, não há como recuperar a senha por e-mail "
                  + "se você esquecê-la."

                : "O envio automático de e-mail ainda não está ligado no servidor da "
                        + "LexSigner, então nenhum código foi enviado — e “Reenviar” "
                        + "também não vai mandar nada.\n\nSua conta funciona normalmente; a "
                        + "confirmação apenas fica pendente. Para confirmar agora, peça o "
                        + "código pelo e-mail de contato do site.",
                Tema.pequena(), Tema.textoSuave(), 348));
        
        card.add(Componentes.espaco(8));

        JPanel linha = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        linha.setOpaque(false);
        linha.setAlignmentX(Component.LEFT_ALIGNMENT);

        JTextField codigo = Componentes.campoTexto();
        // FlowLayout honours the preferred size, so the code field stays 110 pixels wide instead
        // of shrinking to its content.
        codigo.setPreferredSize(new Dimension(110, 30));
        codigo.setHorizontalAlignment(SwingConstants.CENTER);

        Componentes.Botao confirmar = new Componentes.Botao("Confirmar", Componentes.Estilo.PRIMARIO);
        confirmar.setFont(Tema.pequena());
        confirmar.addActionListener(e -> {
            // `confirmarEmail` returns null on success or an error message; the code is trimmed
            // before sending.
            String erro = licenca.confirmarEmail(conta.email, codigo.getText().trim());
            if (erro == null) {
                licenca.sincronizar();     // traz o novo estado sem esperar pela próxima rodada
                avisar();
                montar();
            } else {
                Dialogos.alertar(this, "Não foi possível confirmar", erro);
            }
        });

        Componentes.Botao reenviar = new Componentes.Botao("Reenviar",
                Componentes.Estilo.FANTASMA);
        reenviar.setFont(Tema.pequena());
        // Disabled when the cached server answer says there is no e-mail service.
        reenviar.setEnabled(códigoPossível);
        reenviar.addActionListener(e -> {
            String erro = licenca.reenviarCodigo(conta.email);
            if (erro == null)
                Dialogos.informar(this, "Código", "Se este e-mail tiver cadastro, "
                        + "o código está a caminho.");
            else if ("SEM_EMAIL".equals(erro))
                Dialogos.alertar(this, "Envio de e-mail desligado",
                        "O servidor da LexSigner ainda não tem serviço de e-mail "
                      + "configurado, então nenhum código foi enviado.\n\n"
                      + "Peça o código pelo e-mail de contato do site.");
            else
                Dialogos.alertar(this, "Código", erro);
        });

        linha.add(codigo);
        linha.add(confirmar);
        linha.add(reenviar);
        card.add(linha);

        return card;
    }

// ─── Recuperação de senha ──────────────────────────────────────────────────────────────

    /**
     * Recuperação de senha por código de 6 dígitos, em duas etapas: pede o código e, com ele,
     * define a nova senha.
     */
    private void recuperarSenha(String emailInicial) {

        JPanel form = new JPanel();
        form.setLayout(new BoxLayout(form, BoxLayout.Y_AXIS));
        // A null initial address becomes an empty field instead of failing in the `JTextField`
        // constructor text.
        JTextField email = new JTextField(emailInicial == null ? "" : emailInicial, 24);
        form.add(new JLabel("E-mail da conta"));
        form.add(email);
        int op = JOptionPane.showConfirmDialog(this, form, "Recuperar senha",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (op != JOptionPane.OK_OPTION) return;
        
        String endereco = email.getText().trim();
        
        // Minimal check only: non-empty and containing '@'; anything else stops before contacting
        // the server.
        if (endereco.isEmpty() || !endereco.contains("@")) {
            Dialogos.alertar(this, "E-mail", "Informe o e-mail da conta.");
            return;
        }

        String erro = licenca.esqueciSenha(endereco);
        
        // "SEM_EMAIL" warns but falls through to the code step, since a code was still generated;
        // every other non-null error returns here; null also continues.
        if ("SEM_EMAIL".equals(erro))
            Dialogos.alertar(this, "Envio de e-mail desligado",
                    "O código foi gerado e vale por 20 minutos, mas o servidor da LexSigner "
                  + "ainda não tem serviço de e-mail configurado — nenhuma mensagem foi "
                  + "enviada.\n\nPeça o código pelo e-mail de contato do site e volte aqui "
                  + "para digitá-lo.");
        else if (erro != null) {
            Dialogos.alertar(this, "Não foi possível pedir o código", erro);
            return;
        }

        JPanel etapa = new JPanel();
        etapa.setLayout(new BoxLayout(etapa, BoxLayout.Y_AXIS));
        etapa.add(new JLabel("Enviamos um código de 6 dígitos para " + endereco + ","));
        etapa.add(new JLabel("se houver conta com esse endereço."));
        etapa.add(Box.createVerticalStrut(10));
        JTextField      codigo    = new JTextField(10);
        JPasswordField  novaSenha = new JPasswordField(24);
        etapa.add(new JLabel("Código"));       etapa.add(codigo);
        etapa.add(Box.createVerticalStrut(8));
        etapa.add(new JLabel("Nova senha (ao menos 8 caracteres)")); etapa.add(novaSenha);

        // `op` is reused for the second step; cancelling here abandons the reset after the code
        // has already been requested.
        op = JOptionPane.showConfirmDialog(this, etapa, "Recuperar senha",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (op != JOptionPane.OK_OPTION) return;

        // No password length check happens here; if the server refuses, the string returned by
        // `redefinirSenha` is what the user sees.
        String fim = licenca.redefinirSenha(endereco, codigo.getText().trim(),
                                            novaSenha.getPassword());
        if (fim != null) {
            Dialogos.alertar(this, "Não foi possível redefinir", fim);
            return;
        }
        
        // The owner is notified and the dialog rebuilt before the success message, so the account
        // view is already in place behind the message box.
        avisar();
        montar();   // já entrou com a senha nova: a conta aparece na aba
        Dialogos.informar(this, "Senha trocada",
                "Sua senha foi alterada e você já está na sua conta.\n\n"
              + "As sessões antigas em outros computadores foram encerradas.");
    }

// ─── Aba Planos ────────────────────────────────────────────────────────────────────────

    private JComponent painelPlanos() {

        JPanel col = coluna();
        col.add(rot("Planos", Tema.corpoForte(), Tema.texto()));
        col.add(Componentes.espaco(10));
        col.add(rot(
                "Uma remessa é um clique em “Processar”, com quantos arquivos forem. "
              + "Assinar dez arquivos de uma vez custa o mesmo que assinar um.",
                Tema.pequena(), Tema.textoSuave()));
        col.add(Componentes.espaco(14));

        col.add(plano("Gratuito", "10 remessas de entrada e 1 por mês",
                "As 10 primeiras são para conhecer o programa. Depois delas, o plano "
              + "gratuito repõe 1 remessa a cada mês, sem pagar nada."));
        col.add(plano("Avulso", "R$ 1,00 por remessa",
                "Para quem assina de vez em quando. Compra-se a quantidade que quiser e "
              + "os créditos não expiram."));
        col.add(plano("Mensal por usuário", "Volume alto incluso",
                "Para quem assina toda semana. Cada advogado ou estagiário tem o próprio "
              + "acesso e a própria cota."));
        col.add(Componentes.espaco(12));
        col.add(rot(
                "A recarga é feita no site da LexSigner, no botão abaixo. Hoje o "
              + "pagamento é por PIX: o site gera um código de pedido, você põe esse "
              + "código na descrição do PIX e os créditos entram na conta assim que o "
              + "recebimento for confirmado.",
                Tema.pequena(), Tema.textoSuave()));
        col.add(Componentes.espaco(12));

        Componentes.Botao site = new Componentes.Botao("Comprar créditos no site",
                Componentes.Estilo.PRIMARIO);
        site.setAlignmentX(Component.LEFT_ALIGNMENT);
        site.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
        site.addActionListener(e -> abrirNavegador("https://portal-assinaturas.example/creditos/"));
        col.add(site);

    // Troca de plano — só o responsável, e só quando autenticado. O servidor responde se a
    // troca foi aplicada na hora ou registrada como pedido.

        Conta conta = licenca.getConta();
        // Plan-change buttons appear only for a signed-in manager; other users see the static plan
        // cards and the buy button only.
        if (conta.estaAutenticada() && conta.podeGerenciar) {

            col.add(Componentes.espaco(14));
            col.add(rot("Mudar de plano", Tema.corpoForte(), Tema.texto()));
            col.add(Componentes.espaco(6));
            col.add(rot(
                    "Subir de plano vira um pedido: nós entramos em contato para combinar "
                  + "o pagamento e o plano muda quando ele for confirmado. Voltar para "
                  + "o gratuito vale na hora.",
                    Tema.pequena(), Tema.textoSuave()));
            col.add(Componentes.espaco(10));

            JPanel btns = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
            btns.setOpaque(false);
            btns.setAlignmentX(Component.LEFT_ALIGNMENT);
            btns.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));

            // A null plan counts as "teste". A button is offered for each plan other than the
            // current one. Example: "avulso" → mensal and gratuito buttons; an unknown code shows
            // all three.
            String atual = conta.plano == null ? "teste" : conta.plano.toLowerCase(Locale.ROOT);
            if (!"avulso".equals(atual))
                btns.add(botaoPlano("Passar para Avulso", "avulso"));
            if (!"mensal".equals(atual))
                btns.add(botaoPlano("Pedir o plano mensal", "mensal"));
            if (!"teste".equals(atual))
                btns.add(botaoPlano("Voltar ao gratuito", "teste"));

            col.add(btns);
        }

        return rolar(col);
    }

    private JComponent plano(String nome, String preco, String descricao) {
        JPanel card = new JPanel();
        card.setOpaque(false);
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.setBorder(new Componentes.BordaArredondada(Tema.RAIO_PEQ, new Insets(12, 12, 12, 12)));

        int largura = 348;
        card.add(rot(nome, Tema.corpoForte(), Tema.texto(), largura));
        card.add(Componentes.espaco(2));
        card.add(rot(preco, Tema.pequena(), Tema.ouro(), largura));
        card.add(Componentes.espaco(4));
        card.add(rot(descricao, Tema.pequena(), Tema.textoSuave(), largura));

        JPanel wrap = new JPanel(new BorderLayout());
        wrap.setOpaque(false);
        wrap.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Computed after the labels are added, so the wrapper is capped at the card's preferred
        // height plus the 10-pixel bottom border and BoxLayout does not stretch it.
        wrap.setMaximumSize(new Dimension(Integer.MAX_VALUE,
                card.getPreferredSize().height + 10));
        wrap.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        wrap.add(card, BorderLayout.CENTER);
        return wrap;
    }

    private Componentes.Botao botaoPlano(String texto, String codigo) {
        Componentes.Botao b = new Componentes.Botao(texto,
                "teste".equals(codigo) ? Componentes.Estilo.FANTASMA
                                       : Componentes.Estilo.SECUNDARIO);
        b.setFont(Tema.pequena());
        b.addActionListener(e -> {
            // The reply carries an error, whether the change was applied right away, and an order
            // code; an error stops the handler before any notification or rebuild.
            Licenca.RespostaPlano r = licenca.mudarPlano(codigo);
            if (r.erro != null) {
                Dialogos.alertar(this, "Não foi possível mudar o plano", r.erro);
                return;
            }
            if (r.aplicado)
                Dialogos.informar(this, "Plano alterado",
                        "Seu escritório está agora no plano " + nomeDoPlano(codigo) + ".");
            else
                Dialogos.informar(this, "Pedido registrado",
                        "Seu pedido para o plano " + nomeDoPlano(codigo) + " foi registrado"
                        + (r.codigoPedido.isEmpty() ? "" : " com o código "
                            + r.codigoPedido) + ".\n\nEntraremos em contato para combinar "
                        + "o pagamento. Até lá, seu plano atual e seus créditos continuam "
                        + "valendo normalmente.");
            avisar();
            montar();
        });
        return b;
    }

    /**
     * Anything other than "mensal" or "avulso", including "teste" and unknown codes, is named as
     * the free plan.
     */
    private static String nomeDoPlano(String codigo) {
        if ("mensal".equals(codigo)) return "Mensal por usuário";
        if ("avulso".equals(codigo)) return "Avulso";
        return "Gratuito";
    }

// ─── Aba Extrato ───────────────────────────────────────────────────────────────────────

    /** Extrato das recargas, lido direto da API. */
    private JComponent painelExtrato() {
        JPanel col = coluna();
        col.add(rot("Extrato do escritório", Tema.corpoForte(), Tema.texto()));
        col.add(Componentes.espaco(10));

        String json;
        try {
            // Only the HTTP call is guarded here; a parsing failure further down leaves this
            // method with an exception, which `carregarAbaSePreciso` catches and shows in place of
            // the tab.
            json = licenca.chamarApi("GET", "/api/extrato", null);
        } catch (Exception e) {
            col.add(rot("Não foi possível carregar o extrato: " + Licenca.mensagemDe(e),
                    Tema.pequena(), Tema.aviso()));
            return rolar(col);
        }

        List<String> compras = Json.lerLista(json, "compras");
        List<String> abertos = Json.lerLista(json, "pedidosAbertos");
        List<String> consumo = Json.lerLista(json, "consumoPorUsuario");
        // The totals are a nested object rather than a list, so `trecho` cuts out its `{…}` text
        // before it is parsed into a map.
        Map<String, String> totais = Json.lerObjeto(trecho(json, "totais"));

        // Totais antes das listas: quanto foi comprado e quanto foi usado.
        col.add(linhaInfo("Créditos comprados", valor(totais, "creditosComprados")));
        col.add(linhaInfo("Valor pago", moeda(valor(totais, "valorPago"))));
        col.add(linhaInfo("Remessas neste mês", valor(totais, "usadosNoMes")));
        // The current balance is taken from the local account snapshot, not from the statement
        // response.
        col.add(linhaInfo("Saldo atual", String.valueOf(licenca.getConta().creditos)));

        col.add(Componentes.espaco(14));

        if (!abertos.isEmpty()) {
            // Pedido não é compra: o valor ainda não entrou, por isso aparece à parte.
            col.add(rot("Pedidos aguardando pagamento", Tema.corpoForte(), Tema.aviso()));
            col.add(Componentes.espaco(6));
            for (String item : abertos) {
                Map<String, String> p = Json.lerObjeto(item);
                String creditos = valor(p, "creditos");
                // Zero credits in an open order marks a plan change instead of a credit purchase.
                // Example: codigo "P12", creditos "0", valor "49.9" → "P12  ·  mudança de plano  ·
                // R$ 49,90  ·  <date>".
                col.add(rot(valor(p, "codigo") + "  ·  "
                                + ("0".equals(creditos) ? "mudança de plano" : creditos + " créditos")
                                + "  ·  " + moeda(valor(p, "valor")) + "  ·  " + data(p),
                        Tema.pequena(), Tema.textoSuave()));
            }
            col.add(Componentes.espaco(14));
        }

        col.add(rot("Compras", Tema.corpoForte(), Tema.texto()));
        col.add(Componentes.espaco(6));
        
        if (compras.isEmpty()) {
            col.add(rot("Nenhuma recarga lançada até agora.",
                    Tema.pequena(), Tema.textoSuave()));
        } else {
            for (String item : compras) {
                Map<String, String> c = Json.lerObjeto(item);
                String obs = valor(c, "observacao");
                col.add(rot(data(c) + "  ·  " + valor(c, "creditos") + " créditos"
                                + "  ·  " + moeda(valor(c, "valor"))
                                + "  ·  " + valor(c, "meio")
                                + (obs.isEmpty() ? "" : "  ·  " + obs),
                        Tema.pequena(), Tema.textoSuave()));
            }
        }

        // The per-person breakdown appears only with more than one entry; a single-user office
        // would just repeat its own total.
        if (consumo.size() > 1) {
            col.add(Componentes.espaco(14));
            col.add(rot("Consumo por pessoa neste mês", Tema.corpoForte(), Tema.texto()));
            col.add(Componentes.espaco(6));
            for (String item : consumo) {
                Map<String, String> u = Json.lerObjeto(item);
                String cota = valor(u, "cotaMensal");
                col.add(rot(valor(u, "nome") + "  ·  " + valor(u, "usadosNoMes")
                                + ("0".equals(cota) ? " remessas" : " de " + cota + " remessas"),
                        Tema.pequena(), Tema.textoSuave()));
            }
        }

        col.add(Componentes.espaco(16));

        // As compras em CSV, que abre em qualquer planilha.
        Componentes.Botao salvar = new Componentes.Botao("Salvar extrato em CSV",
                Componentes.Estilo.SECUNDARIO);
        salvar.setAlignmentX(Component.LEFT_ALIGNMENT);
        salvar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
        // The listener captures this build's `compras` list, so the exported file matches what the
        // tab shows.
        salvar.addActionListener(e -> salvarExtrato(compras));
        col.add(salvar);

        return rolar(col);
    }

    /**
     * Trecho {@code {...}} do objeto filho de nome {@code chave}, com as chaves balanceadas e
     * o texto entre aspas ignorado. Devolve {@code "{}"} se não encontrar.
     */
    private static String trecho(String json, String chave) {
        // Finds the first occurrence of the quoted key anywhere in the text, then the first '{'
        // after it, and scans from there counting brace depth.
        int i = json.indexOf('"' + chave + '"');
        if (i < 0) return "{}";
        int abre = json.indexOf('{', i);
        if (abre < 0) return "{}";
        int nivel = 0;
        boolean emTexto = false;
        for (int p = abre; p < json.length(); p++) {
            char c = json.charAt(p);
            // Inside a string, a backslash skips the next character, so an escaped quote does not
            // end the string; braces inside strings never change the depth.
            if (emTexto) {
                if (c == '\\') p++;
                else if (c == '"') emTexto = false;
                continue;
            }
            if (c == '"') emTexto = true;
            else if (c == '{') nivel++;
            else if (c == '}' && --nivel == 0) return json.substring(abre, p + 1);
        }
        return "{}";
    }

    private static String moeda(String v) {
        try {
            double n = Double.parseDouble(v.trim());
            // Brazilian Portuguese formatting puts '.' between thousands and ',' before decimals.
            // Example: "1234.5" → "R$ 1.234,50"; empty or non-numeric text falls to "R$ 0,00".
            return String.format(Locale.forLanguageTag("pt-BR"), "R$ %,.2f", n);
        } catch (RuntimeException e) {
            return "R$ 0,00";
        }
    }

    private static String data(Map<String, String> o) {
        try {
            // "quando" is read as epoch milliseconds and formatted in the default time zone; a
            // missing or non-numeric value shows a dash. A new formatter is created per call.
            long ms = Long.parseLong(valor(o, "quando").trim());
            return new SimpleDateFormat("dd/MM/yyyy").format(new Date(ms));
        } catch (RuntimeException e) {
            return "—";
        }
    }

    /**
     * Escreve as compras em CSV com BOM (para o Excel abrir os acentos certos) e separador
     * ponto e vírgula (o que o Excel pt-BR espera — vírgula ali quebra as colunas).
     */
    private void salvarExtrato(List<String> compras) {
        JFileChooser jc = new JFileChooser();
        jc.setDialogTitle("Salvar extrato");
        jc.setSelectedFile(new File("extrato-lexsigner.csv"));
        // Cancelling the chooser stops before any CSV is built or written.
        if (jc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;

        // U+FEFF written as UTF-8 becomes the 3-byte byte-order mark at the start of the file.
        // Rows end in CRLF.
        StringBuilder csv = new StringBuilder("\uFEFF");
        csv.append("Data;Créditos;Valor;Meio;Observação;Saldo depois\r\n");
        for (String item : compras) {
            Map<String, String> c = Json.lerObjeto(item);
            // The decimal point becomes a comma ("12.50" → "12,50"), and semicolons inside the
            // note become commas so they cannot split a column.
            csv.append(data(c)).append(';').append(valor(c, "creditos")).append(';')
               .append(valor(c, "valor").replace('.', ',')).append(';')
               .append(valor(c, "meio")).append(';')
               .append(valor(c, "observacao").replace(';', ',')).append(';')
               .append(valor(c, "saldoDepois")).append("\r\n");
        }
        try {
            File destino = jc.getSelectedFile();
            // The extension is appended only when missing, compared case-insensitively. Example:
            // "extrato" → "extrato.csv", "Extrato.CSV" is kept.
            if (!destino.getName().toLowerCase(Locale.ROOT).endsWith(".csv"))
                destino = new File(destino.getParentFile(), destino.getName() + ".csv");
            try (OutputStream os = new FileOutputStream(destino)) {
                // `getBytes("UTF-8")` declares `UnsupportedEncodingException`, an `IOException`,
                // which the catch below also covers.
                os.write(csv.toString().getBytes("UTF-8"));
            }
            Dialogos.informar(this, "Extrato salvo",
                    "Gravado em " + destino.getName()
                  + ".\n\nAbra no Excel ou no Numbers: as colunas já vêm separadas e os "
                  + "valores com vírgula decimal.");
        } catch (IOException e) {
            // `String.valueOf` turns a null message into the text "null" instead of failing.
            Dialogos.alertar(this, "Não foi possível salvar", String.valueOf(e.getMessage()));
        }
    }

// ─── Diagnóstico ───────────────────────────────────────────────────────────

    /**
     * Roda o diagnóstico contra o servidor fora da EDT e mostra o resultado, com uma janela
     * de espera enquanto isso.
     */
    private void mostrarDiagnostico() {

        JDialog espera = new JDialog(this, "Testando…", ModalityType.APPLICATION_MODAL);
        
        JPanel col = new JPanel(new BorderLayout());
        col.setBorder(BorderFactory.createEmptyBorder(22, 26, 22, 26));
        
        col.add(new JLabel("Falando com o servidor da LexSigner…"), BorderLayout.CENTER);
        espera.setContentPane(col);
        espera.pack();
        espera.setLocationRelativeTo(this);
        
        // One-element array so the anonymous worker can hand its result from the background thread
        // to `done`.
        final String[] resultado = new String[1];
        
        new SwingWorker<Void, Void>() {

            @Override
            protected Void doInBackground() {
                resultado[0] = licenca.diagnostico();
                return null;
            }

            @Override
            protected void done() {
                // `done` runs on the EDT, and this method is itself on the EDT, so it cannot run
                // until the modal wait dialog below starts its event loop; the wait dialog is
                // therefore always visible before this dispose closes it.
                espera.dispose();
                
                JTextArea texto = new JTextArea(resultado[0]);
                texto.setEditable(false);
                texto.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
                texto.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
                
                JScrollPane rolagem = new JScrollPane(texto);
                rolagem.setPreferredSize(new Dimension(460, 200));
                
                JOptionPane.showMessageDialog(TelaConta.this, rolagem,
                        "Conexão com o servidor", JOptionPane.PLAIN_MESSAGE);
                
                // Pode ter destravado o uso: atualiza o cabeçalho.
                avisar();
            }
        }.execute();
        
        // Blocks here while still dispatching events; the worker's `done` closes it, then the
        // result box is shown from within `done`.
        espera.setVisible(true);   // modal: retorna quando o SwingWorker terminar
    }

// ─── Utilitários ───────────────────────────────────────────────────────────────────────

    private void abrirNavegador(String url) {
        // Sem navegador disponível: a URL continua na tela para ser digitada à mão.
        Componentes.abrirNoNavegador(url, () -> Dialogos.informar(this, "Abra no navegador",
                "Não consegui abrir o navegador daqui. O endereço é:\n\n" + url));
    }

    /**
     * Single place that runs the owner's callback, tolerating a null callback.
     */
    private void avisar() {
        if (aoMudar != null) aoMudar.run();
    }

    /** Coluna que acompanha a largura do viewport e rola só na vertical. */
    private static final class ColunaConta extends JPanel implements Scrollable {
        private static final long serialVersionUID = 1L;

        /**
         * Tracks the viewport width and not its height: labels wrap to the visible width with no
         * horizontal scrolling, and a taller column scrolls vertically.
         */
        @Override public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }
        @Override public int getScrollableUnitIncrement(Rectangle r, int orientation, int direction) {
            // Wheel and arrow steps move 18 pixels.
            return 18;
        }
        @Override public int getScrollableBlockIncrement(Rectangle r, int orientation, int direction) {
            // A page step is the visible height less 24 pixels so some context stays visible, with
            // a floor of 60. Example: viewport 400 → 376; viewport 70 → 60.
            return Math.max(60, r.height - 24);
        }
        @Override public boolean getScrollableTracksViewportWidth()  { return true;  }
        @Override public boolean getScrollableTracksViewportHeight() { return false; }
    }

    /** Nome do plano para exibição na aba Conta. */
    private static String nomePlano(Conta conta) {
        // Null or blank counts as the free plan. "mensal" depends on whether the subscription is
        // active, and any unknown code is shown as its trimmed lower-case text.
        String p = conta.plano == null ? "" : conta.plano.trim().toLowerCase(Locale.ROOT);
        if (p.isEmpty() || "teste".equals(p))
            return "Gratuito — 10 de entrada e 1 por mês";
        if ("avulso".equals(p))
            return "Avulso — créditos comprados";
        if ("mensal".equals(p))
            return conta.assinaturaAtiva
                    ? "Mensal por usuário"
                    : "Mensal (pagamento pendente)";
        return p;
    }

// ─── Componentes ───────────────────────────────────────────────────────────────────────

    /** Coluna vertical base, com o fundo do tema. */
    private static JPanel coluna() {
        // Uses `ColunaConta` so that, inside `rolar`, the column follows the viewport width.
        JPanel col = new ColunaConta();
        col.setOpaque(true);
        col.setBackground(Tema.fundo());
        col.setLayout(new BoxLayout(col, BoxLayout.Y_AXIS));
        // Pouco à esquerda (a borda do painel começa logo), bastante à direita (o
        // ascensor da rolagem fica no canto e não invade o texto).
        col.setBorder(BorderFactory.createEmptyBorder(16, 4, 16, 12));
        return col;
    }

    /**
     * Enquadra o conteúdo num rolador vertical com as barras estilizadas
     * ({@link Componentes#estilizarRolagem}).
     */
    private JComponent rolar(JPanel conteudo) {
        // Horizontal scrolling is turned off because `ColunaConta` tracks the viewport width; only
        // the vertical bar appears, and only when the content is taller than the view.
        JScrollPane r = new JScrollPane(conteudo,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        r.setOpaque(true);
        r.setBackground(Tema.fundo());
        r.getViewport().setOpaque(true);
        r.getViewport().setBackground(Tema.fundo());
        r.setBorder(BorderFactory.createEmptyBorder());
        Componentes.estilizarRolagem(r);
        return r;
    }

    /** Texto corrido que quebra linha na largura disponível — texto em {@link JLabel} não quebra sozinho. */
    private static JLabel rot(String texto, Font fonte, Color cor) {
        // Uses the default width so most labels in a column share the same wrapping point.
        return rot(texto, fonte, cor, LARGURA_COLUNA);
    }

    /** {@code largura} em pixels, a largura em que o texto quebra linha. */
    private static JLabel rot(String texto, Font fonte, Color cor, int largura) {
        // '&' is escaped before '<'. If the order were reversed, the new "&lt;" would become
        // "&amp;lt;". Example: "a<b & c" becomes "a&lt;b &amp; c". Only a blank line ("\n\n")
        // turns into a visible break; a single "\n" collapses to a space in HTML. The body width
        // in pixels is the width at which the label wraps.
        String html = "<html><body style='width:" + largura + "px'>"
                + texto.replace("&", "&amp;").replace("<", "&lt;")
                        .replace("\n\n", "<br><br>")
                + "</body></html>";
        JLabel l = new JLabel(html);
        l.setFont(fonte);
        l.setForeground(cor);
        l.setAlignmentX(Component.LEFT_ALIGNMENT);
        return l;
    }

    /** Linha de informação chave : valor. */
    private JComponent linhaInfo(String chave, String valor) {
        // Key on the left and value right-aligned in BorderLayout WEST/EAST with a 10-pixel gap;
        // the 26-pixel maximum height stops the vertical BoxLayout from stretching the row.
        JPanel linha = new JPanel(new BorderLayout(10, 0));
        linha.setOpaque(false);
        linha.setAlignmentX(Component.LEFT_ALIGNMENT);
        linha.setMaximumSize(new Dimension(Integer.MAX_VALUE, 26));
        linha.add(Componentes.rotulo(chave, Tema.pequena(), Tema.textoSuave()), BorderLayout.WEST);
        linha.add(Componentes.rotulo(valor, Tema.pequena(), Tema.texto()), BorderLayout.EAST);
        return linha;
    }
}
