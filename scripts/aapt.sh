#!/bin/bash
# Unpacks the AAR libraries (classes onto the class path, res to aapt), writes R for the
# app and each library package, Robolectric's test_config.properties, and the stand-in
# server's certificate and hosts file. Called by Maven in generate-sources.
set -e
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
RES=() PKGS=()
for f in $T/aars/*.aar; do
    d=$T/aar/$(basename "$f" .aar)
    unzip -qq -o "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qq -o "$d/classes.jar" -d $T/classes -x 'META-INF/*'
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qq -o "$j" -d $T/classes -x 'META-INF/*'; done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        v="$d/res/values/values.xml"
        if [ -f "$v" ]; then
            sed -i -e '/name="android:lStar"/d' -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' "$v"
        fi
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
        # The old support libraries' resources clash with androidx's; their R classes are still written.
        [[ "$pkg" != android.support* ]] && RES+=(-S "$d/res")
        [ "$pkg" != androidx.recyclerview ] && PKGS+=("$pkg")
    fi
done
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
    "${ASSETS[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$EXTRA" -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=de.jalvivik.monorail
P
echo "${STUB_IP:-127.0.0.1} www.chatsite.example chatsite.example m.chatsite.example mobile.chatsite.example local.chatsite.example im.chatsite.example" > $T/hosts
if [ ! -f $T/stub.p12 ]; then
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=www.chatsite.example \
        -ext SAN=dns:www.chatsite.example,dns:chatsite.example,dns:m.chatsite.example,dns:mobile.chatsite.example,dns:local.chatsite.example,dns:im.chatsite.example \
        -storetype PKCS12 -keystore $T/stub.p12 -storepass stubpass -keypass stubpass >/dev/null 2>&1
fi
