#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied (classes into the class path, res/ for aapt),
# then has Debian's aapt make R.java and the resource package that Robolectric loads.
set -e
framework="$1"
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar-res $t/aar-test-classes
mkdir -p $t/classes $t/aar-test-classes $t/aar-res $t/generated-sources/aapt $t/aapt
res_args=()
packages=()
for aar in $t/aars/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar-res/$name
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$OLDPWD/$aar")
    if [ -f "$t/aars/main/$name.aar" ]; then dest=$t/classes; else dest=$t/aar-test-classes; fi
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$j" ] && (cd "$dest" && jar xf "$OLDPWD/$j")
    done
    rm -rf "$dest/META-INF"
    if [ -f "$t/aars/main/$name.aar" ] && [ -d "$dir/res" ]; then
        find "$dir/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[^/]*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
        packages+=($(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1))
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    ${extra:+--extra-packages "$extra"} -I "$framework" \
    -J $t/generated-sources/aapt -F $t/aapt/resources.ap_
