#!/usr/bin/env python3
"""
Virtual smart card for the vsmartcard-vpcd reader driver.

Stand-in for the chip of a physical A3 token as PC/SC sees it. pcscd loads the vpcd driver, which
shows the reader "Virtual PCD 00 00" and waits on 127.0.0.1:35963 for a card to connect; this
program is that card. It presents the ATR given on the command line (by default the one that
LeitorATR.sugerirFamilia and the bundled catalog map to safenet_sac), so LeitorATR, DetectorToken
and GerenteA3 see a card in the reader. It holds no keys and runs no card application: a command
APDU gets 6D00 (instruction not supported), or 6700 when it is too short to be one.

vpcd protocol: every message, both ways, is a 2-byte big-endian length followed by the payload.
A 1-byte payload from vpcd is a control: 0 power off, 1 power on, 2 reset (no reply for these)
and 4, which asks for the ATR (the reply is the ATR). Any other payload is a command APDU, and the
reply is the response APDU. When vpcd is not listening yet (pcscd not running) or drops the
connection, the card keeps trying to connect every half second; Ctrl-C or SIGTERM ends it.

Uso: python3 stubs/cartao-vpcd.py ["3B D5 18 00 ..."] [--host 127.0.0.1] [--porta 35963]
"""
import argparse
import socket
import struct
import time

DESLIGAR, LIGAR, REINICIAR, PEDIR_ATR = 0, 1, 2, 4
SEM_INSTRUCAO = bytes.fromhex("6D00")
TAMANHO_ERRADO = bytes.fromhex("6700")


def ler_exato(conexao, n):
    dados = b""
    while len(dados) < n:
        parte = conexao.recv(n - len(dados))
        if not parte:
            raise ConnectionError("o vpcd fechou a conexão")
        dados += parte
    return dados


def enviar(conexao, dados):
    conexao.sendall(struct.pack(">H", len(dados)) + dados)


def atender(conexao, atr):
    while True:
        (tamanho,) = struct.unpack(">H", ler_exato(conexao, 2))
        mensagem = ler_exato(conexao, tamanho)
        if tamanho == 1:
            # Power off, power on and reset change nothing in a card that keeps no state.
            if mensagem[0] == PEDIR_ATR:
                enviar(conexao, atr)
        else:
            # CLA INS P1 P2 is the shortest command APDU.
            enviar(conexao, TAMANHO_ERRADO if tamanho < 4 else SEM_INSTRUCAO)


def main():
    p = argparse.ArgumentParser(description="Cartão virtual no leitor do vsmartcard-vpcd.")
    p.add_argument("atr", nargs="?", default="3B D5 18 00 81 31 FE 7D 80 73 C8 21 10 F4",
                   help="ATR em hexadecimal (espaços permitidos)")
    p.add_argument("--host", default="127.0.0.1")
    p.add_argument("--porta", type=int, default=35963)
    args = p.parse_args()
    atr = bytes.fromhex(args.atr)
    avisou = False
    try:
        while True:
            try:
                with socket.create_connection((args.host, args.porta)) as conexao:
                    print("cartão na leitora (%s:%d) · ATR %s"
                          % (args.host, args.porta, atr.hex(" ").upper()), flush=True)
                    avisou = False
                    atender(conexao, atr)
            except OSError:
                if not avisou:
                    print("esperando o vpcd em %s:%d…" % (args.host, args.porta), flush=True)
                    avisou = True
                time.sleep(0.5)
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
