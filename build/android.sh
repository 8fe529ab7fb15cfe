#!/bin/bash
# Does the Android tool chain's part of the build: unpacks the AARs that Maven copied into
# target/aars, puts their classes on the class paths, makes R with Debian's aapt and writes the
# test_config.properties through which Robolectric finds the app's resources.
set -e
target=$1
main=$(cd "$(dirname "$0")/../src/main" && pwd)
config=$target/generated-test-resources/android/com/android/tools
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$config"
res=()
packages=()
for aar in "$target"/aars/*.aar; do
    dir=${aar%.aar}
    name=$(basename "$dir")
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    fi
    # androidx.test's AARs serve only the tests (Robolectric needs their classes).
    out=$target/classes
    case $name in androidx.test.*) out=$target/test-classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$out" && jar xf "$jar" && rm -rf META-INF)
    done
    if [ -d "$dir/res" ] && [ "$out" = "$target/classes" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J "$target/generated-sources/r" -M "$main/AndroidManifest.xml" \
    -S "$main/res" "${res[@]}" -A "$main/assets" --auto-add-overlay --non-constant-id \
    --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
    -F "$target/resources.ap_"
cat > "$config/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$main/AndroidManifest.xml
android_merged_assets=$main/assets
android_custom_package=com.cybelio.etech.sarkar_207ml
PROPS
