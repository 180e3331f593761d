#!/usr/bin/env bash
# Starts the project's test host (server.py) in the network namespace valhalla-th, joined to this
# machine by a veth pair: 198.51.100.1/24 here, 198.51.100.10/24 inside. From hosts.txt it makes,
# under target/testhost/: the test certificate (every name and address as a SAN) and its key,
# truststore.p12 (password "valhalla") holding that certificate, and the Java hosts file `hosts`
# pointing every name at 198.51.100.10. Idempotent: an earlier server and namespace are torn
# down first. Returns once the server answers over TLS. `start.sh stop` only tears down.
# Needs root, iproute2, openssl, keytool (JDK) and /usr/bin/python3.
set -euo pipefail

HERE="$(cd "$(dirname "$0")" && pwd)"
OUT="$(cd "$HERE/../.." && pwd)/target/testhost"
NS=valhalla-th
HOST_IF=vth-host
NS_IF=vth-ns
HOST_ADDR=198.51.100.1
SERVER_ADDR=198.51.100.10

# Tear down: the recorded server, anything else left in the namespace, the namespace and veth.
if [ -f "$OUT/server.pid" ]; then
    kill "$(cat "$OUT/server.pid")" 2>/dev/null || true
    rm -f "$OUT/server.pid"
fi
if ip netns list | grep -qw "$NS"; then
    for pid in $(ip netns pids "$NS"); do kill "$pid" 2>/dev/null || true; done
    ip netns del "$NS"
fi
ip link del "$HOST_IF" 2>/dev/null || true
[ "${1:-}" = stop ] && exit 0

# Namespace and veth pair.
ip netns add "$NS"
ip link add "$HOST_IF" type veth peer name "$NS_IF"
ip link set "$NS_IF" netns "$NS"
ip addr add "$HOST_ADDR/24" dev "$HOST_IF"
ip link set "$HOST_IF" up
ip -n "$NS" addr add "$SERVER_ADDR/24" dev "$NS_IF"
ip -n "$NS" link set "$NS_IF" up
ip -n "$NS" link set lo up

# Certificate, truststore and hosts file from the host list.
mkdir -p "$OUT"
names=$(sed 's/#.*//' "$HERE/hosts.txt" | awk 'NF { print $1 }')
sans=$(for n in $names; do
    if [[ $n =~ ^[0-9.]+$ ]]; then echo -n "IP:$n,"; else echo -n "DNS:$n,"; fi
done)
openssl req -x509 -newkey ec -pkeyopt ec_paramgen_curve:prime256v1 -nodes -days 30 \
    -subj "/CN=valhalla test host" -addext "subjectAltName=${sans%,}" \
    -keyout "$OUT/key.pem" -out "$OUT/cert.pem" 2>/dev/null
rm -f "$OUT/truststore.p12"
keytool -importcert -noprompt -alias valhalla-testhost -file "$OUT/cert.pem" \
    -keystore "$OUT/truststore.p12" -storetype PKCS12 -storepass valhalla >/dev/null 2>&1
{
    echo "127.0.0.1 localhost"
    for n in $names; do [[ $n =~ ^[0-9.]+$ ]] || echo "$SERVER_ADDR $n"; done
} > "$OUT/hosts"

# The server, in the background inside the namespace; its output goes to server.log.
ip netns exec "$NS" /usr/bin/python3 "$HERE/server.py" --address "$SERVER_ADDR" \
    --hosts "$HERE/hosts.txt" --cert "$OUT/cert.pem" --key "$OUT/key.pem" \
    </dev/null >"$OUT/server.log" 2>&1 &
echo $! > "$OUT/server.pid"

# Wait until it answers https://testhost.valhalla.test/ with the new certificate.
for _ in $(seq 50); do
    if /usr/bin/python3 - "$OUT/cert.pem" "$SERVER_ADDR" <<'PY' 2>/dev/null
import socket, ssl, sys
context = ssl.create_default_context(cafile=sys.argv[1])
with socket.create_connection((sys.argv[2], 443), 2) as raw:
    with context.wrap_socket(raw, server_hostname="testhost.valhalla.test") as tls:
        tls.sendall(b"GET / HTTP/1.1\r\nHost: testhost.valhalla.test\r\nConnection: close\r\n\r\n")
        sys.exit(0 if tls.recv(64).startswith(b"HTTP/1.1 200") else 1)
PY
    then
        echo "test host up at $SERVER_ADDR (namespace $NS)"
        exit 0
    fi
    sleep 0.2
done
echo "test host did not answer; see $OUT/server.log" >&2
cat "$OUT/server.log" >&2
exit 1
