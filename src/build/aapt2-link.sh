#!/bin/bash
# Usage: aapt2-link.sh <basedir> <builddir>
# Builds the app's resources the way the Android Gradle plugin would, for Maven + Robolectric.
# Compiles every unpacked AAR's res/ and the app's res/ with aapt2, then links them
# against the framework jar into resources.ap_ and generates R.java for the app and
# every library package.
set -euo pipefail
BASE=$1; OUT=$2
AARS=$OUT/aars; FLAT=$OUT/aapt/flat; GEN=$OUT/generated-sources/r
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p "$FLAT" "$GEN" "$OUT/classes" "$OUT/test-classes"
# 1. unzip each AAR into aars/<name>; its classes.jar (+ libs/*.jar) into classes/ (main)
#    or test-classes/ (test-scoped AARs such as androidx.test:monitor from Robolectric)
for kind in main test; do
  dest=$OUT/classes; [ $kind = test ] && dest=$OUT/test-classes
  for f in "$OUT"/aar-files/$kind/*.aar; do
    [ -e "$f" ] || continue
    name=$(basename "$f" .aar); d=$AARS/$name
    [ $kind = test ] && d=$OUT/test-aars/$name
    if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
      rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
    fi
    if [ ! -e "$dest/.aar-$name" ]; then
      for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -e "$j" ] && unzip -q -o "$j" -d "$dest" -x 'META-INF/*'
      done
      touch "$dest/.aar-$name"
    fi
  done
done
# 2. merged assets dir for Robolectric (android_merged_assets): AAR assets, then the app's
rm -rf "$OUT/merged-assets"; mkdir -p "$OUT/merged-assets"
for a in "$AARS"/*/assets "$BASE/src/main/assets"; do
  [ -d "$a" ] && cp -r "$a/." "$OUT/merged-assets/"
done
# 3. aapt2: compile each AAR's res (cached) and the app's res, link all into resources.ap_
pkgs=(); rargs=()
for d in "$AARS"/*/; do
  name=$(basename "$d")
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  case " ${NO_R_PACKAGES:-} " in *" $pkg "*) ;; *) pkgs+=("$pkg");; esac
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    [ "$FLAT/$name.zip" -nt "$d/res" ] || aapt2 compile --dir "$d/res" -o "$FLAT/$name.zip"
    rargs+=(-R "$FLAT/$name.zip")
  fi
done
# pin the ids of the shipped androidx/cardview/R.java (decimal values) so the linked table matches them
if [ -n "${STABLE_IDS:-}" ]; then
  awk -v P=com.dranovel.myantdiary '/static final class/{t=$5} /public static final int [A-Za-z_0-9]+ = [0-9]+;/ && t!="styleable"{n=$5; v=$7; sub(";","",v); if (t=="style") gsub("_",".",n); printf "%s:%s/%s = 0x%x\n", P, t, n, v}' \
    "$BASE/src/main/java/androidx/cardview/R.java" > "$STABLE_IDS"
fi
aapt2 compile --dir "$BASE/src/main/res" -o "$FLAT/app.zip"
rm -rf "$GEN"; mkdir -p "$GEN"
extra=$(IFS=:; echo "${pkgs[*]}")
set -x
aapt2 link -I "$FRAMEWORK" \
  --manifest "$BASE/src/main/AndroidManifest.xml" \
  --auto-add-overlay \
  --java "$GEN" \
  ${extra:+--extra-packages "$extra"} \
  ${STABLE_IDS:+--stable-ids "$STABLE_IDS"} \
  ${EMIT_IDS:+--emit-ids "$EMIT_IDS"} \
  -A "$OUT/merged-assets" \
  "${rargs[@]}" -R "$FLAT/app.zip" \
  -o "$OUT/resources.ap_"
