#!/usr/bin/env bash
# Does for the Maven build (pom.xml, generate-sources) what Android's build tools do: puts each AAR's
# classes into target/classes, compiles the app's and the AARs' resources with Debian's aapt into
# target/resources.ap_ and the libraries' R classes, and tells Robolectric where they are.
# The app's own R is src/main/java/com/belratec/official/R.java, its ids pinned by res/values/public.xml.
set -euo pipefail
cd "$(dirname "$0")/.."
out=$PWD/target
rm -rf "$out/aar-unpacked" "$out/generated-sources/r"
mkdir -p "$out/aar-unpacked" "$out/classes/com/android/tools" "$out/generated-sources/r"
res=()
packages=()
for aar in "$out"/aar/*.aar; do
    dir=$out/aar-unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d "$out/classes"
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
        # Three forms that Debian's aapt (Android 10) does not read.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
            -e '/<attr name="android:lStar"\s*\/>/d' {} +
        res+=(-S "$dir/res")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_" \
    -J "$out/generated-sources/r" --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)"
rm "$out/generated-sources/r/com/belratec/official/R.java"
cat > "$out/classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$out/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.belratec.official
EOF
