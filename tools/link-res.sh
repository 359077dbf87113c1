#!/usr/bin/env bash
# Puts the unpacked AARs' classes on the class path, links app and library resources with
# Debian's aapt into target/app.apk, generates the libraries' R classes and tells Robolectric
# where the manifest and resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
base="$PWD"
out=target
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/classes" "$out/test-classes/com/android/tools"
rm -rf "$out/generated-sources/r" && mkdir -p "$out/generated-sources/r"
res=(-S src/main/res)
pkgs=()
for file in "$out"/aars/*.aar; do
  aar="$out/aars/$(basename "$file" .aar)"
  rm -rf "$aar" && unzip -qo "$file" -d "$aar"
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$out/classes"
  for jar in "$aar"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes"; done
  [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ] && res+=(-S "$aar/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -M src/main/AndroidManifest.xml "${res[@]}" -I "$fw" --auto-add-overlay -m \
  --extra-packages "$extra" -F "$out/app.apk" -J "$out/generated-sources/r"
# The app's own R is the given src/main/java/com/garreria/probe/R.java.
rm -f "$out/generated-sources/r/com/garreria/probe/R.java"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/$out/app.apk
android_custom_package=com.garreria.probe
PROPS
