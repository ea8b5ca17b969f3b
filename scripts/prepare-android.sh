#!/usr/bin/env bash
# Unpacks the support-library AARs that Maven copied to target/aar-files, runs Debian's aapt once for
# R (the app's and each library's) and the resource apk, and writes Robolectric's config.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
out=$base/target
mkdir -p "$out/aars" "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"

packages=()
resdirs=()
for aar in "$out"/aar-files/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$out/aars/$name
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    # androidx.test.* belongs on the test class path only.
    dest=$out/classes
    case "$name" in androidx.test*) dest=$out/test-classes ;; esac
    for jarfile in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jarfile" ] && (cd "$dest" && jar xf "$jarfile")
    done
    rm -rf "$dest/META-INF"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        resdirs+=("$name")
    fi
done

# The first -S wins: the app's resources, then design, then appcompat, then the rest.
order=()
for first in com.android.support.design com.android.support.appcompat-v7; do
    for n in "${resdirs[@]}"; do [ "$n" = "$first" ] && order+=(-S "$out/aars/$n/res"); done
done
for n in "${resdirs[@]}"; do
    case "$n" in com.android.support.design|com.android.support.appcompat-v7) ;; *) order+=(-S "$out/aars/$n/res") ;; esac
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out/generated-sources/r" -F "$out/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -S src/main/res "${order[@]}" "${assets[@]}"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.eltara.uiw
PROPS
