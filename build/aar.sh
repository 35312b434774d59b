#!/bin/bash
# Maven puts no AAR on a class path: this unpacks the AARs that copy-dependencies left in
# target/aar (main) and target/test-aar (tests), puts their classes beside the project's, and
# makes R and the resource package (target/mashallah.ap_) with Debian's aapt.
set -e
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aars $T/generated-sources/r
mkdir -p $T/aars $T/classes $T/test-classes $T/generated-sources/r
res=() pkgs=
for aar in $T/aar/*.aar $T/test-aar/*.aar; do
  name=$(basename "$aar" .aar)
  case $aar in
    $T/aar/*) out=$T/classes ;;
    *) [ -e "$T/aar/$name.aar" ] && continue; out=$T/test-classes ;;
  esac
  d=$T/aars/$name
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
  if [ "$out" = $T/classes ] && [ -d "$d/res" ]; then
    # aapt 1 knows API 29: drop the API 31 attribute and the <id> form it cannot read
    find "$d/res" -name '*.xml' -exec sed -i -e '/<attr name="android:lStar"\/>/d' \
      -e 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
    pkgs+=${pkgs:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  fi
done
# aapt's API 29 has no "microphone" service type (API 30); Robolectric reads the manifest itself
sed 's/android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $T/aars/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $T/aars/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$pkgs" -J $T/generated-sources/r -F $T/mashallah.ap_
# core 1.7.0 reads the android:lStar index on SDK 35: alias it to its own lStar
sed -i 's/\(public static final int ColorStateListItem_\)lStar = \([0-9]*\);/&\n        \1android_lStar = \2;/' \
  $T/generated-sources/r/androidx/core/R.java
