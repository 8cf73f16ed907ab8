#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): puts the AARs' classes on the class paths,
# links the app's and the AARs' resources with aapt into R sources and a resource apk for
# Robolectric, and builds the native-game stand-in libglowburst.so with gcc.
# Usage: prepare-android.sh <build directory> <java home>
set -euo pipefail
root="$(cd "$(dirname "$0")/.." && pwd)"
target="$1"
javahome="$2"
work="$target/aar"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

# Unpacks an AAR and its class jars into a classes directory.
unpack() {
    local aar="$1" dir="$work/unpacked/$(basename "$1" .aar)" classes="$2"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'
    done
    return 0
}

res_args=()
packages="com.zenvira.library"
for aar in "$work"/main/*.aar; do
    unpack "$aar" "$target/classes"
    dir="$work/unpacked/$(basename "$aar" .aar)"
    if [ -d "$dir/res" ]; then
        # aapt fixes: ids declared as <id/> and the API 31 attribute android:lStar.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar"[[:space:]]*/>##g' {} +
        res_args+=(-S "$dir/res")
    fi
    package="$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
    [ -n "$package" ] && packages="$packages:$package"
done
for aar in "$work"/test/*.aar; do
    [ -f "$work/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

# Assets: the app's, plus the test tree's test data.
assets="$target/assets"
rm -rf "$assets" && mkdir -p "$assets"
for dir in "$root/src/main/assets" "$root/src/test/assets"; do
    [ -d "$dir" ] && cp -r "$dir/." "$assets/"
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
    -A "$assets" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" --extra-packages "$packages" \
    -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.zenvira.glowburst.free
PROPS

mkdir -p "$target/native"
gcc -shared -fPIC -O2 -I"$javahome/include" -I"$javahome/include/linux" \
    -o "$target/native/libglowburst.so" "$root/stubs/native/glowburst.c"
