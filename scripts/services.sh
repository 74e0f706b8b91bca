#!/usr/bin/env bash
# Installs MariaDB and Redis from Debian's packages when they are missing, starts them on
# 127.0.0.1, creates the archive database (and the tests' one) with its user, and loads the
# schema with the configured corp id (WECOM_ARCHIVE_CORP_ID, as in application.yml).
set -euo pipefail
cd "$(dirname "$0")/.."

CORP_ID="${WECOM_ARCHIVE_CORP_ID:-wwlocalcorp}"
DATABASES="wecom_archive wecom_archive_test"

if [ ! -x /usr/sbin/mariadbd ] || [ ! -x /usr/bin/redis-server ]; then
    export DEBIAN_FRONTEND=noninteractive
    apt-get update -q
    apt-get install -y -q mariadb-server mariadb-client redis-server
fi

if ! mariadb-admin --protocol=socket ping >/dev/null 2>&1; then
    [ -d /var/lib/mysql/mysql ] || mariadb-install-db --user=mysql --datadir=/var/lib/mysql >/dev/null
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
    nohup /usr/sbin/mariadbd --user=mysql --bind-address=127.0.0.1 --port=3306 >/tmp/mariadb.log 2>&1 &
    for _ in $(seq 60); do
        mariadb-admin --protocol=socket ping >/dev/null 2>&1 && break
        sleep 1
    done
fi

if ! redis-cli -h 127.0.0.1 ping >/dev/null 2>&1; then
    redis-server --bind 127.0.0.1 --port 6379 --daemonize yes --save '' --appendonly no \
        --logfile /tmp/redis.log
    for _ in $(seq 30); do
        redis-cli -h 127.0.0.1 ping >/dev/null 2>&1 && break
        sleep 1
    done
fi

for db in $DATABASES; do
    mariadb --default-character-set=utf8mb4 -uroot <<SQL
CREATE DATABASE IF NOT EXISTS $db CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci;
CREATE USER IF NOT EXISTS 'archive'@'localhost' IDENTIFIED BY 'archive';
CREATE USER IF NOT EXISTS 'archive'@'127.0.0.1' IDENTIFIED BY 'archive';
GRANT ALL ON $db.* TO 'archive'@'localhost';
GRANT ALL ON $db.* TO 'archive'@'127.0.0.1';
SQL
    { printf "SET @corp_id = '%s';\n" "${CORP_ID//\'/\'\'}"; cat src/main/resources/db/schema.sql; } \
        | mariadb --default-character-set=utf8mb4 -uroot "$db"
done
echo "MariaDB and Redis are up on 127.0.0.1; databases: $DATABASES; corp id: $CORP_ID"
