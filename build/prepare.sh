#!/usr/bin/env bash
# Runs at Maven's generate-sources: copies the sources that compile (all of src/main/java but
# those listed in build/not-yet.txt) to target/src-main, unpacks the AARs Maven copied to
# target/aars, has Debian's aapt make R for the app and every library package plus the resource
# apk Robolectric reads, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk

rm -rf "$T/src-main" "$T/generated-sources/r" "$T/aar-x"
mkdir -p "$T/src-main" "$T/generated-sources/r" "$T/aar-x" "$T/classes" "$T/test-classes/com/android/tools" "$T/android"
(cd src/main/java && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./||' | sort) > "$T/all-sources.txt"
grep -v -e '^#' -e '^[[:space:]]*$' build/not-yet.txt | sort > "$T/not-yet.txt" || true
comm -23 "$T/all-sources.txt" "$T/not-yet.txt" > "$T/compiled-sources.txt"
tar -C src/main/java -cf - -T "$PWD/$T/compiled-sources.txt" | tar -C "$T/src-main" -xf -

res_args=(-S src/main/res)
pkgs=()
for aar in "$T"/aars/*.aar; do
  [ -e "$aar" ] || continue
  d="$T/aar-x/$(basename "$aar" .aar)"
  mkdir -p "$d"
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
  for j in "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
asset_args=()
[ -d src/main/assets ] && asset_args=(-A src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FW" \
  "${res_args[@]}" "${asset_args[@]}" -J "$T/generated-sources/r" --extra-packages "$extra" \
  -F "$T/android/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/android/resources.ap_
android_custom_package=com.jaltato.huodicar
P
