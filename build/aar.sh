#!/usr/bin/env bash
# Makes the Android libraries usable by Maven: unpacks each AAR's classes into target/classes,
# links the app's and the libraries' resources with Debian's aapt (R classes and resources.ap_),
# writes BuildConfig and Robolectric's test_config.properties.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
t=$root/target
gen=$t/generated-sources/aapt
mkdir -p "$t/classes" "$gen" "$t/test-classes/com/android/tools" "$root/src/main/assets"
app=pro/zalvidor/claudectl
res_args=() pkgs=()
for aar in "$t"/aar/*.aar; do
  d=${aar%.aar}
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      # unzip's 11: the jar is empty.
      [ ! -f "$j" ] || unzip -qo "$j" -d "$t/classes" || [ $? -eq 11 ]
    done
    # aapt from Android 10 reads neither <id name=.../> nor android:lStar.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} + 2>/dev/null || true
  fi
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && pkgs+=("$p")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J "$gen" -F "$t/resources.ap_"
rm -f "$gen/$app/R.java"
cat > "$gen/$app/BuildConfig.java" <<J
package pro.zalvidor.claudectl;

public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "pro.zalvidor.claudectl";
}
J
cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=pro.zalvidor.claudectl
P
