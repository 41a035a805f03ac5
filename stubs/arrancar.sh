#!/usr/bin/env bash
# Arranca el panel de prueba (stubs/panel.py) y abre la app en Robolectric como lo hace el
# lanzador de Android (stubs/java/.../Arranque.java), apuntada a ese panel.
# Uso: bash stubs/arrancar.sh [rastreo://...?c=CODIGO&s=https://...] [pasos]
#   pasos: "escribir:ABCD2345;tocar:Vincular;reanudar;atras" (escribe en el primer campo vacío, toca la
#   vista con ese texto, sale de la app y vuelve, tecla atrás); la lista completa está en el README
set -euo pipefail
cd "$(dirname "$0")/.."
PUERTO="${PUERTO:-8443}"
python3 stubs/panel.py --puerto "$PUERTO" &
PANEL=$!
trap 'kill $PANEL 2>/dev/null' EXIT
for _ in $(seq 1 50); do
    (exec 3<>"/dev/tcp/localhost/$PUERTO") 2>/dev/null && break
    sleep 0.2
done
mvn -B -q -Parranque test -Dpanel="https://localhost:$PUERTO/" -Denlace="${1:-}" -Dpasos="${2:-}" \
    -Djavax.net.ssl.trustStore="$PWD/stubs/.panel/confianza.jks" -Djavax.net.ssl.trustStorePassword=changeit
