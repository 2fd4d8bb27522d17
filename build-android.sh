#!/bin/sh
# Unpacks the AARs that Maven copied into target/aar, puts their classes on the class path
# (target/classes, and target/test-classes for the test-only ones) and generates R with aapt.
set -e
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r
RES=""
PKGS=""
for aar in $T/aar/*.aar $T/test-aar/*.aar; do
    [ -f "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$(dirname "$aar")/$name
    case "$aar" in $T/test-aar/*) out=$T/test-classes ;; *) out=$T/classes ;; esac
    [ -d "$dir" ] || { mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"; }
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then
            unzip -q -uo "$jar" -d "$out" -x 'META-INF/*'
        fi
    done
    case "$name" in androidx.*) continue ;; esac
    case "$aar" in $T/test-aar/*) continue ;; esac
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        RES="$RES -S $dir/res"
    fi
    if [ -s "$dir/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        PKGS="$PKGS:$pkg"
    fi
done
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r \
    -M src/main/AndroidManifest.xml -S src/main/res $RES -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "${PKGS#:}" -F $T/resources.ap_
