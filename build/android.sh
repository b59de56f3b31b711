#!/usr/bin/env bash
# Puts the AARs' classes on the class path and compiles the resources with Debian's aapt,
# then points Robolectric at them (see README.md, "Build").
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
# Packages whose R the project keeps as source: aapt must not write a second one.
OWN_R="androidx.lifecycle.runtime androidx.recyclerview com.alrivo.hbapp com.alrivo.smartlockmodule"

rm -rf $T/aar $T/generated-sources/r $T/assets
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r $T/assets
res=() packages=(com.getcapacitor.android)
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in $T/aars-$scope/*.aar; do
    [ $scope = test ] && [ -f $T/aars-main/$(basename "$aar") ] && continue
    d=$T/aar/$scope-$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] || continue
      unzip -qo "$jar" -d $out -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]  # 11: no META-INF to leave out
    done
    [ $scope = main ] || continue
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt v1 does not read aapt2's shorthand <id name="x"/>.
      { grep -rlZ '<id name=' "$d/res" || true; } | xargs -0r sed -i 's/<id name=\("[^"]*"\)[^/]*\/>/<item type="id" name=\1\/>/g'
      res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      [[ " $OWN_R " == *" $pkg "* ]] || packages+=("$pkg")
    fi
  done
done
cp -r $CAP/assets/. $T/assets/
[ -d src/main/assets ] && cp -r src/main/assets/. $T/assets/
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res -S $CAP/res "${res[@]}" -A $T/assets \
  -I $FRAMEWORK --custom-package com.ixvobex.smartphone_key \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J $T/generated-sources/r -F $T/resources.ap_
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.alrivo.hbapp
PROPS
