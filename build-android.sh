#!/bin/sh
# Android's Gradle plugin's part: AAR classes, resources linked by aapt for Robolectric, R classes.
set -e
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/generated-sources/r
mkdir -p $t/aar $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
res="-S src/main/res -S $cap/res"
packages=com.getcapacitor.android
for aar in androidx.activity:activity:1.9.2 androidx.appcompat:appcompat:1.7.0 \
  androidx.appcompat:appcompat-resources:1.7.0 androidx.coordinatorlayout:coordinatorlayout:1.2.0 \
  androidx.core:core:1.15.0 androidx.customview:customview:1.1.0 androidx.drawerlayout:drawerlayout:1.0.0 \
  androidx.fragment:fragment:1.8.4 androidx.lifecycle:lifecycle-livedata-core:2.6.1 \
  androidx.lifecycle:lifecycle-runtime:2.6.1 androidx.lifecycle:lifecycle-viewmodel:2.6.1 \
  androidx.lifecycle:lifecycle-viewmodel-savedstate:2.6.1 androidx.savedstate:savedstate:1.2.1 \
  androidx.vectordrawable:vectordrawable:1.1.0 androidx.webkit:webkit:1.12.1 \
  androidx.arch.core:core-runtime:2.2.0 org.apache.cordova:framework:10.1.1 androidx.test:monitor:1.8.0; do
  dir=$t/aar/$(echo $aar | cut -d: -f2,3 | tr : -)
  [ -f $dir.aar ] || mvn -q -B org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy -Dartifact=$aar:aar -DoutputDirectory=$t/aar
  unzip -qo $dir.aar -d $dir
  # androidx.test:monitor is Robolectric's, so its classes join the tests' alone.
  case $aar in *monitor*) unzip -qo $dir/classes.jar -d $t/test-classes; continue ;; esac
  unzip -qo $dir/classes.jar -d $t/classes
  [ -d $dir/res ] && res="$res -S $dir/res"
  packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)
done
# aapt 1 reads ids only as <item type="id"/> and does not know the API 31 attribute lStar.
find $t/aar -path '*/res/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml $res -A $cap/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages $packages -J $t/generated-sources/r -F $t/resources.ap_
rm -r $t/generated-sources/r/tech
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
  > $t/test-classes/com/android/tools/test_config.properties
