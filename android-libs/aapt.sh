#!/usr/bin/env bash
# Puts the classes of the AARs that Maven copied to target/aars on this module's output, writes their
# R classes and links their resources with the app's ($1: src/main) into target/resources.ap_, with
# Debian's aapt against its API 29 framework.
set -euo pipefail
main=$1 out=$2
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$out/aar" "$out/delta" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/classes" "$out/generated-sources/r" "$out/delta/res/values"
res=() packages=()
for aar in "$out"/aars/*.aar; do
  dir=$out/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out/classes" -x META-INF/MANIFEST.MF; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 rejects the values shorthand <id name="x"/>.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

# The API 31 attrs that the libraries and the manifest use and API 29's framework lacks, with the ids of
# android-all 35's android.R.attr, in a second package "android".
attrs=(lStar:0x01010647 windowSplashScreenBackground:0x0101062c windowSplashScreenAnimatedIcon:0x0101062d
  windowSplashScreenAnimationDuration:0x0101062e windowSplashScreenIconBackgroundColor:0x01010630
  dataExtractionRules:0x0101063e)
{
  echo '<resources>'
  for attr in "${attrs[@]}"; do
    echo "<attr name=\"${attr%%:*}\"/><public type=\"attr\" name=\"${attr%%:*}\" id=\"${attr#*:}\"/>"
  done
  echo '</resources>'
} > "$out/delta/res/values/public.xml"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$out/delta/AndroidManifest.xml"
aapt package -f -x -M "$out/delta/AndroidManifest.xml" -S "$out/delta/res" -I "$framework" -F "$out/delta/delta.apk"

aapt package -f -m --auto-add-overlay --no-version-vectors -M "$main/AndroidManifest.xml" \
  -I "$framework" -I "$out/delta/delta.apk" -S "$main/res" "${res[@]}" -J "$out/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$out/resources.ap_"
# The app keeps its committed R.java.
rm -f "$out/generated-sources/r/ru/sydezo/app/R.java"
