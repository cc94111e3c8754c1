#!/bin/bash
# Build step (run by Maven in generate-sources): unpacks the AndroidX AARs, puts their classes
# on the classpath, and makes R and the resource apk with Debian's aapt.
set -e
t=$PWD/target
res=() pkgs=()
for scope in test main; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  for aar in $t/aar/$scope/*.aar; do
    [ $scope = test ] && [ -f $t/aar/main/${aar##*/} ] && continue
    d=$t/aar/x/$(basename $aar .aar)
    mkdir -p $d && unzip -qo $aar -d $d
    [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $out -x 'META-INF/*'
    if [ $scope = main ]; then
      pkgs+=($(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2))
      [ -d $d/res ] && res+=(-S $d/res) && sed -i 's/<id name=/<item type="id" name=/g' $(find $d/res -name '*.xml')
    fi
  done
done
mkdir -p $t/gen $t/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/gen \
  --extra-packages $(IFS=:; echo "${pkgs[*]}") -F $t/resources.ap_
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.torvovia.torvovia\n' \
  $PWD/src/main/AndroidManifest.xml $t/resources.ap_ > $t/test-classes/com/android/tools/test_config.properties
