#!/usr/bin/env bash
# Makes R and the resource table with Debian's aapt, and puts the AARs' classes on the class path.
set -euo pipefail
target="$1"; base="$(dirname "$target")"
aars="$target/aar"; gen="$target/generated-sources/r"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$gen"
res_args=(); packages=()
for aar in "$aars"/*.aar; do
  dir="${aar%.aar}"
  case "$dir" in *-aar|*/espresso-idling-resource) continue;; esac
  [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
  if [ ! -e "$dir/.prepared" ]; then
    if [ -d "$dir/res" ]; then
      # aapt v1 reads no aapt2-only forms: rewrite the unpacked copies
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
      find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    fi
    if [ -f "$dir/classes.jar" ]; then
      dest="$target/classes"; case "$dir" in */monitor) dest="$target/test-classes";; esac
      unzip -qo "$dir/classes.jar" -d "$dest" -x 'META-INF/*'
    fi
    touch "$dir/.prepared"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res_args[@]}" "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
  -F "$target/resources.ap_" --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.zenverix.mp3merger.mp3cutter.mp3musiceditor
PROPS
