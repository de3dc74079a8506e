#!/usr/bin/env bash
# Android part of the Maven build (run by exec-maven-plugin in generate-sources):
# unpacks the AAR libraries Maven resolved, puts their classes on the class paths,
# compiles all resources with Debian's aapt into R classes and target/resources.ap_,
# and writes Robolectric's test_config.properties.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

tr ':' '\n' <"$target/aars.txt" | grep . >"$target/aars.lst" || true
tr ':' '\n' <"$target/test-aars.txt" | grep . | grep -vxFf "$target/aars.lst" >"$target/test-aars.lst" || true

resdirs=(-S "$base/src/main/res")
packages=com.brinotor.android.nms
unpack() { # aar-file classes-dir
  local dir="$target/aar/$(basename "$1" .aar)"
  if [[ ! -d $dir ]]; then
    mkdir -p "$dir" && unzip -qo "$1" -d "$dir"
    if [[ -d $dir/res ]]; then
      # aapt 1 reads none of these aapt 2 forms
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<id name="([^"]*)"\s*>\s*</id>#<item type="id" name="\1"/>#g' \
        -e '/<declare-styleable/,/<\/declare-styleable>/ s#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
        -e '/<declare-styleable/,/<\/declare-styleable>/ s#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
      find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
    fi
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [[ -f $jar ]] && (cd "$2" && unzip -qo "$jar" -x 'META-INF/*' 2>/dev/null || [[ $? == 11 ]])
  done
  if [[ -d $dir/res ]]; then
    resdirs+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  fi
}
while read -r aar; do unpack "$aar" "$target/classes"; done <"$target/aars.lst"
while read -r aar; do unpack "$aar" "$target/test-classes"; done <"$target/test-aars.lst"

aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  "${resdirs[@]}" --extra-packages "$packages" -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat >"$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.jalvono.anchoralarm
EOF
