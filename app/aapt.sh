#!/usr/bin/env bash
# Builds the app's resource table with Debian's aapt: $1 = src/main, $2 = the unpacked AARs,
# $3 = target. Writes $3/resources.ap_ (manifest, resources, assets) and the libraries' R classes
# under $3/generated-sources/r; the app's own R is src/main/java's R.java, its ids pinned by
# res/values/public.xml.
set -euo pipefail
main=$1 aars=$2 target=$3
framework=/usr/share/android-framework-res/framework-res.apk
# framework-res 29 lacks two attributes of API 31: android:lStar, which androidx.core's colour state
# lists use, and the manifest's android:dataExtractionRules; a second "android" package declares them
# at their real ids.
lstar=$target/lstar
mkdir -p "$lstar/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$lstar/AndroidManifest.xml"
cat > "$lstar/res/values/public.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <attr name="dataExtractionRules" format="reference"/>
  <public type="attr" name="dataExtractionRules" id="0x0101063e"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$lstar/AndroidManifest.xml" -S "$lstar/res" -I "$framework" -F "$lstar/lstar.apk"

res_args=(-S "$main/res")
asset_args=(-A "$main/assets")
for dir in "$aars"/*/; do
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  [ -d "$dir/assets" ] && asset_args+=(-A "$dir/assets")
done
rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$main/AndroidManifest.xml" "${res_args[@]}" "${asset_args[@]}" \
  -I "$framework" -I "$lstar/lstar.apk" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$(sort -u "$aars/packages.txt" | paste -sd:)"
rm -f "$target/generated-sources/r/com/solreza/homeagent/R.java"
