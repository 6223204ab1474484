package com.galleto.assinador;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A caixa de entrada de pedidos: guarda a lista vinda do servidor, envia pedidos e registra as respostas.
 */
public final class Caixa {

    private final Licenca licenca;
    private final List<Pedido> itens = new ArrayList<>();
    private long atualizadoEm = 0;

    public Caixa(Licenca licenca) {
        this.licenca = licenca;
    }

    /** Última cópia baixada (não bloqueia; chame {@link #atualizar()} fora da thread de interface). */
    public List<Pedido> getItens() {
        // Returns a copy taken under the list's lock, so a refresh never shows through half done.
        synchronized (itens) {
            return new ArrayList<>(itens);
        }
    }

    /** Carimbo (epoch ms) da última atualização bem-sucedida, 0 se ainda não houve. */
    public long getAtualizadoEm() {
        return atualizadoEm;
    }

    /** Quantos itens ainda estão pendentes, sem contar os avisos. */
    public int pendentes() {
        int n = 0;
        // AVISO items are left out even when pending.
        synchronized (itens) {
            for (Pedido p : itens) if (p.pendente() && p.tipo != Pedido.Tipo.AVISO) n++;
        }
        return n;
    }

    /** A caixa só existe para quem entrou em uma conta num servidor. */
    public boolean disponivel() {
        return licenca.temServidor() && licenca.getConta().estaAutenticada();
    }

    /** Baixa a caixa do servidor. Nulo se deu certo; senão, o motivo. Não chame na thread da interface. */
    public synchronized String atualizar() {
        if (!disponivel()) return "Entre na sua conta para usar a caixa de entrada.";
        try {
            String resp = licenca.chamarApi("GET", "/api/caixa", null);
            // The request runs before clear, so a failed call keeps the previous list and
            // timestamp.
            List<Pedido> novos = lerLista(resp);
            synchronized (itens) {
                itens.clear();
                itens.addAll(novos);
            }
            atualizadoEm = System.currentTimeMillis();
            return null;
        } catch (Exception e) {
            return Licenca.mensagemDe(e);
        }
    }

    /** Manda um arquivo para alguém, com o tipo de pedido indicado. Nulo se foi, senão o motivo.
     *  Não chame na thread da interface. */
    public synchronized String pedirAssinatura(String paraEmail, File arq, Pedido.Origem origem,
                                               String local, String observacao, Pedido.Tipo tipo) {
        if (!disponivel()) return "Entre na sua conta para enviar pedidos.";
        if (paraEmail == null || paraEmail.trim().isEmpty()) return "Informe para quem enviar.";
        if (arq == null || !arq.isFile()) return "O arquivo não foi encontrado.";
        try {
            Conta conta = licenca.getConta();
            Pedido p = new Pedido();
            p.tipo = tipo;
            p.deEmail = conta.email;
            p.deNome = conta.nome;
            p.paraEmail = paraEmail.trim();
            p.arquivoNome = arq.getName();
            p.arquivoBytes = arq.length();
            // The file's digest goes with the request so the recipient can later check it with
            // conferir.
            p.hash = Pedido.resumo(arq);
            p.origem = origem;
            p.local = local == null ? "" : local;
            p.observacao = observacao == null ? "" : observacao;
            p.criadoEm = System.currentTimeMillis();
            licenca.chamarApi("POST", "/api/caixa", p.paraJson());
            // The refresh result is ignored: once the POST succeeds the send counts as done even
            // if reloading fails.
            atualizar();
            return null;
        } catch (Exception e) {
            return Licenca.mensagemDe(e);
        }
    }

    /** Registra no servidor o novo estado de um item. Não chame na thread da interface. */
    public synchronized String responder(Pedido p, Pedido.Estado estado) {
        if (!disponivel()) return "Entre na sua conta.";
        try {
            licenca.chamarApi("POST", "/api/caixa/estado",
                    Json.objeto("id", Json.texto(p.id), "estado", Json.texto(estado.name())));
            // The local item changes only after the server accepted the new state.
            p.estado = estado;
            p.respondidoEm = System.currentTimeMillis();
            return null;
        } catch (Exception e) {
            return Licenca.mensagemDe(e);
        }
    }

    /**
     * Confere se o arquivo em mãos é o mesmo do pedido. Nulo se confere; senão, a explicação para mostrar.
     */
    public static String conferir(Pedido p, File arq) {
        try {
            if (!p.confere(arq))
                return "O arquivo não corresponde ao que foi pedido. Ele pode ter sido alterado ou substituído "
                        + "depois do pedido. Confirme com quem enviou antes de assinar.";
            return null;
        } catch (IOException e) {
            return "Não foi possível conferir o arquivo: " + e.getMessage();
        }
    }

    // ---------------- leitura ----------------

    /** Varre a lista de objetos JSON da resposta, separando cada objeto pelas chaves equilibradas. */
    private static List<Pedido> lerLista(String json) {
        List<Pedido> out = new ArrayList<>();
        if (json == null) return out;
        int inicio = json.indexOf('[');
        if (inicio < 0) return out;
        int i = inicio;
        while (true) {
            int a = json.indexOf('{', i);
            if (a < 0) break;
            int nivel = 0, fim = -1;
            boolean emStr = false;
            for (int k = a; k < json.length(); k++) {
                char c = json.charAt(k);
                // Inside a string a backslash skips the next character, so an escaped quote does
                // not end it, and braces inside text never change the depth.
                if (emStr) { if (c == '\\') { k++; } else if (c == '"') emStr = false; continue; }
                if (c == '"') { emStr = true; continue; }
                if (c == '{') nivel++;
                else if (c == '}') { nivel--; if (nivel == 0) { fim = k; break; } }
            }
            // An unbalanced object stops the scan; objects already read are kept.
            if (fim < 0) break;
            out.add(Pedido.deJson(json.substring(a, fim + 1)));
            i = fim + 1;
        }
        return out;
    }
}
