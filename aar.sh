#!/usr/bin/env bash
# Maven's generate-sources step (pom.xml): unpacks the AAR libraries that Maven copied to
# target/aar, puts their classes on the class paths (test/ ones on the test class path only) and
# builds the resource apk with Debian's aapt. $1 is Capacitor's src/main folder.
set -euo pipefail
cd "$(dirname "$0")"
kaynaklar=(-S src/main/res -S "$1/res")
paketler=()
for aar in target/aar/*/*.aar; do
  d=${aar%.aar}
  rm -rf "$d"
  unzip -qo "$aar" -d "$d"
  hedef=target/classes
  [[ $aar == target/aar/test/* ]] && hedef=target/test-classes
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$hedef"; fi
  done
  if [ "$hedef" = target/classes ] && [ -d "$d/res" ]; then
    # aapt v1 does not know the <id name=…/> shorthand
    find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    kaynaklar+=(-S "$d/res")
    paket=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    # androidx.viewpager's R is committed under src/main/java
    [ "$paket" = androidx.viewpager ] || paketler+=("$paket")
  fi
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${kaynaklar[@]}" \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${paketler[*]}")" \
  -J target/generated-sources/r -F target/resources.ap_
