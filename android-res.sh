#!/usr/bin/env bash
# Build step run by Maven in generate-sources, after maven-dependency-plugin has copied the aars
# (Cordova, AndroidX, and androidx.test for Robolectric) to target/aars: their classes go into
# target/classes, and Debian's aapt builds the R classes and target/resources.ap_ (read by
# Robolectric) from the app's manifest and res together with theirs.
set -euo pipefail
cd "$(dirname "$0")"
rm -rf target/aar target/r
mkdir -p target/aar target/classes target/r
res=() packages=()
for aar in target/aars/*.aar; do
    dir=target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d target/classes; fi
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        # aapt 1 rejects <id name="x"/>.
        find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J target/r -F target/resources.ap_
javac -nowarn -d target/classes $(find target/r -name R.java)
