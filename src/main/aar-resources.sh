#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars: their classes go to target/classes, their
# resources are linked with the app's by Debian's aapt2 into target/app.apk (read by Robolectric
# through src/test/resources/com/android/tools/test_config.properties), and the libraries' R
# classes are written to target/generated-sources/r. The app's own R is src/main/java's R.java.
set -euo pipefail
out=target/aar-resources
rm -rf "$out" target/generated-sources/r
mkdir -p "$out/flat" target/classes target/generated-sources/r
libraries=()
packages=()
for aar in target/aars/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$out/$name"
    if [ -f "$out/$name/classes.jar" ]; then
        unzip -qo "$out/$name/classes.jar" -d target/classes
    fi
    if [ -n "$(ls -A "$out/$name/res" 2>/dev/null)" ]; then
        aapt2 compile --dir "$out/$name/res" -o "$out/flat/$name.zip"
        libraries+=("$out/flat/$name.zip")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/$name/AndroidManifest.xml")")
    fi
done
aapt2 compile --dir src/main/res -o "$out/flat/app.zip"
extra_packages=$(IFS=:; echo "${packages[*]}")
aapt2 link -o target/app.apk -I /usr/share/android-framework-res/framework-res.apk \
    --manifest src/main/AndroidManifest.xml --auto-add-overlay --extra-packages "$extra_packages" \
    --java target/generated-sources/r "${libraries[@]}" -R "$out/flat/app.zip"
rm target/generated-sources/r/com/soltetec/ebagit/R.java
