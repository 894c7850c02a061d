#!/usr/bin/env bash
# Android part of the Maven build (called by exec-maven-plugin in generate-sources):
#  - unpacks each AAR that maven-dependency-plugin copied to target/aars: its classes.jar
#    (and libs/*.jar) go into target/classes, its res/ is kept for aapt;
#  - runs Debian's aapt on src/main/AndroidManifest.xml + src/main/res (+ the AARs' res):
#    R.java for k2m.koli and each AAR package into target/generated-sources/r, and the
#    packaged resources and assets (target/resources.ap_) that Robolectric loads;
#  - writes com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
base=$1; target=$2; framework=$3
aars=$target/aars; unpacked=$target/aar; classes=$target/classes
gen=$target/generated-sources/r
mkdir -p "$unpacked" "$classes" "$gen" "$target/test-classes/com/android/tools"

res_args=(); packages=()
for aar in "$aars"/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir=$unpacked/$name
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$dir/classes"
    for jar in "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$dir/classes"
    done
    # Debian's aapt refuses <id name=".."/> in values files; the same item in its long form passes
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]*)">[^<]*</id>#<item type="id" name="\1"/>#g' {} +
    fi
    touch "$dir/.done"
  fi
  [ -d "$dir/classes" ] && cp -r "$dir/classes/." "$classes/"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done

manifest=$base/src/main/AndroidManifest.xml
res=$base/src/main/res
mkdir -p "$res"
# com.selvario's code reads its own R (com.selvario.R.id.scrollView): the app's resources under that name too
packages+=(com.selvario)
extra=$(IFS=:; echo "${packages[*]:-}")
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$manifest" -S "$res" "${res_args[@]}" "${assets[@]}" \
  -I "$framework" -J "$gen" -F "$target/resources.ap_" \
  ${extra:+--extra-packages "$extra"}

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$manifest
android_custom_package=k2m.koli
EOF
