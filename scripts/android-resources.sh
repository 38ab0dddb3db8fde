#!/usr/bin/env bash
# Build step (Maven generate-sources): puts each AAR's classes on the classpath and compiles the app's
# res/ with every AAR's res/ by Debian's aapt into R.java and the resources apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk

if ! command -v aapt >/dev/null || [ ! -f "$framework" ] || ! command -v unzip >/dev/null; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi

mkdir -p "$target/classes" "$target/unpacked" "$target/generated-sources/r"
stamp="$target/unpacked/.done"
if [ ! -f "$stamp" ] || [ -n "$(find "$target/aars" pom.xml -newer "$stamp" -print -quit)" ]; then
  rm -rf "$target/unpacked"; mkdir -p "$target/unpacked"
  for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/unpacked/$name"
    mkdir -p "$dir"
    unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || true
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -x 'META-INF/*' -d "$target/classes" 2>/dev/null || [ $? = 11 ]; fi
    done
    if [ -d "$dir/res" ]; then
      # aapt v1 does not read three aapt2 forms used in these AARs.
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' \
        -e 's|(<attr name="android:[^"]*") format="[^"]*"|\1|g' \
        -e 's|<attr format="[^"]*" (name="android:[^"]*")|<attr \1|g' {} +
      find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's|"@id/|"@+id/|g' {} +
    fi
  done
  touch "$stamp"
fi

# Library packages whose classes read their own R.
extra=()
for dir in "$target"/unpacked/*/; do
  [ -f "$dir/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] || continue
  if [ -f "$dir/classes.jar" ] && [ "$(unzip -p "$dir/classes.jar" | grep -ac "${pkg//.//}/R\\$")" != 0 ]; then extra+=("$pkg"); fi
done

res=(-S src/main/res)
for dir in "$target"/unpacked/*/res; do res+=(-S "$dir"); done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
packages=$(IFS=:; echo "${extra[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" "${res[@]}" "${assets[@]}" \
  ${packages:+--extra-packages "$packages"} -J "$target/generated-sources/r" -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.dorlaro
EOF
