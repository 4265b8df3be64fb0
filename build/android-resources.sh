#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources). Unpacks the AndroidX AARs that
# maven-dependency-plugin copied, puts their classes on the class paths, and links the app's and
# the libraries' resources with Debian's aapt into target/resources.ap_ plus the libraries' R
# classes. The app's own R stays the hand-written com.obnevia.devicetest.R (ids kept by
# res/values/public.xml). Robolectric finds the result through test_config.properties.
set -euo pipefail
framework_res=$1
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=(-S src/main/res)
pkgs=()
for aar in "$t"/aars/main/*.aar "$t"/aars/test/*.aar; do
    dir=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    case $aar in */aars/test/*) out=$t/test-classes ;; *) out=$t/classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
    done
    if [ "$out" != "$t/classes" ] || [ ! -d "$dir/res" ] || [ -z "$(ls -A "$dir/res")" ]; then continue; fi
    # aapt 1 knows neither API 31's android:lStar nor the <id name="x"/> shorthand.
    { grep -rl 'android:lStar' "$dir/res" || true; } | xargs -r sed -i '/android:lStar/d'
    find "$dir/res" -path '*values*' -name '*.xml' -print0 \
        | xargs -0 -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
mapfile -t pkgs < <(printf '%s\n' "${pkgs[@]}" | sort -u)
extra=$(IFS=:; echo "${pkgs[*]:1}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework_res" "${res[@]}" \
    -F "$t/resources.ap_" -J "$t/generated-sources/r" --custom-package "${pkgs[0]}" --extra-packages "$extra"
# ColorStateListInflaterCompat reads android:lStar's index, whose attribute aapt could not take.
core_r=$t/generated-sources/r/androidx/core/R.java
sed -i -E 's#^(\s*)public static (final )?int ColorStateListItem_lStar\s*=\s*([0-9]+);#&\n\1public static \2int ColorStateListItem_android_lStar=\3;#' "$core_r"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.obnevia.devicetest
PROPS
