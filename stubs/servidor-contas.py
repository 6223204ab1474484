#!/usr/bin/env python3
"""
Stand-in for the LexSigner account service (sign-in and credits), NOT the real service.

It answers the routes that Licenca, Conta, Caixa, TelaConta, TelaLogin and PilulaCreditos call,
with real state kept in memory for as long as it runs: accounts and offices, sign-in tokens,
credits spent per batch, plan-change orders, office users and signing requests between accounts.
It is a billing service that is never paid: every office is on the trial plan with the trial
credits, a plan change only becomes an open order, and there is no purchase route (purchases
happen in the browser). It stands for the mail service too, plainly: where the service would mail
a 6-digit code (an account created, /api/reenviar-codigo, /api/esqueci-senha), it makes a random
one and writes "would send code NNNNNN to EMAIL" on its own console instead; /api/confirmar-email
and /api/redefinir-senha accept that code once.

Run:  python3 stubs/servidor-contas.py --porta 8765 --conta ana@teste.example:senha123:Ana
      (--porta 0 picks a free port; the first line printed gives the address it listens on.)
The client reaches it with -Dlexsigner.dev=true -Dlexsigner.servidor=http://127.0.0.1:PORT
Python 3 standard library only; it binds to 127.0.0.1 only.
"""

import argparse
import itertools
import json
import re
import secrets
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

CREDITOS_DE_TESTE = 10      # Licenca.CREDITOS_DE_TESTE
REMESSAS_OFFLINE = 5        # Licenca.MAXIMO_SEM_CONFIRMAR: batches allowed without the server
PRECO_CREDITO = 1.00        # "R$ 1,00 por remessa" (TelaConta, Planos tab)
FAIXAS_CREDITO = [{"aPartirDe": 25, "preco": 0.95}, {"aPartirDe": 50, "preco": 0.90}]
PLANOS = ("teste", "avulso", "mensal")
TIPOS_PEDIDO = ("PEDIDO", "CO_ASSINATURA", "AVISO")
ESTADOS_PEDIDO = ("PENDENTE", "ATENDIDO", "RECUSADO", "LIDO")
ORIGENS_PEDIDO = ("GOOGLE_DRIVE", "PASTA_LOCAL")


class Recusa(Exception):
    """A refusal, sent as {"error":{"code","message"}} with its HTTP status."""

    def __init__(self, http, codigo, mensagem):
        super().__init__(mensagem)
        self.http, self.codigo, self.mensagem = http, codigo, mensagem


def agora_ms():
    return int(time.time() * 1000)


def mes_de(ms):
    # Same "YYYY-MM" the client compares against (Licenca.mesCorrente), in local time.
    return time.strftime("%Y-%m", time.localtime(ms / 1000))


def comparar_versoes(a, b):
    # Same rule as Licenca.compararVersoes: numeric parts in order, missing parts count as 0.
    pa = [int(x) for x in re.split(r"[^0-9]+", a or "") if x]
    pb = [int(x) for x in re.split(r"[^0-9]+", b or "") if x]
    n = max(len(pa), len(pb))
    pa, pb = pa + [0] * (n - len(pa)), pb + [0] * (n - len(pb))
    return (pa > pb) - (pa < pb)


def texto(corpo, chave):
    v = corpo.get(chave)
    return v.strip() if isinstance(v, str) else ""


def inteiro(v, padrao):
    if isinstance(v, bool):
        return padrao
    if isinstance(v, (int, float)):
        return int(v)
    try:
        return int(str(v).strip())
    except (TypeError, ValueError):
        return padrao


class Servico:
    """All the state, in memory, behind one lock held for each request."""

    def __init__(self, versao_ultima, versao_minima):
        self.trava = threading.Lock()
        self.versao_ultima, self.versao_minima = versao_ultima, versao_minima
        self.escritorios = {}   # office id -> office
        self.usuarios = {}      # e-mail in lower case -> user, in creation order
        self.sessoes = {}       # token -> e-mail
        self.operacoes = {}     # operation id -> charged batch (online or reported offline)
        self.por_chave = {}     # idempotencyKey / offline remessa id -> operation id
        self.caixa = []         # signing requests between accounts
        self.codigos = {}       # (purpose, e-mail) -> the last code "sent", until it is used
        self.numeros = {k: itertools.count(1) for k in ("esc", "u", "op", "PED", "cx")}

    def novo_id(self, tipo):
        return "%s-%d" % (tipo, next(self.numeros[tipo]))

    # ---- accounts ----

    def criar_usuario(self, email, senha, nome, papel, escritorio=None, cota=0):
        if escritorio is None:
            escritorio = self.novo_id("esc")
            self.escritorios[escritorio] = {
                "id": escritorio, "nome": "Escritório de " + (nome or email),
                "creditos": CREDITOS_DE_TESTE, "plano": "teste", "emergenciaMes": "",
                "pedidos": []}
        u = {"id": self.novo_id("u"), "email": email.lower(), "nome": nome, "senha": senha,
             "papel": papel, "escritorio": escritorio, "cotaMensal": cota, "suspenso": False,
             "emailConfirmado": False}
        self.usuarios[u["email"]] = u
        self.enviar_codigo("confirmar", u["email"])
        return u

    def enviar_codigo(self, finalidade, email):
        # The mail this service would send: the code goes to its console instead.
        codigo = "%06d" % secrets.randbelow(10 ** 6)
        self.codigos[(finalidade, email)] = codigo
        print("servidor-contas: would send code %s to %s" % (codigo, email), flush=True)

    def usar_codigo(self, finalidade, c):
        email = texto(c, "email").lower()
        codigo = self.codigos.get((finalidade, email))
        if email not in self.usuarios or not codigo or texto(c, "codigo") != codigo:
            raise Recusa(400, "INVALID_CODE", "Código inválido ou vencido.")
        del self.codigos[(finalidade, email)]
        return self.usuarios[email]

    def usados_no_mes(self, u):
        mes = mes_de(agora_ms())
        return sum(1 for op in self.operacoes.values()
                   if op["email"] == u["email"] and op["estado"] != "CANCELADA"
                   and mes_de(op["quando"]) == mes)

    def conta(self, u):
        """The account object as Conta.deJson reads it; credits and plan are the office's."""
        esc = self.escritorios[u["escritorio"]]
        usados = self.usados_no_mes(u)
        return {"id": u["id"], "email": u["email"], "nome": u["nome"], "papel": u["papel"],
                "escritorio": esc["id"], "escritorioNome": esc["nome"],
                "creditos": esc["creditos"], "cotaMensal": u["cotaMensal"],
                "usadosNoMes": usados, "plano": esc["plano"], "assinaturaAtiva": False,
                "vipIncluido": False, "emergenciaMes": esc["emergenciaMes"],
                "emailConfirmado": u["emailConfirmado"], "suspenso": u["suspenso"],
                "podeGerenciar": u["papel"] == "MASTER",
                "cotaEstourada": u["cotaMensal"] > 0 and usados >= u["cotaMensal"],
                "offlineRemessas": REMESSAS_OFFLINE, "offlineAte": 0}

    def usuario_da_sessao(self, cabecalho):
        cabecalho = cabecalho or ""
        token = cabecalho[len("Bearer "):].strip() if cabecalho.startswith("Bearer ") else ""
        u = self.usuarios.get(self.sessoes.get(token, ""))
        if u is None:
            raise Recusa(401, "SESSION_EXPIRED",
                         "Sua sessão não é mais válida. Entre novamente com e-mail e senha.")
        return u

    def exigir_master(self, u, acao):
        if u["papel"] != "MASTER":
            raise Recusa(403, "FORBIDDEN", "Só o responsável pelo escritório pode " + acao + ".")

    def membros(self, u):
        return [x for x in self.usuarios.values() if x["escritorio"] == u["escritorio"]]

    def nova_operacao(self, u, chave, arquivos, quando, estado):
        op = {"id": self.novo_id("op"), "chave": chave, "email": u["email"],
              "arquivos": arquivos, "quando": quando, "estado": estado, "assinados": 0}
        self.operacoes[op["id"]] = op
        if chave:
            self.por_chave[chave] = op["id"]
        return op

    def operacao_de(self, u, corpo):
        op = self.operacoes.get(texto(corpo, "operationId"))
        if op is None or op["email"] != u["email"]:
            raise Recusa(404, "NOT_FOUND", "Operação desconhecida neste servidor.")
        return op

    # ---- routes without a session ----

    def saude(self, u, c):
        return {"ok": True}

    def versao(self, u, c):
        return {"ultima": self.versao_ultima, "minima": self.versao_minima, "url": "", "notas": ""}

    def config(self, u, c):
        return {"emailConfigurado": True, "pagamentoOnline": False,
                "precoCredito": PRECO_CREDITO, "faixasCredito": FAIXAS_CREDITO,
                "creditosDeTeste": CREDITOS_DE_TESTE}

    def entrar(self, u, c):
        email, senha = texto(c, "email").lower(), c.get("senha")
        if not email or not isinstance(senha, str) or not senha:
            raise Recusa(400, "BAD_REQUEST", "Informe o e-mail e a senha.")
        u = self.usuarios.get(email)
        if u is None or u["senha"] != senha:
            raise Recusa(401, "INVALID_CREDENTIALS", "E-mail ou senha incorretos.")
        if u["suspenso"]:
            raise Recusa(403, "FORBIDDEN",
                         "Este usuário está suspenso pelo responsável do escritório.")
        return self.nova_sessao(u)

    def nova_sessao(self, u):
        token = secrets.token_urlsafe(24)
        self.sessoes[token] = u["email"]
        conta = self.conta(u)
        conta["token"] = token
        return {"conta": conta}

    def reenviar_codigo(self, u, c):
        # Unknown addresses get the same answer, so the reply does not tell who has an account.
        email = texto(c, "email").lower()
        if email in self.usuarios and not self.usuarios[email]["emailConfirmado"]:
            self.enviar_codigo("confirmar", email)
        return {"ok": True}

    def esqueci_senha(self, u, c):
        email = texto(c, "email").lower()
        if email in self.usuarios:
            self.enviar_codigo("senha", email)
        return {"ok": True}

    def confirmar_email(self, u, c):
        self.usar_codigo("confirmar", c)["emailConfirmado"] = True
        return {"ok": True}

    def redefinir_senha(self, u, c):
        senha = c.get("senha")
        if not isinstance(senha, str) or len(senha) < 8:
            raise Recusa(400, "BAD_REQUEST", "A nova senha precisa ter ao menos 8 caracteres.")
        u = self.usar_codigo("senha", c)
        u["senha"] = senha
        # The old sessions end with the old password; the reply signs in with the new one.
        for token in [t for t, e in self.sessoes.items() if e == u["email"]]:
            del self.sessoes[token]
        return self.nova_sessao(u)

    def google(self, u, c):
        # There is no Google here to check the idToken against.
        raise Recusa(501, "NOT_AVAILABLE",
                     "Entrar com Google não está disponível neste servidor.")

    # ---- routes with a session ----

    def ver_conta(self, u, c):
        return {"conta": self.conta(u)}

    def autorizar(self, u, c):
        if u["suspenso"]:
            raise Recusa(403, "FORBIDDEN",
                         "Este usuário está suspenso pelo responsável do escritório.")
        if self.versao_minima and comparar_versoes(texto(c, "clientVersion"),
                                                   self.versao_minima) < 0:
            raise Recusa(426, "UPDATE_REQUIRED", "Esta versão do programa não é mais aceita."
                         " Atualize para a versão " + self.versao_minima + " ou mais nova.")
        chave = texto(c, "idempotencyKey")
        anterior = self.operacoes.get(self.por_chave.get(chave, ""))
        if anterior is not None and anterior["email"] == u["email"]:
            return {"id": anterior["id"], "conta": self.conta(u)}
        esc = self.escritorios[u["escritorio"]]
        if esc["creditos"] <= 0:
            raise Recusa(402, "INSUFFICIENT_CREDITS",
                         "Os créditos do escritório acabaram. Compre créditos no site para"
                         " continuar.")
        # One credit per batch, whatever the file count; cancelar gives it back.
        esc["creditos"] -= 1
        op = self.nova_operacao(u, chave, max(1, inteiro(c.get("arquivos"), 1)), agora_ms(),
                                "AUTORIZADA")
        # The operation "id" goes first: the client takes the first "id" in the body.
        return {"id": op["id"], "conta": self.conta(u)}

    def concluir(self, u, c):
        op = self.operacao_de(u, c)
        if op["estado"] == "CANCELADA":
            raise Recusa(409, "STATE_CONFLICT", "Esta operação foi cancelada e não pode ser"
                         " concluída.")
        op["estado"], op["assinados"] = "CONCLUIDA", max(0, inteiro(c.get("assinados"), 0))
        return {"ok": True}

    def cancelar(self, u, c):
        op = self.operacao_de(u, c)
        if op["estado"] not in ("AUTORIZADA", "CANCELADA"):
            raise Recusa(409, "STATE_CONFLICT",
                         "Esta operação já foi concluída; o crédito não volta.")
        if op["estado"] == "AUTORIZADA":
            op["estado"], op["motivo"] = "CANCELADA", texto(c, "motivo")
            self.escritorios[u["escritorio"]]["creditos"] += 1
        return {"ok": True, "conta": self.conta(u)}

    def consumo(self, u, c):
        """Batches signed offline: one credit each, once per remessa id."""
        remessas = c.get("remessas")
        if not isinstance(remessas, list):
            raise Recusa(400, "BAD_REQUEST", "Lista de remessas ausente.")
        esc = self.escritorios[u["escritorio"]]
        for r in remessas:
            chave = texto(r, "id") if isinstance(r, dict) else ""
            if not chave:
                continue
            # An offline remessa carries the idempotency key of the authorisation that failed on
            # the network. If that authorisation did reach this service, it is already charged.
            ja = self.operacoes.get(self.por_chave.get(chave, ""))
            if ja is not None:
                if ja["estado"] == "AUTORIZADA":
                    ja["estado"] = "CONCLUIDA"
                continue
            # The work is already done, so the balance may go below zero (the client's emergency
            # credit); charging past zero stamps the month, as Licenca.registrarRemessa does.
            if esc["creditos"] <= 0:
                esc["emergenciaMes"] = mes_de(agora_ms())
            esc["creditos"] -= 1
            self.nova_operacao(u, chave, max(1, inteiro(r.get("arquivos"), 1)),
                               inteiro(r.get("quando"), agora_ms()), "OFFLINE")
        return {"conta": self.conta(u)}

    def plano(self, u, c):
        self.exigir_master(u, "mudar o plano")
        plano = texto(c, "plano").lower()
        if plano not in PLANOS:
            raise Recusa(400, "BAD_REQUEST", "Plano desconhecido: " + plano + ".")
        esc = self.escritorios[u["escritorio"]]
        if plano == esc["plano"]:
            return {"aplicado": True}
        # Nothing is ever paid here, so a change of plan stays an open order.
        pedido = {"codigo": self.novo_id("PED"), "plano": plano, "creditos": 0, "valor": 0,
                  "quando": agora_ms()}
        esc["pedidos"].append(pedido)
        return {"aplicado": False, "codigo": pedido["codigo"]}

    def extrato(self, u, c):
        esc = self.escritorios[u["escritorio"]]
        consumo = [{"nome": x["nome"] or x["email"], "email": x["email"],
                    "usadosNoMes": self.usados_no_mes(x), "cotaMensal": x["cotaMensal"]}
                   for x in self.membros(u)]
        return {"totais": {"creditosComprados": 0, "valorPago": 0,
                           "usadosNoMes": sum(x["usadosNoMes"] for x in consumo)},
                "compras": [], "pedidosAbertos": esc["pedidos"], "consumoPorUsuario": consumo}

    def listar_usuarios(self, u, c):
        self.exigir_master(u, "ver a equipe")
        return {"usuarios": [{"email": x["email"], "nome": x["nome"], "papel": x["papel"],
                              "cotaMensal": x["cotaMensal"], "usadosNoMes": self.usados_no_mes(x),
                              "emailConfirmado": x["emailConfirmado"], "suspenso": x["suspenso"]}
                             for x in self.membros(u)]}

    def cadastrar_usuario(self, u, c):
        self.exigir_master(u, "cadastrar usuários")
        email, senha, nome = texto(c, "email").lower(), c.get("senha"), texto(c, "nome")
        if "@" not in email:
            raise Recusa(400, "BAD_REQUEST", "Informe um e-mail válido.")
        if not isinstance(senha, str) or len(senha) < 8:
            raise Recusa(400, "BAD_REQUEST", "A senha provisória precisa ter ao menos 8"
                         " caracteres.")
        if email in self.usuarios:
            raise Recusa(409, "STATE_CONFLICT", "Já existe uma conta com o e-mail " + email + ".")
        novo = self.criar_usuario(email, senha, nome, "COMUM", u["escritorio"],
                                  max(0, inteiro(c.get("cotaMensal"), 0)))
        return {"ok": True, "id": novo["id"]}

    def alterar_usuario(self, u, c):
        self.exigir_master(u, "alterar usuários")
        alvo = self.usuarios.get(texto(c, "email").lower())
        if alvo is None or alvo["escritorio"] != u["escritorio"]:
            raise Recusa(404, "NOT_FOUND", "Não há usuário com esse e-mail neste escritório.")
        if alvo["papel"] == "MASTER":
            raise Recusa(409, "STATE_CONFLICT", "O responsável pelo escritório não tem cota"
                         " própria nem pode ser suspenso.")
        if "cotaMensal" in c:
            alvo["cotaMensal"] = max(0, inteiro(c.get("cotaMensal"), 0))
        if isinstance(c.get("suspenso"), bool):
            alvo["suspenso"] = c["suspenso"]
        return {"ok": True}

    def ver_caixa(self, u, c):
        meus = [p for p in self.caixa if u["email"] in (p["paraEmail"], p["deEmail"])]
        return {"itens": sorted(meus, key=lambda p: p["criadoEm"], reverse=True)}

    def pedir(self, u, c):
        para = texto(c, "paraEmail").lower()
        if para not in self.usuarios:
            raise Recusa(404, "NOT_FOUND", "Não há conta com o e-mail " + para + ".")

        def escolha(chave, opcoes, padrao):
            return texto(c, chave) if texto(c, chave) in opcoes else padrao

        # Sender and state come from this service, not from the request body.
        p = {"id": self.novo_id("cx"),
             "tipo": escolha("tipo", TIPOS_PEDIDO, "PEDIDO"),
             "estado": "PENDENTE",
             "deEmail": u["email"],
             "deNome": u["nome"],
             "paraEmail": para,
             "arquivoNome": texto(c, "arquivoNome"),
             "arquivoBytes": max(0, inteiro(c.get("arquivoBytes"), 0)),
             "hash": texto(c, "hash"),
             "origem": escolha("origem", ORIGENS_PEDIDO, "PASTA_LOCAL"),
             "local": texto(c, "local"),
             "observacao": texto(c, "observacao"),
             "criadoEm": inteiro(c.get("criadoEm"), 0) or agora_ms(),
             "respondidoEm": 0}
        self.caixa.append(p)
        return {"ok": True, "id": p["id"]}

    def mudar_estado(self, u, c):
        estado = texto(c, "estado")
        if estado not in ESTADOS_PEDIDO:
            raise Recusa(400, "BAD_REQUEST", "Estado desconhecido: " + estado + ".")
        p = next((p for p in self.caixa if p["id"] == texto(c, "id")
                  and u["email"] in (p["paraEmail"], p["deEmail"])), None)
        if p is None:
            raise Recusa(404, "NOT_FOUND", "Pedido não encontrado na sua caixa.")
        if p["paraEmail"] != u["email"]:
            raise Recusa(403, "FORBIDDEN", "Só quem recebeu o pedido pode respondê-lo.")
        p["estado"], p["respondidoEm"] = estado, agora_ms()
        return {"ok": True}


# (method, path) -> (Servico method, needs a Bearer token)
ROTAS = {
    ("GET", "/api/saude"): (Servico.saude, False),
    ("GET", "/api/versao"): (Servico.versao, False),
    ("GET", "/api/config"): (Servico.config, False),
    ("POST", "/api/entrar"): (Servico.entrar, False),
    ("POST", "/api/google"): (Servico.google, False),
    ("POST", "/api/reenviar-codigo"): (Servico.reenviar_codigo, False),
    ("POST", "/api/esqueci-senha"): (Servico.esqueci_senha, False),
    ("POST", "/api/confirmar-email"): (Servico.confirmar_email, False),
    ("POST", "/api/redefinir-senha"): (Servico.redefinir_senha, False),
    ("GET", "/api/conta"): (Servico.ver_conta, True),
    ("POST", "/api/operacao/autorizar"): (Servico.autorizar, True),
    ("POST", "/api/operacao/concluir"): (Servico.concluir, True),
    ("POST", "/api/operacao/cancelar"): (Servico.cancelar, True),
    ("POST", "/api/consumo"): (Servico.consumo, True),
    ("POST", "/api/plano"): (Servico.plano, True),
    ("GET", "/api/extrato"): (Servico.extrato, True),
    ("GET", "/api/usuarios"): (Servico.listar_usuarios, True),
    ("POST", "/api/usuarios"): (Servico.cadastrar_usuario, True),
    ("POST", "/api/usuarios/alterar"): (Servico.alterar_usuario, True),
    ("GET", "/api/caixa"): (Servico.ver_caixa, True),
    ("POST", "/api/caixa"): (Servico.pedir, True),
    ("POST", "/api/caixa/estado"): (Servico.mudar_estado, True),
}


class Tratador(BaseHTTPRequestHandler):
    servico = None

    def do_GET(self):
        self.atender("GET")

    def do_POST(self):
        self.atender("POST")

    def atender(self, metodo):
        caminho = self.path.split("?", 1)[0].rstrip("/")
        try:
            rota = ROTAS.get((metodo, caminho))
            if rota is None:
                if any(c == caminho for _, c in ROTAS):
                    raise Recusa(405, "METHOD_NOT_ALLOWED", "Método não aceito nesta rota.")
                raise Recusa(404, "NOT_FOUND", "Rota desconhecida neste servidor de contas.")
            funcao, com_sessao = rota
            corpo = self.ler_corpo() if metodo == "POST" else {}
            with self.servico.trava:
                u = self.servico.usuario_da_sessao(self.headers.get("Authorization")) \
                    if com_sessao else None
                resposta = funcao(self.servico, u, corpo)
            self.responder(200, resposta)
        except Recusa as r:
            self.responder(r.http, {"error": {"code": r.codigo, "message": r.mensagem}})
        except Exception as e:
            mensagem = "Falha interna do servidor de contas: %s" % e
            self.responder(500, {"error": {"code": "SERVER_ERROR", "message": mensagem}})

    def log_message(self, formato, *args):
        # Quiet: a test that starts this server need not drain its output.
        pass

    def ler_corpo(self):
        tamanho = int(self.headers.get("Content-Length") or 0)
        bruto = self.rfile.read(tamanho) if tamanho > 0 else b""
        if not bruto.strip():
            return {}
        try:
            corpo = json.loads(bruto.decode("utf-8"))
        except (UnicodeDecodeError, ValueError):
            corpo = None
        if not isinstance(corpo, dict):
            raise Recusa(400, "BAD_REQUEST", "O corpo da requisição não é um objeto JSON.")
        return corpo

    def responder(self, status, objeto):
        # Compact JSON: the client looks for exact substrings such as "emailConfigurado":true.
        dados = json.dumps(objeto, ensure_ascii=False, separators=(",", ":")).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(dados)))
        self.end_headers()
        self.wfile.write(dados)


def main():
    a = argparse.ArgumentParser(description="Stand-in for the LexSigner account service.")
    a.add_argument("--porta", type=int, default=8765, help="porta (0 = uma livre)")
    a.add_argument("--conta", action="append", default=[], metavar="EMAIL:SENHA[:NOME]",
                   help="conta responsável (MASTER) do próprio escritório; repetível")
    a.add_argument("--versao-ultima", default="10.1")
    a.add_argument("--versao-minima", default="")
    args = a.parse_args()

    servico = Servico(args.versao_ultima, args.versao_minima)
    Tratador.servico = servico
    http = ThreadingHTTPServer(("127.0.0.1", args.porta), Tratador)
    http.daemon_threads = True
    print("servidor-contas: ouvindo em http://127.0.0.1:%d" % http.server_address[1], flush=True)
    contas = args.conta or ["demo@teste.example:demo1234:Demonstração"]
    for item in contas:
        partes = item.split(":", 2)
        if len(partes) < 2 or "@" not in partes[0] or not partes[1]:
            a.error("--conta espera EMAIL:SENHA[:NOME], recebeu " + item)
        if partes[0].lower() in servico.usuarios:
            a.error("--conta repetida: " + partes[0])
        servico.criar_usuario(partes[0], partes[1], partes[2] if len(partes) > 2 else "",
                              "MASTER")
    if not args.conta:
        print("servidor-contas: conta de demonstração demo@teste.example, senha demo1234",
              flush=True)
    try:
        http.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        http.server_close()


if __name__ == "__main__":
    sys.exit(main())
