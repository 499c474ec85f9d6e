#!/bin/bash
# Unpacks the AARs that Maven copied, puts their classes in target/classes, and runs aapt over
# the app's and the libraries' resources to make R and the resource package Robolectric reads.
set -e
T="$1"; B="$(dirname "$T")/src/main"
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
PKGS=(); RES=()
for a in "$T"/aars/*.aar; do
  d="$T/aar/$(basename "$a" .aar)"
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && (cd "$d" && jar xf "$a")
    [ -f "$d/classes.jar" ] && (cd "$T/classes" && jar xf "$d/classes.jar")
  fi
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf "$T/classes/META-INF"
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -M "$B/AndroidManifest.xml" -S "$B/res" "${RES[@]}" \
  -A "$B/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/app.ap_" --extra-packages "$EXTRA"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$T/app.ap_
android_merged_manifest=$B/AndroidManifest.xml
android_merged_assets=$B/assets
P
