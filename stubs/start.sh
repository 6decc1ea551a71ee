#!/bin/bash
# Starts the stand-ins on this machine: prosody (the app's XMPP server) and the backend stand-in; "stop" stops them.
set -e
cd "$(dirname "$0")/.."
dir="$PWD"
out=target/stubs
mkdir -p "$out/prosody/data"

port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
pid_alive() { [ -s "$1" ] && kill -0 "$(cat "$1")" 2>/dev/null; }

if [ "$1" = stop ]; then
    for pidfile in "$out/prosody/prosody.pid" "$out/backend.pid"; do
        if pid_alive "$pidfile"; then
            pid=$(cat "$pidfile")
            kill "$pid" || true
            for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.2; done
        fi
        rm -f "$pidfile"
    done
    exit 0
fi

# Certificate naming every host, the backend's key store and the app's trust store.
if [ ! -s "$out/key.pem" ] || [ ! -s "$out/cert.pem" ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=xmpp.example" -addext "subjectAltName=DNS:localhost,DNS:xmpp.example,DNS:pubsub.xmpp.example,DNS:conference.xmpp.example,DNS:backend.example,DNS:social.example,DNS:mapservice.example,DNS:app-server.example,DNS:mapshare.example,DNS:locations.example,DNS:login.example,DNS:api.example" -keyout "$out/key.pem" -out "$out/cert.pem" 2>/dev/null
    rm -f "$out/server.p12" "$out/truststore.p12"
fi
chmod u+r "$out/key.pem"
if [ ! -s "$out/server.p12" ]; then
    openssl pkcs12 -export -in "$out/cert.pem" -inkey "$out/key.pem" -out "$out/server.p12" -passout pass:changeit -name server
fi
if [ ! -s "$out/truststore.p12" ]; then
    keytool -importcert -noprompt -alias stubs -file "$out/cert.pem" -keystore "$out/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null
fi

# Prosody, from the template with the repo's absolute path filled in.
sed "s|@DIR@|$dir|g" stubs/prosody/prosody.cfg.lua > "$out/prosody.cfg.lua"
if ! pid_alive "$out/prosody/prosody.pid"; then
    # Another prosody (Debian's service, started by its package with the stock config) holds the port.
    if port_open 5222; then
        pkill -f /usr/bin/prosody || true
        for _ in $(seq 50); do port_open 5222 || break; sleep 0.2; done
    fi
    nohup prosody --config "$dir/$out/prosody.cfg.lua" -F > "$out/prosody/console.log" 2>&1 < /dev/null &
fi

# Backend stand-in, when it exists.
ports="5222"
if [ -f stubs/backend/Backend.java ]; then
    ports="5222 80 443"
    if ! pid_alive "$out/backend.pid"; then
        # A backend stand-in started from another checkout (another certificate) holds the port.
        if port_open 80; then
            pkill -f stubs/backend/Backend.java || true
            for _ in $(seq 50); do port_open 80 || break; sleep 0.2; done
        fi
        nohup java stubs/backend/Backend.java "$out/server.p12" "$out" > "$out/backend.log" 2>&1 < /dev/null &
        echo $! > "$out/backend.pid"
    fi
fi

deadline=$((SECONDS + 30))
for port in $ports; do
    while ! port_open "$port" && [ "$SECONDS" -lt "$deadline" ]; do sleep 0.2; done
    if ! port_open "$port"; then
        echo "stubs/start.sh: nothing accepts connections on 127.0.0.1:$port" >&2
        for log in "$out/prosody/console.log" "$out/prosody/prosody.log" "$out/backend.log"; do
            [ -f "$log" ] && { echo "== $log" >&2; tail -n 50 "$log" >&2; }
        done
        exit 1
    fi
done
echo "stand-ins up on 127.0.0.1:${ports// /, :}"
