#!/usr/bin/env bash
# Android build steps Maven has no plugin for: unpack the AARs (their classes onto the class path),
# run aapt over the app's and the libraries' resources (R classes and the resource APK for
# Robolectric), compile the native stand-ins in stubs/native, and write Robolectric's test config.
# Usage: android-prepare.sh BUILD_DIR JAVA_HOME FRAMEWORK_RES_APK
set -euo pipefail
build=$1; jhome=$2; frameworkres=$3
top=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$build/classes" "$build/test-classes/com/android/tools" "$build/generated-sources/r" "$build/native" "$build/aarx"

resdirs=() packages=()
for aar in "$build"/aar/*.aar; do
  name=$(basename "$aar" .aar); dir="$build/aarx/$name"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$build/classes"; fi
    done
    # aapt v1 refuses <id name=".."/> and an attribute the API-29 framework lacks.
    if [ -d "$dir/res" ]; then find "$dir/res" -name '*.xml' -path '*values*' -print0 \
      | xargs -0 -r sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\/>/d'; fi
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then resdirs+=(-S "$dir/res"); fi
  if [ -n "$pkg" ]; then packages+=("$pkg"); fi
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
mkdir -p "$top/src/main/assets"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${resdirs[@]}" \
  -A "$top/src/main/assets" -I "$frameworkres" \
  -J "$build/generated-sources/r" --extra-packages "$extra" -F "$build/resources.ap_"

for c in "$top"/stubs/native/*.c; do
  [ -f "$c" ] || continue
  so="$build/native/lib$(basename "$c" .c).so"
  [ "$so" -nt "$c" ] || gcc -shared -fPIC -O1 -I"$jhome/include" -I"$jhome/include/linux" -o "$so" "$c"
done

cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$build/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/src/main/assets
android_custom_package=com.nortalix.bsplayeran
PROPS
