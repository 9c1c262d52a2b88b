#!/bin/bash
# Android resources for a plain-JVM build (run by Maven in generate-sources, from the project folder):
# unpacks the AARs of the class path, compiles resources with aapt, compiles R and writes Robolectric's test config.
# Usage: prepare-android.sh <file with the class path>
set -euo pipefail

base=$(pwd)
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $framework ] ||
  { echo "needs Debian's aapt and android-framework-res: apt-get install -y aapt android-framework-res" >&2; exit 1; }

rm -rf $target/aars $target/android-classes $target/generated-sources/r
mkdir -p $target/aars $target/android-classes $target/generated-sources/r

res_args=()
packages=()
n=0
mapfile -t entries < <(tr : "\n" < "$1")
for aar in "${entries[@]}"; do
  [[ $aar == *.aar ]] || continue
  n=$((n + 1))
  dir=$target/aars/$n   # numbered: two AARs are both named runtime-1.1.1.aar
  unzip -qo "$aar" -d $dir
  for jar in $dir/classes.jar $dir/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $target/android-classes
  done
  [ -d $dir/res ] && res_args+=(-S $dir/res)
  packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml | head -1))
done

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I $framework \
  -S src/main/res "${res_args[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J $target/generated-sources/r -F $target/resources.ap_

javac -nowarn --release 8 -d $target/android-classes $(find $target/generated-sources/r -name '*.java')

mkdir -p $target/test-classes/com/android/tools
cat > $target/test-classes/com/android/tools/test_config.properties <<CONFIG
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=jp.fendano
CONFIG
