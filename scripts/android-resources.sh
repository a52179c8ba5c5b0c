#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the support-library AARs onto the class paths, has
# Debian's aapt make R for the app and every AAR package, and tells Robolectric where the
# manifest and the compiled resources are.
set -e
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/android $t/tmp
for kind in main test; do
  for a in $t/aars/$kind/*.aar; do
    [ -e "$a" ] || continue
    d=$t/aar/$kind/$(basename "$a" .aar)
    mkdir -p "$d"
    unzip -qo "$a" -d "$d"
    out=$t/classes
    if [ $kind = test ]; then out=$t/test-classes; fi
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -e "$j" ]; then unzip -qo "$j" -d $out; fi
    done
  done
done
res=() pkgs=
for d in $t/aar/main/*; do
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -n "$p" ]; then pkgs="$pkgs:$p"; fi
done
assets=()
if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" "${assets[@]}" \
  --extra-packages "${pkgs#:}" -J $t/generated-sources/r -F $t/android/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.mivorio.dev335074.app381999\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/android/resources.ap_" \
  > $t/test-classes/com/android/tools/test_config.properties
