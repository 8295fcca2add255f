#!/usr/bin/env bash
# Unpacks the support library AARs onto the class paths and makes R and the resource apk with aapt.
# Run by Maven in generate-sources (see pom.xml); $1 is the framework-res.apk that aapt compiles against.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
for aar in $(find "$target/aars" -name '*.aar' | sort); do
    rel="${aar#"$target/aars/"}"
    dir="$target/aar/${rel//\//_}"
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    classes="$target/classes"
    case "$aar" in */androidx/test/*) classes="$target/test-classes" ;; esac
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
done
res() { find "$target/aar" -maxdepth 1 -name "*_$1-28.0.0.aar" -printf '%p/res\n'; }
aapt package -f -m --auto-add-overlay -0 "" -M src/main/AndroidManifest.xml -I "$1" \
    -S src/main/res -S "$(res appcompat-v7)" -S "$(res recyclerview-v7)" \
    -S "$(res coordinatorlayout)" -S "$(res support-compat)" -A src/main/assets \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.v7.recyclerview:android.support.coordinatorlayout \
    -J "$target/generated-sources/r" -F "$target/app.apk"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$target/app.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.valvofen.emhsn
PROPS
