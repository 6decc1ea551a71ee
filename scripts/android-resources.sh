#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin listed,
# puts their classes on the class paths, runs aapt for the R classes and the resource apk, and
# writes the test config that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=$1
t=$PWD/target
rm -rf "$t/aars" "$t/test-aar-classes" "$t/generated-sources/r"
mkdir -p "$t/aars" "$t/classes" "$t/test-aar-classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"

res=()
packages=()
i=0
for aar in $(tr ':' ' ' < "$t/test-aars.txt"); do
  dir=$t/aars/$i-$(basename "$aar" .aar)
  i=$((i + 1))
  unzip -qo "$aar" -d "$dir"
  classes=$t/classes
  grep -qF "$aar" "$t/aars.txt" || classes=$t/test-aar-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
  done
  [ "$classes" = "$t/classes" ] || continue
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I "$framework" \
  -J "$t/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.galmevex.galmevex
PROPS
