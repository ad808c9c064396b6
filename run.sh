#!/bin/bash
# Sets up MariaDB with the schema and sample sites, the DVR stand-in, stubs/ first on PATH and
# the tessdata link, then runs one job: bash run.sh test | main | dvrtest
set -e
cd "$(dirname "$0")"
need=""
for p in mariadb-server tesseract-ocr tesseract-ocr-eng iputils-ping fonts-dejavu-core; do
	dpkg -s $p >/dev/null 2>&1 || need="$need $p"
done
if [ -n "$need" ]; then
	apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y $need
fi
mysqladmin ping >/dev/null 2>&1 || service mariadb start
mysql < src/main/resources/schema.sql
mysql < stubs/sites.sql
ln -sfn /usr/share/tesseract-ocr/*/tessdata '.\tessdata'
export PATH="$PWD/stubs:$PATH"
if ! pgrep -f DvrStub.java >/dev/null; then
	java -Djava.awt.headless=true stubs/DvrStub.java stubs/dvrs.conf > dvrstub.log 2>&1 &
fi
for i in $(seq 60); do (echo > /dev/tcp/127.0.0.1/81) 2>/dev/null && break; sleep 1; done
case "$1" in
test) mvn -B test ;;
main|dvrtest)
	mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
	cp="target/classes:$(cat target/classpath.txt)"
	if [ "$1" = main ]; then
		java -cp "$cp" -Desurv.host=127.0.0.1 -Dhealth.host=127.0.0.1 torbenex.Main
	else
		java -cp "$cp" -Ddvr.ip=127.0.0.1 torbenex.dvrtest
	fi ;;
*) echo "usage: bash run.sh test|main|dvrtest"; exit 2 ;;
esac
