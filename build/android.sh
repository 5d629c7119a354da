#!/usr/bin/env bash
# Maven's generate-sources step for the Android side (run by exec-maven-plugin from the project folder):
# unpacks each AAR's classes (main ones into target/classes, test-only ones into target/test-classes),
# makes every R class and the resource APK with Debian's aapt, and tells Robolectric where they are.
# Usage: build/android.sh <framework-res.apk>
set -euo pipefail
framework=$1
t=$PWD/target
main=$(tr ':' '\n' <"$t/aars-main.txt"; echo)
all=$(tr ':' '\n' <"$t/aars-all.txt"; echo)
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=() pkgs=()
i=0
while IFS= read -r aar; do
  [ -n "$aar" ] || continue
  i=$((i + 1)); d=$t/aar/$i
  unzip -qqo "$aar" -d "$d"
  if grep -qxF "$aar" <<<"$main"; then out=$t/classes; else out=$t/test-classes; fi
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qqo "$jar" -d "$out"
  done
  [ "$out" = "$t/classes" ] || continue
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  if [ -d "$d/res" ]; then
    # aapt 10 knows neither <id name="x"/> nor core's android:lStar attribute.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$d/res")
  fi
done <<<"$all"
# Jar metadata that must not stand in the class folders (signatures, manifests, module and versioned classes).
for out in "$t/classes" "$t/test-classes"; do
  rm -rf "$out"/META-INF/MANIFEST.MF "$out"/META-INF/*.SF "$out"/META-INF/*.RSA "$out"/META-INF/*.DSA \
    "$out"/META-INF/versions "$out"/module-info.class
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -v '^$' | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I "$framework" \
  -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/resources.ap_"
cat >"$t/test-classes/com/android/tools/test_config.properties" <<CONF
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=hu.lorvivio.servicephoto
CONF
