#!/usr/bin/env bash
# Run by Maven in generate-sources (pom.xml): Debian's aapt makes R for the app and for every AAR's
# package, with the same ids, and the resource package that Robolectric loads; the AARs' classes
# go to target/classes (the tests' only ones to target/test-classes).
# Usage: bash aapt.sh /usr/share/android-framework-res/framework-res.apk
set -euo pipefail
framework=$1
target=$PWD/target
res=()
packages=()
for aar in "$target"/aar/main/*.aar "$target"/aar/test/*.aar; do
    [ -e "$aar" ] || continue
    dir=$target/aar/unpacked/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q "$aar" -d "$dir"
    case $aar in
        "$target"/aar/test/*) classes=$target/test-classes ;;
        *) classes=$target/classes ;;
    esac
    mkdir -p "$classes"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -e "$jar" ]; then unzip -qo "$jar" -d "$classes" -x 'META-INF/*'; fi
    done
    if [ -d "$dir/res" ]; then
        # aapt 1 knows <item type="id"> but not aapt2's <id> tag.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

mkdir -p "$target/generated-sources/aapt" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$framework" -J "$target/generated-sources/aapt" -F "$target/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.obtevex.android
EOF
