#!/usr/bin/env bash
# Android build step, run by Maven (exec-maven-plugin, phase generate-sources)
# after maven-dependency-plugin has copied every AAR dependency to
# target/aar/{main,test}/<artifact>-<version>.aar
#  1. unpacks each AAR next to it and puts its classes on the class paths:
#     main AARs into target/classes, test-only AARs into target/test-classes
#  2. compiles the app's res/ with every AAR's res/ (aapt v1, against the
#     API 29 framework-res.apk from Debian) into a resource APK, and generates
#     R.java for every library package (the app keeps its own R.java), compiled with
#     javac into target/classes
#  3. writes Robolectric's com/android/tools/test_config.properties
# usage: android-build.sh BASEDIR TARGETDIR APP_PACKAGE
# needs: apt-get install aapt android-framework-res ; unzip; a JDK
set -euo pipefail
B=$(cd "$1" && pwd); T=$2; PKG=$3
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] ||
  { echo "android-build.sh: needs Debian's aapt and android-framework-res (apt-get install aapt android-framework-res)" >&2; exit 1; }

mkdir -p "$T/classes" "$T/test-classes" "$T/android"
# unzip, where "nothing matched" (exit 11) is fine
unz() { unzip -qo "$@" 2>/dev/null || [ $? -eq 11 ]; }

# ---- 1. AAR classes -------------------------------------------------------
for scope in main test; do
  dest=$T/classes; [ "$scope" = test ] && dest=$T/test-classes
  for aar in "$T/aar/$scope"/*.aar; do
    [ -f "$aar" ] || continue
    d=${aar%.aar}/
    [ -f "$d.extracted" ] && [ "$d.extracted" -nt "$aar" ] && continue
    rm -rf "$d"; mkdir -p "$d"
    unz "$aar" 'classes.jar' 'libs/*' 'R.txt' 'AndroidManifest.xml' 'res/*' -d "$d"
    for j in "$d"classes.jar "$d"libs/*.jar; do
      if [ -f "$j" ]; then unz "$j" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' -d "$dest"; fi
    done
    touch "$d.extracted"
  done
done

# ---- 2. resources ---------------------------------------------------------
# aapt v1 knows only the framework attributes of framework-res.apk (API 29):
# drop every use of an android: attribute that it does not define (android:lStar...).
# Also rewrite the <id name=".."/> shorthand, which aapt v1 rejects.
known=$T/android/framework-attrs.txt
[ -s "$known" ] || aapt dump resources "$FRAMEWORK" | sed -n 's/.* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$known"
filter_res() {
  find "$1" -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
    BEGIN { open my $f, "<", $ENV{KNOWN} or die; while (<$f>) { chomp; $k{$_} = 1 } }
    s{<attr\s+name="android:(\w+)"[^>]*/>\s*}{ $k{$1} ? $& : "" }ge;
    s{<item\s+name="android:(\w+)"[^>]*>.*?</item>\s*}{ $k{$1} ? $& : "" }gse;
    s{\s+android:(\w+)="[^"]*"}{ $k{$1} ? $& : "" }ge;
    s{<id\s+name=}{<item type="id" name=}g;'
}
res_args=(); pkgs=()
for d in "$T"/aar/main/*/ "$T"/aar/test/*/; do
  [ -d "$d" ] || continue
  if [ -d "$d/res" ] && [ ! -f "$d/.res-filtered" ]; then
    KNOWN=$known filter_res "$d/res"
    touch "$d/.res-filtered"
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  # every library whose code may use an R class: a non-empty R.txt
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ "$p" != "$PKG" ] && pkgs+=("$p")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

GEN=$T/generated-sources/r
rm -rf "$GEN"; mkdir -p "$GEN"
app_res=(); [ -d "$B/src/main/res" ] && app_res=(-S "$B/src/main/res")      # the app's res/ wins
[ -d "$B/src/main/assets" ] && app_res+=(-A "$B/src/main/assets")
aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$B/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  "${app_res[@]}" "${res_args[@]}" \
  ${extra:+--extra-packages "$extra"} \
  -J "$GEN" \
  -F "$T/android/resources.ap_"

# the app's own R is the first commit's src/main/java/.../R.java (res/values/public.xml pins its ids)
find "$GEN" -name R.java ! -path "$GEN/${PKG//.//}/R.java" > "$T/android/r-sources.txt"
javac -nowarn -Xlint:none -encoding UTF-8 --release 8 -d "$T/classes" @"$T/android/r-sources.txt"
echo "android-build.sh: $(ls "$T"/aar/*/*.aar | wc -l) AARs, R classes for $(wc -w <<<"${pkgs[*]:-}") library packages, resources in $T/android/resources.ap_"

# ---- 3. Robolectric build-system config --------------------------------------
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/android/resources.ap_
android_custom_package=$PKG
EOF
