#!/usr/bin/env bash
# Does here what Android's Gradle plugin does for a build: unpacks the androidx libraries that
# pom.xml copies into target/android-libs, makes R for the app and for each library package with
# Debian's aapt, and packs the resource APK that Robolectric reads through test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
libs=$target/android-libs
unpacked=$target/android-unpacked
generated=$target/generated-sources/r
rm -rf "$unpacked" "$generated"
mkdir -p "$unpacked" "$generated" "$target/classes" "$target/test-classes/com/android/tools"

packages=()
resources=()
for lib in "$libs"/*; do
    name=$(basename "$lib")
    if [[ $name == *.jar ]]; then
        unzip -qo "$lib" -d "$target/classes"
        continue
    fi
    dir=$unpacked/$name
    unzip -qo "$lib" -d "$dir"
    # androidx.test:monitor is Robolectric's, for the tests alone.
    classes=$target/classes
    [[ $name == monitor-* ]] && classes=$target/test-classes
    unzip -qo "$dir/classes.jar" -d "$classes"
    if [[ -d $dir/res ]]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        resources+=(-S "$dir/res")
    fi
done

# aapt (Android 10) knows neither the <id name=""/> shorthand nor the API 31 attribute android:lStar;
# an attribute named android_lStar keeps core's R.styleable.ColorStateListItem_android_lStar.
find "$unpacked" -path '*/res/values*' -name '*.xml' -exec sed -i \
    -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' {} +

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    "${resources[@]}" \
    -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
    -J "$generated" \
    -F "$target/resources.apk"
javac -nowarn -d "$target/classes" $(find "$generated" -name R.java)

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.apk
android_custom_package=com.priretia.app
EOF
