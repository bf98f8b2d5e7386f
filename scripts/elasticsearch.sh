#!/usr/bin/env bash
# Starts/stops a local single-node Elasticsearch 7.17.25 on localhost:9200 (fetched via Maven).
set -euo pipefail
V=7.17.25
D=${ES_DIR:-/tmp/elasticsearch-$V}
U=elasticsearch
up() { curl -s -o /dev/null http://localhost:9200; }
case ${1:-} in
start)
  up && exit 0
  if [ ! -x "$D/bin/elasticsearch" ]; then
    rm -rf "$D.tmp" && mkdir -p "$D.tmp"
    # run pom-less inside $D.tmp: plugin markers land there and get removed
    (cd "$D.tmp" && mvn -q -B org.apache.maven.plugins:maven-dependency-plugin:3.6.1:unpack \
      -Dartifact=org.elasticsearch.distribution.integ-test-zip:elasticsearch:$V:zip -DoutputDirectory="$D.tmp")
    rm -rf "$D" && mv "$D.tmp/elasticsearch-$V" "$D" && rm -rf "$D.tmp"
  fi
  export ES_JAVA_HOME=${ES_JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}
  export ES_JAVA_OPTS="-Xms512m -Xmx512m"
  R=()
  if [ "$(id -u)" = 0 ]; then
    id -u $U >/dev/null 2>&1 || useradd --system -M -s /usr/sbin/nologin $U
    chown -R $U: "$D"
    R=(runuser -u $U --)
  fi
  "${R[@]}" "$D/bin/elasticsearch" -d -p "$D/es.pid" -E discovery.type=single-node \
    -E network.host=127.0.0.1 -E http.port=9200
  for _ in $(seq 120); do
    up && exit 0
    pgrep -f "path.home=$D " >/dev/null || break
    sleep 1
  done
  tail -n 40 "$D/logs/elasticsearch.log" >&2 || true
  exit 1 ;;
stop)
  P=$(cat "$D/es.pid" 2>/dev/null) || exit 0
  kill "$P" 2>/dev/null || true
  for _ in $(seq 30); do kill -0 "$P" 2>/dev/null || exit 0; sleep 1; done
  echo "Elasticsearch ($P) still running" >&2; exit 1 ;;
*) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
