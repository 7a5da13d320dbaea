#!/usr/bin/env bash
# Builds each stand-in native library of stubs/native (one C file a library: lib<name>.c -> lib<name>.so) with gcc.
# Usage: build.sh OUT_DIR
set -euo pipefail
out=$1
mkdir -p "$out"
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
shopt -s nullglob
for src in "$(dirname "$0")"/lib*.c; do
  lib="$out/$(basename "${src%.c}").so"
  [ "$lib" -nt "$src" ] || gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$lib" "$src"
done
