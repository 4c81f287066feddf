#!/bin/bash
# Puts AAR classes on the class path, links src/main/res (+ stubs/res overlay, + AAR res) with aapt v1: R.java, target/resources.ap_.
set -euo pipefail
T=target P=com.dravevik.android G=target/generated-sources/r F=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/ar $G; mkdir -p $T/ar/fw/res/values $G $T/test-classes/com/android/tools
S=(); [ -d stubs/res ] && S+=(-S stubs/res); S+=(-S src/main/res)
for a in $T/aar/*/*.aar; do
  n=$T/ar/$(basename $a .aar) C=$T/classes; [[ $a = */test/* ]] && C=$T/test-classes
  unzip -qo $a -d $n; unzip -qo $n/classes.jar -d $C
  for j in $n/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $C; done
  [ $C = $T/classes ] || continue
  [ -d $n/res ] && S+=(-S $n/res) && find $n/res -name '*.xml' -exec sed -i -E 's#<id name=("[^"]*") */>#<item name=\1 type="id"/>#g; s#<attr format="[^"]*" name="android:#<attr name="android:#g; s#"@id/#"@+id/#g' {} +
  [ -s $n/R.txt ] && sed -n 's/.*package="\([^"]*\)".*/\1/p' $n/AndroidManifest.xml >> $T/ar/pkgs
done
echo '<manifest package="android"/>' > $T/ar/fw/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $T/ar/fw/res/values/v.xml
aapt package -f -x -M $T/ar/fw/AndroidManifest.xml -S $T/ar/fw/res -F $T/ar/fw.apk
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${S[@]}" -I $F -I $T/ar/fw.apk -J $G -F $T/resources.ap_ 2>&1 | { grep -vE 'entry count inconsistent|beyond type entryCount' || true; }
R=$G/${P//.//}/R.java; sed -i 's/static final class/static class/' $R
for p in $(sort -u $T/ar/pkgs); do
  f=$G/${p//.//}/R.java; mkdir -p ${f%/*}
  { echo "package $p; public final class R {"; sed -n "s/.*static class \([a-z]*\).*/public static class \1 extends $P.R.\1 {}/p" $R; echo "}"; } > $f
done
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n' $PWD/$T/resources.ap_ $PWD/src/main/AndroidManifest.xml $P > $T/test-classes/com/android/tools/test_config.properties
