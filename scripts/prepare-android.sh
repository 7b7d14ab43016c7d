#!/usr/bin/env bash
# Android part of the Maven build; exec-maven-plugin runs it in generate-sources,
# after maven-dependency-plugin has copied the AARs to target/aar/{main,test}.
#  1. classes.jar (+ libs/*.jar) of each AAR -> target/classes (main) / target/test-classes (test)
#  2. res/ of each AAR -> target/aar-res/<aar>/, with the fix-ups Debian's aapt (aapt1, API-29
#     framework) needs; see fixup_res below
#  3. target/res-pinned/values/public.xml from the checked-in R.java files, so the
#     resource table keeps their numeric ids
#  4. aapt package -> target/resources.ap_ and the library R classes (target/generated-sources/aapt)
#  5. com/android/tools/test_config.properties for Robolectric (binary resources)
set -euo pipefail

BASEDIR=$(cd "${1:-.}" && pwd)
T="$BASEDIR/target"
SRC="$BASEDIR/src/main"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_PACKAGE=ru.minovel.vpn
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

UNPACKED="$T/aar-unpacked"; RES="$T/aar-res"; GEN="$T/generated-sources/aapt"; PINNED="$T/res-pinned"
rm -rf "$UNPACKED" "$RES" "$GEN" "$PINNED"
mkdir -p "$UNPACKED" "$RES" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

# 1. classes
for scope in main test; do
  dest="$T/classes"; [ "$scope" = test ] && dest="$T/test-classes"
  for aar in "$T/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$UNPACKED/$name"
    for jar in "$UNPACKED/$name/classes.jar" "$UNPACKED/$name"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
    done
  done
done

# 2. library resources, fixed up for aapt1
fixup_res() { # $1 = copied res dir of one AAR
  local r=$1
  # API 30+ folders: values-v31/color-v31/values-v34 refer to android:lStar and
  # @android:color/system_* which the API-29 framework lacks; only dynamic colours live there.
  find "$r" -mindepth 1 -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
  find "$r" -name '*.xml' -path '*/values*' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]+)"/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]+)"/>#<attr name="\1"/>#g' \
    -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' \
    -e 's#<dimen name="([^"]+)">([0-9.]+%p?)</dimen>#<item name="\1" type="dimen">\2</item>#g'
  # aapt2 resolves @id/x to an id declared further down a layout; aapt1 needs @+id/x there
  find "$r" -name '*.xml' ! -path '*/values*' -print0 | xargs -0 -r sed -i 's#"@id/#"@+id/#g'
  # aapt2 <id/> shorthand -> <item type="id"/>; a framework attr re-declared with a format
  # inside a styleable (constraintlayout) -> plain reference; android:lStar (API 31, in
  # core's ColorStateListItem) -> app attr android_lStar, which keeps the R field name
  # ColorStateListItem_android_lStar that core's code reads (it stays unset; app:lStar works);
  # a fraction in <dimen> (aapt2 only) -> <item type="dimen">, as appcompat writes it.
}
for d in "$UNPACKED"/*/; do
  name=$(basename "$d")
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  cp -r "$d/res" "$RES/$name"
  fixup_res "$RES/$name"
done
# aapt2 <macro> (material >= 1.9): expand @macro/x to its value, as aapt2 does, then drop them.
grep -rhoE '<macro name="[a-z0-9_]+">[^<]*</macro>' "$RES" \
  | sed -E 's#<macro name="([a-z0-9_]+)">([^<]*)</macro>#s|@macro/\1\\b|\2|g#' > "$T/aar-macros.sed" || true
if [ -s "$T/aar-macros.sed" ]; then
  grep -rlZ '@macro/' "$RES" | xargs -0 -r sed -i -E -f "$T/aar-macros.sed"
  grep -rlZ '<macro ' "$RES" | xargs -0 -r sed -i -E '/<macro name="[a-z0-9_]+">[^<]*<\/macro>/d'
fi
if grep -rq '@macro/\|<macro ' "$RES"; then echo "unexpanded macros left:" >&2; grep -rn '@macro/\|<macro ' "$RES" | head >&2; exit 1; fi

# 3./4. aapt, twice. First -S wins on duplicates: app res, then the libraries.
#    R classes: one per library package that the AAR classes refer to, except the packages
#    whose R is checked in (those keep theirs); --custom-package keeps aapt from writing
#    ru/minovel/vpn/R.java.
checked_in=$(find "$BASEDIR/src/main/java" -name R.java | sed "s#^$BASEDIR/src/main/java/##; s#/R.java\$##; s#/#.#g" | sort)
referenced=$(for j in "$UNPACKED"/*/classes.jar; do unzip -p "$j" | grep -aoE '[a-zA-Z0-9_/]+/R\$[a-z]+' || true; done \
  | sed 's#/R\$.*##; s#/#.#g' | grep -v '^android$' | sort -u)
packages=$(comm -23 <(echo "$referenced") <(echo "$checked_in"))
first=$(echo "$packages" | head -1); rest=$(echo "$packages" | tail -n +2 | paste -sd:)
args=(-S "$SRC/res")
for d in "$RES"/*/; do args+=(-S "$d"); done
mkdir -p "$T/assets" "$T/aapt-pass1"
# pass 1: symbols only, to learn which resource types exist
aapt package -f --auto-add-overlay -M "$SRC/AndroidManifest.xml" -I "$FRAMEWORK" "${args[@]}" \
  -J "$T/aapt-pass1" --output-text-symbols "$T/aapt-pass1"
# public.xml: every id of the checked-in R classes keeps its value (in a style field '_' stands
# for '.'). aapt1 aborts ("First type is not attr!") unless type 0x01 is attr or empty, and
# attr is 0x04 here, so each other type gets a free type id from 0x02 up by pinning one entry.
# aapt1 checks public ids before it reads layouts, so a pinned id is also declared as a value
# (<item type="id">, as AOSP does in ids.xml) in case only a layout's @+id makes it.
mkdir -p "$T/res-pinned/values"
find "$BASEDIR/src/main/java" -name R.java -print0 | xargs -0 awk '
    /static final class [a-z]+ *\{/ { match($0, /class [a-z]+/); type = substr($0, RSTART + 6, RLENGTH - 6); next }
    type != "styleable" && /public static int [A-Za-z0-9_]+ *= *(0x[0-9a-fA-F]+|[0-9]+) *;/ {
      line = $0; sub(/.*public static int /, "", line); sub(/ *;.*/, "", line)
      split(line, kv, / *= */); name = kv[1]; id = kv[2]
      if (id !~ /^0x/) id = sprintf("0x%08x", id)
      if (type == "style") gsub(/_/, ".", name)
      print type, name, tolower(id)
    }' | sort -u > "$T/pinned-all.txt"
# only the names that res/ (the app's or a library's) holds are pinned
awk 'FNR == NR { held[$2 " " $3] = 1; next } { n = $2; gsub(/\./, "_", n) } (($1 " " n) in held)' \
  "$T/aapt-pass1/R.txt" "$T/pinned-all.txt" > "$T/pinned-ids.txt"
awk '
  FNR == NR { pinned[$1 " " $2] = $3; used[substr($3, 5, 2)] = 1; ptype[$1] = 1; next }
  $2 != "styleable" && !($2 in ptype) && !($2 in first) { first[$2] = $3; order[++n] = $2 }
  END {
    print "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>"
    for (k in pinned) {
      split(k, a, " "); printf "  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", a[1], a[2], pinned[k]
      if (a[1] == "id") printf "  <item type=\"id\" name=\"%s\"/>\n", a[2]
    }
    t = 2
    for (i = 1; i <= n; i++) {
      while (sprintf("%02x", t) in used) t++
      used[sprintf("%02x", t)] = 1
      printf "  <public type=\"%s\" name=\"%s\" id=\"0x7f%02x0000\"/>\n", order[i], first[order[i]], t
    }
    print "</resources>"
  }' "$T/pinned-ids.txt" "$T/aapt-pass1/R.txt" > "$T/res-pinned/values/public.xml"
# pass 2: the resource apk and the R classes
aapt package -f --auto-add-overlay --non-constant-id \
  -M "$SRC/AndroidManifest.xml" -I "$FRAMEWORK" "${args[@]}" -S "$T/res-pinned" -A "$T/assets" \
  -F "$T/resources.ap_" -m -J "$GEN" --custom-package "$first" --extra-packages "$rest"

# 5. Robolectric reads this from the test class path (binary resources mode)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$SRC/AndroidManifest.xml
android_merged_assets=$T/assets
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PACKAGE
PROPS
