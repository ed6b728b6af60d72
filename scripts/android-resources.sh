#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) to do, without the
# Android SDK or Gradle, what a Robolectric unit test needs from an Android build:
#   1. unzip classes.jar (+ libs/*.jar) of every AAR dependency into
#      target/classes (compile/runtime AARs) or target/test-classes (test-only
#      AARs such as androidx.test:monitor): Maven never puts an .aar on a class path;
#   2. run Debian's aapt over src/main/res + every AAR's res/, generating R.java
#      for the app package and every AAR package (--extra-packages);
#   3. write target/android/resources.ap_ (resources.arsc + res/ + assets/) and
#      the manifest Robolectric reads;
#   4. write com/android/tools/test_config.properties for Robolectric.
#
# Usage: android-resources.sh <basedir> <build-dir>
# Inputs from maven-dependency-plugin:build-classpath (in Maven's dependency order):
#   <build-dir>/android/aar-main.classpath   AARs in compile+runtime scope
#   <build-dir>/android/aar-test.classpath   AARs only in test scope
set -euo pipefail

BASEDIR=$(cd "$1" && pwd)
mkdir -p "$2"
OUT=$(cd "$2" && pwd)

FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
APP_RES=$BASEDIR/src/main/res
APP_ASSETS=$BASEDIR/src/main/assets

ANDROID=$OUT/android                       # aapt outputs
AARS=$ANDROID/aar                          # one unpacked directory per AAR
GEN=$OUT/generated-sources/r               # R.java (added as a source root by the pom)
TEST_RES=$OUT/generated-test-resources/android   # added as a test resource dir by the pom

log() { echo "[android] $*"; }

# --- 0. aapt + framework-res.apk (Debian packages) ---------------------------------
if ! command -v aapt >/dev/null 2>&1 || [ ! -f "$FRAMEWORK_RES" ]; then
  if [ "$(id -u)" = 0 ] && command -v apt-get >/dev/null 2>&1 && [ "${ANDROID_NO_APT:-}" != 1 ]; then
    log "aapt or $FRAMEWORK_RES missing: apt-get install aapt android-framework-res"
    export DEBIAN_FRONTEND=noninteractive
    apt-get update -qq
    apt-get install -y -qq aapt android-framework-res >/dev/null
  else
    echo "[android] ERROR: need aapt and $FRAMEWORK_RES;" \
         "run: apt-get update && apt-get install -y aapt android-framework-res" >&2
    exit 1
  fi
fi

# --- 1. AARs -----------------------------------------------------------------------
# Prints the .aar paths listed in a build-classpath file, one per line.
aar_list() { [ -f "$1" ] && tr ':' '\n' < "$1" | grep -v '^$' || true; }

# Unpacks one .aar (once) and prints its directory.
unpack_aar() {
  local aar=$1 dir
  # .../androidx/core/core/1.3.0/core-1.3.0.aar -> target/android/aar/core.core-1.3.0
  dir=$AARS/$(basename "$(dirname "$(dirname "$(dirname "$aar")")")").$(basename "$aar" .aar)
  if [ ! -f "$dir/.unpacked" ] || [ "$aar" -nt "$dir/.unpacked" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    # aapt (v1) rejects <attr name="android:foo" format="..."/> inside a
    # declare-styleable ("Attribute android:foo has already been defined";
    # constraintlayout 2.x has them); aapt2 ignores such a format. Drop it.
    if [ -d "$dir/res" ]; then
      { grep -rlE '<attr[^>]*name="android:' "$dir/res" --include='*.xml' || true; } \
        | xargs -r sed -i -E '/<attr[^>]*name="android:/ s/ format="[^"]*"//'
    fi
    touch "$dir/.unpacked"
  fi
  echo "$dir"
}

# Unzips the classes of every AAR in $1 (a build-classpath file) into $2.
# If the AAR list changed since the last run, $2 is emptied first (stale classes
# of an old version must not survive); the compiler then rebuilds it.
sync_classes() {
  local cpfile=$1 classes=$2 stamp=$2/.android-aars aar dir jar rc
  if [ -f "$stamp" ] && cmp -s "$cpfile" "$stamp"; then return 0; fi
  [ -f "$stamp" ] && { log "AAR set changed: emptying $classes"; rm -rf "$classes"; }
  mkdir -p "$classes"
  aar_list "$cpfile" | while IFS= read -r aar; do
    dir=$(unpack_aar "$aar")
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] || continue
      # Skip jar manifests/signatures and module descriptors. unzip exits 11 when
      # an -x pattern matched nothing, 1 on warnings: both fine.
      rc=0
      unzip -q -o "$jar" -d "$classes" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' \
        'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/versions/*' 'module-info.class' \
        2>/dev/null || rc=$?
      if [ $rc != 0 ] && [ $rc != 1 ] && [ $rc != 11 ]; then
        echo "[android] ERROR: unzip $jar failed (exit $rc)" >&2; exit 1
      fi
    done
  done
  cp "$cpfile" "$stamp"
}

mkdir -p "$ANDROID" "$AARS"
[ -f "$ANDROID/aar-main.classpath" ] || : > "$ANDROID/aar-main.classpath"
[ -f "$ANDROID/aar-test.classpath" ] || : > "$ANDROID/aar-test.classpath"
sync_classes "$ANDROID/aar-main.classpath" "$OUT/classes"
sync_classes "$ANDROID/aar-test.classpath" "$OUT/test-classes"

# --- 2. aapt -------------------------------------------------------------------------
APP_PACKAGE=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
RES_ARGS=(-S "$APP_RES")      # first -S wins: app, then AARs in Maven's dependency order
PACKAGES=()
while IFS= read -r aar; do
  dir=$(unpack_aar "$aar")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then RES_ARGS+=(-S "$dir/res"); fi
  # An AAR's code uses its own R class only if it has resources (non-empty R.txt).
  if [ ! -f "$dir/R.txt" ] || [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    if [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ]; then PACKAGES+=("$pkg"); fi
  fi
done < <(aar_list "$ANDROID/aar-main.classpath")

# The bundled lite SDK reads its integer resources through com.brivibex.elstat.engine.R.
PACKAGES+=(com.brivibex.elstat.engine)
EXTRA=()
if [ ${#PACKAGES[@]} -gt 0 ]; then
  EXTRA=(--extra-packages "$(printf '%s\n' "${PACKAGES[@]}" | awk '!seen[$0]++' | paste -sd: -)")
fi
ASSETS=()
if [ -d "$APP_ASSETS" ]; then ASSETS=(-A "$APP_ASSETS"); fi

rm -rf "$ANDROID/r.tmp" "$ANDROID/resources.ap_.tmp"; mkdir -p "$ANDROID/r.tmp" "$GEN"
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" -I "$FRAMEWORK_RES" \
  "${RES_ARGS[@]}" "${ASSETS[@]}" "${EXTRA[@]}" \
  -J "$ANDROID/r.tmp" -F "$ANDROID/resources.ap_.tmp"
mv -f "$ANDROID/resources.ap_.tmp" "$ANDROID/resources.ap_"
# Replace only R.java files that changed, so the compiler stays incremental.
(cd "$ANDROID/r.tmp" && find . -name R.java) | while IFS= read -r f; do
  if ! cmp -s "$ANDROID/r.tmp/$f" "$GEN/$f"; then
    mkdir -p "$(dirname "$GEN/$f")"; cp "$ANDROID/r.tmp/$f" "$GEN/$f"
  fi
done
# ...and drop R.java of packages that are gone (an AAR removed from the pom).
(cd "$GEN" && find . -name R.java) | while IFS= read -r f; do
  [ -f "$ANDROID/r.tmp/$f" ] || rm -f "$GEN/$f"
done
find "$GEN" -mindepth 1 -type d -empty -delete
rm -rf "$ANDROID/r.tmp"

# --- 3. manifest ------------------------------------------------------------------------
# There is no manifest merger without the Android build tools; the app's own
# manifest serves as the merged one. Permissions/components declared only in an
# AAR's manifest are NOT merged: declare in the app manifest what tests need.
cp -f "$MANIFEST" "$ANDROID/AndroidManifest.xml"

# --- 4. Robolectric's build-system config --------------------------------------------------
# Robolectric 4.18.1 (org.robolectric.internal.DefaultManifestFactory) reads exactly
# these keys from /com/android/tools/test_config.properties on the test class path.
mkdir -p "$TEST_RES/com/android/tools"
cat > "$TEST_RES/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$ANDROID/AndroidManifest.xml
android_resource_apk=$ANDROID/resources.ap_
android_custom_package=$APP_PACKAGE
EOF

log "R classes for $APP_PACKAGE + ${#PACKAGES[@]} AAR packages; $(( ${#RES_ARGS[@]} / 2 )) res dirs -> ${ANDROID#$BASEDIR/}/resources.ap_"
