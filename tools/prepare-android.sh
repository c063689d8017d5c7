#!/usr/bin/env bash
# Run by the build (generate-sources). Fetches the AndroidX and Play services libraries at exact
# versions without their transitive dependencies (their POMs pin ranges that clash), unzips their
# classes into target/classes, then builds with Debian's aapt the resource APK that Robolectric
# loads and the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target A=$PWD/target/aars
C=androidx.compose U=androidx.compose.ui L=androidx.lifecycle
MAIN="androidx.activity:activity:1.9.3 androidx.activity:activity-compose:1.9.3
 androidx.activity:activity-ktx:1.9.3 androidx.annotation:annotation-jvm:1.8.1:jar
 androidx.annotation:annotation-experimental:1.4.1 androidx.arch.core:core-common:2.2.0:jar
 androidx.arch.core:core-runtime:2.2.0 androidx.autofill:autofill:1.0.0
 androidx.collection:collection-jvm:1.4.4:jar $C.animation:animation-android:1.7.6
 $C.animation:animation-core-android:1.7.6 $C.foundation:foundation-android:1.7.6
 $C.foundation:foundation-layout-android:1.7.6 $C.material:material-icons-core-android:1.7.6
 $C.material:material-ripple-android:1.7.6 $C.runtime:runtime-android:1.7.6
 $C.runtime:runtime-saveable-android:1.7.6 $U:ui-android:1.7.6 $U:ui-geometry-android:1.7.6
 $U:ui-graphics-android:1.7.6 $U:ui-text-android:1.7.6 $U:ui-unit-android:1.7.6
 $U:ui-util-android:1.7.6 $C.material3:material3-android:1.3.1
 androidx.concurrent:concurrent-futures:1.2.0:jar androidx.core:core:1.13.1
 androidx.core:core-ktx:1.13.1 androidx.customview:customview-poolingcontainer:1.0.0
 androidx.emoji2:emoji2:1.3.0 androidx.graphics:graphics-path:1.0.1
 androidx.interpolator:interpolator:1.0.0 $L:lifecycle-common-jvm:2.8.7:jar
 $L:lifecycle-livedata-core:2.8.7 $L:lifecycle-process:2.8.7 $L:lifecycle-runtime-android:2.8.7
 $L:lifecycle-runtime-compose-android:2.8.7 $L:lifecycle-runtime-ktx-android:2.8.7
 $L:lifecycle-viewmodel-android:2.8.7 $L:lifecycle-viewmodel-ktx:2.8.7
 $L:lifecycle-viewmodel-savedstate:2.8.7 androidx.savedstate:savedstate:1.2.1
 androidx.savedstate:savedstate-ktx:1.2.1 androidx.startup:startup-runtime:1.1.1
 androidx.tracing:tracing:1.1.0 androidx.versionedparcelable:versionedparcelable:1.1.1
 com.google.android.gms:play-services-tasks:18.2.0 com.google.android.gms:play-services-basement:18.4.0"
TEST="$U:ui-test-android:1.7.6 $U:ui-test-junit4-android:1.7.6 androidx.test:core:1.7.0
 androidx.test:monitor:1.8.0 androidx.test:runner:1.7.0 androidx.test.ext:junit:1.3.0
 androidx.test.services:storage:1.6.0 androidx.test.espresso:espresso-core:3.7.0
 androidx.test.espresso:espresso-idling-resource:3.7.0 org.hamcrest:hamcrest-library:1.3:jar"

if [ ! -f "$A/done" ]; then
  deps=""
  for c in $MAIN $TEST; do
    IFS=: read -r g a v t <<< "$c"
    deps+="<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${t:-aar}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done
  mkdir -p "$A"
  echo "<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>aars</artifactId><version>1</version><dependencies>$deps</dependencies></project>" > "$A/pom.xml"
  mvn -q -B -f "$A/pom.xml" dependency:copy-dependencies -DoutputDirectory="$A"
  for f in "$A"/*.aar; do unzip -qo "$f" -d "${f%.aar}"; done
  for j in "$A"/*.jar "$A"/*/classes.jar; do unzip -qo "$j" -d "$T/classes"; done
  touch "$A/done"
fi

res="" pkgs=""
for d in "$A"/*/; do
  [ -d "$d/res" ] || continue
  find "$d/res" -name 'values*.xml' -exec sed -i -e 's#<id name=#<item type="id" name=#' -e '/android:lStar/d' {} +
  res+=" -S $d/res"
  pkgs+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
rm -rf "$T/gen"; mkdir -p "$T/gen"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  --extra-packages "${pkgs#:}" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/gen" -F "$T/freelink.apk"
rm "$T/gen/com/mivilin/freelink/R.java"
javac -nowarn -d "$T/classes" src/main/java/com/mivilin/freelink/R.java $(find "$T/gen" -name R.java)
