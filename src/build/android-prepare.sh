#!/usr/bin/env bash
# Unpack AARs, put their classes on the class path, run aapt, write Robolectric's test_config.properties.
# args: <basedir> <build dir> <framework-res.apk>
set -euo pipefail
BASE=$1; TARGET=$2; FW=$3
AAR=$TARGET/aar; GEN=$TARGET/generated-sources/r
if [ -d "$FW" ]; then # framework resources given as an unpacked dir (resources.arsc + AndroidManifest.xml): zip it
  [ "$FW.apk" -nt "$FW/resources.arsc" ] || { rm -f "$FW.apk"; jar --create --no-manifest --no-compress --file "$FW.apk" -C "$FW" .; }
  FW=$FW.apk
fi
mkdir -p "$AAR/x" "$AAR/assets" "$GEN" "$TARGET/classes" "$TARGET/test-classes/com/android/tools"

aapt1_fixups() { # rewrite aapt2-only syntax in an AAR's values XML into what aapt (v1) accepts
  [ -d "$1/res" ] || return 0
  # aapt2 <macro name="m">value</macro> (material >= 1.7): substitute @macro/m textually, then drop the macros
  if grep -rqs '<macro ' "$1/res"; then
    grep -rhoE '<macro name="[^"]+">[^<]*</macro>' "$1/res" \
      | sed -E 's#<macro name="([^"]+)">([^<]*)</macro>#s|@macro/\1"|\2"|g; s|@macro/\1<|\2<|g;#' > "$1/macros.sed"
    find "$1/res" -name '*.xml' -print0 | xargs -0 -r sed -i -f "$1/macros.sed" -e '/<macro name=/d'
  fi
  find "$1/res" -path '*/values*/*.xml' -print0 | xargs -0 -r perl -pi -e '
    s#<id name="([^"]+)"\s*/>#<item type="id" name="$1"/>#g;                 # <id/> shorthand
    s#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="$1"#g;         # format= on an android: attr
    s#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="$1"#g;         #   (= redefinition for aapt1)
    s#<dimen name="([^"]+)">(-?[0-9.]+%p?)</dimen>#<item name="$1" type="dimen" format="fraction">$2</item>#g; # 30% dimen
  '
}
unpack() { # $1 = .aar file; echoes the unpacked dir (re-unpacked only when the .aar is newer)
  local d="$AAR/x/$(basename "$1" .aar)"
  if [ ! -f "$d/.done" ] || [ "$1" -nt "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$1" -d "$d"; aapt1_fixups "$d"; touch "$d/.done"
  fi
  echo "$d"
}
classes_into() { # $1 = unpacked aar dir, $2 = class dir
  local j
  for j in "$1/classes.jar" "$1"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$2"
  done
  return 0
}

split() { tr ':' '\n' < "$1" | sed '/^$/d'; }
res_args=(); pkgs=()
# main-scope AARs, in Maven's resolution order (dependents before their dependencies => higher priority first)
while read -r f; do
  d=$(unpack "$f")
  classes_into "$d" "$TARGET/classes"
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$AAR/assets/"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done < <(split "$AAR/main.txt")
# test-only AARs (androidx.test:monitor etc.): classes onto the test class path only
while read -r f; do
  grep -qxF "$f" <(split "$AAR/main.txt") && continue
  d=$(unpack "$f")
  classes_into "$d" "$TARGET/test-classes"
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && echo "WARNING: test-only AAR with resources ignored: $f" >&2
done < <(split "$AAR/all.txt")

# aapt (v1) does not resolve forward references to ids (@id/x used before @+id/x), which AAR layouts
# contain: declare every referenced @id/ name as an id resource in one extra (lowest-priority) res dir
mkdir -p "$AAR/ids/res/values"
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  grep -rhoE '"@id/[A-Za-z0-9_.]+"' "$BASE/src/main/res" "$AAR"/x/*/res --include='*.xml' | sed 's/"@id\/\(.*\)"/\1/' \
    | sort -u | sed 's/.*/  <item type="id" name="&"\/>/'
  echo '</resources>'; } > "$AAR/ids/res/values/ids.xml"
res_args+=(-S "$AAR/ids/res")
extra=$(IFS=:; echo "${pkgs[*]}")
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${res_args[@]}" \
  -I "$FW" \
  --extra-packages "$extra" \
  -J "$GEN" -F "$TARGET/resources.ap_"
set +x
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_assets=$AAR/assets
android_resource_apk=$TARGET/resources.ap_
android_custom_package=com.example.sisytecprototipouno
PROPS
