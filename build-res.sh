#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar, puts their classes in
# target/classes, and packages src/main/res, src/main/assets and the AARs' res with Debian's aapt,
# which makes R for the app and for each AAR package. Robolectric reads the result through
# target/test-classes/com/android/tools/test_config.properties.
set -e
T=target; rm -rf $T/aar-x; mkdir -p $T/aar-x $T/classes $T/generated-sources/aapt $T/test-classes/com/android/tools
S=""; P=""
for a in $T/aar/*.aar; do
  n=$(basename "$a" .aar); d=$T/aar-x/$n; mkdir -p "$d"; unzip -q -o "$a" -d "$d"
  [ -f "$d/classes.jar" ] && (cd $T/classes && unzip -q -o "../aar-x/$n/classes.jar" -x 'META-INF/*')
  if [ -d "$d/res" ]; then
    sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; s#<attr name="android:lStar"/>##' "$d/res/values/values.xml" 2>/dev/null || true
    S="$S -S $d/res"; pk=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1); P="$P:$pk"
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res $S \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/aapt \
  -F $T/resources.ap_ --extra-packages "${P#:}"
cat > $T/test-classes/com/android/tools/test_config.properties <<EOT
android_resource_apk=$(pwd)/$T/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=net.beldario.tv
EOT
# aapt's R for recyclerview has the path of the old R.java that pom.xml keeps out of javac, and only
# library classes name it, so javac never reaches it through -sourcepath: it is compiled here.
javac -nowarn -d $T/classes $T/generated-sources/aapt/androidx/recyclerview/R.java
