#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class path, and links
# their resources and the app's with aapt2 into target/resources.ap_, writing every R.java.
set -euo pipefail
T=target
mkdir -p $T/classes $T/flat $T/generated-sources/r
overlays=(); pkgs=()
for d in $T/aar/*; do
  n=$(basename "$d")
  [ -f "$d/AndroidManifest.xml" ] || unzip -qo "$d"/*.aar -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $T/classes -x 'META-INF/*'
  done
  if [ -d "$d/res" ]; then
    [ -f $T/flat/$n.zip ] || aapt2 compile --dir "$d/res" -o $T/flat/$n.zip
    overlays+=(-R $T/flat/$n.zip)
  fi
  [ -f "$d/R.txt" ] && pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
rm -f $T/flat/app.zip
aapt2 compile --dir src/main/res -o $T/flat/app.zip
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay "${overlays[@]}" -R $T/flat/app.zip --java $T/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -o $T/resources.ap_
