#!/usr/bin/env bash
# Makes the project's AAR dependencies usable by a plain Maven/JVM build (no Android Gradle Plugin).
#   $1 = project basedir, $2 = project build directory (target)
# Inputs (written by maven-dependency-plugin:build-classpath, in Maven resolution order):
#   target/android/aar-main.txt  ':'-separated .aar paths, compile+runtime scope
#   target/android/aar-all.txt   ':'-separated .aar paths, test scope (everything)
# Outputs:
#   classes.jar (+ libs/*.jar) of main AARs -> target/classes, of test-only AARs -> target/test-classes
#   target/android/resources.ap_    binary manifest + resources.arsc + compiled res (Robolectric's android_resource_apk)
#   target/android/R.txt            every resource symbol with its final id
#   target/generated-sources/r-app  the app's R.java                      (kotlinc + javac)
#   target/generated-sources/r-libs one R.java per AAR package, holding the symbols of that AAR's R.txt
#                                   with the final ids (javac only)
# Needs: bash, unzip, awk, aapt2 + /usr/share/android-framework-res/framework-res.apk
#        (Debian: apt-get install aapt android-framework-res)
set -euo pipefail
BASE=$1
OUT=$2
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT2=${AAPT2:-aapt2}
W=$OUT/android
MANIFEST=$BASE/src/main/AndroidManifest.xml
RAPP=$OUT/generated-sources/r-app
RLIBS=$OUT/generated-sources/r-libs

rm -rf "$W/x" "$W/flat" "$RAPP" "$RLIBS"
mkdir -p "$W/x" "$W/flat" "$OUT/classes" "$OUT/test-classes" "$RAPP" "$RLIBS"

pkg_of() { sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$1" | head -n1; }

overlays=()   # aapt2 -R: a later overlay wins, so the list is built lowest priority first
libs=()       # "package extracted-dir" of main AARs whose R.txt is not empty
explode() {   # $1 = .aar file, $2 = where its classes go, $3 = main|test
  local aar=$1 dest=$2 d name
  name=$(basename "$aar" .aar)
  d=$W/x/$name
  mkdir -p "$d"
  unzip -q -o "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d "$dest"; fi
  if [ -d "$d/libs" ]; then for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$dest"; done; fi
  rm -f "$dest/META-INF/MANIFEST.MF"
  [ "$3" = main ] || return 0
  if [ -s "$d/R.txt" ]; then libs+=("$(pkg_of "$d/AndroidManifest.xml") $d"); fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    "$AAPT2" compile --dir "$d/res" -o "$W/flat/$name.zip"
    overlays=(-R "$W/flat/$name.zip" "${overlays[@]}")   # earlier in Maven order = higher priority
  fi
}

MAIN=(); IFS=: read -r -a MAIN < "$W/aar-main.txt" || true   # read returns 1 at EOF without newline
ALL=();  IFS=: read -r -a ALL  < "$W/aar-all.txt"  || true
TEST=()  # test-only AARs = all minus main
for a in "${ALL[@]}"; do [[ " ${MAIN[*]} " == *" $a "* ]] || TEST+=("$a"); done
for a in "${MAIN[@]}"; do [ -n "$a" ] && explode "$a" "$OUT/classes" main; done
for a in "${TEST[@]}"; do [ -n "$a" ] && explode "$a" "$OUT/test-classes" test; done

"$AAPT2" compile --dir "$BASE/src/main/res" -o "$W/flat/app.zip"
"$AAPT2" link -I "$FW" --manifest "$MANIFEST" \
    "${overlays[@]}" -R "$W/flat/app.zip" --auto-add-overlay \
    --java "$RAPP" --output-text-symbols "$W/R.txt" \
    -o "$W/resources.ap_"

# One R class per library package, with just the symbols of its own R.txt (like AGP's non-transitive
# R classes) but the ids of the final link. Much smaller than aapt2 --extra-packages, which copies
# every symbol into every package (64 MB of Java for this set, ~5 s of javac).
for entry in "${libs[@]}"; do
  pkg=${entry%% *}; d=${entry#* }
  mkdir -p "$RLIBS/${pkg//.//}"
  awk -v pkg="$pkg" '
    NR == FNR { k = $2 " " $3; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[k] = v; jt[k] = $1; next }
    NF >= 4 {
      k = $2 " " $3
      if (!(k in val)) { missing++; next }   # symbol of an older dependency version, gone from the final table
      if (!($2 in seen)) { seen[$2] = 1; order[n++] = $2 }
      body[$2] = body[$2] "    public static final " jt[k] " " $3 " = " val[k] ";\n"
    }
    END {
      if (missing) printf "android-res: %s: %d symbols of its R.txt are not in the final table (left out)\n", pkg, missing > "/dev/stderr"
      printf "package %s;\n\npublic final class R {\n  private R() {}\n", pkg
      for (i = 0; i < n; i++) printf "  public static final class %s {\n    private %s() {}\n%s  }\n", order[i], order[i], body[order[i]]
      print "}"
    }' "$W/R.txt" "$d/R.txt" > "$RLIBS/${pkg//.//}/R.java"
done
# ActivityUtilsKt reads R.id.container through com.wuman.android.auth.R: that package's R holds the final ids.
mkdir -p "$RAPP/com/wuman/android/auth"
awk 'BEGIN { print "package com.wuman.android.auth;\n\npublic final class R {\n  private R() {}\n  public static final class id {\n    private id() {}" }
     $1 == "int" && $2 == "id" { print "    public static final int " $3 " = " $4 ";" }
     END { print "  }\n}" }' "$W/R.txt" > "$RAPP/com/wuman/android/auth/R.java"

echo "android-res: ${#MAIN[@]} main AARs, ${#TEST[@]} test-only AARs, ${#libs[@]} library R classes -> $W/resources.ap_"
