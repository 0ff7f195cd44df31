#!/usr/bin/env bash
# Compiles the app's resources with Debian's aapt (packages aapt, android-framework-res) together with the
# resources of the unpacked AARs: writes each package's R under target/generated-sources/r, the resource
# package target/resources.ap_, and the test_config.properties through which Robolectric finds them.
set -euo pipefail
base=$1 target=$2
framework=/usr/share/android-framework-res/framework-res.apk
args=(-S "$base/src/main/res")
packages=jp.co.cytenex.traxcore
for dir in "$target"/aars/*/; do
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    args+=(-S "$dir/res")
    packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)"
  fi
done
mkdir -p "$target/generated-sources/r" "$target/empty-sourcepath" "$target/assets" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${args[@]}" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$packages"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_custom_package=com.valrovex.musicplayer
PROPS
