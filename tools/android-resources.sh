#!/bin/sh
# Runs at generate-sources (see pom.xml): unpacks each AAR that maven-dependency-plugin copied,
# puts its classes on the classpath, and makes the R classes and the resource APK that Robolectric
# reads with Debian's aapt.
# Usage: android-resources.sh <target dir> <build sources dir> (absolute paths)
set -e
target=$1
sources=$2
base=$(pwd)
out=$target/android
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$out/test-classes" "$out/config/com/android/tools"

# classes.jar (and libs/*.jar) of the main AARs join the compiled classes; the test-scope AARs
# join the test classpath.
unpack_classes() {
    for aar in "$1"/*.aar; do
        rm -rf "${aar%.aar}" && mkdir "${aar%.aar}" && (cd "${aar%.aar}" && jar xf "$aar")
    done
    for jar in "$1"/*/classes.jar "$1"/*/libs/*.jar; do
        [ -f "$jar" ] && (cd "$2" && jar xf "$jar")
    done
    return 0
}
unpack_classes "$target/aars" "$target/classes"
[ -d "$target/test-aars" ] && unpack_classes "$target/test-aars" "$out/test-classes"

# core >= 1.7 declares android:lStar, which Debian's framework (API 29) lacks; and Debian's aapt
# reads ids declared as <item type="id">, not as <id>.
sed -i 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' \
    "$target/aars/core/res/values/values.xml"
sed -i 's|<id name=|<item type="id" name=|' "$target"/aars/*/res/values/values.xml

resdirs=""
packages="com.calnevia.live:com.fenvabex.mfl:com.zendebex.mdr"
for aar in "$target"/aars/*/; do
    [ -d "$aar/res" ] && resdirs="$resdirs -S $aar/res"
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages="$packages:$package"
done
assets=""
[ -d src/main/assets ] && assets="-A src/main/assets"

# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay -0 tflite -J "$sources" -M src/main/AndroidManifest.xml \
    -S src/main/res $resdirs $assets -I "$framework" -F "$out/resources.ap_" \
    --extra-packages "$packages"

cat > "$out/config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.zalrevex.pay
PROPS
