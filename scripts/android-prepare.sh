#!/usr/bin/env bash
# Called by maven-antrun-plugin in the initialize phase, after maven-dependency-plugin copied
# the AAR files to target/aars/main (compile+runtime scope) and target/aars/all (+ test scope).
#  1. unpacks every AAR into target/aars/x/<name>/
#  2. puts classes.jar + libs/*.jar of main AARs into target/classes, of test-only AARs into target/test-classes
#  3. runs aapt (v1, Debian) over app res + every AAR res -> R.java for the app and every AAR package,
#     and target/resources.ap_ (binary resources apk for Robolectric)
#  4. writes target/test-classes/com/android/tools/test_config.properties for Robolectric
# usage: android-prepare.sh <app-package> <target-dir>
set -euo pipefail
PKG="$1"; TARGET="$2"; BASE="$(cd "$(dirname "$0")/.." && pwd)"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v unzip >/dev/null || { echo "unzip missing: apt-get install -y unzip" >&2; exit 1; }
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

X="$TARGET/aars/x"; rm -rf "$X"; mkdir -p "$X" "$TARGET/classes" "$TARGET/test-classes"
# material-dialogs and its progress bar are built on the old support library: rewrite them to AndroidX
for n in core-0.9.6.0 library-1.4.2; do
  aar="$TARGET/aars/main/$n.aar"
  [ -f "$aar" ] && ! [ -f "$aar.jetified" ] || continue
  java -cp "$TARGET/jetifier/*" "$BASE/scripts/Jetify.java" "$aar" "$aar.tmp.aar" && mv "$aar.tmp.aar" "$aar" && touch "$aar.jetified"
done
extract() {  # extract <zip> <dest-dir>
  # (AARs also hold empty top-level dir entries like values/, drawable/: harmless, aapt only reads res/)
  mkdir -p "$2"; unzip -q -o "$1" -d "$2"
}
MAIN_DIRS=()
for aar in "$TARGET"/aars/main/*.aar; do
  n=$(basename "$aar" .aar); extract "$aar" "$X/$n"; MAIN_DIRS+=("$X/$n")
  for j in "$X/$n/classes.jar" "$X/$n"/libs/*.jar; do [ -f "$j" ] && extract "$j" "$TARGET/classes"; done
done
for aar in "$TARGET"/aars/all/*.aar; do
  n=$(basename "$aar" .aar); [ -f "$TARGET/aars/main/$n.aar" ] && continue
  extract "$aar" "$X/$n"
  for j in "$X/$n/classes.jar" "$X/$n"/libs/*.jar; do [ -f "$j" ] && extract "$j" "$TARGET/test-classes"; done
done
rm -rf "$TARGET/classes/META-INF/MANIFEST.MF" "$TARGET/test-classes/META-INF/MANIFEST.MF"

# aapt v1 compatibility fixes on the unpacked library resources (AARs built with aapt2):
#  <id name="x"/>                         -> <item type="id" name="x"/>
#  <attr format="..." name="android:x"/>  -> <attr name="android:x"/>  (aapt1: "has already been defined")
find "$X" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
  s{<id\s+name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
  s{<attr\s+format="[^"]*"\s+name="(android:[^"]+)"}{<attr name="$1"}g;
  s{<attr\s+name="(android:[^"]+)"\s+format="[^"]*"}{<attr name="$1"}g;'
#  forward references "@id/x" in layouts/xml (aapt2 allows, aapt1 wants "@+id/x")
find "$X" -path '*/res/*' -not -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r perl -pi -e 's{"\@id/}{"\@+id/}g'

RES_ARGS=(-S "$BASE/src/main/res")
EXTRA=(com.fenrolix.customer.etaxicb)  # the code also reads ids through this R
for d in "${MAIN_DIRS[@]}"; do
  m="$d/AndroidManifest.xml"; [ -f "$m" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1)
  [ -n "$p" ] && [ "$p" != "$PKG" ] && EXTRA+=("$p")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_ARGS+=(-S "$d/res"); fi
done
EXTRA_PKGS=$(printf '%s\n' "${EXTRA[@]}" | sort -u | paste -sd: -)

rm -rf "$TARGET/generated-sources/r"; mkdir -p "$TARGET/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  "${RES_ARGS[@]}" \
  --extra-packages "$EXTRA_PKGS" \
  -J "$TARGET/generated-sources/r" \
  -F "$TARGET/resources.ap_"

# BuildConfig as the Android build makes it for this debug build (applicationId of the etaxicb build)
cat > "$TARGET/generated-sources/r/${PKG//.//}/BuildConfig.java" <<JAVA
package $PKG;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String APPLICATION_ID = "com.fenrolix.customer.etaxicb";
  public static final int VERSION_CODE = 136;
  public static final String VERSION_NAME = "4.14.3";
}
JAVA

mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$TARGET/resources.ap_
android_custom_package=$PKG
PROPS
echo "android-prepare: ${#MAIN_DIRS[@]} main AARs, $(( ${#RES_ARGS[@]} / 2 )) res dirs, R for $PKG + ${#EXTRA[@]} packages"
