#!/usr/bin/env bash
# Unpacks the AAR dependencies into target/classes and runs aapt over the app's resources and
# theirs, writing the R classes (app, applib, mibkit and each library's) and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
gen="$1"
work=target/aar-unpacked
rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" target/classes
res_args=()
packages="com.alvavex.svenbenny.applib:com.alvavex.svenbenny.mibkit"
for aar in target/aar/*.aar; do
    name=$(basename "$aar" .aar)
    mkdir -p "$work/$name"
    unzip -qo "$aar" -d "$work/$name"
    if [ -f "$work/$name/classes.jar" ]; then
        unzip -qo "$work/$name/classes.jar" -d target/classes
    fi
    if [ -d "$work/$name/res" ] && [ -n "$(ls -A "$work/$name/res")" ]; then
        res_args+=(-S "$work/$name/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/$name/AndroidManifest.xml" | head -1)
        packages="$packages:$pkg"
    fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" -F target/resources.ap_ --extra-packages "$packages"
