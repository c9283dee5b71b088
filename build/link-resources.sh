#!/usr/bin/env bash
# Run by Maven in generate-sources. Maven puts no AAR on a class path, so this unpacks each AAR's
# classes (target/aars/main -> target/classes, target/aars/test -> target/test-classes), links the
# app's resources with the libraries' res through Debian's aapt (R sources and the resource apk),
# and writes the test_config.properties through which Robolectric finds the app's resources.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t="$base/target"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/aar-res"

unpack() { # aar, destination of its classes; keeps them in $t/unpacked too, for the R check
    local aar=$1 dest=$2 tmp
    tmp=$(mktemp -d)
    rm -rf "$t/unpacked" && mkdir -p "$t/unpacked"
    unzip -qo "$aar" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
        [ -f "$jar" ] && { unzip -qo "$jar" -x 'META-INF/*' -d "$t/unpacked" 2>/dev/null || [ $? -eq 11 ]; }
    done
    cp -r "$t/unpacked/." "$dest/"
    rm -rf "$tmp"
}

res_args=() packages=()
for aar in "$t"/aars/main/*.aar; do
    name=$(basename "$aar" .aar)
    unpack "$aar" "$t/classes"
    out="$t/aar-res/$name"
    rm -rf "$out" && mkdir -p "$out"
    unzip -qo "$aar" 'AndroidManifest.xml' 'res/*' -d "$out" 2>/dev/null || true
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)
    # A library gets its R class only when its own classes use it.
    if [ -n "$pkg" ] && grep -rqa "${pkg//.//}/R\\$" "$t/unpacked"; then
        packages+=("$pkg")
    fi
    # The androidx 1.0.0 AARs re-declare the support 28.0.0 attrs in another format; their
    # resources are the same, so they are left out of the link.
    case "$name" in androidx.*) continue ;; esac
    [ -d "$out/res" ] && res_args+=(-S "$out/res")
done
for aar in "$t"/aars/test/*.aar; do
    [ -f "$aar" ] && unpack "$aar" "$t/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$base/src/main/res" "${res_args[@]}" \
    -A "$base/src/main/assets" \
    ${extra:+--extra-packages "$extra"} \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$base/src/main/assets
android_resource_apk=$t/resources.ap_
android_custom_package=com.fenlatix
EOF
