#!/usr/bin/env bash
# Starts the services the stream needs on this machine: MariaDB (database, user and password
# nrvp, schema loaded) and a one-node KRaft Kafka broker on 127.0.0.1:9092 with the topics.
# Idempotent; broker jars and data stay in .services/ (ignored by git).
set -e
cd "$(dirname "$0")/.."
dir=$PWD/.services

if ! command -v mariadbd >/dev/null && ! command -v mysqld >/dev/null; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
service mariadb start >/dev/null
mariadb -e "CREATE DATABASE IF NOT EXISTS nrvp; CREATE USER IF NOT EXISTS 'nrvp'@'%' IDENTIFIED BY 'nrvp';
    CREATE USER IF NOT EXISTS 'nrvp'@'localhost' IDENTIFIED BY 'nrvp'; GRANT ALL ON nrvp.* TO 'nrvp'@'%', 'nrvp'@'localhost';"
mariadb nrvp < src/main/resources/schema.sql

mkdir -p "$dir"
if [ ! -d "$dir/lib" ]; then
    cat > "$dir/pom.xml" <<'POM'
<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>broker</artifactId><version>1</version>
<dependencies>
<dependency><groupId>org.apache.kafka</groupId><artifactId>kafka_2.13</artifactId><version>3.9.1</version></dependency>
<dependency><groupId>org.apache.kafka</groupId><artifactId>kafka-tools</artifactId><version>3.9.1</version>
<exclusions><exclusion><groupId>org.apache.kafka</groupId><artifactId>connect-runtime</artifactId></exclusion></exclusions></dependency>
<dependency><groupId>org.slf4j</groupId><artifactId>slf4j-reload4j</artifactId><version>1.7.36</version></dependency>
</dependencies></project>
POM
    mvn -q -B -f "$dir/pom.xml" dependency:copy-dependencies -DoutputDirectory="$dir/lib"
fi
cat > "$dir/server.properties" <<PROPS
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@127.0.0.1:9093
listeners=PLAINTEXT://127.0.0.1:9092,CONTROLLER://127.0.0.1:9093
controller.listener.names=CONTROLLER
listener.security.protocol.map=PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT
log.dirs=$dir/data
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
group.initial.rebalance.delay.ms=0
PROPS
kafka() { java -Xmx512m -cp "$dir/lib/*" "$@"; }
if [ ! -f "$dir/data/meta.properties" ]; then
    kafka kafka.tools.StorageTool format -t "$(kafka kafka.tools.StorageTool random-uuid)" -c "$dir/server.properties" >/dev/null
fi
if ! (echo > /dev/tcp/127.0.0.1/9092) 2>/dev/null; then
    nohup java -Xmx512m -cp "$dir/lib/*" kafka.Kafka "$dir/server.properties" > "$dir/broker.log" 2>&1 &
fi
for i in $(seq 60); do
    kafka org.apache.kafka.tools.TopicCommand --bootstrap-server 127.0.0.1:9092 --list >/dev/null 2>&1 && break
    sleep 2
done
for topic in US_GENERAL_NJ DS_RESPONSE_NJ_GB4 DS_RESPONSE_NJ DS_REQUEST_NJ_GB4; do
    kafka org.apache.kafka.tools.TopicCommand --bootstrap-server 127.0.0.1:9092 --create --if-not-exists --topic $topic >/dev/null
done
echo "MariaDB and Kafka are up"
