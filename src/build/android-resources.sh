#!/usr/bin/env bash
# Maven puts no AAR on a class path and Maven has no Android resource step. This unpacks the AARs
# that maven-dependency-plugin copied to $1/aar/{main,test}, makes R and the resource apk with
# Debian's aapt against framework-res $2, and compiles R into $1/classes.
set -eu
T=$1
rm -rf "$T/aar-x" "$T/r"
mkdir -p "$T/classes" "$T/test-classes" "$T/r"
res=() pkgs=
for kind in main test; do
  out="$T/classes"; [ $kind = test ] && out="$T/test-classes"
  for aar in "$T/aar/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    d="$T/aar-x/$kind/$(basename "$aar" .aar)"
    mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
    done
    if [ $kind = main ] && [ -d "$d/res" ]; then
      # aapt 1 rejects the <id name=".."/> shorthand of newer AARs
      find "$d/res" -path '*/values*' -name '*.xml' \
        -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
      res+=(-S "$d/res")
      pkgs="$pkgs:$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
    fi
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I "$2" -J "$T/r" --extra-packages "${pkgs#:}" -F "$T/resources.ap_"
javac -nowarn -d "$T/classes" $(find "$T/r" -name R.java)
