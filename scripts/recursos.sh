#!/usr/bin/env bash
# Paso de recursos del build (lo llama Maven en generate-sources):
#  - abre cada AAR copiado en target/aar: sus clases van a target/classes (o test-classes);
#  - aapt (Debian) compila el manifiesto, src/main/res, src/main/assets y los recursos de los AAR
#    en target/aapt/recursos.ap_ y genera el R de cada biblioteca; el R de la app es el guardado;
#  - deja a Robolectric la ruta del paquete en com/android/tools/test_config.properties.
set -euo pipefail
raiz=$(cd "$(dirname "$0")/.." && pwd)
t="$raiz/target"
trabajo="$t/aapt"
gen="$t/generated-sources/r"
rm -rf "$trabajo" "$gen"
mkdir -p "$trabajo/aar" "$trabajo/res" "$gen" "$t/classes" "$t/test-classes/com/android/tools"

paquetes=()
resdirs=()
abrir() { # $1: el AAR, $2: carpeta de clases, $3: 1 si sus recursos van al paquete
  local n d
  n=$(basename "$1" .aar)
  d="$trabajo/aar/$n"
  mkdir -p "$d"
  unzip -qo "$1" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
  [ "$3" = 1 ] || return 0
  paquetes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt de Debian no entiende <id name=".."/> ni el atributo android:lStar (API 31).
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' \
      -e '/<attr name="android:lStar"\s*\/>/d' {} +
    resdirs+=(-S "$d/res")
  fi
}
for a in "$t"/aar/main/*.aar; do abrir "$a" "$t/classes" 1; done
for a in "$t"/aar/test/*.aar; do
  [ -f "$t/aar/main/$(basename "$a")" ] || abrir "$a" "$t/test-classes" 0
done

extra=$(printf '%s\n' "${paquetes[@]}" | grep -v '^es\.valdelix' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$raiz/src/main/AndroidManifest.xml" \
  -S "$raiz/src/main/res" "${resdirs[@]}" \
  -A "$raiz/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" --extra-packages "$extra" \
  -F "$trabajo/recursos.ap_"
# El R de la app es el del repositorio (sus ids quedan fijados por res/values/public.xml).
rm -f "$gen/es/valdelix/app/R.java"

echo "android_resource_apk=$trabajo/recursos.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
