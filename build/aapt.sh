#!/usr/bin/env bash
# Unpacks the AARs that copy-dependencies put in $1: their classes go into $2 (so they sit on both
# class paths), their res folders are compiled with the app's resources by aapt into R.java ($3)
# and a resources package ($4), which Robolectric finds through test_config.properties in $5.
set -e
aars=$1 classes=$2 gen=$3 apk=$4 testout=$5
mkdir -p "$classes" "$gen" "$testout/com/android/tools"
res=() pkgs=""
for a in "$aars"/*.aar; do
  d="${a%.aar}"
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$classes"
  [ -d "$d/res" ] && res+=(-S "$d/res")
  # a library whose classes use their own R gets one from aapt too
  [ -s "$d/R.txt" ] && pkgs+="${pkgs:+:}$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$apk" \
  --extra-packages "$pkgs"
echo "android_resource_apk=$apk" > "$testout/com/android/tools/test_config.properties"
