#!/bin/sh
# Run by exec-maven-plugin (generate-sources) after maven-dependency-plugin has
# copied the AARs into target/aars/ (compile scope) and target/test-aars/ (test scope).
set -e
cd "$(dirname "$0")"
T=target
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && command -v unzip >/dev/null && [ -f $FW ] || {
  echo "need: apt-get install aapt android-framework-res unzip" >&2; exit 1; }

# unpack each AAR into a folder of its own; its classes go to target/classes
# (test-only AARs: target/test-classes)
mkdir -p $T/classes $T/test-classes
for a in $T/aars/*.aar $T/test-aars/*.aar; do
  [ -f "$a" ] || continue
  d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" -d "$d"
  case $a in $T/aars/*) out=$T/classes ;; *) out=$T/test-classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $out
  done
done

# library packages whose code uses an R class (non-empty R.txt), and their res folders
PKGS=$(for d in $T/aars/*/; do
         [ -s "$d/R.txt" ] && sed -n 's/.* package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"
       done | sort -u | paste -sd: -)
RES=$(for r in $T/aars/*/res; do [ -d "$r" ] && printf ' -S %s' "$r"; done)

rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res $RES -A src/main/assets \
  -I $FW --extra-packages "$PKGS" \
  -J $T/generated-sources/r -F $T/resources.ap_

# what Android's Gradle plugin hands to Robolectric
B=$(pwd)
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$B/$T/resources.ap_
android_custom_package=ralvavio.shareonwifi
P
