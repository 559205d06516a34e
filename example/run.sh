#!/usr/bin/env bash
# Builds the plugin jar, then runs Host.java, which plays Gradle's part for the pack in src/.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -DskipTests package \
  org.apache.maven.plugins:maven-dependency-plugin:3.6.1:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="gradleplugin/target/xdcl-gradleplugin-0.1.0-SNAPSHOT.jar:$(cat gradleplugin/target/classpath.txt)"
java --add-opens java.base/java.lang=ALL-UNNAMED -cp "$cp" example/Host.java example stubs
