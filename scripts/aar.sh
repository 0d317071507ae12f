#!/bin/bash
# Unpacks the AAR dependencies (their classes into target/classes, their resources for aapt)
# and makes R with Debian's aapt from the manifest, src/main/res and the AARs' res.
set -e
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/aar-unpacked $t/generated-sources/r
res=(-S src/main/res)
pkgs=()
for a in $t/aar/*.aar; do
  [ -e "$a" ] || continue
  d=$t/aar-unpacked/$(basename "$a" .aar)
  if [ ! -d "$d" ] || [ "$a" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -x 'META-INF/*' -d $t/classes
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk ${extra:+--extra-packages $extra} "${assets[@]}" -F $t/resources.ap_
