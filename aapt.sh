#!/usr/bin/env bash
# Called by the pom (antrun, generate-sources). Inputs come from the environment:
#   APP_PACKAGE FRAMEWORK_RES MANIFEST APP_RES APP_ASSETS AAR_FILES AARS_DIR OUT
# Produces: $OUT/generated-sources/r/**/R.java (app + every library package with resources)
#           $OUT/resources.ap_ (binary resources for Robolectric)
#           $OUT/generated-test-resources/robolectric/com/android/tools/test_config.properties
set -euo pipefail
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "missing $FRAMEWORK_RES: apt-get install android-framework-res" >&2; exit 1; }

# unpack each AAR into its own folder (maven-dependency-plugin has no 'aar' unarchiver)
rm -rf "$AARS_DIR"; mkdir -p "$AARS_DIR"
for f in "$AAR_FILES"/*.aar; do
  d="$AARS_DIR/$(basename "$f" .aar)"; mkdir -p "$d"
  (cd "$d" && jar xf "$f")
done

# AAR values.xml written by newer AGP use syntax aapt v1 rejects; rewrite it mechanically:
#  - <id name="x"/>                      -> <item type="id" name="x"/>   ("Found tag id where item is expected")
#  - <attr format=".." name="android:x"/> -> <attr name="android:x"/>    ("Attribute android:x has already been defined")
find "$AARS_DIR" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]*)"( */>|></id>)#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
  -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'

# aapt v1 only knows an id once it has seen "@+id/x"; aapt2-era layouts use forward "@id/x" references
# (e.g. material's timepicker). Pre-declare every @+id of the app and the libraries in a generated values file.
gen="$OUT/generated-res"; rm -rf "$gen"; mkdir -p "$gen/values"
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  find "$APP_RES" "$AARS_DIR" -name '*.xml' -not -path '*/values*' -print0 \
    | xargs -0 -r grep -ho '@+id/[A-Za-z0-9_.]*' | sort -u | sed 's#@+id/\(.*\)#  <item type="id" name="\1"/>#'
  echo '</resources>'; } > "$gen/values/ids.xml"

res_args=(-S "$APP_RES")
pkgs=()
for d in "$AARS_DIR"/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  # an AAR with no resources has an empty R.txt and code that never touches its R
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ] && [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ]; then
    pkgs+=("$pkg")
  fi
done
res_args+=(-S "$gen")
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

rm -rf "$OUT/generated-sources/r"
mkdir -p "$OUT/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" "${res_args[@]}" -A "$APP_ASSETS" \
  -I "$FRAMEWORK_RES" \
  -J "$OUT/generated-sources/r" \
  --custom-package "$APP_PACKAGE" \
  ${extra:+--extra-packages "$extra"} \
  -F "$OUT/resources.ap_"

cfg="$OUT/generated-test-resources/robolectric/com/android/tools"
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PACKAGE
android_merged_assets=$APP_ASSETS
EOF
echo "aapt: ${#res_args[@]} res args, extra packages: $extra"
