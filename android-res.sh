#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied to <build dir>/aar, puts their classes
# into target/classes, compiles app + library resources with aapt v1 (R.java for the app and for
# elraro.dev.gfacelib, and the resource apk) and writes Robolectric's test_config.properties.
# usage: android-res.sh <project basedir> <project build dir> <app package>
set -euo pipefail
BASE=$1 OUT=$2 APP_PACKAGE=$3
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
# copy-dependencies never deletes, so drop the copies afterwards: a removed dependency must not linger
trap 'rm -rf "$OUT/aar"' EXIT
rm -rf "$OUT/aars" "$OUT/generated-sources/r"
mkdir -p "$OUT/aars" "$OUT/classes" "$OUT/generated-sources/r" "$OUT/test-classes/com/android/tools"

RES=(-S "$BASE/src/main/res")
LIBS=()
for aar in "$OUT"/aar/*.aar; do
  dir="$OUT/aars/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$OUT/classes"; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 does not know <id name="x"/> (it wants <item type="id" name="x"/>) and rejects
    # a format= on android: attrs inside <declare-styleable> (constraintlayout 2.x)
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's/<id /<item type="id" /g' -e 's/<\/id>/<\/item>/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    # aapt v1 cannot forward-reference an id declared later in the same file: use @+id/
    find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's/="@id\//="@+id\//g' {} +
    RES+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then LIBS+=("$dir"); fi
done
ASSETS=()
if [ -d "$BASE/src/main/assets" ]; then ASSETS=(-A "$BASE/src/main/assets"); fi

aapt package -f -m --auto-add-overlay \
  -M "$OUT/manifest/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  "${RES[@]}" "${ASSETS[@]}" \
  --custom-package "$APP_PACKAGE" --extra-packages elraro.dev.gfacelib \
  -J "$OUT/generated-sources/r" \
  --output-text-symbols "$OUT/aars" \
  -F "$OUT/resources.ap_"

# An R class per library, holding only the symbols in its own R.txt, with the final ids
# (and styleable indexes) taken from the app's R.txt: far smaller than aapt's --extra-packages.
for dir in "${LIBS[@]}"; do
  pkg=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
  [ "$pkg" = "$APP_PACKAGE" ] && continue
  mkdir -p "$OUT/generated-sources/r/${pkg//.//}"
  awk -v pkg="$pkg" '
    NR == FNR { v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[$2 " " $3] = v; next }
    ($2 " " $3) in val {
      if (!($2 in body)) order[++n] = $2
      v = val[$2 " " $3]
      if ($1 == "int[]") { gsub(/[{}]/, "", v); line = "public static int[] " $3 " = {" v "};" }
      else line = "public static int " $3 " = " v ";"
      body[$2] = body[$2] "    " line "\n"
    }
    END {
      print "package " pkg ";\npublic final class R {"
      for (i = 1; i <= n; i++) print "  public static final class " order[i] " {\n" body[order[i]] "  }"
      print "}"
    }' "$OUT/aars/R.txt" "$dir/R.txt" > "$OUT/generated-sources/r/${pkg//.//}/R.java"
done

cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$OUT/manifest/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PACKAGE
PROPS
