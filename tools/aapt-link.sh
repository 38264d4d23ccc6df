#!/usr/bin/env bash
# Build step run by Maven (pom.xml, generate-sources): Maven can't put an AAR on a class path, so
# this unpacks each AAR that it copied to target/aar, puts its classes into target/classes, links the app's resources with the
# AARs' ones through Debian's aapt into R classes and target/resources.ap_, and tells Robolectric
# where they are (com/android/tools/test_config.properties).
set -euo pipefail
cd "$1"
t=target
mkdir -p $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=()
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
pkgs=(ie.valdenia.money ie.valdenia.moneysdk)
for a in $t/aar/*.aar; do
  d=${a%.aar}/
  [ -d "$d" ] || unzip -qo "$a" -d "$d"
  for j in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $t/classes
  done
  [ -d "$d"res ] && res+=(-S "$d"res)
  [ -d "$d"assets ] && assets+=(-A "$d"assets)
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)")
done
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" ${assets[@]} --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=ie.valdenia.money.consumer
END
