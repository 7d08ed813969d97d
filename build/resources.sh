#!/usr/bin/env bash
# Puts the unpacked AARs' classes on the class path (target/classes), with the Kotlin module files
# that let top-level functions be found, then has Debian's aapt
# generate R for the app and the AndroidX libraries and pack the resource apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
mkdir -p "$out/classes/com/android/tools" "$out/generated-sources/r"
res_args=(-S src/main/res)
pkgs=()
for aar in "$out"/aar/*.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ]; then
    unzip -qo "$aar" 'classes.jar' 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out/classes" \
      && find "$out/classes/META-INF" -type f ! -name '*.kotlin_module' -delete
    # This aapt knows ids only as <item type="id">.
    # android:lStar is newer than its framework: the library's own lStar answers for it.
    find "$dir" -path '*/res/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e 's#<attr name="android:lStar"\s*/>##g' {} +
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" \
  -J "$out/generated-sources/r" -F "$out/classes/app-resources.apk"
grep -rl 'ColorStateListItem_lStar' "$out/generated-sources/r" | xargs sed -i -E \
  's#(public static( final)? int ColorStateListItem_lStar\s*=\s*[0-9]+;)#\1 public static\2 int ColorStateListItem_android_lStar = ColorStateListItem_lStar;#'
cat > "$out/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(pwd)/$out/classes/app-resources.apk
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=com.bytedance.android.doubaoime
PROPS
