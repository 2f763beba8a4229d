#!/usr/bin/env bash
# Called by Maven (generate-sources) with the JDK's home: unpacks the AARs and jars of target/libs
# into target/classes, links the resources with aapt into target/resources.ap_ and compiles the R
# classes, builds the JNI library into target/native and makes the test key for models.example.
set -euo pipefail
t=$PWD/target
rm -rf "$t/aar" "$t/r" && mkdir -p "$t/aar" "$t/r" "$t/classes" "$t/native" "$t/assets" "$t/test-classes/com/android/tools"
res=() packages=()
for a in "$t"/libs/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  if [ -d "$d/res" ]; then
    # aapt v1 does not know aapt2's <id name="x"/>.
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$d/res")
  fi
done
for j in "$t"/libs/*.jar "$t"/aar/*/classes.jar "$t"/aar/*/libs/*.jar; do unzip -qo "$j" -d "$t/classes"; done
# aapt v1 reads API 34's framework resources, not those of android-all 15.
unzip -qo "$t/tools/android-14.jar" resources.arsc AndroidManifest.xml -d "$t/android-14"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$t/android-14" -J "$t/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$t/resources.ap_"
rm "$t/r/art/dinkel/bubblefish/R.java"
javac -nowarn -d "$t/classes" $(find "$t/r" -name R.java)
# The JNI library, here built against the whisper.cpp stand-in in stubs/whisper.
gcc -shared -fPIC -O2 -Wall -I"$1/include" -I"$1/include/linux" -Istubs/whisper \
  src/main/cpp/bubblefish.c stubs/whisper/whisper.c -o "$t/native/libbubblefish.so"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$t/assets
android_custom_package=art.dinkel.bubblefish
EOF
# The stand-in for models.example (stubs/models) serves with this key; the tests trust it and
# resolve the name to this machine.
if [ ! -f "$t/models-trust.p12" ]; then
  keytool -genkeypair -keystore "$t/models.p12" -storetype PKCS12 -storepass bubblefish -alias models \
    -keyalg RSA -validity 3650 -dname CN=models.example -ext SAN=dns:models.example
  keytool -exportcert -keystore "$t/models.p12" -storepass bubblefish -alias models -file "$t/models.crt"
  keytool -importcert -noprompt -keystore "$t/models-trust.p12" -storetype PKCS12 -storepass bubblefish \
    -alias models -file "$t/models.crt"
fi
echo "127.0.0.1 models.example localhost" > "$t/hosts"
