#!/bin/sh
# Build step run by Maven (generate-sources): unpacks the aars, makes R and the resource apk with
# Debian's aapt, the TLS certificate of the stub server, and the font assets CCButton loads.
set -e
cd "$(dirname "$0")"
# nothing to redo when the resources, the manifest and the build are older than the last run
if [ -f target/prep.stamp ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml pom.xml prep.sh -newer target/prep.stamp | head -1)" ]; then
  exit 0
fi
rm -rf target/aar target/gen; mkdir -p target/gen
for f in target/aar-files/*.aar; do d=target/aar/$(basename $f .aar); mkdir -p $d; unzip -qo $f -d $d 'classes.jar' 'res/*' 'AndroidManifest.xml' 'libs/*' 2>/dev/null || true; done
# aapt 1 reads the older resource syntax
find target/aar -path '*/res/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g; s#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
find target/aar -path "*/res/layout*" -name "*.xml" -exec sed -i 's|"@id/|"@+id/|g' {} +
mkdir -p target/assets/fonts
for w in Light Regular Medium Bold; do cp /usr/share/fonts/truetype/roboto/unhinted/RobotoTTF/Roboto-$w.ttf target/assets/fonts/; done
SARGS=""; for d in target/aar/*/res; do SARGS="$SARGS -S $d"; done
PKGS=$(for m in target/aar/*/AndroidManifest.xml; do [ -d $(dirname $m)/res ] && grep -o 'package="[^"]*"' $m; done | sed 's/package=//;s/"//g' | sort -u | tr '\n' ':' | sed 's/:$//')
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $SARGS -I /usr/share/android-framework-res/framework-res.apk -A target/assets -J target/gen -F target/resources.ap_ --extra-packages $PKGS:com.dravoro.apiomniapps:com.dravoro.mobilesdk
# src/main/java holds these R classes itself, with their fixed ids
for p in androidx/lifecycle/runtime androidx/lifecycle/ktx androidx/lifecycle/viewmodel/ktx androidx/lifecycle/viewmodel/savedstate androidx/savedstate/ktx; do rm -f target/gen/$p/R.java; done
mkdir -p target/classes
javac -nowarn -d target/classes $(find target/gen -name R.java)
for j in target/aar/*/classes.jar target/aar/*/libs/*.jar; do [ -f $j ] && unzip -qo $j -d target/classes; done
if [ ! -f target/tls/trust.p12 ]; then
  mkdir -p target/tls
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 -keystore target/tls/server.p12 -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
  keytool -exportcert -alias stub -keystore target/tls/server.p12 -storepass changeit -file target/tls/stub.cer >/dev/null 2>&1
  keytool -importcert -noprompt -alias stub -file target/tls/stub.cer -keystore target/tls/trust.p12 -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
mkdir -p target/test-classes/com/android/tools
for f in target/aar-test-files/*.aar; do unzip -qo $f classes.jar -d target/aar-test && unzip -qo target/aar-test/classes.jar -d target/test-classes; done
cat > target/test-classes/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/target/assets
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.dravoro.dhrr
EOT
touch target/prep.stamp
