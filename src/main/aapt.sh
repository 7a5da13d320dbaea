#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes on the class path and compiles the resources with aapt:
# R.java for the app and for every library package, and the resource apk that Robolectric loads.
# Usage: aapt.sh AAR_DIR CLASSES_DIR TEST_CLASSES_DIR R_DIR APK FRAMEWORK_RES
set -euo pipefail
aars=$1 classes=$2 test_classes=$3 rdir=$4 apk=$5 framework=$6
mkdir -p "$classes" "$test_classes" "$rdir"
res=() packages=com.bramevel.ui:com.renberen:com.sollevel:com.ixvirio.hotspot.core
extract() { unzip -qon "$1" -d "$2" -x 'META-INF/*' || [ $? -le 11 ]; }  # an empty jar or one without META-INF is fine
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  [ "$dir" -nt "$aar" ] || { rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"; }
  case $(basename "$dir") in
    androidx.test*) extract "$dir/classes.jar" "$test_classes"; continue ;;
    *) extract "$dir/classes.jar" "$classes" ;;
  esac
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=":$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)"
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I "$framework" -J "$rdir" --extra-packages "$packages" -F "$apk"
