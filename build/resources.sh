#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the classes of the AARs that Maven copied to target/aars,
# and packages the app's resources and theirs with Debian's aapt into target/activeclutch.ap_ and
# the R classes of the libraries.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar-res $t/generated-sources/aapt
mkdir -p $t/aar-res $t/generated-sources/aapt $t/classes $t/test-classes
res=()
packages=()
for aar in $t/aars/main/*.aar; do
    dir=$t/aar-res/$(basename "$aar" .aar)
    unzip -qqo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qqo "$dir/classes.jar" -d $t/classes
    if [ -d "$dir/res" ]; then
        # aapt 1 takes neither <id name=...>, nor a format on android: attributes, nor a layout's
        # reference to an id that a later view declares.
        find "$dir/res" -name '*.xml' -path '*/values*' -exec perl -pi -e \
            's#<id name="([^"]+)"\s*/>#<item type="id" name="$1"/>#g; s#(<attr name="android:[^"]*")\s+format="[^"]*"#$1#g; s#<attr format="[^"]*"\s+(name="android:)#<attr $1#g' {} +
        find "$dir/res" -name '*.xml' -path '*/layout*' -exec sed -i 's#"@id/#"@+id/#g' {} +
        res+=(-S "$dir/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -s "$dir/R.txt" ] && [ "$pkg" != androidx.lifecycle.runtime ]; then packages+=("$pkg"); fi
done
for aar in $t/aars/test/*.aar; do
    unzip -p "$aar" classes.jar > $t/aar-res/test.jar
    unzip -qqo $t/aar-res/test.jar -d $t/test-classes
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    -J $t/generated-sources/aapt -F $t/activeclutch.ap_ --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app's own R.java is in src/main/java, with the ids that res/values/public.xml pins.
rm -f $t/generated-sources/aapt/dfr/activeclutch/R.java
