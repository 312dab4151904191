#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the AARs that maven-dependency-plugin listed,
# links the app's and the AARs' resources with Debian's aapt (R classes and resources.ap_ with
# the assets) and writes the config that tells Robolectric where they are.
# Arguments: the project folder, the build folder, framework-res.apk.
set -euo pipefail
base=$1 target=$2 framework=$3

if ! command -v aapt >/dev/null || [ ! -f "$framework" ]; then
  echo "android-resources: Debian's aapt and android-framework-res are needed:" >&2
  echo "  apt-get install aapt android-framework-res" >&2
  exit 1
fi

work=$target/aars
rm -rf "$work"
mkdir -p "$work" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_args=(-S "$base/src/main/res")
packages=()

# unpack LIST OUTPUT: each AAR's jars go into OUTPUT, its res/ is kept for aapt.
unpack() {
  local list=$1 output=$2 aar dir
  [ -s "$list" ] || return 0
  for aar in $(tr ':' ' ' < "$list"); do
    dir=$work/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$output"
    done
    if [ "$output" = "$target/classes" ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt wants <item type="id"> where some AARs write <id>
      find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
}

unpack "$target/aars-main.txt" "$target/classes"
unpack "$target/aars-test.txt" "$target/test-classes"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  "${res_args[@]}" -A "$base/src/main/assets" \
  -J "$target/generated-sources/r" --custom-package com.norvazo.app \
  ${extra:+--extra-packages "$extra"} \
  -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.norvazo.app
EOF
