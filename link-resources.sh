#!/usr/bin/env bash
# Build step run by Maven (generate-sources), from the project root, with the path of the
# framework's resource apk. It unpacks the AARs that Maven copied to target/aar, puts their
# classes on the class paths (main: target/classes, test-only: target/test-classes), links
# src/main/res with the libraries' resources through aapt into target/resources.ap_, writes the
# libraries' R classes and tells Robolectric where the app's manifest, assets and resources are.
set -euo pipefail
framework=$1
out=target
rm -rf "$out/aar/x" "$out/generated-sources/r"
mkdir -p "$out/aar/x" "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"
res=(-S src/main/res)
packages=()
for scope in main test; do
  classes=$out/classes
  [ "$scope" = test ] && classes=$out/test-classes
  for aar in "$out/aar/$scope"/*.aar; do
    [ -f "$aar" ] || continue
    dir=$out/aar/x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -x 'META-INF/*' -d "$classes" || [ $? = 11 ]; fi
    done
    [ "$scope" = main ] || continue
    if [ -d "$dir/res" ]; then
      # aapt 10 refuses three forms that newer tools accept: the <id name=.../> shorthand,
      # format= on an android: attr inside a declare-styleable, and @id/x before its @+id/x.
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name=("[^"]*") */>#<item type="id" name=\1/>#g' \
        -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
      find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
      res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I "$framework" -J "$out/generated-sources/r" -F "$out/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app's own R.java is kept in src/main/java, its ids pinned by res/values/public.xml.
rm -f "$out/generated-sources/r/com/dradanex/reelsblocker/R.java"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=com.dradanex.reelsblocker
EOF
