#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after
# maven-dependency-plugin:copy-dependencies has copied every AAR into target/aar/{main,test}/.
#  1. installs Debian's aapt + android-framework-res when missing
#  2. unzips each AAR's classes.jar (and libs/*.jar) into target/classes
#  3. runs aapt2: R.java for the app package and every library package that has
#     resources, plus a resource apk that Robolectric loads (test_config.properties)
# usage: android-res.sh <basedir> <build dir> <app package>
set -euo pipefail
BASE=$1; BUILD=$2; PKG=$3
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# --- 1. apt packages -----------------------------------------------------------
if ! command -v aapt2 >/dev/null 2>&1 || [ ! -f "$FRAMEWORK" ]; then
  SUDO=""; [ "$(id -u)" = 0 ] || SUDO=sudo
  export DEBIAN_FRONTEND=noninteractive
  $SUDO apt-get install -y -q aapt android-framework-res >/dev/null \
    || { $SUDO apt-get update -q >/dev/null && $SUDO apt-get install -y -q aapt android-framework-res >/dev/null; }
fi

AAR_MAIN=$BUILD/aar/main
AAR_TEST=$BUILD/aar/test
GEN=$BUILD/generated-sources/r            # the app's R.java: Kotlin and javac see it
GEN_LIBS=$BUILD/generated-sources/r-libs  # the libraries' R.java: javac only (faster)
OUT=$BUILD/robolectric
mkdir -p "$BUILD/classes" "$BUILD/tmp" "$GEN" "$OUT/assets"

# --- 2. AAR classes onto the class path -----------------------------------------
unpack_classes() { # <dir of .aar files> <dest> [ERE of jar entries to leave out]
  local a d j src=$1 dest=$2
  shift 2
  [ -d "$src" ] || return 0
  for a in "$src"/*.aar; do
    [ -f "$a" ] || continue
    d=${a%.aar}
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] || continue
      unzip -qqo "$j" -d "$dest"
      if [ $# -gt 0 ]; then   # drop the named entries again (unzip -x warns when absent)
        unzip -Z1 "$j" | grep -E "$1" | while read -r f; do rm -f "$dest/$f"; done || true
      fi
    done
  done
  return 0
}
unpack_classes "$AAR_MAIN" "$BUILD/classes"
# test-scope AARs (androidx.test:monitor, espresso-idling-resource from Robolectric) go
# to target/classes too: no Kotlin compile writes there (see pom), and Kotlin 1.7 can
# fail to load nested classes that lie in its own output dir (target/test-classes).
# Their .kotlin_module (monitor 1.8) crashes Kotlin 1.7 ("invalid tag (zero)"): drop it.
unpack_classes "$AAR_TEST" "$BUILD/classes" '^META-INF/.*\.kotlin_module$'

# --- 3. resources (aapt2 from Debian's aapt package) ------------------------------
# every AAR's res/ is compiled to its own flat-file zip, then linked as overlays
# (libraries first, the app last so that its resources win) against API 29's
# framework-res.apk.  R.java is generated for the app package and, with
# --extra-packages, for every library package that has resources.
FLAT=$OUT/flat
rm -rf "$FLAT" "$GEN" "$GEN_LIBS"; mkdir -p "$FLAT" "$GEN" "$GEN_LIBS"
LINK_ARGS=()
PKGS=()
for d in "$AAR_MAIN"/*/; do
  d=${d%/}
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  n=$(basename "$d")
  aapt2 compile --dir "$d/res" -o "$FLAT/$n.zip"
  LINK_ARGS+=(-R "$FLAT/$n.zip")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && PKGS+=("$p")
done
aapt2 compile --dir "$BASE/src/main/res" -o "$FLAT/app.zip"
LINK_ARGS+=(-R "$FLAT/app.zip")
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -vx "$PKG" | paste -sd: -)

ASSETS=()
[ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")

aapt2 link --auto-add-overlay \
  --manifest "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  "${LINK_ARGS[@]}" "${ASSETS[@]}" \
  --java "$GEN" \
  --extra-packages "$EXTRA" \
  -o "$OUT/resources.ap_"

# keep only the app's R.java where Kotlin looks; the rest go to r-libs
APP_R=$GEN/$(echo "$PKG" | tr . /)/R.java
find "$GEN" -name '*.java' ! -path "$APP_R" | while read -r f; do
  rel=${f#"$GEN"/}; mkdir -p "$GEN_LIBS/$(dirname "$rel")"; mv "$f" "$GEN_LIBS/$rel"
done
