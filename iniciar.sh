#!/usr/bin/env bash
# Starts LexSigner on this machine: builds the jar when it is missing, starts the account service
# stand-in (stubs/servidor-contas.py) on 127.0.0.1:8765 unless something already answers there,
# points the program at the tool stand-ins of stubs/ and at ffmpeg, and opens the program, under
# Xvfb when there is no display. Extra arguments are passed to the program (files to open).
#
#   ./iniciar.sh [arquivos...]
#   LEXSIGNER_CONTA=ana@teste.example:senha1234:Ana  (the account the stand-in starts with)
set -euo pipefail
cd "$(dirname "$0")"
RAIZ="$PWD"
PORTA="${LEXSIGNER_PORTA:-8765}"
CONTA="${LEXSIGNER_CONTA:-ana@teste.example:senha1234:Ana}"

[ -f target/LexSigner.jar ] || mvn -B -q package -DskipTests

if ! curl -fs "http://127.0.0.1:$PORTA/api/saude" >/dev/null 2>&1; then
    python3 stubs/servidor-contas.py --porta "$PORTA" --conta "$CONTA" &
    for _ in $(seq 50); do
        curl -fs "http://127.0.0.1:$PORTA/api/saude" >/dev/null 2>&1 && break
        sleep 0.1
    done
fi

# The program looks for ffmpeg and lexsigner-video in its resources folder.
RECURSOS="$RAIZ/target/recursos"
mkdir -p "$RECURSOS"
ln -sf /usr/bin/ffmpeg "$RECURSOS/ffmpeg"
ln -sf "$RAIZ/stubs/lexsigner-video" "$RECURSOS/lexsigner-video"

COMANDO=(java
    -Dlexsigner.dev=true
    -Dlexsigner.servidor="http://127.0.0.1:$PORTA"
    -Dlexsigner.agente.dev=true
    -Dassinador.recursos="$RECURSOS"
    -Dassinador.afconvert="$RAIZ/stubs/afconvert"
    -Dassinador.sips="$RAIZ/stubs/sips"
    -jar "$RAIZ/target/LexSigner.jar" "$@")

if [ -n "${DISPLAY:-}" ]; then
    exec "${COMANDO[@]}"
else
    exec xvfb-run -a -s "-screen 0 1280x800x24" "${COMANDO[@]}"
fi
