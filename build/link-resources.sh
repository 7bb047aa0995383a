#!/usr/bin/env bash
# Build step (run by the pom in generate-sources): puts each AAR's classes into target/classes,
# links the app's and the AARs' resources with Debian's aapt against framework-res.apk, writes the
# R classes and Robolectric's test_config.properties.
set -euo pipefail
target=$1
base=$(cd "$target/.." && pwd)
aars=$target/aar gen=$target/generated-sources/r res=$target/aar-res classes=$target/classes
rm -rf "$gen" "$res"
mkdir -p "$gen" "$res" "$classes/com/android/tools"
resargs=() pkgs=()
for a in "$aars"/*.aar; do
  n=$(basename "$a" .aar) d=$target/aar-unpacked/$n/
  rm -rf "$d" && mkdir -p "$d" && unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$classes"
  for j in "$d"libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$classes"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$res/$n"
    # aapt (v1) rejects <id name=".."/>; the same id as an item it takes.
    find "$res/$n" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' {} +
    resargs+=(-S "$res/$n")
    pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m -J "$gen" -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resargs[@]}" \
  --auto-add-overlay --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -A "$base/src/main/assets" -F "$target/aipeilian.ap_"
cat > "$classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/aipeilian.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.lanlatro.aipeilian
PROPS
