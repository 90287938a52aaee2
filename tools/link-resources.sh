#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (classes onto the class path, res and assets
# collected), then links all resources with Debian's aapt into target/resources.ap_ and the R
# classes of Capacitor and each AAR into target/generated-sources/aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
work=$target/aar-unpacked
gen=$target/generated-sources/aapt
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$work" "$gen" "$target/assets"
mkdir -p "$work" "$gen" "$target/classes" "$target/assets"
cp -r "$capacitor/assets/." "$target/assets/"

res_args=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$target"/aar/*.aar; do
  dir=$work/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
  done
  [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$target/assets/"
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  # aapt v1 against the API 29 framework refuses these three forms.
  find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
  rm -rf "$dir/res/values-v31"
  res_args+=(-S "$dir/res")
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res_args[@]}" -A "$target/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$packages" -J "$gen" -F "$target/resources.ap_"
# The committed R.java stays the app's R.
rm -f "$gen/com/jaldemex/rscom/chat/app/R.java"

mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$target/assets
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.jaldemex.rscom.chat.app
PROPS
