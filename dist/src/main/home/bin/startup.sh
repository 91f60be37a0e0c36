#!/bin/sh
# Starts the server from the home this script lies in.
#   -clean         empties the work, logs, trace and dump folders before the start
#   -debug [port]  lets a debugger attach on the port (default 8000)
# JMX clients reach the controls on localhost:${JMX_PORT:-9875}.
SERVER_HOME=$(cd "$(dirname "$0")/.." && pwd)
OPTS=""
while [ $# -gt 0 ]; do
    case "$1" in
        -clean) OPTS="$OPTS -Dcom.velrerix.server.clean=true" ;;
        -debug)
            PORT=8000
            case "$2" in [0-9]*) PORT=$2; shift ;; esac
            OPTS="$OPTS -agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=$PORT" ;;
        *) echo "Unknown option $1" >&2; exit 1 ;;
    esac
    shift
done
exec java $JAVA_OPTS $OPTS \
    --add-opens java.base/java.lang=ALL-UNNAMED --add-opens java.base/java.lang.ref=ALL-UNNAMED \
    -Dcom.sun.management.jmxremote.port=${JMX_PORT:-9875} -Dcom.sun.management.jmxremote.host=127.0.0.1 \
    -Djava.rmi.server.hostname=127.0.0.1 \
    -Dcom.sun.management.jmxremote.authenticate=false -Dcom.sun.management.jmxremote.ssl=false \
    -Dcom.velrerix.server.home="$SERVER_HOME" \
    -cp "$SERVER_HOME/lib/*" com.velrerix.server.kernel.bootstrap.Bootstrap
