#!/bin/sh
# Starts console U (com.zalnoren.util.impl) or M (com.zalnoren.mbs.impl.services.core.commands)
# on Apache Felix, reading commands from standard input. Builds the project first when needed.
cd "$(dirname "$0")" || exit 1
case "$1" in
  U) ACTIVATOR=com.zalnoren.util.impl.parser.Activator ;;
  M) ACTIVATOR=com.zalnoren.mbs.impl.services.core.commands.parser.Activator ;;
  *) echo "usage: ./console.sh U|M [-Dname=value ...]" >&2; exit 2 ;;
esac
CONSOLE=$1
shift
if [ ! -f target/classpath.txt ]; then
  mvn -q package -DskipTests || exit 1
fi
exec java -Djava.security.manager=allow -Djava.security.policy==all.policy \
  -Dorg.osgi.framework.storage="target/felix-cache-$CONSOLE" "$@" \
  -cp "target/classes:$(cat target/classpath.txt)" com.zalnoren.launcher.Launcher "$ACTIVATOR"
