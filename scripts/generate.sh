#!/usr/bin/env bash
# Build step (generate-sources): R.java and the resource APK from src/main/res with aapt,
# Java from src/main/aidl with aidl, and the classes of the AAR-only libraries.
set -euo pipefail
cd "$(dirname "$0")/.."
fw=${1:-/usr/share/android-framework-res/framework-res.apk}
gen=target/generated-sources
mkdir -p "$gen/r" "$gen/aidl" target/classes target/test-classes
aapt package -f -m -J "$gen/r" -M src/main/AndroidManifest.xml -S src/main/res -I "$fw" -F target/resources.ap_
rm -f "$gen"/r/jp/selvedex/mbgdop/appradio/AppRadioLauncher/Manifest.java  # the first commit holds its own Manifest
mkdir -p src/main/aidl
find src/main/aidl -name '*.aidl' | while read -r f; do
  grep -qE '^\s*parcelable\s' "$f" || aidl -Isrc/main/aidl -o "$gen/aidl" "$f"
done
[ -d target/aar ] || exit 0  # run outside Maven: R and AIDL only
unpack() { # unpack an AAR's classes.jar into a class directory
  local tmp; tmp=$(mktemp -d)
  (cd "$tmp" && jar xf "$OLDPWD/target/aar/$1" classes.jar)
  (cd "$2" && jar xf "$tmp/classes.jar")
  rm -rf "$tmp"
}
unpack support-compat.aar target/classes
unpack multidex.aar target/classes
unpack monitor.aar target/test-classes
