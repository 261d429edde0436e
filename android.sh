#!/usr/bin/env bash
# The Android part of the build, run by Maven (exec) in generate-sources: the classes.jar of every AAR
# goes to the class path, and Debian's aapt compiles the app's, Capacitor's and the AARs' resources
# into the resource apk Robolectric loads, writing the R class of every library package.
set -euo pipefail
capacitor=$1
t=$PWD/target
rm -rf "$t/aar/x" "$t/generated-sources/r"
mkdir -p "$t/aar/x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
recursos=() pacotes=()
for aar in "$t"/aar/test/*.aar; do
  nome=$(basename "$aar" .aar) x=$t/aar/x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$x"
  destino=$t/test-classes
  [ -f "$t/aar/main/$nome.aar" ] && destino=$t/classes
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$destino"
  done
  if [ "$destino" = "$t/classes" ] && [ -n "$(ls -A "$x/res" 2>/dev/null)" ]; then
    # aapt of API 29 wants <item type="id"> and knows no android:lStar.
    find "$x/res" -name '*.xml' -exec sed -i -E \
      -e 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' -e '/android:lStar/d' {} +
    recursos+=(-S "$x/res")
    pacotes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  fi
done
extras=$(IFS=:; echo "${pacotes[*]}")
aapt package -f -m --auto-add-overlay --min-sdk-version 26 --target-sdk-version 35 \
  -M src/main/AndroidManifest.xml -S src/main/res -S "$capacitor/res" "${recursos[@]}" \
  -A "$capacitor/assets" -I /usr/share/android-framework-res/framework-res.apk \
  --custom-package com.getcapacitor.android --extra-packages "$extras" \
  -J "$t/generated-sources/r" -F "$t/recursos.apk"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<FIM
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/recursos.apk
android_custom_package=br.com.sollatec.performance
FIM
