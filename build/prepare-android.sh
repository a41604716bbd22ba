#!/usr/bin/env bash
# Runs in generate-sources (pom.xml): puts the AndroidX classes on the class path, links the
# resource APK and the libraries' R classes with aapt, and tells Robolectric where they are.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/res-aar $T/lstar/res/values
rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r

# Maven puts no AAR on a class path: unzip each one's classes.jar and libs/*.jar, and the jars.
unpack() {
    local into=$1 archive jar tmp
    shift
    for archive in "$@"; do
        if [[ $archive == *.jar ]]; then
            unzip -qo "$archive" -d "$into"
            continue
        fi
        tmp=$(mktemp -d)
        unzip -qo "$archive" 'classes.jar' 'libs/*' -d "$tmp" 2>/dev/null || true
        for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$into"; fi
        done
        rm -rf "$tmp"
    done
}
unpack $T/classes $T/aar/*
unpack $T/test-classes $T/test-aar/*

# Each AAR's res joins the link; aapt1 refuses aapt2's <id name="x"/> shorthand.
res_args=()
packages=()
for aar in $T/aar/*.aar; do
    dir=$T/res-aar/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" 'res/*' R.txt AndroidManifest.xml -d "$dir" 2>/dev/null || true
    if [ -d "$dir/res" ]; then
        { grep -rlZ '<id name=' "$dir/res" || true; } | xargs -0 -r sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g'
        res_args+=(-S "$dir/res")
    fi
    if [ -f "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

# Framework-res is API 29 and lacks android:lStar (API 31), which androidx.core uses.
cat > $T/lstar/AndroidManifest.xml <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > $T/lstar/res/values/values.xml <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M $T/lstar/AndroidManifest.xml -S $T/lstar/res -F $T/lstar.apk 2>/dev/null

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I $FRAMEWORK -I $T/lstar.apk -S src/main/res "${res_args[@]}" \
    -F $T/resources.ap_ -J $T/generated-sources/r \
    --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)"

# The app keeps its own R.java (public.xml pins its ids); the libraries get the generated ones.
rm -r $T/generated-sources/r/com/tordaren/hopperbagcollector
find $T/generated-sources/r -name R.java -print0 | xargs -0 javac -nowarn -d $T/classes

printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' \
    "$PWD/$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
    > $T/test-classes/com/android/tools/test_config.properties
