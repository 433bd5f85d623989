#!/bin/bash
# Called by Maven (exec plugin, generate-sources) after dependency:copy-dependencies put the AARs in
# target/aar (compile/runtime) and target/aar-test (test only). Unpacks them, puts their classes.jar
# contents into target/classes resp. target/test-classes, compiles src/main/res plus every AAR's res
# with aapt into R.java sources and target/resources.ap_, and writes Robolectric's test_config.properties.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")"
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f $FW ]; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q aapt android-framework-res unzip
fi
T=$PWD/target res=() pkgs=()
for a in $T/aar/*.aar $T/aar-test/*.aar; do
  d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" -d "$d"
  case $a in $T/aar-test/*) out=$T/test-classes;; *) out=$T/classes;; esac
  unzip -qo "$d/classes.jar" -d "$out"
  if [[ $a == $T/aar/* && -d $d/res ]]; then
    # aapt1 does not know aapt2's <id name="x"/> shorthand
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id (name="[^"]*") */>#<item type="id" \1/>#g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
if [ -d src/main/assets ]; then res+=(-A src/main/assets); fi
mkdir -p $T/generated-sources/r $T/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I $FW -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
P
