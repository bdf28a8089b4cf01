#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the support library's AARs onto the class paths,
# makes R and the resource package with Debian's aapt, and builds the native library meshgl.
set -euo pipefail
cd "$(dirname "$0")"
JAVA_HOME="$1"
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/native $T/test-classes/com/android/tools
res=() packages=()
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    # test-only AARs (androidx.test) go to the test class path
    case "$name" in androidx.test*) out=$T/test-classes ;; *) out=$T/classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$out" && unzip -q -o "$OLDPWD/$jar")
    done
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" --extra-packages "$extra" \
    -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=io.dranedex.viewer.android.regular
PROPS
gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    src/main/cpp/meshgl.c -o $T/native/libmeshgl.so
