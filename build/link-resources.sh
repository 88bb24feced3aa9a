#!/bin/bash
# Unpacks the AARs that Maven copied, links src/main/res with theirs through Debian's aapt into the
# R classes and a resource apk, and merges the AARs' classes into the class folders.
# Arguments: aar folder, test aar folder, framework-res.apk, R source folder, resource apk,
#            classes folder, test classes folder.
set -euo pipefail
AARS=$1 TEST_AARS=$2 FRAMEWORK=$3 GEN=$4 APK=$5 CLASSES=$6 TEST_CLASSES=$7
OUT=$(dirname "$APK")/aar-unpacked
rm -rf "$OUT" "$GEN" && mkdir -p "$OUT" "$GEN" "$CLASSES" "$TEST_CLASSES"

unpack() { # aar file, class folder
  local dir="$OUT/$(basename "$1" .aar)"
  unzip -q -o "$1" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$2" -x 'META-INF/*' 2>&1 | grep -v 'excluded filename not matched' || true
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/*' 2>&1 | grep -v 'excluded filename not matched' || true; done
  if [ -d "$dir/res" ]; then
    # aapt 10 reads none of these aapt2-only forms
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr [^>]*name="android:/ s# format="[^"]*"##' {} +
    find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    RES_DIRS+=(-S "$dir/res")
  fi
  return 0
}

RES_DIRS=()
for aar in "$AARS"/*.aar; do unpack "$aar" "$CLASSES"; done
for aar in "$TEST_AARS"/*.aar; do
  [ -f "$AARS/$(basename "$aar")" ] || unpack "$aar" "$TEST_CLASSES"
done

PACKAGES=com.syriza.cmp:androidx.appcompat:androidx.appcompat.resources:androidx.biometric:androidx.cardview
PACKAGES+=:androidx.constraintlayout.widget:androidx.coordinatorlayout:androidx.core:androidx.fragment
PACKAGES+=:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.swiperefreshlayout
PACKAGES+=:androidx.transition:androidx.viewpager2:com.google.android.material:com.google.android.gms.common
PACKAGES+=:com.google.android.gms.base:com.google.zxing.client.android:de.hdodenhof.circleimageview:androidx.startup

aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S src/main/res "${RES_DIRS[@]}" --extra-packages "$PACKAGES" -J "$GEN" -F "$APK"
