#!/usr/bin/env bash
# Build step (called by the pom): unpacks the AARs that Maven copied into target/aars, puts their
# classes on the class paths, and links the app's and the libraries' resources with Debian's aapt
# into target/resources.ap_ and the libraries' R classes (the app's own R.java is committed).
set -euo pipefail
target=$1
base=$(cd "$target/.." && pwd)
stamp=$target/resources.ap_
if [ -f "$stamp" ] && [ -z "$(find "$base/src/main/res" "$base/src/main/AndroidManifest.xml" "$target/aars" -newer "$stamp" -print -quit)" ]; then
  exit 0
fi
framework=/usr/share/android-framework-res/framework-res.apk
res_args=(); packages=()
for scope in main test; do
  out=$target/classes; [ "$scope" = test ] && out=$target/test-classes
  mkdir -p "$out"
  for aar in "$target/aars/$scope"/*.aar; do
    dir=$target/aar/$scope/$(basename "$aar" .aar)
    rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      # The META-INF/*.kotlin_module files let Kotlin find top-level functions; unzip says 11
      # when a jar has no manifest to leave out.
      [ ! -f "$jar" ] || unzip -qo "$jar" -d "$out" -x 'META-INF/MANIFEST.MF' || [ $? -eq 11 ]
    done
    if [ "$scope" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt 1 knows neither <id name=.../> nor the API 31 attribute android:lStar.
      find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' -e 's/<attr name="android:lStar"\s*\/>/<attr format="float" name="android_lStar"\/>/g' {} +
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done
gen=$target/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I "$framework" --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$gen" -F "$stamp.tmp"
rm -f "$gen/com/torvavia/erp/R.java"
mv "$stamp.tmp" "$stamp"
