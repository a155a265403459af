#!/bin/sh
# Unpacks the AAR dependencies (copied to target/aars by maven-dependency-plugin) into
# target/classes and links all resources with aapt, writing the R classes and target/resources.ap_.
set -e
target="$1"; base="$2"
aars="$target/aars"; out="$target/aar-unpacked"; classes="$target/classes"
mkdir -p "$out" "$classes" "$target/generated-sources/r"
res_args=""; packages=""
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar); dir="$out/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    # aapt reads ids only as <item type="id" name="x"/>
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} + 2>/dev/null || true
  fi
  [ -f "$dir/classes.jar" ] && unzip -qq -o "$dir/classes.jar" -d "$classes"
  for lib in "$dir"/libs/*.jar; do [ -f "$lib" ] && unzip -qq -o "$lib" -d "$classes"; done
  if [ -d "$dir/res" ] && [ -n "$(ls "$dir/res")" ]; then
    res_args="$res_args -S $dir/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages="$packages:$pkg"
  fi
done
aapt package -f -m --auto-add-overlay --extra-packages "${packages#:}" \
  -M "$base/example/AndroidManifest.xml" -S "$base/example/res" -S "$base/src/main/res" $res_args \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
mkdir -p "$target/test-classes/com/android/tools"
echo "android_resource_apk=$target/resources.ap_" > "$target/test-classes/com/android/tools/test_config.properties"
