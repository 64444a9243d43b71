#!/usr/bin/env bash
# Build step, run by Maven in generate-sources (pom.xml): Maven cannot put an .aar on the
# classpath, so this unpacks each library copied to target/aars, joins its classes into
# target/classes (ServiceLoader files of several libraries are joined line by line), then runs
# Debian's aapt over the app's and the libraries' resources. aapt writes R for the app and for
# every library, with matching ids, and the compiled resources target/resources.ap_ that
# Robolectric reads through test_config.properties.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar" "$t/generated-sources/r" "$t/classes/META-INF/services"
mkdir -p "$t/aar" "$t/classes/META-INF/services" "$t/generated-sources/r" "$t/test-classes/com/android/tools"

res_args=()
pkgs=()
for a in "$t"/aars/*.aar; do
    d=$t/aar/$(basename "$a" .aar)
    mkdir -p "$d/jar"
    unzip -qo "$a" -d "$d"
    if [ -f "$d/classes.jar" ]; then
        unzip -qo "$d/classes.jar" -d "$d/jar"
        if [ -d "$d/jar/META-INF/services" ]; then
            for s in "$d"/jar/META-INF/services/*; do
                cat "$s" >> "$t/classes/META-INF/services/$(basename "$s")"
                echo >> "$t/classes/META-INF/services/$(basename "$s")"
            done
            rm -rf "$d/jar/META-INF/services"
        fi
        cp -r "$d/jar/." "$t/classes/"
    fi
    if [ -d "$d/res" ]; then
        # aapt 10 does not read aapt2's short form of an id declaration
        find "$d/res" -path '*values*' -name '*.xml' -exec \
            sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$d/res")
    fi
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)")
done

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -v '^rgmt.intrum.intrum$' | paste -sd: -)
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    --extra-packages "$extra" -I "$framework" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=rgmt.intrum.intrum
PROPS

# Key pair of the CRM server stand-in (stubs/crm-server) and the trust store the app's side uses
# in the tests; README shows the same commands.
crm=$t/crm
if [ ! -f "$crm/trust.p12" ]; then
    mkdir -p "$crm"
    keytool -genkeypair -alias crm -keyalg RSA -keysize 2048 -validity 3650 -dname CN=127.0.0.1 \
        -ext SAN=dns:localhost,ip:127.0.0.1 -keystore "$crm/crm.p12" -storetype PKCS12 -storepass changeit
    keytool -exportcert -alias crm -keystore "$crm/crm.p12" -storepass changeit -rfc -file "$crm/crm.pem"
    keytool -importcert -noprompt -alias crm -file "$crm/crm.pem" -keystore "$crm/trust.p12" \
        -storetype PKCS12 -storepass changeit
fi
