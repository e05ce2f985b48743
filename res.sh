#!/usr/bin/env bash
# Build step run by Maven (pom.xml): unpacks the AARs that the pom copied to target/aar, puts their
# classes where compile and tests see them, makes R for the app and each library with Debian's aapt,
# and writes the resource apk that Robolectric loads (see src/test/resources/com/android/tools).
set -eu
mkdir -p target/classes target/generated-sources/r
res=() packages=()
for f in target/aar/*.aar; do
  d=${f%.aar}
  rm -rf "$d" && unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d target/classes; fi
  done
  if [ -d "$d/res" ]; then
    # aapt 1 takes ids as <item type="id"/> only
    sed -i 's/<id name=\("[^"]*"\)\/>/<item type="id" name=\1\/>/' "$d"/res/values/*.xml 2>/dev/null || true
    res+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r -F target/resources.ap_
