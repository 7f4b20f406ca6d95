#!/bin/bash
# The Android part of the build: what the Android Gradle plugin would do, for tests on the JVM.
# Maven runs it (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin has
# copied every AAR to target/aars/<scope>/ (compile, runtime or test).
#   $1  the build directory (target)
#   $2  class path of Android's manifest merger (the exec plugin's own dependencies)
# It
#  1. unpacks each AAR and puts the classes of its classes.jar (and libs/*.jar) where javac,
#     kotlinc and surefire look: target/classes, or target/test-classes for test-scope AARs;
#  2. merges src/main/AndroidManifest.xml with the manifests of all AARs (providers, services,
#     Firebase registrars, ui-test-manifest's ComponentActivity ...) into target/AndroidManifest.xml;
#  3. compiles src/main/res with the res/ of every AAR (test ones too: the merged manifest names
#     their themes) into one resource table
#     (target/resources.ap_, which Robolectric loads), and writes R.java for the app's package
#     and for each AAR's package: AARs ship without R classes, their code reads R fields;
#     BuildConfig.java from the app.* properties of pom.xml;
#  4. writes com/android/tools/test_config.properties, which points Robolectric at that table
#     and manifest, as the Android Gradle plugin does for unit tests.
set -euo pipefail
T=$(realpath "$1"); MERGER_CP=$2; cd "$(dirname "$0")/.."
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f $FW ]; then
  echo "build/android.sh needs: apt-get install -y aapt android-framework-res unzip" >&2; exit 1
fi
stamp=$T/android.stamp     # nothing to do when no input changed since the last run
if [ -f $stamp ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml pom.xml build -newer $stamp | head -1)" ]
then echo "android.sh: up to date"; exit 0; fi
pkg() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }

# 1. classes
for scope in compile runtime test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  mkdir -p $out
  for aar in $T/aars/$scope/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}; rm -rf $dir; unzip -qo $aar -d $dir
    for jar in $dir/classes.jar $dir/libs/*.jar; do
      if [ -f $jar ]; then unzip -qo $jar -d $out; fi
    done
  done
done
rm -f $T/classes/module-info.class $T/test-classes/module-info.class

# 2. manifest
libs=$(find $T/aars -mindepth 3 -maxdepth 3 -name AndroidManifest.xml | sort | paste -sd:)
java -cp "$MERGER_CP" com.android.manifmerger.Merger --main src/main/AndroidManifest.xml \
  --libs "$libs" --property PACKAGE=$(pkg src/main/AndroidManifest.xml) \
  --remove-tools-declarations --out $T/AndroidManifest.xml

# 3. resources. aapt (v1) predates two things in AARs built by aapt2: the <id name=".."/>
#    shorthand and the android:lStar attribute (API 31; Debian's framework-res.apk is API 29).
find $T/aars -path '*/res/values*/*.xml' -print0 |
  xargs -0 -r sed -i -e 's#<id name=\("[^"]*"\) */>#<item type="id" name=\1/>#' \
                     -e '/<attr name="android:lStar" *\/>/d'
res=(-S src/main/res); pkgs=()
for d in $(find $T/aars -mindepth 3 -maxdepth 3 -name AndroidManifest.xml -printf '%h\n' | sort); do
  if [ -d $d/res ]; then res+=(-S $d/res); fi
  pkgs+=($(pkg $d/AndroidManifest.xml))
done
if [ -d src/main/assets ]; then res+=(-A src/main/assets); fi
rm -rf $T/generated-sources/r; mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors -M $T/AndroidManifest.xml \
  "${res[@]}" -I $FW --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $T/generated-sources/r -F $T/resources.ap_ 2> >(grep -v 'nothing matches overlay file' >&2)

# 3b. BuildConfig, as the Android Gradle plugin writes it (values from pom.xml's app.* properties)
bc=$T/generated-sources/r/$(pkg src/main/AndroidManifest.xml | tr . /)
mkdir -p $bc
cat > $bc/BuildConfig.java <<JAVA
package $(pkg src/main/AndroidManifest.xml);

public final class BuildConfig {
  public static final boolean DEBUG = ${APP_DEBUG:-false};
  public static final String VERSION_NAME = "${APP_VERSION_NAME}";
  public static final String SAFETY_CENTER_BASE_URL = "${APP_SAFETY_CENTER_BASE_URL}";
  public static final String TIMETABLE_BASE_URL = "${APP_TIMETABLE_BASE_URL}";
}
JAVA

# 4. Robolectric's build-system properties
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$T/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$(pkg src/main/AndroidManifest.xml)
PROPS
touch $stamp
