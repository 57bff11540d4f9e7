#!/bin/bash
# Maven runs this in generate-sources (see pom.xml): it unpacks the AARs that copy-dependencies left
# in target/aar, puts their classes into target/classes, and links the app's, Capacitor's ($1) and
# the AARs' resources and assets with Debian's aapt into the resources apk that Robolectric loads.
set -e
cap=$1 t=$PWD/target fw=/usr/share/android-framework-res/framework-res.apk
res=() pkgs=
mkdir -p $t/classes $t/gen $t/test-classes/com/android/tools $t/lstar/res/values
for f in $t/aar/*.aar; do
  d=${f%.aar}
  rm -rf $d && unzip -qo $f -d $d && unzip -qo $d/classes.jar -d $t/classes
  # aapt 10 reads <id name=".."/> only as <item type="id" name=".."/>
  [ -f $d/res/values/values.xml ] && sed -i 's/<id name=/<item type="id" name=/' $d/res/values/values.xml
  [ -d $d/res ] && res+=(-S $d/res)
  [ -s $d/R.txt ] && pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
# framework-res.apk is API 29 and lacks android:attr/lStar (API 31), which androidx.core uses.
echo '<manifest package="android"/>' > $t/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $t/lstar/res/values/attrs.xml
aapt package -f -x -M $t/lstar/AndroidManifest.xml -S $t/lstar/res -I $fw -F $t/lstar.apk 2>/dev/null
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res -S $cap/res \
  "${res[@]}" -A src/main/assets -A $cap/assets -I $fw -I $t/lstar.apk -J $t/gen \
  --custom-package com.getcapacitor.android --extra-packages ${pkgs#:} -F $t/resources.ap_ 2> >(grep -v "entryCount\|entry count" >&2)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.syveno.app\n' \
  $t/resources.ap_ $PWD/src/main/AndroidManifest.xml > $t/test-classes/com/android/tools/test_config.properties
