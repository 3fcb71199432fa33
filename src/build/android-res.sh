#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources, from the project directory, after
# maven-dependency-plugin copied the AARs to target/aar (test-only AARs: target/aar-test).
#   1. unzip every AAR once; its classes.jar (+ libs/*.jar) goes into target/classes
#      (test AARs: target/test-classes), which javac and surefire always have on the class path
#   2. copy the libraries' res/ and rewrite the little that Debian's aapt2 (2.19, Android 10)
#      can't compile or link against the API 29 framework-res.apk
#   3. aapt2 compile: each library res dir and the app's res dir -> target/aapt2/*.zip (flat files)
#      aapt2 link: libraries, then the app, as overlays -> target/robolectric/resources.ap_
#      (resources.arsc + compiled xml + assets, for Robolectric) and R.java for the app and every
#      library package, compiled here into target/classes (so maven-compiler-plugin never
#      recompiles ~70 MB of R.java). Fixed ids come from src/main/res/values/public.xml.
# Steps 2-3 are skipped while nothing under src/main/{res,assets,AndroidManifest.xml},
# target/aar* or this script is newer than target/android-res.stamp.
set -euo pipefail
APP_PKG=${1:?usage: android-res.sh APP_PACKAGE}
T=target
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt2 >/dev/null || [ ! -f "$FW" ]; then
  echo "android-res.sh: needs Debian's aapt2: apt-get install -y aapt android-framework-res" >&2
  exit 1
fi

explode() { # $1 dir with *.aar, $2 classes dir
  [ -d "$1" ] || return 0
  mkdir -p "$2/META-INF/aar"
  for aar in "$1"/*.aar; do
    local n d
    n=$(basename "$aar" .aar); d=${aar%.aar}
    [ -d "$d" ] && [ -f "$2/META-INF/aar/$n" ] && continue
    rm -rf "$d" && mkdir -p "$d.tmp" && unzip -qo "$aar" -d "$d.tmp"
    for j in "$d.tmp"/classes.jar "$d.tmp"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
    done
    mv "$d.tmp" "$d" && touch "$2/META-INF/aar/$n"
  done
}
explode $T/aar $T/classes
explode $T/aar-test $T/test-classes

STAMP=$T/android-res.stamp
if [ -f $STAMP ] && [ -f "$T/classes/${APP_PKG//.//}/R.class" ] && [ -z "$(find src/main/res \
     src/main/AndroidManifest.xml src/main/assets $T/aar $T/aar-test "$0" -newer $STAMP -print -quit 2>/dev/null)" ]; then
  echo "android-res: up to date"
  exit 0
fi

# --- library resources, rewritten for aapt2 2.19 / API 29 --------------------------------------
R=$T/aar-res
rm -rf $R && mkdir -p $R
pkgs=()
for d in $T/aar/*/; do
  n=$(basename "$d")
  # every library that has resources gets its own R class (its classes.jar refers to it)
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  cp -r "$d/res" "$R/$n"
done
# qualifiers -v30 and up use attributes/colors that the API 29 framework-res.apk lacks
# (material: values-v31 and values-v34 -> @android:color/system_*, color-v31 -> android:lStar)
find $R -mindepth 2 -maxdepth 2 -type d -regex '.*-v[3-9][0-9]' -exec rm -rf {} +
# android:lStar (API 31) in core's ColorStateListItem styleable: replaced by a local attr named
# android_lStar, so the generated field R.styleable.ColorStateListItem_android_lStar that
# core's classes use still exists
{ grep -rl 'name="android:lStar"' $R --include='*.xml' || true; } | xargs -r sed -i -E \
  -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g'
# <macro> (Material 1.9+) is newer than this aapt2: substitute their values textually, then
# drop the definitions
find $R -path '*/values/*.xml' -exec cat {} + | { grep -o '<macro name="[^"]*">[^<]*</macro>' || true; } \
  | sed -E 's#<macro name="([^"]*)">([^<]*)</macro>#s|@macro/\1([<"])|\2\\1|g#' > $T/aar-macros.sed
if [ -s $T/aar-macros.sed ]; then
  for _ in 1 2 3; do # macros may refer to macros
    { grep -rl '@macro/' $R --include='*.xml' || true; } | xargs -r sed -i -E -f $T/aar-macros.sed
  done
  { grep -rl '<macro ' $R --include='*.xml' || true; } | xargs -r sed -i -E '/<macro name=/d'
  if grep -rq '@macro/' $R --include='*.xml'; then echo "unexpanded @macro left in $R" >&2; exit 1; fi
fi

# --- aapt2 compile (one zip of .flat files per res dir, in parallel), link, R classes ----------
C=$T/aapt2
GEN=$T/generated-sources/aapt
rm -rf $C $GEN && mkdir -p $C $GEN $T/robolectric
find $R -mindepth 1 -maxdepth 1 -type d -print0 \
  | xargs -0 -P "$(nproc)" -I{} sh -c 'aapt2 compile --dir "$1" -o "$2/$(basename "$1").zip"' _ {} $C
aapt2 compile --dir src/main/res -o $C/app.res.zip
overlays=()                            # -R: the last one given wins; the app comes last
for z in $C/*.zip; do [ "$z" = $C/app.res.zip ] || overlays+=(-R "$z"); done
overlays+=(-R $C/app.res.zip)
assets=()
if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx "$APP_PKG" | sort -u | paste -sd:)
# the API 29 framework-res.apk lacks android:enableOnBackInvokedCallback (API 33) and this aapt2
# rejects <queries> (API 30): aapt2 links a copy without them; Robolectric reads the manifest itself
sed -e 's/ android:enableOnBackInvokedCallback="[a-z]*"//' -e '/<queries>/,/<\/queries>/d' \
  src/main/AndroidManifest.xml > $T/AndroidManifest.aapt2.xml
aapt2 link --auto-add-overlay --no-version-vectors \
  --manifest $T/AndroidManifest.aapt2.xml -I "$FW" "${assets[@]}" \
  --custom-package "$APP_PKG" --extra-packages "$extra" \
  --java $GEN -o $T/robolectric/resources.ap_ "${overlays[@]}"
find $GEN -name R.java > $T/r-java.list
javac -nowarn -encoding UTF-8 --release 17 -d $T/classes @$T/r-java.list
touch $STAMP
echo "android-res: $T/robolectric/resources.ap_, R.java for $(wc -l < $T/r-java.list) packages compiled"
