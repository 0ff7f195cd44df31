#!/usr/bin/env bash
# Unpacks each AndroidX AAR (copied by maven-dependency-plugin) and puts its classes on the class path:
# main AARs into target/classes, test AARs into target/test-classes.
set -euo pipefail
target=$1
unpack() {  # folder of .aar files, classes folder
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    dir=${aar%.aar}
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -x "META-INF/*" -d "$2"; fi
    done
  done
}
unpack "$target/aars" "$target/classes"
unpack "$target/test-aars" "$target/test-classes"
