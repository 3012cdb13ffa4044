#!/usr/bin/env bash
# Run by Maven before compiling: puts the AARs' classes on the class path, makes R and the
# resources apk with Debian's aapt, and tells Robolectric where they are.
set -e
cd target
mkdir -p classes test-classes/com/android/tools generated-sources/r
for a in aars/*.aar; do
  n=aars/$(basename "$a" .aar)
  mkdir -p "$n" && unzip -qo "$a" -d "$n"
  to=classes; [ "$n" = aars/monitor ] && to=test-aar-classes
  unzip -qo "$n/classes.jar" -d "$to" -x 'META-INF/*'
done
aapt package -f -m --auto-add-overlay --extra-packages android.support.v7.appcompat \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res -S aars/appcompat-v7/res \
  -I "$1" -J generated-sources/r -F resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=ch.norvavik.codeonline\n' \
  "$PWD/../src/main/AndroidManifest.xml" "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
