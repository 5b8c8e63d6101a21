#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (classes into target/classes, res for aapt),
# rewrites what Debian's aapt v1 rejects in their res, then makes R.java and target/resources.ap_.
set -e
T=target; A=$T/aar; mkdir -p $T/classes $T/generated-sources/r
S=(-S src/main/res); P=()
for f in $A/*.aar; do
  d=${f%.aar}; rm -rf $d; mkdir -p $d; unzip -qo $f -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $T/classes; done
  P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
  [ -d $d/res ] || continue
  S+=(-S $d/res)
  find $d/res -path '*/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
  find $d/res -name '*.xml' ! -path '*/values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
done
IFS=:; X="${P[*]}"; unset IFS
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$X" -J $T/generated-sources/r -F $T/resources.ap_
# The licence service stand-in's key store (the trust store of runs and tests) and the hosts file naming it.
[ -f $T/licence.p12 ] || keytool -genkeypair -keystore $T/licence.p12 -storetype PKCS12 -storepass changeit -alias licence \
  -keyalg RSA -dname CN=licenses.example -ext SAN=dns:licenses.example -validity 3650
echo "127.0.0.1 licenses.example localhost" > $T/hosts
