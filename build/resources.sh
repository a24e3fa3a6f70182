#!/usr/bin/env bash
# Unpacks the AARs, puts their classes on the class path, then makes R.java (for the app and every
# library package), resources.ap_ and Robolectric's test_config.properties with Debian's aapt.
set -euo pipefail
target=$1
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/assets"
res=() packages=()
for file in "$target"/aar/*.aar; do
  aar=$target/aar/$(basename "$file" .aar)
  if [ ! -d "$aar" ]; then
    unzip -qo "$file" -d "$aar"
    # Old aapt reads neither aapt2's <id> tags nor a format on an android: attribute.
    find "$aar" -path '*/res/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    # nor a layout's @id reference to a view declared further down.
    find "$aar" -path '*/res/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
  fi
  [ -f "$aar/classes.jar" ] && (cd "$target/classes" && unzip -qo "$aar/classes.jar")
  [ -d "$aar/res" ] && res+=(-S "$aar/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_custom_package=app.cyveza.tool.video.converter
PROPS
