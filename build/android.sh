#!/usr/bin/env bash
# Android steps that Maven has no plugin for: unpack the AARs (classes into the class folder, res for aapt),
# make every R class and the resource apk with Debian's aapt, and point Robolectric at that apk.
set -euo pipefail
out=$1
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r" "$out/aars-x"
res=(-S "$root/src/main/res")
packages=com.zentano.pclogin:com.zentano.pcpay:com.zentano.pcrtc:com.zentano.pcuikit:com.zentano.pcphotopicker:com.zentano.pcossloader
for aar in "$out"/aars/*.aar; do
    [ -e "$aar" ] || continue
    dir="$out/aars-x/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$out/classes"
        done
    fi
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$pkg" ] && packages="$packages:$pkg"
done
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
aapt package -f -m --auto-add-overlay -J "$out/generated-sources/r" -M "$root/src/main/AndroidManifest.xml" \
    "${res[@]}" "${assets[@]}" --extra-packages "$packages" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$out/app.apk"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/app.apk
android_custom_package=com.zentano.sutang
PROPS
