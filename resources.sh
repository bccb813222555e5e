#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the AARs' classes on the class paths and compiles the
# resources with Debian's aapt2 into the apk that Robolectric loads, keeping the ids of the three
# hand-kept R classes.
set -euo pipefail
t=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf $t/aar/x $t/res $t/generated-sources/r
mkdir -p $t/aar/x $t/res $t/generated-sources/r $t/classes $t/test-classes/com/android/tools

libs=()
packages=()
for aar in $t/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/x/$name
  unzip -q -o "$aar" -d "$dir"
  # AARs that only the tests use go to the test classes.
  out=$t/test-classes
  [ -f "$t/aar/main/$name.aar" ] && out=$t/classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
  [ "$out" = $t/classes ] || continue
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$t/res/$name.zip"
    libs+=(-R "$t/res/$name.zip")
  fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  case "$package" in
    com.cysatia.timetrack|androidx.fragment|androidx.recyclerview) ;;
    *) [ -s "$dir/R.txt" ] && packages+=("$package") ;;
  esac
done

# Every resource lands in the app's package; the hand-kept R classes give their ids.
awk '/static final class/ { type = $5 }
  /public static int [A-Za-z_0-9]+ = 0x/ {
    name = $4; if (type == "style") gsub("_", ".", name)
    sub(";", "", $6); print "com.cysatia.timetrack:" type "/" name " = " $6
  }' src/main/java/com/cysatia/timetrack/R.java src/main/java/androidx/fragment/R.java \
  src/main/java/androidx/recyclerview/R.java > $t/stable-ids.txt

aapt2 compile --dir src/main/res -o $t/res/app.zip
aapt2 link -o $t/resources.ap_ -I $framework --manifest src/main/AndroidManifest.xml \
  --java $t/generated-sources/r --auto-add-overlay --no-version-vectors \
  --stable-ids $t/stable-ids.txt --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  "${libs[@]}" -R $t/res/app.zip
# The hand-kept R is the app's R.
rm $t/generated-sources/r/com/cysatia/timetrack/R.java

cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.cysatia.timetrack
PROPS
