#!/bin/bash
# Build step run by Maven (exec-maven-plugin, phase generate-sources) after
# maven-dependency-plugin has copied the AAR dependencies to target/aar
# (compile/runtime scope) and target/aar-test (test scope).
# 1. unpacks each AAR's classes.jar (+ libs/*.jar) into target/classes
#    (test AARs: target/test-classes) so that kotlinc, javac and surefire see them;
# 2. links resources with Debian's aapt: R.java for the app + every library
#    package that has resources, and target/resources.ap_ for Robolectric;
# 3. compiles the R classes into target/classes;
# 4. writes com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
BASE=$(cd "$(dirname "$0")" && pwd)
APP=$BASE/001_epos2021/src/main
T=$BASE/target
FW=/usr/share/android-framework-res/framework-res.apk
X=$T/aar-x; GEN=$T/generated-sources/r
rm -rf "$X" "$GEN"; mkdir -p "$X" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

# test-scope AARs (androidx.test:monitor, which Robolectric needs): classes only
for aar in "$T"/aar-test/*.aar; do
  [ -f "$aar" ] || continue
  d=$X/test-$(basename "$aar" .aar)
  unzip -qo "$aar" classes.jar -d "$d" && unzip -qo "$d/classes.jar" -d "$T/test-classes"
done

S=(-S "$APP/res"); PKGS=()
for aar in "$T"/aar/*.aar; do
  d=$X/$(basename "$aar" .aar)
  unzip -qo "$aar" classes.jar 'libs/*.jar' 'res/*' AndroidManifest.xml R.txt -d "$d" 2>/dev/null || true
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"
  done
  if [ -d "$d/res" ]; then
    # aapt (v1) is API 29 and predates AAPT2, so adapt a copy of each AAR's res:
    # drop -v30+ folders (they name attrs/colors unknown to API 29), and
    # rewrite four AAPT2-isms: <id name=".."/>, a format on a redeclared
    # android: attr, a fraction in <dimen>, and a forward @id/x reference.
    find "$d/res" -mindepth 1 -maxdepth 1 -type d -regextype posix-extended \
      -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?' -exec rm -rf {} +
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<dimen name="([^"]*)">(-?[0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    S+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    PKGS+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$APP/AndroidManifest.xml" -I "$FW" "${S[@]}" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  -J "$GEN" -F "$T/resources.ap_"

JAVAC=${JAVA_HOME:+$JAVA_HOME/bin/}javac
find "$GEN" -name R.java > "$T/r-sources.txt"
$JAVAC -nowarn --release 17 -d "$T/classes" @"$T/r-sources.txt"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$APP/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.garrotra
PROPS
echo "android-res.sh: R for com.garrotra + ${#PKGS[@]} library packages"
