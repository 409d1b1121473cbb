#!/bin/bash
# Maven's generate-sources step (pom.xml): links the built sources, unpacks the AARs, links the resources.
# $1: the files and folders of src/main/java left out of the build (pom.xml stay.out).
set -e
t=$PWD/target; gen=$t/generated-sources/r; src=$t/src/main
rm -rf $src $gen; mkdir -p $src $gen $t/classes $t/res $t/test-classes/com/android/tools

# Every file of src/main/java but those left out, linked under target/src/main (package folders kept).
out=" $(echo $1) "
(cd src/main/java && find . -type f -printf '%P\n') | while read -r f; do
  skip=
  for o in $out; do case "$f" in "$o"|"$o"*) [[ "$o" == */ || "$f" == "$o" ]] && skip=1 && break;; esac; done
  [ -n "$skip" ] && continue
  mkdir -p "$src/$(dirname "$f")"; ln -s "$PWD/src/main/java/$f" "$src/$f"
done

R=""; pk=""
for a in $t/aar/*.aar; do
  d=${a%.aar}
  if [ ! -f $d.done ]; then
    rm -rf $d; mkdir -p $d; unzip -qo $a 'classes.jar' 'res/*' AndroidManifest.xml -d $d 2>/dev/null || true
    [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $t/classes
    [ -d $d/res ] && aapt2 compile --dir $d/res -o $d.flat.zip
    touch $d.done
  fi
  if [ -f $d.flat.zip ]; then
    R="$R -R $d.flat.zip"
    pk="$pk:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
  fi
done
aapt2 compile --dir src/main/res -o $t/res/app.flat.zip
aapt2 link -o $t/app.ap_ -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay $R $t/res/app.flat.zip --java $gen --extra-packages "${pk#:}:com.baidu.blemeshota"
app=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$t/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=$app
P
