#!/usr/bin/env bash
# Unpacks every AAR copied to $1/aars: its classes.jar and libs/*.jar into $1/classes (this module's
# jar), its res/, R.txt and manifest into $1/aars/<name>/ for the app's aapt step. Writes
# $1/aars/packages.txt: the packages of the AARs whose R.txt is not empty (their R classes are needed).
set -euo pipefail
target=$1
mkdir -p "$target/classes"
: > "$target/aars/packages.txt"
for aar in "$target"/aars/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then
      # exit code 11: none of the excluded names was there
      unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/MANIFEST.MF' 2>/dev/null || [ $? -eq 11 ]
    fi
  done
  if [ -d "$dir/res" ]; then
    # aapt 1 rejects <id name="x"/> inside values; the same resource written as an item passes.
    { grep -rlE '<id name=' "$dir/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g'
  fi
  if [ -s "$dir/R.txt" ]; then
    sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1 >> "$target/aars/packages.txt"
  fi
done
