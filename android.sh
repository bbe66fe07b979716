#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by the poms:
#   android.sh libs  (root) unpacks the AARs and jars that the root pom copied to target/android/libs
#                    into target/android/classes.jar, on each module's class path, and keeps their resources
#   android.sh [LIBS] (in a module with a manifest) makes the module's R classes and resource apk with Debian's
#                    aapt, with the resources of the project's library modules LIBS (folders, space-separated),
#                    and tells Robolectric where they and the manifest are
set -euo pipefail
root=$(cd "$(dirname "$0")" && pwd)
out=$root/target/android
# the package that a manifest names
package_of() { sed -n -E 's/.*package="([^"]*)".*/\1/p' "$1" | head -1; }

if [ "${1:-}" = libs ]; then
  [ "$out/packages" -nt "$root/pom.xml" ] && exit 0
  rm -rf "$out/classes" "$out/res" "$out/tmp" && mkdir -p "$out/classes" "$out/res"
  : > "$out/packages"
  for f in "$out"/libs/*; do
    name=$(basename "$f"); name=${name%.*}
    case "$f" in
      *.jar) unzip -qo "$f" -d "$out/classes" ;;
      *.aar)
        t=$out/tmp/$name && mkdir -p "$t" && unzip -qo "$f" -d "$t"
        for j in "$t"/classes.jar "$t"/libs/*.jar; do
          [ -f "$j" ] && unzip -qo "$j" -d "$out/classes"
        done
        if [ -s "$t/R.txt" ] && [ -d "$t/res" ]; then
          # aapt v1 knows no <id> element and no android:lStar (API 31)
          find "$t/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' -e '/android:lStar/d' {} +
          mv "$t/res" "$out/res/$name"
          package_of "$t/AndroidManifest.xml" >> "$out/packages"
        fi ;;
    esac
  done
  rm -rf "$out/tmp"
  jar --create --file "$out/classes.jar" -C "$out/classes" .
  exit 0
fi

manifest=src/main/AndroidManifest.xml
[ -f "$manifest" ] || exit 0
[ -f src/test/AndroidManifest.xml ] && manifest=src/test/AndroidManifest.xml
package=$(package_of "$manifest")
gen=target/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen" target/classes target/test-classes/com/android/tools
args=()
packages=$(paste -sd: "$out/packages")
[ -d src/main/res ] && args+=(-S src/main/res)
for lib in ${1:-}; do
  args+=(-S "$lib/src/main/res")
  packages+=:$(package_of "$lib/src/main/AndroidManifest.xml")
done
for r in "$out"/res/*; do args+=(-S "$r"); done
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$manifest" "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
  --extra-packages "$packages" -F target/resources.ap_
javac -nowarn -d target/classes $(find "$gen" -name R.java)
cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/$manifest
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=$package
EOF
