#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks the AARs that maven-dependency-plugin copied,
# puts their classes on the class path (target/classes, test AARs in target/test-classes), compiles
# src/main/res with the res/ of every AAR through Debian's aapt 1, generates R.java, and writes the
# Robolectric test_config.properties that points at the manifest and the resources APK, and
# generates the ViewBinding classes of the chat SDK's layouts (build/viewbinding.py).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aars" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/aapt"

unpack() { # $1 = folder of .aar files, $2 = where their classes go
  local aar dir
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$T/aars/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2"
    for jar in "$dir"/libs/*.jar; do [ -e "$jar" ] && unzip -qo "$jar" -d "$2"; done
    echo "$dir" >> "$T/aars/.list"
  done
}
rm -f "$T/aars/.list"
unpack "$T/aar-files/main" "$T/classes"
unpack "$T/aar-files/test" "$T/test-classes"

# aapt 1 lacks some aapt2 forms that these AARs use: rewrite them in the unpacked copies.
python3 - "$T/aars" <<'PY'
import os, re, sys
for root, _, files in os.walk(sys.argv[1]):
    if '/res/' not in root + '/':
        continue
    for f in files:
        if not f.endswith('.xml'):
            continue
        p = os.path.join(root, f)
        s = open(p, encoding='utf-8').read()
        t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
        t = re.sub(r'(<attr\s+)format="[^"]*"\s+(name="android:[^"]+")', r'\1\2', t)
        t = re.sub(r'(<attr\s+name="android:[^"]+")\s+format="[^"]*"', r'\1', t)
        t = t.replace('="@id/', '="@+id/')
        if t != s:
            open(p, 'w', encoding='utf-8').write(t)
PY

res_args=(-S src/main/res)
packages=com.dranebex.ui
while read -r dir; do
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages="$packages:$pkg"
  fi
done < <(sort "$T/aars/.list")

rm -rf "$T/generated-sources/r"/*
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  "${res_args[@]}" -J "$T/generated-sources/r" -F "$T/aapt/resources.ap_" \
  --extra-packages "$packages"

python3 build/viewbinding.py src/main/res "$T/generated-sources/r"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/aapt/resources.ap_
android_custom_package=com.dranebex.ui
PROPS
