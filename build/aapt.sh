#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved (lists written by dependency:build-classpath) and runs aapt:
# their classes go on the class path, their resources beside the app's into one resource table.
set -euo pipefail
target=$1
framework=$2
aars=$target/aars
gen=$target/generated-sources/aapt
mkdir -p "$aars" "$gen" "$target/classes" "$target/test-classes"
tr ':' '\n' < "$target/aar-runtime.txt" | grep . | sort -u > "$target/aar-runtime.lst" || true
tr ':' '\n' < "$target/aar-test.txt" | grep . | sort -u > "$target/aar-test.lst" || true
res_args=()
packages=()
unpack() { # aar, classes dir
    local name dir
    name=$(basename "$1" .aar)
    dir=$aars/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -qo "$1" -d "$dir"
        # aapt v1 does not take the shorthand <id name="x"/>
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} + 2>/dev/null || true
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'
    done
    if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
}
while read -r aar; do unpack "$aar" "$target/classes"; done < "$target/aar-runtime.lst"
while read -r aar; do
    grep -qxF "$aar" "$target/aar-runtime.lst" || unpack "$aar" "$target/test-classes"
done < "$target/aar-test.lst"
extra=$(IFS=:; echo "${packages[*]}")
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${res_args[@]}" -F "$target/adplay.ap_" -m -J "$gen" --extra-packages "$extra"
# the committed R.java stays the app's R
rm -f "$gen/com/mellenor/adplay/R.java"
