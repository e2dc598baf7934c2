#!/usr/bin/env bash
# Links the app's resources with aapt2 as the Android build would, for Robolectric:
# unpacks the AARs (their classes into target/classes, androidx.test's into target/test-classes),
# compiles every res/ folder, links them against Debian's framework-res.apk into target/app.apk with
# the ids of src/main/java/ch/zalledor/opengym/R.java kept, and writes the library R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/res" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/res" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

packages=(com.getcapacitor.android com.capacitorjs.plugins.localnotifications)
links=()
unpack() { # aar, classes dir
    local name dir pkg
    name=$(basename "$1" .aar)
    dir="$T/aar/$name"
    unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    rm -rf "$2/META-INF"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        aapt2 compile --dir "$dir/res" -o "$T/res/$name.zip"
        links+=(-R "$T/res/$name.zip")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        packages+=("$pkg")
    fi
}
for aar in "$T"/aars/*.aar; do unpack "$aar" "$T/classes"; done
for aar in "$T"/test-aars/*.aar; do unpack "$aar" "$T/test-classes"; done

aapt2 compile --dir node_modules/@capacitor/android/capacitor/src/main/res -o "$T/res/capacitor.zip"
aapt2 compile --dir node_modules/@capacitor/local-notifications/android/src/main/res -o "$T/res/local-notifications.zip"
# API 29 does not know the widget's newer attributes (previewLayout): a copy without them is linked.
rm -rf "$T/res-29" && cp -r src/main/res "$T/res-29"
sed -i '/android:previewLayout/d' "$T/res-29/xml/opengym_widget_info.xml"
aapt2 compile --dir "$T/res-29" -o "$T/res/app.zip"

# Every id of the first commit's R.java keeps its value: style fields name "A.B" as A_B.
awk '/static final class/ { type = $5 }
     /public static int/ { name = $4; sub(/;/, "", $6)
         if (type == "style") gsub(/_/, ".", name)
         printf "ch.zalledor.opengym:%s/%s = 0x%08x\n", type, name, $6 }' \
    src/main/java/ch/zalledor/opengym/R.java > "$T/stable-ids.txt"

# A copy of the manifest that API 29's aapt2 can read; the real one keeps what it drops.
perl -0pe 's/\s*<queries>.*?<\/queries>//s; s/\s*<property\b[^>]*\/>//sg;
           s/\s*android:dataExtractionRules="[^"]*"//g; s/android:foregroundServiceType="specialUse"//g' \
    src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"

aapt2 link -I "$FRAMEWORK" --manifest "$T/AndroidManifest.xml" \
    "${links[@]}" -R "$T/res/capacitor.zip" -R "$T/res/local-notifications.zip" "$T/res/app.zip" \
    --auto-add-overlay -A src/main/assets -A node_modules/@capacitor/android/capacitor/src/main/assets \
    -o "$T/app.apk" --java "$T/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" --stable-ids "$T/stable-ids.txt"
rm "$T/generated-sources/r/ch/zalledor/opengym/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$T/app.apk
android_merged_manifest=$PWD/$T/AndroidManifest.xml
android_custom_package=ch.zalledor.opengym
EOF
